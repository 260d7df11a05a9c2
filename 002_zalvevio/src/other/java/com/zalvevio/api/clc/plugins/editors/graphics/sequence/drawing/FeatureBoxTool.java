/*
 * Builds the outline of one sequence feature as a Java2D path in horizontal pixel coordinates,
 * centred vertically on y = 0 and reaching plus or minus the configured half height. Callers first
 * set the position provider, render settings, scale, offset and flip flag, then call
 * getFeatureBox. That call converts the interval's first and last positions to pixels and traces
 * the shape through the inner PathBuilder. Single-position-uncertain and between intervals become
 * point markers; other intervals become boxes with plain, arrow, notched or necked ends. The same
 * call overwrites startX, endX and extraShape, which the getters return until the next call, and
 * may append selection-line positions to the caller's list.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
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
	 * Rise over run of the marker slants: a flap that runs narrow pixels sideways rises SQRT_3
	 * times narrow, so its edges sit at 60 degrees and the between marker's triangle is
	 * equilateral with side halfWidth.
	 */
	private static final double SQRT_3 = Math.sqrt(3); // 1.7320508075688772
	

	/**
	 * Must be set before getFeatureBox, getStartCoordinate or getEndCoordinate, since each
	 * dereferences it.
	 */
	private PositionProvider positionProvider = null;

	/**
	 * Read on every getFeatureBox call for half heights, arrow distance, end style, selection mode
	 * and line extents.
	 */
	private FeatureRenderSettings renderSettings = null;
	
	/**
	 * When true, the single-position and between markers are mirrored about y = 0; box shapes
	 * ignore it.
	 */
	private boolean drawMinus = false;
	
	/**
	 * Subtracted from every provider coordinate, shifting results into the caller's frame.
	 */
	private double offset;
	
	/**
	 * An arrow head is drawn only when the reduced width right - left exceeds this many pixels.
	 */
	private final double arrowLimit = 4.0;
	
	/**
	 * A box with a plain start whose reduced width is at most this collapses to one vertical line.
	 */
	private final double narrowLimit = 0.5; 
	
	private double scaleX = 0.0;
	
	/**
	 * Pixels trimmed from each side; a span from 10 to 20 is traced from 10.5 to 19.5.
	 */
	private static final float REDUCTION=0.5f;

	/**
	 * Depending on the shape, holds the reduced left edge, the uncertain core edge, or the marker
	 * start from the last getFeatureBox call.
	 */
	private float startX;

	private float endX;
	
	/**
	 * Open companion path holding the bracket over a marker's unclear span and the NORMAL
	 * selection ticks; null when neither applies.
	 */
	private GeneralPath extraShape;
	
	public void setPositionProvider(PositionProvider positionProvider) {
		this.positionProvider = positionProvider;
	}
	
	public void setRenderSettings(FeatureRenderSettings renderSettings) {
		this.renderSettings = renderSettings;
	}


	
	public void setDrawMinus(boolean drawMinus){
		this.drawMinus=drawMinus;
	}
	
	public double getOffset() {
		return offset;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public void setScaleX(double scaleX){
		this.scaleX = scaleX;
	}
	
	
	public Shape getFeatureBox(Interval interval, Region.Strand strand, boolean drawStartArrow, boolean drawEndArrow, List<Double> selectionLines) {
		PathBuilder pathBuilder = new PathBuilder();
		
		// Cleared first so a bracket or ticks from an earlier call never carry over.
		extraShape = null;
		
		float uncertainHalfWidth = renderSettings.uncertainHalfWidth;
		float halfWidth = renderSettings.halfWidth;
		float arrowDist = renderSettings.arrowDist;

		float leftMinX;
		float leftMaxX;
		float rightMinX;
		float rightMaxX;
		
		Position firstPos = interval.getFirstPos();
		Position lastPos = interval.getLastPos();
		
		// A one-position interval takes both edges from the direction-less lookup; otherwise the
		// left edge uses the forward and the right edge the backward coordinate.
		if(firstPos.getMin() == lastPos.getMax()){
			leftMinX = (float)(positionProvider.getCoordinate(firstPos.getMin(), scaleX) - offset);
			rightMinX = (float)(positionProvider.getCoordinate(lastPos.getMax(), scaleX) - offset);
		}else{
			leftMinX = (float)(positionProvider.getCoordinate(firstPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			rightMinX = (float)(positionProvider.getCoordinate(lastPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);
		}
		// Inner ends of the first and last positions, bounding the core that excludes any
		// uncertain range.
		leftMaxX = (float)(positionProvider.getCoordinate(firstPos.getMax(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
		rightMaxX = (float)(positionProvider.getCoordinate(lastPos.getMin(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);
		
		float left = leftMinX + REDUCTION;
		float right = rightMinX - REDUCTION;

		// A span narrower than the two trims would invert, so both edges meet in the middle:
		// leftMinX 10 and rightMinX 10.6 give left 10.5 and right 10.1, both becoming 10.3.
		if(left > right){
			left = (left + right)/2f;
			right = left;
		}
		
		
		// Anything beyond 30000 pixels either way is clamped to plus or minus 30000 (32000 -
		// 2000).
		if (left > 30000) {
			left = 32000f - 2000f;
		} else if (left < -30000) {
			left = -32000f + 2000f;
		}

		if (right > 30000) {
			right = 32000f - 2000f;
		} else if (right < -30000) {
			right = -32000f + 2000f;
		}
		
		// The core edges get the same trim, merge and clamp steps.
		float uncertainLeft = leftMaxX + REDUCTION;
		float uncertainRight = rightMaxX - REDUCTION;

		if(uncertainLeft > uncertainRight){
			uncertainLeft = (uncertainLeft + uncertainRight)/2f;
			uncertainRight = uncertainLeft;
		}
		
		if (uncertainLeft > 30000) {
			uncertainLeft = 32000f - 2000f;
		} else if (uncertainLeft < -30000) {
			uncertainLeft = -32000f + 2000f;
		}
		
		if (uncertainRight > 30000) {
			uncertainRight = 32000f - 2000f;
		} else if (uncertainRight < -30000) {
			uncertainRight = -32000f + 2000f;
		}

		startX = left;
		endX = right;
		
		
		// Core width; it caps tooth depth and arrow length so an end never reaches past the core.
		float width = uncertainRight - uncertainLeft;
		
		// Becomes true only for a square start edge, letting the end branch collapse a very thin
		// box.
		boolean plain = false;
		
		if(interval instanceof SinglePositionUncertainInterval){
			// Both edges are recomputed with directional lookups even for a one-position interval,
			// replacing the first values.
			leftMinX = (float)(positionProvider.getCoordinate(firstPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			rightMinX = (float)(positionProvider.getCoordinate(lastPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);

			float unclearLeft = leftMinX + REDUCTION;
			float unclearRight = rightMinX - REDUCTION;

			float width2 = (float)positionProvider.getPositionWidth(scaleX);
			
			// With positions wider than one pixel the marker spans that width less one; width2 10
			// moves sortFrom and sortTo 4.5 pixels from the midpoint.
			float sortFrom = (unclearLeft + unclearRight)/2f;
			float sortTo = (unclearLeft + unclearRight)/2f;
			if(width2 > 1){
				sortFrom -= (width2 / 2 - 0.5f);
				sortTo += (width2 / 2 - 0.5f);
			}
			
			// narrow is how far each flap reaches past the marker, shap how far it rises.
			float narrow = halfWidth/2.0f;
			float shap = (float)SQRT_3 * narrow;
			
			
			float sign = 1;
			if (drawMinus) {
				sign = -1;
			}
			
			// If the unclear span is narrower than the marker plus both flaps, only the closed
			// marker is drawn; otherwise a bracket over that span goes into extraShape.
			if(unclearRight - unclearLeft < (2.0f * narrow) + (sortTo - sortFrom)){
				// use sortfrom and sortto
				

				pathBuilder.moveTo(sortFrom - narrow, -halfWidth * sign);
				pathBuilder.lineTo(sortFrom, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(sortFrom, halfWidth * sign);
				// When sortFrom equals sortTo this repeats the previous point and PathBuilder
				// skips it, leaving a stem under a triangle.
				pathBuilder.lineTo(sortTo, halfWidth * sign);
				pathBuilder.lineTo(sortTo, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(sortTo + narrow, -halfWidth * sign);
				pathBuilder.closePath();

			}else{

				// Bracket legs are narrow pixels long, joined along y = -halfWidth across the
				// unclear span.
				extraShape = new GeneralPath();
				
				extraShape.moveTo(unclearLeft, -(halfWidth - narrow) * sign);
				extraShape.lineTo(unclearLeft, -halfWidth * sign);
				extraShape.lineTo(unclearRight, -halfWidth * sign);
				extraShape.lineTo(unclearRight, -(halfWidth - narrow) * sign);
				
				
				// Left open here; the final finish closes it just as the closePath above does.
				pathBuilder.moveTo(sortFrom - narrow, -halfWidth * sign);
				pathBuilder.lineTo(sortFrom, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(sortFrom, halfWidth * sign);
				pathBuilder.lineTo(sortTo, halfWidth * sign);
				pathBuilder.lineTo(sortTo, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(sortTo + narrow, -halfWidth * sign);
				
			}

			// Reports the marker's own span, not the unclear span.
			startX = sortFrom;
			endX = sortTo;

		}else if(interval instanceof BetweenInterval &&
				(! renderSettings.isSelection)) {

			// Between intervals, unless drawing a selection, become a stem topped by an
			// equilateral triangle at the -halfWidth side.
			leftMinX = (float)(positionProvider.getCoordinate(firstPos.getMin(), RenderPosition.DIRECTION_FORWARD, scaleX) - offset);
			rightMinX = (float)(positionProvider.getCoordinate(lastPos.getMax(), RenderPosition.DIRECTION_BACKWARD, scaleX) - offset);

			float unclearLeft = leftMinX + REDUCTION;
			float unclearRight = rightMinX - REDUCTION;

			float narrow = halfWidth/2.0f;
			float shap = (float)SQRT_3 * narrow;


			float sign = 1;
			if (drawMinus) {
				sign = -1;
			}

			// One-position intervals and unclear spans narrower than the triangle's base put the
			// marker midway in the reduced box, with no bracket.
			if(firstPos.getMin() == lastPos.getMax() || unclearRight - unclearLeft < ((2.0f * narrow))){
				float sortFrom = (left + right) / 2f;

				pathBuilder.moveTo(sortFrom, halfWidth * sign);
				pathBuilder.lineTo(sortFrom, -(halfWidth - shap) * sign);
				// Closing the two-point stem only retraces it; the next moveTo starts a separate
				// triangle subpath whose closePath draws its base.
				pathBuilder.closePath();
				pathBuilder.moveTo(sortFrom - narrow, -halfWidth * sign);
				pathBuilder.lineTo(sortFrom, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(sortFrom + narrow, -halfWidth * sign);
				pathBuilder.closePath();

				startX = sortFrom;
				endX = sortFrom;

			}else{

				// Otherwise the marker sits at the centre of the unclear span, bracketed; finish
				// closes the triangle.
				float center = (unclearLeft + unclearRight) / 2f;
				
				extraShape = new GeneralPath();
				
				extraShape.moveTo(unclearLeft, -(halfWidth - narrow) * sign);
				extraShape.lineTo(unclearLeft, -halfWidth * sign);
				extraShape.lineTo(unclearRight, -halfWidth * sign);
				extraShape.lineTo(unclearRight, -(halfWidth - narrow) * sign);
				

				pathBuilder.moveTo(center, halfWidth * sign);
				pathBuilder.lineTo(center, -(halfWidth - shap) * sign);
				pathBuilder.closePath();
				pathBuilder.moveTo(center - narrow, -halfWidth * sign);
				pathBuilder.lineTo(center, -(halfWidth - shap) * sign);
				pathBuilder.lineTo(center + narrow, -halfWidth * sign);

				startX = center;
				endX = center;
				
			}

		}else{
			
			// Boxes are traced down the left edge from y = halfWidth to -halfWidth, then up the
			// right edge; finish closes the long sides. An open start gets a notched edge, an
			// uncertain start a thin neck, a known start a square edge or arrow.
			if (firstPos instanceof OpenPosition) {
				// Start arrows need the arrow end style, the minus strand and a width above
				// arrowLimit.
				if (drawStartArrow &&
						renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
						strand == Region.STRAND_MINUS &&
						right - left > arrowLimit) {

					// Teeth are at most halfWidth deep and never deeper than the core; arrowLength
					// is likewise capped at width.
					float toothWidth = (width > halfWidth)?halfWidth:width;
					float arrowLength = arrowDist + (halfWidth / 3.0f);
					if(arrowLength > width){
						arrowLength = width;
					}
					
					// The head's barbs reach arrowDist beyond the box, and its tip touches left
					// three times with two notches between.
					pathBuilder.moveTo(left + arrowLength, halfWidth);
					pathBuilder.lineTo(left + arrowLength, halfWidth + arrowDist);
					pathBuilder.lineTo(left, 2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(left + (toothWidth / 3.0f), halfWidth / 3.0f);
					pathBuilder.lineTo(left, 0f);
					pathBuilder.lineTo(left + (toothWidth / 3.0f), -halfWidth / 3.0f);
					pathBuilder.lineTo(left, -2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(left + arrowLength, -halfWidth - arrowDist);
					pathBuilder.lineTo(left + arrowLength, -halfWidth);
				} else {
					
					float toothWidth = (width > halfWidth)?halfWidth:width;
					
					// Points alternate between left and left + toothWidth / 3, cutting three
					// notches; halfWidth 6 gives y 6, 4, 2, 0, -2, -4, -6.
					pathBuilder.moveTo(left, halfWidth);
					pathBuilder.lineTo(left + (toothWidth / 3.0f), 2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(left, halfWidth / 3.0f);
					pathBuilder.lineTo(left + (toothWidth / 3.0f), 0f);
					pathBuilder.lineTo(left, -halfWidth / 3.0f);
					pathBuilder.lineTo(left + (toothWidth / 3.0f), -2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(left, -halfWidth);		
				}

			} else if(firstPos instanceof UncertainPosition){
				// From left to uncertainLeft the box narrows to a neck uncertainHalfWidth either
				// side of 0, and startX reports the core edge.
				startX = uncertainLeft;

				if (drawStartArrow &&
						renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
						strand == Region.STRAND_MINUS &&
						right - left > arrowLimit) {

					// The head starts at the core edge, so it is uncertainHalfWidth shorter than
					// the plain arrow, still capped at width.
					float arrowLength = (halfWidth + arrowDist) - uncertainHalfWidth;
					if(width < arrowLength){
						arrowLength = width;
					}

					pathBuilder.moveTo(uncertainLeft + arrowLength, halfWidth);
					pathBuilder.lineTo(uncertainLeft + arrowLength, halfWidth + arrowDist);
					pathBuilder.lineTo(uncertainLeft, uncertainHalfWidth);

					pathBuilder.lineTo(left, uncertainHalfWidth);
					pathBuilder.lineTo(left, -uncertainHalfWidth);

					pathBuilder.lineTo(uncertainLeft, -uncertainHalfWidth);
					pathBuilder.lineTo(uncertainLeft + arrowLength, -halfWidth - arrowDist);
					pathBuilder.lineTo(uncertainLeft + arrowLength, -halfWidth);

				} else {

					pathBuilder.moveTo(uncertainLeft, halfWidth);
					pathBuilder.lineTo(uncertainLeft, uncertainHalfWidth);

					pathBuilder.lineTo(left, uncertainHalfWidth);
					pathBuilder.lineTo(left, -uncertainHalfWidth);

					pathBuilder.lineTo(uncertainLeft, -uncertainHalfWidth);
					pathBuilder.lineTo(uncertainLeft, -halfWidth);
					
				}


			} else if(drawStartArrow &&
					renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
					strand == Region.STRAND_MINUS &&
					right - left > arrowLimit) {

				// A triangular point at (left, 0) with barbs arrowDist beyond the box, length
				// capped at the core width.
				float arrowLength = halfWidth + arrowDist;
				if(width < arrowLength){
					arrowLength = width;
				}
				
				pathBuilder.moveTo(left + arrowLength, halfWidth);
				pathBuilder.lineTo(left + arrowLength, halfWidth + arrowDist);
				pathBuilder.lineTo(left, 0);
				pathBuilder.lineTo(left + arrowLength, -halfWidth - arrowDist);
				pathBuilder.lineTo(left + arrowLength, -halfWidth);
			} else {
				pathBuilder.moveTo(left, halfWidth);
				pathBuilder.lineTo(left, -halfWidth);
				plain = true;
			}

			// The end side mirrors the start, continuing from -halfWidth to +halfWidth at the
			// right edge; end arrows need the plus strand.
			if (lastPos instanceof OpenPosition) {
				if (drawEndArrow &&
						renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
						strand == Region.STRAND_PLUS &&
						right - left > arrowLimit) {


					float toothWidth = (width > halfWidth)?halfWidth:width;
					float arrowLength= arrowDist + (halfWidth / 3.0f);
					if(arrowLength > width){
						arrowLength = width;
					}
					
					pathBuilder.lineTo(right - arrowLength, -halfWidth);
					pathBuilder.lineTo(right - arrowLength, -halfWidth - arrowDist);
					pathBuilder.lineTo(right, -2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(right - (toothWidth / 3.0f), -halfWidth / 3.0f);
					pathBuilder.lineTo(right, 0.0f);
					pathBuilder.lineTo(right - (toothWidth / 3.0f), halfWidth / 3.0f);
					pathBuilder.lineTo(right, 2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(right - arrowLength, halfWidth + arrowDist);
					pathBuilder.lineTo(right - arrowLength, halfWidth);
				} else {
					
					float toothWidth = (width > halfWidth)?halfWidth:width;
					
					pathBuilder.lineTo(right, -halfWidth);
					pathBuilder.lineTo(right - (toothWidth / 3.0f), -2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(right, -halfWidth / 3.0f);
					pathBuilder.lineTo(right - (toothWidth / 3.0f), 0f);
					pathBuilder.lineTo(right, halfWidth / 3.0f);
					pathBuilder.lineTo(right - (toothWidth / 3.0f), 2.0f * halfWidth / 3.0f);
					pathBuilder.lineTo(right, halfWidth);
				}


			} else if(lastPos instanceof UncertainPosition){
				// An uncertain end reports the core edge, mirroring the uncertain start.
				endX = uncertainRight;

				if (drawEndArrow &&
						renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
						strand == Region.STRAND_PLUS &&
						right - left > arrowLimit) {


					float arrowLength = (halfWidth + arrowDist) - uncertainHalfWidth;
					if(width < arrowLength){
						arrowLength = width;
					}
					
					pathBuilder.lineTo(uncertainRight - arrowLength, -halfWidth);
					pathBuilder.lineTo(uncertainRight - arrowLength, -halfWidth - arrowDist);
					pathBuilder.lineTo(uncertainRight, -uncertainHalfWidth);

					pathBuilder.lineTo(right, -uncertainHalfWidth);
					pathBuilder.lineTo(right, uncertainHalfWidth);

					pathBuilder.lineTo(uncertainRight, uncertainHalfWidth);
					pathBuilder.lineTo(uncertainRight - arrowLength, halfWidth + arrowDist);
					pathBuilder.lineTo(uncertainRight - arrowLength, halfWidth);

				} else {

					pathBuilder.lineTo(uncertainRight, -halfWidth);
					pathBuilder.lineTo(uncertainRight, -uncertainHalfWidth);

					pathBuilder.lineTo(right, -uncertainHalfWidth);
					pathBuilder.lineTo(right, uncertainHalfWidth);

					pathBuilder.lineTo(uncertainRight, uncertainHalfWidth);
					pathBuilder.lineTo(uncertainRight, halfWidth);
				}

			} else if (drawEndArrow &&
					renderSettings.frontEndType == FeatureRenderSettings.ARROW_END &&
					(strand == Region.STRAND_PLUS || strand == Region.STRAND_UNDEFINED) &&
					right - left > arrowLimit) {

				// This plain end arrow also accepts an undefined strand, unlike the plain start
				// arrow.
				float arrowLength = halfWidth + arrowDist;
				if(width < arrowLength){
					arrowLength = width;
				}
				
				pathBuilder.lineTo(right - arrowLength, -halfWidth);
				pathBuilder.lineTo(right - arrowLength, -halfWidth - arrowDist);
				pathBuilder.lineTo(right, 0f);
				pathBuilder.lineTo(right - arrowLength, halfWidth + arrowDist);
				pathBuilder.lineTo(right - arrowLength, halfWidth);
			} else if (plain&&(!(right - left > narrowLimit))) {
				// Here only the start line exists; it is closed and shifted by half the width, so
				// left 10.3 and right 10.6 give one line at 10.45, and the later finish adds
				// nothing.
				pathBuilder.finish().transform(
						AffineTransform.getTranslateInstance((right - left) / 2.0, 0.0));
			} else {
				// Square end; finish closes along the +halfWidth side back to the first point.
				pathBuilder.lineTo(right, -halfWidth);
				pathBuilder.lineTo(right, halfWidth);
			}
		}
		
		
		// INFINITE mode with a list appends start and end x, skipping open ends; with a null list
		// nothing is added, and NORMAL is not tried.
		if(selectionLines != null && renderSettings.selectionLines == SequenceLayoutModel.SelectionLines.INFINITE) {
			if(! (firstPos instanceof OpenPosition)){
				selectionLines.add(Double.valueOf(startX));
			}
			if(! (lastPos instanceof OpenPosition)){
				selectionLines.add(Double.valueOf(endX));
			}
		}else if(renderSettings.selectionLines == SequenceLayoutModel.SelectionLines.NORMAL) {
			if(extraShape == null){
				extraShape = new GeneralPath();
			}
			
			extraShape.moveTo(startX, renderSettings.halfWidth);
			extraShape.lineTo(startX, renderSettings.lineBottom);
			extraShape.moveTo(startX, -renderSettings.halfWidth);
			extraShape.lineTo(startX, renderSettings.lineTop);
			
			extraShape.moveTo(endX, renderSettings.halfWidth);
			extraShape.lineTo(endX, renderSettings.lineBottom);
			extraShape.moveTo(endX, -renderSettings.halfWidth);
			extraShape.lineTo(endX, renderSettings.lineTop);
			
		}
		
		// Closes the last subpath if still open and returns the builder's own GeneralPath.
		return pathBuilder.finish();
	}

	/*
	 * The x-coordinate of the start of the feature box
	 */
	public float getStartX(){
		// Meaningful only after getFeatureBox has run.
		return startX;
	}
	
	/*
	 * The x-coordinate of the end of the feature box
	 */
	public float getEndX(){
		return endX;
	}
	
	
	/**
	 * From the most recent getFeatureBox call; may be null.
	 */
	public GeneralPath getExtraShape(){
		return extraShape;
	}
	
	
	/**
	 * Direction-less coordinate of the region's first minimum, without the 0.5-pixel trim or the
	 * 30000 clamp getFeatureBox applies.
	 */
	public double getStartCoordinate(Region region){
		return positionProvider.getCoordinate(region.getFirstPos().getMin(), scaleX) - offset;
	}

	/**
	 * Same for the region's last maximum.
	 */
	public double getEndCoordinate(Region region){
		return positionProvider.getCoordinate(region.getLastPos().getMax(), scaleX) - offset;
	}

	/**
	 * Wraps a GeneralPath, dropping moves and lines to the current point and closing a subpath
	 * once, only after a line segment.
	 */
	private static final class PathBuilder {
		private final GeneralPath path = new GeneralPath();
		/**
		 * NaN until the first point, so nothing compares equal and a lone point never makes the
		 * path closable.
		 */
		private float x = Float.NaN;
		private float y = Float.NaN;
		/**
		 * closed tracks whether the current subpath is closed with no line since; shouldClose
		 * whether any line has followed a point.
		 */
		private boolean closed;
		private boolean shouldClose;

		public void moveTo(float x, float y) {
			if (this.x == x && this.y == y)
				return;
			path.moveTo(x, y);
			this.x = x;
			this.y = y;
		}

		public void lineTo(float x, float y) {
			if (this.x == x && this.y == y)
				return;
			path.lineTo(x, y);
			closed = false;
			// A line following a known point marks the path as worth closing.
			shouldClose = shouldClose || !Float.isNaN(this.x);
			this.x = x;
			this.y = y;
		}

		public void closePath() {
			// Prevents double closing, so finish after an explicit closePath adds nothing.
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
}
