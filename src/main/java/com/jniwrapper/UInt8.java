package com.jniwrapper;

public class UInt8 extends OneByteInteger
{
    public UInt8()
    {
        this(0);
    }

    public UInt8(long value)
    {
        super(true, value);
    }

    public UInt8(UInt8 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new UInt8(this);
    }
}
