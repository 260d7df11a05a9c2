/*
 * Lays out a circular tree in which a node's radius depends only on topology. Each node's depth is
 * its height in edges above its deepest collapsed leaf, normalised so leaves sit at 1. recompute
 * stores the inputs with no extra line length and lays out an uncollapsed companion strategy. It
 * then fills depths and angles, sets coordinates and derives bounds and overlap data in a fixed
 * order. Leaves advance one angle step each from a start angle, each inner node takes the middle
 * of its first and last child, and branch lengths are differences of scaled depths.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

/**
 * Strategy laying out a circular tree with all branches of the same length.
 * Depths are measured from the tips and normalised as (max - d) / max.
 */
public class TreeLayoutStrategyCircularTopology extends TreeLayoutStrategyCircular {

    @SuppressWarnings("deprecation")
    protected

    TreeLayoutStrategyCircularTopology(boolean isUncollapsedStrategy) {
        super(true);
        // A top-level instance builds a companion with true, which gets no companion of its own,
        // so the nesting stops at one level.
        if (!isUncollapsedStrategy) {
            this.uncollapsedStrategy = new TreeLayoutStrategyCircularTopology(true);
        }
    }

    /**
     * Returns a top-level instance together with its uncollapsed companion.
     */
    public static TreeLayoutStrategyCircularTopology getInstance() {
        return new TreeLayoutStrategyCircularTopology(false);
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

        /* Lay out the uncollapsed tree as well */
        if (uncollapsedStrategy != null) {
            // The companion gets fresh arrays of the same lengths, so it cannot write into the
            // caller's coordinate arrays.
            uncollapsedStrategy.recompute(editor,
                    tree,
                    tree,
                    new float[uncollapsedNodeX.length],
                    new float[uncollapsedNodeY.length],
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

        // Bounds, overlap detection and backgrounds are computed after layoutNodes, once the
        // coordinates exist.
        layoutNodes();
        setMinX();
        setMaxX();
        computeBounds();
        prepareLabelOverlapDetection();
        prepareBackgrounds();
        // The subtree backgrounds list is emptied after prepareBackgrounds, so it is empty when
        // recompute returns.
        this.subtreeBackgrounds.clear();
        computeMaxNodeScalingFactor();
    }

    @Override
    public boolean canAddLineLength() {
        // False here means ScaleNode never shows its note about short branches for this layout.
        return false;
    }

    private void layoutNodes() {
        prepareCircularLayout();
        setCoordinates();
    }

    private void prepareCircularLayout() {
        // prepareAngles reads metaGap, so the gap must be prepared before it.
        prepareMetaGap(1); // +1 here for space before first node.
        prepareLeafOffsets();
        prepareDepths();
        prepareAngles(this.editor.getCollapsedTree().getRoot(), 0);
    }

    // Collect rendering angles centrally here rather than in the nodes themselves and do it from the collapsed tree.
    // Returns the number of leaves seen so far.
    private int prepareAngles(PhyloNode collapsedRoot, int leafIndex) {
        double mean = 0;
        int rootRealId = getRealNodeId(collapsedRoot);

        if (!collapsedRoot.isLeaf()) {
            // The first child's id is taken from a fresh iterator, since the midpoint needs the
            // first and last children.
            int firstId = getRealNodeId((PhyloNode) collapsedRoot.getChildIterator().next());
            int lastId = 0;
            for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedRoot.getChildIterator())) {
                lastId = getRealNodeId(collapsedChild);
                leafIndex = prepareAngles(collapsedChild, leafIndex);
            }

            // Place the node midway between its first and last child.
            mean = (this.angles[firstId] + this.angles[lastId]) / 2.0;

            // The range starts empty, and each child's subtree range widens it to the min and max
            // over all children.
            double fromAngle = Double.POSITIVE_INFINITY;
            double toAngle = Double.NEGATIVE_INFINITY;
            for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedRoot.getChildIterator())) {
                int childId = getRealNodeId(collapsedChild);
                fromAngle = Math.min(fromAngle, this.subtreeFromAngle[childId]);
                toAngle = Math.max(toAngle, this.subtreeToAngle[childId]);
            }
            this.subtreeFromAngle[rootRealId] = fromAngle;
            this.subtreeToAngle[rootRealId] = toAngle;
        } else {
            // Leaves start about three quarters round the circle and follow each other at equal steps.
            mean = 4.71238998038469 + this.metaGap / 2.0 + (leafIndex + (this.metaGap > 0 ? 1 : 0)) * this.leafRadians;
            // With metaGap 0 and leafRadians 0.1, successive leaves get the start angle, then
            // start + 0.1, start + 0.2; a parent of the first and third sits at start + 0.1. A
            // positive metaGap adds half the gap plus one extra step.
            this.subtreeFromAngle[rootRealId] = mean;
            this.subtreeToAngle[rootRealId] = mean;
        }

        this.angles[rootRealId] = mean;

        // A leaf counts itself; an inner node passes on the count its children reached.
        return collapsedRoot.isLeaf() ? leafIndex + 1 : leafIndex;
    }

    private void prepareDepths() {
        prepareDepths(this.editor.getCollapsedTree().getRoot());
        // Height 2 at the root gives maxDepth 3, so the root goes to (3 - 2) / 3 = 1/3, its child
        // of height 1 to 2/3, and leaves to 1.
        double maxDepth = this.depths[this.tree.getRoot().getId()] + 1;
        for (int i = 0; i < this.depths.length; ++i) {
            this.depths[i] = (maxDepth - this.depths[i]) / maxDepth;
        }
    }
    private double prepareDepths(PhyloNode collapsedRoot) {

        int rootRealId = getRealNodeId(collapsedRoot);
        // Each node is reset before taking the maximum, so values from an earlier recompute do not
        // leak in.
        this.depths[rootRealId] = 0;
        if (collapsedRoot.isLeaf()) {
            return 0;
        }

        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedRoot.getChildIterator())) {
            this.depths[rootRealId] = Math.max(this.depths[rootRealId], prepareDepths(collapsedChild) + 1);
        }
        return this.depths[rootRealId];
    }

    // Branch length taken from the normalised topology depths.
    @Override
    public double getBranchLength(PhyloNode collapsedNode) {
        int id = getRealNodeId(collapsedNode);

        if (collapsedNode.getParent() == null) {

            // The root's branch reaches from the centre: with scaleX 300 and root depth 1/3 it is
            // 100.
            return scaleX * this.depths[id];

        } else {
            // With scaleX 300 and a root at 1/3, a height-1 child gets 300 * (2/3 - 1/3) = 100,
            // but a leaf child gets 300 * (1 - 1/3) = 200.
            return scaleX * (this.depths[id] - this.depths[getRealNodeId(collapsedNode.getParent())]);
        }
    }

}
