package com.jniwrapper;

import java.nio.ByteBuffer;

/**
 * Scalar accessors use absolute indices and leave the buffer position alone. Byte order is
 * whatever order the wrapped buffer was given.
 */
public class PlainByteBufferDataBuffer implements DataBuffer
{
    private ByteBuffer buffer;

    public PlainByteBufferDataBuffer()
    {
    }

    public PlainByteBufferDataBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }

    /**
     * Null until set through the constructor or setBuffer. Every accessor dereferences it.
     */
    public ByteBuffer getBuffer()
    {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer)
    {
        this.buffer = buffer;
    }


    public void writeByte(int offset, byte value)
    {
        ByteBuffer buffer = getBuffer();
        buffer.put(offset, value);
    }

    public byte readByte(int offset)
    {
        ByteBuffer buffer = getBuffer();
        return buffer.get(offset);
    }

    public void writeShort(int offset, short value)
    {
        ByteBuffer buffer = getBuffer();
        buffer.putShort(offset, value);
    }

    public short readShort(int offset)
    {
        ByteBuffer buffer = getBuffer();
        return buffer.getShort(offset);
    }

    public void writeInt(int offset, int value)
    {
        ByteBuffer buffer = getBuffer();
        buffer.putInt(offset, value);
    }

    public int readInt(int offset)
    {
        ByteBuffer buffer = getBuffer();
        return buffer.getInt(offset);
    }

    public void writeLong(int offset, long value)
    {
        ByteBuffer buffer = getBuffer();
        buffer.putLong(offset, value);
    }

    public long readLong(int offset)
    {
        ByteBuffer buffer = getBuffer();
        return buffer.getLong(offset);
    }

    /**
     * Read once when the class initialises. Widths above 4 bytes store pointers as 8-byte longs.
     * Otherwise the value is cut to its low 32 bits.
     */
    public final static int pointerLength = PlatformContext.getPointerLength();

    public void writePointer(int offset, long value)
    {
        ByteBuffer buffer = getBuffer();
        if (pointerLength > 4)
        {
            buffer.putLong(offset, value);
        }
        else
        {
            buffer.putInt(offset, (int)value);
        }
    }

    /**
     * On 4-byte platforms the int is sign-extended, so high addresses come back negative.
     */
    public long readPointer(int offset)
    {
        ByteBuffer buffer = getBuffer();
        if (pointerLength > 4)
        {
            return buffer.getLong(offset);
        }
        else
        {
            return buffer.getInt(offset);
        }

    }

    /**
     * Callback references follow the same width rule as pointers.
     */
    public void writeCallbackReference(int offset, long value)
    {
        ByteBuffer buffer = getBuffer();

        if (pointerLength > 4)
        {
            buffer.putLong(offset, value);
        }
        else
        {
            buffer.putInt(offset, (int)value);
        }
    }

    public long readCallbackReference(int offset)
    {
        ByteBuffer buffer = getBuffer();

        if (pointerLength > 4)
        {
            return buffer.getLong(offset);
        }
        else
        {
            return buffer.getInt(offset);
        } 
    }

    /**
     * Moves the buffer position, which is shared state: it ends at offset + length. Concurrent
     * array calls on one buffer affect each other's position.
     */
    public void writeByteArray(int offset, byte[] value, int fromPosition, int length)
    {
        ByteBuffer buffer = getBuffer();
        buffer.position(offset);
        buffer.put(value, fromPosition, length);
    }

    /**
     * Also moves the shared position, ending at offset + length.
     */
    public void readByteArray(int offset, byte[] dest, int destOffset, int length)
    {
        ByteBuffer buffer = getBuffer();
        buffer.position(offset);
        buffer.get(dest, destOffset, length);
    }

    public void writeByteArray(int offset, byte[] value)
    {
        writeByteArray(offset, value, 0, value.length);
    }

    public byte[] readByteArray(int offset, int length)
    {
        byte[] bytes = new byte[length];
        readByteArray(offset, bytes, 0, length);

        return bytes;
    }

    /**
     * The wrapped buffer has a fixed size. Subclasses that can resize override this.
     */
    public void resize(int newSize)
    {
        throw new UnsupportedOperationException("Method resize() is not implemented");
    }
}
