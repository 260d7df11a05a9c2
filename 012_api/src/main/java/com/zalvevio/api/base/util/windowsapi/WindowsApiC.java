package com.zalvevio.api.base.util.windowsapi;

/**
 * Class for calling unmanaged C code.
 */
@Deprecated
public class WindowsApiC {
  /**
   * Get the short path name for a directory or file.
   * @param path The path to the file or directory.
   * @return The short path name for the path or null if it exceeds some platform specific maximum.
   */
  public native String getShortPathName(String path);
}
