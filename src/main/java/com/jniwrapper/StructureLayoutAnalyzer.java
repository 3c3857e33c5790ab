package com.jniwrapper;

/**
 * Register layout of a structure, as StructureLayoutEncoder assigns it.
 */
public class StructureLayoutAnalyzer extends StructureLayoutEncoder
{
    public StructureLayoutAnalyzer(Structure structure, int callConvention, boolean reversed)
    {
        super(structure, callConvention, reversed);
    }

    public boolean analyzeLayout()
    {
        return assignRegisters();
    }
}
