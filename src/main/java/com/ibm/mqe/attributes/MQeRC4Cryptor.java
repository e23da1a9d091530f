package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.sslite.CL3;

/**
 * The MQeRC4Cryptor class is used by an entity to encrypt and decrypt message data using the RC4 method.
 *
 * @see MQeCryptor
 * @see MQe3DESCryptor
 * @see MQeRC6Cryptor
 * @see MQeAttribute
 */

public class MQeRC4Cryptor extends MQeCryptor {
    public static short version[] = { 2 , 0 , 1 , 8 };

    private final int keyLength = 16;

    /**
     * Constructor for the MQeRC4Cryptor class.
     * 
     */

    public MQeRC4Cryptor() {
        super();
        level = "RC4";
    }
    
    /**
     * Encrypts the data using RC4.
     * 
     * 
     * @param channel The channel for which to encrypt the data.
     * @param attr The MQeAttribute that currently being processed.
     * @param data The data to encrypt.
     * 
     * @return Encrypted data.
     * 
     @see com.ibm.mqe.MQeCryptor
     */

    public byte[] encrypt(MQeChannel channel, MQeAttribute attr, byte[] data)
            throws Exception {
        return cipherRc4(true, data, attr);
    }

    /**
     * Decrypts the data using RC4.
     * 
     * @param channel The channel for which to decrypt the data.
     * @param attr The MQeAttribute currently being processed.
     * @param data The data to decrypt.
     *  
     * @return Unencrypted data.
     * 
     *  @see com.ibm.mqe.MQeCryptor
     */

    public byte[] decrypt(MQeChannel channel, MQeAttribute attr, byte[] data)
            throws Exception {
        return cipherRc4(false, data, attr);
    }

    /**
     * RC4 protected routine.
     * 
     * @param encryptData Whether to encrypt or decrypt data.
     * @param data The data to encrypt or decrypt.
     	 @param attr The MQeAttribute currently being processed.
     *  
     * @return Encrypted/decrypted data.
     */

    protected byte[] cipherRc4(boolean encryptData, byte[] data, MQeAttribute attr)
            throws Exception {
        try {
            byte[] rc4TempKey = new byte[keyLength];

            if (encryptData) {
                if (attr.getKey(true).type().indexOf("SharedKey") == -1) {
                    System.arraycopy(attr.getKey(true).nextEncryptKey(true, attr), 0, rc4TempKey, 0, rc4TempKey.length);
                } else {
                    System.arraycopy(attr.getKey(true).nextEncryptKey(false, attr), 0, rc4TempKey, 0, rc4TempKey.length);
                }

                MQeTrace.trace(this, (short) -3800, 131072L, "cipRC4", Integer.toString(rc4TempKey.length));
            } else {
                if (attr.getKey(true).type().indexOf("SharedKey") == -1) {
                    System.arraycopy(attr.getKey(true).nextDecryptKey(true, attr), 0, rc4TempKey, 0, rc4TempKey.length);
                } else {
                    System.arraycopy(attr.getKey(true).nextDecryptKey(false, attr), 0, rc4TempKey, 0, rc4TempKey.length);
                }

                MQeTrace.trace(this, (short) -3801, 131072L, "cipRC4", Integer.toString(rc4TempKey.length));
            }

            CL3 key = CL3.rc4Key(rc4TempKey, 0, rc4TempKey.length);

            byte[] returnData = new byte[data.length];
            CL3.rc4(key, data, 0, returnData, 0, data.length);
            return returnData;
        } catch (Exception e) {
            if (encryptData) {
                MQeTrace.trace(this, (short) -3802, 131072L, "RC4", e);
            } else {
                MQeTrace.trace(this, (short) -3803, 131072L, "RC4", e);
            }

            if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
                throw new MQeException(501, "cipRC4, wrong cipher or key");
            }
            throw e;
        }
    }

    /**
     * Indicates that this cryptor uses a digest.
     */

    public boolean digest() {
        return true;
    }

    /**
     * Returns the key type required by this cryptor.
     */

    public int getKeyType() throws MQeException {
        return 2;
    }
}
