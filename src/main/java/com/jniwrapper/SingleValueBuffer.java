/*
 * Buffer holding one long at offset 0, which each read and write first passes to assertZero.
 * Writes sign-extend into the long and reads truncate, so writeByte((byte)-1) then readInt gives
 * -1, and writeInt(300) then readByte gives 44.
 */
package com.jniwrapper;

public class SingleValueBuffer extends AbstractBuffer
{
    private long value;

    public void writeInt(int offset, int v)
    {
        assertZero(offset);
        value = v;
    }

    public int readInt(int offset)
    {
        assertZero(offset);
        return (int)value;
    }

    public void writeLong(int offset, long v)
    {
        assertZero(offset);
        value = v;
    }

    public long readLong(int offset)
    {
        assertZero(offset);
        return value;
    }

    public byte readByte(int offset)
    {
        assertZero(offset);
        return (byte)value;
    }

    public void writeShort(int offset, short v)
    {
        assertZero(offset);
        value = v;
    }

    public short readShort(int offset)
    {
        assertZero(offset);
        return (short)value;
    }

    public void writeByte(int offset, byte v)
    {
        assertZero(offset);
        value = v;
    }
}
