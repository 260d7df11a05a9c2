/*
 * Static helpers that turn fonts and text into GlyphVectors for drawing. The GlyphInfo methods
 * precompute a glyph for each alphabet symbol or string, together with the negated centre of its
 * bounds, so a caller centres it on a point by adding the offset. htmlToGlyph reads text wrapped
 * in html tags, using only b and i tags, into a list of styled glyph runs. Otherwise it falls back
 * to a single plain glyph, shortened when too wide. The draw methods render with antialiasing off
 * and then put the previous hint back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.ArrayList;
import java.util.List;

public class GraphicsTools {

    public static AlphabetGlyphInfo getCharGlyphInfo(Font font, FontRenderContext frc, Alphabet alpha) {

        AlphabetGlyphInfo info = new AlphabetGlyphInfo();
        byte sf = alpha.sizeFull();
        info.glyphs = new GlyphVector[sf];
        info.offsetX = new float[sf];
        info.strings = new String[sf];
        // One buffer is reused for every character; new String(temp) copies it, so later writes do
        // not change the stored strings.
        char[] temp = new char[1];
        for (byte i = 0; i < sf; i++) {
            temp[0] = alpha.getSymbol(i).getCharName();
            info.glyphs[i] = font.createGlyphVector(frc, temp);
            // Negating the centre turns it into a shift. A glyph whose logical box spans x from 0
            // to 8 gets -4, so drawing at x + offsetX centres it on x.
            info.offsetX[i] = (float) -info.glyphs[i].getLogicalBounds().getCenterX();
            info.strings[i] = new String(temp);
        }
        temp[0] = '-';
        info.gapGlyph = font.createGlyphVector(frc, temp);
        info.gapOffsetX = (float) -info.gapGlyph.getLogicalBounds().getCenterX();
        info.gapString = "" + temp[0];
        temp[0] = '.';
        info.dotGlyph = font.createGlyphVector(frc, temp);
        info.dotOffsetX = (float) -info.dotGlyph.getLogicalBounds().getCenterX();
        info.dotString = "" + temp[0];
        // One vertical offset shared by all glyphs, taken from "X". String bounds lie mostly above
        // the baseline: if they span y from -10 to 2, the centre is -4 and offsetY is 4, which
        // moves the baseline down so the text is centred on y.
        info.offsetY = (float) -font.getStringBounds("X", frc).getCenterY();
        return info;
    }

    /**
     * Same as getCharGlyphInfo, but each symbol uses its short name, which may be longer than one
     * character.
     */
    public static AlphabetGlyphInfo getShortNameGlyphInfo(Font font, FontRenderContext frc, Alphabet alpha) {

        AlphabetGlyphInfo info = new AlphabetGlyphInfo();
        byte sf = alpha.sizeFull();
        info.glyphs = new GlyphVector[sf];
        info.offsetX = new float[sf];
        info.strings = new String[sf];
        for (byte i = 0; i < sf; i++) {
            info.glyphs[i] = font.createGlyphVector(frc, alpha.getSymbol(i).getShortName());
            info.offsetX[i] = (float) -info.glyphs[i].getLogicalBounds().getCenterX();
            info.strings[i] = alpha.getSymbol(i).getShortName();
        }
        info.gapGlyph = font.createGlyphVector(frc, "-");
        info.gapOffsetX = (float) -info.gapGlyph.getLogicalBounds().getCenterX();
        info.gapString = "-";

        info.dotGlyph = font.createGlyphVector(frc, ".");
        info.dotOffsetX = (float) -info.dotGlyph.getLogicalBounds().getCenterX();
        info.dotString = ".";
        info.offsetY = (float) -font.getStringBounds("X", frc).getCenterY();
        return info;
    }

    public static GeneralGlyphInfo getGlyphInfo(Font font, FontRenderContext frc, String[] str) {

        GeneralGlyphInfo info = new GeneralGlyphInfo();
        // Null entries are skipped, leaving null glyphs and strings and zero offsets in their
        // slots.
        int sf = str.length;
        info.glyphs = new GlyphVector[sf];
        info.offsetX = new float[sf];
        info.offsetY = new float[sf];
        info.strings = new String[sf];
        for (byte i = 0; i < sf; i++) {
            if (str[i] == null) {
                continue;
            }
            info.glyphs[i] = font.createGlyphVector(frc, str[i]);
            info.offsetX[i] = (float) -info.glyphs[i].getLogicalBounds().getCenterX();
            // Unlike the alphabet methods, each string gets its own vertical offset, taken from
            // its visual (ink) bounds.
            info.offsetY[i] = (float) -info.glyphs[i].getVisualBounds().getCenterY();
            info.strings[i] = str[i];
        }
        return info;
    }

    public static List<java.awt.font.GlyphVector> htmlToGlyph(final Font f, final FontRenderContext frc, final String input) {
        // An infinite target width means the plain fallback never shortens the text.
        return GraphicsTools.htmlToGlyph(f, frc, input, Double.POSITIVE_INFINITY);
    }

    public static List<java.awt.font.GlyphVector> htmlToGlyph(final Font f, final FontRenderContext frc, final String input, final double targetWidth) {
        String in = input.trim();
        // Tags are found in the lower-cased copy while text is copied from the original, and both
        // are indexed the same, so matching ignores case.
        final String test = in.toLowerCase();
        final int len = in.length();
        if (!test.startsWith("<html>") || !test.endsWith("</html>")) {
            // Input not wrapped in html tags takes the plain path with the original, untrimmed
            // input.
            return getDefaultGlyphList(f, frc, input, targetWidth);
        }
        final List<java.awt.font.GlyphVector> retList = new ArrayList<java.awt.font.GlyphVector>();
        in = in.substring(6, len - 7);
        final String inTest = in.toLowerCase();
        int i = 0;
        StringBuffer buf = new StringBuffer();
        int nBold = 0;
        int nItalic = 0;
        int tagStart;
        // 60 is the character code of '<'.
        while ((tagStart = inTest.indexOf(60, i)) != -1) {
            buf.append(in.substring(i, tagStart));
            if (inTest.startsWith("b>", tagStart + 1)) {
                i = tagStart + 3;
                // Only the outermost opening tag flushes the text collected so far, in the style
                // before it; nested tags only raise the count. For "<b>A</b>c", the first tag
                // flushes nothing, the closing tag flushes "A" in bold, and the end flushes "c" in
                // plain style.
                if (nBold == 0) {
                    formatString(retList, f, frc, buf, nBold, nItalic);
                    buf = new StringBuffer();
                }
                ++nBold;
            } else if (inTest.startsWith("/b>", tagStart + 1)) {
                i = tagStart + 4;
                if (nBold == 1) {
                    formatString(retList, f, frc, buf, nBold, nItalic);
                    buf = new StringBuffer();
                }
                if (--nBold < 0) {
                    // A closing tag with no matching opening tag drops all formatting and returns
                    // the plain glyph for the whole input.
                    return getDefaultGlyphList(f, frc, input, targetWidth);
                }
            } else if (inTest.startsWith("i>", tagStart + 1)) {
                i = tagStart + 3;
                if (nItalic == 0) {
                    formatString(retList, f, frc, buf, nBold, nItalic);
                    buf = new StringBuffer();
                }
                ++nItalic;
            } else if (inTest.startsWith("/i>", tagStart + 1)) {
                i = tagStart + 4;
                if (nItalic == 1) {
                    formatString(retList, f, frc, buf, nBold, nItalic);
                    buf = new StringBuffer();
                }
                if (--nItalic < 0) {
                    return getDefaultGlyphList(f, frc, input, targetWidth);
                }
            } else {
                // Not a supported tag: keep the '<' as plain text
                buf.append(in.charAt(tagStart));
                // Scanning resumes right after the '<' that was kept.
                i = tagStart + 1;
            }
        }
        if (nBold != 0 || nItalic != 0) {
            // An opening tag left unclosed also falls back to the plain glyph.
            return getDefaultGlyphList(f, frc, input, targetWidth);
        }
        // Text after the last tag is flushed in plain style, since both counts are zero here.
        buf.append(in.substring(i));
        formatString(retList, f, frc, buf, nBold, nItalic);
        return retList;
    }

    private static List<java.awt.font.GlyphVector> getDefaultGlyphList(final Font f, final FontRenderContext frc, final String input, final double targetWidth) {
        final List<java.awt.font.GlyphVector> retList = new ArrayList<java.awt.font.GlyphVector>();
        final String displayableString = StringTools.getDisplayableString(input, f);
        if (input == null || input.equals("")) {
            // Null or empty input gives an empty list.
            return retList;
        }
        GlyphVector gv = f.createGlyphVector(frc, displayableString);
        final double w = gv.getLogicalBounds().getWidth();
        // Text is shortened only when it is longer than 8 characters and wider than the target.
        // For 20 characters, 200 wide, with a target of 100: newLen is 10, and the first 10
        // characters are drawn followed by "...". The kept length never goes below 3.
        if (8 < input.length() && targetWidth < gv.getLogicalBounds().getWidth()) {
            final int newLen = Math.max(3, (int) (input.length() * (targetWidth / w)));
            gv = f.createGlyphVector(frc, String.valueOf(displayableString.substring(0, newLen)) + "...");
        }
        retList.add(gv);
        return retList;
    }

    private static void formatString(final List<java.awt.font.GlyphVector> retlist, final Font f, final FontRenderContext frc, final StringBuffer buf, final int nBold, final int nItalic) {
        // An empty buffer adds nothing, so adjacent tags never produce empty glyphs.
        if (buf.length() == 0) {
            return;
        }
        int style = f.getStyle();
        if (nItalic > 0) {
            // 0x2 is Font.ITALIC and 0x1 is Font.BOLD. They are added to the font's own style, and
            // any nesting depth above zero gives the same style.
            style |= 0x2;
        }
        if (nBold > 0) {
            style |= 0x1;
        }
        final Font font = f.deriveFont(style);
        if (!buf.toString().equals("")) {
            retlist.add(font.createGlyphVector(frc, StringTools.getDisplayableString(buf.toString(), font)));
        }
    }

    public static void drawGlyphVector(final Graphics2D g, final java.awt.font.GlyphVector gv, final float x, final float y) {
        // Each draw method saves the antialiasing hint, turns antialiasing off, draws, and then
        // restores the hint, so the caller's Graphics2D ends up as it was.
        final Object origAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.drawGlyphVector(gv, x, y);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntialias);
    }

    public static void drawString(final Graphics2D g, final String text, final float x, final float y) {
        final Object origAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.drawString(text, x, y);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntialias);
    }

    public static void drawString(final Graphics2D g, final Font f, final String text, final float x, final float y) {
        final Object origAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // The glyphs come from the given font and the graphics' render context, not from the font
        // currently set on g.
        g.drawGlyphVector(f.createGlyphVector(g.getFontRenderContext(), text), x, y);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, origAntialias);
    }
}
