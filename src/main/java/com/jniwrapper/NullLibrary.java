package com.jniwrapper;

/**
 * Empty library placeholder named "null".
 * It is never loaded indeed; its library id is always 0.
 */
public class NullLibrary extends Library
{
    public NullLibrary()
    {
        super("null");
    }

    /**
     * Always 0, independent of the superclass.
     */
    public long getLibID()
    {
        return 0;
    }
}
