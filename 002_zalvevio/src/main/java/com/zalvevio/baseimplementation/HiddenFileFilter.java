/*
 * Rejects names whose first character is a dot, such as .gitignore, and accepts every other name,
 * including an empty one.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.io.FilenameFilter;

class HiddenFileFilter implements FilenameFilter {
  
  HiddenFileFilter(final ImportTaskRunner runner) {
    this.runner = runner;
  }
  
  private final ImportTaskRunner runner;
  
  @Override
  public boolean accept(File dir, String name) {
      if (name.indexOf('.') == 0) {
          return false;
      }
      return true;
  }
  
}
