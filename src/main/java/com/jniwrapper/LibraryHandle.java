package com.jniwrapper;

/**
 * Represents a platform-specific external library handle and controls its lifecycle.
 */
public class LibraryHandle implements NativeResource
{
  /**
   * Becomes false on the first successful unload and is never set back to true, so the native
   * release happens at most once per handle.
   */
  private boolean loaded;
  private long libId;
  
  /**
   * Creates a handle for a loaded library with the given platform-specific identification.
   */
  public LibraryHandle(long libId)
  {
    this.libId = libId;
    this.loaded = true;
  }
  
  public boolean isLoaded()
  {
    return loaded;
  }
  
  /**
   * Returns a platform-specific identification of external library.
   */
  public long getLibID()
  {
    return libId;
  }
  
  /**
   * Marks that external library was unloaded and
   * is not used anymore.
   * Invokes Library#releaseLibrary(libId) while still loaded.
   */
  public void unload()
  {
    // Repeated unload or release calls are no-ops. If releaseLibrary throws, loaded stays
    // true and a later call retries.
    if(loaded)
    {
      Library.releaseLibrary(libId);
    }
    loaded = false;
  }
  
  /**
   * Delegates to unload, so releasing as a NativeResource and unloading directly have the same
   * effect.
   */
  public void release()
  {
    unload();
  }
}
