package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base of the keys an attribute uses: the keys of each direction, the
 * peer's public key, and the two sides of the exchange that sets them.
 */
public class MQeKey
{
    public static short[] version = {2, 0, 1, 8};

    protected byte[] publicKey = null;
    protected byte[] encryptKey = null;
    protected byte[] decryptKey = null;

    /* The class name: the peer creates a key of the same class */
    public String type()
    {
        return getClass().getName();
    }

    public byte[] nextEncryptKey(boolean asymmetric, MQeAttribute attribute) throws MQeException
    {
        return encryptKey;
    }

    public byte[] nextDecryptKey(boolean asymmetric, MQeAttribute attribute) throws MQeException
    {
        return decryptKey;
    }

    public void setPublicKey(byte[] publicKey)
    {
        this.publicKey = publicKey;
    }

    public byte[] getPublicKey()
    {
        return publicKey;
    }

    /* The initiator's side of the exchange: nothing to exchange here */
    public void activate(MQeChannel channel, MQeAttribute attribute) throws Exception
    {
    }

    /* The responder's side of the exchange */
    protected MQeFields processControl(MQeChannel channel, MQeAttribute attribute, MQeFields operationData) throws Exception
    {
        throw new MQeException(2, "Bad request");
    }
}
