/*
 * Base for symbol font models; it fixes the model id and leaves getFont to subclasses.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

/**
 * Base class for {@link SymbolFontModel} classes.
 */
public abstract class AbstractSymbolFontModel extends AbstractTrackSessionViewModel implements SymbolFontModel {
  /**
   * Final, so no subclass can report an id other than SymbolFontModel.ID.
   */
  @Override
  public final String getId() {
    return SymbolFontModel.ID;
  }
}
