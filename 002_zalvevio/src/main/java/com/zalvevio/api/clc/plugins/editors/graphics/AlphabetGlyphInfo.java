/*
 * Plain holder for precomputed glyphs, centring offsets and strings, one per alphabet symbol plus
 * the gap and dot characters, filled by GraphicsTools.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import java.awt.font.GlyphVector;

public class AlphabetGlyphInfo {
    public GlyphVector[] glyphs;
    public GlyphVector gapGlyph;
    public GlyphVector dotGlyph;
    public float[] offsetX;
    public float gapOffsetX;
    public float dotOffsetX;
    public float offsetY;
    public String[] strings;
    public String gapString;
    public String dotString;
}
