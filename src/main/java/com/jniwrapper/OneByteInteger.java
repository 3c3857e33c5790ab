package com.jniwrapper;

/**
 * Base of the one-byte integers.
 */
public abstract class OneByteInteger extends FixedWidthInteger
{
    protected OneByteInteger(boolean unsigned, long value)
    {
        super(1, unsigned, value);
    }
}
