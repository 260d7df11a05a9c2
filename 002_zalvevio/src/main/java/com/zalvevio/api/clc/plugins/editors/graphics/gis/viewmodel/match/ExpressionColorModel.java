package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

/**
 * View model for colors of expressions for mapped data in both the feature and the track component.
 * 
 * Domain provided entities or graphlets, rather than user provided views.
 * 
 * Default implementations are configured from PreferencesExtension's, since this model 
 * is associated with a track.
 * 
 */
public interface ExpressionColorModel extends TrackSessionViewModel {

  /** The id used for a default model. */
  public static final String ID = "ExpressionColorModel";

  /**
   * The property to use when setting a color gradient model.
   */
  public static final String EXPRESSION_VALUE_PROPERTY = "expressionValueColors";

  /**
   * Obtains the color gradient used to color expression values.
   */
  ColorGradientModel getExpressionColorGradient();
}
