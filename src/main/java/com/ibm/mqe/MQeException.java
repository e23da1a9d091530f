/*
 * A checked exception that carries a numeric code beside its message, plus an optional detail
 * string.
 */
package com.ibm.mqe;

/**
 * An exception carrying a numeric code, a text and an optional detail.
 */
public class MQeException extends Exception
{
    public static short[] version = {2, 0, 1, 8};

    private int code;
    private String detail;

    public MQeException(int code)
    {
        this(code, "MQeException", null);
    }

    public MQeException(int code, String text)
    {
        this(code, text, null);
    }

    public MQeException(int code, String text, String detail)
    {
        super(text);
        this.code = code;
        this.detail = detail;
    }

    public String toString()
    {
        // The detail is appended only when present: code 7, text "Field not found" and detail
        // "Name=x" give "MQeException: code=7, Field not found, Name=x".
        return "MQeException: code=" + code + ", " + getMessage() + (detail == null ? "" : ", " + detail);
    }
}
