/*
 * Lays out a rectangular tree by topology only: a node's x depends on its height in the collapsed
 * tree, not on branch lengths, so all leaves line up at scaleX. recompute stores its inputs with
 * the minimum node scaling factor forced to 0.0, and first has the nested uncollapsed strategy lay
 * out the full tree into the uncollapsedNodeX and uncollapsedNodeY arrays. It then assigns x by
 * height and y through the inherited setCoordinatesY, before the inherited bounds, label and
 * background steps run. getBranchLength reads back the nodeX values written here.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.util.Map;

public class TreeLayoutStrategyTopology extends TreeLayoutStrategyStandard {

    /**
     * Passing false builds a second instance, created with true, as the uncollapsedStrategy; that
     * inner one gets none, so nesting stops at one level.
     */
    protected TreeLayoutStrategyTopology(boolean forUncollapsedTree) {
        super(true);
        if (!forUncollapsedTree)
            uncollapsedStrategy = new TreeLayoutStrategyTopology(true);
    }
    
    public static TreeLayoutStrategyTopology getInstance() {
        return new TreeLayoutStrategyTopology(false);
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
        if (uncollapsedStrategy != null)
            uncollapsedStrategy.recompute(
                editor,
                tree,
                tree,
                this.uncollapsedNodeX,
                this.uncollapsedNodeY,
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
        layoutNodes();
        setMaxX();
        setMinX();

        computeBounds();
        prepareLabelOverlapDetection();
        prepareBackgrounds();
        subtreeBackgrounds.clear();
        
        computeMaxNodeScalingFactor();
    }

    @Override
    public boolean canAddLineLength() {
        return false;
    }
    
    private void layoutNodes() {
        
        // treeDepth is the level count of the collapsed tree and stays fixed for the whole walk,
        // giving the common denominator for every x.
        setCoordinatesTopologyX(
            this.editor.getCollapsedTree().getRoot(), 0, getTreeDepth(this.editor.getCollapsedTree().getRoot()));
        setCoordinatesY();
    }
    
    /**
     * Counts levels on the longest path down from node, both ends included: a leaf gives 1 and a
     * root with grandchildren gives 3, so the result is never below 1.
     */
    protected static int getTreeDepth(PhyloNode node) {
        
        int treeDepth = 0;
        for (PhyloNode childNode : IteratorTools.foreach(node.getChildIterator())) {
            
            int depth = getTreeDepth(childNode);
            if (depth > treeDepth)
                treeDepth = depth;
        }
        return treeDepth + 1;
    }

    /**
     * Labels get no extra offset in this layout.
     */
    @Override
    public float getNameOffset(PhyloNode node) {
        
        return 0.0f;
    }
    
    /**
     * Post-order walk that returns the node's height plus one. A node of height h gets x = scaleX
     * * (treeDepth - h) / treeDepth. With treeDepth 3, the root (height 2) gets scaleX / 3, a
     * height-1 node 2 * scaleX / 3, and every leaf scaleX. treeDepth is at least 1, so it never
     * divides by zero.
     */
    protected int setCoordinatesTopologyX(
        PhyloNode node, int alphaIndex, int treeDepth) {
        
        int childDepth = 0;
        for (PhyloNode childNode : IteratorTools.foreach(node.getChildIterator())) {
            
            int depth = setCoordinatesTopologyX(childNode, alphaIndex, treeDepth);
            if (depth > childDepth)
                childDepth = depth;
        }
        int i = getRealNodeId(node);
        nodeX[i] = (float)(this.scaleX * ((double)(treeDepth - childDepth) / (double)treeDepth));
        return childDepth + 1;
    }
    
    @Override
    public double getBranchLength(PhyloNode node) {
        
        int i = getRealNodeId(node);
        if (node.getParent() == null) {
            
            // The root has no parent, so its branch is measured from x = 0; in the example above
            // that is scaleX / 3.
            return this.nodeX[i];
        }
        else {
            
            return this.nodeX[i] - this.nodeX[getRealNodeId(node.getParent())];
        }
    }
}
