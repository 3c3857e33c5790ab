package com.jniwrapper;

import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * A value stored in a DataBuffer at an offset. Subclasses define its size, its encoding and its
 * cloning.
 */
public abstract class Parameter
{
    /**
     * Version of JNIWrapper.
     */
    public static final String VERSION = "3.0";

    /**
     * License type reported by the runtime configuration.
     */
    public static final String LICENSE_TYPE = RuntimeConfig.getInstance().getLicenseType();

    private DataBuffer dataBuffer;
    private int dataBufferOffset;

    /**
     * Creates new Parameter abstract instance.
     *
     */
    public Parameter(DataBuffer dataBuffer, int offset)
    {
        // Validation runs before any field is set; if it throws, no instance is created.
        RuntimeConfig.getInstance().validate();

        this.dataBuffer = dataBuffer;
        this.dataBufferOffset = offset;
        // Called from the constructor, so a subclass override runs before that subclass's own
        // fields are initialized.
        dataBufferAssigned();
    }

    /**
     * Called after a data buffer has been assigned to this Parameter.
     *
     */
    public void dataBufferAssigned()
    {
    }

    /**
     * Returns the number of bytes of memory necessary for this Parameter.
     *
     * @return the number of bytes of memory necessary for this Parameter.
     *
     */
    public abstract int getLength();

    /**
     * Writes the content of the current Parameter to the IOBuffer by DataBufferOffset index.
     *
     * @param dataBuffer  the IOBuffer to write
     * @param index the index in IOBuffer to write to
     *
     */
    public abstract void write(DataBuffer dataBuffer, int index, boolean nativeByteOrder);

    /**
     * Reads the content of the current Parameter from the IOBuffer, starting with the index.
     *
     * @param dataBuffer  the IOBuffer to read from
     * @param index the index in IOBuffer to read from
     *
     */
    public abstract void read(DataBuffer dataBuffer, int index, boolean nativeByteOrder);

    /**
     * Sets the IOBuffer for reading and writing data of this Parameter to it.
     *
     * @param dataBuffer the IOBuffer to assign to this Parameter
     * @param index  a dataBuffer offset of a parameter
     *
     */
    public void setDataBuffer(DataBuffer dataBuffer, int index,
            boolean byCopy)
    {
        // byCopy is ignored here.
        this.dataBuffer = dataBuffer;
        this.dataBufferOffset = index;
        dataBufferAssigned();
    }

    /**
     * Gets the assigned IOBuffer.
     *
     * @return assigned IOBuffer
     *
     */
    public DataBuffer getDataBuffer()
    {
        return dataBuffer;
    }

    public int getDataBufferOffset()
    {
        return dataBufferOffset;
    }

    /**
     * Equal only for the same concrete class with identical bytes, written in non-native order.
     */
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Parameter && this.getClass().equals(obj.getClass())))
        {
            return false;
        }

        byte arr1[] = new byte[getLength()];
        write(arr1, 0);
        byte arr2[] = new byte[((Parameter) obj).getLength()];
        ((Parameter) obj).write(arr2, 0);

        return Arrays.equals(arr1, arr2);
    }

    public int hashCode()
    {
        // Depends only on the class. This is consistent with equals, which requires the same
        // class.
        return this.getClass().hashCode();
    }

    public abstract Object clone();

    public int getAlignedLength()
    {
        return PlatformContext.getAlignedParameterLength(getLength());
    }

    public int getAlignmentRequirement()
    {
        // By default the alignment equals the size; for example, a 4-byte value aligns to 4.
        return getLength();
    }

    public void pushData(DataBuffer dataBuffer, int index,
            boolean nativeByteOrder)
    {
        push(dataBuffer, index, nativeByteOrder);
    }

    /**
     * Writes only when nativeByteOrder is false; in native order this does nothing.
     */
    public void push(DataBuffer dataBuffer, int index,
            boolean nativeByteOrder)
    {
        if (!nativeByteOrder)
        {
            write(dataBuffer, index, false);
        }
    }

    public void popData(DataBuffer dataBuffer, int index,
            boolean nativeByteOrder)
    {
        pop(dataBuffer, index, nativeByteOrder);
    }

    /**
     * Reads only when nativeByteOrder is true; otherwise this does nothing.
     */
    public void pop(DataBuffer dataBuffer, int index,
            boolean nativeByteOrder)
    {
        if (nativeByteOrder)
        {
            read(dataBuffer, index, true);
        }
    }

    public Parameter asReturnValue()
    {
        return this;
    }

    public void acceptIOPerformer(IOPerformer ioPerformer,
            DataBuffer dataBuffer, int index, boolean physicalByteOrder,
            boolean forVariable)
    {
        ioPerformer.doIO(this, dataBuffer, index, forVariable);
    }

    public abstract String getDebugInfo();

    public long getHandle()
    {
        return 0L;
    }

    /**
     * Writes in non-native order into a buffer wrapping arr.
     */
    public void write(byte arr[], int index)
    {
        write(DataBufferFactory.getInstance().createArrayBuffer(arr), index, false);
    }

    public void read(byte arr[], int index)
    {
        read(arr, index, false);
    }

    public void read(byte arr[], int index, boolean nativeByteOrder)
    {
        DataBufferFactory factory = DataBufferFactory.getInstance();
        read(factory.createArrayBuffer(arr), index, nativeByteOrder);
    }

    public static byte[] toByteArray(Parameter parameter)
    {
        byte arrByte[] = new byte[parameter.getLength()];
        parameter.write(arrByte, 0);
        return arrByte;
    }

    private static String createIndent(int newStringLen)
    {
        StringBuffer buffer = new StringBuffer(newStringLen);
        int i = 0;
        while (i < newStringLen)
        {
            buffer.append(" ");
            i++;
        }
        return buffer.toString();
    }

    /**
     * Prefixes each line with newStringLen spaces. StringTokenizer skips empty tokens, so blank
     * lines and a trailing newline are dropped. For example, indent("a\nb", 2) gives "  a\n  b".
     */
    public static String indent(String str, int newStringLen)
    {
        StringBuffer buffer = new StringBuffer(str.length());
        String indent = createIndent(newStringLen);
        for (StringTokenizer tokenizer = new StringTokenizer(str, "\n"); tokenizer.hasMoreTokens();)
        {
            buffer.append(indent);
            buffer.append(tokenizer.nextToken());
            if (tokenizer.hasMoreTokens())
            {
                buffer.append("\n");
            }
        }
        return buffer.toString();
    }
}
