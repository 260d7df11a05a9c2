/*
 * Accepts names starting with model_settings and ending with .xml, for example
 * model_settings_a.xml; both checks are case-sensitive.
 */
package com.zalvevio.baseimplementation;

import java.io.File;
import java.io.FilenameFilter;

final class ModelSettingsFileFilter implements FilenameFilter {
  ModelSettingsFileFilter(final LogDirectory logDirectory) {
    this.logDirectory = logDirectory;
  }

  private final LogDirectory logDirectory;

  @Override
  public boolean accept(File dir, String name) {
    if (name.startsWith("model_settings") && name.endsWith(".xml")) {
      return true;
    }
    return false;
  }
}
