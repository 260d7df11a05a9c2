package com.zalvevio.api.clc.plugins.editors.graphics.sequence.util;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

/**
 * The Class FeatureInfo.
 */
public class FeatureInfo {


  /**
   * Maps a FeatureInfo to its feature.
   */
  public static final Mapper<FeatureInfo, Feature> FEATURE_MAPPER = new Mapper<FeatureInfo, Feature>() {
    public Feature getMappingOf(FeatureInfo fi) {
      return fi.feature;
    }
  };

  /**
   * Maps a FeatureInfo to its region.
   */
  public static final Mapper<FeatureInfo, Region> REGION_MAPPER = new Mapper<FeatureInfo, Region>() {
    public Region getMappingOf(FeatureInfo fi) {
      return fi.region;
    }
  };

  /**
   * The feature.
   */
  public Feature feature;

  /**
   * The region that may be only a sub-region of the feature.
   */
  public Region region;

  /**
   * The color.
   */
  public Color color;

  /**
   * The rank.
   */
  public int rank;


  /**
   * Constructs a FeatureInfo.
   */
  public FeatureInfo(Feature f, Region r, Color c, int rnk) {
    // Fields are public and mutable. setRank overwrites rank, and prepareForRendering may replace
    // color.
    feature = f;
    region = r;
    color = c;
    rank = rnk;
  }

  /**
   * Prepare for rendering.
   */
  public void prepareForRendering(DrawingContext context) {
    // Only the two shared selection colour constants are swapped, compared by identity. Any other
    // colour is left alone. Repeated calls switch the colour back and forth as the context
    // changes.
    boolean active = SelectionTools.useActiveSelectionColors(context);
    if (!active && color == SelectionTools.SELECTION_COLOR) {
      color = SelectionTools.INACTIVE_SELECTION_COLOR;
    } else if (active && color == SelectionTools.INACTIVE_SELECTION_COLOR) {
      color = SelectionTools.SELECTION_COLOR;
    }
  }


  /**
   * Generates a readable representation.
   */
  public String toString() {
    return "FeatureInfo[" + feature + ", " + region + ", " + color + ", " + rank + "]";
  }

}
