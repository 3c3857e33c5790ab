/*
 * Base for integer parameters held in a single-value buffer. Equality, hashing and both text forms
 * all come from getValue(), so this equals any IntegerParameter with the same long value.
 */
package com.jniwrapper;

public abstract class AbstractIntegerParameter extends Parameter implements IntegerParameter
{
    public AbstractIntegerParameter()
    {
        super(new SingleValueBuffer(), 0);
    }

    public boolean equals(Object oth)
    {
        if(oth instanceof IntegerParameter)
        {
            return (getValue() == ((IntegerParameter)oth).getValue());
        }
        return super.equals(oth);
    }

    public int hashCode()
    {
        long v = getValue();
        // Folds the 64-bit value into an int by XOR-ing its high and low halves. For example,
        // 0x100000001 becomes 0x100000000 after the XOR, which truncates to 0.
        return (int)(v ^ (v >>> 32));
    }

    public Long toLong()
    {
        return new Long(getValue());
    }

    public String getDebugInfo()
    {
        return getClass().getName() + " value: " + getValue();
    }

    public String toString()
    {
        return Long.toString(getValue());
    }
}
