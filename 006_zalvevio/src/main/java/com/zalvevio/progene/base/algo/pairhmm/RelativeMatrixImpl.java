/*
 * Stores a width×height grid of cells, each holding depth values, as each cell's values normalized
 * to sum 1 plus float ratios between the totals of neighbouring cells, so that large or tiny
 * absolute values never have to be stored directly. The caller first sets the start corner with
 * setStartValue. For every other cell, in fill order, it calls startCalculation, then
 * addRelativeValue once per contribution from an adjacent earlier cell, then finishCalculation.
 * getLogValue and the Cursor rebuild absolute values by summing the logs of the stored ratios
 * along a path from the start corner.
 */
package com.zalvevio.progene.base.algo.pairhmm;

public class RelativeMatrixImpl implements RelativeMatrix {
	
	private RelativeMatrix.RelativeDirection direction;

	/**
	 * In LOW_HIGH, xFactors[y][i] is the total of cell (i+1, y) relative to cell (i, y), and
	 * yFactors[i][x] is the total of (x, i+1) relative to (x, i); in the other direction each
	 * entry relates the lower-index cell to the higher one, e.g. xFactors[y][x] is (x, y) relative
	 * to (x+1, y).
	 */
	private float[][] xFactors, yFactors;
	
	// indexed [z][y][x]
	private float[][][] zFactors;
	
	
	private int width, height, depth;

	
	/**
	 * Cell opened by startCalculation; addRelativeValue and finishCalculation act on it, so cells
	 * must be processed one at a time.
	 */
	private int currentX, currentY;
	
	/**
	 * Sums for the current cell are kept relative to the adjacent earlier cell with the larger
	 * total: the horizontal neighbour when currentRefX is true, the vertical one otherwise.
	 * currentMul, at most 1, converts the other neighbour's values to that scale.
	 */
	private boolean currentRefX;
	private double currentMul;
	


	
	public RelativeMatrixImpl(int width, int height, int depth, RelativeDirection direction) {
		this.width = width;
		this.height = height;
		this.depth = depth;
		this.direction = direction;
		
		// we only need width - 1 entires
		xFactors = new float[height][width - 1];

		// we only need height - 1 entires
		yFactors = new float[height - 1][width];
		
		zFactors = new float[depth][height][width];
	}
	
	public void setStartValue(int z, double d) {
		// Start values are not normalized, and the path sum at the start corner is empty, so
		// getLogValue there returns their plain logarithm.
		if(direction == RelativeDirection.LOW_HIGH)
			zFactors[z][0][0] = (float) d;
		else
			zFactors[z][height - 1][width - 1] = (float) d;
	}
	
	/**
	 * Prepares for calculating the values of the cell at (x, y).
	 * @param x
	 * @param y
	 */
	public void startCalculation(int x, int y) {
		currentX = x;
		currentY = y;
		currentMul = 1;
		
		// Both earlier neighbours are known relative to the diagonal (x-1, y-1): the upper one via
		// xFactors, the left one via yFactors. With 0.5 and 2 the upper is smaller, so the left
		// cell is the reference and currentMul = 0.25.
		if(direction == RelativeDirection.LOW_HIGH) {
			if(x > 0 && y > 0) {
				if(xFactors[y - 1][x - 1] < yFactors[y - 1][x - 1]) {
					currentRefX = true;
					currentMul = xFactors[y - 1][x - 1] / yFactors[y - 1][x - 1];
				} else {
					currentRefX = false;
					currentMul = yFactors[y - 1][x - 1] / xFactors[y - 1][x - 1];
				}
			} else if(x > 0) {
				// Top row: only the left cell precedes, so it is the reference and currentMul
				// stays 1.
				currentRefX = true;
			} else {
				// First column: the upper cell is the reference and currentMul stays 1.
				currentRefX = false;
			}
		} else {
			// Mirrors the branch above, with the right cell (x+1, y) and the lower cell (x, y+1)
			// as earlier neighbours and (x+1, y+1) as the diagonal.
			if(x < width - 1 && y < height - 1) {
				if(xFactors[y + 1][x] < yFactors[y][x + 1]) {
					currentRefX = true;
					currentMul = xFactors[y + 1][x] / yFactors[y][x + 1];
				} else {
					currentRefX = false;
					currentMul = yFactors[y][x + 1] / xFactors[y + 1][x];
				}
			} else if(x < width - 1) {
				currentRefX = true;
			} else {
				currentRefX = false;
			}
		}
		// Cleared before contributions are summed; if called on the start cell, this also wipes
		// the values setStartValue wrote.
		for (int i = 0; i < depth; i++) {
			zFactors[i][y][x] = 0;			
		}
	}

	public void addRelativeValue(int x, int y, int srcZ, int dstZ, double factor) {
			if(direction == RelativeDirection.LOW_HIGH) {
				
				// Each source is rescaled into the reference's scale: the non-reference neighbour
				// is multiplied by currentMul, and the diagonal is divided by the reference's
				// ratio to it. Any other source throws.
				if(x == currentX - 1 && y == currentY) {
					if(!currentRefX) {
						factor *= currentMul;
					}
				} else if(x == currentX && y == currentY - 1) {
					if(currentRefX) {
						factor *= currentMul;
					}
				} else if(x == currentX - 1 && y == currentY - 1) {
					if(currentRefX) {
						factor /= yFactors[currentY - 1][currentX - 1];
					} else {
						factor /= xFactors[currentY - 1][currentX - 1];
					}
				} else {
					throw new IllegalArgumentException("Wrong step (" + x + ", " + y + ") to (" + currentX + ", " + currentY + ")");
				}
			} else {
				if(x == currentX + 1 && y == currentY) {
					if(!currentRefX) {
						factor *= currentMul;
					}
				} else if(x == currentX && y == currentY + 1) {
					if(currentRefX) {
						factor *= currentMul;
					}
				} else if(x == currentX + 1 && y == currentY + 1) {
					if(currentRefX) {
						factor /= yFactors[currentY][currentX + 1];
					} else {
						factor /= xFactors[currentY + 1][currentX];
					}
				} else {
					throw new IllegalArgumentException("Wrong step (" + x + ", " + y + ") to (" + currentX + ", " + currentY + ")");
				}
			}

		// Source values are normalized, so this adds a contribution measured relative to the
		// reference cell.
		zFactors[dstZ][currentY][currentX] += factor * zFactors[srcZ][y][x];	}

	public void finishCalculation() {
		// sum is the cell's total relative to the reference; if every value is zero, the division
		// leaves NaN.
		float sum = 0;
		for (int i = 0; i < depth; i++) {
			sum += zFactors[i][currentY][currentX];
		}
		for (int i = 0; i < depth; i++) {
			zFactors[i][currentY][currentX] /= sum;
		}
		// Each stored ratio must be relative to its own neighbour, so sum is divided by currentMul
		// for the non-reference neighbour; e.g. reference left, currentMul 0.25, sum 3 gives
		// xFactor 3 and yFactor 12.
		if(direction == RelativeDirection.LOW_HIGH) {

			if(currentX > 0) {
				xFactors[currentY][currentX - 1] = sum;
				if(!currentRefX) {

					xFactors[currentY][currentX - 1] /= currentMul;
				}
			}
			if(currentY > 0) {
				yFactors[currentY - 1][currentX] = sum;
		
				if(currentRefX) {

					yFactors[currentY - 1][currentX] /= currentMul;
				}
			}
		} else {
			if(currentX < width - 1) {
				xFactors[currentY][currentX] = sum;
				if(!currentRefX) {

					xFactors[currentY][currentX] /= currentMul;
				}
			}
			if(currentY < height - 1) {
				yFactors[currentY][currentX] = sum;
		
				if(currentRefX) {

					yFactors[currentY][currentX] /= currentMul;
				}
			}
		}
	}

	/**
	 * Log of the cell's total relative to the start corner, taken along the start row to column x
	 * and then along column x; e.g. LOW_HIGH (2, 1) adds log xFactors[0][0], log xFactors[0][1]
	 * and log yFactors[0][2].
	 */
	private double getLogSumValue(int x, int y) {
		double lv = 0;
		if(direction == RelativeDirection.LOW_HIGH) {
			for (int i = 0; i < x; i++) {
				lv += Math.log(xFactors[0][i]);
			}
			for (int i = 0; i < y; i++) {
				lv += Math.log(yFactors[i][x]);
			}
		} else {
			for (int i = x; i < width - 1; i++) {
				lv += Math.log(xFactors[height - 1][i]);
			}
			for (int i = y; i < height - 1; i++) {
				lv += Math.log(yFactors[i][x]);
			}
		}
		return lv;
	}
	
	/**
	 * Adding the log of the normalized value gives the log of the absolute value.
	 */
	public double getLogValue(int x, int y, int z) {
		return getLogSumValue(x, y)
				+ Math.log(zFactors[z][y][x]);
	}
	
	
	public RelativeMatrixCursor createCursor() {
		return new Cursor();
	}
	
	/**
	 * Way to access the relative values without worrying about log sums
	 *
	 */
	private class Cursor implements RelativeMatrixCursor {
		
		/**
		 * Moves are limited to one step, so each move costs at most two stored ratios instead of a
		 * full log sum.
		 */
		private int x, y;
		
		/**
		 * Returns the log of the cell's total relative to the start corner; later moves report
		 * only ratios.
		 */
		public double setPosition(int x, int y) {
			this.x = x;
			this.y = y;
			return getLogSumValue(x, y);
		}
		
		public int getX() {
			return x;
		}
		
		public int getY() {
			return y;
		}
		
		public double getValue(int z) {
			return zFactors[z][y][x];
		}
		
		/**
		 * Value of a neighbouring cell expressed on the current cell's scale, without moving.
		 */
		public double getOffsetValue(int x, int y, int z) {
			return getOffsetFactor(x, y) * zFactors[z][y][x];
		}
		
		/**
		 * Returns the new cell's total divided by the old one's; the position changes only after
		 * getOffsetFactor has accepted the step.
		 */
		public double moveTo(int x, int y) {
			double v = getOffsetFactor(x, y);
			this.x = x;
			this.y = y;
			return v;
		}
		
		/**
		 * Applies the horizontal step first and then the vertical step in the new column, so a
		 * diagonal move multiplies two ratios. In LOW_HIGH, moving right multiplies by the stored
		 * ratio and moving left divides; HIGH_LOW inverts both.
		 */
		private double getOffsetFactor(int x, int y) {
			double v = 1;
			if(x == this.x - 1) {
				if(direction == RelativeDirection.LOW_HIGH) {
					
					v = 1.0 / xFactors[this.y][x];
				} else {
					v = xFactors[this.y][x];
				}
			} else if(x == this.x + 1) {
				if(direction == RelativeDirection.LOW_HIGH) {
					v = xFactors[this.y][x - 1];
				} else {
					v = 1.0 / xFactors[this.y][x - 1];
					
				}
			} else if(x == this.x) {
			} else {
				throw new IllegalArgumentException("You can only move one position at a time (" +  this.x + ", " + this.y + ") to (" + x + ", " + y + ")");
			}
	
			if(y == this.y - 1) {
				if(direction == RelativeDirection.LOW_HIGH) {
					v /= yFactors[y][x];
				} else {
					v *= yFactors[y][x];
				}
			} else if(y == this.y + 1) {
				if(direction == RelativeDirection.LOW_HIGH) {
					v *= yFactors[y - 1][x];
				} else {
					v /= yFactors[y - 1][x];
				}
				
			} else if(y == this.y) {
			} else {
				throw new IllegalArgumentException("You can only move one position at a time (" +  this.x + ", " + this.y + ") to (" + x + ", " + y + ")");
			}
			return v;
		}
	}
	
}
