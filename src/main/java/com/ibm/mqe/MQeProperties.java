/*
 * Maps a property name to a string value in a Hashtable; getProperty returns null for an unset
 * name, and setProperty replaces any earlier value.
 */
package com.ibm.mqe;

import java.util.Hashtable;

/**
 * Named string settings.
 */
public class MQeProperties
{
    public static short[] version = {2, 0, 1, 8};

    private Hashtable table = new Hashtable();

    public void setProperty(String name, String value)
    {
        table.put(name, value);
    }

    public String getProperty(String name)
    {
        return (String) table.get(name);
    }
}
