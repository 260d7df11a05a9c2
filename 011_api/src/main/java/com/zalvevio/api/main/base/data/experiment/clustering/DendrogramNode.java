package com.zalvevio.api.main.base.data.experiment.clustering;

/**
 * A single node in the hierarchy of cluster centers
 * From one iteration to another the n closest neighbouring nodes
 * are removed and merged into one - that is in turn put back into
 * the fixed size cluster structure
 * Maintains information from the previous clustering within the nodes
 * 
 */
public class DendrogramNode {
	
    private DendrogramNode parent = null;
    private DendrogramNode leftChild = null;
    private DendrogramNode rightChild = null;
    private Cluster linkedCluster = null;
    /**
     * Half the parent's merge distance minus half this node's own. Stays 0 for the root, which has
     * no parent.
     */
    private double distanceToParent = 0.0;
    /**
     * The linkage distance at which the children merged; stays 0 for leaves.
     */
    private double distanceBetweenChildren = 0.0;
    
    public DendrogramNode(Cluster cluster) {
        this.linkedCluster = cluster;
    }
    /**
     * Passing null children makes a leaf. Agglomerative sets the children of merged nodes
     * afterwards.
     */
    public DendrogramNode(Cluster cluster, DendrogramNode left, DendrogramNode right) {
        this.leftChild = left;
        this.rightChild = right;
        this.linkedCluster = cluster;
    }
    public void setDistanceToParent(double d) {
        this.distanceToParent = d;
        }
    public double getDistanceToParent() {
        return this.distanceToParent;
        }
    public void setDistanceBetweenChildren(double d) {
        this.distanceBetweenChildren = d;
        }
    public double getDistanceBetweenChildren() {
        return this.distanceBetweenChildren;
        }
    public void setParent(DendrogramNode dn) {
        this.parent = dn;
        }
    public DendrogramNode getParent() {
        return this.parent;
        }
    public void setLeftChild(DendrogramNode lc) {
        this.leftChild = lc;
        }
    public DendrogramNode getLeftChild() {
        return this.leftChild;
        }
    public void setRightChild(DendrogramNode rc) {
        this.rightChild = rc;
        }
    public DendrogramNode getRightChild() {
        return this.rightChild;
        }
    public Cluster getCluster() {
        return this.linkedCluster;
        }
    }
