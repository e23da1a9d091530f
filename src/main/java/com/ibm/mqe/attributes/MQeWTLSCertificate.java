/*
 * Builds or parses an RSA certificate in one fixed big-endian byte layout. The parsing constructor
 * reads the fields in the order getToBeSigned writes them and then the signature, so
 * getCertificate on a parsed certificate gives back its input bytes. Setters enforce the lengths
 * the layout can carry and keep copies of byte arrays. Any wrong tag, truncation or trailing byte
 * found while parsing becomes MQeException code 502.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.sslite.CL3;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A certificate in the WTLS layout (big-endian): version, signature algorithm,
 * issuer, validity, subject, RSA public key, then the signature.
 */
public class MQeWTLSCertificate
{
  public static short[] version = {2,0,1,8};

  private static final int CERT_VERSION  = 1;   // WTLS certificate version
  private static final int RSA_SHA       = 2;   // signature_algorithm
  private static final int ID_TEXT       = 1;   // identifier_type
  private static final int ISO_8859_1    = 4;   // character_set
  private static final int KEY_RSA       = 2;   // public_key_type
  private static final int NO_PARAMETERS = 0;   // parameter_specifier

  private String issuer = "";
  private String subject = "";
  private long notBefore;
  private long notAfter;
  private byte[] modulus = new byte[0];
  private byte[] exponent = new byte[0];
  private byte[] signature = new byte[0];

  public MQeWTLSCertificate() { }

  /** Parse an encoded certificate. */
  public MQeWTLSCertificate(byte[] encoded)
      throws Exception
    {
    try
      {
      // Null is read as empty input, which underflows at once and so also gives code 502.
      ByteBuffer in = ByteBuffer.wrap(encoded == null ? new byte[0] : encoded);   // big-endian
      check(in.get() == CERT_VERSION && in.get() == RSA_SHA);
      issuer = readName(in);
      // The mask reads the 32-bit field as unsigned: the bytes FF FF FF FF give 4294967295, not
      // -1.
      notBefore = in.getInt() & 0xFFFFFFFFL;
      notAfter = in.getInt() & 0xFFFFFFFFL;
      subject = readName(in);
      check(in.get() == KEY_RSA && in.get() == NO_PARAMETERS);
      // The exponent precedes the modulus on the wire, though setRSAPublicKey and the getters take
      // the modulus first; each length is a 2-byte unsigned value.
      exponent = readBytes(in, in.getShort() & 0xFFFF);
      modulus = readBytes(in, in.getShort() & 0xFFFF);
      signature = readBytes(in, in.getShort() & 0xFFFF);
      check(!in.hasRemaining());   // no trailing bytes
      }
    catch (BufferUnderflowException e)
      {
      check(false);   // truncated
      }
    }

  public void setIssuer(String name)   { issuer = checkName(name); }
  public void setSubject(String name)  { subject = checkName(name); }
  public String getSubjectString()     { return subject; }

  // validity, seconds since 1970 held as unsigned 32-bit
  public void setNotBefore(long seconds) { notBefore = seconds & 0xFFFFFFFFL; }
  /**
   * Only the low 32 bits are kept, so 4294967296 is stored as 0.
   */
  public void setNotAfter(long seconds)  { notAfter = seconds & 0xFFFFFFFFL; }
  public long getNotBefore()             { return notBefore; }
  public long getNotAfter()              { return notAfter; }

  public void setRSAPublicKey(byte[] modulus, byte[] exponent)
    {
    this.modulus = checkBytes(modulus).clone();
    this.exponent = checkBytes(exponent).clone();
    }

  /** {modulus, exponent}, bytes exactly as set or parsed. */
  public byte[][] getRSAPublicKey()
    {
    return new byte[][] {modulus.clone(), exponent.clone()};
    }

  /** {modulus, exponent} as positive integers. */
  public BigInteger[] getKeyComponents()
    {
    // Signum 1 stops a leading high bit from reading as negative: the modulus {0x80} gives 128,
    // not -128.
    return new BigInteger[] {new BigInteger(1, modulus), new BigInteger(1, exponent)};
    }

  public CL3 getPublicKeyHandle()
      throws Exception
    {
    // Passes the modulus first, as getRSAPublicKey does, not in wire order.
    byte[] enc = CL3.encodeKeyMaterial(new byte[][] {modulus, exponent});
    return CL3.importKey(CL3.SPKI, enc, 0, enc.length);
    }

  public void setSignature(byte[] sig)  { signature = checkBytes(sig).clone(); }
  public byte[] getSignature()          { return signature.clone(); }

  /** Everything before the signature. */
  public byte[] getToBeSigned()
    {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // write(int) keeps only the low byte of each tag.
    out.write(CERT_VERSION);
    out.write(RSA_SHA);
    writeName(out, issuer);
    writeInt(out, notBefore, 4);
    writeInt(out, notAfter, 4);
    writeName(out, subject);
    out.write(KEY_RSA);
    out.write(NO_PARAMETERS);
    writeBytes(out, exponent);
    writeBytes(out, modulus);
    return out.toByteArray();
    }

  /** The whole encoding, signature included. */
  public byte[] getCertificate()
    {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(getToBeSigned());
    // The signature is framed like the key parts, with a 2-byte length in front.
    writeBytes(out, signature);
    return out.toByteArray();
    }

  // names take at most 255 bytes, byte fields at most 65535
  private static String checkName(String name)
    {
    String s = (name == null) ? "" : name;
    // Each character counts as one byte in ISO-8859-1; characters outside that set are encoded as
    // '?', so they pass this check but are written as '?'.
    if (s.getBytes(StandardCharsets.ISO_8859_1).length > 255)
      throw new IllegalArgumentException("name longer than 255 bytes");
    return s;
    }

  private static byte[] checkBytes(byte[] b)
    {
    if (b != null && b.length > 0xFFFF)
      throw new IllegalArgumentException("field longer than 65535 bytes");
    return (b == null) ? new byte[0] : b;
    }

  private static void writeInt(ByteArrayOutputStream out, long v, int n)
    {
    // Writes the most significant byte first: v 258 with n 2 writes 01 02, and bits beyond n bytes
    // are dropped.
    for (int i = n - 1; i >= 0; i--)
      out.write((int) (v >>> (8 * i)) & 0xFF);
    }

  private static void writeBytes(ByteArrayOutputStream out, byte[] b)
    {
    writeInt(out, b.length, 2);
    out.writeBytes(b);
    }

  private static void writeName(ByteArrayOutputStream out, String name)
    {
    byte[] b = name.getBytes(StandardCharsets.ISO_8859_1);
    // A name "AB" is written as 01, 00 04, 02, 41 42: the tag, the 2-byte character set, a 1-byte
    // length, then the bytes.
    out.write(ID_TEXT);
    writeInt(out, ISO_8859_1, 2);
    // Only the low byte is written, so the 255-byte limit in checkName keeps the length exact.
    out.write(b.length);
    out.writeBytes(b);
    }

  private static byte[] readBytes(ByteBuffer in, int len)
    {
    byte[] b = new byte[len];
    in.get(b);   // underflows when truncated
    return b;
    }

  private static String readName(ByteBuffer in)
      throws MQeException
    {
    check(in.get() == ID_TEXT && in.getShort() == ISO_8859_1);
    // The length byte is masked to 0..255, so the byte 0xC8 reads 200 characters rather than a
    // negative size.
    return new String(readBytes(in, in.get() & 0xFF), StandardCharsets.ISO_8859_1);
    }

  private static void check(boolean ok)
      throws MQeException
    {
    if (!ok)
      throw new MQeException(502, "invalid MiniCert encoding");
    }
}
