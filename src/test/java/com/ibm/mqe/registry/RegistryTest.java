/*
 * Tests the three registry kinds through their public calls. The plain registry keeps entries as
 * files in a folder that survive closing. The private registry is opened with a PIN and a key ring
 * password and holds certificates and a CRT key. The certificate server's registry has a
 * self-signed CA certificate, authorised entities and entity addresses. The static helpers are
 * shared with the other registry tests in this package: a fresh temporary folder per call keeps
 * tests from seeing each other's entries, and assertCode and verifies are how those tests check
 * error codes and certificate signatures.
 */
package com.ibm.mqe.registry;

import static org.junit.Assert.*;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.attributes.MQeGenCAKey;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertificate;
import com.ibm.mqe.sslite.CL3;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

public class RegistryTest
{
    /**
     * A new directory on every call; nothing here removes it.
     */
    static String folder() throws Exception
    {
        return Files.createTempDirectory("registry").toString();
    }

    /**
     * Entries of this registry end up under dir/Plain/<type>/<name>.MQeReg.
     */
    static MQeRegistry plain(String dir) throws Exception
    {
        MQeFields parms = new MQeFields();
        parms.putAscii("DirName", dir);
        MQeRegistry registry = new MQeRegistry();
        registry.activate("Plain", parms);
        return registry;
    }

    static MQeFields fields(String name, int value)
    {
        MQeFields fields = new MQeFields();
        fields.putInt(name, value);
        return fields;
    }

    static void assertCode(int code, Exception e)
    {
        // Requires an MQeException and the code followed by a comma, so 30 does not match
        // "code=302,". The exception text is the failure message.
        assertTrue(e.toString(), e instanceof MQeException && e.toString().contains("code=" + code + ","));
    }

    /* Entries are files that outlive the registry; update merges, archive moves aside */
    @Test
    public void plainRegistryKeepsEntries() throws Exception
    {
        String dir = folder();
        MQeRegistry registry = plain(dir);
        registry.createEntry("Queue", "one", fields("a", 1));
        registry.createEntry("Queue", "two", fields("a", 2));
        // update merges into an existing entry and returns true; for a missing one it returns
        // false and creates nothing.
        assertTrue(registry.update("Queue", "one", fields("b", 3)));
        assertFalse(registry.update("Queue", "none", fields("b", 3)));
        // archive moves two aside as two.1, freeing the name for a new entry; archiving a missing
        // entry raises no error.
        registry.archive("Queue", "two");
        registry.archive("Queue", "none");
        registry.createEntry("Queue", "two", fields("a", 4));
        // Closed and reopened to show that entries come back from the files.
        registry.close();

        assertTrue(new File(dir, "Plain/Queue/one.MQeReg").isFile());
        registry = plain(dir);
        MQeFields one = registry.read("Queue", "one");
        assertEquals(1, one.getInt("a"));
        assertEquals(3, one.getInt("b"));
        assertEquals(4, registry.read("Queue", "two").getInt("a"));
        assertEquals(2, registry.read("Queue", "two.1").getInt("a"));
        // list order is not fixed, hence the sort; archived copies are listed too.
        String[] names = registry.list("Queue");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"one", "two", "two.1"}, names);
        // search gives one field per entry name in the type, archived ones included.
        MQeFields all = registry.search("Queue");
        assertTrue(all.contains("one") && all.contains("two.1"));
        assertNull(registry.read("Queue", "none"));
        registry.deleteEntry("Queue", "one");
        assertNull(registry.read("Queue", "one"));
        // A type with no entries lists as an empty array, not null.
        assertEquals(0, registry.list("Empty").length);
    }

    /* list and archive keep to their entries while another thread reads the same type */
    @Test
    public void plainRegistryUnderConcurrentReads() throws Exception
    {
        MQeRegistry registry = plain(folder());
        registry.createEntry("Queue", "one", fields("a", 1));
        // Reads until interrupted; any exception just ends the loop, so only the main thread's
        // assertions decide the test.
        Thread reader = new Thread(() -> {
            try
            {
                while (!Thread.currentThread().isInterrupted())
                    registry.read("Queue", "one");
            }
            catch (Exception e)
            {
            }
        });
        reader.start();
        try
        {
            // Each round adds one archived copy, so archive must keep every earlier copy under its
            // own name: after round 3 the list holds one plus three archives, 4 entries.
            for (int i = 1; i <= 100; i++)
            {
                registry.createEntry("Queue", "two", fields("a", i));
                registry.archive("Queue", "two");
                assertEquals(i + 1, registry.list("Queue").length);
            }
        }
        finally
        {
            // Interrupt, then join, so the reader has stopped before the test ends.
            reader.interrupt();
            reader.join();
        }
    }

    /* 302 for an existing entry, 303 for a missing one, 304 for a private registry opened as a plain one */
    @Test
    public void plainRegistryErrors() throws Exception
    {
        String dir = folder();
        MQeRegistry registry = plain(dir);
        registry.createEntry("Queue", "one", fields("a", 1));
        try
        {
            // Creating an entry that already exists: 302.
            registry.createEntry("Queue", "one", fields("a", 1));
            fail();
        }
        catch (Exception e)
        {
            assertCode(302, e);
        }
        try
        {
            // Deleting a missing entry: 303.
            registry.deleteEntry("Queue", "none");
            fail();
        }
        catch (Exception e)
        {
            assertCode(303, e);
        }
        // Same folder and name as the plain registry opened next, so that activate finds a private
        // registry: 304.
        new MQePrivateRegistry().activate("Private", dir, "1234", "ring", null, null);
        MQeFields parms = new MQeFields();
        parms.putAscii("DirName", dir);
        try
        {
            new MQeRegistry().activate("Private", parms);
            fail();
        }
        catch (Exception e)
        {
            assertCode(304, e);
        }
    }

    /* A private registry needs its PIN and key ring password, and refuses a wrong PIN */
    @Test
    public void privateRegistryPinAndCertificates() throws Exception
    {
        String dir = folder();
        MQePrivateRegistry registry = new MQePrivateRegistry();
        registry.activate("Alice", dir, "1234", "ring", null, null);
        MQeFields cert = new MQeFields();
        cert.putArrayOfByte("WTLS", new byte[] {1, 2, 3});
        // putCertificate and getCertificate store and return the fields under the given name;
        // after deleteCertificate, getCertificate gives null.
        registry.putCertificate(cert, "Other");
        assertArrayEquals(new byte[] {1, 2, 3}, registry.getCertificate("Other").getArrayOfByte("WTLS"));
        registry.deleteCertificate("Other");
        assertNull(registry.getCertificate("Other"));
        registry.close();

        // Reopening with the right PIN and password succeeds.
        new MQePrivateRegistry().activate("Alice", dir, "1234", "ring", null, null);
        try
        {
            // A wrong PIN gives 304, the same code as opening a private registry as a plain one.
            new MQePrivateRegistry().activate("Alice", dir, "9999", "ring", null, null);
            fail();
        }
        catch (Exception e)
        {
            assertCode(304, e);
        }
        try
        {
            // Missing PIN: 350.
            new MQePrivateRegistry().activate("Alice", dir, null, "ring", null, null);
            fail();
        }
        catch (Exception e)
        {
            assertCode(350, e);
        }
        try
        {
            // Missing key ring password: 351.
            new MQePrivateRegistry().activate("Alice", dir, "1234", null, null, null);
            fail();
        }
        catch (Exception e)
        {
            assertCode(351, e);
        }
    }

    /* crtKeyDec takes back what rsaEncryptBlocks sealed with the genCRTKey modulus */
    @Test
    public void privateRegistryDecryptsWithItsCrtKey() throws Exception
    {
        MQePrivateRegistry registry = new MQePrivateRegistry();
        registry.activate("Bob", folder(), "1234", "ring", null, null);
        // Same pad key as CertificateServerTest.padKey, a digest of the key ring password.
        byte[] padKey = new byte[20];
        CL3.sha(null, "ring".getBytes(), 0, 4, padKey, 0);
        // One-element array that genCRTKey fills with the modulus; the returned fields are stored
        // under the entity's name plus _CRTKey, where crtKeyDec expects them.
        byte[][] modulus = new byte[1][];
        registry.createEntry("EntityCRTKey", "Bob_CRTKey", MQePrivateRegistry.genCRTKey(modulus, padKey));
        byte[] data = new byte[200];
        CL3.rng(null, data, 0, data.length);
        // The public key is the modulus with exponent bytes 1, 0, 1, that is 65537; all 200 random
        // bytes must come back unchanged.
        byte[] sealed = MQeSharedKey.rsaEncryptBlocks(new byte[][] {modulus[0], {1, 0, 1}}, data);
        assertArrayEquals(data, registry.crtKeyDec(sealed));
    }

    /**
     * Hashes the to-be-signed bytes into a 20-byte digest and checks the certificate's signature
     * over it with the signer's public key under the ISO 9796 scheme. A self-signed certificate is
     * passed as its own signer.
     */
    static boolean verifies(MQeWTLSCertificate cert, MQeWTLSCertificate signer) throws Exception
    {
        byte[] digest = new byte[20];
        byte[] tbs = cert.getToBeSigned();
        CL3.sha(null, tbs, 0, tbs.length, digest, 0);
        byte[] signature = cert.getSignature();
        return CL3.rsaVerify(signer.getPublicKeyHandle(), CL3.RSA_ISO9796, null, digest, 0, 20, signature, 0, signature.length);
    }

    static MQeWTLSCertificate serverCertificate(MQeMiniCertSvrRegistry registry) throws Exception
    {
        // The server registry's own certificate is read by its full entry name.
        return new MQeWTLSCertificate(registry.getCertificate("MiniCertificateServer_MiniCertificate").getArrayOfByte("WTLS"));
    }

    /* The server registry makes its self-signed CA key once, then checks the key ring password */
    @Test
    public void certificateServerRegistry() throws Exception
    {
        String dir = folder();
        try
        {
            // An empty key ring password on a new folder is refused with 361.
            new MQeMiniCertSvrRegistry().activate("1234", "", folder());
            fail();
        }
        catch (Exception e)
        {
            assertCode(361, e);
        }
        MQeMiniCertSvrRegistry registry = new MQeMiniCertSvrRegistry();
        // The first activation creates the CA key and a self-signed certificate; the second, on
        // the same folder, must return the same bytes, so the key is made only once.
        registry.activate("1234", "ring", dir);
        MQeWTLSCertificate cert = serverCertificate(registry);
        assertTrue(verifies(cert, cert));
        registry.close();

        registry = new MQeMiniCertSvrRegistry();
        registry.activate("1234", "ring", dir);
        assertArrayEquals(cert.getCertificate(), serverCertificate(registry).getCertificate());
        registry.close();
        try
        {
            // A wrong key ring password on the existing folder: 361.
            new MQeMiniCertSvrRegistry().activate("1234", "wrong", dir);
            fail();
        }
        catch (Exception e)
        {
            assertCode(361, e);
        }
    }

    /* Authorised entities and entity addresses */
    @Test
    public void certificateServerEntities() throws Exception
    {
        MQeMiniCertSvrRegistry registry = new MQeMiniCertSvrRegistry();
        registry.activate("1234", "ring", folder());
        registry.addAuthEntity("Alice", "1111");
        // Only the stored pair of name and PIN is authorised.
        assertTrue(registry.authoriseMiniCertRequest("Alice", "1111"));
        assertFalse(registry.authoriseMiniCertRequest("Alice", "2222"));
        assertFalse(registry.authoriseMiniCertRequest("Bob", "1111"));
        // The stored entry is 20 bytes, so it is not the four characters of the PIN as given.
        assertEquals(20, registry.readAuthEntity("Alice").length);
        assertTrue(registry.updateAuthEntity("Alice", "2222"));
        assertTrue(registry.authoriseMiniCertRequest("Alice", "2222"));
        // After an update with a null PIN, the former PIN no longer authorises.
        registry.updateAuthEntity("Alice", null);
        assertFalse(registry.authoriseMiniCertRequest("Alice", "2222"));
        registry.deleteAuthEntity("Alice");
        assertNull(registry.readAuthEntity("Alice"));

        registry.addEntityAddr("Alice", fields("port", 8081));
        // updateEntityAddr returns true for an existing entry, and the read after it sees the new
        // port.
        assertTrue(registry.updateEntityAddr("Alice", fields("port", 8082)));
        assertEquals(8082, registry.readEntityAddr("Alice").getInt("port"));
        registry.deleteEntityAddr("Alice");
        assertNull(registry.readEntityAddr("Alice"));
    }

    /* renewCAKey: new dates, same key, signed through crtKeySign; the old certificate is archived */
    @Test
    public void renewCAKey() throws Exception
    {
        MQeMiniCertSvrRegistry registry = new MQeMiniCertSvrRegistry();
        registry.activate("1234", "ring", folder());
        MQeWTLSCertificate old = serverCertificate(registry);
        // Waits over a second so the new end date, in whole seconds, is strictly later.
        Thread.sleep(1100);
        new MQeGenCAKey().renewCAKey(registry);
        MQeWTLSCertificate renewed = serverCertificate(registry);
        assertTrue(renewed.getNotAfter() > old.getNotAfter());
        assertEquals(old.getKeyComponents()[0], renewed.getKeyComponents()[0]);
        assertTrue(verifies(renewed, renewed));
        // The old certificate stays under the same entry name with the suffix .1.
        assertArrayEquals(old.getCertificate(),
                          registry.read("MiniCert", "MiniCertificateServer_MiniCertificate.1").getArrayOfByte("WTLS"));
    }
}
