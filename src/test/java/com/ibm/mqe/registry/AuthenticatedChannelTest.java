/*
 * Checks that channels using a WTLS certificate authenticator with 3DES connect only between
 * registries holding valid certificates from the same certificate server, and that each kind of
 * mismatch is refused with its own error code. CertificateServerTest instances are created and
 * started by hand, outside JUnit, so one test can run two independent servers and stop them
 * itself. Registries enrol by being activated with a request PIN and a server address. The static
 * helpers build such registries, authenticating attributes, and a client connection that must fail
 * with a given code.
 */
package com.ibm.mqe.registry;

import static org.junit.Assert.*;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.attributes.MQe3DESCryptor;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertAuthenticator;
import com.ibm.mqe.attributes.MQeWTLSCertificate;
import com.ibm.mqe.communications.ChannelTest;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.examples.MQeChannelExample;
import com.ibm.mqe.sslite.CL3;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class AuthenticatedChannelTest
{
    /* The example: two registries enrolled at one server authenticate each other and exchange a command */
    @Test
    public void exampleAuthenticatesBothEnds() throws Exception
    {
        // Built outside JUnit, so its @Before startServer is called here and stopServer runs in
        // the finally block.
        CertificateServerTest server = new CertificateServerTest();
        server.startServer();
        // The example's output is captured in a buffer so its messages can be checked; the real
        // stream is restored in finally, even if main throws, so later output is not swallowed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // The two name and PIN pairs match entities that startServer authorises, so both
            // registries can enrol.
            MQeChannelExample.main(new String[] {server.address, RegistryTest.folder(), "Alice", "1111", "Carol", "3333"});
        }
        finally
        {
            System.setOut(out);
            server.stopServer();
        }
        assertTrue(printed.toString(), printed.toString().contains("reply: Hello from Carol (Alice authenticated Carol)"));
        assertTrue(printed.toString(), printed.toString().contains("Carol authenticated Alice"));
    }

    /**
     * Each call uses a new temporary folder, so enrolling the same name twice gives two separate
     * registries; refusals relies on this to get a certificate from a second server.
     */
    static MQePrivateRegistry enrol(String name, String pin, String address) throws Exception
    {
        MQePrivateRegistry registry = new MQePrivateRegistry();
        registry.activate(name, RegistryTest.folder(), "1234", "ring", pin, address);
        return registry;
    }

    static MQeAttribute attribute(MQeRegistry registry) throws Exception
    {
        MQeAttribute attribute = new MQeAttribute(new MQeWTLSCertAuthenticator(), new MQe3DESCryptor(), null);
        attribute.setRegistry(registry);
        return attribute;
    }

    /**
     * With a null registry the attribute has a cryptor and no authenticator. The constructor must
     * throw, and only the exception text is checked for "code=" followed by the code, so any
     * exception type passes.
     */
    static void assertRefused(int code, MQeRegistry registry, int port) throws Exception
    {
        MQeAttribute attribute = registry == null ? new MQeAttribute(null, new MQe3DESCryptor(), null) : attribute(registry);
        attribute.setKey(new MQeSharedKey());
        try
        {
            new MQeChannel(attribute, ChannelTest.properties(port));
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.toString(), e.toString().contains("code=" + code));
        }
    }

    /* No certificate of its own, another server's, an expired one, no server certificate, none at all */
    @Test
    public void refusals() throws Exception
    {
        // Two servers, each with its own CA key in its own folder, so a certificate issued by the
        // second cannot be verified against the first's.
        CertificateServerTest one = new CertificateServerTest();
        one.startServer();
        CertificateServerTest two = new CertificateServerTest();
        two.startServer();
        MQePrivateRegistry alice = enrol("Alice", "1111", one.address);
        MQePrivateRegistry carol = enrol("Carol", "3333", one.address);
        int port = ChannelTest.freePort();
        // Listener authenticated as an entity enrolled at server one; every refused client below
        // connects to this port.
        MQeChannel listener = new MQeChannel(attribute(alice), port);
        try
        {
            // This registry has no certificate of its own, so even listening fails, with 505.
            new MQeChannel(attribute(CertificateServerTest.privateRegistry("Dave")), ChannelTest.freePort());
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(505, e);
        }

        // A certificate issued by the other server: 502.
        assertRefused(502, enrol("Carol", "3333", two.address), port);

        // The forged certificate copies the valid one's public key, names server one as issuer and
        // is signed by server one's CA key, so only its dates are wrong: with now at 10000 it was
        // valid from 2800 to 6400. Storing it in place of the real one then gives 503.
        MQeWTLSCertificate valid = CertificateServerTest.certificate(carol, "Carol");
        MQeWTLSCertificate expired = new MQeWTLSCertificate();
        // Certificate dates here are seconds since the epoch.
        long now = System.currentTimeMillis() / 1000L;
        expired.setIssuer(RegistryTest.serverCertificate(one.server).getSubjectString());
        expired.setSubject("Carol");
        expired.setNotBefore(now - 7200);
        expired.setNotAfter(now - 3600);
        expired.setRSAPublicKey(valid.getRSAPublicKey()[0], valid.getRSAPublicKey()[1]);
        byte[] toBeSigned = expired.getToBeSigned();
        byte[] digest = new byte[20];
        CL3.sha(null, toBeSigned, 0, toBeSigned.length, digest, 0);
        expired.setSignature(one.server.crtKeySign(digest));
        MQeFields fields = new MQeFields();
        fields.putArrayOfByte("WTLS", expired.getCertificate());
        carol.putCertificate(fields, "Carol");
        assertRefused(503, carol, port);

        MQePrivateRegistry erin = enrol("Erin", "5555", one.address);
        // Its own certificate is valid, but without the server's certificate the peer cannot be
        // checked: 505 again.
        erin.deleteCertificate("MiniCertificateServer");
        assertRefused(505, erin, port);

        // No authenticator on the client: 504.
        assertRefused(504, null, port);
        // Without a cryptor, the listener's authenticator does not stop a client whose attribute
        // is all null: the command completes and yields null instead of throwing.
        int plainPort = ChannelTest.freePort();
        MQeAttribute plain = new MQeAttribute(new MQeWTLSCertAuthenticator(), null, null);
        plain.setRegistry(alice);
        MQeChannel plainListener = new MQeChannel(plain, plainPort);
        MQeChannel channel = new MQeChannel(new MQeAttribute(null, null, null), ChannelTest.properties(plainPort));
        assertNull(channel.command(ChannelTest.class.getName(), new byte[] {1}));
        channel.close();
        plainListener.close();
        listener.close();
        one.stopServer();
        two.stopServer();
    }
}
