package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.communications.MQeChannel;

/**
 * The MQeRleCompressor class is used to compress messages using the Run Length Encoder method.
 *
 * @see MQeCompressor
 * @see MQeAttribute
 */

public class MQeRleCompressor extends MQeCompressor {
    public static short version[] = { 2 , 0 , 1 , 8 };

    public boolean equals(Object theOther) {
        boolean retValue = super.equals(theOther);
        if (retValue && theOther instanceof MQeRleCompressor) {
            return true;
        }
        return false;
    }

    /**
     * Encodes a run. First it looks to see if a run should be encoded based on the size. A run is written as the marker byte 0xEA (-22),
     * a count byte and the repeated byte; at most 256 repeats fit in one such triplet.
     * 
     * 
     * @param output The byte array to place the encoded run into.
     * @param x Position in the output array of the byte being repeated.
     * @param runSize The number of extra repeats of that byte.
     * 
     * @return nextPos, the position into the byte array to place the next output run.
     * 
     */

    private int encodeRun(byte[] output, int x, int runSize) {
        byte chr = output[x];

        // The marker byte itself is always encoded as a run
        while (runSize > 2 || (runSize > -1 && chr == -22)) {
            int tmpSize = runSize;

            if (tmpSize > 255) {
                tmpSize = 255;
            }

            output[x + 2] = chr;
            output[x + 1] = (byte) tmpSize;
            output[x] = -22;
            x += 3;
            runSize = runSize - tmpSize - 1;
        }

        for (int i = 0; i <= runSize; i++) {
            output[x + i] = chr;
        }

        return x + runSize + 1;
    }

    /**
     * Compresses the message data using Run Length Encoder.
     * 
     * @param channel Channel over which the data may be sent to.
     * @param attr Attribute for which to compress the data.
     * @param data The data to compress.
     * 
     * @return Data compressed.
     * 
     * Overrides MQeCompressor.
     */

    public byte[] compress(MQeChannel channel, MQeAttribute attr, byte[] data)
            throws Exception {
        //-----------------------------------------------------
        // Special send data no data then return to avoid any encoding
        //-----------------------------------------------------
        if (data.length < 1) {
            return data;
        }

        //-----------------------------------------------------
        // Compress and return
        //-----------------------------------------------------
        byte[] compressedData = new byte[data.length * 3];
        int y = 0;

        //-----------------------------------------------------
        // Look at each character
        //-----------------------------------------------------
        int runLength = 0;

        compressedData[y] = data[0];
        for (int x = 1; x < data.length; x++) {
            //-------------------------------------------------
            // Is the previous character the same as this one
            //-------------------------------------------------
            if (compressedData[y] == data[x]) {
                //---------------------------------------------
                // Add it to the run
                //---------------------------------------------
                runLength = runLength + 1;
            } else {
                //---------------------------------------------
                // Encode the run that has just ended
                //---------------------------------------------
                y = encodeRun(compressedData, y, runLength);
                //---------------------------------------------
                // Add to the output
                //---------------------------------------------
                compressedData[y] = data[x];
                runLength = 0;
            }
        }
        y = encodeRun(compressedData, y, runLength);
        return MQe.sliceByteArray(compressedData, 0, y);
    }

    /**
     * Decompresses the message data using RLE (Run Length Encoder)
     * 
     * @param channel The channel over which the data may be received from.
     * @param attr The attribute for which to decompress the data.
     * @param data The data to decompress.
     * 
     * @return The decompressed data.
     */

    public byte[] decompress(MQeChannel channel, MQeAttribute attr, byte[] data)
            throws Exception {
        //-------------------------------------------------
        // The buffer to hold the decompressed data
        //-------------------------------------------------
        StringBuffer decompressedData = new StringBuffer(8192);

        //-------------------------------------------------
        // Process each byte one at a time
        //-------------------------------------------------
        for (int x = 0; x < data.length; x++) {
            //---------------------------------------------
            // See if this is a one-off or a repeat
            //---------------------------------------------
            if (data[x] == -22) {
                //-----------------------------------------
                // Repeat it is then
                //-----------------------------------------
                for (int i = 0; i <= (data[x + 1] & 0xff); i++) {
                    decompressedData.append((char) data[x + 2]);
                }
                x = x + 2;
            } else {
                //-----------------------------------------
                // Plain character
                //-----------------------------------------
                decompressedData.append((char) data[x]);
            }
        }
        //---------------------------------------------
        // Convert the string back into a byte array
        //---------------------------------------------
        return MQe.asciiToByte(decompressedData.toString());
    }
}
