package com.zalvevio.api.base.algorithm.resource;

/**
 * Used by the builder when a range of thread counts is given; any count from minimum to maximum
 * will do.
 */
public class RangeResourceRequest extends ResourceRequest {
    int minimum;
    int maximum;

    public RangeResourceRequest(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    @Override
    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public String toString() {
        return "RangeResourceRequest [minimum=" + minimum + ", maximum=" + maximum + "]";
    }

}
