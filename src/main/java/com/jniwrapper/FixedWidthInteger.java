package com.jniwrapper;

/**
 * Base of the fixed-width integers: the value is kept in the data buffer in length bytes.
 */
public abstract class FixedWidthInteger extends AbstractIntegerParameter
{
    private final int length;
    private final boolean unsigned;

    protected FixedWidthInteger(int length, boolean unsigned, long value)
    {
        this.length = length;
        this.unsigned = unsigned;
        setValue(value);
    }

    public int getLength()
    {
        return length;
    }

    public boolean isUnsigned()
    {
        return unsigned;
    }

    public long getValue()
    {
        return get(getDataBuffer(), getDataBufferOffset());
    }

    public void setValue(long value)
    {
        put(getDataBuffer(), getDataBufferOffset(), value);
    }

    public void write(DataBuffer buffer, int offset, boolean nativeByteOrder)
    {
        put(buffer, offset, getValue());
    }

    public void read(DataBuffer buffer, int offset, boolean nativeByteOrder)
    {
        setValue(get(buffer, offset));
    }

    /**
     * Unsigned values are zero-extended: an 8-bit 0xFF reads as 255, a signed one as -1.
     */
    private long get(DataBuffer buffer, int offset)
    {
        switch (length)
        {
            case 1:
                return unsigned ? buffer.readByte(offset) & 0xFFL : buffer.readByte(offset);
            case 2:
                return unsigned ? buffer.readShort(offset) & 0xFFFFL : buffer.readShort(offset);
            case 4:
                return unsigned ? buffer.readInt(offset) & 0xFFFFFFFFL : buffer.readInt(offset);
            default:
                return buffer.readLong(offset);
        }
    }

    private void put(DataBuffer buffer, int offset, long value)
    {
        switch (length)
        {
            case 1:
                buffer.writeByte(offset, (byte) value);
                break;
            case 2:
                buffer.writeShort(offset, (short) value);
                break;
            case 4:
                buffer.writeInt(offset, (int) value);
                break;
            default:
                buffer.writeLong(offset, value);
                break;
        }
    }
}
