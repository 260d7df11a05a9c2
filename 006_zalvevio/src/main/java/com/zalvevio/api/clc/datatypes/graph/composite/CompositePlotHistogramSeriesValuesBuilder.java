/*
 * Turns histogram intervals, each a start x, an end x and a value, into parallel x and y arrays
 * for a histogram series. Intervals come either complete through addForInterval, or as starts
 * through addForIntervalStartingAt, where each new start closes the pending one and setLastEndAt
 * closes the last. The first getXValues or getYValues call validates the intervals, builds both
 * arrays and caches them. Gaps between intervals, and the end of the last one, become points whose
 * y is NaN.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import java.util.ArrayList;
import java.util.List;

/**
 * Supports creating value arrays to construct {@link HistogramSeriesSetting}s that are required in building a
 * {@link CompositePlot}.
 */
public class CompositePlotHistogramSeriesValuesBuilder {

    /**
     * Intervals in insertion order; addForInterval keeps them non-overlapping and ascending.
     */
    private final List<HistogramIntervalValue> intervalValues = new ArrayList<>();

    /**
     * Start and value of an interval whose end is not yet known; both are null when nothing is
     * pending.
     */
    private Double pendingStartX;
    private Double pendingValue;

    /**
     * Cached result arrays; null until ensureComputed has run once.
     */
    private double[] xValues;
    private double[] yValues;

    /**
     * A zero-width interval (endX equal to startX) is accepted; only endX below startX is
     * rejected.
     */
    public CompositePlotHistogramSeriesValuesBuilder addForInterval(double startX, double endX, double value) {
        if (endX < startX) {
            throw new CompositePlotBuilderException("Interval ending before start: " + endX + " vs start "
                                                    + startX);
        }
        // Only the most recent interval is checked, which is enough because every earlier one ends
        // no later than it starts. Touching intervals (last end equal to startX) are allowed.
        if (intervalValues.size() > 0) {
            HistogramIntervalValue last = intervalValues.get(intervalValues.size()-1);
            double lastEnd = last.getEndX();
            if (lastEnd > startX) {
                throw new CompositePlotBuilderException("Interval starting before previous ends: " + startX + " vs last end " + lastEnd);
            }
        }
        intervalValues.add(new HistogramIntervalValue(
                startX, endX, value
        ));
        return this;
    }

    /**
     * Closes any pending interval at this start, so successive calls build contiguous intervals:
     * starting at 0 with value 5, then at 1 with value 3, then setLastEndAt(2) gives [0,1]=5 and
     * [1,2]=3.
     */
    public CompositePlotHistogramSeriesValuesBuilder addForIntervalStartingAt(double startX, double value) {
        if (pendingStartX != null) {
            finishPending(startX);
        }
        pendingStartX = startX;
        pendingValue = value;
        return this;
    }

    /**
     * Ends the pending interval; throws if no start is pending.
     */
    public CompositePlotHistogramSeriesValuesBuilder setLastEndAt(double endX) {
        if (pendingStartX == null) {
            throw new CompositePlotBuilderException("End without corresponding start");
        }
        finishPending(endX);
        return this;
    }

    private void finishPending(double endX) {
        addForInterval(pendingStartX, endX, pendingValue);
        pendingStartX = null;
        pendingValue = null;
    }

    /**
     * Results are cached after the first successful build, so later calls return the same arrays.
     */
    private void ensureComputed() {
        if (xValues != null) {
            return;
        }

        if (pendingStartX != null) {
            throw new CompositePlotBuilderException("Unterminated interval");
        }
        if (intervalValues.isEmpty()) {
            throw new CompositePlotBuilderException("The histogram must consist of at least one interval");
        }

        // A gap is a pair of neighbours where the first ends strictly before the next starts; each
        // gap costs one extra point.
        int gapCount = 0;
        for (int i = 0; i < intervalValues.size()-1; i++) {
            HistogramIntervalValue lhs = intervalValues.get(i);
            HistogramIntervalValue rhs = intervalValues.get(i+1);
            if (lhs.getEndX() < rhs.getStartX()) {
                gapCount++;
            }
        }

        int endTerminationCount = 1;
        // One point per interval start, one per gap and one final end point. For [0,1]=5, [1,2]=3
        // and [3,4]=2 this is 3+1+1=5 points: x = 0,1,2,3,4 and y = 5,3,NaN,2,NaN.
        int pointCount = intervalValues.size() + gapCount + endTerminationCount;

        double[] resultX = new double[pointCount];
        double[] resultY = new double[pointCount];
        int resultIndex = 0;
        for (int i = 0; i < intervalValues.size(); i++) {
            HistogramIntervalValue interval = intervalValues.get(i);
            double start = interval.getStartX();
            if (i > 0) {
                HistogramIntervalValue prevInterval = intervalValues.get(i-1);
                double prevEnd = prevInterval.getEndX();
                // Ends the previous interval at its own end before the gap, so the drawn bar does
                // not stretch to the next start.
                if (prevEnd < start) {
                    resultX[resultIndex] = prevEnd;
                    resultY[resultIndex] = Double.NaN;
                    resultIndex++;
                }
            }

            resultX[resultIndex] = start;
            resultY[resultIndex] = interval.getValue();
            resultIndex++;
        }

        // The last interval's end is written as the final point with NaN, which uses up the one
        // slot counted by endTerminationCount.
        HistogramIntervalValue lastInterval = intervalValues.get(intervalValues.size()-1);
        resultX[resultIndex] = lastInterval.getEndX();
        resultY[resultIndex] = Double.NaN;

        xValues = resultX;
        yValues = resultY;
    }

    public double[] getXValues() {
        ensureComputed();
        return xValues;
    }

    public double[] getYValues() {
        ensureComputed();
        return yValues;
    }

    private static class HistogramIntervalValue {

        private final double startX;
        private final double endX;
        private final double value;

        public HistogramIntervalValue(double startX, double endX, double value) {
            this.startX = startX;
            this.endX = endX;
            this.value = value;
        }

        public double getStartX() {
            return startX;
        }

        public double getEndX() {
            return endX;
        }

        public double getValue() {
            return value;
        }

    }

}
