/*
 * Implements MemoryBuffer over native memory, reached directly through sun.misc.Unsafe at
 * getHandle() + offset. A MemoryArea holds the handle and length, and each buffer is registered
 * with NativeResourceCollector when it is constructed. Scalar reads and writes go through Unsafe,
 * while byte-array copies go through MemoryManager13. The two factories either allocate fresh
 * memory or wrap an existing address.
 */
package com.jniwrapper;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

public class UnsafeMemoryBuffer implements MemoryBuffer
{
    /**
     * Read once when the class loads, through reflection on the private theUnsafe field, because
     * Unsafe.getUnsafe() rejects callers outside the boot class path.
     */
    private static Unsafe unsafe;
    private MemoryArea memory;

    static
    {
        try
        {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);

            unsafe = (Unsafe) f.get(null);
        }
        catch (Exception e)
        {
            // Any reflective failure aborts class initialization, so the class cannot be used
            // afterwards.
            throw (IllegalStateException) new IllegalStateException("Cannot get the Unsafe").initCause(e);
        }
    }

    /**
     * Only the static factories create instances. Registration happens before the memory area is
     * allocated or attached.
     */
    private UnsafeMemoryBuffer()
    {
        memory = new MemoryArea();
        NativeResourceCollector.getInstance().addNativeResource(this, memory);
    }

    public void writeByte(int offset, byte value)
    {
        unsafe.putByte(address(offset), value);
    }

    /**
     * The handle is read again on every access, so addresses follow resize and setupReallocation.
     * offset is not checked against getLength(), so callers must keep it inside the area.
     */
    private long address(int offset)
    {
        return getHandle() + offset;
    }

    public byte readByte(int offset)
    {
        return unsafe.getByte(address(offset));
    }

    /**
     * Multi-byte values are stored in the platform's native byte order, as Unsafe does.
     */
    public void writeShort(int offset, short value)
    {
        unsafe.putShort(address(offset), value);
    }

    public short readShort(int offset)
    {
        return unsafe.getShort(address(offset));
    }

    public void writeInt(int offset, int value)
    {
        unsafe.putInt(address(offset), value);
    }

    public int readInt(int offset)
    {
        return unsafe.getInt(address(offset));
    }

    public void writeLong(int offset, long value)
    {
        unsafe.putLong(address(offset), value);
    }

    public long readLong(int offset)
    {
        return unsafe.getLong(address(offset));
    }

    /**
     * Stores unsafe.addressSize() bytes: on 4-byte platforms only the low 32 bits of value are
     * written.
     */
    public void writePointer(int offset, long value)
    {
        unsafe.putAddress(address(offset), value);
    }

    /**
     * On 4-byte platforms the address is zero-extended to long.
     */
    public long readPointer(int offset)
    {
        return unsafe.getAddress(address(offset));
    }

    /**
     * Callback references are stored exactly as pointers, so they have the same width.
     */
    public void writeCallbackReference(int offset, long value)
    {
        writePointer(offset, value);
    }

    public long readCallbackReference(int offset)
    {
        return readPointer(offset);
    }

    public void writeByteArray(int destOffset, byte[] source, int sourceOffset, int length)
    {
        MemoryManager13.writeByteArray(getHandle(), destOffset, source, sourceOffset, length);
    }

    public void readByteArray(int srcOffset, byte[] dest, int destOffset, int length)
    {
        MemoryManager13.readByteArray(getHandle(), srcOffset, dest, destOffset, length);
    }

    public void writeByteArray(int offset, byte[] value)
    {
        // Copies the whole array starting at source index 0; a null value throws from
        // value.length.
        writeByteArray(offset, value, 0, value.length);
    }

    public byte[] readByteArray(int offset, int length)
    {
        byte[] result = new byte[length];

        readByteArray(offset, result, 0, length);

        return result;
    }

    public long getHandle()
    {
        return memory.getHandle();
    }

    public int getLength()
    {
        return memory.getLength();
    }

    public void resize(int newSize)
    {
        memory.resize(newSize);
    }

    /**
     * Points the area at a new handle and size supplied by the caller, and later accesses use that
     * location.
     */
    public void setupReallocation(long newHandle, int newSize)
    {
        memory.setReallocatedArea(newHandle, newSize);
    }

    public static MemoryBuffer allocate(int size)
    {
        UnsafeMemoryBuffer buffer = new UnsafeMemoryBuffer();
        // Allocates size bytes after the buffer has been registered.
        buffer.memory.allocateMemory(size);

        return buffer;
    }

    public static MemoryBuffer createExternMemoryBuffer(long handle, int length)
    {
        UnsafeMemoryBuffer buffer = new UnsafeMemoryBuffer();
        // Wraps memory that already exists at handle, with the given length, without allocating
        // anything.
        buffer.memory.setReferencedArea(handle, length);

        return buffer;
    }

}
