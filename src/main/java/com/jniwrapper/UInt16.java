package com.jniwrapper;

public class UInt16 extends FixedWidthInteger
{
    public UInt16()
    {
        this(0);
    }

    public UInt16(long value)
    {
        super(2, true, value);
    }

    public UInt16(UInt16 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new UInt16(this);
    }
}
