package com.jniwrapper;

public class UInt64 extends FixedWidthInteger
{
    public UInt64()
    {
        this(0);
    }

    public UInt64(long value)
    {
        super(8, true, value);
    }

    public UInt64(UInt64 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new UInt64(this);
    }
}
