/*
 * Draws small chevron arrows at the ends of a sequence row to show that it continues past the edge
 * of its indexer. For a circular indexer, a TAIL row whose first position is visible gets a double
 * left arrow when the sequence starts below the length. A HEAD row whose last position is visible
 * gets a double right arrow when the sequence ends beyond the length. For a linear indexer, single
 * arrows mark clipping reported by SequenceClusterTools. Arrow size follows the compactness mode
 * read from compactnessSource on each draw, and every arrow method refills the same shared path.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class WrapEdgeMarkerNode extends SequentialChildNode {

	
	private static final Stroke edgeStroke = new BasicStroke(0.5f);
	private final SingleIndexer indexer;
	private final Wrap wrap;
	private final Source<CompactnessMode> compactnessSource;
	/**
	 * Reset at the start of each arrow method and refilled, so one path object serves every draw.
	 */
	private GeneralPath path = new GeneralPath();

	public WrapEdgeMarkerNode(PositionProvider provider, PositionProvider drawableProvider, SingleIndexer indexer, Wrap wrap, Source<CompactnessMode> compactnessSource) {
		super(provider, drawableProvider);
		this.indexer = indexer;
		this.wrap = wrap;
		this.compactnessSource = compactnessSource;
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D graphics2D, boolean highlight, DrawingLayer layer, int leftRealSeqIndex, int rightRealSeqIndex, double plotOffset) {
		final int size = indexer.getLength();
		if(indexer.isCircular()) {		
			// A left index of 0 means the row's first position is in the drawn range, so the left
			// edge is on screen.
			if(leftRealSeqIndex == 0 && wrap == Wrap.TAIL) {
				if(indexer.getSequenceStart() < size) {
					drawLeftWrapArrow(graphics2D, plotOffset);
				}
			}
			// A right index equal to the length means the row's last position is drawn, so the
			// right edge is on screen.
			if(rightRealSeqIndex == size) {
				if(wrap == Wrap.HEAD) {
					if(size < indexer.getSequenceEnd()) {
						drawRightWrapArrow(graphics2D, plotOffset);
					}
				}
			}
		} else {
			if(leftRealSeqIndex == 0) {
				if(SequenceClusterTools.sequenceClippedAtLeftEdgeOfIndexer(indexer)) {
					drawLeftArrow(graphics2D, plotOffset);
				}
			}
			if(rightRealSeqIndex == size) {
				if(SequenceClusterTools.sequenceClippedAtRightEdgeOfIndexer(indexer)) {
					drawRightArrow(graphics2D, plotOffset);
				}
			}
		}
		return DrawingResult.NORMAL;
	}

	private void drawLeftArrow(Graphics2D graphics2D, double plotOffset) {
		float halfRowHeight = halfRowHeight(compactnessSource.get());
		path.reset();
		// A single arrow one unit left of the row start, with its tip pointing left by
		// halfRowHeight + 0.5; for a half height of 3.25, the tip sits 3.75 further left.
		double leftX = plotOffset-1;
		float yOffset = -(halfRowHeight + 0.5f);
		float halfHeight = halfRowHeight;
		appendArrow(path, leftX, yOffset, halfHeight);	
		graphics2D.setStroke(edgeStroke);
		graphics2D.draw(path);

	}

	private void drawLeftWrapArrow(Graphics2D graphics2D, double plotOffset) {
		float halfRowHeight = halfRowHeight(compactnessSource.get());
		path.reset();
		// Two chevrons at 0.53125 and 2.125 units left of the start, each with its depth scaled by
		// 0.53125; a half height of 3.25 gives a depth of -1.9921875.
		double leftX = plotOffset-0.53125;
		float yOffset = (-(halfRowHeight + 0.5f) * 0.53125f);
		float halfHeight = halfRowHeight;
		appendArrow(path, leftX, yOffset, halfHeight);	
		double leftXTail = plotOffset-2.125;
		appendArrow(path, leftXTail, yOffset, halfHeight);	
		graphics2D.setStroke(edgeStroke);
		graphics2D.draw(path);
	}

	private void drawRightArrow(Graphics2D graphics2D, double plotOffset) {
		float halfRowHeight = halfRowHeight(compactnessSource.get());
		// height holds the x of the row's end after the plot offset, and the arrow is placed one
		// unit to the right of it with a rightward tip.
		double height = currentPositionProvider.getEndCoordinate(scaleX) - plotOffset;
		path.reset();
		double leftX = height+1;
		float yOffset = halfRowHeight+0.5f;
		float halfHeight = halfRowHeight;
		appendArrow(path, leftX, yOffset, halfHeight);	
		graphics2D.setStroke(edgeStroke);
		graphics2D.draw(path);

	}

	private void drawRightWrapArrow(Graphics2D graphics2D, double plotOffset) {
		float halfRowHeight = halfRowHeight(compactnessSource.get());
		double height = currentPositionProvider.getEndCoordinate(scaleX) - plotOffset;
		path.reset();
		// Mirrors drawLeftWrapArrow on the right side, using the same 0.53125 and 2.125 offsets
		// and a positive, scaled depth.
		double leftX = height+0.53125;
		float yOffset = ((halfRowHeight + 0.5f) * 0.53125f);
		float halfHeight = halfRowHeight;
		appendArrow(path, leftX, yOffset, halfHeight);	
		double leftXTail = height+2.125;
		appendArrow(path, leftXTail, yOffset, halfHeight);	
		graphics2D.setStroke(edgeStroke);
		graphics2D.draw(path);
	}

	/**
	 * The chevron opens at x and has its tip at x + yOffset on the centre line, so the sign of
	 * yOffset sets its direction and halfHeight sets its vertical span.
	 */
	private  void appendArrow(GeneralPath path, double x, float yOffset, float halfHeight) {
		path.moveTo(x, halfHeight);		
		path.lineTo(x + yOffset, 0);		
		path.lineTo(x, -halfHeight);
	}

	private float halfRowHeight(CompactnessMode compactnessMode) {
		float definedRowHeight = compactnessMode.definedHalfRowHeight();
		// A NaN defined height falls back to 3.75; otherwise 0.5 is subtracted, so a defined 4.0
		// becomes 3.5.
		if(Float.isNaN(definedRowHeight)) {
			definedRowHeight = 3.75f;
		} else {
			definedRowHeight -= 0.5f;
		}
		return definedRowHeight;
	}
}
