package com.jniwrapper;

public class Int64 extends FixedWidthInteger
{
    public Int64()
    {
        this(0);
    }

    public Int64(long value)
    {
        super(8, false, value);
    }

    public Int64(Int64 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new Int64(this);
    }
}
