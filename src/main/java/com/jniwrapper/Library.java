package com.jniwrapper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one native library by name, with loading deferred until a function or variable is
 * requested. Its static members manage the wrapper's own native code (NATIVE_CODE), which every
 * load path loads first.
 */
public class Library
{
    public static final String NATIVE_CODE = PlatformContext.getPlatformSupport().getNativeLibraryName();
    public static final String NATIVE_NAME = PlatformContext.getPlatformSupport().getFullNativeLibraryName();
    /**
     * Set only after a load succeeds, so a failed attempt can be retried. It is never cleared,
     * including by unloadNativeCode.
     */
    private static boolean nativeCodeLoaded = false;
    private String libraryName;
    private LibraryHandle libraryHandle;
    private static LibraryLoader defaultLibraryLoader = null;
    private LibraryLoader libraryLoader = null;
    // -1 means that no calling convention was specified
    private byte callingConvention = -1;
    private static Logger logger = LoggerFactory.getLogger(Library.class);
    private final Object lock = new Object();
    private static Library jniWrapperLibrary = null;

    private Library(String libraryName, LibraryHandle libraryHandle)
    {
        super();
        this.libraryName = libraryName;
        this.libraryHandle = libraryHandle;
    }

    /**
     * Finds the wrapper's own library among those the JVM has loaded, matching NATIVE_NAME as a
     * case-insensitive suffix. The result is cached only when a match is found; otherwise this
     * returns null and searches again on the next call.
     */
    public static Library getJNIWrapperLibrary()
    {
        if (jniWrapperLibrary == null)
        {
            ensureNativeCode();
            List jvmLibraries = getJVMLibraries();
            for (int i = 0; i < jvmLibraries.size(); i++)
            {
                Library library = (Library) jvmLibraries.get(i);
                String name = library.getName();
                if (name != null && name.toLowerCase().endsWith(NATIVE_NAME.toLowerCase()))
                {
                    jniWrapperLibrary = library;
                    break;
                }
            }
        }
        return jniWrapperLibrary;
    }

    /**
     * Runs the collector in a privileged block, so reading the JVM's loaded libraries is not
     * limited by the caller's permissions. Each call returns a new list.
     */
    public static List getJVMLibraries()
    {
        List libraryList = new LinkedList();
        AccessController.doPrivileged(new NativeLibraryCollector(libraryList));
        return libraryList;
    }

    /**
     * Creates a Library instance. Library specified by the <code>libraryName</code>
     * parameter is not loaded at the moment of creation of the Library instance. Loading
     * of the library is deferred until request of an appropriate Function from this
     * library.
     *
     * @param libraryName library name
     * @param callingConvention calling convention
     *
     * @see Function
     */
    public Library(String libraryName, byte callingConvention)
    {
        this(libraryName);
        // Only 0, 1 and 2 are accepted. The field default -1 marks "not specified" and cannot be
        // passed here.
        if (callingConvention != 0 &&
                callingConvention != 2 &&
                callingConvention != 1)
        {
            throw new IllegalArgumentException();
        }
        this.callingConvention = callingConvention;
    }

    /**
     * Creates a Library instance. Library specified by the <code>libraryName</code>
     * parameter is not loaded at the moment of creation of the Library instance. Loading
     * of the library is deferred until request of an appropriate Function from this
     * library.
     *
     * @param libraryName library name
     */
    public Library(String libraryName)
    {
        this.libraryName = libraryName;
        // Captures the default loader in effect at construction. getLibraryLoader returns it until
        // load(LibraryLoader) or load(ClassLoader) replaces it.
        this.libraryLoader = getDefaultLibraryLoader();
    }

    /**
     * Uses reflection to remove the wrapper's native library from the private records of
     * java.lang.ClassLoader. Returns the name of the unloaded entry, or null if no entry matched or
     * native code was never loaded. Any failure is logged at debug level and swallowed.
     */
    public static String unloadNativeCode()
    {
        String name = null;
        if (nativeCodeLoaded)
        {
            // Unload is invoked this many times. On Windows this is the module usage count;
            // elsewhere it is 1. A count of 0 means no unload calls, but the records are still
            // removed.
            long newUsageCount = getLibraryUsageCount();

            try
            {
                // discard from java class loader
                ClassLoader loader = NativeResourceCollector.class.getClassLoader();
                Class loaderClass = loader.getClass();
                // The private fields are declared on java.lang.ClassLoader itself, not on its
                // subclasses.
                while (!loaderClass.getName().equals("java.lang.ClassLoader"))
                {
                    loaderClass = loaderClass.getSuperclass();
                }

                String loaderClassName = loaderClass.getName();
                // If these private fields are absent, getDeclaredField throws and the whole unload
                // falls into the outer catch.
                Field nativeLibrariesField = loaderClass.getDeclaredField("nativeLibraries");
                nativeLibrariesField.setAccessible(true);
                Vector nativeLibrariesList = (Vector) nativeLibrariesField.get(loader);

                Field loadedLibraryNamesField = loaderClass.getDeclaredField("loadedLibraryNames");
                loadedLibraryNamesField.setAccessible(true);
                Vector loadedLibraryNamesList = (Vector) loadedLibraryNamesField.get(loader);

                Class nativeLibraryClass = null;
                Class[] classes = loaderClass.getDeclaredClasses();
                for (int i = 0; i < classes.length; i++)
                {
                    Class innerClass = classes[i];
                    String className = innerClass.getName();
                    // Matches by substring; if several inner classes match, the last one wins.
                    if (className.indexOf("NativeLibrary") != -1)
                    {
                        nativeLibraryClass = innerClass;
                    }
                }

                if (nativeLibraryClass == null)
                {
                    throw new MissingResourceException("Failed to load subclass",
                            loaderClassName, "NativeLibrary");
                }

                // find the unload method

                boolean additionalParams = false;
                Method unloadMethod = null;
                // Handles two unload signatures; additionalParams records which one was found. If
                // neither exists, the exception reaches the outer catch.
                try
                {
                    unloadMethod = nativeLibraryClass.getDeclaredMethod("unload", null);
                }
                catch (Exception ignore)
                {
                    // fall back to the unload(String, boolean) form
                    Class[] paramTypes = new Class[] {String.class, boolean.class};
                    unloadMethod = nativeLibraryClass.getDeclaredMethod("unload", paramTypes);
                    additionalParams = true;
                }
                unloadMethod.setAccessible(true);

                // get name, to compare with library name
                Field nameField = nativeLibraryClass.getDeclaredField("name");
                nameField.setAccessible(true);

                // find our library
                Object nativeLibraryEntry = null;
                for (Iterator it = nativeLibrariesList.iterator();  it.hasNext();)
                {
                    nativeLibraryEntry = it.next();
                    name = (String) nameField.get(nativeLibraryEntry);
                    // Skips entries whose name does not contain NATIVE_CODE.
                    if (name.indexOf(Library.NATIVE_CODE) == -1)
                    {
                        nativeLibraryEntry = null;
                        name = null;
                        continue;
                    }
                    for (int i = 0; i < newUsageCount; i++)
                    {
                        if (additionalParams)
                        {
                            unloadMethod.invoke(
                                    nativeLibraryEntry,
                                    new Object[] {new String(name), Boolean.FALSE});
                        }
                        else
                        {
                            unloadMethod.invoke(nativeLibraryEntry, null);
                        }
                    }
                    // Only the first matching entry is unloaded.
                    break; // from inner for cycle
                }

                // remove library records
                nativeLibrariesList.remove(nativeLibraryEntry);
                // Removes the name so the JVM does not reject a later load of the same library as
                // already loaded.
                loadedLibraryNamesList.remove(name);
            }
            catch (Exception ex)
            {
                logger.debug("Failed to unload native library", ex);
            }
        }
        return name;
    }

    /**
     * On Windows, walks the module snapshot of the current process to find NATIVE_NAME and returns
     * its usage count. Returns 1 off Windows or when the process id is 0. Returns 0 when the
     * snapshot fails, the module is not found, or anything throws.
     */
    private static long getLibraryUsageCount()
    {
        // skip if not on windows
        if (!PlatformContext.isWindows())
        {
            return 1;
        }

        long usageCount = 0;
        try
        {
            // load library
            Library library = new Library("kernel32.dll");
            // Goes through load(), which loads the wrapper's native code first.
            library.load();

            // get functions
            Function getCurrentProcessId = library.getFunction("GetCurrentProcessId");
            Function createToolhelp32Snapshot = library.getFunction("CreateToolhelp32Snapshot");
            Function module32FirstW = library.getFunction("Module32FirstW");
            Function module32NextW = library.getFunction("Module32NextW");
            Function closeHandle = library.getFunction("CloseHandle");

            // get current process id
            UInt32 currentProcessID = new UInt32();
            getCurrentProcessId.invoke(currentProcessID);
            // A process id of 0 is treated as a failed query, and the count falls back to 1.
            if (currentProcessID.getValue() == 0)
            {
                return 1;
            }

            // get snapshot handle (8 is TH32CS_SNAPMODULE)
            Pointer.Void hSnapshot = new Pointer.Void();
            createToolhelp32Snapshot.invoke(hSnapshot,
                    new UInt32(8L),
                    currentProcessID);
            // A zero handle means the snapshot failed; the count stays 0 and there is nothing to
            // close.
            if (hSnapshot.getValue() != 0)
            {
                // get modules
                UInt32 result = new UInt32();
                ModuleEntry currentModule = new ModuleEntry();
                // The native call fills currentModule through the pointer. The same structure is
                // reused for every Module32NextW call.
                module32FirstW.invoke(result, hSnapshot, new Pointer(currentModule));

                if (result.getValue() != 0)
                {
                    do
                    {
                        if (currentModule.getExePath().toLowerCase().endsWith(
                                Library.NATIVE_NAME.toLowerCase()))
                        {
                            usageCount = currentModule.getProcessUsageCount();
                            break;
                        }
                        module32NextW.invoke(result, hSnapshot, new Pointer(currentModule));
                    }
                    while (result.getValue() != 0);
                }
                // close snapshot
                closeHandle.invoke(null, hSnapshot);
            }
        }
        catch (Exception e)
        {
            // skip exception
        }
        return usageCount;
    }

    /**
     * Loads the required native code library using the given loader.
     */
    public static void loadNativeCode(LibraryLoader loader)
    {
        if (nativeCodeLoaded)
        {
            return;
        }
        try
        {
            // LibraryVersionMismatchException is also rethrown as UnsatisfiedLinkError, with the
            // cause dropped. In both cases the flag stays false.
            loader.loadLibrary(NATIVE_CODE);
            nativeCodeLoaded = true;
        }
        catch (LibraryVersionMismatchException mismatch)
        {
            throw new UnsatisfiedLinkError("The native JNIWrapper library (" + NATIVE_NAME +
                    ") found is not compatible with the current JNIWrapper version");
        }
        catch (UnsatisfiedLinkError nativeLibraryLoadingError)
        {
            throw new UnsatisfiedLinkError("Cannot load native JNIWrapper library (" +
                    NATIVE_NAME + ").");
        }
    }

    /**
     * Loads the native code from an absolute path. On failure the UnsatisfiedLinkError propagates
     * and the flag stays false.
     */
    public static void loadNativeCode(String libraryName)
    {
        if (nativeCodeLoaded)
        {
            return;
        }

        System.load(libraryName);
        nativeCodeLoaded = true;
    }

    public static void loadNativeCode()
    {
        loadNativeCode(getDefaultLibraryLoader());
    }

    /**
     * Loads the wrapper's native code through the default loader unless it is already loaded.
     */
    public static void ensureNativeCode()
    {
        if (!nativeCodeLoaded)
        {
            loadNativeCode();
        }
    }

    /**
     * Loads the library into memory. Ensures that native code is loaded as well.
     * Does nothing if the library is already loaded.
     */
    public void load()
    {
        ensureNativeCode();
        if (!isLoaded())
        {
            synchronized (lock)
            {
                if (isLoaded())
                {
                    return;
                }
                // Uses the default loader, not this instance's loader. If nothing is found or the
                // file is missing, the bare name is passed on for the native loader to resolve.
                File locatedLibrary = getDefaultLibraryLoader().findLibrary(libraryName);
                if (locatedLibrary != null && locatedLibrary.exists())
                {
                    loadFromPath(locatedLibrary.getAbsolutePath());
                }
                else
                {
                    loadFromPath(libraryName);
                }
            }
        }
    }

    /**
     * Encodes the path as NUL-terminated bytes: UTF-8 off Windows, UTF-16LE with two fixed leading
     * bytes on Unicode Windows, and the default charset otherwise. For "a" the UTF-8 result is
     * {0x61,0}; the Unicode Windows result is {254,255,0x61,0,0,0}.
     */
    private void loadFromPath(String path)
    {
        byte[] bytes;
        try
        {
            if (!PlatformContext.isWindows())
            {
                bytes = (path + '\000').getBytes("UTF8");
            }
            else
            {
                if (PlatformContext.isUnicode())
                {
                    byte[] bytespec = (path + '\000').getBytes("UTF_16LE");
                    // The two extra bytes hold the prefix. The '\000' already encodes as two zero
                    // bytes, which gives a full wide terminator.
                    bytes = new byte[bytespec.length + 2];
                    bytes[0] = (byte) 254;
                    bytes[1] = (byte) 255;
                    System.arraycopy(bytespec, 0, bytes, 2, bytespec.length);
                }
                else
                {
                    bytes = (path + '\000').getBytes();
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // Falls back to the platform default charset if the named charset is unavailable.
            bytes = (path + '\000').getBytes();
        }
        long handle = loadLibrary(bytes);
        // Replaces any earlier handle. The new handle is registered with the collector under this
        // Library as owner.
        libraryHandle = new LibraryHandle(handle);
        NativeResourceCollector.getInstance().addNativeResource(this, libraryHandle);
    }

    /**
     * Loads the library into memory using the pathname specified. Ensures that
     * native code is loaded as well.
     *
     * @param path a path to the directory which has to contain the native library.
     *
     * @see Library#load(com.jniwrapper.LibraryLoader)
     * @see Library#load(java.lang.ClassLoader)
     */
    public void load(File path)
    {
        ensureNativeCode();
        if (!isLoaded())
        {
            // path is a directory; libraryName is appended to it as the file name.
            File file = new File(path, libraryName);
            loadFromPath(file.getAbsolutePath());
        }
    }

    /**
     * Tries to load the library into memory by one of the approaches specified by the
     * LibraryLoader interface.
     *
     * @param loader an instance of LibraryLoader
     *
     * @see LibraryLoader
     * @see Library#load(java.lang.ClassLoader)
     * @see Library#load(java.io.File)
     */
    public void load(LibraryLoader loader)
    {
        ensureNativeCode();
        if (!isLoaded())
        {
            // The loader is recorded before the lookup, so it stays set even when the library is
            // not found.
            this.libraryLoader = loader;
            File file = loader.findLibrary(libraryName);
            if (file == null)
            {
                throw new LibraryNotFoundException(libraryName);
            }
            loadFromPath(file.getAbsolutePath());
        }
    }

    /**
     * Tries to load the library into memory by one of the approaches specified by the
     * LibraryLoader interface.
     *
     * @param classLoader a class loader used to locate this library
     *
     * @see LibraryLoader
     * @see Library#load(java.io.File)
     * @see Library#load(LibraryLoader)
     */
    public void load(ClassLoader classLoader)
    {
        ensureNativeCode();
        if (!isLoaded())
        {
            // Searches the given class loader and java.library.path.
            libraryLoader = new DefaultLibraryLoader(classLoader,
                    System.getProperty("java.library.path"), libraryName);
            File file = libraryLoader.findLibrary(libraryName);
            if (file == null)
            {
                throw new LibraryNotFoundException(libraryName);
            }
            loadFromPath(file.getAbsolutePath());
        }
    }

    /**
     * Unloads the library from memory.
     */
    public void unload()
    {
        // Requires an earlier load; libraryHandle is null before that.
        synchronized (lock)
        {
            libraryHandle.unload();
        }
    }

    /**
     * Checks if the library is loaded in memory.
     *
     * @return true if this library is loaded, false otherwise
     */
    public boolean isLoaded()
    {
        synchronized (lock)
        {
            return libraryHandle == null ? false : libraryHandle.isLoaded();
        }
    }

    /**
     * Returns the name of the library
     *
     * @return library name
     */
    public String getName()
    {
        return libraryName;
    }

    /**
     * Returns the native handle of the library.
     *
     * @return native library handle
     */
    public long getLibID()
    {
        // Requires an earlier load; libraryHandle is null before that.
        return libraryHandle.getLibID();
    }

    /**
     * Gets a function object for calling a remote native function.
     *
     * @see Function
     *
     * @param functionName a name of the function
     * @param parameterTypes an array of classes representing types of parameters
     * of this function; not used when creating the function object
     *
     * @return function object for calling the remote function
     *
     */
    public Function getFunction(String functionName, Class[] parameterTypes)
    {
        // parameterTypes is ignored. The library is loaded lazily here, and -1 leaves the
        // Function's own calling convention unchanged.
        if (!isLoaded())
        {
            load();
        }
        Function function = new Function(this, functionName);
        if (callingConvention != -1)
        {
            function.setCallingConvention(callingConvention);
        }
        return function;
    }

    /**
     * Gets a function object for calling a remote native function. The function
     * object returned by this method does not define types of parameters.
     *
     * @param functionName a name of the function
     *
     * @return function object for calling the remote function
     *
     * @see Function
     */
    public Function getFunction(String functionName)
    {
        return getFunction(functionName, null);
    }

    /**
     * Obtains a global variable of the library defined by its name. This method
     * links the parameter with the memory of the remote global variable.
     *
     * @param variableName a name of the global variable
     * @param parameter an instance of a parameter to be linked with a variable
     */
    public void getVariable(String variableName, Parameter parameter)
    {
        if (!isLoaded())
        {
            load();
        }
        // Resolves the variable by name in the loaded library and rebinds parameter to that
        // memory. A LibraryReference to this library is registered with parameter as owner.
        long variableHandle = getVariableHandle(getLibID(), variableName);
        Pointer pointer = new Pointer(parameter);
        Pointer.Void voidPointer = new Pointer.Void(variableHandle);
        voidPointer.castTo(pointer);
        NativeResourceCollector.getInstance().
                addNativeResource(parameter,
                new LibraryReference(this));
    }

    public LibraryLoader getLibraryLoader()
    {
        return libraryLoader;
    }

    /**
     * Lazily initialized and not synchronized.
     */
    public static LibraryLoader getDefaultLibraryLoader()
    {
        if (defaultLibraryLoader == null)
        {
            defaultLibraryLoader = DefaultLibraryLoader.getInstance();
        }
        return defaultLibraryLoader;
    }

    /**
     * Passing null makes the next getDefaultLibraryLoader call fall back to
     * DefaultLibraryLoader.getInstance().
     */
    public static void setDefaultLibraryLoader(LibraryLoader loader)
    {
        defaultLibraryLoader = loader;
    }

    private static native long loadLibrary(byte[] path);

    private static native void freeLibrary(long libID);

    private static native long getVariableHandle(long libID, String varName);

    // accessors used by the helper classes of this package
    public Library(String libraryName, LibraryHandle libraryHandle, NativeLibraryCollector collector)
    {
        this(libraryName, libraryHandle);
    }

    public static Logger getLogger()
    {
        return logger;
    }

    public static void releaseLibrary(long libID)
    {
        freeLibrary(libID);
    }
}
