package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

/**
 * Color model for symbol model based track items such as amino acid track.
 */
public interface SymbolColorModel extends TrackSessionViewModel {
  
  /**
   * The default model id. 
   */
  public static final String ID = "SymbolColor";
  
  /**
   * The property used when setting a color provider.
   */
  public static final String COLOR_PROVIDER_PROPERTY = "colorProvider";

  /**
   * Foreground color for symbol with index i and code, symbol.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The foreground color of a given symbol at a given index.
   */
  Color getForegroundColor(int i, byte symbol);

  /**
   * Background color for symbol with index i and code, symbol.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The background color of a given symbol at a given index.
   */
  Color getBackgroundColor(int i, byte symbol);

  /**
   * The foreground color used to draw a symbol with partial data.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The foreground color used to draw a symbol with partial data.
   */
  Color getPartialDataForegroundColor(int i, byte symbol);

  /**
   * The background color used to draw a symbol with partial data.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The background color used to draw a symbol with partial data.
   */
  Color getPartialDataBackgroundColor(int i, byte symbol);

  /**
   * The foreground color used to draw a symbol with missing data.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The foreground color (usually the default) used to draw a symbol with missing data.
   */
  Color getMissingDataForegroundColor(int i, byte symbol);

  /**
   * The background color used to draw a symbol with missing data.
   * 
   * @param i Index of symbol.
   * @param symbol Symbol code.
   * @return The background color (usually the default) used to draw a symbol with missing data.
   */
  Color getMissingDataBackgroundColor(int i, byte symbol);

}
