/*
 * Lays out the tick marks of a continuous axis on a linear or base-10 log scale. The constructors
 * convert the range ends into plot values. For a horizontal axis they also widen the minimum tick
 * spacing by the expected label width. calc(double) then sets the spacing relative to a scale
 * factor, and calc() builds a tick strategy chosen by the scale type. Ticks are indexed from 0 and
 * placed at normalized positions, with the first tick at 0 and the last at 1. The tick accessors
 * delegate to the current strategy, which is the null strategy until calc runs: it reports 0 ticks
 * and throws for position, label, major and range queries.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Axis implementation for continuous data.
 */
public class ContinuousAxisLayout extends AxisLayout {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ContinuousAxisLayout.class);
	
	/**
	 * Tick count that marks an empty interval; both strategies compare against it to skip setting
	 * up their step sizes.
	 */
	private static final int TICK_COUNT_EMPTY_INTERVAL = 0;

	/**
	 * Note: LogTickStrategy may use more ticks than this when there is a lot of space on the axis.
	 */
	static final int MAX_TICKS_PER_MAJOR_FOR_LOG = 9;

	/**
	 * Kept so the linear strategy can report it unchanged as the actual range.
	 */
	private final AxisRange range;
	private final AxisScaleType scaleType;

	/**
	 * Divided by the scale factor in calc(double); the horizontal constructor replaces the default
	 * 5 with the expected label digit count plus 10.
	 */
	private double minTickSpacing = 5d;
	/**
	 * Fraction of the plot interval that one raw tick step covers; the default 1 makes a raw step
	 * the whole interval until calc(double) sets it.
	 */
	private double relativeTickSpacing = 1;

	/** Position step per value unit */
	private double unitStepSize;

	/**
	 * Minimum major tick interval in axis value units. No minimum by default.
	 */
	private double minMajorTickInterval = -Double.MAX_VALUE;

	/**
	 * Maximum major tick interval (Double.MAX_VALUE, i.e. no max).
	 */
	private final double maxMajorTickInterval = Double.MAX_VALUE;

	/** Axis title */
	private final String axisTitle;
	private final double minValue;
	private final double maxValue;
	/**
	 * All tick counting and stepping works on these converted ends, not on minValue and maxValue.
	 */
	private final double minForPlot;
	private final double maxForPlot;

	/**
	 * Holds the null strategy until calc() runs, so tick queries made before then get a count of 0
	 * or an exception.
	 */
	private TickStrategy tickStrategy = NullTickStrategy.NULL_INSTANCE;

	ContinuousAxisLayout(PlotEnquiry plotEnquiry, boolean isHorizontal, AxisRange range, AxisScaleType scaleType) {
		this.range = range;
		this.scaleType = scaleType;
		axisTitle = plotEnquiry.getAxisTitle();

		minValue = range.getMin();
		maxValue = range.getMax();

		DataSeriesValueToPlotValue dsToPlotValue = DataSeriesValueToPlotValue.getFromScaleType(scaleType);
		minForPlot = dsToPlotValue.getForPlot(minValue);
		maxForPlot = dsToPlotValue.getForPlot(maxValue);

		// Only a horizontal axis sizes its tick spacing from label width: an estimate of 2 digits
		// gives a spacing of 12.
		if(isHorizontal) {
			int valueCount = plotEnquiry.getValueCount();
			int expectedMaxDigitCount = getExpectedDigitsNeeded(minValue, maxValue, valueCount);	
			minTickSpacing = expectedMaxDigitCount + 10d;
		}
	}

	public ContinuousAxisLayout(PlotAccessor plotAccessor, boolean isHorizontal, AxisRange range, AxisScaleType scaleType) {
		this(new PlotAccessorAsPlotEnquiry(plotAccessor, isHorizontal), isHorizontal, range, scaleType);
	}


	public ContinuousAxisLayout(ContinuousAxisInput input, boolean isHorizontal, AxisRange range, AxisScaleType scaleType) {
		this(new ContinuousAxisInputAsPlotEnquiry(input), isHorizontal, range, scaleType);
	}

	/**
	 * Estimates how many characters a tick label needs. If the two ends need different digit
	 * counts, the larger count wins. Otherwise it prints min, and min plus one value's share of
	 * the range, with 13 decimals. It then uses the length of their common prefix, or the
	 * integer-part length if that is larger. Example with '.' as the separator: min 20, max 50 and
	 * valueCount 10 give '20.0000000000000' and '23.0000000000000', a common prefix of 1 and an
	 * integer part of 2, so the result is 2.
	 */
	private int getExpectedDigitsNeeded(double min, double max, int valueCount) {
		int digitsToWriteMin = getDigitsToWrite(Math.abs(min));
		int digitsToWriteMax = getDigitsToWrite(Math.abs(max));
		int expectedMaxDigitCount;
		if (digitsToWriteMin == digitsToWriteMax) {
			DecimalFormat dc = new DecimalFormat("0.0000000000000");
			String s1 = dc.format(Math.abs(min));
			String s2 = dc.format(Math.abs(min + (max - min) / valueCount));
			if (s1.equals(s2)) {
				// Identical strings mean one value step does not change even the 13th decimal, so
				// the full printed length plus 4 is used.
				expectedMaxDigitCount = s1.length() + 4;
			} else {
				int sepPrefixLength;
				for (sepPrefixLength = 0; sepPrefixLength < s1.length() && sepPrefixLength < s2.length(); ++sepPrefixLength) {
					if (s1.charAt(sepPrefixLength) != s2.charAt(sepPrefixLength)) {
						break;
					}
				}
				expectedMaxDigitCount = Math.max(sepPrefixLength, s1.indexOf('.'));
			}
		} else {
			expectedMaxDigitCount = Math.max(digitsToWriteMin, digitsToWriteMax);
		}
		return expectedMaxDigitCount;
	}

	/**
	 * Counts one digit plus the rounded-up order of magnitude, and one more for values below 1:
	 * 100 gives 1+2=3, 0.05 gives 1+1+2=4, and zero needs 1.
	 */
	private int getDigitsToWrite(double d) {
		if (d == (double) 0) {
			return 1;
		}
		int result = 1;
		if (d < 1) {
			result++;
		}
		return result + (int) Math.ceil(Math.abs(Math.log10(d)));
	}

	/**
	 * The format for the tick positions is chosen from the tick spacing. Thus larger spacing also uses integer format.
	 */
	public ContinuousAxisLayout(AxisRange range, String title, AxisScaleType scaleType) {
		// Builds a layout without a PlotEnquiry, so the tick spacing keeps its default of 5
		// whatever the orientation.
		this.range = range;
		minValue = range.getMin();
		maxValue = range.getMax();

		DataSeriesValueToPlotValue dsToPlotValue = DataSeriesValueToPlotValue.getFromScaleType(scaleType);
		minForPlot = dsToPlotValue.getForPlot(minValue);
		maxForPlot = dsToPlotValue.getForPlot(maxValue);
		
		axisTitle = title;
		this.scaleType = scaleType;
	}

	/**
	 * Set the minimum tick spacing.
	 */
	public void setMinTickSpacing(double minTickSpacing) {
		this.minTickSpacing = minTickSpacing;
	}

	@Override
	protected void calc() {
		// The strategy computes its steps and counts in its constructor from relativeTickSpacing
		// and minMajorTickInterval, so those must be set before this call. With 12 ticks and a
		// step of 2, the unit step is (1/11)/2 = 1/22 of the axis per value unit; with fewer than
		// 2 ticks it is 0.
		this.tickStrategy = createTickStrategy();
		int tickCount = tickStrategy.getTickCount();
		if (tickCount > 1) {
			double stepSize = 1.0 / (tickCount - 1);
			double step = tickStrategy.getStep();
			this.unitStepSize =  stepSize / step;
		} else {
			this.unitStepSize = 0;
		}
	}

	private TickStrategy createTickStrategy() {
		switch (scaleType) {
		case LINEAR:
			return new LinearTickStrategy();
		case LOG:
			return new LogTickStrategy();
		default: 
			throw new IllegalArgumentException("Unexpected scale type " + scaleType);
		}
	}

	private double calculateScale() {
		// Returns the power of ten that brings the raw step into the range 1 to 10: a raw step of
		// 0.25 has floor(log10) = -1, so the scale is 10. An empty interval gives 0.
		double interval = maxForPlot - minForPlot;

		if (interval == 0) {
			return 0;
		}
		double rawStep = relativeTickSpacing * interval;

		// scale the step to range 1-10
		double scale = NumericTools.pow10((int) -Math.floor(Math.log10(rawStep)));
		return scale;
	}

	private TickCountAndOffset calculateTickCountAndOffset(double step) {
		// Counts the ticks at multiples of step that cover the plot interval and returns that
		// count with minTick, the multiple of the first tick. Example: min -3, max 17 and step 2
		// start with 11 ticks and minTick -1. Since -2 > -3, the first loop moves to minTick -2
		// and 12 ticks. Then (12-1-2)*2 = 18 >= 17 ends the second loop, so the ticks run from -4
		// to 18.
		double interval = maxForPlot - minForPlot;

		if (step == 0 || interval == 0) {
			// Empty
			return new TickCountAndOffset(TICK_COUNT_EMPTY_INTERVAL, 0);
		}

		int tickCount = (int) (interval / step) + 1;

		// The cast truncates toward zero, which puts the tick above a negative minimum; the loop
		// below corrects that.
		int minTick = (int) (minForPlot / step);

		// move the first tick down until it is at or below minForPlot
		while (minTick * step > minForPlot) {
			tickCount++;
			--minTick;
		}

		// add ticks until the last tick is at or above maxForPlot
		while ((tickCount - 1 + minTick) * step < maxForPlot) {
			tickCount++;
		}

		return new TickCountAndOffset(tickCount, minTick);
	}

	/***
	 * Set the tick spacing relative to the scale factor and re-calculate tick positions.
	 */
	public void calc(double scaleFactor) {
		// Example: a spacing of 5 and a scale factor of 400 give 0.0125, so a raw step is 1.25 for
		// an interval of 100.
		relativeTickSpacing = minTickSpacing / scaleFactor;
		calc();
	}

	@Override
	public boolean isMajor(int index) {
		return tickStrategy.isMajor(index);
	}

	public boolean isShowMinor(int index) {
		return tickStrategy.isShowMinor(index);
	}

	public void setMinimumMajorTickInterval(double minUserUnitTickInterval) {
		// Read only when a strategy is built, so it changes the ticks only after the next calc.
		minMajorTickInterval = minUserUnitTickInterval;
	}

	public double getMajorTickInterval() {
		return tickStrategy.getMajorTickInterval();
	}

	@Override
	public String getString(int index) {
		return tickStrategy.getMajorTickString(index);
	}

	/**
	 * Return the position of the zero tick.
	 */
	@Override
	public double getZeroTickPosition() {
		return tickStrategy.getZeroTickPosition();
	}

	@Override
	public double getUnitStepSize() {
		return unitStepSize;
	}

	@Override
	public String getTitle() {
		return axisTitle;
	}

	@Override
	public double getPosition(int index) {
		return tickStrategy.getPosition(index);
	}

	@Override
	public int getTickCount() {
		return tickStrategy.getTickCount();
	}

	public boolean isForceLastTick() {
		return tickStrategy.isForceLastTick();
	}

	public AxisRange getActualRange() {
		// The linear strategy returns the given range; the log strategy returns the span from its
		// first tick to its last.
		return tickStrategy.getActualRange();
	}

	//----------------------------
	//
	// Strategy
	//
	//----------------------------

	/**
	 * Semantics of each method is defined in the Implementor
	 */
	private interface TickStrategy {

		/**
		 * Each strategy fixes its tick count, step and major-tick pattern in its constructor;
		 * indexes run from 0 to getTickCount()-1 and positions are fractions of the axis.
		 */
		int getTickCount();

		double getStep();

		double getPosition(int index);

		double getZeroTickPosition();

		String getMajorTickString(int index);

		double getMajorTickInterval();

		boolean isMajor(int index);
		
		boolean isShowMinor(int index);

		/** Return a value indicating whether the last tick value should be forced to coincide with the axis max value. */
		boolean isForceLastTick();

		/**
		 * Return the min and max value, set from actual tick values.
		 */
		AxisRange getActualRange();

	}

	/**
	 * Null implementation
	 */
	private static class NullTickStrategy implements TickStrategy {

		/**
		 * Shared placeholder used before calc(): it reports no ticks and a zero step and interval,
		 * and throws for the per-tick queries.
		 */
		public static final TickStrategy NULL_INSTANCE = new NullTickStrategy();

		@Override
		public int getTickCount() {
			return TICK_COUNT_EMPTY_INTERVAL;
		}

		@Override
		public double getStep() {
			return 0d;
		}

		@Override
		public double getPosition(int index) {
			throw new UnsupportedOperationException("Did not expect this to be called");
		}

		@Override
		public double getZeroTickPosition() {
			return 0d;
		}

		@Override
		public String getMajorTickString(int index) {
			throw new UnsupportedOperationException("Did not expect this to be called");
		}

		@Override
		public double getMajorTickInterval() {
			return 0d;
		}

		@Override
		public boolean isMajor(int index) {
			throw new UnsupportedOperationException("Did not expect this to be called");
		}

		@Override
		public boolean isShowMinor(int index) {
			// This method should never be called.
			throw new UnsupportedOperationException("Did not expect this to be called");
		}

		@Override
		public boolean isForceLastTick() {
			return false;
		}

		@Override
		public AxisRange getActualRange() {
			throw new UnsupportedOperationException("Did not expect this to be called");
		}

	}

	//----------------------------
	//
	// Linear
	//
	//----------------------------

	private double calculateStepLinear() {
		// Rounds the raw step up to 2, 5 or 10 times a power of ten. Example: a raw step of 0.03
		// has scale 100 and scaled step 3, which is at most 5, so the step is 0.05. A scaled step
		// of exactly 1 still becomes 2 times the power of ten.
		double interval = this.maxForPlot - this.minForPlot;

		if (interval == 0) {
			return 0;
		}
		double rawStep = relativeTickSpacing * interval;

		// scale the step to range 1-10
		double scale = NumericTools.pow10((int) -Math.floor(Math.log10(rawStep)));

		double step;

		double scaledStep = rawStep * scale;
		if (scaledStep <= 2) {
			step = 2 / scale; // lowest multiple where step>=raw_step
		} else if (scaledStep <= 5) {
			step = 5 / scale; // lowest multiple where step>=raw_step
		} else {
			step = 10 / scale; // lowest multiple where step>=raw_step
		}
		
		return step;
	}

	/**
	 * Strategy for ticks on a linear scale.
	 */
	private class LinearTickStrategy implements TickStrategy {

		/**
		 * Ticks sit at integer multiples of step: tick i has the value (i - zeroTick) * step, and
		 * every majorTickStep-th tick counted from majorTickOffset is major.
		 */
		private final int tickCount;
		private final int majorTickStep;
		private final int majorTickOffset;
		/** Corresponds to value 0 ticks, index going from 0..(tickCount-1) */
		private final int zeroTick;
		private final double step;
		private final double stepSize;

		private final NumberFormat format;

		public LinearTickStrategy() {
			step = calculateStepLinear();

			TickCountAndOffset tco = calculateTickCountAndOffset(step);
			this.tickCount = tco.getTickCount();
			int minTick = tco.getMinTick();

			// Index of the tick whose value is 0; it can lie outside 0..tickCount-1 when the range
			// excludes zero.
			zeroTick = -minTick;

			majorTickStep = calculateMajorTickStep(); // must be initialized before getPosition
			// Java's remainder keeps the sign of -minTick, so zeroTick - majorTickOffset is always
			// a multiple of majorTickStep and the zero tick is always major. Example: minTick -2
			// with a major step of 5 gives offset 2, so indexes 2 and 7, at 0 and 5 steps, are
			// major.
			majorTickOffset = -minTick % majorTickStep;

			boolean emptyIntervals = TICK_COUNT_EMPTY_INTERVAL == tickCount;
			// For an empty interval the outer unitStepSize is zeroed here as well as in calc().
			if (emptyIntervals) {
				stepSize = 0;
				unitStepSize = 0;
				format = new DecimalFormat("0"); // doesn't matter for empty interval
				return;
			}

			// This will be 1/(n-1); thus 0=0 and 1=1
			stepSize = 1.0 / (tickCount - 1);

			// Label decimals follow the major interval. An interval of at least 1 prints integers;
			// otherwise the pattern has one decimal fewer than the scale's exponent. Example: a
			// raw step of 0.03 gives step 0.05, a major interval of 0.2 and scale 100, so the
			// pattern is '0.0'.
			if ((majorTickStep * step) >= 1.0) {
				format = new DecimalFormat("0");
			} else {
				StringBuffer sb = new StringBuffer("0.");
				double scale = calculateScale();
				double decCount = Math.log10(scale);
				for (int i = 1; i < decCount; i++) {
					sb.append("0");
				}
				format = new DecimalFormat(sb.toString());
			}
		}

		/** This must be called after step is initialized */
		private int calculateMajorTickStep() {
			// Picks how many steps make one major interval, using the same scaled raw step: 5
			// steps of 2 or of 10, or 4 steps of 5. Major ticks therefore fall 10, 20 or 50 over
			// the scale apart. A major interval below minMajorTickInterval is widened to the
			// truncated number of steps that fit it: step 2 with a minimum of 30 gives 15 steps.
			int majorTickStep;

			double interval = maxForPlot - minForPlot;
			double rawStep = relativeTickSpacing * interval;
			double scale = NumericTools.pow10((int) -Math.floor(Math.log10(rawStep)));

			double scaledStep = rawStep * scale;
			if (scaledStep <= 2) {
				majorTickStep = 5;
			} else if (scaledStep <= 5) {
				majorTickStep = 4;
			} else {
				majorTickStep = 5;
			}

			if ((majorTickStep * step) < minMajorTickInterval) {
				majorTickStep = (int) (minMajorTickInterval / step);
			}
			
			else if ((majorTickStep * step) > maxMajorTickInterval) {
				majorTickStep = Math.max((int) (maxMajorTickInterval / step), 1);
			}
			return majorTickStep;
		}

		@Override
		public boolean isMajor(int index) {
			// The remainder test also works for negative indexes; see majorTickOffset.
			return (index - majorTickOffset) % majorTickStep == 0;
		}

		@Override
		public boolean isShowMinor(int index) {
			return true;
		}

		@Override
		public int getTickCount() {
			return tickCount;
		}

		@Override
		public double getStep() {
			return step;
		}

		@Override
		public double getPosition(int index) {
			// Even spacing: index 0 is at 0 and the last index is at 1.
			return index * stepSize;
		}

		@Override
		public double getZeroTickPosition() {
			return getPosition(zeroTick);
		}

		@Override
		public String getMajorTickString(int index) {
			// Prints the tick's value counted from the zero tick, using the format chosen in the
			// constructor.
			return format.format((index - zeroTick) * step);
		}

		@Override
		public double getMajorTickInterval() {
			return majorTickStep * step;
		}

		@Override
		public boolean isForceLastTick() {
			return false;
		}

		@Override
		public AxisRange getActualRange() {
			// Returns the range given to the layout, not the span that the ticks extend to.
			return range;
		}


	}

	//----------------------------
	//
	// Log
	//
	//----------------------------

	/**
	 * Strategy for ticks on a log10 scale; major ticks are at powers of ten.
	 */
	private class LogTickStrategy implements TickStrategy {

		/** Smallest step, in orders of magnitude */
		private static final double MIN_STEP = 1.0 / MAX_TICKS_PER_MAJOR_FOR_LOG;

		/**
		 * Tick values here are base-10 exponents: tick i stands for 10^((i - zeroTick) * step).
		 * Major ticks are labelled as whole powers of ten, and the minor ticks between them are
		 * spread by data value rather than by exponent.
		 */
		private final int tickCount;
		private final int majorTickStep;
		private final int majorTickOffset;
		/** Corresponds to value 0 ticks, index going from 0..(tickCount-1) */
		private final int zeroTick;
		private final double step;
		private final double stepSize;
		private final boolean majorTickExceedsOneOrderOfMagnitude;
		private AxisRange rangeForLog;

		public LogTickStrategy() {
			step = calculateStepLog();

			TickCountAndOffset tco = calculateTickCountAndOffset(step);
			this.tickCount = tco.getTickCount();
			int minTick = tco.getMinTick();

			zeroTick = -minTick;

			majorTickStep = calculateMajorTickStep(); // must be initialized before getPosition
			// As in the linear strategy, the zero tick, which stands for the value 1, is always
			// major.
			majorTickOffset = -minTick % majorTickStep;
			// Rounded, so a major interval of about one order of magnitude counts as one; above
			// that, minor ticks are hidden.
			majorTickExceedsOneOrderOfMagnitude = Math.round(majorTickStep * step) > 1;

			boolean emptyIntervals = TICK_COUNT_EMPTY_INTERVAL == tickCount;
			// An empty interval leaves stepSize at 0 and zeroes the outer unitStepSize.
			if (emptyIntervals) {
				stepSize = 0;
				unitStepSize = 0;
				return;
			}

			// This will be 1/(n-1); thus 0=0 and 1=1
			stepSize = 1.0 / (tickCount - 1);

		}

		private double calculateStepLog() {
			// Uses the linear step, but never less than one ninth of an order of magnitude: a
			// linear step of 0.05 becomes 1/9.
			double forLinear = calculateStepLinear();
			return Math.max(MIN_STEP, forLinear);
		}

		/** This must be called after step is initialized */
		private int calculateMajorTickStep() {
			// Chooses the number of steps per major tick. Below one order of magnitude per step,
			// it takes the steps per order of magnitude, but at least 9; from a step of 1 upward
			// it takes 9. Examples: step 1/9 gives 9 steps, one order of magnitude. Step 0.2 gives
			// max(5, 9) = 9, or 1.8 orders, which the rounding below turns into 2 orders and 10
			// steps. Step 2 gives 18 orders.
			int result;
			int preferredMin;
			preferredMin = MAX_TICKS_PER_MAJOR_FOR_LOG;
			if (step < 1) {
				// number of steps per order of magnitude, but at least preferredMin
				result = (int) Math.round(1/step);
				result = Math.max(result, preferredMin);
			} else {
				result = preferredMin;
			}

			// The minimum is compared in the same exponent units as step and raises the step count
			// to the truncated quotient before the whole-order rounding.
			if ((result * step) < minMajorTickInterval) {
				result = (int) (minMajorTickInterval / step);
			}
			// when a major tick spans several orders of magnitude, make it span a whole number of them
			if ((Math.round(result * step)) > 1) {
				result = (int) Math.round((Math.round(result * step)) / step);
			}
			
			return result;
		}

		@Override
		public boolean isMajor(int index) {
			return (index - majorTickOffset) % majorTickStep == 0;
		}

		@Override
		public boolean isShowMinor(int index) {
			// When a major interval covers several orders of magnitude no minor ticks are drawn;
			// otherwise only minors whose position falls inside the axis, from 0 to 1, are shown.
			if (majorTickExceedsOneOrderOfMagnitude) {
				return false;
			} else {
				double pos = getPosition(index);
				return 0.0 <= pos && pos <= 1.0;
			}
		}

		@Override
		public int getTickCount() {
			return tickCount;
		}

		@Override
		public double getStep() {
			return step;
		}

		@Override
		public double getPosition(int index) {
			// Major ticks are spaced evenly. A minor tick first takes its fraction of the way, in
			// value, between the surrounding powers of ten, then is placed at the matching
			// fraction of their exponent gap. Example: with step 1/9 and 9 steps between 1 and 10,
			// the first minor has fraction 1/9, value 2 and log10 0.301, so it sits 0.301 of the
			// way across the major interval.
			if (isMajor(index)) {
				return index * stepSize;
			} else {
				// minor ticks are spread linearly in value between the surrounding major ticks
				int prevMajorTickIndex = findPreviousMajorTickIndex(index);
				int prevLog10 = (int) Math.round((prevMajorTickIndex - zeroTick) * step);
				double prevValue = Math.pow(10, prevLog10);
				int nextMajorTickIndex = prevMajorTickIndex + majorTickStep;
				int nextLog10 = (int) Math.round((nextMajorTickIndex - zeroTick) * step);
				double nextValue = Math.pow(10, nextLog10);
				double tickFraction = ((1.0 * index - prevMajorTickIndex) / majorTickStep);
				double value = prevValue + (nextValue - prevValue) * tickFraction;
				double log10 = Math.log10(value);
				double positionFraction = (log10 - prevLog10) / (double) (nextLog10 - prevLog10);
				double prevMajorTickPosition = prevMajorTickIndex * stepSize;
				double position = prevMajorTickPosition + positionFraction * majorTickStep * stepSize;
				return position;
			}
		}

		private int findPreviousMajorTickIndex(int index) {
			// Walks down from the previous index and can go below 0, because the remainder test in
			// isMajor also matches negative indexes; so a minor at index 0 still finds a major.
			int tryAt = index - 1;
			while (!isMajor(tryAt)) {
				--tryAt;
			}
			return tryAt;
		}

		@Override
		public double getZeroTickPosition() {
			// zeroTick is major, so this is its evenly spaced position.
			return getPosition(zeroTick);
		}

		@Override
		public String getMajorTickString(int index) {
			// The exponent should be whole; if it differs from the rounded value by a relative
			// amount above 0.0001 a warning is logged, and the rounded value is printed anyway.
			double unrounded = (index - zeroTick) * step;
			long rounded = Math.round(unrounded);
			if ( (unrounded != rounded) && (Math.abs((unrounded - rounded) / (unrounded + rounded)) > 0.0001) ) {
				LOGGER.warn("Will round ticks too much: " + unrounded + " vs " + rounded);
			}
			
			int log10 = (int) rounded;
			// A negative exponent prints as a decimal with -log10-1 zeros after the point, so -3
			// gives '0.001'; a non-negative one prints as 1 followed by zeros, so 2 gives '100'.
			if (log10 < 0) {
				int zeroes = -log10 - 1;
				return "0." + StringUtils.repeat("0", zeroes) + "1";
			} else {
				return "1" + StringUtils.repeat("0", log10);
			}
		}

		@Override
		public double getMajorTickInterval() {
			return majorTickStep * step;
		}

		@Override
		public boolean isForceLastTick() {
			// True when the tick count leaves exactly majorTickStep steps, one major interval's
			// worth.
			return tickCount == (majorTickStep + 1);
		}

		@Override
		public AxisRange getActualRange() {
			// Computed on the first call and cached: the values of the first and last ticks as
			// powers of ten, with an infinite result replaced by the smallest positive double or
			// the largest double.
			if (rangeForLog == null) {
				double minValue = getValueByTickIndex(0);
				if (Double.isInfinite(minValue)) {
					minValue = Double.MIN_VALUE;
				}
				double maxValue = getValueByTickIndex(tickCount - 1);
				if (Double.isInfinite(maxValue)) {
					maxValue = Double.MAX_VALUE;
				}
				rangeForLog = AxisRange.createRange(minValue, maxValue);
			}
			
			return rangeForLog;
		}

		private double getValueByTickIndex(int tickIndex) {
			// Converts the tick's exponent back to a value: with step 1/9 and zeroTick 9, index 0
			// gives 10^-1 = 0.1.
			double log10 = (tickIndex - zeroTick) * step;
			double value = Math.pow(10, log10);
			return value;
		}

	}

	//----------------------------
	//
	// Helper classes / Interfaces
	//
	//----------------------------

	private static class TickCountAndOffset {
		/**
		 * Result of tick counting: the number of ticks and the step multiple of the first tick,
		 * whose negation becomes the zero-tick index.
		 */
		private final int tickCount;
		private final int minTick;

		public TickCountAndOffset(int tickCount, int minTick) {
			this.tickCount = tickCount;
			this.minTick = minTick;
		}

		public int getTickCount() {
			return tickCount;
		}

		public int getMinTick() {
			return minTick;
		}

		@Override
		public String toString() {
			return Integer.toString(tickCount);
		}
		
	}

	/**
	 * Supplies the title and the value count that the constructor uses to size horizontal tick
	 * spacing.
	 */
	interface PlotEnquiry {
		String getAxisTitle();

		int getValueCount();
	}

	private static class PlotAccessorAsPlotEnquiry implements PlotEnquiry {
		private final PlotAccessor plotAccessor;
		private final boolean horizontal;

		public PlotAccessorAsPlotEnquiry(PlotAccessor plotAccessor, boolean horizontal) {
			this.plotAccessor = plotAccessor;
			this.horizontal = horizontal;
		}

		@Override
		public String getAxisTitle() {
			// A horizontal axis takes the X title and any other axis the Y title.
			if (horizontal) {
				return plotAccessor.getXTitle();
			}
			return plotAccessor.getYTitle();
		}

		@Override
		public int getValueCount() {
			// The value count is the longest series length, or 0 when there are no series.
			int max = 0;
			for (int i = 0; i < plotAccessor.getSeriesCount(); i++) {
				DataSeries ds = plotAccessor.getSeries(i);
				max = Math.max(max, ds.getLength());
			}
			return max;
		}
	}

	private static class ContinuousAxisInputAsPlotEnquiry implements PlotEnquiry {
		private final ContinuousAxisInput input;

		public ContinuousAxisInputAsPlotEnquiry(ContinuousAxisInput input) {
			this.input = input;
		}

		@Override
		public String getAxisTitle() {
			// Passes the input's title and value count through unchanged.
			return input.getTitle();
		}

		@Override
		public int getValueCount() {
			return input.getValueCount();
		}
	}

}
