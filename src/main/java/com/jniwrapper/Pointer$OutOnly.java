package com.jniwrapper;

/**
 * Instances of this class represent pointers to out only parameter.
 * Behavior of this class is same as behavior of {@link Pointer}
 * class but memory for referenced parameter will be allocated automatically.
 * Referenced parameter will be filled automatically by native library,
 * so it is necessary to allocate memory block for this parameter.
 */
public class Pointer$OutOnly extends Pointer
{

    public Pointer$OutOnly(Parameter referencedObject)
    {
        super(referencedObject);
    }

    public Pointer$OutOnly(Class aParameterClass)
    {
        super(aParameterClass);
    }

    private Pointer$OutOnly(Pointer src)
    {
        super(src, null);
    }

    public Object clone()
    {
        return new Pointer$OutOnly(this);
    }

    /**
     * Non-hierarchical writes send only the address, since the native side fills the contents.
     */
    public void write(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (hierarchical)
        {
            super.write(dbuf, offset, hierarchical);
        }
        else
        {
            writePointer(dbuf, offset);
        }
    }

    /**
     * Writes only the address at the top level; contents are written only when nested.
     */
    public void push(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            writePointer(dbuf, offset);
        }
        else
        {
            writeReferencedObject(hierarchical);
        }
    }

    public void pop(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            readReferencedObject(hierarchical);
        }
        else
        {
            // After reading the address, the referenced object gets a newly allocated block of its
            // own length.
            readPointer(dbuf, offset);
            allocateReferencedBuffer();
        }
    }

    private void allocateReferencedBuffer()
    {
        Parameter referencedObject = getReferencedObject();
        referencedObject.setDataBuffer(
                DataBufferFactory.getInstance().allocateMemoryBuffer(referencedObject.getLength()),
                0,
                false);
    }
}
