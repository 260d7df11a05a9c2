package com.zalvevio.api.clc.math.basicstats;

/**
 * Stores histogram data for a single histogram.
 */
public class SingleHistogramPointsHolder {
	
	private double[] breakPoints;
	private int[] barCounts;
	private int numberDataPointsBelowFirstBreakPoint;
	private int numberDataPointsAboveLastBreakPoint;
	
	/**
	 * Constructor.
	 * @param breakPoints the breakpoints of the histogram
	 * @param barCounts the number of data points in each bar
	 * @param numberDataPointsBelowFirstBreakPoint the number of data points below the first breakpoint
	 * @param numberDataPointsAboveLastBreakPoint the number of data points above the last breakpoint
	 */
	public SingleHistogramPointsHolder(double[] breakPoints, int[] barCounts, int numberDataPointsBelowFirstBreakPoint, int numberDataPointsAboveLastBreakPoint) {
		// The arrays are stored as given, with no copy. The getters return the same arrays, so
		// later changes by either side are shared.
		this.breakPoints = breakPoints;
		this.barCounts = barCounts;
		this.numberDataPointsBelowFirstBreakPoint = numberDataPointsBelowFirstBreakPoint;
		this.numberDataPointsAboveLastBreakPoint = numberDataPointsAboveLastBreakPoint;
	}
	
	/**
	 * Until the setters are called, both arrays stay null and both counts stay 0.
	 */
	public SingleHistogramPointsHolder() {
		
	}
	
	public double[] getBreakPoints() {
		return breakPoints;
	}
	
	public void setBreakPoints(double[] breakPoints) {
		this.breakPoints = breakPoints;
	}
	
	public int[] getBarCounts() {
		return barCounts;
	}
	
	public void setBarCounts(int[] counts) {
		this.barCounts = counts;
	}
	
	public void setNumberDataPointsBelowFirstBreakPoint(int belowFirstBreakpoint) {
		this.numberDataPointsBelowFirstBreakPoint = belowFirstBreakpoint;
	}
	
	public int getNumberDataPointsBelowFirstBreakPoint() {
		return this.numberDataPointsBelowFirstBreakPoint;
	}
	
	public void setNumberDataPointsAboveLastBreakPoint(int aboveLastBreakpoint) {
		this.numberDataPointsAboveLastBreakPoint = aboveLastBreakpoint;
	}
	
	public int getNumberDataPointsAboveLastBreakPoint() {
		return this.numberDataPointsAboveLastBreakPoint;
	}

}
