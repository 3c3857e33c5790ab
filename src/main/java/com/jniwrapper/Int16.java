package com.jniwrapper;

public class Int16 extends FixedWidthInteger
{
    public Int16()
    {
        this(0);
    }

    public Int16(long value)
    {
        super(2, false, value);
    }

    public Int16(Int16 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new Int16(this);
    }
}
