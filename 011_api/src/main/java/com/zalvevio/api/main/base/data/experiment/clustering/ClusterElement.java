package com.zalvevio.api.main.base.data.experiment.clustering;

/**
 * A single cluster element in the active application's entire clustering
 * domain.
 * 
 */
public interface ClusterElement {

    /**
     * The actual measure of the element.
     *
     * @return Return the actual measure of the element.
     */
    public double getMeasure();
    
    /**
     * May return null. Distances then use getMeasure() unless both elements have arrays.
     */
    public double [] getArrayMeasure();

    /** The identifier of this element. */
    public String getId();

    /**
     * The index of the element in the current submatrix.
     *
     * @return Return the index.
     */
    public int getIndex();

}
