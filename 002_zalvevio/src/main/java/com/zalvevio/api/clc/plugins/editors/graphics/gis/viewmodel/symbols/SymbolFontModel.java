package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Font;

/**
 * Font model used to draw the symbols.
 */
public interface SymbolFontModel extends TrackSessionViewModel {

  /**
   * The default id of this view model. 
   */
  public static final String ID = "SymbolFont";

  /**
   * The property used when setting a font.
   */
  public static final String FONT_PROPERTY = "font";
  
  /**
   * Font for symbol drawing.
   * 
   * @return The font use to draw the symbols.
   */
  Font getFont();
}
