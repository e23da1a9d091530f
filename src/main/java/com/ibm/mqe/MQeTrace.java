package com.ibm.mqe;

/**
 * Trace points: written to System.err when the system property
 * "com.ibm.mqe.trace" is set to true.
 */
public class MQeTrace
{
    public static short[] version = {2, 0, 1, 8};

    private static final boolean on = Boolean.getBoolean("com.ibm.mqe.trace");

    public static void trace(Object source, short id, long group, Object data)
    {
        trace(source, id, group, data, null);
    }

    public static void trace(Object source, short id, long group, Object data, Object more)
    {
        if (on)
            System.err.println("MQeTrace " + id + " " + (source == null ? "" : source.getClass().getName())
                               + ": " + data + (more == null ? "" : " " + more));
    }
}
