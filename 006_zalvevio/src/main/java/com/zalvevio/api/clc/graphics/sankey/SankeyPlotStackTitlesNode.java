/*
 * Draws each stack's caption centred above its stack or, while the plot accessor is unavailable,
 * one centred message instead. Stack width and spacing are read from the shared SankeyPlotLayout,
 * and the measured caption height and widest caption width are written back into it, so each draw
 * depends on the measurements stored by the draw before it. Captions sit at negative y, inside the
 * title area above the origin. When a stored measurement changes and the environment's
 * onDimensionsChangedShouldInvalidate returns true, the draw returns INVALIDATED instead of
 * NORMAL.
 */
package com.zalvevio.api.clc.graphics.sankey;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws above the stacks.
 *
 */
public class SankeyPlotStackTitlesNode extends ChildDrawingNode {
        
    /**
     * The title area height is this margin twice plus the tallest caption, e.g. a 12-high caption
     * gives 10 + 12 + 10 = 32.
     */
    private static final double VERTICAL_MARGIN_FOR_STACK_CAPTION = 10d;
    
    /**
     * Quarter-turn transform used only to derive the font for vertical captions; it is shared by
     * all instances and not changed after the static block.
     */
    private static final AffineTransform ROTATE = new AffineTransform();
    static {
        ROTATE.rotate(Math.toRadians(90));
    }
    
    private final SankeyPlotDrawingEnvironment environment;
    private final SankeyPlotLayout layout;
    
    /**
     * Tallest caption height from the previous draw, compared with the new measurement to detect a
     * change; starting at 0 makes the first draw with any visible caption count as a change.
     */
    private double maxStackTitleHeight = 0d;

    public SankeyPlotStackTitlesNode(
            SankeyPlotDrawingEnvironment environment, SankeyPlotLayout layout) {
        this.environment = environment;
        this.layout = layout;
    }
    
    @Override
    protected DrawingResult internalDraw(
            Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
            double minX, double maxX, double minY, double maxY) {
        Font font = environment.getFont();
        Color labelColor = environment.getLabelColor();
        g2d.setColor(labelColor);
        
        SankeyPlotAccessor accessor = environment.getSankeyPlotAccessor();
        
        // This is the height stored by the previous draw, so a changed caption height moves the
        // text only on a later draw.
        double titleAreaHeight = layout.getTitleAreaHeight();
        if (!accessor.isAvailable()) {
            // Show a message
            String unavailableMessage = accessor.getUnavailableMessage();
            GlyphVector gv = font.createGlyphVector(
                    g2d.getFontRenderContext(), unavailableMessage);
            Rectangle2D bounds = gv.getVisualBounds();
            
            double visibleWidth = layout.getVisibleWidth();
            double xCenter = visibleWidth / 2;
            double xLeft = xCenter - bounds.getWidth() / 2;
            // Puts the baseline one margin plus the text height below the area's top, e.g. area 32
            // and height 12 give -32 + 10 + 12 = -10.
            double yLower = -titleAreaHeight + VERTICAL_MARGIN_FOR_STACK_CAPTION + bounds.getHeight();

            double newTitleHeight = bounds.getHeight();
            g2d.drawGlyphVector(gv, (float) xLeft, (float) yLower);
            // Only the height is stored here; the widest-title value in the layout is left as it
            // was.
            if (newTitleHeight != maxStackTitleHeight) {
                maxStackTitleHeight = newTitleHeight;
                layout.setTitleAreaHeight(VERTICAL_MARGIN_FOR_STACK_CAPTION + newTitleHeight + VERTICAL_MARGIN_FOR_STACK_CAPTION);
                if (environment.onDimensionsChangedShouldInvalidate()) {
                    return DrawingResult.INVALIDATED;
                }
            }
            return DrawingResult.NORMAL;
        }
                
        List<? extends SankeyPlotStack> stacks = accessor.getStacks();
        int stackCount = stacks.size();
        
        // Both calls recompute the spacing from the layout's current visible width and widest
        // title, which this method updates further down.
        double widthPerStack = layout.getWidthPerStack(stackCount);
        double horizontalDistanceBetweenStacks = layout.getHorizontalDistanceBetweenStacks(stackCount);
        double newMaxStackTitleHeight = 0d;
        double newMaxStackTitleWidth = 0d;
        
        // Collect GlyphVectors
        final List<GlyphVector> glyphVectors = new ArrayList<>(stackCount);
        // Glyph vectors are built for every caption up front so the overlap check and the drawing
        // loop measure the same text.
        for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
            final SankeyPlotStack stack = stacks.get(stackIndex);
            
            String caption = stack.getCaption();
            FontRenderContext frc = g2d.getFontRenderContext();
            GlyphVector gv = font.createGlyphVector(frc, caption);
            glyphVectors.add(gv);
        }
        
        // Check if any two neighbouring bar titles overlap
        boolean horizontal = true;
        // Compares each caption with its left neighbour; horizontal is cleared only when they
        // overlap and isRotateWhenLongTitles also returns true.
        for (int stackIndex = 1; stackIndex < stackCount; stackIndex++) {
            GlyphVector gv = glyphVectors.get(stackIndex);
            // Centre of stack i, e.g. width 100 and distance 50 put stack 2 at 2.5 * 100 + 2 * 50
            // = 350.
            double xCenter = (stackIndex + 0.5d) * widthPerStack + stackIndex * horizontalDistanceBetweenStacks;
            double scaledXCenter = scaleX * xCenter;
            Rectangle2D bounds = gv.getVisualBounds();
            double scaledXLeft = scaledXCenter - bounds.getWidth() / 2;

            // Previous bar stuff
            GlyphVector prevGv = glyphVectors.get(stackIndex - 1);
            Rectangle2D prevBounds = prevGv.getVisualBounds();
            double prevXCenter = (stackIndex - 0.5d) * widthPerStack + (stackIndex - 1) * horizontalDistanceBetweenStacks;
            double prevScaledXCenter = scaleX * prevXCenter;
            double prevScaledYRight = prevScaledXCenter + prevBounds.getWidth() / 2;
            
            if (prevScaledYRight >= scaledXLeft && isRotateWhenLongTitles()) {
                // Too long titles
                horizontal = false;
            }
        }
        
        for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
            GlyphVector gv = glyphVectors.get(stackIndex);
            double xCenter = (stackIndex + 0.5d) * widthPerStack + stackIndex * horizontalDistanceBetweenStacks;
            double scaledXCenter = scaleX * xCenter;
            
            if (horizontal) {
                Rectangle2D bounds = gv.getVisualBounds();
                double scaledXLeft = scaledXCenter - bounds.getWidth() / 2;
                double yLower = -titleAreaHeight + VERTICAL_MARGIN_FOR_STACK_CAPTION + bounds.getHeight();

                // The text is centred on the stack by shifting its left edge half the caption
                // width left of the centre.
                g2d.drawGlyphVector(gv, (float) scaledXLeft, (float) yLower);
                newMaxStackTitleHeight = Math.max(newMaxStackTitleHeight, bounds.getHeight());
                newMaxStackTitleWidth = Math.max(newMaxStackTitleWidth, bounds.getWidth());
            } else {
                // Draw rotated 90 degrees
                Rectangle2D unrotatedBounds = gv.getVisualBounds();
                // Swap width and height
                Rectangle2D bounds = new Rectangle2D.Double(
                        unrotatedBounds.getX(), unrotatedBounds.getY(),
                        unrotatedBounds.getHeight(), unrotatedBounds.getWidth());
                // Width and height are swapped so that centring and the stored maxima use the
                // turned text's footprint.
                double scaledXLeft = scaledXCenter - bounds.getWidth() / 2;
                double yLower = -(bounds.getHeight() + VERTICAL_MARGIN_FOR_STACK_CAPTION);

                // The rotated font is set only for this caption and the original font is restored
                // right after, so later captions are not drawn turned.
                Font rotatedFont = font.deriveFont(ROTATE);
                g2d.setFont(rotatedFont);
                final SankeyPlotStack stack = stacks.get(stackIndex);
                String caption = stack.getCaption();
                g2d.drawString(caption, (int) scaledXLeft, (int) yLower);
                g2d.setFont(font);
                
                newMaxStackTitleHeight = Math.max(newMaxStackTitleHeight, bounds.getHeight());
                newMaxStackTitleWidth = Math.max(newMaxStackTitleWidth, bounds.getWidth());
            }
        }
        
        boolean dimensionsChanged = false;
        if (newMaxStackTitleHeight != maxStackTitleHeight) {
            maxStackTitleHeight = newMaxStackTitleHeight;
            // Stored margins plus tallest caption becomes the title area height read by the next
            // draw.
            layout.setTitleAreaHeight(VERTICAL_MARGIN_FOR_STACK_CAPTION + newMaxStackTitleHeight + VERTICAL_MARGIN_FOR_STACK_CAPTION);
            dimensionsChanged = true;
        }
        if (newMaxStackTitleWidth != layout.getMaxStackTitleWidth()) {
            // getWidthPerStack builds its preferred width from this value, so a change here alters
            // stack spacing on the next draw.
            layout.setMaxStackTitleWidth(newMaxStackTitleWidth);
            dimensionsChanged = true;
        }
        
        // Reports INVALIDATED only when a measurement changed and the environment asks for it;
        // otherwise the draw stays NORMAL even after the layout was updated.
        if (dimensionsChanged &&
                environment.onDimensionsChangedShouldInvalidate()) {
            return DrawingResult.INVALIDATED;
        }
        return DrawingResult.NORMAL;
    }

    private static boolean isRotateWhenLongTitles() {
        // Rotation of long titles is currently disabled
        return false;
    }
}
