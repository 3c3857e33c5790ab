/*
 * Fills a caller-supplied list with a NamedNativeLibrary for each library recorded in
 * ClassLoader's private nativeLibraries and systemNativeLibraries fields, read by reflection. As a
 * PrivilegedAction it can run through AccessController.doPrivileged around its setAccessible
 * calls.
 */
package com.jniwrapper;

import java.lang.reflect.Field;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Tries to collect information about native libraries loaded currently by using
 * certain hidden fields of Java libraries loader.
 *
 */
public final class NativeLibraryCollector implements PrivilegedAction {

    private final List libraries;

    public NativeLibraryCollector(List libraries) {
        this.libraries = libraries;
    }

    private void loadLibrariesFrom(String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Class clazz = ClassLoader.class;
        final Field f = clazz.getDeclaredField(fieldName);
        f.setAccessible(true);

        // The fields are read from the loader of Library; for a static field, Field.get ignores
        // this argument.
        ClassLoader loader = Library.class.getClassLoader();
        Vector libs = (Vector) f.get(loader);

        for (Enumeration e = libs.elements(); e.hasMoreElements();) {
            Object library = e.nextElement();

            Field f1 = library.getClass().getDeclaredField("name");
            f1.setAccessible(true);
            Object name = f1.get(library);

            f1 = library.getClass().getDeclaredField("handle");
            f1.setAccessible(true);
            Object handle = f1.get(library);

            // handle may be any Number and is converted with longValue.
            libraries.add(new NamedNativeLibrary(name.toString(), new LibraryHandle(((Number) handle).longValue())));
        }
    }

    public final Object run() {
        try {
            loadLibrariesFrom("nativeLibraries");
            loadLibrariesFrom("systemNativeLibraries");
        } catch(Exception e) {
            Library.getLogger().debug("Failed to load Java libraries info", e);
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
