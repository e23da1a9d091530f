/*
 * Opens a registry backed by MQePrivateSession, which needs both a PIN and a key ring password;
 * after activation it checks that password against the registry's stored mini-certificate.
 * Certificate entries live under type "MiniCert" with "_MiniCertificate" appended to the name.
 * genCRTKey, independent of any instance, makes a new 1024-bit RSA key pair. It hands back key
 * material element 0 through the caller's array and returns elements 3 to 7 RC4-encrypted in a
 * fields object.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.sslite.CL3;

public class MQePrivateRegistry extends MQeRegistry
{
   public static short[] version = {2,0,1,8};

   public MQePrivateRegistry()
   {
   }

    public void activate( String registryName, String baseDir,
                          String pin, Object keyRingPassword,
                          Object certReqPin, Object cAIpAddrPort)
                          throws Exception
    {
        MQeFields parms = new MQeFields();

        parms.putAscii("DirName",baseDir);
        parms.putAscii("LocalRegType",
                       "com.ibm.mqe.registry.MQePrivateSession");

        // A null PIN gives exception 350, and a PIN without a key ring password gives 351, both
        // before any activation.
        if( pin != null )
        {
            parms.putAscii("PIN", pin);

            if( keyRingPassword != null)
            {
                parms.putAscii("KeyRingPassword", (String)keyRingPassword);

                // The certificate-request PIN and CA address are optional and are only added when
                // supplied.
                if( certReqPin != null)
                {
                    parms.putAscii("CertReqPIN", (String)certReqPin);
                }

                if( cAIpAddrPort != null)
                {
                    parms.putAscii("CAIPAddrPort", (String)cAIpAddrPort);
                }

                super.activate(registryName,parms);
                parms = null;

                // The password check runs only after super.activate, because it reads this
                // registry's certificate.
                MQePrivateSession.validateKeyRingPasswd( this,
                                                         getCertificate(registryName) );
            }
            else
            {
                throw new MQeException( 351,
                                        "no keyRingPassword");
            }

        } else {

            MQeTrace.trace( this, (short)-22000, 1L,
                        registryName + "PrivateRegistry", "BadPIN");

            throw new MQeException( 350,
                       "Activating " + registryName +
                       " PrivateRegistry: code=" +
                       350 + " (PIN=null)");
        }
    }

   public void putCertificate(MQeFields cb,String name) throws Exception
   {
      // Archiving fails when no earlier certificate exists; that is ignored so the first put still
      // creates the entry.
      try{
         archive("MiniCert",name+"_MiniCertificate");
      }catch(Exception e){}
      createEntry("MiniCert",name+"_MiniCertificate",cb);
   }

   public MQeFields getCertificate(String name) throws MQeException
   {
      return read("MiniCert",name+"_MiniCertificate");
   }

   public void deleteCertificate(String name) throws Exception
   {
      deleteEntry("MiniCert",name+"_MiniCertificate");
   }

    public void close()
    {
        super.close();
    }


    public static MQeFields genCRTKey( byte[][] localPubKey,
                                       byte[] padKey) throws Exception
    {
        // Each call generates a new key pair; the pair is exported in PKCS8 form and disposed once
        // exported.
        CL3 keyPair = CL3.rsaKeyGen(1024, null);

        byte[] key = CL3.exportKey(keyPair, CL3.PKCS8);
        CL3.dispose(keyPair);

        byte[][] keyMaterial = (byte[][])CL3.decodeKeyMaterial(CL3.PKCS8,key, false);

        // The caller must supply an array with at least one slot; element 0 receives a copy of key
        // material element 0.
        localPubKey[0] = new byte[keyMaterial[0].length];
        System.arraycopy(keyMaterial[0], 0, localPubKey[0], 0, keyMaterial[0].length);

        // Encrypt the key
        CL3 rc4Ctx1 = CL3.rc4Key(padKey,0,16);
        // Each element gets a fresh RC4 context keyed by the first 16 bytes of padKey, so every
        // element is encrypted from the start of the same keystream and padKey needs at least 16
        // bytes.
        byte[] pri1 = new byte[keyMaterial[3].length];
        CL3.rc4(rc4Ctx1, keyMaterial[3], 0, pri1, 0, keyMaterial[3].length);
        CL3 rc4Ctx2 = CL3.rc4Key(padKey,0,16);
        byte[] pri2 = new byte[keyMaterial[4].length];
        CL3.rc4(rc4Ctx2, keyMaterial[4], 0, pri2, 0, keyMaterial[4].length);
        CL3 rc4Ctx3 = CL3.rc4Key(padKey,0,16);
        byte[] exp1 = new byte[keyMaterial[5].length];
        CL3.rc4(rc4Ctx3, keyMaterial[5], 0, exp1, 0, keyMaterial[5].length);
        CL3 rc4Ctx4 = CL3.rc4Key(padKey,0,16);
        byte[] exp2 = new byte[keyMaterial[6].length];
        CL3.rc4(rc4Ctx4, keyMaterial[6], 0, exp2, 0, keyMaterial[6].length);
        CL3 rc4Ctx5 = CL3.rc4Key(padKey,0,16);
        byte[] crtc = new byte[keyMaterial[7].length];
        CL3.rc4(rc4Ctx5, keyMaterial[7], 0, crtc, 0, keyMaterial[7].length);

        // The plain key material is dropped once the encrypted copies exist.
        keyMaterial = null;

        // Only the five encrypted elements are stored, under the names "pri1", "pri2", "exp1",
        // "exp2" and "crtc".
        MQeFields localKey = new MQeFields();
        localKey.putArrayOfByte("pri1", pri1);
        localKey.putArrayOfByte("pri2", pri2);
        localKey.putArrayOfByte("exp1", exp1);
        localKey.putArrayOfByte("exp2", exp2);
        localKey.putArrayOfByte("crtc", crtc);

        return localKey;
    }
}
