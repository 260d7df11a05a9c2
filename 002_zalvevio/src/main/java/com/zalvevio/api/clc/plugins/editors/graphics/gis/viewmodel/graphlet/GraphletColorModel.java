package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

/**
 * Color model for track items using "fill" properties in their graphlets, such as annotation tracks.
 */
public interface GraphletColorModel extends TrackSessionViewModel {
  
  /**
   * The default model id. 
   */
  public static final String ID = "GraphletColor";
  
  /** The property used when setting the primary color. */
  public static final String FILL_COLOR_PROPERTY = "fillColor";
  
  /**
   * This is the color used for drawing isolated features (instances of
   * {@link ModelNode}), such as the graphlet, i.e. the bar itself in an
   * annotation track. This applies to both models that have separate line and
   * fill properties.
   *
   * @param selected if true the model should pick a color that indicates that the item in question is selected.
   * @return A color.
   */
  Color getLineColor(boolean selected);

  /**
   * This is the color used for drawing isolated features (instances of
   * {@link ModelNode}), such as the graphlet, i.e. the bar itself in an
   * annotation track.
   *
   * @param selected if true the model should pick a color that indicates that the item in question is selected.
   * @return A color.
   */
  Color getFillColor(boolean selected);
  
  /**
   * Background color applied to the track's frame.
   * @return The color to apply to the track item's frame (background).
   */
  Color getBackgroundColor();
}
