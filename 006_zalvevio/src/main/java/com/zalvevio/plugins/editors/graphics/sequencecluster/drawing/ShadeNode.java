/*
 * Paints a translucent white overlay over the parts of one cluster row that fall outside its
 * excluded-ends range. It can also draw vertical drag handles where the alignment starts and ends.
 * The vertical extent comes from a peer node, and horizontal positions come from the
 * ConsensusIndexer and its exclude-ends indexer, converted through the position provider. When an
 * alignment endpoint is being dragged, the highlighted object's new alignment region replaces the
 * indexer's endpoint, so the shading and handle follow the drag before anything is committed.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.drawing;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacade;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Shares the peer's position providers and vertical bounds, so it overlays the peer's row exactly.
 */
public final class ShadeNode extends SequentialChildNode {
    private final SequentialChildNode peer;
    private final SequenceTypeCanvasRendererContext canvasRendererContext;
    private final ConsensusIndexer multiIndexer;
    private final SequencePart sequencePart;
    /**
     * Fixed at construction from the context type and its setting. internalDraw still adds
     * compactness and zoom checks on each draw.
     */
    private final boolean showDragHandles;
    /**
     * White at 70% opacity, which lightens the peer's drawing rather than hiding it.
     */
    private final static Color COLOR = new Color(1f, 1f, 1f, 0.7f);
    private final static Color VERTICAL_LINE_COLOR = new Color(0.5f, 0.5f, 0.5f, 0.7f);

    public ShadeNode(SequentialChildNode peer, SequenceTypeCanvasRendererContext canvasRendererContext,
                     ConsensusIndexer multiIndexer, SequencePart part) {
        super(peer.getLetterPositionProvider(), peer.getLinePositionProvider());
        this.peer = peer;
        this.canvasRendererContext = canvasRendererContext;
        this. multiIndexer = multiIndexer;
        this.sequencePart = part;
        showDragHandles = canvasRendererContext instanceof SequenceClusterCanvasRendererContext &&
         ((SequenceClusterCanvasRendererContext) canvasRendererContext).enableDragAlignmentEndpoints();
    }

    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end, double y) {

        // This indexer gives the narrower start and end. The span between the plain indexer's
        // bounds and these bounds is what gets shaded.
        MultiIndexer exludeEndsIndexer = multiIndexer.getExcludeEndsIndexer();

        // Parts whose locator is special get neither shading nor handles.
        if(sequencePart.locator().isSpecial()) return DrawingResult.NORMAL;

        int seqStartIncl = multiIndexer.getSequenceStart(sequencePart);
        int seqEndIncl = multiIndexer.getSequenceEnd(sequencePart);
        int seqStartExcl = exludeEndsIndexer.getSequenceStart(sequencePart);
        int seqEndExcl = exludeEndsIndexer.getSequenceEnd(sequencePart);


        // The drawn window start to end and the four sequence bounds are all converted to pixels
        // in the same way, so every comparison below is made in one coordinate space.
        float startDraw = (float) (currentPositionProvider.getCoordinate(start, getScaleX()) - y);
        float endDraw = (float) (currentPositionProvider.getCoordinate(end, getScaleX() ) - y);
        float startExcl = (float) (currentPositionProvider.getCoordinate(seqStartExcl, getScaleX()) - y);
        float endExcl = (float) (currentPositionProvider.getCoordinate(seqEndExcl, getScaleX()) - y);
        float startIncl = (float) (currentPositionProvider.getCoordinate(seqStartIncl, getScaleX() ) - y);
        float endIncl = (float) (currentPositionProvider.getCoordinate(seqEndIncl, getScaleX() ) - y);

        boolean showStartHandle = false;
        boolean showEndHandle = false;
        boolean highlightStart = false;
        boolean highlightEnd = false;

        // Handles only appear at compactness that compares at or before LOW, and only at a
        // horizontal scale above 0.99.
        boolean showDragHandles = this.showDragHandles &&
                canvasRendererContext instanceof SequenceClusterCanvasRendererContext &&
                CompactnessMode.LOW.compareTo(((SequenceClusterCanvasRendererContext) canvasRendererContext).getEditorModel().getAssemblyModel().getCompactness()) >= 0 &&
                0.99 < getScaleX();
        if(showDragHandles) {
            // While one of this row's endpoints is highlighted for dragging, its pixel position is
            // moved to the proposed new alignment region and marked for highlighting.
            if(canvasRendererContext.getHighlightedObject() instanceof LocalAlignmentDraggableEndPointInfo) {
                LocalAlignmentDraggableEndPointInfo info = (LocalAlignmentDraggableEndPointInfo) canvasRendererContext.getHighlightedObject();
                DoubleInt newAlignRange = info.getNewAlignmentRegion();
                int currentAlignStart = newAlignRange.n1;
                int currentAlignEnd = newAlignRange.n2;
                // Tail-wrapped parts are offset by the indexer length. For example, with length
                // 1000 a new start of 1050 becomes 50.
                if(sequencePart.wrap() == Wrap.TAIL ) {
                    currentAlignStart -= multiIndexer.getLength();
                    currentAlignEnd -= multiIndexer.getLength();
                }
                if(info.getSequencePart().equals(sequencePart)) {
                    if(info.isAlignmentStart()) {
                        startExcl = (float) (currentPositionProvider.getCoordinate(currentAlignStart, getScaleX()) - y);
                        highlightStart = true;
                    } else {
                        endExcl = (float) (currentPositionProvider.getCoordinate(currentAlignEnd, getScaleX()) - y);
                        highlightEnd = true;
                    }
                }
            }

            AssemblySequenceClusterFacade facade = AssemblySequenceClusterFacadeFactory.createFacade();
            // A handle is shown only when its pixel lies within the drawn window, and either it is
            // being dragged or the facade reports that position as a real alignment start or end
            // point.
            showStartHandle = startDraw <= startExcl && startExcl <= endDraw && (highlightStart || facade.isAlignmentStartPoint((AssemblySequenceCluster) multiIndexer.getObject(), multiIndexer, sequencePart, seqStartExcl));
            showEndHandle = startDraw <= endExcl && endExcl <= endDraw && (highlightEnd || facade.isAlignmentEndPoint((AssemblySequenceCluster) multiIndexer.getObject(), multiIndexer, sequencePart, seqEndExcl));
        }

        // If both excluded bounds lie outside the window, nothing is shaded, and neither handle
        // passed the window test, so drawing can stop.
        if(startExcl < startDraw && endDraw < endExcl) return DrawingResult.NORMAL;
        float min = (float) getMinY();
        float max = (float) getMaxY();

        // In a cluster context that is compact, a strip narrower than one pixel is skipped. For
        // example, startExcl - startIncl = 0.4 and endIncl - endExcl = 0.2 draws no shading.
        boolean drawShading = !(canvasRendererContext instanceof SequenceClusterCanvasRendererContext) ||
              (((SequenceClusterCanvasRendererContext) canvasRendererContext).getEditorModel().getAssemblyModel().getCompactness() == CompactnessMode.NOT_COMPACT ||
              1 <= (startExcl - startIncl) ||
              1 <= (endIncl - endExcl));

        if(drawShading) {
            GeneralPath gp = new GeneralPath();
            // Left strip runs from the window start to the excluded start, capped at the window
            // end.
            if( startDraw < startExcl) {
                gp.moveTo(startDraw, min);
                gp.lineTo(Math.min(endDraw, startExcl), min);
                gp.lineTo(Math.min(endDraw, startExcl), max);
                gp.lineTo(startDraw, max);
                gp.closePath();
            }

            // Right strip runs from the excluded end to the window end, starting no earlier than
            // the window start; both strips go into one path and are filled once.
            if(endExcl < endDraw) {
                gp.moveTo(endDraw, min);
                gp.lineTo(Math.max(startDraw, endExcl), min);
                gp.lineTo(Math.max(startDraw, endExcl), max);
                gp.lineTo(endDraw, max);
                gp.closePath();
            }

            g2d.setColor(COLOR);
            g2d.fill(gp);
        }

        // The handle grip spans at most 7.5 pixels either side of zero, clamped to the row's own
        // vertical bounds.
        float handleMin = Math.max(-7.5f, min);
        float handleMax = Math.min(7.5f, max);

        if(showStartHandle) {
            // A thin full-height line marks the boundary, then a thicker round-capped grip is
            // drawn over its middle. The strokes and colour set here stay on g2d after drawing.
            final Line2D startVerticalLine = new Line2D.Float(startExcl, min, startExcl, max) ;
            final Line2D startVerticalLineHandle = new Line2D.Float(startExcl, handleMin, startExcl, handleMax) ;
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            g2d.setColor(VERTICAL_LINE_COLOR);
            g2d.draw(startVerticalLine);
            g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.draw(startVerticalLineHandle);
            if(highlightStart) HighlightTools.highlight(g2d, startVerticalLineHandle, 2f);
        }
        // Mirrors the start handle at the excluded end position.
        if(showEndHandle) {
            final Line2D endVerticalLine = new Line2D.Float(endExcl, min, endExcl, max) ;
            final Line2D endVerticalLineHandle = new Line2D.Float(endExcl, handleMin, endExcl, handleMax) ;
            g2d.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
            g2d.setColor(VERTICAL_LINE_COLOR);
            g2d.draw(endVerticalLine);
            g2d.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.draw(endVerticalLineHandle);
            if(highlightEnd) HighlightTools.highlight(g2d, endVerticalLineHandle, 2f);
        }
    
        return DrawingResult.NORMAL;
    }

    /**
     * Bounds are taken from the peer on every call, so they track any change in its layout.
     */
    public double getMinY() {
        return peer.getMinY();
    }

    public double getMaxY() {
        return peer.getMaxY();
    }
}
