// Stand-in for the CL3 crypto toolkit, which can't be had: only the members the project calls,
// handing on to the JDK and BouncyCastle.
package com.ibm.mqe.sslite;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.*;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.crypto.Cipher;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.encodings.ISO9796d1Encoding;
import org.bouncycastle.crypto.engines.RC6Engine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.DHParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.DHParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;

public class CL3
{
    public static final int ENCRYPT = 1;
    public static final int DECRYPT = 2;
    public static final int PKCS8 = 3;
    public static final int SPKI = 4;
    public static final int RSA_PKCS1 = 5;
    public static final int RSA_ISO9796 = 6;

    private static final SecureRandom RANDOM = new SecureRandom();

    private Key key;        // secret, public or private key
    private KeyPair pair;   // generated RSA or DH key pair
    private Cipher stream;  // running RC4 state
    private byte[] raw;     // RC6 key bytes

    private CL3()
    {
    }

    // runs op, turning checked exceptions into unchecked ones
    private static <T> T call(Callable<T> op)
    {
        try
        {
            return op.call();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static CL3 desKey(byte[] k, int off, int len)
    {
        CL3 h = new CL3();
        h.key = new SecretKeySpec(k, off, len, len == 8 ? "DES" : "DESede");
        return h;
    }

    public static void des(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        call(() ->
        {
            Cipher c = Cipher.getInstance(key.key.getAlgorithm() + "/CBC/NoPadding");
            c.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key.key, new IvParameterSpec(iv, ivOff, 8));
            return c.doFinal(in, inOff, len, out, outOff);
        });
    }

    public static CL3 rc4Key(byte[] k, int off, int len)
    {
        CL3 h = new CL3();
        h.stream = call(() ->
        {
            Cipher c = Cipher.getInstance("ARCFOUR");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, off, len, "ARCFOUR"));
            return c;
        });
        return h;
    }

    public static void rc4(CL3 key, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        call(() -> key.stream.update(in, inOff, len, out, outOff));
    }

    public static CL3 rc6Key(byte[] k, int off, int len)
    {
        CL3 h = new CL3();
        h.raw = Arrays.copyOfRange(k, off, off + len);
        return h;
    }

    public static void rc6(CL3 key, int mode, byte[] iv, int ivOff, byte[] in, int inOff, byte[] out, int outOff, int len)
    {
        BlockCipher c = CBCBlockCipher.newInstance(new RC6Engine());
        c.init(mode == ENCRYPT, new ParametersWithIV(new KeyParameter(key.raw), iv, ivOff, 16));
        for (int i = 0; i < len; i += 16)
        {
            c.processBlock(in, inOff + i, out, outOff + i);
        }
    }

    public static CL3 rsaKeyGen(int bits, Object rng)
    {
        CL3 h = new CL3();
        h.pair = call(() ->
        {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(new RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4), RANDOM);
            return g.generateKeyPair();
        });
        return h;
    }

    public static CL3 dhKeyGen(Object rng, int bits)
    {
        CL3 h = new CL3();
        h.pair = call(() ->
        {
            try
            {
                // a fresh group each time (KeyPairGenerator.initialize(int) would reuse a fixed one)
                AlgorithmParameterGenerator apg = AlgorithmParameterGenerator.getInstance("DH");
                apg.init(bits, RANDOM);
                KeyPairGenerator g = KeyPairGenerator.getInstance("DH");
                g.initialize(apg.generateParameters().getParameterSpec(DHParameterSpec.class), RANDOM);
                return g.generateKeyPair();
            }
            catch (Exception e)
            {
                // JDK refused the size: BouncyCastle group (safe prime, slower) and our own private value
                DHParametersGenerator bc = new DHParametersGenerator();
                bc.init(bits, 20, RANDOM);
                DHParameters d = bc.generateParameters();
                BigInteger x = new BigInteger(bits - 2, RANDOM).add(BigInteger.TWO);
                KeyFactory kf = KeyFactory.getInstance("DH");
                return new KeyPair(kf.generatePublic(new DHPublicKeySpec(d.getG().modPow(x, d.getP()), d.getP(), d.getG())),
                    kf.generatePrivate(new DHPrivateKeySpec(x, d.getP(), d.getG())));
            }
        });
        return h;
    }

    public static byte[] exportKey(CL3 key, int format)
    {
        return priv(key).getEncoded();
    }

    public static Object decodeKeyMaterial(int format, byte[] der, boolean unused)
    {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        try
        {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
            return nums(k.getModulus(), k.getPublicExponent(), k.getPrivateExponent(), k.getPrimeP(),
                k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient());
        }
        catch (Exception e)
        {
            // not RSA: Diffie-Hellman {p, x, g}
            DHPrivateKey k = call(() -> (DHPrivateKey) KeyFactory.getInstance("DH").generatePrivate(spec));
            return nums(k.getParams().getP(), k.getX(), k.getParams().getG());
        }
    }

    public static byte[] encodeKeyMaterial(byte[][] parts)
    {
        // parts are unsigned magnitudes: {n, e} or {n, e, d, p, q, dP, dQ, qInv}
        BigInteger[] v = Arrays.stream(parts).map(b -> new BigInteger(1, b)).toArray(BigInteger[]::new);
        return call(() ->
        {
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return v.length == 2 ? kf.generatePublic(new RSAPublicKeySpec(v[0], v[1])).getEncoded()
                : kf.generatePrivate(new RSAPrivateCrtKeySpec(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])).getEncoded();
        });
    }

    public static CL3 importKey(int format, byte[] data, int off, int len)
    {
        byte[] der = Arrays.copyOfRange(data, off, off + len);
        CL3 h = new CL3();
        // SPKI -> public key, otherwise PKCS8 -> private key
        h.key = call(() -> format == SPKI ? KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der))
            : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        return h;
    }

    public static int getSize(CL3 key)
    {
        Key k = key.pair != null ? key.pair.getPublic() : key.key;
        return (((RSAKey) k).getModulus().bitLength() + 7) / 8;
    }

    public static int rsaEncrypt(CL3 key, int alg, Object rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
        return pkcs1(Cipher.ENCRYPT_MODE, pub(key), in, off, len, out, outOff);
    }

    public static int rsaDecrypt(CL3 key, int alg, Object rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
        return pkcs1(Cipher.DECRYPT_MODE, priv(key), in, off, len, out, outOff);
    }

    public static int rsaSign(CL3 key, int alg, Object rng, byte[] in, int off, int len, byte[] out, int outOff)
    {
        RSAPrivateKey k = (RSAPrivateKey) priv(key);
        ISO9796d1Encoding enc = new ISO9796d1Encoding(new RSAEngine());
        enc.init(true, new RSAKeyParameters(true, k.getModulus(), k.getPrivateExponent()));
        byte[] sig = call(() -> enc.processBlock(in, off, len));
        // left-pad to the modulus size
        int size = getSize(key);
        Arrays.fill(out, outOff, outOff + size - sig.length, (byte) 0);
        System.arraycopy(sig, 0, out, outOff + size - sig.length, sig.length);
        return size;
    }

    public static boolean rsaVerify(CL3 key, int alg, Object rng, byte[] in, int off, int len, byte[] sig, int sigOff, int sigLen)
    {
        try
        {
            RSAPublicKey k = (RSAPublicKey) pub(key);
            ISO9796d1Encoding enc = new ISO9796d1Encoding(new RSAEngine());
            enc.init(false, new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent()));
            byte[] msg = enc.processBlock(sig, sigOff, sigLen);
            return Arrays.equals(msg, 0, msg.length, in, off, off + len);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void sha(Object ctx, byte[] in, int off, int len, byte[] out, int outOff)
    {
        call(() ->
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(in, off, len);
            return md.digest(out, outOff, 20);
        });
    }

    public static void rng(Object ctx, byte[] out, int off, int len)
    {
        byte[] b = new byte[len];
        RANDOM.nextBytes(b);
        System.arraycopy(b, 0, out, off, len);
    }

    public static void dispose(CL3 key)
    {
        if (key != null)
        {
            key.key = null; key.pair = null; key.stream = null; key.raw = null;
        }
    }

    private static int pkcs1(int mode, Key k, byte[] in, int off, int len, byte[] out, int outOff)
    {
        return call(() ->
        {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(mode, k, RANDOM);
            return c.doFinal(in, off, len, out, outOff);
        });
    }

    private static PublicKey pub(CL3 h)
    {
        return h.pair != null ? h.pair.getPublic() : (PublicKey) h.key;
    }

    private static PrivateKey priv(CL3 h)
    {
        return h.pair != null ? h.pair.getPrivate() : (PrivateKey) h.key;
    }

    // numbers in two's-complement form, as BigInteger.toByteArray() gives them
    private static byte[][] nums(BigInteger... v)
    {
        return Arrays.stream(v).map(BigInteger::toByteArray).toArray(byte[][]::new);
    }
}
