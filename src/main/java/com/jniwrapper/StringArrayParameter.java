package com.jniwrapper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Parameter holding an array of zero-terminated strings in a single buffer.
 */
public abstract class StringArrayParameter extends Parameter
{
    /**
     * Created on first use by getOrCreatePointer and reused after that.
     */
    private Pointer pointer = null;
    private final int maxLength;
    private final int charLength;
    private int bufferLength;

    /**
     * Constructs the StringArrayParameter for the specified array of strings. Maximum possible length of the
     * underlying buffer will be determined during the initializing.
     *
     * @param strings    Value of the StringArrayParameter
     * @param charLength length of each character in bytes. Standard ASCII one byte length.
     */
    public StringArrayParameter(String[] strings, int charLength)
    {
        // compute buffer size required to hold the value
        this(strings, computeBufferSize(strings, charLength), charLength);
    }


    /**
     * Allocates the StringArrayParameter with the buffer of the specified length. Then initializes it with the
     * specified strings
     *
     * @param strings      Value of the StringArrayParameter
     * @param bufferLength Allocated length of the underlying buffer.
     * @param charLength   length of each character in bytes. Standard ASCII one byte length.
     */
    public StringArrayParameter(String[] strings, int bufferLength, int charLength)
    {
        super(new BufferStorage(bufferLength), 0);
        this.charLength = charLength;
        // Counts characters, terminators included. For example, a 12-byte buffer with 2-byte
        // characters gives 6.
        this.maxLength = bufferLength / charLength;
        this.bufferLength = bufferLength;
        setValue(strings);
    }

    private static final int computeBufferSize(String[] strings, int charLength)
    {
        int len = 0;
        for (int i = 0; i < strings.length; i++)
        {
            // Throws NullPointerException if the array or any element is null.
            len += strings[i].length() + 1; // plus the terminating character
        }

        // One extra character is reserved for the final empty-string terminator. For example,
        // {"ab","c"} with charLength 2 gives (3 + 2 + 1) * 2 = 12 bytes.
        return (len + 1) * charLength;
    }

    /**
     * Returns maximum possible length of the string.
     *
     * @return maximum possible length of the string.
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * Sets the value of the array of strings.
     *
     * @param strings the value of the array of strings.
     */
    public final void setValue(String[] strings)
    {
        getDataBuffer().writeByteArray(getDataBufferOffset(), toBytes(strings));
    }

    /**
     * Converts array of Strings into byte array. Each string is converted with {@link #stringToBytes(String)} and
     * all results are merged into a single byte buffer. The bytes of an empty String are added as the last element
     * to guard the end of the array of Strings.
     *
     * @param strings array of Strings
     *
     * @return byte array of strings with zero-byte terminated.
     */
    public final byte[] toBytes(String[] strings)
    {
        // One slot beyond the strings holds the encoded empty string that marks the end of the
        // list.
        byte[][] splitted = new byte[strings.length + 1][];

        int len = 0;
        for (int i = 0; i < strings.length; i++)
        {
            splitted[i] = stringToBytes(strings[i]);
            len += splitted[i].length;
        }

        splitted[strings.length] = stringToBytes("");
        len += splitted[strings.length].length;

        byte[] res = new byte[len];

        int i = 0;
        for (int j = 0; j <= strings.length; j++)
        {
            System.arraycopy(splitted[j], 0, res, i, splitted[j].length);
            i += splitted[j].length;
        }

        return res;
    }

    /**
     * Returns String value representing the current state of the StringArrayParameter.
     *
     * @return String value representing the current state of the StringArrayParameter.
     */
    public final String[] getValue()
    {
        // Reading stops at the first empty string. An empty element in the array passed to
        // setValue therefore ends the list early, and later elements are not returned.
        List values = new LinkedList();

        int offset = getDataBufferOffset();
        do
        {
            // The read size is the string's character count plus its terminator, multiplied by
            // charLength.
            byte[] val = getDataBuffer().readByteArray(offset,
                (getStrLen(getDataBuffer(), offset) + 1) * charLength);

            String v = bytesToString(val);
            if (v.equals(""))
                break;
            values.add(v);
            offset += val.length;
        }
        while (true);

        String[] result = new String[values.size()];
        Object[] temp = values.toArray();
        System.arraycopy(temp, 0, result, 0, temp.length);

        return result;
    }

    /**
     * Returns length of each character in bytes. Standard ASCII one byte length is 1.
     *
     * @return length of each character in bytes. Standard ASCII one byte length is 1.
     */
    public int getCharLength()
    {
        return charLength;
    }

    /**
     * Returns length of the string which starts at the specified position in the specified data buffer.
     *
     * @param dataBuffer current data aggregation buffer.
     * @param bufferOffset position in current data aggregation buffer.
     *
     * @return length of the string which starts at the specified position in the specified data buffer.
     */
    public abstract int getStrLen(DataBuffer dataBuffer, int bufferOffset);

    /**
     * Reports the size of the pointer to this buffer, not the size of the buffer.
     */
    public int getAlignedLength()
    {
        return getOrCreatePointer().getAlignedLength();
    }

    public Parameter asReturnValue()
    {
        return getOrCreatePointer();
    }

    private Pointer getOrCreatePointer()
    {
        if (pointer == null)
        {
            pointer = new Pointer(this);
        }
        return pointer;
    }

    public void pushData(DataBuffer dataBuffer, int bufferOffset, boolean isReturnValue)
    {
        // When the value is a return value, nothing is pushed. Otherwise a pointer to this buffer
        // is pushed in its place.
        if (!isReturnValue)
            getOrCreatePointer().push(dataBuffer, bufferOffset, false);
    }

    public void popData(DataBuffer dataBuffer, int bufferOffset, boolean dereferenceReturnValue)
    {
        // When dereferencing, the pop reads the string data into this parameter. Otherwise it
        // reads only the pointer.
        if (dereferenceReturnValue)
            super.pop(dataBuffer, bufferOffset, dereferenceReturnValue);
        else
            getOrCreatePointer().pop(dataBuffer, bufferOffset, false);
    }

    public void write(DataBuffer dataBuffer, int bufferOffset, boolean isCallbackArg)
    {
        int offset = getDataBufferOffset();
        int len;
        // Copies each string together with its terminator. The loop ends after copying the
        // zero-length string, so the end marker is copied as well.
        do
        {
            len = getStrLen(getDataBuffer(), offset);
            dataBuffer.writeByteArray(bufferOffset, getDataBuffer().readByteArray(offset, (len + 1) * charLength));
            bufferOffset += (len + 1) * charLength;
            offset += (len + 1) * charLength;
        }
        while (len > 0);
    }

    public void read(DataBuffer dataBuffer, int bufferOffset, boolean isCallbackArg)
    {
        int offset = getDataBufferOffset();
        int len;
        do
        {
            // The lengths come from the source buffer, so reading stops at the first empty string
            // found there.
            len = getStrLen(dataBuffer, bufferOffset);
            getDataBuffer().writeByteArray(offset, dataBuffer.readByteArray(bufferOffset, (len + 1) * charLength));
            bufferOffset += (len + 1) * charLength;
            offset += (len + 1) * charLength;
        }
        while (len > 0);
    }

    public String getDebugInfo()
    {
        return getClass().getName() + " value: " + String.valueOf(getValue()) + ", MaxLength: " +
            String.valueOf(getMaxLength());
    }

    public boolean equals(Object o)
    {
        if (o instanceof StringArrayParameter)
        {
            StringArrayParameter str = (StringArrayParameter)o;
            // Compares the decoded string lists, not the raw buffers. Two parameters with
            // different buffer sizes can therefore be equal.
            return Arrays.equals(getValue(), str.getValue());
        }
        else
            return super.equals(o);
    }

    public int hashCode()
    {
        String[] value = getValue();
        return value != null ? Arrays.hashCode(value) : 0;
    }

    /**
     * Converts string into the byte array.
     *
     * @param str the string to convert into array of bytes
     *
     * @return the array of bytes
     */
    public abstract byte[] stringToBytes(String str);

    /**
     * Converts byte array into the string
     *
     * @param bytes byte array to convert
     *
     * @return the string
     */
    public abstract String bytesToString(byte[] bytes);

    public int getLength()
    {
        return this.bufferLength;
    }

}
