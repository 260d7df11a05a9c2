package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

/*
 * Layout strategy.
 * It lays the tree out with all nodes having the same length.
 */
public class TreeLayoutStrategyTopology extends TreeLayoutStrategyStandard {
//	Protected constructor to support use of getInstance
@SuppressWarnings("deprecation")
protected TreeLayoutStrategyTopology(boolean isUncollapsedStrategy) {
        // The companion is built with true, so it makes no companion of its own.
        super(true);
        if (!isUncollapsedStrategy) {
        this.uncollapsedStrategy = new TreeLayoutStrategyTopology(true);
        }
        }

public static TreeLayoutStrategyTopology getInstance() {
        return new TreeLayoutStrategyTopology(false);
        }

@Override
public void recompute(TreeEditorIF editor,
        PhyloTree tree,
        PhyloTree collapsedTree,
        float[] uncollapsedNodeX,
        float[] uncollapsedNodeY,
        double scaleX,
        double scaleY,
        double[] nameWidths,
        double nameHeights,
        double nodeLabelDisplacement,
        double addLineLength,
        int highlightedId,
        double metaLabelHeight,
        double[] metaLabelWidths,
        double[] metaLabelDepths,
        double[] metaLabelOffsets,
        Map<PhyloNode, Double> subTreeLabelSizes) {

        // Extra line length is never added in a topology layout.
        setFields(editor,
        tree,
        collapsedTree,
        uncollapsedNodeX,
        uncollapsedNodeY,
        scaleX,
        scaleY,
        nameWidths,
        nameHeights,
        nodeLabelDisplacement,
        0.0,
        highlightedId,
        metaLabelHeight,
        metaLabelWidths,
        metaLabelDepths,
        metaLabelOffsets,
        subTreeLabelSizes);

        if (this.uncollapsedStrategy != null) {
        this.uncollapsedStrategy.recompute(editor,
        tree,
        tree,
        this.uncollapsedNodeX,
        this.uncollapsedNodeY,
        scaleX,
        scaleY,
        nameWidths,
        nameHeights,
        nodeLabelDisplacement,
        0.0,
        highlightedId,
        metaLabelHeight,
        metaLabelWidths,
        metaLabelDepths,
        metaLabelOffsets,
        subTreeLabelSizes);
        }

                // Bounds and labels are derived after layoutNodes has set the coordinates.
                layoutNodes();
        setMaxX();
        setMinX();
        computeBounds();
        prepareLabelOverlapDetection();
        prepareBackgrounds();
        // Prepared subtree backgrounds are cleared, so this layout shows none.
        this.subtreeBackgrounds.clear();
        computeMaxNodeScalingFactor();
        }

@Override
public boolean canAddLineLength() {
        return false;
        }

/**
 * Initialise layout of the nodes, and assign values to nodeX[], nodeY[] etc
 */
private void layoutNodes() {
        // Total depth counts nodes on the longest path from the collapsed root, which is at least
        // 1.
        setCoordinatesTopologyX(this.editor.getCollapsedTree().getRoot(), 0, getTreeDepth(this.editor.getCollapsedTree().getRoot()));
        setCoordinatesY();
        }

/**
 * A leaf counts 1. A root whose children are all leaves gives 2.
 */
protected static int getTreeDepth(PhyloNode node) {
        int depth = 0;
        for (PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
        int d = getTreeDepth(child);
        if (d > depth) {
        depth = d;
        }
        }
        return depth + 1;
        }

        @Override
        public float getNameOffset(PhyloNode n) {
        return 0;
        }

/**
 * Set the nodeX[] values for this node and its children.
 *
 * @param collapsedNode The current node.
 * @param leafNumber    The number of leaf nodes we have seen at the time of calling this function.
 * @param totalTreDepth Total depth of the tree in nodes.
 * @return The height of this node in nodes.
 */
protected int setCoordinatesTopologyX(PhyloNode collapsedNode, int leafNumber, int totalTreDepth) {
        // The depth taken over the children is the node's height, with leaves at 0.
        int depth = 0;
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
        int d = setCoordinatesTopologyX(collapsedChild, leafNumber, totalTreDepth);
        if (d > depth) {
        depth = d;
        }
        }
        int realNodeId = getRealNodeId(collapsedNode);
        // The node's x is scaleX * (total - height) / total, so every leaf lands at scaleX
        // whatever its level. With total 3 the root is at scaleX / 3.
        this.nodeX[realNodeId] = (float) (this.scaleX * ((double) (totalTreDepth - depth) / totalTreDepth));
        return depth + 1;
        }

/**
 * Return the branch length of this node as the horizontal distance to its parent.
 *
 * @param collapsedNode The node being laid out.
 */
@Override
public double getBranchLength(PhyloNode collapsedNode) {
        // The root's branch is its distance from 0. With total 3, a leaf under the root has branch
        // scaleX - scaleX / 3 = 2 * scaleX / 3.
        int realId = getRealNodeId(collapsedNode);

        if (collapsedNode.getParent() == null) {
        return this.nodeX[realId];
        } else {
        return this.nodeX[realId] - this.nodeX[getRealNodeId(collapsedNode.getParent())];
        }
        }


        }
