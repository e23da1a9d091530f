/*
 * Tests core pieces without a network: the Diffie-Hellman parameter generator run as a child
 * process, the two compressors, field dump and restore, field merging, and RSA block encryption
 * through CL3 key material. Each test builds its own inputs and shares no state with the others.
 */
package com.ibm.mqe;

import static org.junit.Assert.*;

import com.ibm.mqe.attributes.MQeGZIPCompressor;
import com.ibm.mqe.attributes.MQeRleCompressor;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.sslite.CL3;

import java.io.File;
import java.math.BigInteger;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import javax.tools.ToolProvider;
import org.junit.Test;

public class CoreTest
{
    /* MQeGenDH run as the README runs it, from a folder: ./MQeDHk.java holds a prime of that length and compiles */
    @Test
    public void genDHWritesACompilingParameterClass() throws Exception
    {
        assertDHk(genDH(), 512);
        assertDHk(genDH("576"), 576);
    }

    private static File genDH(String... length) throws Exception
    {
        // A new temporary folder for each run becomes the child's working directory, so the
        // MQeDHk.java it writes is found there by a relative path.
        File dir = Files.createTempDirectory("gendh").toFile();
        String[] command = new String[4 + length.length];
        // The generator runs in a child JVM built from this JVM's home and class path, so it sees
        // the same classes; an optional length argument goes after the class name, giving four or
        // five command elements.
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "com.ibm.mqe.attributes.MQeGenDH";
        System.arraycopy(length, 0, command, 4, length.length);
        Process run = new ProcessBuilder(command).directory(dir).inheritIO().start();
        // inheritIO sends the child's output to the test log, and a non-zero exit fails the test
        // here, before the file is read.
        assertEquals(0, run.waitFor());
        return dir;
    }

    private static void assertDHk(File dir, int bits) throws Exception
    {
        File source = new File(dir, "MQeDHk.java");
        // javac with -d places the class by its declared package inside the folder, which is where
        // loadClass below looks for it.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        // A null parent loader stops any MQeDHk on the test class path from being loaded instead
        // of the generated one.
        Class dhk = new URLClassLoader(new java.net.URL[] {dir.toURI().toURL()}, null).loadClass("com.ibm.mqe.attributes.MQeDHk");
        Object params = dhk.getDeclaredConstructor().newInstance();
        BigInteger prime = new BigInteger(1, (byte[]) dhk.getMethod("getdhp").invoke(params));
        BigInteger base = new BigInteger(1, (byte[]) dhk.getMethod("getdhgen").invoke(params));
        // The prime must have exactly the requested bit length, 512 when no length is given, and
        // must pass isProbablePrime with certainty 50.
        assertEquals(bits, prime.bitLength());
        assertTrue(prime.isProbablePrime(50));
        // By Fermat's theorem, base^(p-1) mod p is 1 for a prime p and any base in this range, so
        // the last check only requires that result to be non-zero.
        assertTrue(base.compareTo(BigInteger.ONE) > 0 && base.compareTo(prime) < 0);
        assertFalse(base.modPow(prime.subtract(BigInteger.ONE), prime).equals(BigInteger.ZERO));
    }

    /* Both compressors give back every kind of input */
    @Test
    public void compressorsRoundTrip() throws Exception
    {
        // The inputs are plain text, a 700-byte run, the byte 0xEA alone, between other bytes and
        // repeated 300 times, a series of high bytes, and the empty array.
        byte[] run = new byte[700];
        Arrays.fill(run, (byte) 'x');
        byte[] marks = new byte[300];
        Arrays.fill(marks, (byte) 0xEA);
        byte[][] inputs = {"hello, hello world".getBytes(), run, {(byte) 0xEA}, {1, (byte) 0xEA, 2}, marks,
                           {(byte) 0x80, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 200}, {}};
        MQeCompressor[] compressors = {new MQeRleCompressor(), new MQeGZIPCompressor()};
        for (MQeCompressor compressor : compressors)
            for (byte[] input : inputs)
                assertArrayEquals(input, compressor.decompress(null, null, compressor.compress(null, null, input)));
        // The 700 identical bytes must shrink below 20 bytes, so run-length coding has to actually
        // collapse runs, not just round-trip them.
        assertTrue(new MQeRleCompressor().compress(null, null, run).length < 20);
        // Compressors of different classes must not compare equal.
        assertFalse(new MQeRleCompressor().equals(new MQeGZIPCompressor()));
    }

    /* Every kind of field survives dump and restore, names with chars above 127 included */
    @Test
    public void fieldsDumpAndRestore() throws Exception
    {
        MQeFields inner = new MQeFields();
        inner.putAscii("a", "b");
        MQeFields fields = new MQeFields();
        // The names are chars 0x96, 0x9F, 160 and 161, and the text holds é, all above 127; the
        // second dump must match the first byte for byte, so restore must not drop or re-encode
        // any field.
        fields.putAscii("\u0096", "text\u00e9");
        fields.putInt(Character.toString((char) 160), -7);
        fields.putByte("\u009f", (byte) -2);
        fields.putArrayOfByte(Character.toString((char) 161), new byte[] {0, -1, 5});
        fields.putFields("inner", inner);
        MQeFields back = new MQeFields(fields.dump());
        assertEquals("text\u00e9", back.getAscii("\u0096"));
        assertEquals(-7, back.getInt(Character.toString((char) 160)));
        assertEquals(-2, back.getByte("\u009f"));
        assertArrayEquals(new byte[] {0, -1, 5}, back.getArrayOfByte(Character.toString((char) 161)));
        assertArrayEquals(fields.dump(), back.dump());
        // An absent name makes contains return false and does not throw.
        assertFalse(back.contains("missing"));
    }

    /* copy merges, replacing only when asked; a missing field is an error */
    @Test
    public void fieldsCopyAndMissing() throws Exception
    {
        MQeFields stored = new MQeFields();
        stored.putInt("a", 1);
        stored.putInt("b", 2);
        MQeFields update = new MQeFields();
        update.putInt("b", 3);
        update.putInt("c", 4);
        // Copying with false leaves the existing b at 2; copying with true then sets b to 3, and c
        // is present with 4.
        stored.copy(update, false);
        assertEquals(2, stored.getInt("b"));
        stored.copy(update, true);
        assertEquals(3, stored.getInt("b"));
        assertEquals(4, stored.getInt("c"));
        try
        {
            // Reading an absent field throws an MQeException whose text carries code 7.
            stored.getAscii("d");
            fail();
        }
        catch (MQeException e)
        {
            assertTrue(e.toString().contains("code=7,"));
        }
    }

    /* RSA blocks through CL3's key material give back data longer than a block */
    @Test
    public void rsaBlocksRoundTrip() throws Exception
    {
        // A 1024-bit key gives 128-byte output blocks, and 300 bytes sealing to 4 * 128 means each
        // block carries fewer than 100 data bytes, since three blocks would have been enough
        // otherwise.
        CL3 pair = CL3.rsaKeyGen(1024, null);
        // The decoded key parts are byte arrays; parts 0 and 1 alone form the public key used to
        // encrypt, and the full array is used to decrypt.
        byte[][] key = (byte[][]) CL3.decodeKeyMaterial(CL3.PKCS8, CL3.exportKey(pair, CL3.PKCS8), false);
        byte[] data = new byte[300];
        CL3.rng(null, data, 0, data.length);
        byte[] sealed = MQeSharedKey.rsaEncryptBlocks(new byte[][] {key[0], key[1]}, data);
        assertEquals(4 * 128, sealed.length);
        assertArrayEquals(data, MQeSharedKey.rsaDecryptBlocks(key, sealed));
    }
}
