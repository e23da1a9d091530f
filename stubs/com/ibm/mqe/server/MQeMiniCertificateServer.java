/*
 * Stand-in for the certificate server, which can't be had: a small working
 * server on the project's own channel, MQeMiniCertSvrRegistry and
 * MQeWTLSCertificate. Only what MQeMiniCertRequest asks of it.
 */
package com.ibm.mqe.server;

import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.attributes.MQe3DESCryptor;
import com.ibm.mqe.attributes.MQeWTLSCertificate;
import com.ibm.mqe.communications.MQeChannel;
import com.ibm.mqe.registry.MQeMiniCertSvrRegistry;
import com.ibm.mqe.sslite.CL3;

/**
 * Issues, hands out and renews mini-certificates, signed through its
 * registry's CRT key. Requests are MQeFields: RequestType 1 a new
 * certificate for SubjectName and SubjectPubMod, 2 the server's own,
 * 3 SubjectName's renewed; 1 and 3 only when SubjectCertReqPIN is
 * authorised for SubjectName.
 *
 * <pre>java com.ibm.mqe.server.MQeMiniCertificateServer folder port pin keyRingPassword [name pin]...</pre>
 */
public class MQeMiniCertificateServer
{
    public static short[] version = {2, 0, 1, 8};

    private static final String serverCertificate = "MiniCertificateServer_MiniCertificate";
    private static final long validity = 31536000L; // a year

    public static void main(String[] args) throws Exception
    {
        MQeMiniCertSvrRegistry registry = new MQeMiniCertSvrRegistry();
        registry.activate(args[2], args[3], args[0]);
        for (int i = 4; i + 1 < args.length; i += 2)
        {
            if (!registry.updateAuthEntity(args[i], args[i + 1]))
                registry.addAuthEntity(args[i], args[i + 1]);
        }
        start(registry, Integer.parseInt(args[1]));
        System.out.println("MiniCertificateServer listening on port " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }

    /* Listen on the port with 3DES and a shared key, as MQeMiniCertRequest connects */
    public static MQeChannel start(MQeMiniCertSvrRegistry registry, int port) throws Exception
    {
        MQeAttribute attribute = new MQeAttribute(null, new MQe3DESCryptor(), null);
        attribute.setRegistry(registry);
        return new MQeChannel(attribute, port);
    }

    /* One request: the reply, or null to refuse it */
    public static byte[] process(MQeChannel channel, byte[] data) throws Exception
    {
        MQeMiniCertSvrRegistry registry = (MQeMiniCertSvrRegistry) channel.getAttribute().getRegistry();
        MQeFields request = new MQeFields(data);
        int type = request.getInt("RequestType");
        if (type == 2)
            return registry.getCertificate(serverCertificate).dump();

        String name = request.getAscii("SubjectName");
        if ((type != 1 && type != 3) || !registry.authoriseMiniCertRequest(name, request.getAscii("SubjectCertReqPIN")))
            return null;

        byte[] modulus;
        if (type == 1)
            modulus = request.getArrayOfByte("SubjectPubMod");
        else
        {
            MQeFields issued = registry.getCertificate(name);
            if (issued == null)
                return null;
            modulus = new MQeWTLSCertificate(issued.getArrayOfByte("WTLS")).getRSAPublicKey()[0];
        }

        MQeWTLSCertificate issuer = new MQeWTLSCertificate(registry.getCertificate(serverCertificate).getArrayOfByte("WTLS"));
        MQeWTLSCertificate certificate = new MQeWTLSCertificate();
        long now = System.currentTimeMillis() / 1000L;
        certificate.setIssuer(issuer.getSubjectString());
        certificate.setSubject(name);
        certificate.setNotBefore(now);
        certificate.setNotAfter(now + validity);
        certificate.setRSAPublicKey(modulus, new byte[] {1, 0, 1});

        byte[] toBeSigned = certificate.getToBeSigned();
        byte[] digest = new byte[20];
        CL3.sha(null, toBeSigned, 0, toBeSigned.length, digest, 0);
        certificate.setSignature(registry.crtKeySign(digest));

        MQeFields reply = new MQeFields();
        reply.putArrayOfByte("WTLS", certificate.getCertificate());
        registry.putCertificate(reply, name);
        return reply.dump();
    }
}
