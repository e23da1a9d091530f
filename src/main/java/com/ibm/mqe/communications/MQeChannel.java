package com.ibm.mqe.communications;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeAttribute;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeProperties;
import com.ibm.mqe.MQeTrace;
import com.ibm.mqe.adapters.MQeTcpipHttpAdapter;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * A channel between two ends, carrying commands and their replies over a
 * communications adapter, secured by an attribute at each end.
 * The initiator opens one with an attribute and the adapter's properties;
 * a listening end is opened on a port and answers each connection with a
 * fresh attribute like its own. "[Attrib]" commands go to the attribute;
 * any other target names the class at the listener whose
 * public static byte[] process(MQeChannel, byte[]) takes the request and
 * returns the reply (null refuses it).
 */
public class MQeChannel
{
    public static short[] version = {2, 0, 1, 8};

    private static final String adapterPrefix = "com.ibm.mqe.adapters.MQeCommunicationsAdapter";
    private static final String attributeTarget = "[Attrib]";

    private MQeAttribute attribute;
    private MQeAdapter adapter = null;
    private ServerSocket listener = null;

    /* Initiator: connect, then let the attribute authenticate and exchange its key */
    public MQeChannel(MQeAttribute attribute, MQeProperties properties) throws Exception
    {
        this.attribute = attribute;
        adapter = (MQeAdapter) MQe.loadClass(properties.getProperty(adapterPrefix + ".class"), true)
                                  .getDeclaredConstructor().newInstance();
        adapter.activate(properties.getProperty(adapterPrefix + ".address"), null, null,
                         Integer.parseInt(properties.getProperty(adapterPrefix + ".port")), 0);
        adapter.open(null);
        try
        {
            attribute.activate(this);
        }
        catch (Exception e)
        {
            close();
            throw e;
        }
    }

    /* Listening end: check our own certificate, then answer each connection on the port */
    public MQeChannel(MQeAttribute attribute, int port) throws Exception
    {
        this.attribute = attribute;
        if (attribute.getAuthenticator() != null)
            attribute.getAuthenticator().activateMaster(null, attribute);
        listener = new ServerSocket(port);
        Thread accepter = new Thread(new Runnable()
        {
            public void run()
            {
                accept();
            }
        }, "MQeChannel listener " + port);
        accepter.setDaemon(true);
        accepter.start();
    }

    /* One accepted connection, answered by its own channel */
    private MQeChannel(MQeAttribute attribute, MQeAdapter adapter)
    {
        this.attribute = attribute;
        this.adapter = adapter;
    }

    private void accept()
    {
        while (!listener.isClosed())
        {
            try
            {
                final Socket socket = listener.accept();
                MQeAdapter connection = new MQeTcpipHttpAdapter();
                connection.open(socket);
                final MQeChannel responder = new MQeChannel(attribute.newInstance(), connection);
                Thread thread = new Thread(new Runnable()
                {
                    public void run()
                    {
                        responder.answer();
                    }
                }, "MQeChannel " + socket.getRemoteSocketAddress());
                thread.setDaemon(true);
                thread.start();
            }
            catch (Exception e)
            {
                MQeTrace.trace(this, (short) -20200, 0x1L, e);
            }
        }
    }

    /* Answer the commands of one connection until the peer closes it */
    private void answer()
    {
        try
        {
            String[] line = new String[1];
            for (byte[] data = (byte[]) adapter.readObject(line); data != null; data = (byte[]) adapter.readObject(line))
            {
                String target = line[0].split(" ")[1].substring(1);
                try
                {
                    byte[] reply;
                    if (attributeTarget.equals(target))
                        reply = attribute.processControl(this, data);
                    else if (attribute.channelState() == 0)
                        reply = null;
                    else
                    {
                        reply = (byte[]) MQe.loadClass(target, true).getMethod("process", MQeChannel.class, byte[].class)
                                             .invoke(null, this, attribute.decode(this, data));
                        if (reply != null)
                            reply = attribute.encode(this, reply);
                    }
                    adapter.writeObject(reply == null ? "HTTP/1.0 403 Refused" : "HTTP/1.0 200 OK", reply);
                }
                catch (Exception e)
                {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    MQeTrace.trace(this, (short) -20201, 0x1L, cause);
                    adapter.writeObject("HTTP/1.0 500 Failed", MQe.asciiToByte(cause.toString()));
                }
            }
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -20202, 0x1L, e);
        }
        close();
    }

    /* Send a command to the target at the peer: its reply, or null when the peer refused it */
    public synchronized byte[] command(String target, byte[] data) throws Exception
    {
        if (adapter == null)
            throw new MQeException(15, "channel closed");
        boolean control = attributeTarget.equals(target);
        adapter.writeObject("POST /" + target + " HTTP/1.0", control ? data : attribute.encode(this, data));
        String[] line = new String[1];
        byte[] reply = (byte[]) adapter.readObject(line);
        if (reply == null)
            throw new MQeException(15, "channel closed by peer");
        String status = line[0].split(" ")[1];
        if ("403".equals(status))
            return null;
        if (!"200".equals(status))
            throw new MQeException(2, "Peer failed: " + new String(reply, "ISO-8859-1"));
        return control ? reply : attribute.decode(this, reply);
    }

    public MQeAttribute getAttribute()
    {
        return attribute;
    }

    /* Close the connection, or stop listening */
    public void close()
    {
        try
        {
            if (listener != null)
                listener.close();
            if (adapter != null)
                adapter.close(null);
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short) -20203, 0x1L, e);
        }
        adapter = null;
    }
}
