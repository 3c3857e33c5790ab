/*
 * Loads the native xerces and je57xreader libraries once, in a static initializer. It first looks
 * for the DLLs in the folder named by the viinplan.je57.bin property, defaulting to the current
 * directory. If the four DLLs are not there, it uses the /bin resource: a jar copy is extracted to
 * a temp folder that is deleted at shutdown, and a plain directory is used in place. A folder
 * holding all four DLLs is added to the loader search path. Any failure aborts class
 * initialisation.
 */
package co.melnoria.e57.reader;

import co.melnoria.e57.io.PropertyLookup;

import com.jniwrapper.DefaultLibraryLoader;
import com.jniwrapper.Library;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReaderLibrary {
  private static Logger log = LoggerFactory.getLogger(ReaderLibrary.class);
  protected static Library je57Library = new Library("je57xreader", (byte) 2);
  private static Library xercesLibrary = new Library("xerces-c_4_0");

  static {
    // A null from extractNativeBin fails the later isNativeDirectory check, so no path is added.
    Path binFolder = Paths.get(PropertyLookup.getProperty("viinplan.je57.bin", "."));
    try {
      if (!isNativeDirectory(binFolder)) {
        binFolder = extractNativeBin();
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    // The folder is checked again because extraction may return null or a folder that lacks some
    // DLLs.
    if (isNativeDirectory(binFolder)) {
      log.debug("Adding '{}' directory to native search path", binFolder.toAbsolutePath().toString());
      DefaultLibraryLoader.getInstance().addPath(binFolder.toFile());
    }

    // xerces is loaded first, so it is already in place when je57xreader loads.
    xercesLibrary.load();
    je57Library.load();
  }

  private static boolean isNativeDirectory(Path binFolder) {
    // The null check covers extractNativeBin's result when no /bin resource exists.
    return null != binFolder && Files.isDirectory(binFolder)
        && Files.exists(binFolder.resolve("je57xreader.dll"))
        && Files.exists(binFolder.resolve("jniwrap64.dll"))
        && Files.exists(binFolder.resolve("vcruntime140_1.dll"))
        && Files.exists(binFolder.resolve("xerces-c_4_0.dll"));
  }

  /**
   * Deletes children before the directory itself, since File.delete fails on a non-empty
   * directory. Delete results are ignored.
   */
  private static void deleteRecursively(File dir) {
    File [] files = dir.listFiles();
    if (files != null) {
      for (File child : files) {
        if (child.isDirectory()) {
          deleteRecursively(child);
        } else {
          child.delete();
        }
      }
    }
    dir.delete();
  }

  @SneakyThrows
  private static Path extractNativeBin() {
    Path binFolder = null;
    URL resourceUrl = ReaderLibrary.class.getResource("/bin");
    if (resourceUrl != null) {
      URI uri = resourceUrl .toURI();
      switch (uri.getScheme()) {
        case "jar": {
          // Extract jar resources to temp
          final Path folder = Files.createTempDirectory("je57");
          String jarFileStr = uri.toString();
          // The substring drops the "jar:file:/" prefix, 10 chars, and the "!/bin" suffix, 5
          // chars. For example, "jar:file:/C:/app/x.jar!/bin" becomes "C:/app/x.jar".
          jarFileStr = jarFileStr.substring(10, jarFileStr.length()-5);
          try (JarFile srcJarFile = new JarFile(jarFileStr)) {
            for (Enumeration<JarEntry> enumeration = srcJarFile.entries(); enumeration.hasMoreElements();) {
              JarEntry jarEntry = enumeration.nextElement();
              if (!jarEntry.isDirectory() && jarEntry.getName().startsWith("bin")) {
                // substring(4) strips the "bin/" prefix, so files land flat in the temp folder.
                try(OutputStream fileOutputStream = Files.newOutputStream(folder.resolve(jarEntry.getName().substring(4)));
                    InputStream is = srcJarFile.getInputStream(jarEntry))
                {
                  int readed;
                  byte[] bytesIn = new byte[8192];
                  while((readed = is.read(bytesIn)) != -1) {
                    fileOutputStream.write(bytesIn, 0, readed);
                  }
                }
              }
            }
          }
          binFolder = folder;
          // The temp copy lives until JVM shutdown, because the libraries load from it.
          Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteRecursively(folder.toFile())));
          break;
        }

        case "file":
          // Used when running from an unpacked classes directory. The resource folder is then used
          // in place.
          binFolder = Paths.get(uri);
          break;

        default:
          // Any other scheme, such as a nested or custom class loader URL, stops initialisation.
          throw new RuntimeException("Invalid bin folder scheme '" + uri.getScheme() + "'");
      }
    }
    return binFolder;
  }

}
