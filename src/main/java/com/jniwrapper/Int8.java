package com.jniwrapper;

public class Int8 extends OneByteInteger
{
    public Int8()
    {
        this(0);
    }

    public Int8(long value)
    {
        super(false, value);
    }

    public Int8(Int8 source)
    {
        this(source.getValue());
    }

    public Object clone()
    {
        return new Int8(this);
    }
}
