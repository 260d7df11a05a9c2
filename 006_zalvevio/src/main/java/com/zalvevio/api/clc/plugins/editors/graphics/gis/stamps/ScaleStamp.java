package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

/**
 * A utility class to stamp out the scales for a GIS Track.
 *
 * A scale for a GIS Track is a small label that shows what values are the top or the bottom. It is placed at the left in a margin.
 * <br>
 * The scale is stamped out - that is; we expect to paint it directly on the the surface.
 * <br>
 * An instance of a ScaleStamp can be reused.
 */
public class ScaleStamp {

    private final double fixedXOffset;

    /**
     * Create a ScaleStamp.
     */
    public ScaleStamp() {
        // By default, labels sit 10 units further left than the margin edge.
        fixedXOffset = -10;
    }

    /**
     * Create a ScaleStamp with a fixed offset.
     *
     * @param fixedXOffset the fixed offset to use
     */
    public ScaleStamp(final double fixedXOffset) {
        this.fixedXOffset = fixedXOffset;
    }

    /**
     * Stamp a scale.
     *
     * @param g2d the {@code Graphics2D}
     * @param parent the node that is the parent of the track
     * @param minString the minimum string. If null do nothing for the minimum.
     * @param maxString the maximum string. If null do nothing for the maximum.
     */
    public void stamp(final Graphics2D g2d, final SequentialChildNode parent, final String minString, final String maxString) {
        // If both strings are null - nothing to do...
        if (minString == null && maxString == null) {
            return;
        }
        final Font baseFont = g2d.getFont();
        // Labels use a plain font at 80% of the current size.
        final Font scaleFont = baseFont.deriveFont(Font.PLAIN, baseFont.getSize2D() * 0.8f);
        // A null string becomes an empty glyph vector. Only non-null strings are drawn.
        final GlyphVector minGlyphs = scaleFont.createGlyphVector(g2d.getFontRenderContext(), minString == null ? "" : minString);
        final GlyphVector maxGlyphs = scaleFont.createGlyphVector(g2d.getFontRenderContext(), maxString == null ? "" : maxString);
        // Now draw it
        g2d.setColor(Color.BLACK);

        if (maxString != null) {
            final Rectangle2D bounds = maxGlyphs.getVisualBounds();
            // The label is right-aligned 2 units left of the parent's origin plus fixedXOffset.
            // With width 30, global offset 0 and fixedXOffset -10, it is drawn at x = -42. Its
            // baseline is placed so the top sits about 1 below minY.
            g2d.drawGlyphVector(maxGlyphs, (float)(-bounds.getWidth() - 2 - parent.getGlobalFullOffsetX() + fixedXOffset), (float)(parent.getMinY() + bounds.getHeight() + 1));
        }
        if (minString != null) {
            final Rectangle2D bounds = minGlyphs.getVisualBounds();
            // The minimum label's baseline sits 1 above the parent's maxY.
            g2d.drawGlyphVector(minGlyphs, (float)(-bounds.getWidth() - 2 - parent.getGlobalFullOffsetX() + fixedXOffset), (float)(parent.getMaxY() - 1));
        }
    }

}
