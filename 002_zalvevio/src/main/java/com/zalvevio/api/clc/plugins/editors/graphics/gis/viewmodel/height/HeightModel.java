package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

/**
 * View model describing heights (in pixel) used to draw a particular instance of a track by e.g. 
 * {@link TrackComponentSimple} or {@link TrackComponentAdvanced}.
 * 
 * For a height model to be used it must be added to the {@link TrackSession} via
 * {@link TrackSession#setViewModels(Collection)} or {@link TrackSession#viewModels(ModelAttachmentPolicy)}.
 * ViewModel instances passed directly into components are not used.
 * 
 * Also out of convenience the {@link TrackComponent#setPreferredSize(Dimension)} can be applied instead
 * to update the component's preferred height.
 * 
 * The default implementation have the user set the height via the preferences dialog.
 * 
 */
public interface HeightModel extends TrackSessionViewModel {

  /**
   * The default model id. 
   */
  public static final String ID = "Height";
  
  /**
   * The property used when setting the height.
   */
  public static final String HEIGHT_PROPERTY = "height";
  
  /**
   * Get the height to use when rendering.
   * 
   * @return The height in pixels.
   */
  double getHeight();
  
  /**
   * Get the minimal height allowed.
   * 
   * @return The minimum allowed height.
   */
  double getMinHeight();
  
  /**
   * Get the maximum height allowed.
   * 
   * @return The maximum allowed height.
   */
  double getMaxHeight();

}
