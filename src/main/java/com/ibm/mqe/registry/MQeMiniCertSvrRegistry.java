package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.attributes.MQeGenCAKey;
import com.ibm.mqe.sslite.CL3;

public class MQeMiniCertSvrRegistry extends MQeRegistry
{
   public static short[] version = {2,0,1,8};
   public static final String AuthEntity = "AuthEntity";
   public static final String EntityAddr = "EntityAddr";

   public static final String reqPinName = "_CertReqPIN";

   private byte[] KeyRingPwdDig;

   private static byte[] zeroDigest = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

   public MQeMiniCertSvrRegistry()
   {
   }

   public void activate(String registryPIN,
                                String keyRingPassword,
                                String baseDir) throws Exception
   {
      try
      {
         MQeFields parms = new MQeFields();

         // create a private registry for own keys, entityAddr list and mini certs
         // of entities which have already got a cert; pin name is "MiniCertificateServer"

         parms.putAscii("DirName",baseDir + MQe.fileSeparator()+"MiniCertSvrRegistry");
         parms.putAscii("LocalRegType",
                        "com.ibm.mqe.registry.MQePrivateSession");

         parms.putAscii("PIN", registryPIN);

         parms.putAscii("KeyRingPassword", keyRingPassword);

         super.activate("MiniCertificateServer", parms);

         parms = null;

         MQeTrace.trace(this, (short)-21900, 2097152L, "MiniCertificateServer");

         MQeFields result = getCertificate("MiniCertificateServer_MiniCertificate");

         if(result == null)
         {
             // have not yet created the miniCertificateServer key

             if( keyRingPassword == null || keyRingPassword.equals("") )
             {
                 throw new MQeException(361,
                                        " keyRingPassword missing or invalid");
             }

             // create KeyRing Password Digest for validation at restart
             KeyRingPwdDig = new byte[20];
             CL3.sha(null, MQe.asciiToByte(keyRingPassword), 0, keyRingPassword.length(),
                                                 KeyRingPwdDig, 0);

             MQeGenCAKey genCAKey = new MQeGenCAKey();
             genCAKey.createCAKey(this, KeyRingPwdDig);
         }
         else
         {
             MQePrivateSession.validateKeyRingPasswd( this, result );
             MQeTrace.trace( this, (short)-21901, 2097152L, null);
         }
     }
     catch ( Exception e )
     {
         MQeTrace.trace(this, (short)-21902, 1L, e);

         throw new MQeException( 361,
                                 e.toString() );
     }
   }

   /**
    * Register A MiniCert in this registry.
    *
    * @param cb MQeFields object containing a MiniCert.
    * @param name User friendly name to identify this MiniCert object.
    * @exception MQeException
    */
   public void putCertificate(MQeFields cb,String name) throws MQeException
   {
      try{
         archive("MiniCert", name);
      }catch(Exception e){}
      createEntry("MiniCert",name,cb);
   }

   /**
    * Retrieve a Certificate from the registry.
    *
    * @param name User friendly name used to identify the MiniCert object.
    * @return MQeFields object containing the requested MiniCert object.
    * @exception MQeException
    */
   public MQeFields getCertificate(String name) throws MQeException
   {
      return read("MiniCert",name);
   }

   /**
    * Delete a certificate from the registry.
    *
    * @param name Name of MiniCert
    * @exception MQeException
    */
   public void deleteCertificate(String name) throws MQeException
   {
      deleteEntry("MiniCert",name);
   }

    /**
     * Compare the digests of the supplied pin against the the digest
     * which is stored in the registry. If they are equal return true.
     * @param entityAddr The entityAddr for which the authorisation is to
     *                   be validated.
     * @param pin The pin which was found in the msg body of the certificate
     *                request.
     *
     * @return true if access allowed.
     *         false if access disallowed.
     */
    public boolean authoriseMiniCertRequest( String entityAddr, String pin)
    {
        boolean retcode=false;
        byte[] digest=null;
        digest = digest(entityAddr + pin);
        try{
            byte[] entityDigest = readAuthEntity(entityAddr);
            if(MQe.byteToHex(entityDigest).equals(MQe.byteToHex(digest)))
              retcode=true;
        }catch(Exception e){}
        return retcode;
    }

   public void addAuthEntity( String entityAddr, String pin) throws MQeException
   {
      MQeFields msg = new MQeFields();
      byte[] digest = null;

      try{
          digest = digest(entityAddr + pin);
          msg.putArrayOfByte("certreqpin",digest);
      }catch(Exception e){
          throw new MQeException(7);
      }
      createEntry("AuthEntity", entityAddr + reqPinName, msg );
   }

   public boolean updateAuthEntity( String entityAddr, String pin) throws MQeException
   {
      MQeFields msg = new MQeFields();
      byte[] digest = null;

      if( pin != null )
      digest = digest(entityAddr + pin);
      else
          digest = zeroDigest;
      try{
          msg.putArrayOfByte("certreqpin",digest);
      }catch(Exception e){
          throw new MQeException(7);
      }

      return update("AuthEntity", entityAddr + reqPinName, msg );
   }

   public byte[] readAuthEntity( String entityAddr)  throws MQeException
   {
       byte[] certreqpin = null;

       MQeFields reply = read("AuthEntity", entityAddr + reqPinName );
       if( reply != null )
       {
           try{
              certreqpin = reply.getArrayOfByte("certreqpin");
           }catch(Exception e){
               throw new MQeException(7);
           }
       }
       return certreqpin;
   }

   public void deleteAuthEntity(String entityAddr) throws MQeException
   {
        deleteEntry("AuthEntity", entityAddr + reqPinName);
   }

   public void addEntityAddr( String name, MQeFields entityAddr ) throws MQeException
   {
       createEntry("EntityAddr",name,entityAddr);
   }

   public boolean updateEntityAddr( String name, MQeFields entityAddr )
              throws MQeException
   {
        return update("EntityAddr",name,entityAddr);
   }

   public MQeFields readEntityAddr( String name ) throws MQeException
   {
      return read("EntityAddr",name);
   }

   public void deleteEntityAddr( String name ) throws MQeException
   {
      deleteEntry("EntityAddr",name);
   }

   public void putCRTKey(MQeFields k) throws MQeException
   {
      try{
         archive("EntityCRTKey","MiniCertificateServer_CRTKey");
      }catch(Exception e){}
      createEntry("EntityCRTKey","MiniCertificateServer_CRTKey",k);
   }

   static byte[] digest( String str )
   {
       byte[] result;

       result = new byte[20];

       CL3.sha(null, MQe.asciiToByte(str), 0, str.length(), result, 0);

       return result;
   }

}
