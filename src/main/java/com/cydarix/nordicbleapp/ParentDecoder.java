/*
 * Static helpers that parse hex text and format numbers as two digits.
 */
package com.cydarix.nordicbleapp;

public class  ParentDecoder {
	
	/**
	 * Each pair of lowercase hex chars becomes one short, so "1a2f" gives {26, 47}. Other chars
	 * count as 0, and an odd length throws on the last read.
	 */
	static short[] toShortArray(byte[] charArray) throws Exception {
        String s = new String(charArray);
        char[] arr = s.toCharArray();
		short[] byteArray = new short[arr.length / 2];
		for (int i = 0, j = 0; i < arr.length;) {
			int digit = toInt(arr[i++]) * 16;
			digit = digit + toInt(arr[i++]);
			byteArray[j++] = (short) digit;
		}
		return byteArray;
    }

    static int toInt(char c) {
		if (c >= '0' && c <= '9')
			return c - '0';
		if (c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		return 0;
    }
	
    /**
     * Longer strings keep their last two chars ("2013" gives "13"), and single digits are padded
     * ("7" gives "07"). Short non-numeric text throws NumberFormatException.
     */
    static String convertToTwodigits(String value){
    	if(value!= null){
    		if(value.length()>2){
    			int startIndex = value.length()-2;
    			value = value.substring(startIndex);
    		}else{
    			String pad = "0";
    			if(Integer.parseInt(value)<10){
    				value = pad.concat(value);
    			}
    		}
    	}
    	return value;
    }

} /* end of the class */
