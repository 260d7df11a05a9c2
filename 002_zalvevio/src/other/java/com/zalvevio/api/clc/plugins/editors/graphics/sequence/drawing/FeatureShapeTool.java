/*
 * Builds and paints the picture of one sequence feature: a filled box for each interval, outlines,
 * extra box shapes, bent connectors between intervals, and an optional name label that may hang
 * from a flag. Both drawFeature and isInside first call setLists, which clears and refills the
 * instance lists and name fields; drawFeature then paints from them and isInside hit-tests against
 * them. setLists reads renderSettings and the drawMinus, simple and pale flags, so the setters
 * must be called before either entry point. Because results are kept in fields, one instance must
 * not serve two calls at once.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.DrawingContext;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FeatureShapeTool {
    // Stroke constants
    static final Stroke BASIC_STROKE_1 = SelectionTools.SELECTION_STROKE;
    /**
     * One-pixel butt-capped mitered stroke, used for the connectors between intervals.
     */
    static final Stroke BASIC_STROKE_2 = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 2f);

    // Static helper methods
    public static double getOffsetY(FeatureRenderSettings settings, FeatureInfo fi, boolean drawMinus) {
        return getOffsetY(settings, fi.rank, drawMinus);
    }

    /**
     * Vertical shift for a stacking rank. Without a spread setting it is fixedSpread times rank,
     * e.g. 10 * 2 = 20. With a spread it is getOffset * halfWidth / 6 * rank, e.g. 3 * 8 / 6 * 1 =
     * 4. Unless drawMinus is set the value is negated, so plus-side features stack upward in
     * Java2D's downward y axis.
     */
    private static double getOffsetY(FeatureRenderSettings settings, int rank, boolean drawMinus) {
        double offset;
        if (settings.spread == null) {
            offset = settings.fixedSpread * rank;
        } else {
            offset = settings.spread.getOffset() * settings.halfWidth / 6.0 * rank;
        }
        if (!drawMinus) {
            offset = -offset;
        }
        return offset;
    }

    // Member variables
    private final DrawingContext drawingContext;
    /**
     * Supplies x coordinates and box shapes. getStartX, getEndX and getExtraShape describe the box
     * from its most recent getFeatureBox call.
     */
    private final FeatureBoxTool featureBoxTool;
    // fields set by setLists(...)
    private final List<Shape> fillList = new ArrayList<Shape>();
    /**
     * Holds one entry per fill shape; null means the shape is filled without an extra clip.
     */
    private final List<Shape> clipList = new ArrayList<Shape>();
    /**
     * The fill, clip and fill paint lists are always appended together, so index i refers to the
     * same fill in all three.
     */
    private final List<Paint> fillColorList = new ArrayList<Paint>();
    private final List<Shape> drawList = new ArrayList<Shape>();
    private final List<Color> drawColorList = new ArrayList<Color>();
    private final List<Stroke> drawStrokeList = new ArrayList<Stroke>();
    // fields set by setX()
    private boolean simple;
    private boolean isPale;
    private boolean drawMinus;
    private FeatureRenderSettings renderSettings;
    // fields related to name
    private String name;
    private float nameX;
    private float nameY;
    private Color nameColor;
    /**
     * Set when the label was pushed to stay inside [minX, maxX]; drawFeature reads it to decide on
     * a white backing in BEFORE mode.
     */
    private boolean keptOnFeatureShape;
    // other fields
    private FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
    /**
     * Reused for every sub-pixel line so painting does not allocate a new line each time.
     */
    private Line2D boundsLine = new Line2D.Double();

    public FeatureShapeTool(DrawingContext drawingContext, FeatureBoxTool featureBoxTool) {
        this.drawingContext = drawingContext;
        this.featureBoxTool = featureBoxTool;
    }

    public boolean isInside(FeatureInfo fi, double pPos, double x, double y, float minX, float maxX) {
        return isInside(pPos, x, y, minX, maxX, fi.rank, fi.region, fi.color, fi.feature != null ? fi.feature.getName() : null);
    }

    /**
     * Rebuilds the shapes without castPos, then moves the click down by the rank offset instead of
     * moving the shapes. A 2x2 square around the point is tested against fill shapes only, so
     * outlines and connectors do not count, but a flag tag does.
     */
    public boolean isInside(double pPos, double x, double y, float minX, float maxX, int rank, Region r, Color c, String name) {
        // initalize our shape list
        setLists(minX, maxX, frc, pPos, null, r, c, name);

        // does the clicked point hit the feature shape?
        y -= getOffsetY(renderSettings, rank, drawMinus);

        for (Shape fillShape : fillList) {
            if (fillShape.intersects(x - 1, y - 1, 2, 2)) {
                return true;
            }
        }

        return false;
    }

    public void drawFeature(Graphics2D g, double pPos, FeatureInfo fi, float minX, float maxX, boolean highlight, List<Double> castPos) {
        drawFeature(g, pPos, minX, maxX, highlight, castPos, fi.rank, fi.region, fi.color, fi.feature != null ? fi.feature.getName() : null);
    }

    public void drawFeature(Graphics2D g, double pPos, float minX, float maxX, boolean highlight, List<Double> castPos, int rank, Region r, Color c, String name) {
        // initalize our shape list
        setLists(minX, maxX, g.getFontRenderContext(), pPos, castPos, r, c, name);

        // The lists and label fields are still rebuilt here, but nothing is painted.
        if (renderSettings.selectionLinesOverlayNode != null) {
            return;
        }

        // Saved so the rank offset and label translations are undone at the end and do not leak to
        // the caller.
        AffineTransform origTransform = g.getTransform();
        // set the offset
        g.translate(0, getOffsetY(renderSettings, rank, drawMinus));

        // write highlight
        if (highlight) {
            // All outlines are merged into one path and drawn three times in translucent blue at
            // widths 4, 3 and 2, so the overlap is darkest near the outline.
            GeneralPath hs = new GeneralPath();
            for (Shape s : drawList) {
                hs.append(s, false);
            }
            g.setColor(new Color(0, 0, 1, 0.2f));
            g.setStroke(new BasicStroke(4, BasicStroke.JOIN_ROUND, BasicStroke.CAP_ROUND));
            g.draw(hs);
            g.setStroke(new BasicStroke(3, BasicStroke.JOIN_ROUND, BasicStroke.CAP_ROUND));
            g.draw(hs);
            g.setStroke(new BasicStroke(2, BasicStroke.JOIN_ROUND, BasicStroke.CAP_ROUND));
            g.draw(hs);
        }

        // first fill
        for (int i = 0; i < fillList.size(); i++) {
            g.setPaint(fillColorList.get(i));
            Rectangle2D rect = fillList.get(i).getBounds2D();
            // Shapes one pixel wide or less are not filled. When frames are off, a vertical line
            // is stroked at the shape's own width through its centre, so the box still shows. With
            // frames on, only the outline pass below paints it.
            if (1 < rect.getWidth()) {
                Shape clip = g.getClip();
                Shape clp = clipList.get(i);
                if (clp != null) {
                    // clip intersects the current clip; the old clip is restored after the fill so
                    // the next shape is not cut.
                    g.clip(clp);
                }
                g.fill(fillList.get(i));
                g.setClip(clip);
            } else {
                if (!renderSettings.drawFrame) {
                    double offs = rect.getWidth();
                    g.setStroke(new BasicStroke((float) offs, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                    boundsLine.setLine(rect.getCenterX(), rect.getMaxY(), rect.getCenterX(), rect.getMinY());
                    g.draw(boundsLine);
                }
            }
        }

        // then outline
        if (renderSettings.drawFrame) {
            for (int i = 0; i < drawList.size(); i++) {
                g.setPaint(drawColorList.get(i));
                g.setStroke(drawStrokeList.get(i));
                Shape shape = drawList.get(i);
                Rectangle2D rect = shape.getBounds2D();
                // With sub-pixel rendering, an outline narrower than one pixel becomes a vertical
                // line of that width, reaching half a unit beyond the top and bottom.
                if (renderSettings.allowSubPixelRendering && !(1 < rect.getWidth())) {
                    g.setStroke(new BasicStroke((float) rect.getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
                    boundsLine.setLine(rect.getCenterX(), rect.getMaxY() + 0.5, rect.getCenterX(), rect.getMinY() - 0.5);
                    g.draw(boundsLine);
                } else {
                    g.draw(shape);
                }
            }
        }

        // name is null unless setLists chose a mode that shows a label.
        if (name != null) {
            GlyphVector gv = renderSettings.font.createGlyphVector(g.getFontRenderContext(), name);

            // write white square below
            if (highlight && (renderSettings.nameMode == FeatureNameMode.OVER || renderSettings.nameMode == FeatureNameMode.BEFORE && !keptOnFeatureShape)) {
                Rectangle2D gBounds = gv.getLogicalBounds();
                AffineTransform t = g.getTransform();
                g.translate(nameX, nameY);

                g.setColor(Color.WHITE);
                g.fill(gBounds);
                HighlightTools.highlight(g, gBounds);

                g.setTransform(t);
            }
            g.setColor(nameColor);
            g.drawGlyphVector(gv, nameX, nameY);
        }

        g.setTransform(origTransform);
    }

    private Color getOutlineColor(Color color) {
        return ColorTools.getOutlineColor(color);
    }

    private void setLists(float minX, float maxX, FontRenderContext frc, double pPos, List<Double> castPos, Region r, Color c, String name) {
        // first, clear previous shapes
        fillList.clear();
        clipList.clear();
        fillColorList.clear();
        drawList.clear();
        drawColorList.clear();
        drawStrokeList.clear();
        // same for name
        this.name = null;

        // get start and end x values of the feature
        float startX = (float) featureBoxTool.getStartCoordinate(r);
        // The feature's horizontal extent in drawing coordinates, from the region's start and end
        // as given by the box tool.
        float endX = (float) featureBoxTool.getEndCoordinate(r);

        // get colors
        float midX = (startX + endX) / 2;
        Paint leftPaint = null, rightPaint = null;
        // The gradient runs lighter to base colour across the left half and base to darker across
        // the right half, split at midX. In simple mode or without a gradient there is one flat
        // paint and rightPaint stays null.
        if (!simple && renderSettings.gradient) {
            leftPaint = new GradientPaint(startX, 0, getColor(ColorTools.getLighter(c)), midX, 0, getColor(c));
            rightPaint = new GradientPaint(midX, 0, getColor(c), endX, 0, getColor(ColorTools.getDarker(c)));
        } else {
            leftPaint = getColor(c);
        }

        // point variables to be used for connecting exons
        float xEnd = 0, xStart = 0;
        boolean first = true;
        Stroke drawStroke = BASIC_STROKE_1;
        Stroke connectStroke = BASIC_STROKE_2;

        // handle weird case
        if (1 < r.numIntervals() && endX - startX < 2 * r.numIntervals()) {
            // collapse
            r = new Region(r.getFirstPos(), r.getLastPos(), r.getStrand());
        }

        // This loop draw rects of each section
        for (Iterator iterator = r.getIntervalIterator(); iterator.hasNext(); ) {
            Interval i = (Interval) iterator.next();

            // Loop through r's localSections
            // in order to get shape of feature
            // and spacing between intervals
            Shape shape = featureBoxTool.getFeatureBox(i, r.getStrand(), first, !iterator.hasNext(), castPos);

            if (rightPaint == null) {
                fillColorList.add(leftPaint);
                fillList.add(shape);
                clipList.add(null);
            } else {
                // calculate overlap of cursor
                if (pPos - 10000 < midX && midX < pPos + 10000) {
                    fillColorList.add(leftPaint);
                    fillList.add(shape);
                    clipList.add(new Rectangle2D.Double(midX - 100000, -100, 100000, 200));
                    fillColorList.add(rightPaint);
                    fillList.add(shape);
                    clipList.add(new Rectangle2D.Double(midX, -100, 100000, 200));
                } else if (midX < pPos) {
                    fillColorList.add(rightPaint);
                    fillList.add(shape);
                    clipList.add(null);
                } else {
                    fillColorList.add(leftPaint);
                    fillList.add(shape);
                    clipList.add(null);
                }

            }

            // Selections get the selection frame colour; other features get an outline colour
            // derived from the feature colour.
            if (renderSettings.isSelection) {
                drawColorList.add(SelectionTools.getSelectionFrameColor(drawingContext));
            } else {
                drawColorList.add(getOutlineColor(c));
            }
            drawStrokeList.add(drawStroke);
            drawList.add(shape);

            // draw box arrows
            Shape extra = featureBoxTool.getExtraShape();
            if (extra != null) {
                // The extra shape reuses the colour just added for its box.
                drawColorList.add(drawColorList.get(drawColorList.size() - 1));
                drawStrokeList.add(drawStroke);
                drawList.add(extra);
            }

            // Draw the connect stick
            if (!first) {
                drawColorList.add(drawColorList.get(drawColorList.size() - 1));
                drawStrokeList.add(connectStroke);
                if (renderSettings.connect) {
                    drawList.add(drawConnect(xEnd, featureBoxTool.getStartX(), drawMinus));
                }
            } else {
                // The first interval's start is kept for placing the label.
                xStart = featureBoxTool.getStartX();
            }
            xEnd = featureBoxTool.getEndX();

            first = false;
        }


        // optionally take care of name placement
        boolean drawName = renderSettings.nameMode != FeatureNameMode.NONE && renderSettings.nameMode != FeatureNameMode.STACKED;
        boolean strandMinus = r.getStrand() == Region.STRAND_MINUS;
        if (drawName) {
            // Draw the name
            this.name = StringTools.truncate(name, 35);
            // The glyph "X" serves as the height reference. In OVER mode the text sits just above
            // the box, or just below it when drawMinus. Otherwise the text is centred on the
            // feature line.
            GlyphVector gvZ = renderSettings.font.createGlyphVector(frc, "X");
            float yOff = 0;
            if (renderSettings.nameMode == FeatureNameMode.OVER) {
                if (drawMinus) {
                    yOff = (float) -gvZ.getLogicalBounds().getMinY() + renderSettings.halfWidth;
                } else {
                    yOff = (float) -gvZ.getLogicalBounds().getMaxY() - renderSettings.halfWidth;
                }
            } else {
                yOff = (float) -gvZ.getLogicalBounds().getCenterY();
            }


            GlyphVector gv = renderSettings.font.createGlyphVector(frc, this.name);
            float nameWidth = (float) gv.getLogicalBounds().getWidth();
            // The XOR keeps BEFORE labels ahead of the feature in reading direction. On the plus
            // strand the label ends 1 unit left of the start (xStart 200, width 40 gives x = 159).
            // On the minus strand it starts 1 unit right of the end. Other modes on the minus
            // strand place the label so it ends at the feature's end.
            boolean keepLeft = renderSettings.nameMode == FeatureNameMode.BEFORE ^ strandMinus;
            float xOff = 1;

            if (keepLeft) {
                xOff = -nameWidth - 1;     // Text starts on the left border
            }
            float x = 0;
            if (strandMinus) {
                x = endX + xOff;
            } else {
                x = xStart + xOff;
            }
            keptOnFeatureShape = false;
            // The right edge is clamped first and the left edge second, so the left edge wins when
            // the label is wider than the window. For example, maxX 500, x 480 and width 40 give x
            // = 459.
            if (x + nameWidth + 1 > maxX) {
                x = maxX - nameWidth - 1;     // move back to fit in window
                keptOnFeatureShape = true;
            }
            if (x - 1 < minX) {
                x = minX + 1; // Text border could be outside the left border
                keptOnFeatureShape = true;
            }

            // Draw the flag
            if (renderSettings.nameMode == FeatureNameMode.FLAG) {
                // Draw flag line to beginning of name tag
                float xEP = Math.max(xStart, minX);
                float xLeft = x - 1;
                float xRight = x + nameWidth + 1;
                if (strandMinus) {
                    xEP = Math.min(endX, maxX);
                    float x1 = xLeft;
                    xLeft = xRight;
                    xRight = x1;
                }

                float yBase = -renderSettings.halfWidth;
                float yTop = -15;
                float yBot = -30;
                if (drawMinus) {
                    yBase = -yBase;
                    yTop = -yTop;
                    yBot = -yBot;
                }

                // draw the 'tag'
                GeneralPath shape = new GeneralPath();
                shape.moveTo(xLeft, yTop);
                shape.lineTo(xRight, yTop);
                shape.lineTo(xRight, yBot);
                shape.lineTo(xLeft, yBot);
                shape.lineTo(xLeft, yTop);
                fillColorList.add(getPaleColor(c));
                // The fill uses a copy taken before the stem curve is appended, so only the
                // rectangle is filled while the outline includes the stem.
                fillList.add((GeneralPath) shape.clone());
                clipList.add(null);

                shape.curveTo(xLeft, yBase, xEP, yTop, xEP, yBase);

                drawList.add(shape);
                drawColorList.add(drawColorList.get(0));
                drawStrokeList.add(drawStroke);
                // Moves the text to the tag's vertical middle: (-15 + -30) / 2 = -22.5 on the plus
                // side.
                yOff += (yTop + yBot) / 2;
            }

            this.nameX = x;
            this.nameY = yOff;

            // OVER and FLAG labels sit off the feature or on the pale tag and are drawn black.
            // Other modes reuse the first outline colour.
            if (renderSettings.nameMode == FeatureNameMode.OVER || renderSettings.nameMode == FeatureNameMode.FLAG) {
                nameColor = Color.BLACK;
            } else {
                nameColor = drawColorList.get(0);
            }
        }
    }

    /**
     * For start 100, end 200, halfWidth 5 and topDist 4 on the plus side, the path runs (100,-5),
     * (150,-9), (200,-5).
     */
    private Shape drawConnect(float start, float end, boolean drawMinus) {
        // Draw a bent line from start to end, peaking topDist beyond the box edge
        GeneralPath shape = new GeneralPath();
        if (drawMinus) {
            shape.moveTo(start, renderSettings.halfWidth);
            shape.lineTo((start + end) / 2, renderSettings.halfWidth + renderSettings.topDist);
            shape.lineTo(end, renderSettings.halfWidth);
        } else {
            shape.moveTo(start, -renderSettings.halfWidth);
            shape.lineTo((start + end) / 2, -renderSettings.halfWidth - renderSettings.topDist);
            shape.lineTo(end, -renderSettings.halfWidth);
        }

        return shape;
    }

    /**
     * Places the stacking offset, connectors, OVER labels and flags below the feature line instead
     * of above it.
     */
    public void setDrawMinus(boolean drawMinus) {
        this.drawMinus = drawMinus;
    }

    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public void setPale(boolean pale) {
        isPale = pale;
    }

    public void setRenderSettings(FeatureRenderSettings renderSettings) {
        this.renderSettings = renderSettings;
    }

    /**
     * A transparency below 1 replaces the colour's alpha. The pale flag then lightens the result.
     */
    private Color getColor(Color c) {
        if (renderSettings.transparency < 1) {
            float[] components = c.getRGBColorComponents(null);
            c = new Color(components[0], components[1], components[2], renderSettings.transparency);
        }
        if (isPale) {
            return getPaleColor(c);
        } else {
            return c;
        }
    }

    /**
     * Each RGB channel is mapped into 0.7 to 1 and alpha is kept, so pure red (1,0,0) becomes
     * (1,0.7,0.7).
     */
    private Color getPaleColor(Color c) {
        float[] components = c.getRGBComponents(null);
        return new Color(0.7f + 0.3f * components[0], 0.7f + 0.3f * components[1], 0.7f + 0.3f * components[2], components[3]);
    }
}
