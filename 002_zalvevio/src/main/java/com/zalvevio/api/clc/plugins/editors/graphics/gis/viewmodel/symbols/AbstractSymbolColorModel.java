/*
 * Base for symbol color models; it fixes the model id and leaves every color getter to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link SymbolColorModel} classes.
 */
public abstract class AbstractSymbolColorModel extends AbstractTrackSessionViewModel implements SymbolColorModel {
  /**
   * Final, so no subclass can report an id other than SymbolColorModel.ID.
   */
  @Override
  public final String getId() {
    return SymbolColorModel.ID;
  }
}
