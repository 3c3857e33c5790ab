package com.jniwrapper;

import java.io.File;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

import org.slf4j.LoggerFactory;

/**
* Extends a path with the parent directory of a library as resolved by the given class loader.
*/      
public class ClassPathResolver implements PrivilegedAction
{
  private final String searchPath;
  private final ClassLoader loader;
  private final String libraryName;
 
  public ClassPathResolver(String searchPath, ClassLoader loader, String libraryName)
  {
    this.searchPath = searchPath;
    this.loader = loader;
    this.libraryName = libraryName;
  }

  public Object run()
  {
    // On any failure or a null lookup result, searchPath is returned unchanged and the error is
    // only logged.
    String path = searchPath;
    
    try
    {
      // invoke the class loader's library lookup method reflectively
      Method method = FindLibraryLoader.getFindLibraryMethod(loader.getClass());
      // Needed so the lookup method can be invoked even when it is not public.
      method.setAccessible(true);
      Object res = method.invoke(loader, new Object[] {libraryName});
      
      if (res != null)
      {
        File f = new File(res.toString());
        // The result is searchPath plus the library's parent directory, joined with the platform
        // path separator.
        path += java.io.File.pathSeparatorChar + f.getParent();
      }
    }
    catch (Exception e)
    {
      LoggerFactory.getLogger(DefaultLibraryLoader.class).error("", e);
    }
    return path;
  }
}
