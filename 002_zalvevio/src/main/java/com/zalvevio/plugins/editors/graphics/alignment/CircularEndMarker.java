/*
 * Draws double chevron arrows at the ends of a non-linear sequence; a linear sequence gets none.
 * internalDraw checks whether the drawn range starts or ends on the sequence boundary. It draws a
 * left-pointing arrow before the start and a right-pointing arrow past the end coordinate.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

class CircularEndMarker extends SequentialChildNode {
    private static final Stroke ARROW_STROKE = new BasicStroke(0.5F);
    private final GeneralPath arrowPath = new GeneralPath();
    private final BasicIndexer indexer;
    /**
     * When true the ends are the indexer's sequence start and end, otherwise 0 and the full
     * length.
     */
    private final boolean atStart;

    CircularEndMarker(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, BasicIndexer indexer, boolean atStart) {
        super(letterPositionProvider, linePositionProvider);
        this.indexer = indexer;
        this.atStart = atStart;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D graphics, boolean drawFlag, DrawingLayer layer, int startPosition, int endPosition, double offsetX) {
        if (!this.indexer.getBasicSequence().isLinear()) {
            if (startPosition == (this.atStart ? this.indexer.getSequenceStart() : 0)) {
                this.drawLeftArrow(graphics, offsetX);
            }

            if (endPosition == (this.atStart ? this.indexer.getSequenceEnd() : this.indexer.getLength())) {
                this.drawRightArrow(graphics, offsetX);
            }
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Two left-pointing chevrons, each reaching 4 units above and below y = 0, placed just left of
     * x = 0 after shifting by offsetX.
     */
    private void drawLeftArrow(Graphics2D graphics, double offsetX) {
        // The single path object is reused, so it is reset to hold only this arrow.
        this.arrowPath.reset();
        this.arrowPath.moveTo(-0.53125F - (float) offsetX, 4.0F);
        this.arrowPath.lineTo(-2.65625F - (float) offsetX, 0.0F);
        this.arrowPath.lineTo(-0.53125F - (float) offsetX, -4.0F);
        this.arrowPath.moveTo(-2.125F - (float) offsetX, 4.0F);
        this.arrowPath.lineTo(-4.25F - (float) offsetX, 0.0F);
        this.arrowPath.lineTo(-2.125F - (float) offsetX, -4.0F);
        graphics.setStroke(ARROW_STROKE);
        graphics.draw(this.arrowPath);
    }

    private void drawRightArrow(Graphics2D graphics, double offsetX) {
        this.arrowPath.reset();
        // Moving the origin to the provider's end coordinate puts the mirrored chevrons just right
        // of the drawn end.
        offsetX -= this.currentPositionProvider.getEndCoordinate(this.scaleX);
        this.arrowPath.moveTo(0.53125F - (float) offsetX, 4.0F);
        this.arrowPath.lineTo(2.65625F - (float) offsetX, 0.0F);
        this.arrowPath.lineTo(0.53125F - (float) offsetX, -4.0F);
        this.arrowPath.moveTo(2.125F - (float) offsetX, 4.0F);
        this.arrowPath.lineTo(4.25F - (float) offsetX, 0.0F);
        this.arrowPath.lineTo(2.125F - (float) offsetX, -4.0F);
        graphics.setStroke(ARROW_STROKE);
        graphics.draw(this.arrowPath);
    }
}
