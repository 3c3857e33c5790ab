/*
 * Fetches a native library from a URL, usually next to an applet's code base, copies it into a new
 * temporary directory and adds that directory to the default loader's search path. A single shared
 * instance is held statically and can be swapped through setInstance. start and stop only forward
 * to the native resource collector, matching the applet lifecycle calls of the same names.
 */
package com.jniwrapper.util;

import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Library;
import com.jniwrapper.NativeResourceCollector;

import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class AppletHelper
{
    private static AppletHelper instance = new AppletHelper();

    public static AppletHelper getInstance()
    {
        return instance;
    }

    public static void setInstance(AppletHelper instance)
    {
        AppletHelper.instance = instance;
    }

    private void loadFromApplet(Applet applet) throws IOException
    {
        loadFromUrl(buildLibraryUrl(applet));
    }

    private static URL buildLibraryUrl(Applet applet) throws MalformedURLException
    {
        return joinUrl(applet.getCodeBase(), getLibraryFileName());
    }

    private void loadFromUrl(URL libraryUrl) throws IOException
    {
        File libraryFile = getLibraryFile();
        copyToFile(libraryUrl, libraryFile);

        // The parent directory goes on the search path, not the file, so the copied file must keep
        // the name it was given.
        DefaultLibraryLoader.getInstance().addPath(libraryFile.getParentFile());
    }

    private void copyToFile(URL libraryUrl, File libraryFile) throws IOException
    {
        try (InputStream is = new BufferedInputStream(libraryUrl.openStream());
            OutputStream os = new BufferedOutputStream(new FileOutputStream(libraryFile)))
        {
            StreamUtils.copy(is, os, 1024);
        }
    }

    private File getLibraryFile() throws IOException
    {
        // createTempFile reserves a unique name; deleting that file and making a directory in its
        // place gives each call its own empty directory, so repeated loads never overwrite an
        // earlier copy.
        File libraryDir = File.createTempFile("jniwrapper", "");
        if (!libraryDir.delete() || !libraryDir.mkdir())
        {
            throw new IOException("Cannot create directory " + libraryDir);
        }
        return new File(libraryDir, getLibraryFileName());
    }

    public void init(Applet applet) throws IOException
    {
        loadFromApplet(applet);
    }

    public void init(URL libraryUrl) throws IOException
    {
        loadFromUrl(libraryUrl);
    }

    public void start()
    {
        NativeResourceCollector.getInstance().start();
    }

    public void stop()
    {
        NativeResourceCollector.getInstance().stop();
    }

    private static String getLibraryFileName()
    {
        return Library.NATIVE_NAME;
    }

    private static URL joinUrl(URL codeBase, String libraryName) throws MalformedURLException
    {
        StringBuffer buffer = new StringBuffer();
        String codeBaseStr = codeBase.toString();
        buffer.append(codeBaseStr);
        // Without the slash, a code base path ending in a segment would be joined with the library
        // name as one name, not as parent and child.
        if (!codeBaseStr.endsWith("/"))
            buffer.append("/");
        buffer.append(libraryName);
        return new URL(buffer.toString());
    }

    public void loadLibrary(Applet applet, String libName) throws IOException
    {
        // System.mapLibraryName adds the platform's prefix and suffix, turning foo into libfoo.so
        // on Linux or foo.dll on Windows.
        String mappedName = System.mapLibraryName(libName);
        URL libUrl = joinUrl(applet.getCodeBase(), mappedName);
        loadFromUrl(libUrl);
    }
}
