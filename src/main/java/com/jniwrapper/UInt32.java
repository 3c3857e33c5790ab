package com.jniwrapper;

public class UInt32 extends FixedWidthInteger
{
    public UInt32()
    {
        this(0);
    }

    public UInt32(long value)
    {
        super(4, true, value);
    }

    public UInt32(UInt32 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new UInt32(this);
    }
}
