package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base of the compressors an attribute applies to the data of a channel.
 */
public abstract class MQeCompressor
{
    public static short[] version = {2, 0, 1, 8};

    public abstract byte[] compress(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    public abstract byte[] decompress(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    /* Compressors are equal when they are of the same class */
    public boolean equals(Object comparison)
    {
        return comparison != null && comparison.getClass() == getClass();
    }

    public int hashCode()
    {
        return getClass().hashCode();
    }
}
