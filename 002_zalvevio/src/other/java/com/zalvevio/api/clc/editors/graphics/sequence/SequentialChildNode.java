package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;

/**
 * Base for drawing nodes laid out along sequence positions. It chooses a position provider from
 * the horizontal scale.
 */
public abstract class SequentialChildNode extends ChildDrawingNode {
	
    public PositionProvider letterPositionProvider = null;
    public PositionProvider linePositionProvider = null;

    
	protected PositionProvider currentPositionProvider;
	
	private double minY, maxY, minX, splitY; // min and max for y, split for y, and min for x.

	/**
	 * x0, x1, y0, y1 are always screen coordinates and passed in as
	 * arguments to draw. It is good practice to clip any results to these
	 * boundaries.
	 */
	
	/**
	 * Constructor with minY and maxY set to 0.
	 * @param letterPositionProvider
	 * @param linePositionProvider
	 */
	public SequentialChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider){
		this(letterPositionProvider, linePositionProvider, 0, 0);
	}
	
	public SequentialChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, double minY, double maxY){
		this.letterPositionProvider = letterPositionProvider;
		this.linePositionProvider = linePositionProvider;
		// The letter provider is used until setScale picks another.
		this.currentPositionProvider = letterPositionProvider;
		this.minY = minY;
		this.maxY = maxY;
	}
	
	
	/** Utility method for dumping widthHeight info for each node depth first, 1 node per line.
	 * @param depth how many additional spaces to indent node
	 */
	@Override
	public void dumpBounds(int depth){
		// Writes to standard output. The upper x bound is not tracked, so it prints as "?".
		String className = getClass().getName();
		String indent = StringTools.fillUp(" ", 2*depth);
		System.out.println(indent + "SequentialChildNode:" + className.substring(className.lastIndexOf('.')+1) + ":" +
				"[+(" + getOffsetX() + ", "+getOffsetY()+"), " +
				"x=" + minX + "..?, " +
				"y=" + minY + ".." + maxY + ", " +
				"splitY=" + splitY + "]");
		for (ChildDrawingNode child : getChildren()) {
			child.dumpBounds(depth+1);
		}
	}	

	
	public final double getMinX() {
		return minX;
	}

	public final void setMinX(double minX) {
		this.minX = minX;
	}

	
	public double getMinY() {
		return minY;
	}

	public final void setMinY(double minY) {
		this.minY = minY;
	}

	
	public final double getSplitY() {
		return splitY;
	}

	public final void setSplitY(double splitY) {
		this.splitY = splitY;
	}

	
	public double getMaxY() {
		return maxY;
	}

	public final void setMaxY(double maxY) {
		this.maxY = maxY;
	}

	
	public PositionProvider getCurrentPositionProvider() {
		return this.currentPositionProvider;
	}

	public PositionProvider getLetterPositionProvider() {
		return this.letterPositionProvider;
	}

	public PositionProvider getLinePositionProvider() {
		return this.linePositionProvider;
	}

	@Override
	public void setScale(double scaleX, double scaleY) {
		
		// Must run first so getScaleX returns the new value below.
		super.setScale(scaleX, scaleY);
		
		// A scale of 1 or more uses the letter provider. Smaller scales use the line provider.
		if(getScaleX() >= 1){
			currentPositionProvider = letterPositionProvider;
		} else {
			currentPositionProvider = linePositionProvider;
		}
	}
	
	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean forceClip, DrawingLayer layer, double x0, double x1, double y0, double y1) {
	
		// Nodes whose y range does not overlap y0..y1 are skipped. A range that only touches is
		// still drawn.
		if (getMaxY() < y0 || y1 < getMinY()){ 
			return DrawingResult.NORMAL;
		}
		
		int startPosition = currentPositionProvider.getStartPosition().position;
		int startN = startPosition, endN = startPosition;
		double startXCoordinate = 0;
		
		if(currentPositionProvider.getPosition(x1, getScaleX()) == startPosition){
			// nothing to do here
			return internalDraw(g2d, forceClip, layer, startN, endN, currentPositionProvider.getStartCoordinate(getScaleX()));
		}
		
		// 3.0 to ensure small surrounding of drawing
		double bufferCount = currentPositionProvider.getPositionWidth(getScaleX())*0.5 + 3.0;
		
		// Widens the range by half a position plus 3 on each side, so positions cut by the clip
		// edges are still drawn.
		startN = currentPositionProvider.getPosition(x0-bufferCount, getScaleX());
		endN = currentPositionProvider.getPosition(x1+bufferCount, getScaleX());
		
		if(Math.abs(x1) > 2*1024*1024*8){
			// if the actual position is > 2^24 then startN and endN do not actually 
			// give earliest and latest, so widen the range.
			int missing = (int) NumericTools.log2(x1);

			// For x1 of 2^25 the range widens by 25 positions each way, clamped to the provider's
			// start and end.
			startN = Math.max(currentPositionProvider.getStartPosition().position, startN- missing );
			endN = Math.min(currentPositionProvider.getEndPosition().position, endN+ missing);
		}
		startXCoordinate = currentPositionProvider.getCoordinate(startN, getScaleX());
		
		// Subclasses draw position n0 at x 0. This translation is not undone here.
		g2d.translate(startXCoordinate, 0);

		return internalDraw(g2d, forceClip, layer, startN, endN, startXCoordinate);
	}

	
	/**
	 * @param startXCoordinate : the coordinate of the start-position.
	 *  The graphics object is translated, so start should be drawn at 0,0.
	 */
	protected DrawingResult internalDraw(Graphics2D g2d, boolean forceClip, DrawingLayer layer, int n0, int n1, double startXCoordinate) {
		// Draws nothing. Subclasses override this to do the drawing.
		return DrawingResult.NORMAL;
	}


	@Override
	protected boolean isInside(double x, double y) {
		
		// Bounds are strict, so y exactly at minY or maxY counts as outside.
		return getMinY() < y && y <getMaxY();
	}
}
