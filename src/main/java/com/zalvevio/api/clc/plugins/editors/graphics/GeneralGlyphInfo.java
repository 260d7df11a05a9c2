package com.zalvevio.api.clc.plugins.editors.graphics;

import java.awt.font.GlyphVector;

/**
 * Cached glyphs for a list of strings, indexed like the strings; adding the offsets of an index
 * to a draw point centres its glyph on that point, horizontally and vertically.
 */
public class GeneralGlyphInfo {
    public GlyphVector[] glyphs;
    public float[] offsetX;
    public float[] offsetY;
    public String[] strings;
}
