package com.ibm.mqe;

import com.ibm.mqe.communications.MQeChannel;

/**
 * Base of the authenticators an attribute runs when a channel opens:
 * activateMaster at the initiator, activateSlave at the responder with
 * what the master gave, slaveResponse at the initiator with the reply.
 */
public abstract class MQeAuthenticator
{
    public static short[] version = {2, 0, 1, 8};

    public abstract byte[] activateMaster(MQeChannel channel, MQeAttribute attribute) throws Exception;

    public abstract byte[] activateSlave(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    public abstract void slaveResponse(MQeChannel channel, MQeAttribute attribute, byte[] data) throws Exception;

    public abstract String authenticatedID();

    public abstract boolean isRegistryRequired() throws MQeException;
}
