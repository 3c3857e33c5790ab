/*
 * Inherits all behavior from LinuxX64PlatformSupport and only changes the native library names.
 */
package com.jniwrapper;

public class SunOs64PlatformConfig extends LinuxX64PlatformSupport
{
    public String getNativeLibraryName()
    {
        return "jniwrap_sunos64";
    }

    public String getFullNativeLibraryName()
    {
        return "libjniwrap_sunos64.so";
    }
}
