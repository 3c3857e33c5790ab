/*
 * Library search path whose directory list is produced by a ClassPathResolver and whose lookups
 * run through a LookupAction, both inside AccessController.doPrivileged. It also offers a
 * reflective search for a findLibrary(String) method and a direct route to the inherited lookup.
 */
package com.jniwrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.security.AccessController;

public class FindLibraryLoader extends LibrarySearchPath {
    public FindLibraryLoader(ClassLoader classLoader, final String searchPath, final String libraryName) {
        super(
                (String) AccessController.doPrivileged(
                        new ClassPathResolver(searchPath, classLoader, libraryName)));
    }

    public File findLibrary(final String libraryName) {
        return (File) AccessController.doPrivileged(new LookupAction(this, libraryName));
    }

    private static Method searchFindLibraryMethod(Class cls) throws NoSuchMethodException {
        // getDeclaredMethod sees private and protected methods but not inherited ones, so the loop
        // climbs the superclasses. Once it passes Object the class becomes null, and the search
        // ends with NoSuchMethodException.
        Class superClass = cls;

        while (superClass != null) {
            try {
                Class parameterTypes[] = { String.class };
                return superClass.getDeclaredMethod("findLibrary", parameterTypes);
            } catch (NoSuchMethodException e) {
                superClass = superClass.getSuperclass();
            }
        }

        throw new NoSuchMethodException("Can't find findLibrary method");
    }

    public static Method getFindLibraryMethod(Class clazz) throws NoSuchMethodException {
        return searchFindLibraryMethod(clazz);
    }

    /**
     * Runs the inherited library lookup of the given loader.
     */
    public static File superFindLibrary(FindLibraryLoader loader, String libraryName) {
        return loader.invokeSuperFindLibrary(libraryName);
    }

    /**
     * Calls LibrarySearchPath's findLibrary directly, bypassing the privileged override above.
     */
    private File invokeSuperFindLibrary(String libraryName) {
        return super.findLibrary(libraryName);
    }
}
