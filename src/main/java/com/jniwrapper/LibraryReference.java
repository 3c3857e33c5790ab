package com.jniwrapper;

/**
 * Native resource that holds a library until it is released.
 */
public class LibraryReference implements NativeResource
{
  private Library library;

  public LibraryReference(Library library)
  {
    this.library = library;
  }

  /**
   * Only drops the reference. Nothing is unloaded here, and repeated calls are harmless.
   */
  public void release()
  {
    library = null;
  }
}
