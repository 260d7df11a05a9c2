package com.zalvevio.api.clc.base.algo.tree;

/**
 * Container object for the tree that is currently the best of the trees calculated
 * in a rearrangement step,
 * it contains the id of the parent node we're attaching at
 * the original child id, the log-likelihood score as well as
 * the length of the two branches created for the rearrangement tree
 */

public class ConfigurationAndScoreHolder
{    
    /**
     * Immutable: every field is set once in the constructor and only read afterwards.
     */
    private double score;
    private double optimizedBranchLength;
    private int childInterchangingIndex;
    private int parentsOriginalChildIndex;
    private int childId;
    
    private int parentId;
    private int parentsOriginalChildId;
    private int interchangingChildId;

    /**
     * Argument order differs from the field order. The ids come first (child, parent,
     * interchanging child, parent's original child), then the two indices. All six are ints, so a
     * swapped argument still compiles.
     */
    public ConfigurationAndScoreHolder(double score,
                                       double optimizedBranchLength,
                                       int childId,
                                       int parentId,
                                       int interChangingChildId,
                                       int parentsOriginalChildId,
                                       int childInterchangingIndex,
                                       int parentsOriginalChildIndex)
    { 
        this.score = score;
        this.optimizedBranchLength = optimizedBranchLength;
        this.childId = childId;
        this.parentId = parentId;
        this.childInterchangingIndex = childInterchangingIndex;
        this.interchangingChildId = interChangingChildId;
        this.parentsOriginalChildIndex = parentsOriginalChildIndex;
        this.parentsOriginalChildId = parentsOriginalChildId;
    }

    public int getParentsOriginalChildId() {
        return parentsOriginalChildId;
    }

    public int getChildId()
    {
        return childId;
    }

    public int getChildInterchangingIndex()
    {
        return childInterchangingIndex;
    }
    
    public int getParentsOriginalChildIndex()
    {
        return parentsOriginalChildIndex;
    }

    public double getOptimizedBranchLength() {
        return optimizedBranchLength;
    }

    public int getParentId() {
        return parentId;
    }
    
    public int getInterchangingChildId() {
        return interchangingChildId;
    }
    
    public double getScore() {
        return score;
    }
}
