package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeTrace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A channel's transport over TCP/IP, each command an HTTP request on one
 * connection and its reply the HTTP response. writeObject(startLine, body)
 * sends a message; readObject(holder) returns the body of the next one,
 * its start line in holder[0], or null at the end of the connection.
 */
public class MQeTcpipHttpAdapter extends MQeAdapter
{
    public static short[] version = {2, 0, 1, 8};

    private String address = null;
    private int port = 0;
    private Socket socket = null;
    private DataInputStream in = null;
    private OutputStream out = null;

    /* fileId: the peer's address; value1: its port */
    public void activate(String fileId, Object parameter, Object options, int value1, int value2) throws Exception
    {
        address = fileId;
        port = value1;
    }

    /* Connect to the peer, or take a connection that a listener accepted */
    public void open(Object target) throws Exception
    {
        socket = target instanceof Socket ? (Socket) target : new Socket(address, port);
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = socket.getOutputStream();
        MQeTrace.trace(this, (short) -20100, 0x200000L, socket.getRemoteSocketAddress());
    }

    public void writeObject(Object startLine, Object data) throws Exception
    {
        byte[] body = data == null ? new byte[0] : (byte[]) data;
        String head = startLine + "\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length + "\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    public Object readObject(Object holder) throws Exception
    {
        String line = readLine();
        if (line == null)
            return null;
        int length = 0;
        for (String header = readLine(); header != null && header.length() > 0; header = readLine())
            if (header.toLowerCase().startsWith("content-length:"))
                length = Integer.parseInt(header.substring(15).trim());
        byte[] body = new byte[length];
        in.readFully(body);
        ((String[]) holder)[0] = line;
        return body;
    }

    private String readLine() throws Exception
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read())
        {
            if (c < 0)
            {
                if (line.size() == 0)
                    return null;
                throw new EOFException();
            }
            if (c != '\r')
                line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    public void close(Object target) throws Exception
    {
        if (socket != null)
            socket.close();
        socket = null;
    }
}
