/*
 * Accepts any name ending in cpa, with or without a dot, such as x.cpa.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.io.FilenameFilter;

final class CpaFileFilter implements FilenameFilter {
  @Override
  public boolean accept(File dir, String name) {
    return name.endsWith("cpa");
  }
}
