package com.jniwrapper;

import java.io.UnsupportedEncodingException;

/**
 * This class represents pointer to the string located in external
 * (non-JVM) memory.
 */
public class ExternalStringPointer extends Pointer.Void
{
    /**
     * Character encoding.
     */
    private CharacterEncoding encoding;

    /**
     * Constructs ExternalStringPointer instance.
     */
    public ExternalStringPointer()
    {
        // With no encoding given, this constructor defaults to Unicode, while the Pointer.Void
        // constructor below defaults to ANSI.
        setEncoding(CharacterEncoding.Unicode);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param unicode if true then encoding == CharacterEncoding.Unicode; otherwise
     *                encoding == CharacterEncoding.ANSI.
     *
     * @see CharacterEncoding#Unicode
     * @see CharacterEncoding#ANSI
     */
    public ExternalStringPointer(boolean unicode)
    {
        this(unicode ? CharacterEncoding.Unicode : CharacterEncoding.ANSI);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param encoding the encoding of the string.
     *
     * @see CharacterEncoding
     */
    public ExternalStringPointer(CharacterEncoding encoding)
    {
        setEncoding(encoding);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param value handle value.
     *
     */
    public ExternalStringPointer(long value)
    {
        this();
        setValue(value);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param value     the handle value.
     * @param unicode   if true then encoding == CharacterEncoding.Unicode; otherwise
     *                  encoding == CharacterEncoding.ANSI.
     */
    public ExternalStringPointer(long value, boolean unicode)
    {
        this(value, unicode ? CharacterEncoding.Unicode : CharacterEncoding.ANSI);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param value      the handle value.
     * @param encoding   the encoding of the string.
     *
     * @see CharacterEncoding
     */
    public ExternalStringPointer(long value, CharacterEncoding encoding)
    {
        super(value);
        setEncoding(encoding);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param ptr      the pointer.
     * @param encoding the encoding of the string.
     *
     * @see CharacterEncoding
     */
    public ExternalStringPointer(Pointer.Void ptr, CharacterEncoding encoding)
    {
        super(ptr);
        setEncoding(encoding);
    }

    /**
     * Constructs ExternalStringPointer instance.
     *
     * @param ptr the pointer.
     */
    public ExternalStringPointer(Pointer.Void ptr)
    {
        // The default here is ANSI, unlike the no-argument constructor.
        this(ptr, CharacterEncoding.ANSI);
    }

    /**
     * Returns a string located in the external memory block.
     * The pointer must point to the external memory block containing null terminated string (in C style).
     * Returns string that read from the external memory block.
     * Throws IllegalStateException if the pointer is NULL.
     *
     * @return String located in the external memory block.
     */
    public String readString()
    {
        if (isNull())
        {
            throw new IllegalStateException("Handle to external string is null");
        }
        long hNativeString = getValue();
        CharacterEncoding encoding = getEncoding();

        // The length excludes the terminator. For Unicode it is the wcslen result times the wide
        // char size, so 3 chars at 2 bytes give 6.
        int byteLength = computeByteLength(hNativeString, encoding);

        byte[] data = DataBufferFactory.getInstance().createExternMemoryBuffer(hNativeString, byteLength)
                .readByteArray(0, byteLength);

        if (encoding.equals(CharacterEncoding.Unicode))
        {
            try
            {
                return new String(data, encoding.getCharsetName());
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
        else
        {
            // ANSI bytes are decoded with the JVM default charset, not a named one.
            return new String(data);
        }
    }

    private static int computeByteLength(long hNativeString, CharacterEncoding encoding)
    {
        if (encoding.equals(CharacterEncoding.Unicode))
        {
            return unicodeByteLength(hNativeString);
        }
        else
        {
            return ansiByteLength(hNativeString);
        }
    }

    private static int unicodeByteLength(long hNativeString)
    {
        return PlatformContext.wcslen(hNativeString) * PlatformContext.getWideCharLength();
    }

    private static int ansiByteLength(long hNativeString)
    {
        return PlatformContext.strlen(hNativeString);
    }

    public boolean isUnicodeString()
    {
        CharacterEncoding encoding = getEncoding();
        return encoding.equals(CharacterEncoding.Unicode);
    }

    public final void setEncoding(CharacterEncoding enc)
    {
        encoding = enc;
    }

    public final CharacterEncoding getEncoding()
    {
        return encoding;
    }
}
