package com.zalvevio.api.clc.datatypes.graph;

import java.util.Objects;

/**
 * Holding all properties of an axis of a plot.
 *
 */
public class PlotAxisProperties {
    /**
     * No preferred range and the default scale type.
     */
    public static final PlotAxisProperties DEFAULT = begin().finish();

    private final AxisRange preferredRange;
    private final AxisScaleType scaleType;

    private PlotAxisProperties(AxisRange preferredRange, AxisScaleType scaleType) {
        // A null preferredRange is allowed and means no preferred range; scaleType must not be
        // null.
        this.preferredRange = preferredRange;

        if(scaleType == null) {throw new IllegalArgumentException("The scale cannot be null");}
        this.scaleType = scaleType;
    }

    public AxisRange getPreferredRange() {
        return preferredRange;
    }

    public AxisScaleType getScaleType() {
        return scaleType;
    }

    /**
     * Obtain a Builder, initialised from this one.
     */
    public Builder beginFromThis() {return begin().copyFrom(this);}

    /**
     * Checks whether this is considered equal to the other PlotAxisProperties,
     * that is, the scale type and the preferred range have the same values.
     */
    public boolean sameContentsAs(PlotAxisProperties that) {
        // that must not be null. Objects.equals treats two absent ranges as equal.
        if(!this.scaleType.equals(that.scaleType)) {return false;}
        if(!Objects.equals(this.preferredRange, that.preferredRange)) {return false;}

        // The properties are the same in all relevant aspects.
        return true;
    }

    public static Builder begin() {return new Builder();}

    /**
     * Starts with no range and the default scale. A null scale type is rejected only when finish()
     * is called.
     */
    public static class Builder {
        private AxisRange preferredRange = null;
        private AxisScaleType scaleType = AxisScaleType.getDefault();

        public Builder preferredRange(AxisRange preferredRange) {
            this.preferredRange = preferredRange;
            return this;
        }

        public Builder scaleType(AxisScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        /**
         * Overwrites both fields, including setting the range to null when that has none.
         */
        public Builder copyFrom(PlotAxisProperties that) {
            this.preferredRange(that.getPreferredRange());
            this.scaleType(that.getScaleType());
            return this;
        }

        public PlotAxisProperties finish() {
            return new PlotAxisProperties(
                    this.preferredRange,
                    this.scaleType
            );
        }
    }
}
