package com.jniwrapper;

public class FunctionHandle implements NativeResource
{
    private Library library;
    private long handle;

    public FunctionHandle(Library library, long handle)
    {
        this.library = library;
        this.handle = handle;
    }

    /**
     * Unloads only while the handle is nonzero and then clears both fields, so a second call does
     * nothing.
     */
    public void release()
    {
        if (handle != 0)
        {
            Function.unloadFunc(library.getLibID(), handle);
        }
        handle = 0;
        library = null;
    }
}
