/*
 * Native memory buffer that exposes a MemoryArea as a native-order ByteBuffer; allocate reserves
 * new memory, createExternMemorySource wraps an existing address and length, and each change to
 * the area rebuilds the view.
 */
package com.jniwrapper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ParameterBufferImpl extends ByteBufferDataBuffer implements MemoryBuffer
{
    private MemoryArea memory;

    private ParameterBufferImpl()
    {
        memory = new MemoryArea();
        // Registers the area with the collector, with this buffer as its owner.
        NativeResourceCollector.getInstance().addNativeResource(this, memory);
    }

    public long getHandle()
    {
        return memory.getAddress();
    }

    public int getLength()
    {
        return memory.getSize();
    }

    public void resize(int bytes)
    {
        memory.resize(bytes);
        updateBuffer();
    }

    public void setupReallocation(long reallocatedHandle, int reallocatedSize)
    {
        memory.setReallocatedArea(reallocatedHandle, reallocatedSize);
        updateBuffer();
    }

    public static MemoryBuffer allocate(int requiredSize)
    {
        ParameterBufferImpl parameterBufferImpl = new ParameterBufferImpl();
        parameterBufferImpl.memory.allocateMemory(requiredSize);
        parameterBufferImpl.updateBuffer();
        return parameterBufferImpl;
    }

    /**
     * Must follow any change to the area's address or size; the ByteBuffer is built from both, so
     * skipping it leaves a view over the old memory.
     */
    private void updateBuffer()
    {
        ByteBuffer buffer = MemoryManager.createBuffer(memory.getAddress(), memory.getSize());
        buffer.order(ByteOrder.nativeOrder());
        setBuffer(buffer);
    }

    public static MemoryBuffer createExternMemorySource(long address, int length)
    {
        ParameterBufferImpl buffer = new ParameterBufferImpl();
        buffer.memory.setReferencedArea(address, length);
        buffer.updateBuffer();
        return buffer;
    }
}
