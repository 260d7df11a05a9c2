package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import java.awt.Font;

/**
 * Model that can provide a font. This font could be used for e.g. the labels of
 * a tick track.
 *
 */
public interface TickFontModel {

    /**
     * SelectionNode uses the height of this font's digit glyphs to size the selection band.
     */
    Font getFont();

}
