package com.zalvevio.api.clc.graphics.graph;

/**
 *
 * Axis layout takes the upper and lower limit of an axis, combine that with
 * additional information provided by the plot and provide relationships between
 * positions and index or string values.
 *
 *
 */
public abstract class AxisLayout {

    /**
     * Subclasses fill these fields. calc() is expected to set tickCount before ticks are read.
     */
    protected double min;
    protected double max;
    protected int tickCount;
    protected double step;
    protected double stepSize;
    protected String title;

    public int getTickCount() {
        return tickCount;
    }

    public String getTitle() {
        return title;
    }

    ///
    /// Data
    ///

    public abstract double getUnitStepSize();
    public abstract double getZeroTickPosition();
    /** Returns a string representation of tick num */
    public abstract String getString(int tick);
    /**
     * @return true if the tick should be marked as major
     */
    public abstract boolean isMajor(int index);

    //
    // Internal helper functions
    //
    protected abstract void calc();

    /**
     * Gets the position of location.
     * @param index a number on the axis
     * @return a coordinate for the provided location
     */
        public double getPosition(int index) {
            // This is the default linear mapping: index 3 with stepSize 0.25 gives 0.75.
            // Subclasses may replace it with their own scale.
            return index * stepSize;
        }
    
}
