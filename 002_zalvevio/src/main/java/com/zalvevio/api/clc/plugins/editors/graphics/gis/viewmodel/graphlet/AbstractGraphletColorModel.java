package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link GraphletColorModel} classes.
 * 
 * Makes it easy to create color models for track items that uses the "fill" property in the item's drawn graphlets. 
 */
public abstract class AbstractGraphletColorModel extends AbstractTrackSessionViewModel implements GraphletColorModel {
  /**
   * Final, so every graphlet color model shares the one id GraphletColorModel.ID and cannot pick
   * its own.
   */
  @Override
  public final String getId() {
    return GraphletColorModel.ID;
  }
}
