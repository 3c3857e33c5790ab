/*
 * Pairs an array of byte blocks with a header array. The constructor stores both references as
 * given, without copying them, and the getters return those same references.
 */
package com.jniwrapper;

public class ByteArrayPair
{
    private byte[][] blocks;
    private byte[] header;

    public ByteArrayPair(byte[][] blocks, byte[] header)
    {
        this.blocks = blocks;
        this.header = header;
    }

    public byte[][] getBlocks()
    {
        return blocks;
    }

    public byte[] getHeader()
    {
        return header;
    }
}
