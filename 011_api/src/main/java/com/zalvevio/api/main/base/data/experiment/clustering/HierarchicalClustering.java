package com.zalvevio.api.main.base.data.experiment.clustering;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.math.basicstats.Distance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The superclass of all hierarchical clusterings.
 * Is an empty shell for hierarchical clusterings that lets us perform calculation of a dendrogram or
 * some other representation/partition
 * 
 */
public abstract class HierarchicalClustering {
    /** The class. */
    protected Class<?> type;
    /** The distance metrics type. */
    protected Linkage linkage;
    /** The similarity measure. */
    protected Distance similarityMeasure;
    /** The current clusters. */
    protected List<Cluster> currentClusters = new ArrayList<Cluster>();
    /** The dendrogram nodes keyed by cluster id. */
    protected Map<String, DendrogramNode> dendrogramNodesToClusters;


    /**
     * Creates a new instance of HierarchicalClustering.
     * @param tp The clustering type.
     */
    public HierarchicalClustering(Class<?> tp) {
        // Subclasses pass their own class, e.g. Agglomerative.class. linkage, similarityMeasure
        // and the node map are left for the subclass to fill.
        this.type = tp;
    }


    /**
     * Returns the clustering class type.
     * @return Return the class type.
     */
    public Class<?> getClusteringType() {
        // Returns the class given to the constructor rather than getClass().
        return this.type;
    }


    /**
     * Gets the distance metrics type information.
     *
     * @return Return the distance metrics type information.
     */
    public abstract Linkage getDistanceMetricsType();


    /**
     * Gets the similarity measure.
     *
     * @return Return the similarity measure.
     */
    public abstract Distance getSimilarityMeasure();


    /**
     * Calculates the dendrogram
     * 
     * @return Return the result.
     */
    public abstract Dendrogram calculate(Activity measurer) throws InterruptedException;


    /**
     * Creates a DendrogramNode Map to work on.
     * @return Return the Map that was created.
     */
    protected abstract Map<String, DendrogramNode> createInitialDendrogramNodeSet();
}
