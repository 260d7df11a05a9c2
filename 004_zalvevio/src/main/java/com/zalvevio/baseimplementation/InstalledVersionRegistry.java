/*
 * Keeps one process-wide list of installed versions that register appends to, duplicates included.
 */
package com.zalvevio.baseimplementation;

import java.util.ArrayList;
import java.util.Collection;

public class InstalledVersionRegistry  {
  
  private static final Collection<InstalledVersion> versions = new ArrayList<>();
  
  public static void register(InstalledVersion iv) {
    versions.add(iv);
  }

  /**
   * Returns the live list, not a copy.
   */
  public static Collection<InstalledVersion> getVersions() {
    return versions;
  }

}
