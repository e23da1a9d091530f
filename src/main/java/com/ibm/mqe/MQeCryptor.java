package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base of the cryptors an attribute applies to the data of a channel.
 */
public abstract class MQeCryptor
{
    public static short[] version = {2, 0, 1, 8};

    protected String level = null;

    public abstract byte[] encrypt(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    public abstract byte[] decrypt(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    public abstract boolean digest();

    public abstract int getKeyType() throws MQeException;
}
