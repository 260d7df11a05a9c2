package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

import java.awt.Color;

/**
 * View model for colors of match for mapped data.
 * 
 * Domain provided entities or graphlets, rather than user provided views.
 * 
 * Default implementations are configured from PreferencesExtension's.
 * 
 */
public interface MatchColorModel extends TrackSessionViewModel {

  /** The id used for a default model. */
  public static final String ID = "MatchTrackColor";

  /**
   * The four schemes combine two choices: color or gray, and full or transparent.
   */
  public static enum ReadRenderingColorSchemeEnum {
    COLOR_FULL,
    COLOR_TRANSPARENT,
    GRAY_FULL,
    GRAY_TRANSPARENT
  }

  /**
   * Kinds of reads recognized for rendering purposes.
   */
  public enum ReadTypeEnum {
    FORWARD, // normal - forward-matching read, or matching without a pair
    REVERSE, // reverse, or matching without a pair
    /**
     * Kept separate from PAIRED so that the reverse read of a pair can be given its own color.
     */
    PAIRED, // first or second read in pair
    PAIRED_REVERSE, // as above, but highlights the reverse direction of a read pair
    AMBIGUOUS
  }

  /**
   * Obtains the main, opaque color for a particular kind of read in a match track.
   * 
   * May return null.
   * 
   * @param readType the kind of read.
   * @return The color to use. Must be opaque.
   */
  Color getReadColor(ReadTypeEnum readType);

  /**
   * Obtains the partial transparency color for a particular kind of read in a match track.
   * Typically reads that run behind the current visible region in the frame.
   * 
   * May return null.
   * 
   * @param readType the kind of read.
   * @return The color to use. Must be partially-transparent, see {@link Color#getAlpha()}.
   */
  Color getDimReadColor(ReadTypeEnum readType);

  /**
   * Get the drawing background color of a given symbol/base. When showing coverage in the coverage graphlets it
   * provides an additional dimension to the rendering.
   * 
   * @param symbol
   * @return color
   */
  Color getSymbolColor(Byte symbol);

  /**
   * @param symbol
   * @return semi-transparent symbol color.
   */
  Color getSemiTransparentSymbolColor(Byte symbol);
}
