package com.zalvevio.api.gene.base.graphics.heatmap;

/**
 * How much of the tree to display, in actual size depending on the drawing environment by
 * the implementation of {@link TreeNode}.
 */
public enum TreeSize {

  /** Tiny. */
  TINY("Tiny", 30),
  /** Small. */
  SMALL("Small", 50),
  /** Medium. */
  MEDIUM("Medium", 100),
  /** Large. */
  LARGE("Large", 150),
  /** Very large. */
  VERY_LARGE("Very large", 250),
  /** Entire tree displayed. */
  FIT_TO_TREE("Full tree", Double.POSITIVE_INFINITY);
  
  private final String shortDescription;
  /**
   * The extent along the depth axis. FIT_TO_TREE is infinite, and getTreeDepth replaces it with
   * spacing times level count.
   */
  private final double size;
  
  private TreeSize(String shortDescription, double size) {
    this.shortDescription = shortDescription;
    this.size = size;
  }
  
  /**
   * Get the size, which is the width of the tree for vertical
   * orientation and height for horizontal orientation.
   * 
   * @return the size 
   */
  public double size() {
    return size;
  }
  
  @Override
  public String toString() {
    // Returns the short label, not the constant name.
    return shortDescription;
  }
  
  /**
   * Get the default tree size.
   * 
   * @return the default tree size
   */
  public static TreeSize getDefault() {
    // TINY gives 30 units of depth.
    return TINY;
  }
}
