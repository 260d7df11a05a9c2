package com.zalvevio.api.main.base.data.experiment.clustering;

import java.util.Arrays;

/**
 * Class used to represent anything within a cluster, i.e genes or conditions.
 */
public final class SimpleClusterElement implements ClusterElement {

    //
    // Private
    //
    private final double measure;
    /**
     * Stored as given, not copied, so changes to the caller's array show through, and
     * getArrayMeasure hands out the same array.
     */
    private final double[] arrayMeasure;
    private final String id;
    private final int index;

    /**
     * Creates an element. This kind of element contain double array used in the element abstraction.
     * Also used when representing medoids.
     */
    public SimpleClusterElement(String id, double[] arrayMeasure, int index) {
        this.id = id;
        this.arrayMeasure = arrayMeasure;
        this.index = index;
        // NaN marks an array-form element. In the scalar form, a null arrayMeasure marks the
        // element instead.
        measure = Double.NaN;
    }

    /**
     * Creates an element. Here the elements contain a single measurement.
     */
    public SimpleClusterElement(String id, double measure, int index) {
        this.id = id;
        this.arrayMeasure = null;
        this.index = index;
        this.measure = measure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getMeasure() {
        return measure;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double[] getArrayMeasure() {
        return arrayMeasure;
    }

    @Override
    public String toString() {
        // Shows the array when one is present, otherwise the single measure.
        return "SimpleClusterElement[" + id + ", " + (arrayMeasure == null ? Double.toString(measure) : Arrays.toString(arrayMeasure)) + "]";
    }

    @Override
    public int getIndex() {
        return index;
    }
}
