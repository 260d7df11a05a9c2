/*
 * Callback contract for imports: filter files, handle an error with its file and context, and
 * receive collected entries with their plugin.
 */
package com.zalvevio.baseimplementation;

import com.zalvevio.api.base.io.ImportPlugin;

import java.io.File;
import java.util.List;

public interface ImportCallbacks {
  public boolean shouldImport(File file);

  public boolean onError(Exception e, File file, String context);

  public void importEntries(List<String> entries, ImportPlugin importPlugin);
}
