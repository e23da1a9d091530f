package com.ibm.mqe;

/**
 * Base of the adapters: a file, a folder or a connection, activated on
 * a name, opened, read and written object by object.
 */
public abstract class MQeAdapter
{
    public static short[] version = {2, 0, 1, 8};

    public abstract void activate(String fileId, Object parameter, Object options, int value1, int value2) throws Exception;

    public abstract void open(Object target) throws Exception;

    public abstract Object readObject(Object target) throws Exception;

    public abstract void writeObject(Object target, Object data) throws Exception;

    public abstract void close(Object target) throws Exception;

    public void erase(Object target) throws Exception
    {
        throw new MQeException(2, "erase() not supported by " + getClass().getName());
    }

    public Object control(Object command, Object value) throws Exception
    {
        throw new MQeException(2, "control() not supported by " + getClass().getName());
    }

    public void deActivate()
    {
    }
}
