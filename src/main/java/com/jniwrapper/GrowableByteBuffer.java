/*
 * Collects appended bytes in an array that grows on demand. size counts the bytes actually
 * written, and toByteArray returns a copy trimmed to exactly that many.
 */
package com.jniwrapper;

public class GrowableByteBuffer
{
    private byte[] data;

    private int size = 0;

    public GrowableByteBuffer()
    {
        this(1024);
    }

    /**
     * A capacity of 0 still works, because grow falls back to the exact size needed when doubling
     * gives 0.
     */
    public GrowableByteBuffer(int capacity)
    {
        data = new byte[capacity];
    }

    public void append(byte[] bytes, int bytesCount)
    {
        if (bytes == null)
        {
            throw new IllegalArgumentException("bytes is null");
        }

        if (bytesCount > bytes.length)
        {
            throw new IllegalArgumentException("Invalid count of bytes: " + bytesCount + ", number of bytes = " + bytes.length);
        }

        // Capacity grows to the larger of double its current value and the exact need. With
        // capacity 1024 and size 1000, appending 3000 bytes grows it to 4000, not 2048.
        if (getCapacity() < getSize() + bytesCount)
        {
            grow(getSize() + bytesCount);
        }

        // Always copies from index 0 of bytes, and only the first bytesCount of them.
        System.arraycopy(bytes, 0, data, getSize(), bytesCount);

        increaseSize(bytesCount);
    }

    public byte[] toByteArray()
    {
        byte[] result = new byte[getSize()];
        System.arraycopy(data, 0, result, 0, getSize());

        return result;
    }

    private void grow(int minCapacity)
    {
        byte[] newData = new byte[Math.max(getCapacity() << 1, minCapacity)];

        // Only the first size bytes carry over; the rest of the new array stays zero.
        System.arraycopy(data, 0, newData, 0, getSize());
        
        data = newData;
    }

    private int getCapacity()
    {
        return data.length; 
    }

    private int getSize()
    {
        return size;
    }

    private void increaseSize(int delta)
    {
        this.size += delta;
    }

}
