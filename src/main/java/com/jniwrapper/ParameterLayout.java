/*
 * Holds shared working state for laying out a parameter list: the parameters, a packed flag, two
 * sizes derived from the alignment, a pending list and two counters.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

public abstract class ParameterLayout
{
    public Parameter[] parameters;
    public boolean packed;
    public int longSize;
    public int intSize;
    public List pending = new LinkedList();
    public int chunkCount = 0;
    public int itemCount = 0;

    public ParameterLayout(Parameter[] parameters, int alignment, boolean packed)
    {
        this.parameters = parameters;
        // Integer division: an alignment of 32 gives longSize 4 and intSize 8, and any alignment
        // below 4 gives 0 for both.
        this.longSize = alignment / 8;
        this.intSize = alignment / 4;
        this.packed = packed;
    }

    public List getPending()
    {
        return pending;
    }
}
