package com.zalvevio.api.free.datatypes.bioinformatics.variant;

/**
 * Represents a linkage group.
 */

public interface LinkageGroup {

  /**
   * Gets the ID of the linkage group.
   * @return the id of the linkage group
   */
  public String getId();

  /**
   * Creates a copy of this linkage group.
   * @return a new LinkageGroup instance
   */
  public LinkageGroup createObject();

}
