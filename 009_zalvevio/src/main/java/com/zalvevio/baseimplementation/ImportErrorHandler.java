package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ImportPlugin;

import java.io.File;
import java.util.List;

/**
 * Principal API for handling import errors.
 * Used by ImportTask to show feedback to the user.
 */

public interface ImportErrorHandler
{

  /** 
   * Handle any import errors by presenting feedback to the user.
   * @param e
   */
  boolean handleImportError(Exception e, File file, String plugName);

  boolean isImportable(File file);

  void showWarnings(List<String> warnings, ImportPlugin plugin);
}
