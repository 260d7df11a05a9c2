/*
 * Draws a heat map colour legend: a gradient bar with value ticks and labels, on the side chosen
 * by the leading flag and the orientation read from LegendNodePresentationModel. All drawing uses
 * one local frame, with x across the bar and y along it, and a fixed AffineTransform chosen in the
 * constructor maps that frame onto the device for each of the four placements. internalDraw
 * applies that transform, draws the bar with drawColorsBox and then the ticks with drawTicks, and
 * restores the previous transform. drawTick adds a further transform for each label so the text
 * comes out readable, and between activate and deactivate each model change triggers a repaint.
 */
package com.zalvevio.api.gene.base.graphics.heatmap;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ChangeListener;

public class LegendNode extends ChildDrawingNode {
    /**
     * Sizes in the local frame; LegendNodePresentationModel.getSize adds four of them up to
     * reserve room, so changing one changes the reserved size too.
     */
    static final double GRADIENT_BOX_WIDTH = 10.0;
    static final double GRADIENT_BOX_LONG_SIDE_LENGTH_PERCENTAGE = 0.5;
    static final double GRADIENT_BOX_PADDING = 5.0;
    static final double TICK_SIZE = 4.0;
    static final double TICK_TEXT_PADDING = 2.0;
    /**
     * Shared by these labels and the size estimate in LegendNodePresentationModel; it follows the
     * default locale.
     */
    static final NumberFormat TICK_NUMBER_FORMAT = NumberFormat.getNumberInstance();

    /**
     * Maps (x, y) to (-x, y), so the bar extends towards negative x; applying it twice gives the
     * identity.
     */
    private static final AffineTransform MIRROR_Y_EQ_ZERO = new AffineTransform(-1, 0, 0, 1, 0, 0);
    /**
     * Maps (x, y) to (y, -x): the long axis runs along device x and the short axis points towards
     * negative device y.
     */
    private static final AffineTransform ROTATE_PI_HALF_PLUS = new AffineTransform(0, -1, 1, 0, 0, 0);
    /**
     * Maps (x, y) to (y, x), swapping the axes; it is its own inverse, which drawTick relies on.
     */
    private static final AffineTransform MIRROR_X_EQ_Y = new AffineTransform(0, 1, 1, 0, 0, 0);
    private static final AffineTransform ID = new AffineTransform();
    /**
     * Least gap along the bar between the ends of two neighbouring labels.
     */
    private static final double TICK_MINIMUM_SPACE = 5.0;

    private final LegendNodePresentationModel legendNodeModel;
    private final boolean leading;
    private final boolean horizontal;
    private final AffineTransform transform;
    private final ChangeListener presentationModelListener;
    private double height;
    private AffineTransform oldTransform;

    /**
     * The orientation is read once here, so the transform stays the same for the node's whole
     * life.
     */
    public LegendNode(LegendNodePresentationModel legendNodeModel, boolean leading) {
        // Held in a field so deactivate removes the same listener instance that activate added.
        this.presentationModelListener = e -> repaint();

        this.legendNodeModel = legendNodeModel;
        this.leading = leading;
        horizontal = legendNodeModel.isHorizontal();

        if (leading) {
            if (horizontal) {
                transform = ROTATE_PI_HALF_PLUS;
            } else {
                transform = MIRROR_Y_EQ_ZERO;
            }
        } else {
            if (horizontal) {
                transform = MIRROR_X_EQ_Y;
            } else {
                transform = ID;
            }
        }
    }

    protected boolean isInside(double x, double y) {
        return false;
    }

    /**
     * Pair with deactivate; until then each model change event causes a repaint.
     */
    public void activate() {
        legendNodeModel.addChangeListener(presentationModelListener);
    }

    public void deactivate() {
        legendNodeModel.removeChangeListener(presentationModelListener);
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
                                         double minX, double maxX, double minY, double maxY) {
        // A hidden side draws nothing but still reports NORMAL.
        if (!legendNodeModel.isShown(leading)) {
            return DrawingResult.NORMAL;
        }

        height = horizontal ? scaleX : scaleY;
        // Cloned so the saved copy stays untouched while g2d is transformed.
        oldTransform = (AffineTransform) g2d.getTransform().clone();
        g2d.transform(transform);

        // The bar covers the middle half of the long axis; with height 200 it runs from 50 to 150.
        double colorsBoxLongStart = height * GRADIENT_BOX_LONG_SIDE_LENGTH_PERCENTAGE / 2;
        double colorsBoxLongEnd = height - (height * GRADIENT_BOX_LONG_SIDE_LENGTH_PERCENTAGE)/2;
        double colorsBoxShortStart = GRADIENT_BOX_PADDING;
        double pad = GRADIENT_BOX_PADDING;
        double tickWidth = TICK_SIZE;
        // Across the bar the box spans 5 to 15, and the ticks follow from 15 to 19.
        drawColorsBox(g2d, pad, colorsBoxShortStart + GRADIENT_BOX_WIDTH,
                colorsBoxLongStart, colorsBoxLongEnd);
        drawTicks(g2d, pad + GRADIENT_BOX_WIDTH, pad + GRADIENT_BOX_WIDTH + tickWidth,
                colorsBoxLongStart, colorsBoxLongEnd);

        g2d.setTransform(oldTransform);

        return DrawingResult.NORMAL;
    }

    private void drawColorsBox(Graphics2D g2d, double minX, double maxX, double minY, double maxY) {
        ColorGradientModel colorGradientModel = legendNodeModel.getColorGradientModel();
        float end = colorGradientModel.getEnd();
        float start = colorGradientModel.getStart();
        // Putting start below end lets the same loop serve a reversed gradient.
        if (end < start) {
            float t = end;
            end = start;
            start = t;
        }

        // No allowance for larger scale for now.
        double s = 1;

        GeneralPath gp = new GeneralPath();
        gp.moveTo(0, 0);
        gp.lineTo(maxX - minX, 0);

        g2d.translate(minX, minY);

        // Antialiasing is off so adjacent one-unit lines do not blend together.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.setStroke(new BasicStroke((float) (1.0 / s), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        // One line per unit, the count rounded: a side of 100 gives 100 lines at fractions 0, 0.01
        // ... 0.99, each mapped into [start, end] before the colour lookup.
        for (int i = 0; i < (int) ((maxY - minY) * s + 0.5); i++) {
            float f = (float) (i / (maxY - minY) / s);
            f = start + (end - start) * f;

            g2d.setColor(colorGradientModel.getColor(f));
            g2d.draw(gp);
            g2d.translate(0, 1 / s);
        }

        // Undoes the first translation and every accumulated step, so the outline is drawn in the
        // caller's coordinates.
        g2d.translate(-minX, -minY - (int) ((maxY - minY) * s + 0.5) / s);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0f));
        g2d.draw(new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY));
    }

    private void drawTicks(Graphics2D g2d, double minX, double maxX, double minY, double maxY) {
        ColorGradientModel colorGradientModel = legendNodeModel.getColorGradientModel();
        double diffRawValue = legendNodeModel.getMaxValue() - legendNodeModel.getMinValue();

        // The visible range is the part of [min, max] picked by the gradient fractions; min 0, max
        // 200, start 0.25 and end 0.75 give 50 to 150.
        double minValue = legendNodeModel.getMinValue() + diffRawValue * colorGradientModel.getStart();
        double maxValue = legendNodeModel.getMinValue() + diffRawValue * colorGradientModel.getEnd();

        if (minValue > maxValue) {
            double tmp = minValue;
            minValue = maxValue;
            maxValue = tmp;
        }

        double diffValue = maxValue - minValue;
        // An empty or undefined range draws no ticks.
        if (diffValue == 0 || Double.isNaN(diffValue)) {
            return;
        }

        g2d.setColor(Color.BLACK);
        g2d.setStroke(new BasicStroke(1.0f));

        int tickAmount = 5;

        double range = diffValue;
        int sturgesK = (int) Math.floor(Math.log(tickAmount) / Math.log(2.0) + 1);

        sturgesK = 5;

        // A fifth of the range, e.g. 20 for a range of 100, from which NumericTools derives the
        // starting increment.
        double sturgesInc = range / sturgesK;
        int fdn = (int) Math.floor(Math.log(sturgesInc) / NumericTools.LOG10);
        double inc = NumericTools.pow10(fdn);
        if (inc > range) {
            inc /= 10.0;
        }

        // Keep the number of ticks at about ten or fewer.
        while (diffValue > 0 && diffValue / inc > 10) {
            // Doubles until at most ten steps fit: range 100 with inc 5 gives ratio 20, so inc
            // becomes 10 and 100 / 10 stops the loop.
            inc *= 2;
        }

        // First multiple of inc at or below minValue; 53 with inc 10 gives 50.
        double start = Math.floor(minValue / inc) * inc;

        List<DrawTickArgs> drawTicks = new ArrayList<>();
        Double firstTickValue = null;
        double tickIncrement = inc;
        double lastTickValue = start;
        int i = 0;
        while (true) {
            double tickValue = start + tickIncrement * i;
            // Linear value-to-position map: values 0 to 10 on a bar from 50 to 150 put value 4 at
            // 90.
            double y = minY + (maxY - minY) * (tickValue - minValue) / diffValue;
            // The first tick in the top tenth of the range ends the scan; it is not drawn itself,
            // and the two end labels are added instead.
            if (tickValue > maxValue - diffValue * 0.1) {
                String firstTickValueString;
                // When the gradient starts above zero, values below the bar are clipped, so the
                // label reads '<' with one increment under the first kept tick; otherwise it shows
                // the exact minimum.
                if (Math.min(colorGradientModel.getStart(), colorGradientModel.getEnd()) > 1e-6f) {
                    firstTickValueString = '<' + TICK_NUMBER_FORMAT.format(firstTickValue - tickIncrement);
                } else {
                    firstTickValueString = TICK_NUMBER_FORMAT.format(minValue);
                }
                drawTicks.add(new DrawTickArgs(minY, firstTickValueString));

                String lastTickValueString;
                if (Math.max(colorGradientModel.getStart(), colorGradientModel.getEnd()) < 0.999999f) {
                    lastTickValueString = '>' + TICK_NUMBER_FORMAT.format(lastTickValue + tickIncrement);
                } else {
                    lastTickValueString = TICK_NUMBER_FORMAT.format(maxValue);
                }
                drawTicks.add(new DrawTickArgs(maxY, lastTickValueString));

                // Sorted by position, so each label need only be checked against the last one
                // drawn.
                Collections.sort(drawTicks);
                Double prevEndTextY = null;
                DrawTickArgs lastDrawTick = drawTicks.get(drawTicks.size() - 1);
                // Labels count as centred on their tick with their text width as extent; this is
                // where the last label begins.
                double lastDrawTickStartTextY = lastDrawTick.y - getTextWidth(g2d, lastDrawTick.value) / 2;
                for (DrawTickArgs drawTickArg : drawTicks) {
                    double y1 = drawTickArg.y;
                    String value = drawTickArg.value;

                    double strWidth = getTextWidth(g2d, value);
                    // Draws a label only if it starts TICK_MINIMUM_SPACE after the previous drawn
                    // label ends and ends that far before the last label starts, the last label
                    // being exempt from the second test; after a label ending at 40, one centred
                    // at 50 with width 20 starts at 40 and is skipped.
                    if (    (   prevEndTextY == null
                             || prevEndTextY + TICK_MINIMUM_SPACE <= y1 - strWidth / 2.0)
                         && (   drawTickArg == lastDrawTick
                             || lastDrawTickStartTextY - TICK_MINIMUM_SPACE >= y1 + strWidth / 2.0) ) {
                        prevEndTextY = y1 + strWidth / 2;

                        drawTick(g2d, minX, maxX, y1, value);
                    }
                }

                return;
            }

            // Ticks in the bottom tenth are skipped so they do not crowd the minimum's label.
            if (!(tickValue < minValue + diffValue * 0.1)) {
                if (firstTickValue == null) {
                    firstTickValue = tickValue;
                }
                lastTickValue = tickValue;
                drawTicks.add(new DrawTickArgs(y, TICK_NUMBER_FORMAT.format(tickValue)));
            }
            i++;
        }
    }

    private double getTextWidth(Graphics2D g2d, String text) {
        Font font = legendNodeModel.getFont();
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), text);
        return gv.getOutline().getBounds2D().getWidth();
    }

    /**
     * Draws the tick line, then its label with an extra transform per placement so the text is
     * upright after the legend transform.
     */
    private void drawTick(Graphics2D g2d,
            double minX, double maxX,
            double y, String value) {
        g2d.draw(new Line2D.Double(minX, y, maxX, y));
        Font font = legendNodeModel.getFont();
        GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), value);
        if (horizontal) {
            if (leading) {
                AffineTransform oldTransform = g2d.getTransform();
                float textX = (float) (maxX);
                float textY = (float) (y);
                g2d.translate(textX, textY);
                // A quarter turn at the tick end; the label is centred on the tick with its
                // baseline TICK_TEXT_PADDING back.
                g2d.rotate(Math.PI / 2);
                g2d.drawGlyphVector(gv, (float) (-gv.getLogicalBounds().getWidth() / 2),
                        (float) -TICK_TEXT_PADDING);
                g2d.setTransform(oldTransform);
            } else {
                AffineTransform oldTransform = g2d.getTransform();
                float textX = (float) (maxX);
                float textY = (float) (y);
                g2d.translate(textX, textY);
                // Swapping the axes again cancels the legend transform, leaving just the
                // translation; the label is centred on the tick and lowered by its height less the
                // padding.
                g2d.transform(MIRROR_X_EQ_Y);
                g2d.drawGlyphVector(gv, (float) (-gv.getLogicalBounds().getWidth() / 2),
                        (float) (gv.getLogicalBounds().getHeight() - TICK_TEXT_PADDING));
                g2d.setTransform(oldTransform);
            }
        } else {
            if (leading) {
                AffineTransform oldTransform = g2d.getTransform();
                float textX = (float) (maxX + TICK_TEXT_PADDING);
                float textY = (float) (y + (gv.getVisualBounds().getHeight()/2));
                g2d.translate(textX, textY);
                // Mirroring again cancels the legend's mirror so the text is not reversed; its
                // right edge ends up twice TICK_TEXT_PADDING beyond the tick end on the outer
                // side.
                g2d.transform(MIRROR_Y_EQ_ZERO);
                g2d.drawGlyphVector(gv, (float) (-gv.getVisualBounds().getWidth() - TICK_TEXT_PADDING), 0);
                g2d.setTransform(oldTransform);
            } else {
                // Half the visual height added to the baseline centres the text vertically on the
                // tick.
                g2d.drawGlyphVector(gv, (float) (maxX + TICK_TEXT_PADDING),
                        (float) (y + (gv.getVisualBounds().getHeight()/2)));
            }
        }
    }

    /**
     * A candidate label, ordered by position along the bar only.
     */
    private static class DrawTickArgs implements Comparable<DrawTickArgs> {
        public final double y;
        public final String value;

        public DrawTickArgs(double y, String value) {
            this.y = y;
            this.value = value;
        }

        @Override
        public int compareTo(DrawTickArgs o) {
            return Double.compare(y, o.y);
        }
    }
}
