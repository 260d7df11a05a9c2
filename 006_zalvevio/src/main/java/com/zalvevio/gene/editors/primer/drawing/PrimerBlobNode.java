/*
 * Draws one dot per position where a single binary data provider applies: green where the provider
 * passes, red where it fails. A label with the provider's short name and primer length sits to the
 * left. A mouse listener built by the factory is attached at construction and removed in cleanup.
 * setHighlight and setCurrentPosition together pick one dot to ring with a faint blue halo.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.PrimerCanvasRendererContext;
import com.zalvevio.gene.editors.primer.PrimerInfoProviderFactory;
import com.zalvevio.gene.editors.primer.info.BinaryLazyDataProvider;
import com.zalvevio.gene.editors.primer.info.StrandDataProvider;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

import javax.swing.event.MouseInputListener;

public class PrimerBlobNode extends AbstractPrimerNode {

    private PrimerCanvasRendererContext canvasRendererContext;
    private BinaryLazyDataProvider dataProvider;
    private boolean highLight = false;
    /**
     * -1 matches no drawn position, so no halo appears until a position is set.
     */
    private int curPos = -1;
    private MouseInputListener mouseInputListener;
    private int length;

    @Override
    public void cleanup() {
        super.cleanup();
        // Removes the listener that the constructor added, after the superclass has cleaned up.
        this.removeMouseInputListener(mouseInputListener);
    }

    public PrimerBlobNode(PositionProvider letterPositionProvider, 
            PositionProvider linePositionProvider, 
            StrandDataProvider strandProvider, 
            PrimerCanvasRendererContext canvasRendererContext, 
            BinaryLazyDataProvider dataProvider, 
            int length, 
            PrimerInfoProviderFactory primerInfoProviderFactory) {

        // The node's vertical range of 0 to 5 matches the 5-pixel dots.
        super(canvasRendererContext.getApplicationContext(), letterPositionProvider, linePositionProvider, strandProvider, 0, 5);
        this.canvasRendererContext = canvasRendererContext;
        this.dataProvider = dataProvider;
        this.length = length;
        // The listener is built from this node and the same data provider, strand provider and
        // length that drawing uses.
        mouseInputListener = primerInfoProviderFactory.createPrimerBlobNodeMouseInputListener(this,canvasRendererContext, dataProvider, strandProvider, length);
        this.addMouseInputListener(mouseInputListener);

    }

    
    public void setHighlight(boolean highlight) {
        this.highLight = highlight;
    }

    public void setCurrentPosition(int currentPosition) {
        this.curPos = currentPosition;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double xoffset) {
        // Below a horizontal scale of 0.2, or without a provider or its data, only the plain box
        // is drawn, with no dots or label.
        if (scaleX < 0.2 || dataProvider == null || !dataProvider.isDataAvailable()) {
            drawBox(g2d, start, end, xoffset);
            return DrawingResult.NORMAL;
        }
        Sequence sequence = canvasRendererContext.getSequence();



        AffineTransform t = g2d.getTransform();
        final Shape shape = new Ellipse2D.Double(-2.5, -2.5, 5, 5);
        for (int i = start; i < end; i++) {

            // Positions whose span falls outside primer regions get no dot at all.
            int state = getState(strandProvider, dataProvider, sequence, i, length);
            if (state == AbstractPrimerNode.STATE_IRRELEVANT) {
                continue;
            }

            // state != STATE_IRRELEVANT
            if (dataProvider.isValid(sequence, i, length)) {
                g2d.setColor(Color.GREEN);
            } else {
                // Invalid positions are only drawn when covered by exactly one strand feature.
                if (strandProvider.getFeatureCount(sequence, i, length) != 1) {
                    continue;
                }
                g2d.setColor(Color.RED);
            }

            // Resetting to the saved transform places each dot relative to the node rather than to
            // the previous dot.
            g2d.setTransform(t);
            g2d.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - xoffset, 2.5);

            if (highLight && curPos == i) {
                // The colour and stroke are saved and restored so that the fill and outline below
                // still use the chosen green or red and the normal stroke.
                Color orgColor = g2d.getColor();
                Stroke orgStroke = g2d.getStroke();
                // Strokes of width 4, 3 and 2 in 20%-opaque blue overlap, giving a halo that is
                // darkest near the dot.
                g2d.setColor(new Color(0, 0, 1, 0.2f));
                g2d.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.draw(shape);
                g2d.setColor(orgColor);
                g2d.setStroke(orgStroke);
            }


            // The dot is filled first and outlined second, so the black outline stays on top.
            g2d.fill(shape);
            g2d.setColor(Color.BLACK);
            g2d.draw(shape);


        }

        final float height = 5;
        // The label starts 75 pixels left of the first visible position, with its baseline at y =
        // 5.
        final float startX = (float) (currentPositionProvider.getCoordinate(start, scaleX) - xoffset);
        g2d.setTransform(t);
        g2d.drawString(dataProvider.getShortName() + " L:" + length, startX - 75, height);
        return DrawingResult.NORMAL;
    }
}
