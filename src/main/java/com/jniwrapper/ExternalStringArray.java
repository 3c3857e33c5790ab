package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * This helper class allows to access to an array of strings allocated in the external memory.
 *
 */
public class ExternalStringArray
{
    /**
     * Strings are stored in the order they were read from memory.
     */
    private List strings = new ArrayList();

    public ExternalStringArray(Pointer.Void handle)
    {
        this(handle, PlatformContext.isUnicode() ? CharacterEncoding.Unicode : CharacterEncoding.ANSI);
    }

    public ExternalStringArray(Pointer.Void handle, CharacterEncoding encoding)
    {
        if (handle == null)
        {
            throw new IllegalArgumentException("The handle value must be not null.");
        }

        if (handle.isNull())
        {
            throw new IllegalArgumentException("The handle must be not null pointer.");
        }

        ExternalStringPointer ptr = new ExternalStringPointer(handle, encoding);
        String str;
        // Reads consecutive null-terminated strings packed end to end, and stops at the first
        // empty one. The handle must point at such a block.
        while ((str = ptr.readString()) != null && str.length() != 0)
        {
            strings.add(str);
            CharacterEncoding enc = ptr.getEncoding();
            if (enc.equals(CharacterEncoding.Unicode))
            {
                // Skips the characters plus the terminator. With 2-byte wide chars, "ab" advances
                // 6 bytes.
                ptr.setValue(ptr.getValue() + (str.length() + 1) * PlatformContext.getWideCharLength());
            }
            else
            {
                // Skips the string's bytes plus the terminator, so "ab" advances 3 bytes whatever the
                // decoded length.
                ptr.setValue(ptr.getValue() + (PlatformContext.strlen(ptr.getValue()) + 1));
            }
        }
    }

    /**
     * Returns strings.
     *
     * @return set of string elements as String
     */
    public String[] getStrings()
    {
        String[] result = new String[strings.size()];
        strings.toArray(result);
        return result;
    }

    /**
     * Returns specified string.
     *
     * @param index    string index
     *
     * @return string element as String
     */
    public String getElement(int index)
    {
        // Returns null, not an exception, for an index out of range.
        return ((index < strings.size()) && (index >= 0) ? (String)strings.get(index) : null);
    }

    /**
     * Returns strings count.
     *
     * @return strings count
     */
    public int countElements()
    {
        return strings.size();
    }
}
