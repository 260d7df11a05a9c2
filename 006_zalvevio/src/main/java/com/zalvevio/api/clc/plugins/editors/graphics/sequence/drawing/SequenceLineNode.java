/*
 * Draws one sequence as a horizontal 2-pixel line on a sequence editor canvas, with breaks where a
 * gap provider reports gaps, and forwards mouse events on the line to the context's name listener.
 * internalDraw picks the colour, splits the visible range around the gaps and passes each solid
 * segment to drawLine. drawLine strokes the segment on the bottom-most layer and adds a highlight
 * on the top-most layer when this sequence is the context's highlighted object. One Line2D is
 * reused for every segment. Hit testing narrows the inherited check to the horizontal extent of
 * the current position provider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.features.FeatureInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * A sequence line node.
 */
public class SequenceLineNode extends SequentialChildNode {

    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final SequenceTypeEditorModel editorModel;

    private final Sequence sequence;

    /**
     * Optional; when null the whole range is drawn as one line with no breaks.
     */
    private final FeatureInfoProvider gapInfoProvider;
    /**
     * Read on every draw, so a change of compactness mode takes effect on the next repaint without
     * rebuilding the node.
     */
    private final Source<CompactnessMode> compactness;

    public SequenceLineNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider,
                            final SequenceTypeCanvasRendererContext canvasRendererContext,
                            final Sequence sequence, FeatureInfoProvider gapInfoProvider,
                            Source<CompactnessMode> compactness) {
        super(letterPositionProvider, linePositionProvider, -2, 2);
        this.canvasRendererContext = canvasRendererContext;
        this.editorModel = canvasRendererContext.getEditorModel();

        this.sequence = sequence;
        this.gapInfoProvider = gapInfoProvider;
        this.compactness = compactness;

        // The listener is checked only once, here; if it is null at construction no mouse handling
        // is installed, and otherwise each handler fetches it again from the context on every
        // event.
        if (canvasRendererContext.getNameListener() != null) {
            addMouseInputListener(new MouseInputAdapter() {

                public void mouseClicked(MouseEvent event) {
                    canvasRendererContext.getNameListener().click(sequence, event);
                }

                // Popup triggers are tested on both press and release because AWT reports
                // isPopupTrigger on different events on different platforms.
                @Override
                public void mouseReleased(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.isPopupTrigger()) {
                        popup(event);
                    }
                }

                private void popup(MouseEvent event) {
                    canvasRendererContext.getNameListener().popup(sequence, event);
                    event.consume();
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    canvasRendererContext.getNameListener().mouseMoved(sequence, e);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    canvasRendererContext.getNameListener().mouseEntered(sequence, e);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    canvasRendererContext.getNameListener().mouseExited(sequence, e);
                }
            });
        }
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double offset) {
        // An empty range has nothing to draw.
        if (start == end) {
            return DrawingResult.NORMAL;
        }
        // When letter positions are in use and the compactness mode shows symbols, no line is
        // drawn.
        if (currentPositionProvider == this.letterPositionProvider && compactness.get().showSymbols()) {
            return DrawingResult.NORMAL;
        }
        LineColorInfoProviderModel colorProvider = editorModel.getSequenceInfoModel().getLineColorProvider();
        // Defaults to the colour already on the graphics context; a non-null colour from the line
        // colour provider replaces it and stays set on g2d after this call.
        Color sequenceColor = g2d.getColor();
        if (colorProvider != null) {
            Color color = colorProvider.getLineColor(sequence);
            if (color != null) {
                sequenceColor = color;
                g2d.setColor(sequenceColor);
            }
        }
        // Butt caps end each segment exactly at its coordinates, so gaps keep their full width.
        g2d.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        if (gapInfoProvider == null) {
            drawLine(g2d, drawingLayer, offset, start, end, scaleX);
        } else {
            List<FeatureInfo> gapList = gapInfoProvider.getFeatures(null, null, start, end, scaleX);
            // lastPos marks where the next solid segment begins. Example: range 0..100 with gaps
            // spanning 10..20 and 50..60 draws 0..10, 20..50 and 60..100. A gap that starts at or
            // before lastPos adds no segment but still moves lastPos to its end.
            int lastPos = start;
            for (FeatureInfo fi : gapList) {
                int min = fi.region.getFirstPos().getMin();
                int max = fi.region.getLastPos().getMax();
                if (min > lastPos) {
                    drawLine(g2d, drawingLayer, offset, lastPos, min, scaleX);
                }
                lastPos = max;
            }
            // Closes the line after the last gap; if a gap reaches end or beyond, nothing more is
            // drawn.
            if (end > lastPos) {
                drawLine(g2d, drawingLayer, offset, lastPos, end, scaleX);
            }
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Reused by drawLine for each segment instead of allocating a new shape.
     */
    private final Line2D line = new Line2D.Double();

    private void drawLine(Graphics2D g2d, DrawingLayer drawingLayer, double offset, int start, int end, double scale) {
        // Both ends are converted with the node's scaleX and shifted left by offset; the line lies
        // on y = 0 of the node's own coordinate space.
        double minCoor = currentPositionProvider.getCoordinate(start, scaleX) - offset;
        double maxCoor = currentPositionProvider.getCoordinate(end, scaleX) - offset;
        this.line.setLine(minCoor, 0d, maxCoor, 0d);
        // Highlight and line are decided separately per layer, so a layer that is both top-most
        // and bottom-most gets both. The highlighted object is compared with this sequence by
        // identity.
        if (DrawingLayer.isTopMost(drawingLayer) && this.canvasRendererContext.getHighlightedObject() == sequence) {
            HighlightTools.highlight(g2d, line, 2f);
        }
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            g2d.draw(line);
        }
    }

    /**
     * Returns true if the coordinates specified is inside this object.
     *
     * @param x X-coordinate - horizontal position (+ to right)
     * @param y Y-coordinate - vertical position (+ down)
     */
    protected boolean isInside(double x, double y) {
        // A point must also lie between the provider's start and end coordinates, inclusive, to
        // count as inside.
        return super.isInside(x, y)
               && currentPositionProvider.getStartCoordinate(this.scaleX) <= x
               && x <= currentPositionProvider.getEndCoordinate(this.scaleX);

    }
}
