/*
 * Holds a histogram's y values on an evenly spaced x grid, plus seven summary statistics stored as
 * doubles. The inherited series state is handled by the superclass, and this class adds the
 * statistics at each step. writeReplace and restoreState copy the statistics to and from a
 * HistogramDataSeriesValue after the superclass has handled its part. sameContentsAs compares the
 * statistics only after the superclass comparison passes.
 */
package com.zalvevio.api.clc.datatypes.graph;

import com.zalvevio.data.bioinformatics.graph.HistogramDataSeriesValue;

import java.io.ObjectStreamException;

public class HistogramDataSeries extends AssociativeDataSeries {

	/**
	 * Statistics are stored exactly as passed; nothing here derives them from the y data or checks
	 * that min <= per25 <= median <= per75 <= max.
	 */
	private double distrMin;
	private double distr25Per;
	private double distrMedian;
	private double distr75Per;
	private double distrMax;
	private double distrMean;
	private double distrStd;

	public HistogramDataSeries() {
		super();
	}

	public HistogramDataSeries ( String name
                               , String xTitle
                               , String yTitle
                               , double xOffset, double xIncrement
                               , double min
                               , double per25
                               , double median
                               , double per75
                               , double max
                               , double mean
                               , double std
                               , double[] yData
                               , String[] xLabels
                               , String[] yLabels ) {
		// The value passed after xIncrement is xOffset + (n - 1) * xIncrement for n y values:
		// offset 0, increment 2 and five values give 8. A null yData throws NullPointerException
		// here, and an empty array gives xOffset - xIncrement.
		super ( name, xTitle, yTitle, xOffset, xOffset + xIncrement, xIncrement, xOffset+(yData.length-1)*xIncrement, yData, xLabels, yLabels );

		distrMin = min;
		distr25Per = per25;
		distrMedian = median;
		distr75Per = per75;
		distrMax = max;
		distrMean = mean;
		distrStd = std;

	}

	public double getMin () {
	    return this.distrMin;
	}

	public double getPer25 () {
	    return this.distr25Per;
	}

	public double getMedian () {
	    return this.distrMedian;
	}

	public double getPer75 () {
	    return this.distr75Per;
	}
	
	public double getMax () {
	    return this.distrMax;
	}

	public double getMean () {
	    return this.distrMean;
	}

	public double getStd () {
	    return this.distrStd;
	}

    public void restoreState ( Object value ) throws ObjectStreamException {
		// A value that is not a HistogramDataSeriesValue throws ClassCastException before any
		// state changes.
		HistogramDataSeriesValue hdsv = (HistogramDataSeriesValue)value;

		super.restoreState ( hdsv );
		this.distrMin = hdsv.distrMin;
		this.distr25Per = hdsv.distr25Per;
		this.distrMedian = hdsv.distrMedian;
		this.distr75Per = hdsv.distr75Per;
		this.distrMax = hdsv.distrMax;
		this.distrMean = hdsv.distrMean;
		this.distrStd = hdsv.distrStd;
    }

    public Object writeReplace () throws ObjectStreamException {
		HistogramDataSeriesValue hdsv = new HistogramDataSeriesValue ();
		// The fields copied here must stay in step with those read in restoreState, or a statistic
		// is lost when the series is read back.
		super.writeReplace ( hdsv );
		hdsv.distrMin = this.distrMin;
		hdsv.distr25Per = this.distr25Per;
		hdsv.distrMedian = this.distrMedian;
		hdsv.distr75Per = this.distr75Per;
		hdsv.distrMax = this.distrMax;
		hdsv.distrMean = this.distrMean;
		hdsv.distrStd = this.distrStd;
		return hdsv;
	}
	
	public boolean sameContentsAs ( DataSeries that ) {
		if ( !super.sameContentsAs( that ) )
			return false;
		HistogramDataSeries cast = (HistogramDataSeries)that;
		// Plain != on doubles means a NaN statistic makes a series differ even from an exact copy,
		// while 0.0 and -0.0 count as equal.
		if ( this.distrMin         != cast.distrMin ) return false;
		if ( this.distr25Per       != cast.distr25Per ) return false;
		if ( this.distrMedian      != cast.distrMedian ) return false;
		if ( this.distr75Per       != cast.distr75Per ) return false;
		if ( this.distrMax         != cast.distrMax ) return false;
		if ( this.distrMean        != cast.distrMean ) return false;
		if ( this.distrStd         != cast.distrStd ) return false;
		return true;
	}

}
