package com.jniwrapper;

public class Int32 extends FixedWidthInteger
{
    public Int32()
    {
        this(0);
    }

    public Int32(long value)
    {
        super(4, false, value);
    }

    public Int32(Int32 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new Int32(this);
    }
}
