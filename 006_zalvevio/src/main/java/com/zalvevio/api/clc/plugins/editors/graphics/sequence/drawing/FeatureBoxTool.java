/*
 * Builds the Java2D outline of one feature interval as a horizontal box centred on y = 0, in
 * coordinates shifted left by offset. Callers set the position provider, render settings, scale
 * and offset, then call getFeatureBox. That call also rewrites startX, endX and extraShape, which
 * the getters expose until the next call. There are three cases: an uncertain single position
 * becomes a stem with a flared cap, a between interval becomes an insertion mark, and any other
 * interval gets a start edge and an end edge. Each edge is drawn as zigzag lines (open position),
 * a notch (uncertain position) or a flat side, and any edge may be replaced by an arrow. The inner
 * PathBuilder drops repeated points and closes subpaths only when a line was actually drawn.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SinglePositionUncertainInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.OpenPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.Position;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.position.UncertainPosition;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.List;

public class FeatureBoxTool {
	/**
	 * sqrt(3) times a gives the rise of the cap's slanted sides, a 60-degree slope over a
	 * horizontal run of a.
	 */
	private static final double SQRT_3 = Math.sqrt(3.0);

	private PositionProvider positionProvider = null;
	private FeatureRenderSettings renderSettings = null;
	private boolean drawMinus = false;
	private double offset;
	/**
	 * Compared with endCoordinate - startCoordinate after the half-unit inset, so a box 4 units
	 * wide or less never gets an arrow.
	 */
	private final double arrowLimit = 4.0;//Minimum size for which arrows will be drawn
	private final double narrowLimit = 0.5;//Smaller completely specified sites will be drawn narrow
	private double scaleX = 0;
	/**
	 * Every start coordinate is moved right by this amount and every end coordinate left by it, so
	 * a box shrinks by one unit in width. If the two ends cross, both collapse to their midpoint.
	 */
	private static final float REDUCTION = 0.5f;

	/**
	 * Rewritten by every getFeatureBox call; read these through getStartX and getEndX only after
	 * that call.
	 */
	private float startX;//Precise X value the selection tool should use
	private float endX;//As above
	/**
	 * Set to null at the start of each call. It holds the bracket over an uncertain or insertion
	 * span and the NORMAL selection ticks, and stays null when neither is drawn.
	 */
	private GeneralPath extraShape;

	public void setPositionProvider(PositionProvider positionProvider) {
		this.positionProvider = positionProvider;
	}

	public void setRenderSettings(FeatureRenderSettings renderSettings) {
		this.renderSettings = renderSettings;
	}

	public void setDrawMinus(boolean drawMinus) {
		this.drawMinus = drawMinus;
	}

	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setScaleX(double scaleX) {
		this.scaleX = scaleX;
	}

	/**
	 * positionProvider and renderSettings must be set before this runs. An arrow is considered
	 * only at the 5' end when first is true and at the 3' end when last is true. selectionLines
	 * may be null, and any x positions added to it are appended.
	 */
	public Shape getFeatureBox(Interval interval, Region.Strand strand, boolean first, boolean last, List<Double> selectionLines) {
		final PathBuilder shape = new PathBuilder();
		extraShape = null;

		final float uncertainHalfWidth = renderSettings.uncertainHalfWidth;
		final float halfWidth = renderSettings.halfWidth;
		final float arrowDist = renderSettings.arrowDist;

		final Position startPos = interval.getFirstPos();
		final Position endPos = interval.getLastPos();

		float startCoordinate, endCoordinate;
		// When the interval covers exactly one position, both ends use the plain coordinate.
		// Otherwise the start asks for the forward edge and the end for the backward edge of their
		// positions.
		if (startPos.getMin() == endPos.getMax()) {
			startCoordinate = (float) (positionProvider.getCoordinate(startPos.getMin(), scaleX) - offset);
			endCoordinate = (float) (positionProvider.getCoordinate(endPos.getMax(), scaleX) - offset);
		} else {
			startCoordinate = (float) (positionProvider.getCoordinate(startPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			endCoordinate = (float) (positionProvider.getCoordinate(endPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);
		}
		// These use the inner bounds, the start's max and the end's min. For an uncertain edge,
		// the gap between the outer and inner coordinate is the width of the notch that gets
		// drawn.
		float otherStartCoordinate = (float) (positionProvider.getCoordinate(startPos.getMax(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
		float otherEndCoordinate = (float) (positionProvider.getCoordinate(endPos.getMin(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);

		startCoordinate += REDUCTION;
		endCoordinate -= REDUCTION;
		// Example: start 10.0 and end 10.6 become 10.5 and 10.1 after the inset. They cross, so
		// both are set to 10.3.
		if (startCoordinate > endCoordinate) {
			final float temp = (startCoordinate + endCoordinate)/2;
			startCoordinate = temp;
			endCoordinate = temp;
		}
		otherStartCoordinate += REDUCTION;
		otherEndCoordinate -= REDUCTION;
		if (otherStartCoordinate > otherEndCoordinate) {
			final float temp = (otherStartCoordinate + otherEndCoordinate)/2;
			otherStartCoordinate = temp;
			otherEndCoordinate = temp;
		}

		startX = startCoordinate;
		endX = endCoordinate;
		// This inner width caps the arrow depth and the zigzag offsets, so neither can reach past
		// the opposite inner edge.
		final float length = otherEndCoordinate - otherStartCoordinate;

		boolean simpleStart = false;

		if (interval instanceof SinglePositionUncertainInterval) {//Uncertain single position
			float someStartCoordinate = (float) (positionProvider.getCoordinate(startPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			float someEndCoordinate = (float) (positionProvider.getCoordinate(endPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);
			someStartCoordinate += REDUCTION;
			someEndCoordinate -= REDUCTION;
			final float width = (float) positionProvider.getPositionWidth(scaleX);
			float x0s = (someStartCoordinate + someEndCoordinate)/2;
			float x1s = (someStartCoordinate + someEndCoordinate)/2;
			// Example: with a position width of 8 and a midpoint of 50, x0s = 50 - 3.5 = 46.5 and
			// x1s = 53.5. The stem covers the position minus the inset on each side. At width 1 or
			// less the stem has zero width.
			if (width > 1) {
				x0s -= width/2-REDUCTION;
				x1s += width/2-REDUCTION;
			}

			final float a = halfWidth / 2;
			final float b = (float) SQRT_3 * a;
			float mult = 1f;
			// Negating y mirrors the marker vertically, so the flared cap moves to the opposite
			// side of the axis.
			if (drawMinus)
				mult = -1f;

			// The bracket is added only when the uncertain span is wider than the stem plus both
			// flares. Otherwise just the flared stem is drawn.
			if (someEndCoordinate - someStartCoordinate < 2 * a + (x1s - x0s)) {//Not enough space for the edge
				shape.moveTo(x0s - a, -halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				shape.lineTo(x0s, halfWidth * mult);
				shape.lineTo(x1s, halfWidth * mult);
				shape.lineTo(x1s, -(halfWidth - b) * mult);
				shape.lineTo(x1s + a, -halfWidth * mult);
				shape.closePath();
			} else {//There is already room for the edge
				extraShape = new GeneralPath();
				extraShape.moveTo(someStartCoordinate,-(halfWidth - a) * mult);
				extraShape.lineTo(someStartCoordinate,-halfWidth * mult);
				extraShape.lineTo(someEndCoordinate,-halfWidth * mult);
				extraShape.lineTo(someEndCoordinate,-(halfWidth - a) * mult);

				shape.moveTo(x0s - a, -halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				shape.lineTo(x0s, halfWidth * mult);
				shape.lineTo(x1s, halfWidth * mult);
				shape.lineTo(x1s, -(halfWidth - b) * mult);
				shape.lineTo(x1s + a, -halfWidth * mult);
			}
			// Selection uses the stem's edges, not the full uncertain span.
			startX = x0s;
			endX = x1s;

		} else if (interval instanceof BetweenInterval && !renderSettings.isSelection) {//Use small insertion site
			float someStartCoordinate = (float) (positionProvider.getCoordinate(startPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			float someEndCoordinate = (float) (positionProvider.getCoordinate(endPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);
			someStartCoordinate += REDUCTION;
			someEndCoordinate -= REDUCTION;

			final float a = halfWidth / 2;
			final float b = (float) SQRT_3 * a;
			float mult = 1f;
			if (drawMinus)
				mult = -1f;

			// The interval collapses to one position, or its span is narrower than the cap's width
			// of 2a. The mark is then centred on the already inset box, and no bracket is drawn.
			if (startPos.getMin() == endPos.getMax() || someEndCoordinate - someStartCoordinate < 2 * a) {//No insertion lines
				final float x0s = (startCoordinate+endCoordinate)/2;
				shape.moveTo(x0s, halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				// Closing here ends the stem's subpath, so the V-shaped cap starts a separate
				// subpath.
				shape.closePath();
				shape.moveTo(x0s - a, -halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				shape.lineTo(x0s + a, -halfWidth * mult);
				shape.closePath();
				startX = x0s;
				endX = x0s;
			} else {
				final float x0s = (someStartCoordinate+someEndCoordinate)/2;
				extraShape = new GeneralPath();
				extraShape.moveTo(someStartCoordinate,-(halfWidth - a) * mult);
				extraShape.lineTo(someStartCoordinate,-halfWidth * mult);
				extraShape.lineTo(someEndCoordinate,-halfWidth * mult);
				extraShape.lineTo(someEndCoordinate,-(halfWidth - a) * mult);

				shape.moveTo(x0s, halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				shape.closePath();
				shape.moveTo(x0s - a, -halfWidth * mult);
				shape.lineTo(x0s, -(halfWidth - b) * mult);
				shape.lineTo(x0s + a, -halfWidth * mult);

				startX = x0s;
				endX = x0s;
			}
		} else {
			// The start side always runs from +halfWidth down to -halfWidth. The end side then
			// continues from -halfWidth back up, so the two sides form one loop.
			if (startPos instanceof OpenPosition) { // 5'
				// An arrow needs four things: the first piece, arrow ends enabled, the minus
				// strand, and a width above arrowLimit. The plus-strand arrow is drawn on the 3'
				// side instead.
				if (first && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_MINUS && endCoordinate - startCoordinate > arrowLimit) {//Minus Strand: Arrow at 5'
					float y = length;
					if (y > halfWidth)
						y = halfWidth;
					// The barb depth is clamped to the inner width, so on a short box the arrow
					// never crosses the far edge.
					float dist = arrowDist+halfWidth/3;
					if (dist > length)
						dist = length;

					shape.moveTo(startCoordinate+dist, halfWidth);
					shape.lineTo(startCoordinate+dist, halfWidth+arrowDist);
					shape.lineTo(startCoordinate, 2*halfWidth/3);
					shape.lineTo(startCoordinate+y/3, halfWidth/3);
					shape.lineTo(startCoordinate, 0);
					shape.lineTo(startCoordinate+y/3, -halfWidth/3);
					shape.lineTo(startCoordinate, -2*halfWidth/3);
					shape.lineTo(startCoordinate+dist, -halfWidth-arrowDist);
					shape.lineTo(startCoordinate+dist, -halfWidth);
				} else {//Lines at 5'
					float y = length;
					if (y > halfWidth)
						y = halfWidth;

					shape.moveTo(startCoordinate, halfWidth);
					shape.lineTo(startCoordinate+y/3, 2*halfWidth/3);
					shape.lineTo(startCoordinate, halfWidth/3);
					shape.lineTo(startCoordinate+y/3, 0);
					shape.lineTo(startCoordinate, -halfWidth/3);
					shape.lineTo(startCoordinate+y/3, -2*halfWidth/3);
					shape.lineTo(startCoordinate, -halfWidth);
				}
			} else if (startPos instanceof UncertainPosition) {
				// The selection edge moves to the inner bound of the uncertain start. The notch
				// between startCoordinate and otherStartCoordinate has a half-height of
				// uncertainHalfWidth.
				startX = otherStartCoordinate;
				if (first && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_MINUS && endCoordinate - startCoordinate > arrowLimit) {
					//Move to external point
					float dist = halfWidth+arrowDist-uncertainHalfWidth;
					if (length < dist)
						dist = length;

					shape.moveTo(otherStartCoordinate+dist, halfWidth);
					shape.lineTo(otherStartCoordinate+dist, halfWidth+arrowDist);
					//Move to internal point
					shape.lineTo(otherStartCoordinate, uncertainHalfWidth);
					//Move to external internal point
					shape.lineTo(startCoordinate, uncertainHalfWidth);
					//Move to bottom external internal point
					shape.lineTo(startCoordinate, -uncertainHalfWidth);
					//Move to bottom internal point
					shape.lineTo(otherStartCoordinate, -uncertainHalfWidth);
					//Move to arrow
					shape.lineTo(otherStartCoordinate+dist, -halfWidth-arrowDist);
					//Move back to inital point
					shape.lineTo(otherStartCoordinate+dist, -halfWidth);
				} else {
					//Move to external point
					shape.moveTo(otherStartCoordinate, halfWidth);
					//Move to internal point
					shape.lineTo(otherStartCoordinate, uncertainHalfWidth);
					//Move to external internal point
					shape.lineTo(startCoordinate, uncertainHalfWidth);
					//Move to bottom external internal point
					shape.lineTo(startCoordinate, -uncertainHalfWidth);
					//Move to bottom internal point
					shape.lineTo(otherStartCoordinate, -uncertainHalfWidth);
					//Move back to inital point
					shape.lineTo(otherStartCoordinate, -halfWidth);
				}
			} else {
				if (first && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_MINUS && endCoordinate - startCoordinate > arrowLimit) {//Minus Strand: Arrow at 5'
					float dist = halfWidth+arrowDist;
					if (length < dist)
						dist = length;

					shape.moveTo(startCoordinate+dist, halfWidth);
					shape.lineTo(startCoordinate+dist, halfWidth+arrowDist);
					shape.lineTo(startCoordinate, 0);
					shape.lineTo(startCoordinate+dist, -halfWidth-arrowDist);
					shape.lineTo(startCoordinate+dist, -halfWidth);
				} else {
					shape.moveTo(startCoordinate, halfWidth);
					shape.lineTo(startCoordinate, -halfWidth);
					// Recorded so that a very narrow certain box at the end can be reduced to one
					// centred line.
					simpleStart = true;
				}
			}

			if (endPos instanceof OpenPosition) { // 3'
				// This mirrors the start logic for the plus strand. The arrow is drawn only on the
				// last piece.
				if (last && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_PLUS && endCoordinate - startCoordinate > arrowLimit) {
					float y = length;
					if (y > halfWidth)
						y = halfWidth;
					float dist = arrowDist+halfWidth/3;
					if (dist > length)
						dist = length;

					shape.lineTo(endCoordinate-dist, -halfWidth);
					shape.lineTo(endCoordinate-dist, -halfWidth-arrowDist);
					shape.lineTo(endCoordinate, -2*halfWidth/3);
					shape.lineTo(endCoordinate-y/3, -halfWidth/3);
					shape.lineTo(endCoordinate, 0);
					shape.lineTo(endCoordinate-y/3, halfWidth/3);
					shape.lineTo(endCoordinate, 2*halfWidth/3);
					shape.lineTo(endCoordinate-dist, halfWidth+arrowDist);
					shape.lineTo(endCoordinate-dist, halfWidth);
				} else {//Lines at 3'
					float y = length;
					if (y > halfWidth)
						y = halfWidth;

					shape.lineTo(endCoordinate, -halfWidth);
					shape.lineTo(endCoordinate-y/3, -2*halfWidth/3);
					shape.lineTo(endCoordinate, -halfWidth/3);
					shape.lineTo(endCoordinate-y/3, 0);
					shape.lineTo(endCoordinate, halfWidth/3);
					shape.lineTo(endCoordinate-y/3, 2*halfWidth/3);
					shape.lineTo(endCoordinate, halfWidth);
				}
			} else if (endPos instanceof UncertainPosition) {
				// The selection edge moves to the inner bound of the uncertain end, the same as at
				// the start.
				endX = otherEndCoordinate;
				if (last && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_PLUS && endCoordinate - startCoordinate > arrowLimit) {
					float dist = halfWidth+arrowDist-uncertainHalfWidth;
					if (length < dist)
						dist = length;

					//Move to external point
					shape.lineTo(otherEndCoordinate-dist, -halfWidth);
					//Move to external arrow point
					shape.lineTo(otherEndCoordinate-dist, -halfWidth-arrowDist);
					//Move to internal point
					shape.lineTo(otherEndCoordinate, -uncertainHalfWidth);
					//Move to external internal point
					shape.lineTo(endCoordinate, -uncertainHalfWidth);
					//Move to bottom external internal point
					shape.lineTo(endCoordinate, uncertainHalfWidth);
					//Move to bottom internal point
					shape.lineTo(otherEndCoordinate, uncertainHalfWidth);
					//Move to arrow point
					shape.lineTo(otherEndCoordinate-dist, halfWidth+arrowDist);
					//Move back to inital point
					shape.lineTo(otherEndCoordinate-dist, halfWidth);
				} else {
					shape.lineTo(otherEndCoordinate, -halfWidth);
					//Move to internal point
					shape.lineTo(otherEndCoordinate, -uncertainHalfWidth);
					//Move to external internal point
					shape.lineTo(endCoordinate, -uncertainHalfWidth);
					//Move to bottom external internal point
					shape.lineTo(endCoordinate, uncertainHalfWidth);
					//Move to bottom internal point
					shape.lineTo(otherEndCoordinate, uncertainHalfWidth);
					//Move back to inital point
					shape.lineTo(otherEndCoordinate, halfWidth);
				}
			} else {
				if (last && renderSettings.frontEndType == FeatureRenderSettings.ARROW_END && strand == Region.STRAND_PLUS && endCoordinate - startCoordinate > arrowLimit) {
					float dist = halfWidth+arrowDist;
					if (length < dist)
						dist = length;

					shape.lineTo(endCoordinate-dist, -halfWidth);
					shape.lineTo(endCoordinate-dist, -halfWidth-arrowDist);
					shape.lineTo(endCoordinate, 0);
					shape.lineTo(endCoordinate-dist, halfWidth+arrowDist);
					shape.lineTo(endCoordinate-dist, halfWidth);
				} else if (simpleStart && !(endCoordinate - startCoordinate > narrowLimit)) {
					//Narrow site: centre the single start line
					shape.finish().transform(AffineTransform.getTranslateInstance((endCoordinate-startCoordinate)/2.0, 0.0));
				} else {
					//Move to line bottom
					shape.lineTo(endCoordinate, -halfWidth);
					//Move to next point
					shape.lineTo(endCoordinate, halfWidth);
				}
			}
		}

		// INFINITE with a list adds startX and endX, except for an end that is an open position.
		// INFINITE with a null list draws nothing. NORMAL adds short ticks above and below the box
		// to extraShape.
		if (selectionLines != null && renderSettings.selectionLines == SelectionLines.INFINITE) {
			if (!(startPos instanceof OpenPosition)) {
				selectionLines.add(Double.valueOf(startX));
			}
			if (!(endPos instanceof OpenPosition)) {
				selectionLines.add(Double.valueOf(endX));
			}
		} else if (renderSettings.selectionLines == SelectionLines.NORMAL) {
			if (extraShape == null) {
				extraShape = new GeneralPath();
			}

			// Line at start
			// Bottom point
			extraShape.moveTo(startX, renderSettings.halfWidth);
			// Point a bit below the bottom of the feature box
			extraShape.lineTo(startX, renderSettings.lineBottom);
			// Top point
			extraShape.moveTo(startX, -renderSettings.halfWidth);
			// Point a bit above the top of the feature box
			extraShape.lineTo(startX, renderSettings.lineTop);

			// Line at end
			// Bottom point
			extraShape.moveTo(endX, renderSettings.halfWidth);
			// Point a bit below the bottom of the feature box
			extraShape.lineTo(endX, renderSettings.lineBottom);
			// Top point
			extraShape.moveTo(endX, -renderSettings.halfWidth);
			// Point a bit above the top of the feature box
			extraShape.lineTo(endX, renderSettings.lineTop);
		}

		// Closes the outline when lines were drawn. If it was already closed on the narrow-site
		// path, this returns the same path unchanged.
		return shape.finish();
	}

	//Builds a path, skipping points equal to the current one
	private static final class PathBuilder {
		private final GeneralPath path = new GeneralPath();
		/**
		 * NaN compares unequal to every value, so the first moveTo is always recorded.
		 */
		private float x = Float.NaN;
		private float y = Float.NaN;
		private boolean closed;
		/**
		 * Set once a line is drawn from a known point. This keeps closePath from closing a path
		 * that holds only moveTo calls.
		 */
		private boolean shouldClose;

		public void moveTo(float x, float y) {
			// A point equal to the current one is skipped, so collapsed coordinates do not add
			// zero-length segments.
			if (this.x != x || this.y != y) {
				path.moveTo(x, y);
				this.x = x;
				this.y = y;
			}
		}

		public void lineTo(float x, float y) {
			if (this.x != x || this.y != y) {
				path.lineTo(x, y);
				closed = false;
				shouldClose = shouldClose || !Float.isNaN(this.x);
				this.x = x;
				this.y = y;
			}
		}

		public void closePath() {
			// Closes at most once per run of lines, so repeated calls, such as closePath followed
			// by finish, add only one close.
			if (shouldClose && !closed) {
				path.closePath();
				closed = true;
			}
		}

		public GeneralPath finish() {
			closePath();
			return path;
		}

	}

	public float getStartX() {
		return startX;
	}

	public float getEndX() {
		return endX;
	}

	public GeneralPath getExtraShape() {
		return extraShape;
	}

	public double getStartCoordinate(Region region) {
		// Uses the region's outer bounds and the plain coordinate, in the same offset frame as the
		// shapes, without the half-unit inset.
		return positionProvider.getCoordinate(region.getFirstPos().getMin(), scaleX) - offset;
	}

	public double getEndCoordinate(Region region) {
		return positionProvider.getCoordinate(region.getLastPos().getMax(), scaleX) - offset;
	}

	public float getLastCoordinate() {
		// The provider's last and first coordinates, shifted into the same offset frame as the
		// feature boxes.
		return (float) (positionProvider.getEndCoordinate(scaleX) - offset);
	}

	public float getStartPosition() {
		return (float) (positionProvider.getStartCoordinate(scaleX) - offset);
	}
}
