/*
 * Gives access to a native array whose size is unknown when the pointer is read. After read,
 * writes send only the address until getReferencedObject or readArray sets the element count and
 * reads that many elements from the native block; full writes then resume.
 */
package com.jniwrapper;

/**
 * This class represents pointer to the native array located in external
 * (non-JVM) memory.
 *
 * @see     ArrayParameter
 */
public class ExternalArrayPointer extends Pointer
{
    /**
     * Allocated flag from the last read, reused when readArray reads the elements later.
     */
    private boolean readFlag = false;
    /**
     * False between a read and the array's elements being read.
     */
    private boolean directWrite = true;

    public ExternalArrayPointer(ArrayParameter targetArray)
    {
        this(targetArray, false);
    }

    public ExternalArrayPointer(ArrayParameter targetArray, boolean ownValue)
    {
        super((Parameter) targetArray, ownValue);
    }

    public void read(DataBuffer data, int offset, boolean allocated)
    {
        directWrite = false;
        super.read(data, offset, allocated);
        readFlag = allocated;
    }

    public void write(DataBuffer data, int offset, boolean allocated)
    {
        if (directWrite)
        {
            super.write(data, offset, allocated);
        }
        else
        {
            // Elements not yet read, so only the address goes back.
            writePointer(data, offset);
        }
    }

    public void readReferencedObject(boolean allocated)
    {
    }

    public Parameter getReferencedObject()
    {
        if (isNull())
            directWrite = true;
        else if (directWrite == false)
            readArray(getReferencedArray().getElementCount());
        return super.getReferencedObject();
    }

    public void setExternalSource(long value, int contentLength)
    {
        // Sets source and set length to 0 - because length to be set later
        // (when actual array size known)
        super.setExternalSource(value, 0);
    }

    public void readArray(int elementCount) {
        long externalSource = getPointerHandle();
        // A zero handle is accepted only for an empty array: the count becomes 0 and nothing is
        // read.
        if (externalSource == 0) {
            if (elementCount > 0)
                throw new IllegalStateException("No block to read");
        }
        ArrayParameter array = getReferencedArray();
        array.forceElementCount(elementCount);
        if (elementCount > 0) {
            int contentLength = ((Parameter) array).getLength();
            super.setExternalSource(externalSource, contentLength);
            super.readReferencedObject(readFlag);
        }
        directWrite = true;
    }

    private ArrayParameter getReferencedArray()
    {
        return ((ArrayParameter)super.getReferencedObject());
    }
}
