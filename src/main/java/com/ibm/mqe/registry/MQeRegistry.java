/*
 * Keeps entries of named types through a session object chosen at activation. The session class is
 * loaded by name and opened with this registry, after which each public call hands its arguments
 * straight to the matching _sp method. activate must run before any other call, since it sets the
 * name, the parameters and the session that the other methods use. Failures other than
 * MQeException are traced and rewrapped by failed with code 300, while an MQeException from the
 * session passes through unchanged; crtKeyDec and crtKeySign skip that wrapping.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

/**
 * A registry of named entries of several types, kept by a session:
 * MQeFileSession (files under "DirName"/<name>/<type>/) unless
 * "LocalRegType" names another.
 */
public class MQeRegistry
{
    public static short[] version = {2, 0, 1, 8};

    /**
     * initParms and session are package-visible so that a session can read the parameters it was
     * opened with, as the private session reads its PIN, key ring password and server address, and
     * can reach another registry's session.
     */
    MQeFields initParms = null;
    MQeRegistrySession session = null;
    private String registryName = null;

    public MQeRegistry()
    {
    }

    public void activate(String name, MQeFields parms) throws Exception
    {
        // The name and parameters are set before the session opens, because open_sp reads them
        // back from this registry.
        registryName = name;
        initParms = parms;

        String sessionType = "com.ibm.mqe.registry.MQeFileSession";
        if (parms.contains("LocalRegType"))
            sessionType = parms.getAscii("LocalRegType");

        MQeTrace.trace(this, (short)-21700, 0x200000L, name, sessionType);

        // Since the class is loaded by name, any class that implements MQeRegistrySession and has
        // a no-argument constructor can serve; any other class makes this line throw out of
        // activate.
        session = (MQeRegistrySession) MQe.loadClass(sessionType, true).getDeclaredConstructor().newInstance();
        session.open_sp(this);
    }

    public String getRegistryName()
    {
        return registryName;
    }

    public MQeFields read(String entityType, String entityName) throws MQeException
    {
        try
        {
            return session.read_sp(entityType, entityName);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public void createEntry(String entityType, String entityName, MQeFields fields) throws MQeException
    {
        try
        {
            session.createEntry_sp(entityType, entityName, fields);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    /* Merge the given fields into the stored entry: false when there is none */
    public boolean update(String entityType, String entityName, MQeFields fields) throws MQeException
    {
        try
        {
            return session.update_sp(entityType, entityName, fields);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public void deleteEntry(String entityType, String entityName) throws MQeException
    {
        try
        {
            session.deleteEntry_sp(entityType, entityName);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    /* Move an existing entry aside, as <name>.1, <name>.2 ..., so that a new one can be created */
    public void archive(String entityType, String entityName) throws MQeException
    {
        try
        {
            // Nothing happens when the entry is absent. Otherwise the first unused suffix is found
            // by probing: with name.1 and name.2 present, n stops at 3 and the entry is renamed
            // name.3; if name.1 is missing, n stays 1 even when name.2 exists.
            if (session.read_sp(entityType, entityName) != null)
            {
                int n = 1;
                while (session.read_sp(entityType, entityName + "." + n) != null)
                    n++;
                session.rename_sp(entityType, entityName, entityName + "." + n);
            }
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public String[] list(String entityType) throws MQeException
    {
        try
        {
            return session.list_sp(entityType);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public MQeFields search(String entityType) throws MQeException
    {
        try
        {
            return session.search_sp(entityType);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    /**
     * Unlike the other calls, these two do not pass through failed, so the session's MQeException
     * reaches the caller exactly as it was thrown.
     */
    public byte[] crtKeyDec(byte[] data) throws MQeException
    {
        return session.crtKeyDec_sp(data);
    }

    public byte[] crtKeySign(byte[] digest) throws MQeException
    {
        return session.crtKeySign_sp(digest);
    }

    public void close()
    {
        // Does nothing when activate never set a session.
        if (session != null)
            session.close_sp();
    }

    /**
     * An MQeException is returned as it is so that its code reaches the caller; anything else is
     * traced and wrapped as code 300, with the original text in the message.
     */
    private MQeException failed(Exception e)
    {
        if (e instanceof MQeException)
            return (MQeException) e;
        MQeTrace.trace(this, (short)-21701, 0x1L, e);
        return new MQeException(300, "Registry operation failed", "Msg=" + e);
    }
}
