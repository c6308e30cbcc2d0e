/*
 * Reads a weight measurement. decodeWSValue gives the weight as a two-decimal string, and
 * isWeightStabilized tests the stable flag. When toShortArray yields null, they return null and
 * false.
 */
package com.cydarix.nordicbleapp;

import java.text.DecimalFormat;

public class WeightScaleDecoder extends ParentDecoder {

    static String decodeWSValue(byte[] value) throws Exception {
        short[] wsValue = ParentDecoder.toShortArray(value);
        String stringWeight = null;
        if(wsValue != null) {
            byte exponential = (byte) wsValue[4];
            // Elements 1 to 3 form a 24-bit little-endian mantissa, and element 4 is a signed
            // power-of-ten exponent.
            long mantissa = (wsValue[3] << 16 | wsValue[2] << 8 | wsValue[1]) & 0xffffffl;
            float weight = (float) (mantissa * Math.pow(10, exponential));
            short flag = wsValue[0];
            if ((flag & 1) == 1) {
                weight = (float) (weight / 2.2);
            }

            // Always divided by 10 after the optional divide by 2.2. For example, mantissa 1500
            // with exponent 0 and flag bit 0 clear gives 1500, then 150.0, formatted as "150.00".
            weight = weight/10;

            DecimalFormat formatter = new DecimalFormat("#0.00");

            stringWeight = formatter.format(weight);
        }
        return stringWeight;
    }

    static boolean isWeightStabilized(byte[] value) throws Exception {
        short[] wsValue = ParentDecoder.toShortArray(value);
        boolean isStable = false;
        if(wsValue != null) {
            short flag = wsValue[0];
            // Bit 7 of the flags marks the reading as stable.
            if ((flag & 128) == 128){
                isStable = true;
            }
        }
        return isStable;
    }
}
