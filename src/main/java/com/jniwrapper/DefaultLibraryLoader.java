package com.jniwrapper;

import com.jniwrapper.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of the {@link LibraryLoader} interface.
 * It is used to find native libraries in compiled JAR (native library
 * is packed in JAR) or using file system (native library exist
 * only at file system).
 *
 */
public class DefaultLibraryLoader implements LibraryLoader
{
    private static final Logger logger = LoggerFactory.getLogger(DefaultLibraryLoader.class);

    /** Instance of this class */
    private static DefaultLibraryLoader instance = null;
    /** Registry of paths that used for searching of the library */
    private LibrarySearchPath pathRegistry;
    /** Extension of library for current operation system */
    private static String libraryExtension = null;

    /**
     * Folder that be used as tmp directory when native library
     * will be extracted into file system
     */
    private String tempFolder;

    public static final String JAVA_LIBRARY_PATH = "java.library.path";

    /** Java Virtual Machine version */
    private static int javaVersion = 0;
    static {
        String jvm_version = System.getProperty("java.runtime.version");
        if (jvm_version != null) {
            try {
                // A value starting "1.7" gives 7, and "17.0.2+8" gives 17. If parsing throws, it is
                // caught below, and javaVersion stays 0, which turns off every "javaVersion >= 7"
                // branch.
                javaVersion = Integer.parseInt(jvm_version.startsWith("1.") ? jvm_version.substring(2, 3) : jvm_version.split("\\D")[0]);
                logger.debug("JAVA_VERSION = " + javaVersion);
                // On Mac OS with Java 7 or later, "." is put in front of java.library.path, so the
                // current directory is searched before the existing entries.
                if (javaVersion >= 7 && PlatformContext.isMacOS()) {
                    String oldLibraryPath = System.getProperty(JAVA_LIBRARY_PATH);
                    System.setProperty(JAVA_LIBRARY_PATH, ".:" + oldLibraryPath);
                }
            } catch (Exception e) {
                logger.debug("Failed to get Java version", e);
            }
        } else {
            logger.debug("Could not get Java version property");
        }
    }

    /**
     * Private constructor.
     * Singleton pattern is used for this class
     */
    private DefaultLibraryLoader()
    {
        // The class loader of this class and the current java.library.path seed the search registry.
        this(DefaultLibraryLoader.class.getClassLoader(), System
            .getProperty(JAVA_LIBRARY_PATH), Library.NATIVE_CODE);
    }

    /**
     * Construct an instance of the DefaultLibraryLoader passing {@link ClassLoader}
     * to prepare value of paths to search.
     *
     * @param classLoader   ClassLoader whose URLs will be used as paths
     * @param paths         paths to search (in addition to URLs of the ClassLoader)
     */
    public DefaultLibraryLoader(ClassLoader classLoader, String paths, String libraryName) {
        // The registry is built before the temp folder name, but they do not depend on each other;
        // a failure in naming never stops construction.
        pathRegistry = new FindLibraryLoader(classLoader, paths, libraryName);
        generateTmpFolderName();
    }

    /**
     * Generates tmp folder name.
     */
    private void generateTmpFolderName()
    {
        try
        {
            logger.debug("DefaultLibraryLoader.generateTmpFolderName");
            // For a JAR this is the archive URL; for a classes directory it ends with "/". Both
            // getBundleVersion and getJarName rely on that difference.
            String classContainer = (getClass().getProtectionDomain().getCodeSource()).getLocation().toString();

            logger.debug("classContainer = " + classContainer);

            String bundleVersion = getBundleVersion(classContainer);

            logger.debug("bundleVersion = " + bundleVersion);

            String jarName = getJarName(classContainer);

            logger.debug("jarName = " + jarName);

            // Generate temp folder for actual library
            String temp_dir = System.getProperty("JNIWrapper.extract.path");

            if (temp_dir == null) {
                temp_dir = getSystemTempFolder();
            }

            logger.debug("systemTempFolder = " + temp_dir);

            boolean isPathEndWithSeparator = temp_dir.endsWith(File.separator);

            StringBuffer buf = new StringBuffer();

            buf.append(temp_dir);
            if (!isPathEndWithSeparator) {
                buf.append(File.separator);
            }

            // An empty jar name, which comes from a directory container ending in "/", falls back
            // to a fixed prefix.
            if (jarName.length() != 0)
                buf.append(jarName);
            else
                buf.append("JNIWrapper");

            // The result is <temp>/<jarName>.Build.<version><id>. For example, temp "/tmp", jar
            // "x" and no manifest version give "/tmp/x.Build.Unknown" followed by the id.
            buf.append(".Build.").append(bundleVersion);
            Object id;

            // The random or time-based id gives each loader instance its own folder, so concurrent
            // processes do not share extracted files.
            try {
                // UUID is looked up by reflection; falls back to a hash and time based id if unavailable
                Class cls = Class.forName("java.util.UUID");
                Method randomUUIDMethod = cls.getMethod("randomUUID", new Class[0]);
                id = randomUUIDMethod.invoke(null, new Object[0]);
            } catch (Exception e) {
                int hashCode = getClass().getClassLoader().hashCode();
                StringBuffer b = new StringBuffer();
                b.append(hashCode);
                b.append(System.currentTimeMillis());
                id = b.toString();
            }

            buf.append(id);

            // A trailing separator is kept only if the base temp path had one, so the result
            // matches the caller's style.
            if (isPathEndWithSeparator) {
                buf.append(File.separator);
            }

            tempFolder = buf.toString();

            logger.debug("DefaultLibraryLoader.generateTmpFolderName: " + tempFolder);
        }
        catch (Exception e)
        {
            // Any failure above falls back to the bare system temp folder, with no per-instance
            // subfolder. If that also fails, tempFolder stays null.
            logger.debug("Unable to alter tmp folder. Trying to use the system one", e);
            try {
                tempFolder = getSystemTempFolder();
            } catch (IOException e1) {
                logger.debug("Unable to alter tmp folder.", e1);
            }
        }
    }

    /**
     * @param container String representing a JAR, folder
     * @return (1) only Jar name if given container represents a Jar archive | (2) whole path after last '/' if given
     *         container represents Folder | (3) whole path if not found '/'
     */
    private String getJarName(String container)
    {
        logger.debug("DefaultLibraryLoader.getJarName from the container: " + container);
        // Example: "file:/a/b/x.jar" gives "x", and "file:/a/b/classes/" gives "" because nothing
        // follows the last "/". A name without a dot is returned whole.
        String path = container.substring(container.lastIndexOf("/") + 1);

        int index = path.lastIndexOf(".");

        if (index == -1)
            index = path.length();

        String jarName = path.substring(0, index);

        return jarName;
    }

    /**
     * Gets current version from the jar/osgi bundle.
     *
     * @param container path to get it
     * @return the version or "Unknown" if no version found.
     */
    private String getBundleVersion(String container)
    {
        String bundleVersion = "Unknown";

        // A container ending in "/" is a directory, so there is no manifest to read and the result
        // is "Unknown".
        if (!container.endsWith("/"))
        {
            try
            {
                URL manifestURL = new URL("jar:" + container + "!/META-INF/MANIFEST.MF");
                Manifest manifest;
                try (InputStream manifestStream = manifestURL.openStream())
                {
                    manifest = new Manifest(manifestStream);
                }
                Attributes mainAttribute = manifest.getMainAttributes();

                // Bundle-Version is preferred, then Version. If both are absent, the null check
                // below turns the result into "Unknown".
                bundleVersion = mainAttribute.getValue("Bundle-Version");

                if (bundleVersion == null)
                    bundleVersion = mainAttribute.getValue("Version");
            }
            catch (IOException e)
            {
                // Only IOException is handled here. Other exceptions reach generateTmpFolderName's
                // catch, which switches to the system temp folder.
                logger.debug("Unable to retrieve version", e);
                bundleVersion = "Unknown";
            }
        }

        if (bundleVersion == null)
            bundleVersion = "Unknown";

        return bundleVersion;
    }

    /**
     * Gets path to system temporary folder.
     * @return absolute path to system temporary folder
     */
    private String getSystemTempFolder() throws IOException
    {
        String tempFolder;

        try
        {
            if (PlatformContext.isMacNewerThanTigerButOlderThanMavericks())
            {
                // A fixed temp folder is used on these Mac OS X versions
                tempFolder = "/private/tmp";
            }
            else
            {
                tempFolder = System.getProperty("java.io.tmpdir");
            }
        }
        catch (Exception e)
        {
            // This path is reached only if the property lookup throws. The folder is taken from
            // the parent of a throwaway temp file, which is always deleted.
            File tempFile = File.createTempFile("~tmp", "");
            try
            {
                tempFolder = tempFile.getParent();
            }
            finally
            {
                tempFile.delete();
            }
        }

        return tempFolder;
    }

    /**
     * Returns the instance of this class.
     *
     * @return instance of this class
     */
    public static DefaultLibraryLoader getInstance()
    {
        if (instance == null)
        {
            instance = new DefaultLibraryLoader();
        }
        return instance;
    }

    /**
     * Add <code>File</code> to the list of URLs where libraries are searched.
     *
     * @param file file that will be added to the list of URLs
     */
    public void addPath(File file)
    {
        pathRegistry.appendDirectory(file);
    }

    /**
     * Prepend <code>File</code> to the list of URLs where libraries are searched.
     *
     * @param file file that will be added to the head of the list of URLs
     */
    public void prependPath(File file)
    {
        pathRegistry.prependDirectory(file);
    }

    /**
     * Add given list of <code>Files</code> to the list of URLs where libraries are searched.
     *
     * @param files list of <code>File</code>s
     *
     * @see #addPath(java.io.File)
     */
    public void addPath(List files)
    {
        pathRegistry.addDirectories(files);
    }

    /**
     * Add string of paths an appropriate to given list of URLs where libraries are searched.
     *
     * @param paths list of paths separated by the system-dependent delimiter
     */
    public void addPath(String paths)
    {
        pathRegistry.appendPaths(paths);
    }

    /**
     * Returns library file with given name.
     *
     * @param name name of the library
     *
     * @return library file with specified name
     */
    public File findLibrary(String name)
    {
        String libraryName = name;
        // Names containing Library.NATIVE_CODE get a loadability check and, on Mac with Java 7 or
        // later, a ".jnilib" extension.
        boolean isNative = libraryName.indexOf(Library.NATIVE_CODE) != -1;
        File libFile = null;
        // Absolute paths are used as given; only bare names are mapped to the OS-specific form.
        if (!new File(libraryName).isAbsolute()) {
            libraryName = mapLibraryName(libraryName);
            if (isNative && (javaVersion >= 7 && PlatformContext.isMacOS())) {
                String dynamicLibraryExtension = getLibraryExtension();
                libraryName = libraryName.replaceFirst(dynamicLibraryExtension, ".jnilib");
            }
        }
        // Search order: class loader resources (extracted from a JAR or used in place), then the
        // path registry, then Mac-only name variants. Each later step runs only if the earlier
        // ones gave no existing file.
        logger.debug("Finding library " + libraryName);

        // 1. Try to find library in jar(s)
        ClassLoader cl = getClass().getClassLoader();
        if (cl == null)
        {
            logger.debug("Class loader of '" + getClass() + "' class is null; trying to get context class loader...");
            cl = Thread.currentThread().getContextClassLoader();
            if (cl == null)
            {
                logger.debug("Context class loader of current thread: " + Thread.currentThread() + " is null; using system class loader...");
                cl = ClassLoader.getSystemClassLoader();
            }
        }
        if (cl == null)
        {
            logger.error("No available class loaders were found");
            throw new RuntimeException("Could not get any class loader");
        }
        try
        {
            // The loop stops at the first non-null result, even if that file does not exist. A
            // later step may still replace such a result.
            for (Enumeration enumeration = cl.getResources(libraryName); enumeration.hasMoreElements()
                    && (libFile == null);)
            {
                URL libURL = (URL)enumeration.nextElement();
                logger.debug("Finding " + libraryName + " library in JAR: " + libURL);
                if (libURL != null && libURL.getProtocol().startsWith("bundleresource"))
                {
                    // The result is null if neither OSGi resolver is available, and this URL is
                    // then skipped.
                    libURL = resolveOsgiUrl(libURL);
                    logger.debug("Converting OSGi bundle URL to usual URL: " + libURL);
                }
                if (libURL != null
                        && (libURL.getProtocol().startsWith("jar") || libURL.getProtocol().startsWith("bundle")))
                {
                    logger.debug("Looking for library in JAR or bundle" + libURL);
                    libFile = extractLibraryFromJar(libURL, libraryName);
                }
                // If extraction gave nothing usable, the URL is tried as a plain file on disk.
                if ((libFile == null || !libFile.exists()) && libURL != null)
                {
                    logger.debug("Finding library in class path...");
                    libFile = getLibraryFileFromUrl(libURL);
                    // A native file that cannot be loaded is replaced by the placeholder from
                    // NativeLibraryChecker, which loadLibrary reports as a version mismatch.
                    if (libFile != null && isNative && !NativeLibraryChecker.isFileLoadable(libFile)) {
                        libFile = NativeLibraryChecker.prepareIncorrectVersionFile();
                    }
                }
            }
        }
        catch (IOException ioException)
        {
            logger.debug("Failed to scan jars for library", ioException);
        }

        if (libFile == null || !libFile.exists())
        {
            logger.debug("Finding library in system library path...");
            libFile = pathRegistry.findLibrary(libraryName);
        }

        if (libFile == null || !libFile.exists())
        {
            if (PlatformContext.isMacOS())
            {
                logger.debug("Finding library in system library path on Mac OS X...");

                // This step uses the original name, not the mapped one. "foo" is tried as
                // "foo.dylib" and then "libfoo.dylib"; "dir/foo" is tried as "dir/libfoo.dylib".
                String macOSXLibraryName;
                if (name.endsWith(".dylib") || name.endsWith(".jnilib"))
                {
                    macOSXLibraryName = name;
                }
                else
                {
                    macOSXLibraryName = name + ".dylib";
                }

                File macOSXLib = pathRegistry.findLibrary(macOSXLibraryName);
                if (macOSXLib != null)
                {
                    libFile = macOSXLib;
                }
                if (libFile == null || !libFile.exists())
                {
                    int lastSlashPos;
                    String macOSXLibraryFileName;
                    if ((lastSlashPos = macOSXLibraryName.lastIndexOf("/")) > 0)
                    {
                        String macOSXLibraryPath = macOSXLibraryName.substring(0, lastSlashPos);
                        macOSXLibraryFileName = macOSXLibraryPath + "/" + "lib"
                                + macOSXLibraryName.substring(lastSlashPos + 1);
                    }
                    else
                    {
                        macOSXLibraryFileName =  "lib" + macOSXLibraryName;
                    }

                    macOSXLib = pathRegistry.findLibrary(macOSXLibraryFileName);
                    if (macOSXLib != null)
                    {
                        libFile = macOSXLib;
                    }
                }
            }
        }

        return libFile;
    }

    /**
     * Resolves OSGi "bundleresource" URLs through Eclipse's FileLocator and, failing that, through
     * Platform. Both are looked up by reflection, so neither class has to be on the classpath.
     * Returns null if both fail.
     */
    private URL resolveOsgiUrl(URL libURL)
    {
        try
        {
            Class fileLocator = Class.forName("org.eclipse.core.runtime.FileLocator");
            Method resolveMethod = fileLocator.getMethod("resolve", new Class[]{URL.class});
            return (URL)resolveMethod.invoke(null, new Object[]{libURL});
        }
        catch (Exception e)
        {
            logger.debug("Cannot resolve OSGi Bundle URL with org.eclipse.core.runtime.FileLocator.");
            try
            {
                Class platform = Class.forName("org.eclipse.core.runtime.Platform");
                Method resolveMethod = platform.getMethod("resolve", new Class[]{URL.class});
                return (URL)resolveMethod.invoke(null, new Object[]{libURL});
            }
            catch (Exception ex)
            {
                logger.debug("Cannot resolve OSGi Bundle URL with org.eclipse.core.runtime.Platform.");
                return null;
            }

        }
    }

    /**
     * Converts URL to path.
     *
     * @param url URL which will be converted
     *
     * @return path which obtained from specified URL
     */
    public static String urlToPath(URL url)
    {
        // Decodes "%XX" escapes as UTF-8 bytes, so "/a%20b" becomes "/a b" and "/%C3%BC" the single
        // char U+00FC. Every "%" after the first token must be followed by two hex digits, or
        // parsing throws. An empty path, or one made only of "%", is returned unchanged.
        String urlFile = url.getFile();

        StringBuffer result = new StringBuffer();

        StringTokenizer st = new StringTokenizer(urlFile, "%", false);
        if (st.countTokens() > 0)
        {
            String token = st.nextToken();
            if (token != null)
                result.append(token);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while (st.hasMoreTokens())
            {
                token = st.nextToken();
                String codeStr = token.substring(0, 2);
                bytes.write(Integer.parseInt(codeStr, 16));
                // A run of escapes is one UTF-8 sequence, decoded where plain text follows or at
                // the end.
                if (token.length() > 2 || !st.hasMoreTokens())
                {
                    result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                result.append(token.substring(2));
            }
            return result.toString();
        }
        else
        {
            return urlFile;
        }
    }

    /**
     * Loads library with given name.
     *
     * @param libraryName name of the library
     */
    public void loadLibrary(String libraryName)
    {
        File libFile = findLibrary(libraryName);
        // A null result means nothing was found. A non-null file that does not exist is the
        // placeholder for a library that failed the loadability check.
        if (libFile == null)
        {
            throw new LibraryNotFoundException("Cannot find library: " + libraryName);
        }
        if (!libFile.exists())
        {
            throw new LibraryVersionMismatchException("Version of the library " + libraryName + "found is not compatible with the current JNIWrapper version");
        }
        String libFilePath = libFile.getAbsolutePath();
        logger.debug("Loading library from " + libFilePath);
        System.load(libFilePath);
    }

    /**
     * Translates library name to OS-specific name.
     * It adds prefixes and suffixes to library name that
     * that that such name had been accepted by OS.
     *
     * @param libraryName basic library name that be translated to
     * OS-specific library representation
     *
     * @return OS-specific library name
     */
    public static String mapLibraryName(String libraryName)
    {
        // If the extension is empty, endsWith always matches and every name is returned unchanged.
        if (libraryName.endsWith(getLibraryExtension()))
        {
            return libraryName;
        }
        else if (libraryName.indexOf(".") != -1)
        {
            return libraryName;
        }
        else
        {
            // For example, "foo" becomes "libfoo.so" on Linux and "foo.dll" on Windows.
            return System.mapLibraryName(libraryName);
        }
    }

    /**
     * Returns extension of native library for current operation system
     *
     * @return extension of native library
     */
    public static String getLibraryExtension()
    {
        if (libraryExtension == null)
        {
            // The extension is derived by mapping a probe name and keeping what follows it.
            // "libFooLibraryName.so" gives ".so". The value is cached in a static field.
            String mappedLibraryName = System.mapLibraryName("FooLibraryName");
            int index = mappedLibraryName.indexOf("FooLibraryName");
            if (index == -1)
            {
                libraryExtension = "";
            }
            else
            {
                libraryExtension = mappedLibraryName.substring(index + "FooLibraryName".length());
            }
        }
        return libraryExtension;
    }

    /**
     * Returns library file taken from specified <code>URL</code>.
     * If <code>URL</code> corresponds to the library file in
     * file system thus <code>File</code> of the library will
     * be returned.
     *
     * @param libURL <code>URL</code> which contain path to the library in file system.
     *
     * @return library file taken from specified <code>URL</code>
     */
    private File getLibraryFileFromUrl(URL libURL)
    {
        String imagePath = urlToPath(libURL);
        File imageFile = new File(imagePath);
        File fSuchFile = null;
        // The result is null unless the decoded path names an existing regular file; directories
        // are rejected.
        if (imageFile.exists())
        {
            if (imageFile.isFile())
            {
                fSuchFile = imageFile;
            }
        }
        return fSuchFile;
    }

    private File getTempFolder()
    {
        File folder = new File(tempFolder);

        if (!folder.exists())
        {
            // mkdir creates only the last path level, so the parent must already exist.
            boolean created = folder.mkdir();
            if (created)
            {
                logger.debug("DefaultLibraryLoader.getTempFolder(), new directory was properly created: " + tempFolder);
                // deleteOnExit runs in reverse order of registration. Files extracted into this
                // folder later are deleted first, which leaves the folder empty when its own turn
                // comes.
                folder.deleteOnExit();
            }
            else
            {
                logger.debug("DefaultLibraryLoader.getTempFolder(), could not create directory: " + tempFolder);
                try
                {
                    // After a failed mkdir, tempFolder is switched to the system temp folder for
                    // the rest of this instance's life.
                    tempFolder = getSystemTempFolder();
                    logger.debug("DefaultLibraryLoader.getTempFolder(), using system temp folder instead: " + tempFolder);
                    folder = new File(tempFolder);
                }
                catch (IOException ex)
                {
                    logger.error("DefaultLibraryLoader.getTempFolder(), Failed to get system temp folder", ex);

                    throw new RuntimeException(ex);
                }
            }
        }
        else
        {
            logger.debug("DefaultLibraryLoader.getTempFolder(), such directory already exists: " + tempFolder);
        }

        return folder;
    }

    /**
     * Copies library file from jar to tmp directory
     * and return tmp file of the library.
     *
     * @param jarUrl   URL to the jar where library placed
     * @param libName  name of the library
     *
     * @return tmp file of the specified library
     */
    private File extractLibraryFromJar(URL jarUrl, String libName)
    {
        File libFile = null;
        try
        {
            File tempFolder = getTempFolder();

            logger.debug("DefaultLibraryLoader.findLibraryInJars. Loading resources to: " + tempFolder);

            libFile = new File(tempFolder, libName);

            // A file already present under this name is returned as it is, without the loadability
            // check below.
            if (libFile.exists())
            {//if file already exists in temporary directory return it
                return libFile;
            }

            // The file is registered for deletion before it is written, so a partial copy is also
            // removed at exit.
            libFile.deleteOnExit();
            OutputStream outStream = new FileOutputStream(libFile);
            InputStream inStream = jarUrl.openStream();
            try
            {
                StreamUtils.copy(inStream, outStream, 1024);
            }
            finally
            {
                inStream.close();
                outStream.close();
            }
        } catch (Exception e) {
            logger.error("Failed to extract JNIWrapper library to the " + tempFolder + " folder.", e);
            JNIWrapperException.throwException(e);
        }
        // A native library that fails the check is deleted now, or at exit if deletion fails, and
        // the placeholder file is returned instead.
        if (libName.indexOf(Library.NATIVE_CODE) != -1 && !NativeLibraryChecker.isFileLoadable(libFile))
        {
            if (!libFile.delete()) {
                libFile.deleteOnExit();
            }
            libFile = NativeLibraryChecker.prepareIncorrectVersionFile();
        }
        return libFile;
    }
}
