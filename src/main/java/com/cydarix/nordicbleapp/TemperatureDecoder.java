/*
 * Turns a raw temperature reading into a Celsius string with two decimals.
 */
package com.cydarix.nordicbleapp;

import java.text.DecimalFormat;

public class TemperatureDecoder extends ParentDecoder {

    static String decodeTempValue(byte[] value) throws Exception {
        short[] shortArray = ParentDecoder.toShortArray(value);
        short flag = shortArray[0];
        byte exponential = (byte) shortArray[4];
        // Elements 1 to 3 form a 24-bit little-endian mantissa, and element 4 is a signed
        // power-of-ten exponent. For mantissa 3650 and exponent -2 the value is 36.5, formatted as
        // "36.50".
        long mantissa = (shortArray[3] << 16 | shortArray[2] << 8 | shortArray[1]) & 0xffffffl;
        float temp = (float) (mantissa * Math.pow(10, exponential));
        String stringTemp = null;
        DecimalFormat formatedTemp = new DecimalFormat("#0.00");
        // Flag bit 0 set: value is in Fahrenheit, convert to Celsius
        if ((flag & 1) != 0) {
            temp = (float) ((temp - 32) * (0.5555555555555556));
        }
        stringTemp = formatedTemp.format(temp);
        return stringTemp;
    }
}
