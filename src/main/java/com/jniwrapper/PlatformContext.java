/*
 * Works out the host operating system and CPU architecture from the os.name and os.arch system
 * properties when the class loads, and picks one PlatformAdapter for that pair. Native sizes,
 * endianness, alignments and the calling convention are not read at load time. The first getter
 * that needs any of them calls ensureInitialized, which loads the native code, fetches every value
 * into static fields and then sets the initialized flag. The class also rounds parameter lengths
 * up to the native parameter alignment and answers Mac OS version questions from os.version
 * without any native call.
 */
package com.jniwrapper;

import java.util.StringTokenizer;

/**
 * This class is intended for providing
 * platform-depended constants (such as length of pointer type for example).
 */
public final class PlatformContext
{
    /**
     * Becomes true only after ensureInitialized has filled every cached value below; each lazy
     * getter tests it first.
     */
    private static boolean initialized;

    private static int boolLength;
    private static int wideCharLength;
    private static int pointerLength;
    /**
     * -1 means the aligned pointer length has not been computed yet; getAlignedPointerLength fills
     * it on first use.
     */
    private static int alignedPointerLength = -1;
    private static int shortLength;
    private static int intLength;
    private static int longLength;
    private static int floatLength;
    private static int doubleLength;
    private static int longDoubleLength;
    private static boolean littleEndian;
    private static short parameterAlignment;
    private static short defaultStructureAlignment;
    private static byte defaultCallingConvention;
    /**
     * Derived from os.name rather than from native code, but still filled in ensureInitialized
     * along with the native values.
     */
    private static boolean unicode;

    private static boolean windows;
    private static boolean linux;
    private static boolean macOs;
    private static boolean sunOs;
    private static boolean aix;

    private static boolean x32;
    private static boolean x64;
    private static boolean ppc;
    private static boolean ppc64;
    private static boolean sparc;
    private static boolean sparc64;

    private static PlatformAdapter platformSupport;

    static
    {
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");

        // Windows and Mac match by prefix, so names such as "Windows 10" or "Mac OS X" count; the
        // others need an exact name.
        windows = osName.startsWith("Windows");
        linux = osName.equals("Linux");
        macOs = osName.startsWith("Mac");
        sunOs = osName.equals("SunOS");
        aix = osName.equals("AIX");

        // Any arch ending in "86" counts as 32-bit, e.g. "x86" or "i386"; "x86_64" ends in "64"
        // and sets only x64. ppc is a prefix test, so "ppc64" sets both ppc and ppc64.
        x32 = osArch.endsWith("86");
        x64 = osArch.equals("amd64") || osArch.equals("x86_64");
        ppc = osArch.startsWith("ppc");
        ppc64 = osArch.equals("ppc64");
        sparc = osArch.equals("sparc");
        sparc64 = osArch.equals("sparcv9");

        // Every branch ends in an assignment, with DefaultNativeSupport for any pair not listed,
        // so platformSupport is set for every OS and arch.
        if (isMacOS())
        {
            if (isPPC())
            {
                platformSupport = new MacPlatformAdapter();
            }
            else if (isX64())
            {
                platformSupport = new MacX64PlatformSupport();
            }
            else
            {
                platformSupport = new DefaultNativeSupport();
            }
        }
        else if (isWindows())
        {
            if (isX64())
            {
                platformSupport = new Win64PlatformAdapter();
            }
            else
            {
                platformSupport = new DefaultNativeSupport();
            }
        }
        else if (isLinux())
        {
            if (isX64())
            {
                platformSupport = new LinuxX64PlatformSupport();
            }
            else if (isPPC64())
            {
                platformSupport = new Ppc64PlatformConfig();
            }
            else if (isPPC())
            {
                platformSupport = new PpcPlatformConfig();
            }
            else
            {
                platformSupport = new DefaultNativeSupport();
            }
        }
        else if (isSunOS())
        {
            // "sparc" and "sparcv9" are exact matches, so at most one of these two branches
            // applies.
            if (isSparc())
            {
                platformSupport = new SunOSSparcPlatformSupport();
            }
            else if (isSparc64())
            {
                platformSupport = new SunOSSparc64PlatformSupport();
            }
            else if (isX64())
            {
                platformSupport = new SunOs64PlatformConfig();
            }
            else
            {
                platformSupport = new DefaultNativeSupport();
            }
        }
        else if (isAIX())
        {
            // isPPC is a prefix test, so this branch takes both "ppc" and "ppc64" on AIX.
            if (isPPC())
            {
                platformSupport = new AixPpcPlatform();
            }
            else
            {
                platformSupport = new DefaultNativeSupport();
            }
        }
        else
        {
            platformSupport = new DefaultNativeSupport();
        }
    }

    public static boolean isWindows()
    {
        return windows;
    }

    public static boolean isLinux()
    {
        return linux;
    }

    public static boolean isMacOS()
    {
        return macOs;
    }

    public static boolean isSunOS()
    {
        return sunOs;
    }

    public static boolean isAIX()
    {
        return aix;
    }

    public static boolean isX32()
    {
        return x32;
    }

    public static boolean isX64()
    {
        return x64;
    }

    public static boolean isPPC()
    {
        return ppc;
    }

    public static boolean isPPC64()
    {
        return ppc64;
    }

    public static boolean isSparc()
    {
        return sparc;
    }

    public static boolean isSparc64()
    {
        return sparc64;
    }

    /**
     * Chosen once at class load; reading it never loads native code.
     */
    public static PlatformAdapter getPlatformSupport()
    {
        return platformSupport;
    }

    private PlatformContext()
    {
    }

    public static int getCharLength()
    {
        // A fixed size of 1, returned without native code.
        return 1;
    }

    public static int getWideCharLength()
    {
        // The first call of any lazy getter fills all cached values at once, not just this one.
        if (!initialized)
        {
            ensureInitialized();
        }
        return wideCharLength;
    }

    /**
     * Each native doGet method is called only from ensureInitialized, after the native code has
     * been made available.
     */
    private static native int doGetWideCharLength();

    public static int getBoolLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return boolLength;
    }

    private static native int doGetBoolLength();

    public static int getPointerLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return pointerLength;
    }

    private static native int doGetPointerLength();

    public static int getShortLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return shortLength;
    }

    private static native int doGetShortLength();

    public static int getIntLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return intLength;
    }

    private static native int doGetIntLength();

    public static int getLongLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return longLength;
    }

    private static native int doGetLongLength();

    public static int getFloatLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return floatLength;
    }

    private static native int doGetFloatLength();

    public static int getDoubleLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return doubleLength;
    }

    private static native int doGetDoubleLength();

    public static int getLongDoubleLength()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return longDoubleLength;
    }

    private static native int doGetLongDoubleLength();

    public static boolean isLittleEndian()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return littleEndian;
    }

    private static native boolean doIsLittleEndian();

    public static short getParameterAlignment()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return parameterAlignment;
    }

    private static native short doGetParameterAlignment();

    public static short getDefaultStructureAlignment()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return defaultStructureAlignment;
    }

    private static native short doGetDefaultStructureAlignment();

    /**
     * Get the calling convention for platform's host ABI
     * @return calling convention code
     */
    public static byte getDefaultCallingConvention()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return defaultCallingConvention;
    }

    private static native byte doGetDefaultCallingConvention();

    /**
     * Unlike the getters above, these static natives do not call ensureInitialized themselves.
     */
    public static native byte[] convertDoubleToCFloat(double value);

    public static native double convertCFloatToDouble(byte[] raw);

    public static native byte[] convertDoubleToCDouble(double value);

    public static native double convertCDoubleToDouble(byte[] raw);

    public static native byte[] convertDoubleToCLongDouble(double value);

    public static native double convertCLongDoubleToDouble(byte[] raw);


    /**
     * Both take a raw native address as a long.
     */
    public static native int strlen(long ptr);

    public static native int wcslen(long ptr);

    private static void ensureInitialized()
    {
        if (!initialized)
        {
            // This must come first, since every value fetched below comes from a native method.
            Library.ensureNativeCode();

            boolLength = doGetBoolLength();
            wideCharLength = doGetWideCharLength();
            pointerLength = doGetPointerLength();
            shortLength = doGetShortLength();
            intLength = doGetIntLength();
            longLength = doGetLongLength();
            floatLength = doGetFloatLength();
            doubleLength = doGetDoubleLength();
            longDoubleLength = doGetLongDoubleLength();

            littleEndian = doIsLittleEndian();
            parameterAlignment = doGetParameterAlignment();
            defaultStructureAlignment = doGetDefaultStructureAlignment();
            defaultCallingConvention = doGetDefaultCallingConvention();

            // Fetched here along with the native values, so isUnicode follows the same one-time
            // path as the other getters.
            unicode = isUnicodeSupported();

            // Set last, so a getter that finds the flag true also finds every field above already
            // filled.
            initialized = true;
        }
    }

    private static boolean isUnicodeSupported()
    {
        String osName;
        // False only for Windows names ending in "95", "98" or, ignoring case, "me": "Windows 98"
        // gives false, while "Windows XP" and "Linux" give true.
        boolean isUnicodeSupported =
            (osName = System.getProperties().getProperty("os.name")).startsWith("Windows")
            && (osName.endsWith("95")
            || osName.endsWith("98")
            || osName.toLowerCase().endsWith("me")) ? false : true;
        return isUnicodeSupported;
    }

    public static boolean isUnicode()
    {
        if (!initialized)
        {
            ensureInitialized();
        }
        return unicode;
    }

    public static int getAlignedPointerLength()
    {
        // Computed once from the pointer length and the parameter alignment; e.g. a 4-byte pointer
        // with 8-byte alignment gives 8.
        if (alignedPointerLength == -1)
        {
            alignedPointerLength = getAlignedParameterLength(getPointerLength());
        }
        return alignedPointerLength;
    }

    public static int getAlignedParameterLength(int length)
    {
        if (!initialized)
        {
            ensureInitialized();
        }

        // round up to the next multiple of the parameter alignment
        int h;
        // The expression adds alignment minus one, then drops the remainder. With alignment 4:
        // length 5 gives h = 8 and 8 - 0 = 8; length 8 gives h = 11 and 11 - 3 = 8; length 0 gives
        // h = 3 and 0. parameterAlignment must be positive, since % by zero throws
        // ArithmeticException.
        length = (h = length + (parameterAlignment - 1)) - h % parameterAlignment;
        return length;
    }

    public static int getAlignedParameterLength(Parameter parameter)
    {
        // Rounds the parameter's own reported length, so the result matches the int overload for
        // the same length.
        return getAlignedParameterLength(parameter.getLength());
    }

    public static boolean isTiger()
    {
        // Each release check needs macOS and then only a prefix match on os.version; e.g.
        // "10.4.11" makes isTiger true.
        String osVer = System.getProperty("os.version");
        if (isMacOS() && osVer.startsWith("10.4"))
        {
            return true;
        }

        return false;
    }

    public static boolean isLeopard()
    {
        // "10.5.8" gives true here; no native code is involved.
        String osVer = System.getProperty("os.version");
        if (isMacOS() && osVer.startsWith("10.5"))
        {
            return true;
        }

        return false;
    }

    public static boolean isSnowLeopard()
    {
        String osVer = System.getProperty("os.version");
        if (isMacOS() && osVer.startsWith("10.6"))
        {
            return true;
        }

        return false;
    }


    public static boolean isLion()
    {
        String osVer = System.getProperty("os.version");
        if (isMacOS() && osVer.startsWith("10.7"))
        {
            return true;
        }

        return false;
    }


    public static boolean isMountainLion()
    {
        // Same prefix rule as the checks above, for "10.8".
        String osVer = System.getProperty("os.version");
        if (isMacOS() && osVer.startsWith("10.8"))
        {
            return true;
        }

        return false;
    }

    /**
     * True for major version 10 with minor 5 to 8. "10.6.8" gives true; "10.4", "10.9" and "11.6"
     * give false.
     */
    public static boolean isMacNewerThanTigerButOlderThanMavericks()
    {
        // Stays false unless both the macOS test and the version range below pass.
        boolean isMacNewerThanTiger = false;
        if (isMacOS())
        {
            int majorVersion = getMacMajorVersion();
            // The minor version is parsed only for major 10, so a version with a single token such
            // as "11" never reaches getMacMinorVersion.
            if (majorVersion == 10)
            {
                int minorversion = getMacMinorVersion();
                // Minor 5 to 8 inclusive: 4 and 9 both fail the strict comparisons.
                if ((minorversion > 4) && (minorversion < 9))
                {
                    isMacNewerThanTiger = true;
                }
            }
        }
        return isMacNewerThanTiger;
    }

    private static int getMacMinorVersion()
    {
        String osVer = System.getProperty("os.version");
        // The first token is skipped and the second parsed; "10.6.8" gives 6. A version with one
        // token makes nextToken throw NoSuchElementException, and a non-numeric token makes
        // parseInt throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(osVer, ".");
        st.nextToken();
        String minorVersion = st.nextToken();
        return Integer.parseInt(minorVersion);
    }

    private static int getMacMajorVersion()
    {
        String osVer = System.getProperty("os.version");
        StringTokenizer st = new StringTokenizer(osVer, ".");
        // Only the first dot-separated token is parsed: "10.6.8" gives 10 and "11.6" gives 11.
        String majorVersion = st.nextToken();
        return Integer.parseInt(majorVersion);
    }

}
