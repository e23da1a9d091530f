/*
 * Stores each registry entry as one file named entityName plus ".MQeReg" under
 * baseDir/registryName/entityType/, reading and writing it through adapters created from one
 * adapter class. open_sp must run first: it fixes baseDirName, loads the adapter class from the
 * "Adapter" parameter or the platform default, and sets the lock object shared by every session
 * whose base directory matches case-insensitively. Each entry method builds the entity-type
 * directory, synchronizes on that lock, and fetches and reactivates the adapter cached for the
 * directory in adapters. It then uses open/readObject/writeObject/close or the "<FILTER>",
 * "<LIST>", "<EXISTS>" and "<RENAME>" control commands. close_sp deactivates every cached adapter.
 */
package com.ibm.mqe.registry;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.util.Enumeration;
import java.util.Hashtable;

class MQeFileSession extends MQe implements MQeRegistrySession
{
    public    static    short[]    version = {2, 0, 1, 8};
    /**
     * After open_sp this always ends in a separator; for example, with "/" as the separator,
     * DirName "data" and registry "Q1" give "data/Q1/".
     */
    String baseDirName=null;

    /**
     * Suffix added to every entry name on disk and stripped again by list_sp.
     */
    private static final String fileType=".MQeReg";

    Class adapterClass=null;
    /**
     * Activated adapters keyed by directory path; activateAdapter fills it and removeAdapter
     * empties it.
     */
    Hashtable adapters = new Hashtable(10);

    static String defAdapterType="com.ibm.mqe.adapters.MQeDiskFieldsAdapter";
    static {
        if(isCLDC())
            defAdapterType="com.ibm.mqe.adapters.MQeMidpFieldsAdapter";
    }

    /**
     * Static, so it is shared by all sessions in the JVM; it maps each lowercased base directory
     * to its lock object.
     */
    static Hashtable lockTable=new Hashtable(10);
    /**
     * Null until open_sp runs; every entry method synchronizes on it, so calling one before
     * open_sp fails.
     */
    Object           lockObject=null;

    public void open_sp(MQeRegistry registry) throws MQeException
    {
        try
        {
            String adapterType;

            // Trimmed so surrounding blanks do not become part of the path; any failure here ends
            // in the 304 exception below.
            baseDirName=registry.initParms.getAscii("DirName").trim();

            // If the directory name doesn't end in / add one.
            if (!baseDirName.endsWith("/") && !baseDirName.endsWith("\\"))
                baseDirName=baseDirName+fileSeparator();

            // Add the registry name to the directory
            baseDirName = baseDirName+registry.getRegistryName()+fileSeparator();

            // An "Adapter" parameter overrides the default class, which on CLDC is the MIDP
            // adapter.
            if (registry.initParms.contains("Adapter"))
                adapterType = registry.initParms.getAscii("Adapter");
            else
                adapterType = defAdapterType;

            adapterClass = loadClass(adapterType, true);

            MQeAdapter adapter = (MQeAdapter) adapterClass.newInstance();

            MQeTrace.trace(this, (short)-21800, 0x200000L, adapterType);

            // The base-directory adapter is cached under baseDirName, so close_sp also deactivates
            // it.
            this.activateAdapter(adapter, baseDirName);

            // Lowercased so that "Data/Q1/" and "data/q1/" share one lock.
            String lockKey = baseDirName.toLowerCase();

            synchronized(lockTable)
            {
                lockObject=lockTable.get(lockKey);

                // The first session for a directory stores the key string itself as the lock, and
                // later sessions reuse that instance.
                if (lockObject==null)
                {
                    lockTable.put(lockKey, lockKey);
                    lockObject=lockKey;
                }
            }

            // Runs last because read_sp synchronizes on lockObject, which must already be set.
            checkPin(registry.getRegistryName(), registry.initParms);
        }
        catch (Exception e)
        {
            MQeTrace.trace(this, (short)-21801, 0x1L, e.getMessage());

            // Every failure, including checkPin's, reaches the caller as MQeException 304 carrying
            // the original message.
            throw new MQeException(304,
                                   "Registry Open Failed",
                                   "Msg="+e.getMessage());
        }
    }

    void checkPin(String regName, MQeFields parms) throws Exception
    {
    
      if(regName!=null)
      {
        // Any entry named after the registry under type "EntityId" makes the open fail.
        MQeFields val=read_sp("EntityId",regName);
        
        if(val!=null)
          throw new Exception("Wrong type of Registry");
      }
    }

    

    public void close_sp()
    {
        // iterate over activated adapters and deactivate them
        Enumeration keys = adapters.keys();
        while (keys.hasMoreElements())
            removeAdapter((String) keys.nextElement());
    }

    /**
     * A file registry keeps no PIN and reports itself as not secure, so these do nothing or return
     * false.
     */
    public void cleanUp_sp(String pin) throws MQeException
    {
    }
    public boolean hasPIN_sp()
    {
        return false;
    }
    public boolean isSecure_sp()
    {
        return false;
    }
    
    public void createEntry_sp(String entityType, String entityName, MQeFields fields)
        throws Exception
    {
        MQeAdapter adapter;
        String dirName = baseDirName + entityType + fileSeparator();

        // The existence check and the write share one lock, so no other session on this directory
        // can create the same entry in between.
        synchronized(lockObject)
        {
            if (entryExists(dirName, entityName+fileType))
            {
                MQeTrace.trace(this, (short)-21802, 0x2L, entityType, entityName);

                throw new MQeException(302,
                      "Entry already exists", "Name="+entityType+"/"+entityName);
            }

            adapter = getAdapter(dirName);

            // Activation on the entity-type directory happens on every call, even for a cached
            // adapter.
            activateAdapter(adapter,dirName);

            adapter.open(entityName+fileType);

            adapter.writeObject(null,fields);

            adapter.close(null);
        }
    }


    public void deleteEntry_sp(String entityType, String entityName)
        throws Exception
    {
        String dirName = baseDirName + entityType + fileSeparator();
        MQeAdapter adapter;

        synchronized(lockObject)
        {
            if (!entryExists(dirName, entityName+fileType))
            {
                MQeTrace.trace(this, (short)-21803, 0x200000L, entityType, entityName);

                throw new MQeException(303,
                    "Entry does not exist", "Name="+entityName );
            }

            adapter = getAdapter(dirName);

            activateAdapter(adapter, dirName);

            adapter.erase(entityName+fileType);

            try
            {
                // A null filter is set before listing so that all remaining files are counted.
                adapter.control("<FILTER>", null);
                String[] list = (String[])adapter.control("<LIST>", null);
                if(list.length==0)
                {
                  // When the last entry has gone, the directory is erased and its adapter dropped;
                  // any failure here is swallowed, so the entry deletion still stands.
                  adapter.erase(dirName);
                  removeAdapter(dirName);
                }
            }
            catch(Exception e)
            {}
        }
    }

    /**
     * Returns null, after a trace, when the entry does not exist.
     */
    public MQeFields read_sp(String entityType, String entityName)
        throws Exception
    {
        MQeAdapter adapter;

        String dirName = baseDirName + entityType + fileSeparator();

        MQeFields fields = null;

        synchronized(lockObject)
        {
            if (entryExists(dirName, entityName+fileType)) {

                adapter = getAdapter(dirName);

                activateAdapter(adapter,dirName);

                adapter.open(entityName+fileType);

                fields = (MQeFields)adapter.readObject(null);

                adapter.close(null);

            } else {

                MQeTrace.trace(this, (short)-21804, 0x200000L, entityType, entityName);
            }
        }

        return fields;
    }

    public String[] list_sp(String entityType)
        throws Exception
    {
        MQeAdapter adapter;
        String dirName = baseDirName + entityType + fileSeparator();
        String list[];

        synchronized(lockObject)
        {
            if (directoryExists(dirName))
            {
                adapter = getAdapter(dirName);

                activateAdapter(adapter,dirName);

                // Restricts the listing to entry files; this filter stays set on the cached
                // adapter afterwards.
                adapter.control("<FILTER>", fileType);

                list = (String [])adapter.control("<LIST>",null);

                int lengthOfSuffix = fileType.length();

                for (int i=0; i<list.length; i++) {
                    String name = list[i];
                    // Strips the 7-character suffix: "Q1.MQeReg" (9 characters) becomes "Q1".
                    list[i] = name.substring(0, name.length()-lengthOfSuffix);
                }
            } else {
                // A missing directory yields an empty array, not null.
                list = new String[0];
            }
        }

        return list;
    }

    public MQeFields search_sp(String entityType)
        throws Exception
    {
        synchronized(lockObject)
        {
            // list_sp synchronizes on the same lock again; Java monitors are reentrant, so this
            // does not block.
            String[] list = list_sp(entityType);

            MQeFields fields = new MQeFields();

            if (list != null && list.length > 0)
            {
                String dirName = baseDirName + entityType + fileSeparator();

                MQeAdapter adapter = getAdapter(dirName);

                activateAdapter(adapter,dirName);

                for (int i=0; i < list.length;i++) {
                    String name = list[i];
                    adapter.open(name+fileType);
                    MQeFields val = (MQeFields)adapter.readObject(null);
                    // Each entry's stored fields are added under its entity name.
                    fields.putFields(name, val);
                }

                adapter.close(null);
            }

            return fields;
        }
    }

    public boolean update_sp(String entityType, String entityName, MQeFields fields)
                throws Exception
    {
        MQeAdapter adapter;

        String dirName = baseDirName + entityType + fileSeparator();

        synchronized(lockObject)
        {
            if (entryExists(dirName, entityName+fileType)) {

                adapter = getAdapter(dirName);

                activateAdapter(adapter,dirName);

                adapter.open(entityName+fileType);

                MQeFields cachedFields = (MQeFields) adapter.readObject(null);

                // The supplied fields are copied onto the set read from the file, and that
                // combined set is written back rather than the supplied fields alone.
                cachedFields.copy(fields, true);

                adapter.writeObject(null, cachedFields);

                adapter.close(null);

            } else {

                MQeTrace.trace(this, (short)-21805, 0x200000L, entityType, entityName);

                // An absent entry gives false and a trace, not an exception.
                return false;
            }

            return true;
        }
    }


    public void rename_sp(String entityType, String oldEntityName, String newEntityName)
        throws Exception
    {
        String dirName = baseDirName + entityType + fileSeparator();
        String oldName = dirName + oldEntityName + fileType;
        String newName = dirName + newEntityName + fileType;

        synchronized(lockObject)
        {
            if (entryExists(dirName, oldEntityName+fileType))
            {
                if (entryExists(dirName, newEntityName+fileType))
                {
                    MQeTrace.trace(this, (short)-21806, 0x1L, newEntityName);

                    throw new MQeException(302,
                        "Error renaming entry", "Name="+newEntityName+";Msg=already exists");
                }

                // entryExists has just activated and cached this directory's adapter, so the
                // cached one is returned here.
                MQeAdapter adapter = getAdapter(dirName);

                // The target path is passed through "<FILTER>" before "<RENAME>" is issued with
                // the source path.
                adapter.control("<FILTER>", newName);

                adapter.control("<RENAME>", oldName);
            } else {

                // A missing source entry is only traced; nothing is thrown.
                MQeTrace.trace(this, (short)-21807, 0x200000L, oldEntityName);
            }
        }
    }


    public void checkCertificate(MQeRegistry registry) throws MQeException
    {
    }


    public void resetPIN_sp(String pin, String keyRingPwd) throws MQeException
    {
        throw new MQeException(2, "ResetPIN() not supported by File Registry");
    }


    public byte[] crtKeyDec_sp(byte[] data) throws MQeException
    {
        throw new MQeException(2, "CRTKeyDec() not supported by File Registry");
    }

    public byte[] crtKeySign_sp(byte[] digest) throws MQeException
    {
        throw new MQeException(2, "CRTKeySign() not supported by File Registry");
    }

    private boolean entryExists(String dirName, String name) throws Exception
    {
        boolean exists=directoryExists(dirName);

        if (exists)
        {
            MQeAdapter adapter = getAdapter(dirName);

            activateAdapter(adapter,dirName);

            // The filter is set to the exact file name, and the loop below still compares each
            // listed name exactly.
            adapter.control("<FILTER>", name);

            String list[] = (String [])adapter.control("<LIST>",null);

            // The filter is reset so later listings through this cached adapter are not limited to
            // this name.
            adapter.control("<FILTER>", "");

            exists = false;

            for (int i=0; i<list.length; i++)
            {
                if (name.equals(list[i])) exists=true;
            }
        }

        return exists;
    }

    private boolean directoryExists(String dirName) throws Exception
    {
        return ((Boolean)getAdapter(dirName).control("<EXISTS>",dirName)).booleanValue();
    }

    // get adapter given its dirName
    private synchronized MQeAdapter getAdapter(String dirName) throws Exception
    {
        // Synchronized on the session, not on lockObject; a new adapter is not cached until
        // activateAdapter stores it.
        MQeAdapter adapter = (MQeAdapter) adapters.get(dirName);
        if (adapter ==null)
            adapter = (MQeAdapter)adapterClass.newInstance();
        return adapter;
    }

    // remove adapter given its dirName
    private synchronized void removeAdapter(String dirName)
    {
        MQeAdapter adapter = (MQeAdapter) adapters.remove(dirName);
        if (adapter != null)
            adapter.deActivate();
    }

    // activate an adapter
    private synchronized void activateAdapter(MQeAdapter adapter, String dirName) throws Exception
    {
        // A put replaces any adapter already cached for the same directory.
        adapter.activate(".:"+dirName,null,"<UPDATE>",0,0);
        // put adapter into hashtable
        adapters.put(dirName,adapter);
    }

}
