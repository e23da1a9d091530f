package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.attributes.MQeMiniCertRequest;
import com.ibm.mqe.attributes.MQeSharedKey;
import com.ibm.mqe.attributes.MQeWTLSCertificate;
import com.ibm.mqe.sslite.CL3;

import java.math.BigInteger;

/**
 * A file session guarded by a PIN, holding the registry's CRT key under
 * the digest of its key ring password; it decrypts and signs with that
 * key, and enrols at the certificate server when it has no certificate.
 */
class MQePrivateSession extends MQeFileSession
{
    public    static    short[]    version = {2, 0, 1, 8};

    MQeRegistry registry = null;

    public void open_sp(MQeRegistry registry) throws MQeException
    {
        this.registry = registry;

        super.open_sp(registry);

        try
        {
            String name = registry.getRegistryName();
            MQeFields parms = registry.initParms;

            if (parms.contains("CertReqPIN") && parms.contains("CAIPAddrPort")
                && read_sp("MiniCert", name+"_MiniCertificate") == null)
            {
                MQeTrace.trace(this, (short)-22100, 0x200000L, name, parms.getAscii("CAIPAddrPort"));

                MQeMiniCertRequest request = new MQeMiniCertRequest();
                request.connect(parms.getAscii("CAIPAddrPort"));
                try
                {
                    request.requestEntityCertificate(registry, name, parms.getAscii("CertReqPIN"), padKey());
                    request.fetchMiniCertificate(registry);
                }
                finally
                {
                    request.disconnect();
                }
            }
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short)-22101, 0x1L, e.getMessage());

            throw new MQeException(304,
                                   "Registry Open Failed",
                                   "Msg="+e);
        }
    }

    // Refuse a PIN whose digest differs from the stored one; store it the first time
    void checkPin(String regName, MQeFields parms) throws Exception
    {
        byte[] digest = MQeMiniCertSvrRegistry.digest(regName + parms.getAscii("PIN"));

        MQeFields val=read_sp("EntityId",regName);

        if (val==null)
        {
            val = new MQeFields();
            val.putArrayOfByte("PINDigest", digest);
            createEntry_sp("EntityId", regName, val);
        }
        else if (!MQe.byteToHex(digest).equals(MQe.byteToHex(val.getArrayOfByte("PINDigest"))))
            throw new Exception("Wrong PIN");
    }

    public byte[] crtKeyDec_sp(byte[] data) throws MQeException
    {
        try
        {
            return MQeSharedKey.rsaDecryptBlocks(crtKey(), data);
        }
        catch (Exception e)
        {
            throw new MQeException(2, "CRTKeyDec() failed", "Msg="+e);
        }
    }

    public byte[] crtKeySign_sp(byte[] digest) throws MQeException
    {
        try
        {
            byte[] keyData = CL3.encodeKeyMaterial(crtKey());
            CL3 key = CL3.importKey(CL3.PKCS8, keyData, 0, keyData.length);
            byte[] signature = new byte[CL3.getSize(key)];
            int length = CL3.rsaSign(key, CL3.RSA_ISO9796, null, digest, 0, digest.length, signature, 0);
            CL3.dispose(key);
            return MQe.sliceByteArray(signature, 0, length);
        }
        catch (Exception e)
        {
            throw new MQeException(2, "CRTKeySign() failed", "Msg="+e);
        }
    }

    /**
     * Refuse a key ring password whose CRT key does not match the
     * certificate's modulus; without a certificate there is nothing to check.
     */
    static void validateKeyRingPasswd(MQeRegistry registry, MQeFields certificate) throws Exception
    {
        if (certificate == null)
            return;

        BigInteger modulus = new MQeWTLSCertificate(certificate.getArrayOfByte("WTLS")).getKeyComponents()[0];
        BigInteger keyModulus = null;
        try
        {
            keyModulus = new BigInteger(1, ((MQePrivateSession) registry.session).crtKey()[0]);
        }
        catch (ArithmeticException e)
        {
            // a wrong password gives parts that make no key
        }

        if (!modulus.equals(keyModulus))
            throw new MQeException(361, " keyRingPassword missing or invalid");
    }

    // The SHA-1 digest of the key ring password: the pad key of the CRT key parts
    byte[] padKey() throws Exception
    {
        return MQeMiniCertSvrRegistry.digest(registry.initParms.getAscii("KeyRingPassword"));
    }

    // The registry's RSA key {n, e, d, p, q, dP, dQ, qInv}, taken off its pad
    byte[][] crtKey() throws Exception
    {
        MQeFields fields = read_sp("EntityCRTKey", registry.getRegistryName()+"_CRTKey");
        if (fields == null)
            throw new MQeException(303, "Entry does not exist", "Name="+registry.getRegistryName()+"_CRTKey");

        byte[] pad = padKey();
        String[] names = {"pri1", "pri2", "exp1", "exp2", "crtc"};
        BigInteger[] parts = new BigInteger[8];
        for (int i=0; i<names.length; i++)
        {
            byte[] padded = fields.getArrayOfByte(names[i]);
            byte[] plain = new byte[padded.length];
            CL3.rc4(CL3.rc4Key(pad,0,16), padded, 0, plain, 0, padded.length);
            parts[i+3] = new BigInteger(plain);
        }

        BigInteger one = BigInteger.ONE;
        parts[0] = parts[3].multiply(parts[4]);
        parts[1] = BigInteger.valueOf(65537L);
        parts[2] = parts[1].modInverse(parts[3].subtract(one).multiply(parts[4].subtract(one)));

        byte[][] key = new byte[8][];
        for (int i=0; i<key.length; i++)
            key[i] = parts[i].toByteArray();
        return key;
    }
}
