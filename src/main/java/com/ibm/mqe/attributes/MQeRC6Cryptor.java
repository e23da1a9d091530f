package com.ibm.mqe.attributes;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeCryptor;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.sslite.CL3;

/**
 * The MQeRC6Cryptor class is used by MQe to encrypt and decrypt the message data using the RC6 method.
 *
 * @see MQeCryptor
 * @see MQe3DESCryptor
 * @see MQeRC4Cryptor
 * @see MQeAttribute
 */

public class MQeRC6Cryptor extends MQeCryptor {
    public static short version[] = { 2 , 0 , 1 , 8 };

    private final int keyLength = 16;

    /**
     * Constructor for the MQeRC6Cryptor.
     * 
     */

    public MQeRC6Cryptor() {
        super();
        level = "RC6";
    }
    
    /**
     * Encrypts the data using RC6.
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
        return cipherRc6(true, data, attr);
    }

    /**
     * Decrypts the data using RC6.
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
        return cipherRc6(false, data, attr);
    }

    /**
     * RC6 protected routine.
     * 
     * @param encryptData Whether to encrypt or decrypt data.
     * @param data The data to encrypt or decrypt.
     	 @param attr The MQeAttribute currently being processed.
     *  
     * @return Encrypted/decrypted data.
     */

    protected byte[] cipherRc6(boolean encryptData, byte[] data, MQeAttribute attr)
            throws Exception {
        try {
            byte[] rc6TempKey = new byte[keyLength];

            CL3 key = null;
            byte returnData[] = null;
            byte[] paddedData;
            byte[] iv = new byte[16];

            for (int x = 0; x < iv.length; x++) {
                iv[x] = (byte) x;
            }

            if (encryptData) {
                if (attr.getKey(true).type().indexOf("SharedKey") == -1) {
                    System.arraycopy(attr.getKey(true).nextEncryptKey(true, attr), 0, rc6TempKey, 0, rc6TempKey.length);
                } else {
                    System.arraycopy(attr.getKey(true).nextEncryptKey(false, attr), 0, rc6TempKey, 0, rc6TempKey.length);
                }
                MQeTrace.trace(this, (short) -3900, 131072L, "cipRC6", Integer.toString(rc6TempKey.length));

                key = CL3.rc6Key(rc6TempKey, 0, keyLength);

                // Pad to a multiple of 16; a full block of zeros is added when already aligned
                if (data.length % 16 == 0) {
                    paddedData = new byte[data.length + 16];
                    System.arraycopy(data, 0, paddedData, 0, data.length);
                    for (int x = data.length; x < paddedData.length; x++) {
                        paddedData[x] = 0;
                    }
                } else {
                    int x = 16 - data.length % 16;

                    paddedData = new byte[data.length + x];
                    System.arraycopy(data, 0, paddedData, 0, data.length);
                    for (int y = data.length; y < paddedData.length; y++) {
                        paddedData[y] = (byte) x;
                    }
                }

                returnData = new byte[paddedData.length];
                CL3.rc6(key, CL3.ENCRYPT, iv, 0, paddedData, 0, returnData, 0, paddedData.length);
            } else {
                if (attr.getKey(true).type().indexOf("SharedKey") == -1) {
                    System.arraycopy(attr.getKey(true).nextDecryptKey(true, attr), 0, rc6TempKey, 0, rc6TempKey.length);
                } else {
                    System.arraycopy(attr.getKey(true).nextDecryptKey(false, attr), 0, rc6TempKey, 0, rc6TempKey.length);
                }
                MQeTrace.trace(this, (short) -3901, 131072L, "cipRC6", Integer.toString(rc6TempKey.length));

                key = CL3.rc6Key(rc6TempKey, 0, keyLength);

                returnData = new byte[data.length];
                CL3.rc6(key, CL3.DECRYPT, iv, 0, data, 0, returnData, 0, data.length);

                // The last byte gives the padding length; zero stands for a full block
                int padding = 16;

                if (returnData[returnData.length - 1] != 0) {
                    padding = returnData[returnData.length - 1];
                }

                paddedData = new byte[returnData.length - padding];
                System.arraycopy(returnData, 0, paddedData, 0, returnData.length - padding);
                returnData = paddedData;
            }

            return returnData;
        } catch (Exception e) {
            if (encryptData) {
                MQeTrace.trace(this, (short) -3902, 131072L, "RC6", e);
            } else {
                MQeTrace.trace(this, (short) -3903, 131072L, "RC6", e);
            }

            if (e instanceof java.lang.ArrayIndexOutOfBoundsException) {
                throw new MQeException(501, "cipRC6, wrong cipher or key");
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
