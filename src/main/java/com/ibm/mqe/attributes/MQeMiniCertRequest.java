package com.ibm.mqe.attributes;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQePrivateRegistry;
import com.ibm.mqe.registry.MQeRegistry;

/**
 * MQeMiniCertRequest is used to manage MiniCertificates with an MQe certificate server. It should be used by the entity to communicate with the MQe
 * certificate server.
 * 
 * @see MQe
 * @see MQeRegistry
 */
public class MQeMiniCertRequest
        extends MQe {
    public static short version[] = { 2 , 0 , 1 , 8 };

    private static final String adapterClassName = 
            "com.ibm.mqe.adapters.MQeTcpipHttpAdapter";
    private static final String serverClassName = 
            "com.ibm.mqe.server.MQeMiniCertificateServer";

    MQeChannel channel = null;

    /**
     * Connect to the MQe certificate server that will provide access to the MiniCertificates. The server is specified using a String in the format
     * <classname>:<remoteaddress>:<remoteport> or <remoteaddress>:<remoteport>. If no classname is specified, the MQeTcpipHttpAdapter is used by
     * default.
     * 
     * @param server The server URI in the format <classname>:<remoteaddress>:<remoteport> or <remoteaddress>:<remoteport>
     * @exception Exception Thrown if the server URI lacks an address and port, or the channel cannot be created
     */
    public void connect(String server)
            throws Exception {

        MQe3DESCryptor cipher = new MQe3DESCryptor();
        MQeAttribute attrib = new MQeAttribute(null, cipher, null);
        attrib.setKey(new MQeSharedKey());
        MQeProperties adapterProperties = parseServerAddress(server);

        channel = new MQeChannel(attrib, adapterProperties);

        MQeTrace.trace(this, (short) -3500, 131072L, adapterProperties.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class")
                + ":" + adapterProperties.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address") + ":"
                + adapterProperties.getProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port"));
    }

    /**
     * Disconnects from the MQe certification server. The channel cannot be reused after it has been disconnected.
     */

    public void disconnect() {

        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    /**
     * Request an entity certificate to be added to the specified MQeRegistry. A CRT key pair is generated; the public modulus is sent to the certificate
     * server, and the private part and the returned MiniCertificate are stored in the registry.
     * 
     * @param registry The MQeRegistry to hold the MiniCertificate
     * @param certIdentifier The certificate identifier (name)
     * @param reqPIN The PIN of the requester
     * @param reqSrc Source data used to generate the CRT key pair
     * @throws Exception Thrown if an error occurs
     */

    public void requestEntityCertificate(MQeRegistry registry, String certIdentifier, String reqPIN, byte[] reqSrc)
            throws Exception {
        MQeTrace.trace(this, (short) -3501, 131072L, null);
        if (channel == null) {
            throw new MQeException(15, "no channel to MiniCertServer");
        }
        //------------------------------------------------------
        // Generate a CRT key pair. Extract the public key for the certificate request;
        // the private key is saved in the entity's registry with the certificate
        //------------------------------------------------------
        byte[][] pubModulus = new byte[1][];
        MQeTrace.trace(this, (short) -3502, 131072L, null);
        MQeFields crtKey = MQePrivateRegistry.genCRTKey(pubModulus, reqSrc);
        String crtKeyName = certIdentifier + "_CRTKey";

        //----------------------------------------------------
        // Fill in the entity certificate request and send the request
        // to the certificate server. Receive the new entity certificate
        //----------------------------------------------------
        MQeTrace.trace(this, (short) -3503, 131072L, null);
        MQeFields entCertReq = new MQeFields();
        entCertReq.putAscii("SubjectName", certIdentifier);
        entCertReq.putAscii("SubjectCertReqPIN", reqPIN);
        entCertReq.putInt("RequestType", 1);
        entCertReq.putArrayOfByte("SubjectPubMod", pubModulus[0]);

        MQeTrace.trace(this, (short) -3504, 131072L, "New MiniCert Request");

        byte[] reply = channel.command(serverClassName, entCertReq.dump());
        if (reply == null) {
            throw new MQeException(8, "certificate request failed");
        }

        MQeTrace.trace(this, (short) -3505, 131072L, "New MiniCert Request", Integer.toString(reply.length));
        MQeFields entCert = new MQeFields();
        entCert.restore(reply);

        //----------------------------------------------------
        // Save the private key and final certificate in the registry
        //----------------------------------------------------
        registry.archive("EntityCRTKey", crtKeyName);
        registry.createEntry("EntityCRTKey", crtKeyName, crtKey);
        String certName = certIdentifier + "_MiniCertificate";
        registry.archive("MiniCert", certName);
        registry.createEntry("MiniCert", certName, entCert);

        MQeTrace.trace(this, (short) -3506, 131072L, null);
    }

    /**
     * Executes a request to fetch the MiniCertificate of the certificate server itself.
     * 
     * @param registry The MQeRegistry where MiniCertificate of the certificate server should be stored.
     * @throws Exception Thrown if an error occurs
     */

    public void fetchMiniCertificate(MQeRegistry registry)
            throws Exception {
        MQeTrace.trace(this, (short) -3507, 131072L, null);

        if (channel == null) {
            throw new MQeException(15, "no channel to MiniCertServer");
        }

        MQeFields entRequest = new MQeFields();
        entRequest.putInt("RequestType", 2);

        MQeTrace.trace(this, (short) -3508, 131072L, "Get MiniCertSvr MiniCert Request");

        byte[] reply = channel.command(serverClassName, entRequest.dump());
        if (reply == null) {
            throw new MQeException(8, "certificate request failed");
        }

        MQeTrace.trace(this, (short) -3509, 131072L, "Get MiniCertSvr MiniCert Request", Integer.toString(reply.length));
        MQeFields entCert = new MQeFields();
        entCert.restore(reply);

        String certName = "MiniCertificateServer" + "_MiniCertificate";
        registry.archive("MiniCert", certName);
        registry.createEntry("MiniCert", certName, entCert);

        MQeTrace.trace(this, (short) -3510, 131072L, null);
    }

    /**
     * Request a new MiniCertificate (based on an old MiniCertificate). The old MiniCertificate entry is archived in the registry before the new one
     * is stored.
     * 
     * @param registry the MQeRegistry where MiniCertificates are stored
     * @param certifyName The name of the MiniCertificate to renew
     * @param certifyPIN the PIN associated with this MiniCertificate
     * @throws Exception Thrown if an error occurs
     */

    public void renewMiniCertificate(MQeRegistry registry, String certifyName, String certifyPIN)
            throws Exception {
        MQeTrace.trace(this, (short) -3511, 131072L, null);

        if (channel == null) {
            throw new MQeException(15, "no channel to MiniCertServer");
        }

        MQeFields entCertReq = new MQeFields();
        entCertReq.putAscii("SubjectName", certifyName);
        entCertReq.putAscii("SubjectCertReqPIN", certifyPIN);
        entCertReq.putInt("RequestType", 3);

        MQeTrace.trace(this, (short) -3512, 131072L, "Renew MiniCert Request");

        byte[] reply = channel.command(serverClassName, entCertReq.dump());
        if (reply == null) {
            throw new MQeException(8, "certificate request failed");
        }

        MQeTrace.trace(this, (short) -3513, 131072L, "Renew MiniCert Request", Integer.toString(reply.length));
        MQeFields entCert = new MQeFields();
        entCert.restore(reply);

        String certName = certifyName + "_MiniCertificate";
        registry.archive("MiniCert", certName);
        registry.createEntry("MiniCert", certName, entCert);

        MQeTrace.trace(this, (short) -3514, 131072L, null);
    }

    //--------------------------------------------------
    // Split "address:port" or "class:address:port" into adapter properties
    //--------------------------------------------------

    private MQeProperties parseServerAddress(String serverURI)
            throws MQeException {

        int n = serverURI.indexOf(':');
        if (n < 0) {
            throw new MQeException(703, "The address and port must be specified for MQeMiniCertRequest");

        }
        MQeProperties adapterProperties = new MQeProperties();
        int m = serverURI.indexOf(':', n + 1);
        if (m < 0) {
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", serverURI.substring(0, n));
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", serverURI.substring(n + 1));
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", adapterClassName);
        } else { // We have class:address:port
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.class", serverURI.substring(0, n));
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.address", serverURI.substring(n + 1, m));
            adapterProperties.setProperty("com.ibm.mqe.adapters.MQeCommunicationsAdapter.port", serverURI.substring(m + 1));
        }
        return adapterProperties;
    }
}
