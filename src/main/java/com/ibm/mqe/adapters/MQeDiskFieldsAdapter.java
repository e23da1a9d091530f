/*
 * Stores each MQeFields as the dump() bytes of its own file inside one directory. activate must
 * come first, because it fixes and creates the directory; open then records a file in it, which
 * readObject and writeObject act on until close or deActivate forgets it. The filter set by
 * <FILTER> serves both as the name suffix that <LIST> matches and as the target path of <RENAME>.
 */
package com.ibm.mqe.adapters;

import com.ibm.mqe.MQeAdapter;
import com.ibm.mqe.MQeException;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeTrace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * File adapter of the registry: one MQeFields per file, all files in
 * one directory. The file content is the MQeFields dump().
 */
public class MQeDiskFieldsAdapter extends MQeAdapter
{
    public    static    short[]    version = {2, 0, 1, 8};

    private File   directory=null;
    private File   file=null;
    private String filter="";

    public void activate(String fileId, Object parameter, Object options, int value1, int value2)
        throws Exception
    {
        // A leading ".:" is dropped, so ".:reg" and "reg" name the same directory.
        String dirName = fileId.startsWith(".:") ? fileId.substring(2) : fileId;

        directory = new File(dirName);

        // mkdirs returns false when the directory appeared in the meantime, so isDirectory is
        // asked again before failing.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory())
        {
            MQeTrace.trace(this, (short)-21500, 0x1L, dirName);

            throw new MQeException(304, "Cannot create directory", "Name="+dirName);
        }
    }

    public void open(Object name) throws Exception
    {
        if (directory == null)
            throw new MQeException(2, "Adapter not active", "Name="+name);

        // Nothing is touched on disk here; a missing file shows up only when it is read.
        file = new File(directory, (String) name);
    }

    public Object readObject(Object unused) throws Exception
    {
        try (FileInputStream in = new FileInputStream(openFile()))
        {
            return new MQeFields(in.readAllBytes());
        }
    }

    public void writeObject(Object unused, Object fields) throws Exception
    {
        byte[] data = ((MQeFields) fields).dump();

        // The dump is made before this stream truncates the file, so a failing dump leaves the old
        // content in place.
        try (FileOutputStream out = new FileOutputStream(openFile(), false))
        {
            out.write(data);
        }
    }

    public void close(Object unused)
    {
        file = null;
    }

    public void erase(Object name) throws Exception
    {
        String target = (String) name;

        // A name ending in a separator is a directory's full path
        File victim = (target.endsWith("/") || target.endsWith("\\") || directory == null)
                      ? new File(target) : new File(directory, target);

        // delete returns false for a missing file or a non-empty directory, and both are reported
        // as code 303.
        if (!victim.delete())
        {
            MQeTrace.trace(this, (short)-21501, 0x1L, target);

            throw new MQeException(303, "Erase failed", "Name="+target);
        }
    }

    public Object control(Object command, Object value) throws Exception
    {
        if ("<FILTER>".equals(command))
        {
            // Null resets the filter to the empty suffix, which every name ends with, so <LIST>
            // then returns all files.
            filter = (value == null) ? "" : (String) value;
            return null;
        }

        if ("<LIST>".equals(command))
        {
            // list gives null for a missing or unreadable directory, and an inactive adapter ends
            // in the same error.
            String names[] = (directory == null) ? null : directory.list();

            if (names == null)
                throw new MQeException(303, "Cannot list directory", "Name="+directory);

            ArrayList<String> result = new ArrayList<String>(names.length);

            // With the filter ".reg", "a.reg" is listed, while "a.reg.bak" and subdirectories are
            // not.
            for (int i=0; i<names.length; i++)
                if (names[i].endsWith(filter) && new File(directory, names[i]).isFile())
                    result.add(names[i]);

            return result.toArray(new String[0]);
        }

        // The value is tested as a path of its own, not as a name under the adapter's directory.
        if ("<EXISTS>".equals(command))
            return Boolean.valueOf(value != null && new File((String) value).isDirectory());

        if ("<RENAME>".equals(command))
        {
            File from = new File((String) value);
            File to   = new File(filter);

            // The value is the source path and the filter is the target; an empty filter or an
            // existing target is refused before renameTo is tried.
            if (filter.length() == 0 || to.exists() || !from.renameTo(to))
            {
                MQeTrace.trace(this, (short)-21502, 0x1L, value, filter);

                throw new MQeException(302, "Rename failed", "Name="+value+";To="+filter);
            }
            return null;
        }

        return super.control(command, value);
    }

    public void deActivate()
    {
        file = null;
        directory = null;
        filter = "";
    }

    private File openFile() throws MQeException
    {
        if (file == null)
            throw new MQeException(2, "No file open");

        return file;
    }
}
