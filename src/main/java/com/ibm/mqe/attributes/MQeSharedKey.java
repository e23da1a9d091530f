package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeRegistry;
import com.ibm.mqe.sslite.CL3;

import java.math.BigInteger;
import java.security.SecureRandom;

public class MQeSharedKey extends MQeKey
{
    /* Version */
    public static short[] version =
    {
        2, 0, 1, 8
    };

    /* Constant Definitions */
    private static final String operationKey = Character.toString((char) 160);
    private static final String dataKey = Character.toString((char) 161);
    private static final byte EXCHANGE_RSA = 1;
    private static final byte EXCHANGE_DH_RSA = 2;
    private static final byte EXCHANGE_MINICERT = 3;

    /* Local fields */
    protected boolean usingRsaKey = false;
    public boolean enabled = false;
    protected int keyLength = 24;
    
    /* Local variables */
    private byte[] exchangeValue = null;
    private byte[] peerValue = null;

    /* Local fields */
    private BigInteger dhPrime;
    private BigInteger dhGenerator;
    private BigInteger localSecret;
    private BigInteger sessionSecret;
    private byte[][] rsaKeyMaterial;
    private byte[][] peerKeyMaterial;

  /*
   * --------------------------------------------------------------------------
   *                          Constructor
   * --------------------------------------------------------------------------
   * Create a new shared data encryption key, loading the constant
   * Diffie-Hellman parameters.
   */
    public MQeSharedKey() throws MQeException
    {
        /* load the Diffie-Hellman parameters */
      MQeDHk dhParameters = new MQeDHk();
      
        /* Check the Java supplied Diffie-Hellman variables */
        try
        {
            this.dhPrime = new BigInteger(dhParameters.getdhp());
            this.dhGenerator = new BigInteger(dhParameters.getdhgen());
        }
        catch(Exception e)
        {
            MQeTrace.trace(this, (short) -4122, 163841L, e);
            throw new MQeException(708, e.toString());
        }
    }

  /*
   * --------------------------------------------------------------------------
   *                          "activate" method implementation
   * --------------------------------------------------------------------------
   * At the initiating end of the channel this method completes the
   * Diffie-Hellman key exchange, encrypting the exchange value either with a
   * newly exchanged RSA key or with the peer's public key set on this key.
   */
    public void activate(MQeChannel channel, MQeAttribute attribute) throws Exception
    {
        /* reference variables */
        MQeFields commandFields = new MQeFields();
        MQeFields replyFields;
        byte[] peerKey = null;

        /* Store the peer's RSA public key values */
        peerKeyMaterial = new byte[2][];
    
        /* Check whether the peer's public key is already known */
        if (publicKey == null)
        {
            MQeTrace.trace(this, (short) -4100, 131072L, null);
      
            /* Send an exchange command to get the peer's new RSA public key */
            usingRsaKey = true;

            /* generate our RSA key pair */
            CL3 keyPair = CL3.rsaKeyGen(2048, null);
            /* export key pair to byte array format */
            byte[] keyMaterial = CL3.exportKey(keyPair, CL3.PKCS8);
            /* dispose the RSA key pair */
            CL3.dispose(keyPair);
            /* decode the key here */
            rsaKeyMaterial = (byte[][]) CL3.decodeKeyMaterial(CL3.PKCS8, keyMaterial, false);
            
            /* Add to command and send */
            commandFields.putByte("\u0096", (byte) 2);
            commandFields.putAscii("\u009f", type());
            commandFields.putByte(operationKey, EXCHANGE_RSA);
            commandFields.putArrayOfByte(dataKey, rsaKeyMaterial[0]);
            MQeTrace.trace(this, (short) -4101, 131072L, "Attr_SharedKey_Creation MQeSharedKey_RSA_Public_Key_Exchange");

            /* Send fields and wait for reply */
            replyFields = new MQeFields(channel.command("[Attrib]", commandFields.dump()));
            MQeTrace.trace(this, (short) -4102, 131072L, "Attr_SharedKey_Creation MQeSharedKey_RSA_Public_Key_Exchange");

            /* Store peer key material for future use */
            peerKeyMaterial[0] = replyFields.getArrayOfByte(dataKey);
            peerKeyMaterial[1] = BigInteger.valueOf(65537L).toByteArray();
        }
        else
        {
            // peer key stored locally
            peerKeyMaterial[0] = publicKey;
            peerKeyMaterial[1] = BigInteger.valueOf(65537L).toByteArray();
        }

        /* Diffie-Hellman begin public key exchange with peer */

        /* byte array to store random data */
        byte[] bytes = new byte[64];
        
        /* fill byte array with random data */
        fillRandom(bytes, 0, 64);
        
        /* use random local secret to generate session exchange value */
        localSecret = new BigInteger(bytes);
        
        /* generate the exchange value */
        exchangeValue = this.dhGenerator.modPow(localSecret, this.dhPrime).toByteArray();
        
        /* Now encrypt the exchange value with the peer's public key */
        commandFields = new MQeFields();
        commandFields.putByte("\u0096", (byte) 2);
        commandFields.putArrayOfByte(dataKey, MQeSharedKey.rsaEncryptBlocks(peerKeyMaterial, exchangeValue));

        /* Check whether the peer's public key was unknown */
        boolean directKeyExchange = (publicKey == null);
        if (directKeyExchange)
        {
            /* Setup request packet for key exchange using the exchanged RSA keys */
            commandFields.putByte(operationKey, EXCHANGE_DH_RSA);

            /* Send d-h exchange command to peer */
            MQeTrace.trace(this, (short) -4103, 131072L, "Attr_SharedKey_Creation MQeSharedKey_DH_Exchange_Using_RSAKey");

            /* Add encrypted exchange value to command and send to peer */
            replyFields = new MQeFields(channel.command("[Attrib]", commandFields.dump()));
            MQeTrace.trace(this, (short) -4104, 131072L, "Attr_SharedKey_Creation MQeSharedKey_DH_Exchange_Using_RSAKey");

            /* Extract encrypted key exchange value from reply  */
            peerKey = replyFields.getArrayOfByte(dataKey);

            /* Decrypt peer value with our private RSA key */
            peerValue = rsaDecryptBlocks(rsaKeyMaterial, peerKey);

            /* Use peer value to finally derive our sessionSecret */
            BigInteger result = new BigInteger(peerValue).modPow(localSecret, this.dhPrime);
            MQeTrace.trace(this, (short) -4105, 131072L, Integer.toString(result.toByteArray().length));

            /*
       * Read key length parameter, which should be a multiple of
       * 2, and decode encryption and decryption keys accordingly
       */
            encryptKey = new byte[keyLength];
            decryptKey = new byte[keyLength];
            System.arraycopy(result.toByteArray(), 0, encryptKey, 0, encryptKey.length);
            System.arraycopy(result.toByteArray(), keyLength, decryptKey, 0, decryptKey.length);
            
            /* Clear out the secrets */
            rsaKeyMaterial = null;
            
            /* Mark the key as enabled */
            enabled = true;
            MQeTrace.trace(this, (short) -4106, 131072L, "enabled");
            
            /* we are connected */
            attribute.setChannelState(3);
        }
        else
        {
            /* Setup request packet for operation of minicert */
            commandFields.putByte(operationKey, EXCHANGE_MINICERT);
            MQeTrace.trace(this, (short) -4107, 131072L, "Attr_SharedKey_Creation MQeSharedKey_DH_Exchange_Using_MiniCert");

            /* Add encrypted exchange value to command and send to peer */
            replyFields = new MQeFields(channel.command("[Attrib]", commandFields.dump()));
            MQeTrace.trace(this, (short) -4108, 131072L, "Attr_SharedKey_Creation MQeSharedKey_DH_Exchange_Using_MiniCert");

            /* Extract encrypted key exchange value from reply  */
            peerKey = replyFields.getArrayOfByte(dataKey);

            /* Attempt to obtain Registry object for our end */
            MQeRegistry registry = channel.getAttribute().getRegistry();

            /* Decrypt peer key using our private key */
            peerValue = registry.crtKeyDec(peerKey);

            /* Use peer value to finally derive our sessionSecret */
            BigInteger result = new BigInteger(peerValue).modPow(localSecret, this.dhPrime);
            MQeTrace.trace(this, (short) -4109, 131072L, Integer.toString(result.toByteArray().length));

            /*
       * Read key length parameter, which should be a multiple of
       * 2, and decode encryption and decryption keys accordingly
       */
            encryptKey = new byte[keyLength];
            decryptKey = new byte[keyLength];
            System.arraycopy(result.toByteArray(), 0, encryptKey, 0, encryptKey.length);
            System.arraycopy(result.toByteArray(), keyLength, decryptKey, 0, decryptKey.length);
            
            /* Clear out the secrets */
            rsaKeyMaterial = null;
            
            /* Mark the key as enabled */
            enabled = true;
            MQeTrace.trace(this, (short) -4110, 131072L, "enabled");
            
            /* we are connected */
            attribute.setChannelState(3);
        }
    }

  /*
   * --------------------------------------------------------------------------
   *                           processControl() method implementation
   * --------------------------------------------------------------------------
   * Handles a key exchange request from the peer and returns a MQeFields
   * object holding the reply data for that step of the exchange.
   */
    protected MQeFields processControl(MQeChannel channel, MQeAttribute attribute, MQeFields operationData) throws Exception
    {
        /* Record incoming encryption keys if none are specified */
        if (attribute.getKey(false) == null)
            attribute.setKey(this);

        /* Establish the correct course of work */
        byte exchangeType = operationData.getByte(operationKey);
        switch (exchangeType)
        {
            case EXCHANGE_RSA:
            {
              MQeTrace.trace(this, (short) -4111, 131072L, "1");
              
                /* Create an empty return object */
                MQeFields replyFields = new MQeFields();

                /* Find key exchange request and process it */
                if (operationData.contains(dataKey))
                    replyFields.putArrayOfByte(dataKey, startRsaExchange(attribute, operationData.getArrayOfByte(dataKey)));

                return replyFields;
            }

            case EXCHANGE_DH_RSA:
            {
              MQeTrace.trace(this, (short) -4112, 131072L, "2");
              
              /* Create an empty return object */
              MQeFields replyFields = new MQeFields();

                /* Find key exchange request and process it */
                if (attribute.getKey(false) != null && operationData.contains(dataKey))
                    replyFields.putArrayOfByte(dataKey, finishRsaExchange(attribute, operationData.getArrayOfByte(dataKey)));

                return replyFields;
            }

            case EXCHANGE_MINICERT:
            {
              MQeTrace.trace(this, (short) -4113, 131072L, "3");
              
              /* Create an empty return object */
              MQeFields replyFields = new MQeFields();

                /* Find key exchange request and process it */
                if (attribute.getKey(false) != null && operationData.contains(dataKey))
                    replyFields.putArrayOfByte(dataKey, respondMiniCertExchange(channel, attribute, operationData.getArrayOfByte(dataKey)));

                return replyFields;
            }
        }

        /* Exchange type not supported, so bad request */
        throw new MQeException(2, "Bad request");
    }


  /*
   * --------------------------------------------------------------------------
   *                          startRsaExchange method implementation
   * --------------------------------------------------------------------------
   * Stores the peer's RSA public key and generates a new RSA key pair for
   * this side, returning our new public key.
   */
    public byte[] startRsaExchange(MQeAttribute attribute, byte[] keyExchange) throws Exception
    {
        MQeTrace.trace(this, (short) -4114, 131072L, "1", Integer.toString(keyExchange.length));

        /* Disable Use of public key */
        usingRsaKey = false;

        /* Store the peer's RSA public key values */
        peerKeyMaterial = new byte[2][];
        peerKeyMaterial[0] = keyExchange;
        peerKeyMaterial[1] = BigInteger.valueOf(65537L).toByteArray();

        /* generate a key pair and export it to byte array format */
        CL3 keyPair = CL3.rsaKeyGen(2048, null);
        byte[] keyMaterial = CL3.exportKey(keyPair, CL3.PKCS8);
        /* dispose the RSA key pair */
        CL3.dispose(keyPair);
        
        /* decode the key here */
        rsaKeyMaterial = (byte[][]) CL3.decodeKeyMaterial(CL3.PKCS8, keyMaterial, false);

        /* return our new public key */
        return  rsaKeyMaterial[0];
    }

  /*
   * --------------------------------------------------------------------------
   *                          finishRsaExchange() method implementation
   * --------------------------------------------------------------------------
   * Establish encryption and decryption keys from input data, using the keys
   * generated using the set Diffie-Hellman technique
   */
    public byte[] finishRsaExchange(MQeAttribute attribute, byte[] keyExchange) throws Exception
    {
        MQeTrace.trace(this, (short) -4115, 131072L, "2", Integer.toString(keyExchange.length));

        /* Decrypt peer exchange */
        exchangeValue = rsaDecryptBlocks(rsaKeyMaterial, keyExchange);

        /* Calculate our part of the exchange */
        byte[] bytes = new byte[64];
        fillRandom(bytes, 0, 64);
        sessionSecret = new BigInteger(bytes);
        byte[] exchange = this.dhGenerator.modPow(sessionSecret, this.dhPrime).toByteArray();

        /* Use peer value to finally derive sessionSecret */
        BigInteger result = new BigInteger(exchangeValue).modPow(sessionSecret, this.dhPrime);
        MQeTrace.trace(this, (short) -4116, 131072L, Integer.toString(result.toByteArray().length));

        /*
     * Read key length parameter, which should be a multiple of 2, and decode
     * encryption and decryption keys accordingly
     */
        encryptKey = new byte[keyLength];
        decryptKey = new byte[keyLength];
        System.arraycopy(result.toByteArray(), keyLength, encryptKey, 0, encryptKey.length);
        System.arraycopy(result.toByteArray(), 0, decryptKey, 0, decryptKey.length);

        /* If the channel is waiting for last part of RSA exchange then complete it */
        if (attribute.channelState() == 1)
        {
            MQeTrace.trace(this, (short) -4117, 131072L, "lastpending");
            
            /* Ready to start processing requests */
            attribute.setChannelState(2);
        }

        /* Return our exchange value encrypted with the peer's public key */
        return rsaEncryptBlocks(peerKeyMaterial, exchange);
    }

  /*
   * --------------------------------------------------------------------------
   *              respondMiniCertExchange() method implementation
   * --------------------------------------------------------------------------
   * Establish decryption and encryption keys from input data, using the keys
   * generated using the set Diffie-Hellman technique
   */
    public byte[] respondMiniCertExchange(MQeChannel channel, MQeAttribute attribute, byte[] keyExchange) throws Exception
    {
        MQeTrace.trace(this, (short) -4118, 131072L, "3", Integer.toString(keyExchange.length));

        /* Attempt to obtain Registry object for our end */
        MQeRegistry registry = attribute.getRegistry();
        MQeTrace.trace(this, (short) -4119, 131072L, registry.getRegistryName());

        /* Decrypt peer key using our private key */
        exchangeValue = registry.crtKeyDec(keyExchange);

        /* Calculate our part of the exchange */
        byte[] bytes = new byte[64];
        fillRandom(bytes, 0, 64);
        sessionSecret = new BigInteger(bytes);
        byte[] exchange = this.dhGenerator.modPow(sessionSecret, this.dhPrime).toByteArray();

        /* Use peer value to finally derive sessionSecret */
        BigInteger result = new BigInteger(exchangeValue).modPow(sessionSecret, this.dhPrime);
        MQeTrace.trace(this, (short) -4120, 131072L, Integer.toString(result.toByteArray().length));

        /*
     * Read key length parameter, which should be a multiple of 2, and decode
     * encryption and decryption keys accordingly
     */
        encryptKey = new byte[keyLength];
        decryptKey = new byte[keyLength];
        System.arraycopy(result.toByteArray(), keyLength, encryptKey, 0, encryptKey.length);
        System.arraycopy(result.toByteArray(), 0, decryptKey, 0, decryptKey.length);

        /* Prepare to encrypt final reply with peer's public key */
        peerKeyMaterial = new byte[2][];
        peerKeyMaterial[0] = attribute.getKey(true).getPublicKey();
        peerKeyMaterial[1] = BigInteger.valueOf(65537L).toByteArray();

        /* If the channel is waiting for last part of RSA exchange then complete it */
        if (attribute.channelState() == 1)
        {
            MQeTrace.trace(this, (short) -4121, 131072L, "lastpending");

            /* Ready to start processing requests */
            attribute.setChannelState(2);
        }

        /* Return our exchange value encrypted with the peer's public key */
        return rsaEncryptBlocks(peerKeyMaterial, exchange);
    }

  /*
   * --------------------------------------------------------------------------
   *                          rsaEncryptBlocks()
   * --------------------------------------------------------------------------
   * RSA encrypts the data block by block with the given public key material.
   */
    public static byte[] rsaEncryptBlocks(byte[][] keys, byte[] trans) throws Exception
    {
      /* create input key */
      byte[] keyBytes = CL3.encodeKeyMaterial(keys); 
      CL3 importedKey = CL3.importKey(CL3.SPKI, keyBytes, 0, keyBytes.length);
      /* set RSA byte lengths */
      int outputBlockSize = CL3.getSize(importedKey);
      int inputBlockSize = (outputBlockSize / 4) * 3;
      int maxBlockSize = trans.length / inputBlockSize * outputBlockSize;
      
      /* check block size */
      if (trans.length % inputBlockSize != 0)
          maxBlockSize = maxBlockSize + outputBlockSize;
      
      /* create output array */
      byte[] data = new byte[maxBlockSize];
      int offset = 0, length;
      int blockLength = inputBlockSize;

      for (int count = 0; count < trans.length; count += inputBlockSize)
      {
          /* check block size */
          if (count + blockLength > trans.length)
              blockLength = trans.length - count;

          /* do encryption */
          length = CL3.rsaEncrypt(importedKey, CL3.RSA_PKCS1, null, trans, count, blockLength, data, offset);
          
          /* increase offset */
          offset = offset + length;
      }
      
      return data;
    }

  /*
   * --------------------------------------------------------------------------
   *                          rsaDecryptBlocks()
   * --------------------------------------------------------------------------
   * RSA decrypts the data block by block with the given private key material.
   */
    public static byte[] rsaDecryptBlocks(byte[][] keyMaterial, byte[] input) throws Exception
    {
        /* Create Key from imported key array */
        byte[] keyData = CL3.encodeKeyMaterial(keyMaterial); 
        CL3 key = CL3.importKey(CL3.PKCS8, keyData, 0, keyData.length);
        
        /* determine approximate key sizes */
        int outputSize = CL3.getSize(key);
        int inputSize = (outputSize / 4) * 3;
            
        /* Create a buffer to hold result */
        byte[] data = new byte[input.length / 4 * 3 + inputSize];

        /* Setup required objects */
        int length, total = 0;
        int blockLength = outputSize;

        /* prepare to decrypt data in blocks */
        for (int i = 0; i < input.length; i += outputSize)
        {
            if (i + blockLength > input.length)
                blockLength = input.length - i;

            /* do decryption */
            length = CL3.rsaDecrypt(key, CL3.RSA_PKCS1, null, input, i, blockLength, data, total);

            total = total + length;
        }

        /* Tidy up */
        CL3.dispose(key);

        /* Copy result data into output array */
        byte[] output = new byte[total];
        System.arraycopy(data, 0, output, 0, total);

        return output;
    }
    
    /*
     * Fills part of the array with random bytes.
     * On 4690 OS java.security.SecureRandom is used instead of CL3.rng().
     */
    public static void fillRandom(byte[] buffer,int offset,int length) throws Exception
    {
        if ("4690OS".equals(System.getProperty("os.name")))
        {
            byte[] tmp = new byte[length];
            
            // on 4690 OS - do not use CL3.rng() to acquire randomness,
            // just defer to standard java.security.SecureRandom class
            SecureRandom rand = new SecureRandom();        
            rand.nextBytes(tmp);
            
            /* Copy result data into output array */
            System.arraycopy(tmp, 0, buffer, offset, length);
            
        } else
        {
            /* otherwise use CL3.rng() */
            CL3.rng(null, buffer, offset, length);
        }    
    }

} /* End of MQeSharedKey Class */
