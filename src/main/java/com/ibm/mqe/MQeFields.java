/*
 * Holds named values of five kinds (string, int, byte, byte array and nested fields) in a
 * Hashtable for lookup and a Vector that keeps the order in which names were first put. Every
 * write goes through put, which keeps the two collections in step, and the typed getters cast what
 * get returns. dump writes the fields in Vector order, and restore clears both collections and
 * reads that form back, recursing into nested fields, so restoring a dump gives the same names,
 * order and values.
 */
package com.ibm.mqe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A typed, ordered container of named values. dump() and restore()
 * give its file and wire format: a count, then for each field its type,
 * its name and its value.
 */
public class MQeFields
{
    public static short[] version = {2, 0, 1, 8};

    private static final byte typeAscii = 1;
    private static final byte typeInt = 2;
    private static final byte typeByte = 3;
    private static final byte typeArrayOfByte = 4;
    private static final byte typeFields = 5;

    private Vector names = new Vector();
    /**
     * Hashtable rejects null, so putting a null string or array throws NullPointerException; get
     * can therefore treat a missing entry as an absent name.
     */
    private Hashtable values = new Hashtable();

    public MQeFields()
    {
    }

    public MQeFields(byte[] data) throws MQeException
    {
        restore(data);
    }

    public void putAscii(String name, String value)
    {
        put(name, value);
    }

    public String getAscii(String name) throws MQeException
    {
        return (String) get(name);
    }

    public void putInt(String name, int value)
    {
        put(name, Integer.valueOf(value));
    }

    public int getInt(String name) throws MQeException
    {
        return ((Integer) get(name)).intValue();
    }

    public void putByte(String name, byte value)
    {
        put(name, Byte.valueOf(value));
    }

    public byte getByte(String name) throws MQeException
    {
        return ((Byte) get(name)).byteValue();
    }

    public void putArrayOfByte(String name, byte[] value)
    {
        put(name, value);
    }

    public byte[] getArrayOfByte(String name) throws MQeException
    {
        return (byte[]) get(name);
    }

    public void putFields(String name, MQeFields value)
    {
        put(name, value);
    }

    public boolean contains(String name)
    {
        return values.containsKey(name);
    }

    /* Copy the fields of from into these, replacing those of the same name if replace is set */
    public void copy(MQeFields from, boolean replace)
    {
        // Walks the source in its own order, so new names land after the existing ones. Values are
        // stored by reference, so a byte array or nested fields is then the same object in both.
        for (Enumeration e = from.names.elements(); e.hasMoreElements();)
        {
            String name = (String) e.nextElement();
            if (replace || !contains(name))
                put(name, from.values.get(name));
        }
    }

    public byte[] dump()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A 4-byte count comes first, then for each field a type byte, the name written by
            // writeUTF and the value; a byte field "a" holding 3 dumps as 00 00 00 01, 03, 00 01
            // 61, 03, nine bytes.
            out.writeInt(names.size());
            for (Enumeration e = names.elements(); e.hasMoreElements();)
            {
                String name = (String) e.nextElement();
                Object value = values.get(name);
                if (value instanceof String)
                {
                    out.writeByte(typeAscii);
                    out.writeUTF(name);
                    out.writeUTF((String) value);
                }
                else if (value instanceof Integer)
                {
                    out.writeByte(typeInt);
                    out.writeUTF(name);
                    out.writeInt(((Integer) value).intValue());
                }
                else if (value instanceof Byte)
                {
                    out.writeByte(typeByte);
                    out.writeUTF(name);
                    out.writeByte(((Byte) value).byteValue());
                }
                else
                {
                    // Nested fields are dumped recursively and framed like a byte array, as type 5
                    // with a 4-byte length; a value of any other kind fails the byte[] cast.
                    byte[] data = value instanceof MQeFields ? ((MQeFields) value).dump() : (byte[]) value;
                    out.writeByte(value instanceof MQeFields ? typeFields : typeArrayOfByte);
                    out.writeUTF(name);
                    out.writeInt(data.length);
                    out.write(data);
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
        catch (IOException e)
        {
            // writeUTF throws UTFDataFormatException, an IOException, for a name or string over
            // 65535 encoded bytes; that surfaces here as an unchecked exception.
            throw new IllegalStateException(e.toString());
        }
    }

    /* Replace these fields by those dumped in data */
    public void restore(byte[] data) throws MQeException
    {
        // Because both collections are cleared first, a failed restore leaves only the fields read
        // before the error, not the earlier contents.
        names.removeAllElements();
        values.clear();
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int count = in.readInt(); count > 0; count--)
            {
                byte type = in.readByte();
                String name = in.readUTF();
                // Type bytes other than 1, 2 and 3 are all read as a length-prefixed byte array,
                // and only type 5 is then parsed as nested fields.
                if (type == typeAscii)
                    putAscii(name, in.readUTF());
                else if (type == typeInt)
                    putInt(name, in.readInt());
                else if (type == typeByte)
                    putByte(name, in.readByte());
                else
                {
                    // A negative length throws NegativeArraySizeException and one past the end of
                    // the data throws EOFException; both reach the catch below.
                    byte[] value = new byte[in.readInt()];
                    in.readFully(value);
                    put(name, type == typeFields ? (Object) new MQeFields(value) : value);
                }
            }
        }
        catch (Exception e)
        {
            // A nested failure, already traced and wrapped, is traced again here and rewrapped as
            // code 7 with the cause's text as its detail.
            MQeTrace.trace(this, (short) -100, 1L, e);
            throw new MQeException(7, "Fields restore failed", e.toString());
        }
    }

    private void put(String name, Object value)
    {
        if (!values.containsKey(name))
            names.addElement(name);
        values.put(name, value);
    }

    private Object get(String name) throws MQeException
    {
        Object value = values.get(name);
        if (value == null)
            throw new MQeException(7, "Field not found", "Name=" + name);
        return value;
    }
}
