package com.jniwrapper;

/**
 * A library the JVM has already loaded, known by its file name and handle.
 */
public class NamedNativeLibrary extends Library
{
    public NamedNativeLibrary(String name, LibraryHandle handle)
    {
        super(name, handle, null);
    }
}
