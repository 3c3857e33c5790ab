package com.jniwrapper;

/**
 * This class contains library-specific information.
 *
 */
public class DefaultNativeSupport implements PlatformAdapter
{
  private static final Parameter[] EMPTY_PARAMETERS = new Parameter[0];

  /**
   * Returns a library name for current operation system.
   *
   * @return a platform-specific library name.
   */
  public String getNativeLibraryName()
  {
    // Windows, Linux and macOS share one base name. SunOS has its own, and any other system fails
    // here rather than returning a name.
    if(PlatformContext.isWindows() || PlatformContext.isLinux() || PlatformContext.isMacOS())
    {
      return "jniwrap";
    }
    if(PlatformContext.isSunOS())
    {
      return "jniwrap_sunos";
    }
    throw new UnsupportedOperationException("Unsupported operation system.");
  }

  /**
   * Returns a library name with extension for current operation system.
   *
   * @return a platform-specific library name with extension.
   */
  public String getFullNativeLibraryName()
  {
    // The prefix and extension follow each platform's shared-library convention. The SunOS file
    // keeps the distinct base name from getNativeLibraryName.
    if(PlatformContext.isWindows())
    {
      return "jniwrap.dll";
    }
    else if(PlatformContext.isLinux())
    {
      return "libjniwrap.so";
    }
    else if(PlatformContext.isMacOS())
    {
      return "libjniwrap.jnilib";
    }
    else if(PlatformContext.isSunOS())
    {
      return "libjniwrap_sunos.so";
    }
    throw new UnsupportedOperationException("Unsupported operation system.");
  }

  /**
   * This method is capable to prepare flags for function parameters marshalling.
   */
  public int prepareReturnParameterFlags(Parameter parameter)
  {
    // No flags are ever set for the return parameter.
    return 0;
  }
  
  /**
   * This method prepares parameters array for function call.
   * Returns an empty array when no parameters are given.
   */
  public Parameter[] prepareFunctionCallParameters(Parameter[] parameters)
  {
    // A null array becomes a shared empty array so callers can read length without a null check.
    // It holds no elements, so sharing it is harmless.
    if(parameters == null)
    {
      return EMPTY_PARAMETERS;
    }
    // A non-null array is returned as is, not copied.
    return parameters;
  }
  
  public byte[] generateCallbackParametersInfo(Parameter returnValue, Parameter[] parameters)
  {
    return null; 
  }
}
