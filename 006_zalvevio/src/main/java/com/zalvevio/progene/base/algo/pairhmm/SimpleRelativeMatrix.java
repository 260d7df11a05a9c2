/*
 * Follows the same fill protocol as the relative matrix but accumulates absolute double values
 * directly in one depth×height×width array. finishCalculation therefore has nothing to normalize,
 * and the cursor reports a constant scale so callers of that protocol read the values unchanged.
 */
package com.zalvevio.progene.base.algo.pairhmm;

public class SimpleRelativeMatrix implements RelativeMatrix {

	private RelativeDirection direction;
	
	private double[][][] values;
	
	private int width, height, depth, currentX, currentY;
	
	public SimpleRelativeMatrix(int width, int height, int depth,
			RelativeDirection direction) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.direction = direction;
		
		values = new double[depth][height][width];
	}

	public void setStartValue(int z, double d) {
		if(direction == RelativeDirection.LOW_HIGH)
			values[z][0][0] = d;
		else
			values[z][height - 1][width - 1] = d;
	}
	
	public void startCalculation(int x, int y) {
		currentX = x;
		currentY = y;
		for (int z = 0; z < depth; z++) {
			values[z][currentY][currentX] = 0;
		}
	}

	public void addRelativeValue(int x, int y, int srcZ, int dstZ,
			double factor) {
		// Unlike the relative implementation, sources are not checked for adjacency to the current
		// cell.
		values[dstZ][currentY][currentX] += values[srcZ][y][x] * factor;
	}

	public double getLogValue(int x, int y, int z) {
		// A cell holding zero yields negative infinity.
		return Math.log(values[z][y][x]);
	}

	public void finishCalculation() {
	}

	public RelativeMatrixCursor createCursor() {
		return new Cursor();
	}
	
	
	private class Cursor implements RelativeMatrixCursor {

		private int x, y;
		
		public int getX() {
			return x;
		}

		public double getOffsetValue(int x, int y, int z) {
			return values[z][y][x];
		}

		public int getY() {
			return y;
		}

		public double getValue(int z) {
			return values[z][y][x];
		}


		/**
		 * Every cell shares one scale, so each move ratio is 1 and the starting log sum from
		 * setPosition is 0.
		 */
		public double moveTo(int x, int y) {
			this.x = x; this.y = y;
			return 1;
		}

		public double setPosition(int x, int y) {
			this.x = x; this.y = y;
			return 0;
		}
	}
}
