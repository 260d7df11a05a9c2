/*
 * Overlays one sequence part's row in the cluster view with shading and boundary lines for where
 * its aligned portion starts and ends. It is drawn on top of a wrapped child node, whose position
 * providers and vertical extent it reuses. internalDraw converts positions to screen x: the part's
 * full extent comes from the consensus indexer, and its aligned extent comes from the exclude-ends
 * indexer. Visible areas outside the aligned extent are shaded. In small-gap mode, vertical
 * boundary lines are added, and one follows a dragged alignment end while that drag is
 * highlighted. Parts with a special locator draw nothing.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterEditor;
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
 * Draws lines showing the contig start and end based on the part selected in the ConsensusIndexer provided in the Constructor
 */
public final class ConsensusBoundaryNode extends SequentialChildNode {

	private final SequenceTypeEditor editor;
	private final ConsensusIndexer consensusIndexer;
	private final SequentialChildNode childNode;
	private final SequencePart part;
	/**
	 * True only for a FreeSequenceClusterEditor with alignment-end editing enabled; it is computed
	 * once in the constructor, so a later change to that setting does not affect an existing node.
	 */
	private final boolean freeEditor;
	

	/**
	 * Translucent white used to shade the row outside the aligned extent; bandColor is the
	 * translucent grey of the boundary lines.
	 */
	private static final Color highlightFill = new Color(1, 1, 1, 0.7f);
	private static final Color bandColor = new Color(0.5f, 0.5f, 0.5f, 0.7f);

	/**
	 * The associated nodes are expected to be drawn first. The ConsensusBoudnary - line is then added on top.
	 */
	public ConsensusBoundaryNode(SequentialChildNode childNode, SequenceTypeEditor editor, ConsensusIndexer consensusIndexer, SequencePart part) {
		// Sharing the child's position providers keeps this overlay's x coordinates aligned with
		// the row it covers.
		super(childNode.getLetterPositionProvider(), childNode.getLinePositionProvider());
		this.childNode = childNode;
		this.editor = editor;
		this.consensusIndexer = consensusIndexer;
		this.part = part;
		freeEditor = editor instanceof FreeSequenceClusterEditor && ((FreeSequenceClusterEditor) editor).isAlignmentEndEditingEnabled();
	}


	@Override
	protected DrawingResult internalDraw(Graphics2D g, boolean highlight, DrawingLayer layer, int startIndex, int endIndex, double plotOffset) {
		final MultiIndexer excludeEndsIndexer = consensusIndexer.getExcludeEndsIndexer();
		if(part.locator().isSpecial()) {
			return DrawingResult.NORMAL;
		}
		int sequenceStart = consensusIndexer.getSequenceStart(part);
		int sequenceEnd = consensusIndexer.getSequenceEnd(part);
		int alignmentStart = excludeEndsIndexer.getSequenceStart(part);
		int alignmentEnd = excludeEndsIndexer.getSequenceEnd(part);
		// Every x below is a position converted at the current scale and shifted left by
		// plotOffset. leftStart and rightEnd bound the visible range, leftEdge and rightEdge bound
		// the aligned extent, and the sequence pair bounds the full extent.
		float leftStart = (float) (currentPositionProvider.getCoordinate(startIndex, getScaleX()) - plotOffset);
		float rightEnd = (float) (currentPositionProvider.getCoordinate(endIndex, getScaleX()) - plotOffset);
		float leftEdge = (float) (currentPositionProvider.getCoordinate(alignmentStart, getScaleX()) - plotOffset);
		float rightEdge = (float) (currentPositionProvider.getCoordinate(alignmentEnd, getScaleX()) - plotOffset);
		float sequenceLeftStart = (float) (currentPositionProvider.getCoordinate(sequenceStart, getScaleX()) - plotOffset);
		float sequenceRightEnd = (float) (currentPositionProvider.getCoordinate(sequenceEnd, getScaleX()) - plotOffset);
		
		boolean drawLeftHighlight = false;
		boolean drawRightHighlight = false;
		boolean leftHighlight = false;
		boolean rightHighlight = false;
		
		// Small-gap mode needs alignment-end editing, a compactness declared no later than LOW in
		// CompactnessMode, and a horizontal scale above 0.99.
		boolean smallGapMode = freeEditor && editor instanceof SequenceClusterEditor && 0 <= CompactnessMode.LOW.compareTo(((SequenceClusterEditor)editor).getAssemblyModel().getCompactness()) && 0.99 < getScaleX();
		if(smallGapMode) {
			if(editor.getHighlightedObject() instanceof LocalAlignmentEndDrag) {
				final LocalAlignmentEndDrag ls = (LocalAlignmentEndDrag) editor.getHighlightedObject();
				final DoubleInt sdi = ls.getCursor();
				int startPosition = sdi.n1;
				int endPosition = sdi.n2;
				// Tail parts have their drag cursor shifted back by the consensus length; with
				// length 1000, a cursor at 1005 becomes 5.
				if(part.wrap() == Wrap.TAIL) {
					startPosition -= consensusIndexer.getLength();
					endPosition -= consensusIndexer.getLength();
				}
				// Only a drag on this same part moves an edge: a start drag replaces leftEdge and
				// a drag on the other end replaces rightEdge, and each case flags its line for the
				// highlight.
				if(ls.getSequencePart().equals(part)) {
					if(ls.isStart()) {
						leftEdge = (float) (currentPositionProvider.getCoordinate(startPosition, getScaleX()) - plotOffset);
						drawLeftHighlight = true;
					} else {
						rightEdge = (float) (currentPositionProvider.getCoordinate(endPosition, getScaleX()) - plotOffset);
						drawRightHighlight = true;			
					}
				}
			}
			final AssemblySequenceClusterFacade facade = AssemblySequenceClusterFacadeFactory.createFacade();
			// A boundary line is shown only when its edge lies within the visible range and it is
			// either being dragged or reported by the facade as an alignment start or end point.
			leftHighlight = leftStart <= leftEdge && leftEdge <= rightEnd && (
					drawLeftHighlight || 
					facade.isAlignmentStartPoint((AssemblySequenceCluster) consensusIndexer.getObject(), consensusIndexer, part, alignmentStart));
			rightHighlight = leftStart <= rightEdge && rightEdge <= rightEnd && (
					drawRightHighlight || 
					facade.isAlignmentEndPoint((AssemblySequenceCluster) consensusIndexer.getObject(), consensusIndexer, part, alignmentEnd));
		}
		
		// When the aligned extent reaches past both sides of the visible range, there is nothing
		// to shade or mark; for example, visible 100–200 with aligned -50–400 returns here.
		if(leftEdge < leftStart && rightEnd < rightEdge) {
			//no boundaries present to show
			return DrawingResult.NORMAL;
		}
		
		final float y1 = (float) getMinY();
		final float y2 = (float) getMaxY();

		boolean showBackground = true;
		// Other editor types always shade. A FreeSequenceClusterEditor shades in NOT_COMPACT mode,
		// or when at least one pixel separates the full and aligned extents on either side.
		if(editor instanceof FreeSequenceClusterEditor) {
			showBackground = ((FreeSequenceClusterEditor) editor).getAssemblyModel().getCompactness() == CompactnessMode.NOT_COMPACT;
			showBackground = showBackground || 1 <= leftEdge - sequenceLeftStart;
			showBackground = showBackground || 1 <= sequenceRightEnd - rightEdge;
		}
		if(showBackground) {
			GeneralPath path = new GeneralPath();
			// The left box runs from the visible start to the aligned start, clipped at the
			// visible end. The right box mirrors it, and both go into one path that is filled
			// once.
			if(leftStart < leftEdge) {
				path.moveTo(leftStart, y1);
				path.lineTo(Math.min(rightEnd, leftEdge), y1);
				path.lineTo(Math.min(rightEnd, leftEdge), y2);
				path.lineTo(leftStart, y2);
				path.closePath();
			}
			if(rightEdge < rightEnd) {
				path.moveTo(rightEnd, y1);
				path.lineTo(Math.max(leftStart, rightEdge), y1);
				path.lineTo(Math.max(leftStart, rightEdge), y2);
				path.lineTo(rightEnd, y2);
				path.closePath();
			}
			g.setColor(highlightFill);
			g.fill(path);
		}
		
		// The thick marker is limited to y between -7.5 and 7.5, and also kept within the row's
		// own extent.
		final float yy1 = Math.max(-7.5f, y1);
		final float yy2 = Math.min(7.5f, y2);

		if(leftHighlight) {
			Line2D line = new Line2D.Float(leftEdge, y1, leftEdge, y2);
			Line2D yyLine = new Line2D.Float(leftEdge, yy1, leftEdge, yy2);
			// A thin 1px line spans the full row height, then a 2px line with round caps covers
			// the shorter span; the extra highlight is drawn only while that edge is being
			// dragged.
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g.setColor(bandColor);
			g.draw(line);
			g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(yyLine);
			if(drawLeftHighlight) {
				HighlightTools.highlight(g, yyLine, 2);
			}
		}
		if(rightHighlight) {
			Line2D line = new Line2D.Float(rightEdge, y1, rightEdge, y2);
			Line2D yyLine = new Line2D.Float(rightEdge, yy1, rightEdge, yy2);
			g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
			g.setColor(bandColor);
			g.draw(line);
			g.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(yyLine);
			if(drawRightHighlight) {
				HighlightTools.highlight(g, yyLine, 2);
			}
		}
		return DrawingResult.NORMAL;
	}


	/**
	 * Both Y bounds come from the child node, so the overlay covers exactly the child's row.
	 */
	@Override
	public double getMinY() {
		return childNode.getMinY();
	}


	@Override
	public double getMaxY() {
		return childNode.getMaxY();
	}


}
