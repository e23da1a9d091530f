/*
 * Encrypts and decrypts byte arrays with single DES, taking an 8-byte key from the attribute's key
 * object on every call. encrypt and decrypt pass to crypt, which selects the key by key type and
 * pads plaintext to a multiple of 8 with bytes holding the pad count. crypt then runs CL3.des with
 * a fixed IV of bytes 0 to 7. On decryption it drops as many trailing bytes as the last byte
 * gives. Unlike MQe3DESCryptor, crypt is not synchronized.
 */
package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.sslite.CL3;

public class MQeDESCryptor extends MQeCryptor

  {
  public static short[] version = {2,0,1,8};
  
  /**
   * A key longer than 8 bytes is cut to its first 8 bytes. A shorter one fails the arraycopy and
   * ends up as MQeException 501.
   */
  private final int keyLength = 8; // 8 bytes
  
  // The constructor
  //
  public MQeDESCryptor()
    {
    level = "DES";
    }

  public byte[] encrypt(MQeChannel pipe
                      , MQeAttribute target
                      , byte[] source) throws Exception
    {
    return crypt(true,source,target);
    }

  public byte[] decrypt(MQeChannel pipe
                      , MQeAttribute target
                      , byte[] source) throws Exception
    {
    return crypt(false,source,target);
    }

  /**
   * Both directions rebuild the IV and fetch the key inside each call, so no state is kept between
   * calls.
   */
  protected byte[] crypt(boolean encrypt
                       , byte[] source
                       , MQeAttribute target) throws Exception
    {
    try
      {
      byte[] k = new byte[keyLength];
      CL3 key = null;
      byte[] result = null;
      byte[] iv = new byte[8];

      int i=0;
      for(i=0;i<8;i++)
        iv[i] = (byte)i;  // put in an initialization vector

      if(encrypt)
        {
        // Key types without SharedKey pass true to nextEncryptKey, and shared keys pass false. The
        // decrypt branch makes the same choice for nextDecryptKey.
        if(target.getKey(true).type().indexOf("SharedKey") == -1)
          // asymmetric keys
          System.arraycopy(target.getKey(true).nextEncryptKey(true,target),0,k,0,k.length);
        else
          // symmetric keys
          System.arraycopy(target.getKey(true).nextEncryptKey(false,target),0,k,0,k.length);
        MQeTrace.trace(this, (short)-2500, 131072L,"cipDES",Integer.toString(k.length));

        key = CL3.desKey(k, 0, k.length);
        byte[] data;
        // pad to the next 8 byte boundary, each pad byte holding the pad length
        if(source.length % 8 == 0)
          {
          // add an extra block of 8 instances of 0x08
          data = new byte[source.length+8];
          // When the length is already a multiple of 8, a whole block of eights is added, so the
          // last byte always holds the pad count. For example, 8 source bytes become 16.
          System.arraycopy(source,0,data,0,source.length);
          for(i=source.length;i<data.length;i++)
            data[i] = 8;
          }
        else
          {
          // pad out to next 8 byte boundary
          int padLength = 8 - (source.length % 8);
          data = new byte[source.length+padLength];
          System.arraycopy(source,0,data,0,source.length);
          for(i=source.length;i<data.length;i++)
            data[i] = (byte)padLength;
          }

        result = new byte[data.length];
        // The output is as long as the padded data, so the ciphertext is 1 to 8 bytes longer than
        // source.
        CL3.des(key, CL3.ENCRYPT, iv, 0, data, 0, result, 0, data.length);

        return result;
        }
      else
        {
        if(target.getKey(true).type().indexOf("SharedKey") == -1)
          // asymmetric keys
          System.arraycopy(target.getKey(true).nextDecryptKey(true,target),0,k,0,k.length);
        else
          // symmetric keys
          System.arraycopy(target.getKey(true).nextDecryptKey(false,target),0,k,0,k.length);
        MQeTrace.trace(this, (short)-2501, 131072L,"cipDES",Integer.toString(k.length));

        key = CL3.desKey(k, 0, k.length); // set-up cipher block
        result = new byte[source.length];
        CL3.des(key, CL3.DECRYPT, iv, 0, source, 0, result, 0, source.length);

        // the last byte will be the number of bytes to truncate on
        int length = result[result.length-1];
        // The pad length comes from the last decrypted byte. For 24 decrypted bytes ending in 8,
        // the result keeps 16.
        byte[] data = new byte[result.length-length];
        System.arraycopy(result,0,data,0,result.length-length);

        return data;
        }
      }
    catch(Exception e)
      {
      if(encrypt)
        MQeTrace.trace(this, (short)-2502, 131072L,"DES" ,e);
      else
        MQeTrace.trace(this, (short)-2503, 131072L,"DES" ,e);

      if(e instanceof ArrayIndexOutOfBoundsException) // likely to be incorrect length of key
        throw new MQeException(501, "cipDES, wrong cipher or key");
      else
        throw e;
      }
    }

  /**
   * Returns true in every case. getKeyType below likewise returns the fixed value 2, the same as
   * MQe3DESCryptor.
   */
  public boolean digest()
    {
    return true;
    }

  public int getKeyType() throws MQeException
    {
    // the algorithm of the key
    return 2;
    }
  }
