package com.ibm.mqe;

import java.io.File;

/**
 * Base class of the messaging classes: small static helpers for
 * platform facts, class loading, byte and hex conversion and logging.
 */
public class MQe
{
    public static short[] version = {2, 0, 1, 8};

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /* The separator between a directory and a file name */
    public static String fileSeparator()
    {
        return File.separator;
    }

    /* True only on a CLDC (MIDP) device: never on Java SE */
    public static boolean isCLDC()
    {
        return System.getProperty("microedition.configuration") != null;
    }

    /* Load a class by name, optionally initialising it */
    public static Class loadClass(String name, boolean initialise) throws ClassNotFoundException
    {
        return Class.forName(name, initialise, MQe.class.getClassLoader());
    }

    /* Each char's low byte */
    public static byte[] asciiToByte(String text)
    {
        byte[] result = new byte[text.length()];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) text.charAt(i);
        return result;
    }

    /* Two hex digits a byte */
    public static String byteToHex(byte[] data)
    {
        return byteToHex(data, 0, data.length);
    }

    public static String byteToHex(byte[] data, int offset, int length)
    {
        StringBuffer buffer = new StringBuffer(length * 2);
        for (int i = offset; i < offset + length; i++)
            buffer.append(hexDigits[(data[i] >> 4) & 0x0f]).append(hexDigits[data[i] & 0x0f]);
        return buffer.toString();
    }

    /* A copy of length bytes of data from offset */
    public static byte[] sliceByteArray(byte[] data, int offset, int length)
    {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        return result;
    }

    /* Write a log line when tracing is switched on */
    public static void log(byte level, int id, String text)
    {
        MQeTrace.trace(null, (short) id, level, text);
    }
}
