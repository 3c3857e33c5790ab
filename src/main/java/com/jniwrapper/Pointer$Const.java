package com.jniwrapper;

/**
 * This class represents pointer to constant parameter (pointer to
 * parameter declared as "const").
 * Behavior of this class is same as behavior of {@link Pointer}
 * class but it will not return updated referenced value after
 * function call.
 */
public class Pointer$Const extends Pointer
{

    public Pointer$Const(Parameter referencedObject)
    {
        super(referencedObject);
    }

    public Pointer$Const(Parameter aReferencedParameter, boolean aNullFlag)
    {
        super(aReferencedParameter, aNullFlag);
    }

    public Pointer$Const(Pointer pointer)
    {
        super(pointer, null);
    }

    public Pointer$Const(Class aParameterClass)
    {
        super(aParameterClass);
    }

    public Object clone()
    {
        return new Pointer$Const(this);
    }

    /**
     * A hierarchical write sends only the address. The referenced data is written only at the top
     * level.
     */
    public void write(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            super.write(dbuf, offset, hierarchical);
        }
        else
        {
            writePointer(dbuf, offset);
        }
    }

    /**
     * Hierarchical pushes do nothing.
     */
    public void push(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (!hierarchical)
        {
            write(dbuf, offset, hierarchical);
        }
    }

    /**
     * Non-hierarchical pops are skipped, so the referenced value is not read back after the call.
     */
    public void pop(DataBuffer dbuf, int offset, boolean hierarchical)
    {
        if (hierarchical)
        {
            super.pop(dbuf, offset, hierarchical);
        }
    }

}
