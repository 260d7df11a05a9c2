/*
 * Draws one primer length as a row of small round blobs, one per residue, each colored from strand
 * feature counts and from the state combined over all binary data providers. A length label is
 * drawn to the left of the row. When the scale is below 0.2, or while any provider lacks data, a
 * box is drawn for the range instead. The highlight flag and the current position are set from
 * outside and read during drawing to put a glow around one residue. The factory-made mouse
 * listener is attached in the constructor and detached in cleanup.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.gene.editors.primer.PrimerInfoProviderFactory;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.LazyDataProvider;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.MouseInputListener;

public class PrimerUltraCompactNode
    extends AbstractPrimerNode {
    private final PrimerCanvasRendererContext canvasRendererContext;
    private final int length;
    /**
     * The glow is drawn only when this is true and curPos equals the residue index being drawn.
     * The initial -1 matches no index from a non-negative range.
     */
    private boolean highLight = false;
    private int curPos = -1;
    /**
     * Kept so that cleanup removes exactly the listener added in the constructor.
     */
    private MouseInputListener mouseInputListener;
    private final List<BinaryLazyDataProvider> dataProviders;

    @Override
    public void cleanup() {
        super.cleanup();
        removeMouseInputListener(mouseInputListener);
    }

    public PrimerUltraCompactNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                                  StrandDataProvider strandProvider, PrimerCanvasRendererContext canvasRendererContext,
                                  List<BinaryLazyDataProvider> dataProviders, int length,
                                  PrimerInfoProviderFactory primerInfoProviderFactory) {
        super(canvasRendererContext.getApplicationContext(), letterPositionProvider, linePositionProvider,
              strandProvider, 0.0, 5);

        this.canvasRendererContext = canvasRendererContext;
        this.dataProviders = dataProviders;
        this.length = length;

        mouseInputListener = primerInfoProviderFactory.createPrimerUltraCompactNodeMouseInputListener(this,
                                                                                                      canvasRendererContext,
                                                                                                      dataProviders,
                                                                                                      strandProvider,
                                                                                                      length);
        addMouseInputListener(mouseInputListener);
    }

    public void setHighlight(boolean highlight) {
        highLight = highlight;
    }

    public void setCurrentPosition(int currentPosition) {
        curPos = currentPosition;
    }

    /**
     * Returns false for a null or empty list, and as soon as any element is null or reports no
     * available data. Only a non-empty list of providers that all have data returns true.
     */
    protected boolean areProvidersNotEmptyAndReady(List<BinaryLazyDataProvider> dataProviders) {
        if (dataProviders == null || dataProviders.isEmpty()) {
            return false;
        }
        Iterator<BinaryLazyDataProvider> iter = dataProviders.iterator();
        while (iter.hasNext()) {
            LazyDataProvider dp = iter.next();
            if (dp == null || !dp.isDataAvailable()) {
                return false;
            }
        }
        return true;
    }

    protected DrawingResult internalDraw(Graphics2D g2d,
                                         final boolean drawOutline,
                                         DrawingLayer drawingLayer,
                                         final int start,
                                         final int end,
                                         double offset) {
                                             
        // In this case the whole range becomes a single box and no length label is drawn.
        if (scaleX < 0.2 || !areProvidersNotEmptyAndReady(dataProviders)) {
            drawBox(g2d, start, end, offset);
            return DrawingResult.NORMAL;
        }
        
        Sequence sequence = canvasRendererContext.getSequence();

        // The incoming transform is saved so each residue can restart from it. Without this reset,
        // the translations would add up across the loop.
        AffineTransform t = g2d.getTransform();
        Shape shape = getBlobShape();
        for (int i = start; i < end; i++) {
            // Positions without features are skipped. More than one feature is shown in black
            // without consulting the providers, and exactly one feature uses the combined provider
            // state.
            int featureCount = this.strandProvider.getFeatureCount(sequence, i, length);
            if (featureCount == 0) {
                continue;
            }
            if (featureCount > 1) {
                g2d.setColor(Color.BLACK);
            } else {
                int state = getState(this.strandProvider, this.dataProviders, sequence, i, length);
                // State 0 draws nothing, 1 is light green and 2 is dark red. Any other value keeps
                // the color g2d already has, which after the first drawn blob is the black left by
                // the outline step.
                if (state == 0) {
                    continue;
                } else if (state == 1) {
                    g2d.setColor(new Color(150, 255, 150));
                } else if (state == 2) {
                    g2d.setColor(new Color(180, 000, 000));
                }
            }

            g2d.setTransform(t);
            // The x value is the residue's center coordinate minus the scroll offset. The y shift
            // of 2.5 moves the circle, which spans -2.5 to 2.5, to span 0 to 5.
            double x = currentPositionProvider.getCenterCoordinate(i, scaleX) - offset;
            g2d.translate(x, 2.5);
            
            // draw a glow highlight 
            if (highLight && curPos == i) {
                // The stroke and color are saved and restored so the fill below still uses the
                // state color. The three translucent blue outlines of widths 4, 3 and 2 overlap
                // most near the rim and build up a glow there.
                Stroke  orgStroke = g2d.getStroke();
                Color   orgColor = g2d.getColor();
                g2d.setColor(new Color (0, 0, 1, 0.2f));
                g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(orgStroke);
                g2d.setColor(orgColor);
            }

            g2d.fill(shape);
            g2d.setColor(Color.BLACK);
            g2d.draw(shape);
        }
        
        float   y = 5;    // label y position
        // The label is anchored at the start residue's coordinate and, after the transform reset,
        // drawn 65 units further left at y 5. A length of 20, for example, shows as Lgt: 20.
        float   x = (float)(currentPositionProvider.getCoordinate(start, scaleX) - offset);// label x position

        g2d.setTransform(t);
        
        g2d.drawString("Lgt: " + length, x - 65, y);
                                        
        return DrawingResult.NORMAL;
    }

    /**
     * Variant without feature counts: an empty provider list draws nothing, and a scale below 0.2
     * or any provider lacking data draws a box. States map to green, red, or cyan for any other
     * value, and state 2 also gets a short line through the blob's center.
     */
    protected void internalDraw2(Graphics2D g2d, int start, int end, double offset) {
        if (dataProviders.size() == 0) {
            return;    // no data
        }

        Iterator<BinaryLazyDataProvider> iter = dataProviders.iterator();
        while (iter.hasNext()) {
            LazyDataProvider dp = iter.next();
            if (scaleX < 0.2 || !dp.isDataAvailable()) {
                drawBox(g2d, start, end, offset);
                return;
            }
        }

        Sequence sequence = canvasRendererContext.getSequence();

        AffineTransform t = g2d.getTransform();
        Shape shape = getBlobShape();
        for (int i = start; i < end; i++) {
            int state = getState(this.strandProvider, this.dataProviders, sequence, i, length);
            if (state == 0) {
                continue;
            } else if (state == 1) {
                g2d.setColor(Color.GREEN);
            } else if (state == 2) {
                g2d.setColor(Color.RED);
            } else {
                g2d.setColor(Color.CYAN);
            }

            g2d.setTransform(t);
            double x = currentPositionProvider.getCenterCoordinate(i, scaleX) - offset;
            g2d.translate(x, 2.5);

            // draw a glow highlight 
            if (highLight && curPos == i) {
                Stroke  orgStroke = g2d.getStroke();
                Color   orgColor = g2d.getColor();
                g2d.setColor(new Color (0, 0, 1, 0.2f));
                g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(orgStroke);
                g2d.setColor(orgColor);
            }

            g2d.fill(shape);

            g2d.setColor(Color.BLACK);
            g2d.draw(shape);
            if (state == 2) {
                // draw a black line through it if it possibly is non hit
                g2d.drawLine(-2, 0, 2, 0);                
            }
        }
        float   y = 5;    // label y position
        float   x = (float)(currentPositionProvider.getCoordinate(start, scaleX) - offset);// label x position

        g2d.setTransform(t);
        
        g2d.drawString("Lgt: " + length, x - 65, y);
                                        
    }

    /**
     *  A Shape that is used for painting each of the primer letter on the ultracompact view.
     *
     *@return    a shape
     */
    private Shape getBlobShape() {
        // A circle of diameter 5 centered on the origin, so callers must translate to the residue
        // center before drawing it. A new instance is made on each call.
        return new Ellipse2D.Double(-2.5, -2.5, 5, 5);
    }
}
