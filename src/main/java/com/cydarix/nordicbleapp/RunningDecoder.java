/*
 * Turns the raw bytes of a running speed and cadence measurement into RunningData with speed in
 * km/h, cadence, and total distance in km. The flags byte decides whether a stride length field is
 * present, which moves the offset of the distance field.
 */
package com.cydarix.nordicbleapp;

import java.text.DecimalFormat;

public class RunningDecoder extends ParentDecoder {

    static RunningData decodeRSCValue(byte[] value) throws Exception {
        // When the conversion yields null, the method returns null instead of a RunningData.
        short[] stepdata = toShortArray(value);
        RunningData rscData = new RunningData();

        double speed = 0;
        int cadence = 0;
        double distance = 0;
        boolean flagStrideLengthSupported = false;
        boolean flagTotalDistanceSupported = false;
        // Formats to two decimals with at least one integer digit, so 0.5 becomes "0.50".
        DecimalFormat formatter = new DecimalFormat("#0.00");
        if (stepdata != null) {
            short flag = stepdata[0];
            // Reads speed as little-endian 16-bit, divides by 256 to get m/s and multiplies by 3.6
            // for km/h. Example: bytes 1 and 2 of 0x00 and 0x02 give 512/256 = 2.0 m/s, which is
            // 7.2 km/h and formats as "7.20".
            speed = (((stepdata[2] << 8 | stepdata[1]) & 0xffff) / 256.0) * 3.6;
            // Cadence is taken from a single byte as it stands.
            cadence = stepdata[3];
            rscData.setSpeed(formatter.format(speed));
            rscData.setCadence(Integer.toString(cadence));
            // Bit 0 of the flags byte marks a stride length field and bit 1 marks a total distance
            // field.
            if ((flag & 0x01) == 0x01) {
                flagStrideLengthSupported = true;
            }
            if ((flag & 0x02) == 0x02) {
                flagTotalDistanceSupported = true;
            }
            int strideLength;
            if (flagStrideLengthSupported) {
                strideLength = ((stepdata[5] << 8 | stepdata[4]) & 0xffff);

            }
            if (flagTotalDistanceSupported && flagStrideLengthSupported) {

                // With stride length present, distance is the four little-endian bytes from index
                // 6, in tenths of a metre. Example: a raw 12345 gives 1234.5 m, which is 1.2345 km
                // and formats as "1.23".
                distance = (((stepdata[9] << 24 | stepdata[8] << 16 | stepdata[7] << 8 | stepdata[6]) & 0xffffffff) / 10.0) / 1000;
                rscData.setDistance(formatter.format(distance));
            } else if (flagTotalDistanceSupported) {
                // Without stride length, the same distance field starts at index 4.
                distance = (((stepdata[7] << 24 | stepdata[6] << 16 | stepdata[5] << 8 | stepdata[4]) & 0xffffffff) / 10.0) / 1000;
                rscData.setDistance(formatter.format(distance));
            } else {
                // When no distance field is present, the distance is given as the text "n/a"
                // rather than a number.
                rscData.setDistance("n/a");
            }

        } else {
            rscData = null;
        }


        return rscData;
    }

}
