package com.jniwrapper;

/**
 * Represents an untyped native pointer (void*).
 */
public class Pointer$Void extends Parameter
    implements IntegerParameter, PointerParameter
{

    /**
     * Create a pointer without assignment to some data
     */
    public Pointer$Void()
    {
        this(0L);
    }

    /**
     * Create a pointer assigned to some data
     * @param data address of the data
     */
    public Pointer$Void(long data)
    {
        // The address lives only in this object's own PointerBuffer at offset 0; getValue and
        // setValue always go through it.
        super(new PointerBuffer(), 0);
        setValue(data);
    }

    /**
     * Create a copy of the pointer
     * @param src other pointer
     */
    public Pointer$Void(Pointer$Void src)
    {
        // Only the address is copied.
        this(src.getValue());
    }

    public int getLength()
    {
        return Pointer.POINTER_LENGTH;
    }

    public void write(DataBuffer target, int offset, boolean forMembers)
    {
        target.writePointer(offset, getValue());
    }

    public void read(DataBuffer source, int offset, boolean forMembers)
    {
        setValue(source.readPointer(offset));
    }

    public Object clone()
    {
        return new Pointer$Void(this);
    }

    /**
     * Set the address of the referenced data.
     */
    public void setValue(long value)
    {
        getDataBuffer().writePointer(getDataBufferOffset(), value);
    }

    /**
     * Returns the address of the referenced data.
     */
    public long getValue()
    {
        return getDataBuffer().readPointer(getDataBufferOffset());
    }

    public boolean isNull()
    {
        if (getValue() == 0L)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public String getDebugInfo()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("(void*)0x").append(Long.toHexString(getValue()));
        return buf.toString();
    }

    /**
     * Creates a function at the referenced address with calling convention 0.
     * @return function
     */
    public Function asFunction()
    {
        // Passes 0, not PlatformContext.getDefaultCallingConvention().
        return asFunction((byte)0);
    }

    /**
     * Creates a function at the referenced address.
     * @param callingConvention calling convention of the referenced function
     * @return function
     */
    public Function asFunction(byte callingConvention)
    {
        return new Function(getValue(), callingConvention);
    }

    /**
     * Cast void pointer to the pointer of other type. The referenced data become available for
     * access via pointer of other type
     * @param pointer to be assigned
     */
    public void asTypedPointer(Pointer pointer)
    {
        castTo(pointer);
    }

    /**
     * Casts void pointer to the pointer of other type. The referenced data become available for
     * access via pointer of other type
     * @param pointer to be assigned
     */
    public void castTo(Pointer pointer)
    {
        // The target reads the address non-hierarchically. A zero address makes it null; otherwise
        // it wraps the memory with a block of its referenced object's length, or defers the
        // content read if it was created from a class.
        PointerBuffer pb = new PointerBuffer();
        write(pb, 0, false);
        pointer.read(pb, 0, false);
    }

    /**
     * Assign other void pointer for the same referenced data
     * @param voidPointer pointer that receives this address
     */
    public void castTo(Pointer$Void voidPointer)
    {
        voidPointer.setValue(getValue());
    }

    /**
     * Equality depends only on the address, and any subclass instance can be equal.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Pointer$Void))
        {
            return false;
        }
        else if (getValue() == ((Pointer$Void)o).getValue())
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    public int hashCode()
    {
        // Truncates to the low 32 bits. This stays consistent with equals, since equal addresses
        // give equal hashes.
        return (int)getValue();
    }

    public String toString()
    {
        return getDebugInfo();
    }


}
