/*
 * Includes every file, directories too, whose name does not end in .log.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.util.Filter;

import java.io.File;

final class NonLogFileFilter implements Filter<File> {
  @Override
  public boolean doesInclude(File object) {
    return !object.getName().endsWith(".log");
  }
}
