/*
 * Creates and renews the self-signed certificate of the mini certificate server, kept in the
 * registry under one certificate name. createCAKey generates a 1024-bit RSA pair, stores the
 * private-key parts RC4-encrypted under padKey, and signs a new certificate with the in-memory
 * key. renewCAKey reads the stored certificate, reuses its public key and has the registry sign
 * the new one. buildCertificate serves both and picks the signer by whether a registry is passed.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.registry.MQeMiniCertSvrRegistry;
import com.ibm.mqe.sslite.CL3;

import java.net.InetAddress;
import java.util.Date;

public class MQeGenCAKey
  extends MQe
{
  public static short[] version = {2,0,1,8};
  
  protected static final String certificateName = "MiniCertificateServer_MiniCertificate";
  /**
   * Validity periods are counted in seconds, matching the seconds-based timestamps in
   * buildCertificate. longValidity is twice shortValidity.
   */
  protected static final long shortValidity = 31536000L;
  protected static final long longValidity  = 2 * shortValidity;
  
  /**
   * Create a new MQeMiniCertServer keyset.
   */
  public void createCAKey(MQeMiniCertSvrRegistry registry, byte padKey[])
      throws Exception
    {
    CL3 keyPair = CL3.rsaKeyGen(1024, null);
    byte[] eDER = CL3.exportKey(keyPair, CL3.PKCS8);
    // chunks[0] is used as the modulus and chunks[3] to chunks[7] are the parts encrypted below,
    // so this indexing depends on the order of decodeKeyMaterial's output.
    byte[][] chunks = (byte[][]) CL3.decodeKeyMaterial(CL3.PKCS8, eDER, false);

    // store the RC4-protected private key parts
    MQeFields fields = encryptKeyFields(chunks, padKey);
    registry.putCRTKey(fields);

    byte[] bpublicExponent = {1,0,1};
    byte[] bmodulus = chunks[0];

    MQeWTLSCertificate cert = buildCertificate(bmodulus,bpublicExponent,null,keyPair);

    // The key pair is disposed only after buildCertificate has signed with it, because a null
    // registry makes it sign with keyPair.
    CL3.dispose(keyPair);

    fields = new MQeFields();
    fields.putArrayOfByte("WTLS",cert.getCertificate());
    registry.putCertificate(fields ,certificateName);
  }

  /**
   * Renew the MQeMiniCertServer certificate, keeping its public key.
   */
  public void renewCAKey(MQeMiniCertSvrRegistry registry)
      throws Exception
    {


    MQeFields fields = null;
    // read the certificate
    fields = registry.read("MiniCert",certificateName);
    // A missing record, or one without a WTLS field, fails with MQeException 6 before anything is
    // written.
    if ((fields == null) || (!fields.contains("WTLS")))
      {
      throw new MQeException(6
                            ,"cannot read " + certificateName);
      }

    MQeWTLSCertificate old = new MQeWTLSCertificate(fields.getArrayOfByte("WTLS"));
    byte[][] rsa = old.getRSAPublicKey();

    MQeWTLSCertificate cert = this.buildCertificate(rsa[0],rsa[1],registry,null);

    fields = new MQeFields();
    fields.putArrayOfByte("WTLS",cert.getCertificate());
    registry.putCertificate(fields ,certificateName);
  }

  private MQeWTLSCertificate buildCertificate(byte[] bmodulus, byte[] bpublicExponent, MQeMiniCertSvrRegistry registry, CL3 keyPair)
    throws Exception
    {
    MQeWTLSCertificate cert = new MQeWTLSCertificate();

    StringBuffer buff = new StringBuffer()
      .append("MQeMCS@")
      .append(InetAddress.getLocalHost().getHostName())
      .append("; ; ");
    String sSubjectDN = buff.toString();

    cert.setIssuer(sSubjectDN);  // as self-signed issuer & subject are the same

    // now is in seconds since the epoch, so the certificate is valid from now for longValidity
    // seconds.
    long now = (new Date().getTime()) / 1000L;
    cert.setNotBefore(now);
    cert.setNotAfter(now+longValidity); //2 years

    cert.setSubject(sSubjectDN);

    cert.setRSAPublicKey(bmodulus,bpublicExponent);

    // sign the SHA-1 digest of the to-be-signed part of the certificate
    byte[] tbc = cert.getToBeSigned();

    // Issuer, dates, subject and key must all be set before getToBeSigned, because the digest
    // covers them. The 20-byte buffer fits a SHA-1 digest.
    byte[] sha1Digest = new byte[20];
    CL3.sha(null, tbc, 0, tbc.length, sha1Digest, 0);

    if(registry == null)
      {
      // just signing with memory based key
      byte[] signature = new byte[128];
      // The 128-byte signature buffer equals 1024 bits, the key size createCAKey generates.
      CL3.rsaSign(keyPair, CL3.RSA_ISO9796
                          , null
                          , sha1Digest, 0, sha1Digest.length
                          , signature, 0);
      cert.setSignature(signature);
      }
    else
      {
      // sign with the key held in the registry
      cert.setSignature(registry.crtKeySign(sha1Digest));
      }

    return cert;
 }

  private static MQeFields encryptKeyFields(byte[][] chunks, byte[] padKey)
    throws Exception
  {
    // Each part gets its own RC4 context keyed from bytes 0 to 15 of padKey. The five results are
    // stored under pri1, pri2, exp1, exp2 and crtc.
    CL3 rc4Ctx1 = CL3.rc4Key(padKey,0,16);
    byte[] pri1 = new byte[chunks[3].length];
    CL3.rc4(rc4Ctx1,chunks[3],0,pri1,0,chunks[3].length);

    CL3 rc4Ctx2 = CL3.rc4Key(padKey,0,16);
    byte[] pri2 = new byte[chunks[4].length];
    CL3.rc4(rc4Ctx2,chunks[4],0,pri2,0,chunks[4].length);

    CL3 rc4Ctx3 = CL3.rc4Key(padKey,0,16);
    byte[] exp1 = new byte[chunks[5].length];
    CL3.rc4(rc4Ctx3,chunks[5],0,exp1,0,chunks[5].length);

    CL3 rc4Ctx4 = CL3.rc4Key(padKey,0,16);
    byte[] exp2 = new byte[chunks[6].length];
    CL3.rc4(rc4Ctx4,chunks[6],0,exp2,0,chunks[6].length);

    CL3 rc4Ctx5 = CL3.rc4Key(padKey,0,16);
    byte[] crtc = new byte[chunks[7].length];
    CL3.rc4(rc4Ctx5,chunks[7],0,crtc,0,chunks[7].length);

    MQeFields fields = new MQeFields();
    fields.putArrayOfByte("pri1",pri1);
    fields.putArrayOfByte("pri2",pri2);
    fields.putArrayOfByte("exp1",exp1);
    fields.putArrayOfByte("exp2",exp2);
    fields.putArrayOfByte("crtc",crtc);

    return fields;
  }

}
