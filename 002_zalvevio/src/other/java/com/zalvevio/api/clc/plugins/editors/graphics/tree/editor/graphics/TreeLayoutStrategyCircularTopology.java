/*
 * Lays out a tree radially by topology alone: each node's radius comes from its height, the edge
 * count to its farthest leaf, and not from branch lengths, while leaves are spread at equal
 * angular steps. recompute stores its inputs through setFields with the minimum node scaling
 * factor forced to 0.0. It then lets the nested uncollapsed strategy lay out the full tree, and
 * computes angles and normalized depths on the collapsed tree before the inherited coordinate,
 * bounds, label and background steps run. prepareAngles and prepareDepths fill the shared angles,
 * subtree angle range and depths arrays, which setCoordinates and getBranchLength read afterwards.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public class TreeLayoutStrategyCircularTopology extends TreeLayoutStrategyCircular {

    /**
     * Passing false builds a second instance, created with true, as the uncollapsedStrategy. That
     * inner instance gets none of its own, so nesting stops at one level.
     */
    protected TreeLayoutStrategyCircularTopology(boolean forUncollapsedTree) {
        super(true);
        if (!forUncollapsedTree)
            uncollapsedStrategy = new TreeLayoutStrategyCircularTopology(true);
    }
    
    public static TreeLayoutStrategyCircularTopology getInstance() {
        return new TreeLayoutStrategyCircularTopology(false);
    }

    @Override
    public void recompute(
        TreeEditorIF editor,
        PhyloTree tree,
        PhyloTree collapsedTree,
        float[] nodeX,
        float[] nodeY,
        double nodeSymbolRadius,
        double nodeSymbolDistance,
        double[] collapsedDotSize,
        double maximumLeafLabelSize,
        double collapsedSymbolTransparency,
        double minNodeScalingFactor,
        int alphaIndex,
        double branchDistance,
        double[] sideBranchLength,
        double[] branchColors,
        Map<PhyloNode, Double> supports) {
        
        setFields(
            editor,
            tree,
            collapsedTree,
            nodeX,
            nodeY,
            nodeSymbolRadius,
            nodeSymbolDistance,
            collapsedDotSize,
            maximumLeafLabelSize,
            collapsedSymbolTransparency,
            0.0,
            alphaIndex,
            branchDistance,
            sideBranchLength,
            branchColors,
            supports);
        
        // The uncollapsed strategy gets the full tree as both tree and collapsed tree, plus fresh
        // arrays of the same length, so the caller's nodeX and nodeY arrays are never handed to
        // it.
        if (uncollapsedStrategy != null)
            uncollapsedStrategy.recompute(
                editor,
                tree,
                tree,
                new float[nodeX.length],
                new float[nodeY.length],
                nodeSymbolRadius,
                nodeSymbolDistance,
                collapsedDotSize,
                maximumLeafLabelSize,
                collapsedSymbolTransparency,
                0.0,
                alphaIndex,
                branchDistance,
                sideBranchLength,
                branchColors,
                supports);
        // Runs after setFields so the layout reads this call's tree and arrays. Subtree
        // backgrounds are cleared after prepareBackgrounds, so none are kept for this layout.
        layoutNodes();
        setMinX();
        setMaxX();

        computeBounds();
        prepareLabelOverlapDetection();
        prepareBackgrounds();
        subtreeBackgrounds.clear();
        this.computeMaxNodeScalingFactor();
    }

    @Override
    public boolean canAddLineLength() {
        return false;
    }
    
    private void layoutNodes() {
        prepareCircularLayout();
        setCoordinates();
    }
    
    private void prepareCircularLayout() {
        prepareMetaGap(1.0);
        prepareLeafOffsets();
        prepareDepths();
        prepareAngles(editor.getCollapsedTree().getRoot(), 0);
    }
    
    /**
     * Post-order walk that gives leaves consecutive angle slots in visiting order and returns the
     * next free leaf index. An internal node sits midway between the angles of its first and last
     * child, and its subtree range is the minimum and maximum over its children's ranges.
     */
    private int prepareAngles(PhyloNode node, int leafIndex) {
        double angle = 0.0;
        int i = getRealNodeId(node);
        if (!node.isLeaf()) {
            // Only the first and last children fix the parent's angle; idRight ends as the last
            // child visited by the loop.
            int idLeft = getRealNodeId(node.getChildIterator().next());
            int idRight = 0;
            for (PhyloNode childNode : IteratorTools.foreach(node.getChildIterator())) {
                idRight = getRealNodeId(childNode);
                leafIndex = prepareAngles(childNode, leafIndex);
            }
            angle = (angles[idLeft] + angles[idRight]) / 2.0;
            double fromAngle = Double.POSITIVE_INFINITY;
            double toAngle = Double.NEGATIVE_INFINITY;
            for (PhyloNode childNode : IteratorTools.foreach(node.getChildIterator())) {
                int child = getRealNodeId(childNode);
                fromAngle = Math.min(fromAngle, subtreeFromAngle[child]);
                toAngle = Math.max(toAngle, subtreeToAngle[child]);
            }
            subtreeFromAngle[i] = fromAngle;
            subtreeToAngle[i] = toAngle;
        }
        else {
            // Example: with metaGap 0 and leafIndex 2, the angle is the fixed start plus 2 *
            // leafRadians. A positive metaGap adds half the gap plus one extra leaf step to every
            // leaf.
            angle = 4.71238998038469 + metaGap / 2.0 + (leafIndex + (metaGap > 0.0 ? 1 : 0)) * leafRadians;
            subtreeFromAngle[i] = angle;
            subtreeToAngle[i] = angle;
        }
        angles[i] = angle;
        // Only leaves advance the counter, so the caller continues numbering after this subtree's
        // last leaf.
        return node.isLeaf() ? leafIndex + 1 : leafIndex;
    }
    
    /**
     * Turns heights into fractions of the radius. With root height 3, rootDepth is 4, so the root
     * maps to 0.25, a height-2 node to 0.5 and every leaf to 1.0.
     */
    private void prepareDepths() {
        prepareDepths(this.editor.getCollapsedTree().getRoot());
        
        double rootDepth = depths[this.tree.getRoot().getId()] + 1.0;
        for (int i = 0; i < depths.length; i++)
            depths[i] = (rootDepth - depths[i]) / rootDepth;
    }
    
    /**
     * Stores and returns each node's height in the collapsed tree: leaves get 0 and a parent gets
     * one more than its tallest child.
     */
    private double prepareDepths(PhyloNode node) {
        int i = getRealNodeId(node);
        depths[i] = 0.0;
        if (node.isLeaf())
            return 0.0;
        
        for (PhyloNode childNode : IteratorTools.foreach(node.getChildIterator())) {
            
            depths[i] = Math.max(depths[i], prepareDepths(childNode) + 1.0);
        }
        
        return depths[i];
    }
    
    @Override
    public double getBranchLength(PhyloNode node) {
        
        // Lengths follow the normalized depths, so they reflect topology only. The root returns
        // its full scaled depth, e.g. 0.25 * scaleX when the root height is 3, and a height-2
        // child then gets (0.5 - 0.25) * scaleX.
        int i = getRealNodeId(node);
        if (node.getParent() == null) {
            
            return this.scaleX * depths[i];
        }
        else {
            
            return this.scaleX * (depths[i] - depths[getRealNodeId(node.getParent())]);
        }
    }
}
