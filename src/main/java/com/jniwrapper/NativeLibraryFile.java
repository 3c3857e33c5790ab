package com.jniwrapper;

import java.io.File;

/**
 * A file located in the directory given by a system property.
 */
public class NativeLibraryFile extends FileConfigBase
{

  public NativeLibraryFile(String fileName)
  {
    // The file name is decoded before being resolved against the property directory.
    super(resolveFile(StringCodec.decode(fileName)));
  }

  public static File resolveFile(String fileName)
  {
    return new File(getPropertyDirectory(), fileName);
  }

  private static String getPropertyDirectory()
  {
    // The property key is also decoded at runtime. If the property is unset, the parent is null
    // and the file name resolves relative to the working directory.
    return System.getProperty(StringCodec.decode("4edjhtgxnj7kqwlxzq1v1u"));
  }
}
