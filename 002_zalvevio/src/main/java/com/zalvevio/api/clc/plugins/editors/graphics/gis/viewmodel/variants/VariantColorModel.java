package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;

/**
 * Colors for variant drawing. Each call gets the Variant, so colors can differ per variant.
 */
public interface VariantColorModel extends TrackSessionViewModel {

  public final static String ID = "VariantColor";
  
  /**
   * This key contains a space, unlike the camelCase keys of the other models. Lookups must match
   * it exactly.
   */
  public static final String BASE_COLOR_PROPERTY = "base color";
  
  /**
   * Background color for the frequency bars
   * 
   * @param v the variant
   * @return the background color
   */
  Color background(Variant v);
  
  /**
   * Background color when using partial data
   * 
   * @param v the variant
   * @return the background color
   */
  Color backgroundPartialData(Variant v);
  
}
