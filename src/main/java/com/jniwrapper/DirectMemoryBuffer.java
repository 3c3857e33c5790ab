package com.jniwrapper;

import java.nio.ByteOrder;

public class DirectMemoryBuffer
    extends PlainByteBufferDataBuffer
    implements MemoryBuffer
{
    private MemoryArea memory;

    /**
     * The native area is registered with the collector together with this buffer, so the two are
     * handled as a pair.
     */
    private DirectMemoryBuffer()
    {
        memory = new MemoryArea();
        NativeResourceCollector.getInstance().addNativeResource(this, memory);
    }

    public long getHandle()
    {
        return memory.getHandle();
    }

    public int getLength()
    {
        return memory.getLength();
    }

    /**
     * The ByteBuffer view wraps a fixed handle and length, so it has to be recreated after any
     * change to the area. Otherwise reads and writes still go to the old address.
     */
    public void resize(int newSize)
    {
        memory.resize(newSize);
        refreshBuffer();
    }

    public void setupReallocation(long newHandle, int newSize)
    {
        memory.setReallocatedArea(newHandle, newSize);

        refreshBuffer();
    }

    public static MemoryBuffer allocate(int size)
    {
        DirectMemoryBuffer buffer = new DirectMemoryBuffer();
        buffer.memory.allocateMemory(size);
        buffer.refreshBuffer();

        return buffer;
    }

    /**
     * Uses native byte order so multi-byte values match what native code reads at the same
     * address.
     */
    private void refreshBuffer()
    {
        setBuffer(MemoryManager.createBuffer(memory.getHandle(), memory.getLength()).order(ByteOrder.nativeOrder()));
    }

    /**
     * Wraps memory owned elsewhere: setReferencedArea is used instead of allocateMemory.
     */
    public static MemoryBuffer createExternMemorySource(long handle, int length)
    {
        DirectMemoryBuffer buffer = new DirectMemoryBuffer();
        buffer.memory.setReferencedArea(handle, length);

        buffer.refreshBuffer();

        return buffer;
    }
}
