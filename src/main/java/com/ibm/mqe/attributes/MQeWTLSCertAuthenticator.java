package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeAuthenticator;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeKey;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeRegistry;
import com.ibm.mqe.sslite.CL3;

import java.math.BigInteger;
import java.util.Date;

public class MQeWTLSCertAuthenticator extends MQeAuthenticator
{
    /* Version */
    public static short[] version =
    {
        2, 0, 1, 8
    };
    
    /* Local fields */
    private BigInteger[] certificateKeys = null;
    private boolean isMaster = true;
    private MQeRegistry masterRegistry = null;
    private MQeRegistry slaveRegistry = null;

    public String authenticatedSubject = null;

    private static final boolean debugEnabled = false;

  /*
   * --------------------------------------------------------------------------
   *                          Constructor
   * --------------------------------------------------------------------------
   */

    public MQeWTLSCertAuthenticator() throws Exception
    {}

  /*
   * --------------------------------------------------------------------------
   *                          "activateMaster" method implementation
   * --------------------------------------------------------------------------
   * First part of authentication process. Without a channel our own
   * mini-certificate is validated; otherwise our mini-certificate is read
   * from the registry and returned to be sent to the peer.
   */
    public byte[] activateMaster(MQeChannel channel, MQeAttribute attribute) throws Exception
    {
        MQeRegistry registry;
        MQeFields returnValue;
        byte[] certificate = null;

        /* If we are the listening side, then check that we can read our own minicert from our own registry */
        if (channel == null)
        {
            registry = attribute.getRegistry();

            /* get our own registry */
            if (registry == null)
                throw new MQeException(506, "initiator's Registry not available");

            /* read our mini-certificate from the registry */
            returnValue = registry.read("MiniCert", registry.getRegistryName() + "_MiniCertificate");

            if (returnValue != null && returnValue.contains("WTLS"))
            {
                try
                {
                    byte[] certBytes = returnValue.getArrayOfByte("WTLS");

                    validateCertificate(new MQeWTLSCertificate(certBytes), registry);

                    // return immediately for the listening side
                    return null;

                }
                catch (Exception e)
                {
                    throw new Exception("activateMaster exception = " + e.toString());
                }
            }
            else
            {
                MQeTrace.trace(this, (short) -4200, 131072L, registry.getRegistryName());
                throw new MQeException(505, registry.getRegistryName() + "'s MiniCert not found");
            }
        }
        else
        {
            /* Find out the local registry Ref */
            returnValue = new MQeFields();

      if (channel.getAttribute().getRegistry() == null)
        throw new MQeException(506, "initiator's Registry not available");

      /* get our registry from the channel */            
      registry = channel.getAttribute().getRegistry();
        
      // store for later validating the other side
      masterRegistry = registry;

      String theName = registry.getRegistryName();

            MQeTrace.trace(this, (short) -4201, 131072L, "Master", theName);

      returnValue = registry.read("MiniCert", theName + "_MiniCertificate");
      if (returnValue == null)
      {
        MQeTrace.trace(this, (short) -4202, 131072L, theName);
        throw new MQeException(505, theName + "'s MiniCert not found");
      }

            MQeTrace.trace(this, (short) -4203, 131072L, theName);
            
            if (returnValue.contains("WTLS"))
              certificate = returnValue.getArrayOfByte("WTLS");
            else
              certificate = returnValue.dump();
          
          return certificate;
        }
    }

  /*
   * --------------------------------------------------------------------------
   *                          "slaveResponse" method implementation
   * --------------------------------------------------------------------------
   * The second part of authentication process. The received certificate is
   * validated and its public key is passed to the shared key.
   */
    public void slaveResponse(MQeChannel channel, MQeAttribute attribute, byte[] encodedCertificate) throws Exception
    {
        /* Without a channel there is nothing to do */
        if (channel == null)
            return;

        try
        {
            MQeWTLSCertificate certificate = new MQeWTLSCertificate(encodedCertificate);

            validateCertificate(certificate, masterRegistry);

            BigInteger[] bigIntegers = certificate.getKeyComponents();
            
            MQeKey sharedKey = attribute.getKey(false);
            
            if (sharedKey != null && sharedKey instanceof MQeSharedKey)
              sharedKey.setPublicKey(bigIntegers[0].toByteArray());
            
            return;

        }
        catch (MQeException mqex)
        {
            throw new Exception("SlaveResponse exception = " + mqex.toString());
        }
    }

  /*
   * --------------------------------------------------------------------------
   *                          "activateSlave" method implementation
   * --------------------------------------------------------------------------
   * first step of the slave side authentication.
   */
    public byte[] activateSlave(MQeChannel channel, MQeAttribute attribute, byte[] encodedCertificate) throws Exception
    {
      byte[] certificate = null;

      /* Without a channel there is nothing to do */
        if (channel == null)
            return certificate;

        try
        {
            MQeTrace.trace(this, (short) -4204, 131072L, "Master", Integer.toString(encodedCertificate.length));

            isMaster = false;
            MQeRegistry registry;
            MQeFields storedFields = null;

            /* Check the prerequisites for performing the shared key authentication exchange */
            registry = channel.getAttribute().getRegistry();
            if (registry == null)
                throw new MQeException(506, "recipient's Registry not available");
            if (channel.getAttribute().getKey(false) != null)
            {
                throw new MQeException(504, "invalid attribute");
            }

            /* get our registry from the channel */
            slaveRegistry = channel.getAttribute().getRegistry();
            
            MQeTrace.trace(this, (short) -4205, 131072L, "Slave", slaveRegistry.getRegistryName());
            
            /* validate the peer's certificate */
            MQeWTLSCertificate certificateRef = new MQeWTLSCertificate(encodedCertificate);

            validateCertificate(certificateRef, slaveRegistry);

            certificateKeys = certificateRef.getKeyComponents();

            MQeSharedKey secKey = new MQeSharedKey();
            secKey.setPublicKey(certificateKeys[0].toByteArray());
            channel.getAttribute().setKey(secKey);

            String theName = slaveRegistry.getRegistryName();

            /* read our mini-certificate from the registry */
            storedFields = slaveRegistry.read("MiniCert", theName + "_MiniCertificate");

            /* Throw exception, identifying error */
            if (storedFields == null || (!storedFields.contains("WTLS")))
            {
                MQeTrace.trace(this, (short) -4206, 131072L, theName);
                throw new MQeException(505, theName + "'s MiniCert not found");
            }
            else
            {
                MQeTrace.trace(this, (short) -4207, 131072L, theName);
                certificate = storedFields.getArrayOfByte("WTLS");
            }
            return certificate;
        }
        catch (MQeException mqex)
        {
            throw new Exception("ActivateSlave exception = " + mqex.toString());
        }
    }

  /*
   * --------------------------------------------------------------------------
   *                          "validateCertificate" method implementation
   * --------------------------------------------------------------------------
   */
    public void validateCertificate(MQeWTLSCertificate candidate, MQeRegistry currentRegistry) throws Exception
    {
        validateCertificateChain(candidate, currentRegistry, false);
    }

  /*
   * --------------------------------------------------------------------------
   *                          "validateCertificateChain" method implementation
   * --------------------------------------------------------------------------
   * Validate a WTLS certificate candidate with the local registry object using
   * the stored MiniCertificateServer certificate
   *              Check signature generated by server
   *              Check the dates of validity
   *              Optionally validate the server certificate as well
   */
    public void validateCertificateChain(MQeWTLSCertificate candidate, MQeRegistry currentRegistry, boolean validateChain) throws Exception
    {
        MQeFields serverCertificate = null;

        /* Get the signed part of the candidate */
        byte[] toBeSigned = candidate.getToBeSigned();

        MQeTrace.trace(this, (short) -4214, 131072L, Integer.toString(toBeSigned.length));
        byte[] currentMD = new byte[20];

        CL3.sha(null, toBeSigned, 0, toBeSigned.length, currentMD, 0);

        /* read the server's mini-certificate from the registry */
        serverCertificate = currentRegistry.read("MiniCert", "MiniCertificateServer_MiniCertificate");

        if (serverCertificate != null && serverCertificate.contains("WTLS"))
        {
            MQeWTLSCertificate encapsulatedCertificate = new MQeWTLSCertificate(serverCertificate.getArrayOfByte("WTLS"));
            CL3 serverPublicKey = encapsulatedCertificate.getPublicKeyHandle();
            byte[] signature = candidate.getSignature();

            String theSubject = candidate.getSubjectString();
            
            int theIndex = theSubject.indexOf("; ");
            if (theIndex > -1)
                theSubject = theSubject.substring(0, theIndex);
            
            MQe.log((byte) 4, 1010, " > validating " + theSubject + " MiniCert");

         if (CL3.rsaVerify(serverPublicKey, CL3.RSA_ISO9796, null, currentMD, 0, currentMD.length, signature, 0, signature.length))
            {
              MQeTrace.trace(this, (short) -4216, 131072L, theSubject);
              authenticatedSubject = theSubject;
              MQe.log((byte) 0, 1010, " > " + theSubject + " MiniCert validated OK");

              /* this is okay but check the dates of validity */
                long currentTime = (new Date()).getTime() / 1000;
                long notBefore = candidate.getNotBefore();
                long notAfter = candidate.getNotAfter();

                if (currentTime > (notBefore - 3600) && currentTime < notAfter)
                {
                    MQeTrace.trace(this, (short) -4218, 131072L, theSubject);

                    /* Optionally validate the server certificate itself */
                    if (validateChain)
                    {
                      if (encapsulatedCertificate != null)
                        validateCertificateChain(encapsulatedCertificate, currentRegistry, false);
                    }
                }
                else
                {
                    MQeTrace.trace(this, (short) -4219, 131072L, theSubject);
                    throw new MQeException(503, "MiniCert = " + theSubject);
                }
            }
            else
            {
                MQeTrace.trace(this, (short) -4217, 131072L, theSubject);
                MQe.log((byte) 1, 1010, " > error validating" + theSubject);
                throw new MQeException(502, "MiniCert = " + theSubject);
            }
        }
        else
        {
            MQeTrace.trace(this, (short) -4215, 131072L, "Mini-Certificate Server");
            throw new MQeException(505, "Mini-Certificate Server's certificate not found");
        }
    }

    /* Return the subject id guaranteed by this authenticator */
    public String authenticatedID()
    {
      return authenticatedSubject;
    }

    /* A registry is always required */
    public boolean isRegistryRequired() throws MQeException
    {
        return true;
    }

} /* End of MQeWTLSCertAuthenticator Class */
