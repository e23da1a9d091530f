/*
 * Runs both ends of a channel in one process. Each registry is activated from the command-line
 * arguments, a listening channel is opened on a port found free, and an initiating channel
 * connects to it over TCP/IP HTTP and sends one command. The command's target is this class, so
 * the listener's per-connection channel calls process below and its reply comes back to main. The
 * channel, listener and registries are closed in the reverse of their opening order.
 */
package com.ibm.mqe.examples;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.attributes.MQe3DESCryptor;
import com.ibm.mqe.attributes.MQeRleCompressor;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertAuthenticator;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQePrivateRegistry;

import java.net.ServerSocket;

/**
 * The library's short example: two private registries enrol at the
 * certificate server, one listens, the other opens an authenticated,
 * encrypted and compressed channel to it and sends a command.
 *
 * <pre>java com.ibm.mqe.examples.MQeChannelExample server:port folder name1 pin1 name2 pin2</pre>
 */
public class MQeChannelExample
{
    public static short[] version = {2, 0, 1, 8};

    public static void main(String[] args) throws Exception
    {
        MQePrivateRegistry listening = new MQePrivateRegistry();
        // Arguments follow the usage line: args[0] is the certificate server, args[1] the shared
        // folder, and each registry's key ring name is built from its own name, so the two
        // registries in one folder keep separate key rings.
        listening.activate(args[2], args[1], "1234", "keyRing-" + args[2], args[3], args[0]);
        MQePrivateRegistry sending = new MQePrivateRegistry();
        sending.activate(args[4], args[1], "1234", "keyRing-" + args[4], args[5], args[0]);

        // Port 0 makes the system choose a free port, which is read and released so that the
        // listening channel can bind to it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Its constructor has the authenticator check this end's own certificate before listening,
        // and each accepted connection is then answered with a fresh attribute made from this one.
        MQeChannel listener = new MQeChannel(attribute(listening), port);

        MQeAttribute attribute = attribute(sending);
        // Only the initiating attribute gets a shared key, because the initiating channel
        // constructor is the one that activates the attribute to authenticate and exchange keys.
        attribute.setKey(new MQeSharedKey());
        MQeProperties properties = new MQeProperties();
        // These three properties are the class, address and port that the initiating MQeChannel
        // constructor reads under this prefix.
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", "com.ibm.mqe.adapters.MQeTcpipHttpAdapter");
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", "localhost");
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", Integer.toString(port));
        // If authentication or key exchange fails here, the constructor closes the connection and
        // rethrows.
        MQeChannel channel = new MQeChannel(attribute, properties);

        // Naming this class as the target makes the listener call process below with the decoded
        // data.
        byte[] reply = channel.command(MQeChannelExample.class.getName(), ("Hello from " + args[4]).getBytes("UTF-8"));
        System.out.println("reply: " + new String(reply, "UTF-8"));
        System.out.println(args[4] + " authenticated " + attribute.getAuthenticator().authenticatedID());

        channel.close();
        listener.close();
        sending.close();
        listening.close();
    }

    private static MQeAttribute attribute(MQePrivateRegistry registry) throws Exception
    {
        MQeAttribute attribute = new MQeAttribute(new MQeWTLSCertAuthenticator(), new MQe3DESCryptor(), new MQeRleCompressor());
        attribute.setRegistry(registry);
        return attribute;
    }

    /* The listening end's command: the reply names the subject it authenticated */
    public static byte[] process(MQeChannel channel, byte[] data) throws Exception
    {
        // Runs at the listening end on one connection's channel; the reply adds that attribute's
        // registry name and the ID its authenticator reports, so the sender sees who answered and
        // whom it authenticated.
        String text = new String(data, "UTF-8") + " (" + channel.getAttribute().getRegistry().getRegistryName()
                      + " authenticated " + channel.getAttribute().getAuthenticator().authenticatedID() + ")";
        return text.getBytes("UTF-8");
    }
}
