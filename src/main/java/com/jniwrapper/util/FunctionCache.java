/*
 * Resolves native functions by name from one library and keeps each one found in a cache keyed by
 * name, so later calls skip the library lookup. The library is either given up front or built from
 * a name and loaded by getLibrary on first use. Variables are read straight from the library
 * without caching.
 */
package com.jniwrapper.util;

import com.jniwrapper.Function;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;

public class FunctionCache
{
    private SoftCache cache = new SoftCache();
    private String libraryName;
    private Library library;

    /**
     * Configures the function cache with the given library name.
     * The library is loaded automatically on the first access to the function.
     * @param libraryName the library name, which must not be empty or <code>null</code>
     */
    public FunctionCache(String libraryName)
    {
        if ((libraryName == null) || "".equals(libraryName))
        {
            throw new IllegalArgumentException("Library name must not be be emtpy or null.");
        }

        this.libraryName = libraryName;
    }

    /**
     * Configures the function cache with the given {@link Library} instance. The library instance must not be <code>null</code>.
     * The library getFunction() method will be used to lookup for required functions and caches all resolved {@link Function} instances for future use.
     * @param library the previously configured {@link Library} instance which must not be <code>null</code>
     */
    public FunctionCache(Library library)
    {
        if (library == null)
        {
            throw new NullPointerException();
        }

        this.library = library;
        // With a library given, the name stays null and getLibrary never reaches its name check.
        libraryName = null;
    }

    private Library getLibrary()
    {
        if (library == null)
        {
            if ((libraryName == null) || "".equals(libraryName))
            {
                throw new IllegalStateException("Library name is not configured.");
            }

            library = new Library(libraryName);
            // Loading happens once; later calls return the stored instance.
            library.load();
        }

        return library;
    }

    public Function getFunction(String name)
    {
        Function function = (Function)cache.get(name);
        if (function != null)
            return function;

        function = getLibrary().getFunction(name);
        // A null lookup result is not cached, so a missing function is looked up again on every
        // call.
        if (function != null)
        {
            cache.put(name, function);
        }

        return function;
    }

    public void getVariable(String name, Parameter output)
    {
        getLibrary().getVariable(name, output);
    }
}
