package com.zalvevio.plugins.blast;

import java.util.Comparator;

/**
 * A DatabaseNameComparator used to sort the database in the
 * GUI.
 *
 */
class DatabaseNameComparator implements Comparator<BlastDatabaseRegistry.BlastDatabaseRef> {

  /**
   * Ordering uses String.compareTo, so it is case-sensitive and a null name throws.
   */
  @Override
  public int compare(BlastDatabaseRegistry.BlastDatabaseRef o1, BlastDatabaseRegistry.BlastDatabaseRef o2) {
     return o1.getName().compareTo(o2.getName());
  }



}
