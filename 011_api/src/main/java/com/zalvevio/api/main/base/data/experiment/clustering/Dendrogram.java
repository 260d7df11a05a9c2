package com.zalvevio.api.main.base.data.experiment.clustering;

/**
 * A hierarchical organisation of cluster centers.
 * The transformation of a hierarchical clustering disgram into an
 * ordered data structure of closely related neighbouring clusters
 * 
 */
public class Dendrogram {
    private DendrogramNode root = null;
    /**
     * Holds the parent index for each node index, with the root mapped to itself. Null until set.
     */
    private int [] parentInfoArray;
    public Dendrogram(DendrogramNode root) {
        this.root = root;
        }
    public DendrogramNode getRoot() {
        return this.root;
        }

	public int[] getParentInfoArray() {
		return parentInfoArray;
	}

	public void setParentInfoArray(int[] parentInfoArray) {
		this.parentInfoArray = parentInfoArray;
	}
    }
