package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeRegistry;

/**
 * The security of a channel: its authenticator, cryptor, compressor,
 * key and registry. At the initiator it runs the authenticator and the
 * key exchange before the first command; at the responder it takes the
 * peer's "[Attrib]" steps; at both ends it compresses and encrypts each
 * command and reply, and takes them back.
 */
public class MQeAttribute
{
    public static short[] version = {2, 0, 1, 8};

    /* Names of the "[Attrib]" step fields */
    private static final String stepKey = "\u0096";
    private static final String keyTypeKey = "\u009f";
    private static final String dataKey = Character.toString((char) 161);
    private static final byte authenticatorStep = 1;
    private static final byte keyStep = 2;

    private MQeAuthenticator authenticator;
    private MQeCryptor cryptor;
    private MQeCompressor compressor;
    private MQeKey key = null;
    private MQeRegistry registry = null;
    private int channelState = 0;

    public MQeAttribute(MQeAuthenticator authenticator, MQeCryptor cryptor, MQeCompressor compressor)
    {
        this.authenticator = authenticator;
        this.cryptor = cryptor;
        this.compressor = compressor;
    }

    public void setKey(MQeKey key)
    {
        this.key = key;
    }

    public MQeKey getKey(boolean active)
    {
        return key;
    }

    public void setRegistry(MQeRegistry registry)
    {
        this.registry = registry;
    }

    public MQeRegistry getRegistry()
    {
        return registry;
    }

    public void setChannelState(int channelState)
    {
        this.channelState = channelState;
    }

    public int channelState()
    {
        return channelState;
    }

    public MQeAuthenticator getAuthenticator()
    {
        return authenticator;
    }

    /* A fresh attribute of the same classes and registry, for a new connection */
    public MQeAttribute newInstance() throws Exception
    {
        MQeAttribute fresh = new MQeAttribute((MQeAuthenticator) newInstance(authenticator),
                                              (MQeCryptor) newInstance(cryptor),
                                              (MQeCompressor) newInstance(compressor));
        fresh.setRegistry(registry);
        fresh.setChannelState(authenticator == null ? 1 : 0);
        return fresh;
    }

    private static Object newInstance(Object model) throws Exception
    {
        return model == null ? null : model.getClass().getDeclaredConstructor().newInstance();
    }

    /* Initiator: authenticate with the peer, then exchange the key */
    public void activate(MQeChannel channel) throws Exception
    {
        if (authenticator != null)
        {
            MQeFields step = new MQeFields();
            step.putByte(stepKey, authenticatorStep);
            step.putArrayOfByte(dataKey, authenticator.activateMaster(channel, this));
            MQeFields reply = new MQeFields(channel.command("[Attrib]", step.dump()));
            authenticator.slaveResponse(channel, this, reply.getArrayOfByte(dataKey));
        }
        if (key != null)
            key.activate(channel, this);
    }

    /* Responder: one "[Attrib]" step of the peer's */
    public byte[] processControl(MQeChannel channel, byte[] data) throws Exception
    {
        MQeFields step = new MQeFields(data);
        MQeFields reply = new MQeFields();
        if (step.getByte(stepKey) == keyStep)
        {
            if (channelState == 0)
                throw new MQeException(504, "invalid attribute");
            if (key == null)
                key = (MQeKey) MQe.loadClass(step.getAscii(keyTypeKey), true).asSubclass(MQeKey.class)
                         .getDeclaredConstructor().newInstance();
            reply = key.processControl(channel, this, step);
        }
        else if (authenticator != null)
        {
            reply.putArrayOfByte(dataKey, authenticator.activateSlave(channel, this, step.getArrayOfByte(dataKey)));
            channelState = 1;
        }
        else
            throw new MQeException(2, "Bad request");
        return reply.dump();
    }

    /* Compress, then encrypt */
    public byte[] encode(MQeChannel channel, byte[] data) throws Exception
    {
        if (compressor != null)
            data = compressor.compress(channel, this, data);
        if (cryptor != null)
            data = cryptor.encrypt(channel, this, data);
        return data;
    }

    /* Decrypt, then decompress */
    public byte[] decode(MQeChannel channel, byte[] data) throws Exception
    {
        if (cryptor != null)
            data = cryptor.decrypt(channel, this, data);
        if (compressor != null)
            data = compressor.decompress(channel, this, data);
        return data;
    }
}
