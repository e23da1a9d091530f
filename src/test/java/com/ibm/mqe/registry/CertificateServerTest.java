/*
 * Runs a certificate server in process and drives MQeMiniCertRequest against it: fetching the
 * server's own certificate, requesting and renewing entity certificates, call-order errors, and a
 * private registry that enrols itself on activation. startServer and stopServer act as JUnit
 * @Before and @After here, and AuthenticatedChannelTest also calls them directly, reading the
 * address and server fields and using the static helpers. Each server starts in a fresh folder
 * with PIN 1234 and key ring password ring, and authorises three entities with their request PINs.
 * Requests succeed only with those names and PINs.
 */
package com.ibm.mqe.registry;

import static org.junit.Assert.*;

import com.ibm.mqe.MQeFields;
import com.ibm.mqe.attributes.MQeMiniCertRequest;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertificate;
import com.ibm.mqe.communications.ChannelTest;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.server.MQeMiniCertificateServer;
import com.ibm.mqe.sslite.CL3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CertificateServerTest
{
    /**
     * Set by startServer; address is host:port, the form connect expects.
     */
    MQeMiniCertSvrRegistry server;
    MQeChannel listener;
    String address;

    @Before
    public void startServer() throws Exception
    {
        server = new MQeMiniCertSvrRegistry();
        server.activate("1234", "ring", RegistryTest.folder());
        server.addAuthEntity("Alice", "1111");
        server.addAuthEntity("Carol", "3333");
        server.addAuthEntity("Erin", "5555");
        int port = ChannelTest.freePort();
        listener = MQeMiniCertificateServer.start(server, port);
        address = "localhost:" + port;
    }

    @After
    public void stopServer()
    {
        listener.close();
    }

    /**
     * Certificates live in the MiniCert type under the name plus "_MiniCertificate", as the WTLS
     * byte field; for example, the name MiniCertificateServer reads the fetched server
     * certificate.
     */
    static MQeWTLSCertificate certificate(MQeRegistry registry, String name) throws Exception
    {
        return new MQeWTLSCertificate(registry.read("MiniCert", name + "_MiniCertificate").getArrayOfByte("WTLS"));
    }

    /**
     * Null request PIN and address, so the registry does not enrol and starts without
     * certificates.
     */
    static MQePrivateRegistry privateRegistry(String name) throws Exception
    {
        MQePrivateRegistry registry = new MQePrivateRegistry();
        registry.activate(name, RegistryTest.folder(), "1234", "ring", null, null);
        return registry;
    }

    /**
     * Digest of the key ring password; the length 4 is that of "ring", so it must change if the
     * password does.
     */
    static byte[] padKey()
    {
        byte[] padKey = new byte[20];
        CL3.sha(null, "ring".getBytes(), 0, 4, padKey, 0);
        return padKey;
    }

    /* The server's own certificate, then one of the entity's for its new key; a refused request keeps the old key */
    @Test
    public void fetchAndRequestCertificates() throws Exception
    {
        MQePrivateRegistry alice = privateRegistry("Alice");
        MQeMiniCertRequest request = new MQeMiniCertRequest();
        request.connect(address);
        // Stores the server's certificate in the local registry, where it must equal the server's
        // own byte for byte.
        request.fetchMiniCertificate(alice);
        MQeWTLSCertificate ca = certificate(alice, "MiniCertificateServer");
        assertArrayEquals(RegistryTest.serverCertificate(server).getCertificate(), ca.getCertificate());

        // The key is made on the requesting side: the private CRT key is stored locally and the
        // certificate carries the public part.
        request.requestEntityCertificate(alice, "Alice", "1111", padKey());
        assertNotNull(alice.read("EntityCRTKey", "Alice_CRTKey"));
        MQeWTLSCertificate cert = certificate(alice, "Alice");
        assertEquals("Alice", cert.getSubjectString());
        assertTrue(RegistryTest.verifies(cert, ca));
        // Sealing with the certificate's public key and opening with the registry's private key
        // proves the two belong together.
        byte[] data = {1, 2, 3, 4};
        byte[] sealed = MQeSharedKey.rsaEncryptBlocks(cert.getRSAPublicKey(), data);
        assertArrayEquals(data, alice.crtKeyDec(sealed));
        // Must not throw for the certificate just issued.
        MQePrivateSession.validateKeyRingPasswd(alice, alice.getCertificate("Alice"));

        try
        {
            // A name the server does not authorise is refused with 8, and nothing is stored under
            // that name.
            request.requestEntityCertificate(alice, "Bob", "1111", padKey());
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(8, e);
        }
        assertNull(alice.read("MiniCert", "Bob_MiniCertificate"));
        assertNull(alice.read("EntityCRTKey", "Bob_CRTKey"));
        try
        {
            // A wrong PIN also gives 8; the earlier sealed data still opens afterwards, so the
            // refused request did not replace the stored key.
            request.requestEntityCertificate(alice, "Alice", "2222", padKey());
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(8, e);
        }
        assertArrayEquals(data, alice.crtKeyDec(sealed));
        request.disconnect();
    }

    /* Renewal keeps the key, moves the end date on and archives the old certificate */
    @Test
    public void renewCertificate() throws Exception
    {
        MQePrivateRegistry alice = privateRegistry("Alice");
        MQeMiniCertRequest request = new MQeMiniCertRequest();
        request.connect(address);
        request.requestEntityCertificate(alice, "Alice", "1111", padKey());
        MQeWTLSCertificate old = certificate(alice, "Alice");
        // Dates are whole seconds, so waiting over a second makes the renewed end date strictly
        // later.
        Thread.sleep(1100);
        request.renewMiniCertificate(alice, "Alice", "1111");
        MQeWTLSCertificate renewed = certificate(alice, "Alice");
        assertEquals(old.getKeyComponents()[0], renewed.getKeyComponents()[0]);
        assertTrue(renewed.getNotAfter() > old.getNotAfter());
        assertTrue(RegistryTest.verifies(renewed, RegistryTest.serverCertificate(server)));
        // The replaced certificate is kept under the same entry name with the suffix .1.
        assertArrayEquals(old.getCertificate(), alice.read("MiniCert", "Alice_MiniCertificate.1").getArrayOfByte("WTLS"));
        request.disconnect();
    }

    /* No port: 703; no channel, before connect or after disconnect: 15 */
    @Test
    public void requestErrors() throws Exception
    {
        MQeMiniCertRequest request = new MQeMiniCertRequest();
        try
        {
            // An address without a port: 703.
            request.connect("localhost");
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(703, e);
        }
        MQePrivateRegistry alice = privateRegistry("Alice");
        try
        {
            // Any request before connect, or after disconnect, gives 15.
            request.fetchMiniCertificate(alice);
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(15, e);
        }
        request.connect(address);
        request.disconnect();
        try
        {
            request.renewMiniCertificate(alice, "Alice", "1111");
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(15, e);
        }
    }

    /* A new private registry given a request PIN and the server's address enrols itself, once */
    @Test
    public void privateRegistryEnrols() throws Exception
    {
        String dir = RegistryTest.folder();
        MQePrivateRegistry carol = new MQePrivateRegistry();
        // Given the request PIN and server address, activation itself obtains an entity
        // certificate signed by the server.
        carol.activate("Carol", dir, "1234", "ring", "3333", address);
        MQeWTLSCertificate cert = certificate(carol, "Carol");
        assertEquals("Carol", cert.getSubjectString());
        assertTrue(RegistryTest.verifies(cert, certificate(carol, "MiniCertificateServer")));
        carol.close();

        // With the server gone, reopening the same folder must still work and return the same
        // certificate, so enrolment happens only once.
        listener.close();
        carol = new MQePrivateRegistry();
        carol.activate("Carol", dir, "1234", "ring", "3333", address);
        assertArrayEquals(cert.getCertificate(), certificate(carol, "Carol").getCertificate());
        try
        {
            // A wrong key ring password for the existing registry: 361.
            new MQePrivateRegistry().activate("Carol", dir, "1234", "wrong", "3333", address);
            fail();
        }
        catch (Exception e)
        {
            RegistryTest.assertCode(361, e);
        }
    }
}
