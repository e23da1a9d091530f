/*
 * Runs both ends of real channels over loopback. Each test opens a listener on a free port,
 * connects an initiator that holds a shared key, sends commands whose target is this class, and
 * closes both ends. The listener's per-connection channel invokes process here, which records the
 * responder's attribute in a static field and replies with the data reversed, so every check
 * compares a reply with reversed input. The tests cover the key exchange, each cryptor, both
 * compressors and failure cases.
 */
package com.ibm.mqe.communications;

import static org.junit.Assert.*;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCompressor;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.attributes.MQe3DESCryptor;
import com.ibm.mqe.attributes.MQeDESCryptor;
import com.ibm.mqe.attributes.MQeGZIPCompressor;
import com.ibm.mqe.attributes.MQeRC4Cryptor;
import com.ibm.mqe.attributes.MQeRC6Cryptor;
import com.ibm.mqe.attributes.MQeRleCompressor;
import com.ibm.mqe.attributes.MQeSharedKey;

import java.net.ServerSocket;
import org.junit.Test;

public class ChannelTest
{
    /**
     * Set by process on the listener's connection thread, so after a command returns it holds that
     * connection's attribute for sharedKeyExchange to inspect.
     */
    static MQeAttribute lastResponder;

    /* The class the commands name at the listener: replies with the data reversed */
    public static byte[] process(MQeChannel channel, byte[] data)
    {
        lastResponder = channel.getAttribute();
        return reversed(data);
    }

    static byte[] reversed(byte[] data)
    {
        byte[] reply = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            reply[i] = data[data.length - 1 - i];
        return reply;
    }

    /**
     * Port 0 picks a free port, which is released at once so a listener can bind to it; the
     * failures test also uses it as a port where nothing listens.
     */
    public static int freePort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    public static MQeProperties properties(int port)
    {
        MQeProperties properties = new MQeProperties();
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", "com.ibm.mqe.adapters.MQeTcpipHttpAdapter");
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", "127.0.0.1");
        properties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", Integer.toString(port));
        return properties;
    }

    static MQeChannel connect(MQeCryptor cryptor, MQeCompressor compressor, int port) throws Exception
    {
        // With no authenticator, the listener's constructor skips its certificate check and the
        // channel only exchanges a key and encrypts, so no registry is needed.
        MQeAttribute attribute = new MQeAttribute(null, cryptor, compressor);
        attribute.setKey(new MQeSharedKey());
        return new MQeChannel(attribute, properties(port));
    }

    static void assertCarries(MQeCryptor cryptor, MQeCompressor compressor) throws Exception
    {
        int port = freePort();
        MQeChannel listener = new MQeChannel(new MQeAttribute(null, cryptor, compressor), port);
        // The initiator gets its own cryptor instance of the same class, made by its no-argument
        // constructor, while both ends share the compressor object.
        MQeChannel channel = connect(cryptor.getClass().getDeclaredConstructor().newInstance(), compressor, port);
        byte[] odd = new byte[333];
        for (int i = 0; i < odd.length; i++)
            odd[i] = (byte) (i % 7 == 0 ? 0xEA : i);
        // Covers the empty array, a single byte, 32 zeros and the odd-length mixed array.
        byte[][] inputs = {{}, {42}, new byte[32], odd};
        for (byte[] data : inputs)
            assertArrayEquals(reversed(data), channel.command(ChannelTest.class.getName(), data));
        channel.close();
        listener.close();
    }

    /* RSA then Diffie-Hellman: each end's encrypt key is the other's decrypt key */
    @Test
    public void sharedKeyExchange() throws Exception
    {
        int port = freePort();
        MQeChannel listener = new MQeChannel(new MQeAttribute(null, null, null), port);
        MQeChannel channel = connect(null, null, port);
        MQeAttribute initiator = channel.getAttribute();
        // The initiator must report state 3 right after connecting, and the responder 2 after one
        // command; the responder's attribute can only be reached once process has run.
        assertEquals(3, initiator.channelState());
        channel.command(ChannelTest.class.getName(), new byte[] {1});
        assertEquals(2, lastResponder.channelState());
        // The initiator's next encrypt key must be 24 bytes and equal the responder's next decrypt
        // key, the reverse pair must match as well, and one end's encrypt and decrypt keys must
        // differ.
        byte[] encrypt = initiator.getKey(true).nextEncryptKey(false, initiator);
        assertEquals(24, encrypt.length);
        assertArrayEquals(encrypt, lastResponder.getKey(true).nextDecryptKey(false, lastResponder));
        assertArrayEquals(initiator.getKey(true).nextDecryptKey(false, initiator),
                          lastResponder.getKey(true).nextEncryptKey(false, lastResponder));
        assertFalse(java.util.Arrays.equals(encrypt, initiator.getKey(true).nextDecryptKey(false, initiator)));
        channel.close();
        listener.close();
    }

    /* Each cryptor carries commands and replies */
    @Test
    public void cryptorsCarryCommands() throws Exception
    {
        assertCarries(new MQeDESCryptor(), null);
        assertCarries(new MQe3DESCryptor(), null);
        assertCarries(new MQeRC4Cryptor(), null);
        assertCarries(new MQeRC6Cryptor(), null);
    }

    /* Each compressor on the attribute too */
    @Test
    public void compressorsCarryCommands() throws Exception
    {
        assertCarries(new MQe3DESCryptor(), new MQeRleCompressor());
        assertCarries(new MQe3DESCryptor(), new MQeGZIPCompressor());
    }

    /* Nothing listening: the channel fails at once; an unknown target fails at the peer; another cipher garbles */
    @Test
    public void failures() throws Exception
    {
        try
        {
            // Nothing listens on a fresh free port, so the adapter's connect inside the
            // constructor throws ConnectException before any key exchange.
            connect(new MQe3DESCryptor(), null, freePort());
            fail();
        }
        catch (java.net.ConnectException e)
        {
        }
        int port = freePort();
        MQeChannel listener = new MQeChannel(new MQeAttribute(null, new MQe3DESCryptor(), null), port);
        MQeChannel channel = connect(new MQe3DESCryptor(), null, port);
        try
        {
            // The peer's loadClass fails inside answer, which replies with status 500 and the
            // exception text; command turns that into an MQeException whose message carries the
            // class name.
            channel.command("com.ibm.mqe.NoSuchClass", new byte[] {1});
            fail();
        }
        catch (com.ibm.mqe.MQeException e)
        {
            assertTrue(e.getMessage().contains("NoSuchClass"));
        }
        channel.close();
        listener.close();

        port = freePort();
        listener = new MQeChannel(new MQeAttribute(null, new MQeRC4Cryptor(), null), port);
        // RC4 at the listener against DES at the initiator: either one side fails to decrypt and
        // throws, or the reply decrypts to something other than the single byte sent. Since {1}
        // reversed is itself, any outcome except an exact echo passes.
        channel = connect(new MQeDESCryptor(), null, port);
        try
        {
            assertFalse(java.util.Arrays.equals(new byte[] {1}, channel.command(ChannelTest.class.getName(), new byte[] {1})));
        }
        catch (Exception e)
        {
            // the peer could not decrypt, or the reply could not be
        }
        channel.close();
        listener.close();
    }
}
