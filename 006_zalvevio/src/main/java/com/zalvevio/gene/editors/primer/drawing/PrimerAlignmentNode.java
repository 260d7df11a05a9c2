/*
 * Draws a red dot with a black outline under each visible position. This happens only while the
 * letter position provider is current and the indexer counts at least one sequence. With the other
 * provider current it draws just the plain box, and with no sequences it draws nothing.
 */
package com.zalvevio.gene.editors.primer.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.LetterBoxNode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;

public class PrimerAlignmentNode extends LetterBoxNode {

    private MultiIndexer indexer;

    public PrimerAlignmentNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, SequenceTypeCanvasRendererContext canvasRendererContext, MultiIndexer indexer) {
        super(letterPositionProvider, linePositionProvider);
        this.indexer = indexer;

    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double xoffset) {
        if (currentPositionProvider != letterPositionProvider) {
            drawBox(g2d, start, end, xoffset);
            return DrawingResult.NORMAL;
        }
        // No counted sequences means there is nothing to mark, so the node is left empty.
        if (indexer.getSequenceCount(false, true) == 0) {
            return DrawingResult.NORMAL;
        }

        Shape shape = new Ellipse2D.Double(-2.5, -2.5, 5, 5);

        // The saved transform is restored before each translate so that offsets do not pile up
        // from one position to the next.
        AffineTransform t = g2d.getTransform();

        for (int i = start; i < end; i++) {
            g2d.setTransform(t);
            // The 5-pixel circle is centred on the position's x and 2.5 down, so it fills the top
            // 5 pixels of the node.
            g2d.translate(currentPositionProvider.getCenterCoordinate(i, scaleX) - xoffset, 2.5);

            g2d.setColor(Color.BLACK);
            g2d.draw(shape);
            g2d.setColor(Color.RED);
            g2d.fill(shape);
        }
        return DrawingResult.NORMAL;

    }
}
