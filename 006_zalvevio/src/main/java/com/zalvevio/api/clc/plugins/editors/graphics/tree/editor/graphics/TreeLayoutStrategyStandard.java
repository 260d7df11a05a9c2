package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.RectangleDecomposition;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Standard rectangular tree layout strategy.
 * 
 */
public class TreeLayoutStrategyStandard implements TreeLayoutStrategy {

    protected TreeEditorIF editor;

    protected PhyloTree tree;

    protected PhyloTree collapsedTree;

    /**
     * Indexed by real node id. Its length is the uncollapsed node count, as setFields checks.
     */
    protected float[] nodeX;

    protected float[] nodeY;

    /**
     * For a collapsed tree, we still need to store the coordinates of the hidden nodes.
     */
    protected float[] uncollapsedNodeX;

    protected float[] uncollapsedNodeY;

    /**
     * One entry per leaf, in depth-first order.
     */
    protected float[] leafX;

    protected float[] leafY;

    /**
     * Per-node curvature cap. -1 means not computed, 0 means elbows only, and infinity means no
     * cap.
     */
    protected float[] maxCurve;

    protected double scaleX;

    protected double scaleY;

    protected int numLeaves;

    protected double[] nameWidths;

    protected double nameHeights;

    private float maxX;

    /**
     * Holds the largest x of the shown nodes, which is where aligned labels start.
     */
    private float minX;

    protected double scalableWidth;

    protected double scalableHeight;

    protected double unscalableWidth;

    protected double unscalableHeight;

    protected double boundsMinX;

    protected double boundsMaxX;

    protected double boundsMinY;

    protected double boundsMaxY;

    /**
     * The displacement of node labels, in the absence of
     * alignment and horizontal line drawing.
     */
    protected double nodeLabelDisplacement;

    /**
     * Array indices:
     * Indexed by aligned, showInternalLabels, showLeafLabels, nodeId;
     * tells which labels may be drawn without overlapping other labels.
     */
    protected boolean[][][][] mayDraw;

    // Label backgrounds, indexed by aligned and node id:
    protected Shape[][] backgrounds;

    /**
     * Non-null only on the outer strategy. The inner one lays out the uncollapsed tree.
     */
    protected TreeLayoutStrategy uncollapsedStrategy;

    /**
     * Indexed [showLeaves][showInternals]; -1 means not computed.
     */
    protected double[][] maxNodeScaling;

    /**
     * A negative id means nothing is highlighted.
     */
    protected int highlightedId;

    protected Map<PhyloNode, Shape> subtreeBackgrounds = new HashMap<PhyloNode, Shape>();

    private double addLineLength;

    // Things used for the overlap:
    private RectangleDecomposition rUnaligned;
    private RectangleDecomposition rAligned;
    /**
     * Map each accepted label rectangle to its real node id.
     */
    private HashMap<Rectangle2D.Float, Integer> unRectMap;
    private HashMap<Rectangle2D.Float, Integer> alRectMap;

    // Stuff needed for metadata layers and subtree labels:
    private double metaLabelHeight;
    private double[] metaLabelWidths;
    private double[] metaLabelDepths;
    private double[] metaLabelOffsets;
    private Map<PhyloNode, Double> subtreeLabelSizes;
    private double alignedUnscalableWidth;

    /**
     * Only the outer instance builds an inner one, so the nesting stops at one level.
     */
    protected TreeLayoutStrategyStandard(boolean uncollapsed) {
        if (uncollapsed) {
            uncollapsedStrategy = null;
        } else {
            uncollapsedStrategy = new TreeLayoutStrategyStandard(true);
        }
    }

    /**
     * Return a new standard tree laying out strategy.
     *
     * @return A newly allocated tree layout strategy.
     */
    public static TreeLayoutStrategyStandard getInstance() {
        return new TreeLayoutStrategyStandard(false);
    }

    /**
     * Count the number of leaves in the given subtree.
     *
     * @param node
     * The root of the tree we want to count from.
     *
     * @param leafNumber
     * The number of leaves accumulated so far.
     *
     * @return
     * The resulting number of leaves.
     */
    protected int countNumLeaves(PhyloNode node, int leafNumber) {
        if (node.isLeaf()) {
            leafNumber++;
        } else {
            Iterator<PhyloNode> it = node.getChildIterator();
            while (it.hasNext()) {
                leafNumber = countNumLeaves(it.next(), leafNumber);
            }
        }
        return leafNumber;
    }

    /**
     * Order matters. setFields allocates the arrays, and the inner strategy fills
     * uncollapsedNodeX/Y, which setCoordinatesY reads. All later steps read nodeX/nodeY.
     */
    @Override
    /** {@inheritDoc }. */
    public void recompute(
            TreeEditorIF editor,
            PhyloTree tree,
            PhyloTree collapsedTree,
            float[] xCoords,
            float[] yCoords,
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
            Map<PhyloNode, Double> subtreeLabelSizes) {
        setFields(
                editor,
                tree,
                collapsedTree,
                xCoords,
                yCoords,
                scaleX,
                scaleY,
                nameWidths,
                nameHeights,
                nodeLabelDisplacement,
                addLineLength,
                highlightedId,
                metaLabelHeight,
                metaLabelWidths,
                metaLabelDepths,
                metaLabelOffsets,
                subtreeLabelSizes);

        // The inner strategy receives the full tree twice, so it lays out every node. It writes
        // into the arrays setFields just allocated.
        if (uncollapsedStrategy != null) {
            uncollapsedStrategy.recompute(
                    editor,
                    tree,
                    tree,
                    uncollapsedNodeX,
                    uncollapsedNodeY,
                    scaleX,
                    scaleY,
                    nameWidths,
                    nameHeights,
                    nodeLabelDisplacement,
                    addLineLength,
                    highlightedId,
                    metaLabelHeight,
                    metaLabelWidths,
                    metaLabelDepths,
                    metaLabelOffsets,
                    subtreeLabelSizes);
        }

        layoutNodes();
        setMaxX();
        setMinX();
        // Bounds must exist before overlap detection, whose decompositions span boundsMinY to
        // boundsMaxY.
        computeBounds();
        prepareLabelOverlapDetection();
        computeMaxNodeScalingFactor();
        prepareBackgrounds();
        // Cached subtree shapes were built from the old coordinates.
        subtreeBackgrounds.clear();
    }

    /**
     * For each fast draw mode, compute the maximal node scaling factor that
     * does not entail overlapping node symbols. Overlapping here is computed
     * by wrapping each symbol in a bounding square and testing for
     * intersections.
     */
    protected void computeMaxNodeScalingFactor() {
        // Bisects the symbol scale in [1, 10] to 0.001, about 14 rounds, for each combination of
        // shown node kinds. Each symbol is a square of side 6 * scale + 1 around its node, so a
        // scale of 2 gives 13.
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                if (showLeaves == 0 && showInternals == 0) {
                    // We do not use the max-scaling info if we do not
                    // draw nodes at all. maxNodeScaling is already
                    // initialized to -1, so we do not even have to
                    // assign anything, the loops just stay out.
                    continue;
                }
                double max = 10;
                double min = 1;
                while (max - min > 0.001) {
                    double mid = (max + min) / 2;
                    RectangleDecomposition boundingBoxes
                            = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
                    boolean ok = true;
                    for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                        int i = getRealNodeId(n);
                        // Leaves count only when leaves are shown, and internal nodes only when
                        // internals are shown.
                        if ((n.isLeaf() || showInternals != 0) && (!n.isLeaf() || showLeaves != 0)) {
                            Rectangle2D.Float r
                                    = new Rectangle2D.Float((float) (nodeX[i] - 3 * mid - 0.5), (float) (nodeY[i] - 3 * mid - 0.5), (float) (6 * mid + 1), (float) (6 * mid + 1));
                            Rectangle2D.Float s = boundingBoxes.intersects(r);
                            if (s != null) {
                                ok = false;
                                break;
                            }
                            boundingBoxes.add(r);
                        }
                    }
                    if (ok) {
                        min = mid;
                    } else {
                        max = mid;
                    }
                }
                // If even scale 1 overlaps, the entry stays at 1.
                maxNodeScaling[showLeaves][showInternals] = min;
            }
        }
        // Bounds depend on maxNodeScaling[1][0], so they are recomputed with the new value.
        computeBounds();
    }

    /**
     * The label box starts 1.875 right of the node and is vertically centred on it. Its width is
     * padded by 5.625 and its height by 0.2. The aligned box is shifted by getNameOffset, which is
     * zero for internal nodes.
     */
    private Rectangle2D.Float getRectangle(int i, boolean aligned) {
        float nameMinX = (float) (nodeX[i] + 1.875);
        float nameMinY = (float) (nodeY[i] - nameHeights / 2);
        Rectangle2D.Float riUn = new Rectangle2D.Float(
                nameMinX,
                nameMinY,
                (float) (nameWidths[i] + 5.625),
                (float) (nameHeights + 0.2));
        Rectangle2D.Float riAl = new Rectangle2D.Float(
                nameMinX + getNameOffset(tree.getNode(i)),
                nameMinY,
                (float) (nameWidths[i] + 5.625),
                (float) (nameHeights + 0.2));
        return aligned ? riAl : riUn;
    }

    /**
     * Update the mayDraw for a specific node. Return without changes
     * if the node is not shown. Leaves reuse the result computed without
     * internal labels. Otherwise, try to add the node to the rectangle
     * decomposition and see what happens.
     *
     * This assumes rUnaligned and rAligned are initialized.
     *
     * @param realNodeId The node ID.
     * @param showInternals Boolean indicating whether internal nodes are shown.
     * @param showLeaves Boolean indicating whether leaf nodes are shown.
     */
    protected void prepareLabelOverlapForNode(
            int realNodeId,
            int showInternals,
            int showLeaves) {
        PhyloNode realNode = tree.getNode(realNodeId);
        if (showInternals == 0 && !realNode.isLeaf()) {
            return;
        }
        if (showLeaves == 0 && realNode.isLeaf()) {
            return;
        }
        // Leaves reuse the result of the pass without internal labels. That pass always runs first
        // for the same showLeaves, and its accepted rectangles stay in the decomposition. As a
        // result, internal labels only get space no leaf label already holds.
        if (showInternals == 1 && realNode.isLeaf()) {
            mayDraw[0][1][showLeaves][realNodeId] = mayDraw[0][0][showLeaves][realNodeId];
            mayDraw[1][1][showLeaves][realNodeId] = mayDraw[1][0][showLeaves][realNodeId];
            return;
        }

        // A zero-width name never claims space, and its entries stay false.
        if (nameWidths[realNodeId] > 0) {
            Rectangle2D.Float riUn = getRectangle(realNodeId, false);
            Rectangle2D.Float riAl = getRectangle(realNodeId, true);

            // Labels are accepted greedily in depth-first order. The first label to claim a spot
            // keeps it.
            Rectangle2D.Float intersectsWith = rUnaligned.intersects(riUn);
            if (intersectsWith != null) {
                mayDraw[0][showInternals][showLeaves][realNodeId] = false;
            } else {
                mayDraw[0][showInternals][showLeaves][realNodeId] = true;
                rUnaligned.add(riUn);
                unRectMap.put(riUn, realNodeId);
            }

            intersectsWith = rAligned.intersects(riAl);
            if (intersectsWith != null) {
                mayDraw[1][showInternals][showLeaves][realNodeId] = false;
            } else {
                mayDraw[1][showInternals][showLeaves][realNodeId] = true;
                rAligned.add(riAl);
                alRectMap.put(riAl, realNodeId);
            }
        }
    }

    protected void prepareLabelOverlapDetection() {
        // One fresh decomposition per showLeaves value. It is shared by both showInternals passes
        // on purpose.
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            rUnaligned = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
            rAligned = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);

            unRectMap = new HashMap<Rectangle2D.Float, Integer>();
            alRectMap = new HashMap<Rectangle2D.Float, Integer>();

            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                // Take care of labels that may be drawn as far as we can tell:
                for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                    prepareLabelOverlapForNode(getRealNodeId(collapsedNode), showInternals, showLeaves);
                }
            }
            // The highlighted label is always allowed when its kind is shown. Other labels
            // overlapping it are then revoked. This step only revokes permission, it never grants
            // it.
            if (highlightedId >= 0 && nameWidths[highlightedId] > 0) {
                // Give the highlighted node full permission:
                PhyloNode h1 = tree.getNode(highlightedId);
                for (int showInternals2 = 0; showInternals2 <= 1; showInternals2++) {
                    for (int align = 0; align <= 1; align++) {
                        mayDraw[align][showInternals2][showLeaves][highlightedId] = h1.isLeaf() ? showLeaves == 1 : showInternals2 == 1;
                    }
                }
                // Update the rest of the nodes to make sure they only
                // get labels if they fit with the highlighted name:
                for (int showInternals2 = 0; showInternals2 <= 1; showInternals2++) {
                    for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                        int i2 = getRealNodeId(collapsedNode);
                        if (i2 == highlightedId) {
                            continue;
                        }
                        for (int align = 0; align <= 1; align++) {
                            if (mayDraw[align][showInternals2][showLeaves][highlightedId]) {
                                Rectangle2D.Float h = getRectangle(highlightedId, align == 1);
                                Rectangle2D.Float o = getRectangle(i2, align == 1);
                                if (h.intersects(o)) {
                                    mayDraw[align][showInternals2][showLeaves][i2] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Branch-length extents are measured in unscaled units, so getFitScale can trade them against
     * fixed-size label space.
     */
    protected void computeBounds() {
        // Compute minimum and maximum x and y over all nodes, in unscaled units.
        double minScalableX = Math.min(0,
                nodeX[0] / scaleX);
        double maxScalableX = nodeX[0] / scaleX;
        double minScalableY = nodeY[0] / scaleY;
        double maxScalableY = nodeY[0] / scaleY;
        for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int realNodeId = getRealNodeId(collapsedNode);
            minScalableX = Math.min(minScalableX,
                    nodeX[realNodeId] / scaleX);
            maxScalableX = Math.max(maxScalableX,
                    nodeX[realNodeId] / scaleX);
            minScalableY = Math.min(minScalableY,
                    nodeY[realNodeId] / scaleY);
            maxScalableY = Math.max(maxScalableY,
                    nodeY[realNodeId] / scaleY);
        }
        // A 10-unit drawing margin, converted to branch-length units.
        minScalableX -= 10 / scaleX;
        minScalableY -= 10 / scaleY;
        scalableWidth = maxScalableX - minScalableX;
        scalableHeight = maxScalableY - minScalableY;
        // Requires at least one node, since it reads nameWidths[0].
        double longestName = nameWidths[0];
        for (int i = 1; i < nameWidths.length; i++) {
            longestName = Math.max(longestName, nameWidths[i]);
        }
        double metaWidth = 0;
        double metaHeight = 0;
        // Compute the dimensions of the block of metadata layer labels
        for (int i = 0; i < metaLabelDepths.length; i++) {
            metaWidth = Math.max(metaWidth, metaLabelOffsets[i] + metaLabelDepths[i]);
            // Header labels are drawn at 45 degrees, so a label of width w extends w / sqrt(2) in
            // x and in y. A width of 100 gives about 70.7.
            metaWidth = Math.max(metaWidth,
                    metaLabelOffsets[i] + metaLabelDepths[i] / 2 + metaLabelWidths[i] / Math.sqrt(2));
            metaHeight = Math.max(metaHeight,
                    widthDiff + metaLabelWidths[i] / Math.sqrt(2));
        }
        // If there are metadata layers, we need to add to longestName to cover these:
        if (metaLabelDepths.length > 0) {
            longestName = longestName
                          + metaLabelOffsets[metaLabelOffsets.length - 1]
                          + metaLabelDepths[metaLabelDepths.length - 1];
        }
        unscalableHeight = metaHeight;
        // With node scaling unknown (-1), the label displacement is used. Otherwise the symbol
        // half-size 3 * s plus 2.5 is used, so s = 2 gives 8.5, tripled to 25.5.
        double nScale = maxNodeScaling[1][0]
                < 0
                              ? nodeLabelDisplacement
                              : maxNodeScaling[1][0] * 3.0 + 2.5;
        unscalableWidth = Math.max(longestName, metaWidth) + 3 * nScale;
        /**
         * With all this setting up /unscalableWidth/unscalableHeight/, we now
         * have to consider the special case where labels are aligned and there
         * are subtree text lines drawn.
         */
        // Set up phantom data structures to put the subtree labels into:
        ArrayList<GeneralPath> ps = new ArrayList<GeneralPath>();
        ArrayList<Double> rot = new ArrayList<Double>();
        ArrayList<Point2D> begins = new ArrayList<Point2D>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        ArrayList<Integer> layer = new ArrayList<Integer>();
        // Find the rotation value of the subtree labels
        boolean rotated = editor.getNodeLayoutModel().getRotateSubtreeText();
        // Collect all subtree labels unaligned to find the depth they use:
        double unStatsDepth = collectSubtreeTexts(collapsedTree.getRoot(),
                ps, rot, begins, nodes, layer,
                subtreeLabelSizes, metaLabelHeight, false, rotated, true);
        // collectSubtreeTexts appends, so the lists are emptied before the aligned pass.
        ps.clear();
        rot.clear();
        begins.clear();
        nodes.clear();
        layer.clear();
        // Collect the aligned subtree labels:
        collectSubtreeTexts(collapsedTree.getRoot(),
                ps, rot, begins, nodes, layer,
                subtreeLabelSizes, metaLabelHeight, true, rotated, true);
        // Align the labels:
        alignLayersOfSubtreeTexts(ps, rot, begins, nodes, layer, subtreeLabelSizes, metaLabelHeight, rotated);
        // A non-empty list means there is at least one subtree label. The unscalable width then
        // becomes the label depth beyond the rightmost node.
        if (begins.size() > 0) {
            // Extend the unscalable size to cover alignment.
            unscalableWidth = unStatsDepth - maxScalableX * scaleX;
            double maxAlignedDepth = 0;
            for (int i = 0; i < begins.size(); i++) {
                maxAlignedDepth = Math.max(maxAlignedDepth, begins.get(i).getX()
                                  + (rotated
                                     ? metaLabelHeight
                                     : subtreeLabelSizes.get(nodes.get(i))));
            }
            alignedBoundsMaxX = maxAlignedDepth;
            alignedUnscalableWidth = maxAlignedDepth - maxScalableX * scaleX;
        } else {
            alignedBoundsMaxX = maxScalableX * scaleX + unscalableWidth;
            alignedUnscalableWidth = unscalableWidth;
        }

        boundsMinX = minScalableX * scaleX;
        boundsMaxX = maxScalableX * scaleX + unscalableWidth;
        boundsMinY = minScalableY * scaleY - unscalableHeight;
        boundsMaxY = maxScalableY * scaleY;
    }

    protected void setFields(
            TreeEditorIF editor,
            PhyloTree tree,
            PhyloTree collapsedTree,
            float[] xCoords,
            float[] yCoords,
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
            Map<PhyloNode, Double> subtreeLabelSizes) {
        // The arrays are indexed by node ids of the uncollapsed tree, even when the collapsed tree
        // is laid out. A length mismatch throws IllegalStateException.
        if (xCoords.length != tree.getNodeCount()
                || yCoords.length != tree.getNodeCount()
                || nameWidths.length != tree.getNodeCount()) {
            throw new IllegalStateException("xCoords, yCoords and nameWidths "
                                            + "must have the same length as the amount of nodes in the uncollapsed tree.");
        }
        this.numLeaves = countNumLeaves(tree.getRoot(), 0);
        this.editor = editor;
        this.tree = tree;
        this.collapsedTree = collapsedTree;
        this.metaLabelHeight = metaLabelHeight;
        this.metaLabelWidths = metaLabelWidths;
        this.metaLabelDepths = metaLabelDepths;
        this.metaLabelOffsets = metaLabelOffsets;
        this.subtreeLabelSizes = subtreeLabelSizes;
        this.highlightedId = highlightedId;
        this.nodeLabelDisplacement = nodeLabelDisplacement;
        this.addLineLength = addLineLength;
        this.nodeX = xCoords;
        this.nodeY = yCoords;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.leafX = new float[numLeaves];
        this.leafY = new float[numLeaves];
        // A null maxCurve makes layoutEdges recompute the curvature caps for the new layout.
        this.maxCurve = null;
        // Labels are not allowed until prepareLabelOverlapDetection grants them.
        this.mayDraw = new boolean[2][2][2][this.nodeX.length];
        this.backgrounds = new Shape[2][this.nodeX.length];
        this.nameWidths = nameWidths;
        this.nameHeights = nameHeights;
        this.uncollapsedNodeX = new float[xCoords.length];
        this.uncollapsedNodeY = new float[yCoords.length];
        this.maxNodeScaling = new double[2][2];
        // -1 means not computed. computeBounds and the loops in computeMaxNodeScalingFactor rely
        // on that value.
        maxNodeScaling[0][0] = maxNodeScaling[0][1] = maxNodeScaling[1][1] = maxNodeScaling[1][0] = -1;
    }

    private void layoutNodes() {
        // The root is offset by its own branch length if positive. Otherwise it is offset by 1/30
        // of the deepest path, so a depth of 3 gives 0.1.
        setCoordinatesX(
                collapsedTree.getRoot(),
                0,
                collapsedTree.getRoot().getBranchLength()
                > 0.0
                        ? collapsedTree.getRoot().getBranchLength()
                        : getMaxDepth(collapsedTree.getRoot()) / 30);
        setCoordinatesY();
    }

    private double getBranchLengthWithAdd(PhyloNode node) {
        // addLineLength acts as a floor on every branch length.
        return Math.max(addLineLength, node.getBranchLength());
    }

    private double getMaxDepth(PhyloNode n) {
        double maxDepth = getBranchLengthWithAdd(n);
        if (n.isLeaf()) {
            return maxDepth;
        }
        for (int i = 0; i < n.getChildCount(); i++) {
            maxDepth = Math.max(maxDepth, getBranchLengthWithAdd(n) + getMaxDepth(n.getChildAt(i)));
        }
        return maxDepth;
    }

    protected int getRealNodeId(PhyloNode collapsedNode) {
        // The outer strategy maps collapsed nodes to real ids through the editor. The inner one
        // lays out the uncollapsed tree, where ids are already real.
        if (uncollapsedStrategy != null) {
            return editor.getRealNodeId(collapsedNode);
        } else {
            return collapsedNode.getId();
        }
    }

    private int setCoordinatesX(PhyloNode collapsedNode, int leafNumber, double rootDepth) {
        int realNodeId = getRealNodeId(collapsedNode);
        PhyloNode parent = collapsedNode.getParent();
        float parentX = (float) (rootDepth * scaleX);
        if (parent != null) {
            int parentId = getRealNodeId(parent);
            parentX = nodeX[parentId];
        }
        // Negative lengths are clamped to 0, so a child is never left of its parent.
        nodeX[realNodeId] = parentX
                            + (float) (scaleX * Math.max(0, getBranchLengthWithAdd(collapsedNode)));
        if (collapsedNode.isLeaf()) {
            // leafX follows depth-first leaf order.
            leafX[leafNumber++] = nodeX[realNodeId];
        } else {
            for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                leafNumber = setCoordinatesX(child, leafNumber, rootDepth);
            }
        }
        return leafNumber;
    }
    // In setCoordinatesY, we need to know width and height of the editor
    // to compute maxNodeScaling in a reasonable fashion.
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private double cachedFactor = -1;

    private double widthDiff;
    private double alignedBoundsMaxX;

    /**
     * x extents come from the uncollapsed layout when there is one. Row spacing then stays the
     * same whether or not subtrees are collapsed.
     */
    protected void setCoordinatesY() {
        double minX = 0;
        double maxX = 0;
        for (int i = 0; i < nodeX.length; i++) {
            if (uncollapsedStrategy == null) {
                minX = Math.min(minX, nodeX[i]);
                maxX = Math.max(maxX, nodeX[i]);
            } else {
                minX = Math.min(minX, uncollapsedNodeX[i]);
                maxX = Math.max(maxX, uncollapsedNodeX[i]);
            }
        }
        // Counts leaves of the collapsed tree, which is the number of rows to place. This hides
        // the numLeaves field.
        int numLeaves = countNumLeaves(collapsedTree.getRoot(), 0);
        int width = editor.getEditorWidth();
        int height = editor.getEditorHeight();
        // The fit factor is recomputed only when the editor's pixel size changes. A zoom change
        // alone reuses the cached value.
        if (cachedWidth != width || cachedHeight != height) {
            cachedWidth = width;
            cachedHeight = height;
            double zoom = editor.getZoomFactor();
            double w = width
                       / zoom
                       - 23;
            double h = height
                       / zoom
                       - 48;

            // maxNodeScaling should be computed with-regard-to a tree that has
            // not had maxNodeScaling computed yet, so we set the maxNodeScaling
            // entires to invalid while we compute it, and revert it afterwards:
            double[][] tmpMax = maxNodeScaling;
            maxNodeScaling = new double[2][2];
            maxNodeScaling[0][0] = maxNodeScaling[0][1] = maxNodeScaling[1][1] = maxNodeScaling[1][0] = -1;
            computeBounds();
            cachedFactor = getFitScale(w, h, false);
            maxNodeScaling = tmpMax;
            computeBounds();
        }
        setCoordinatesY(collapsedTree.getRoot(), numLeaves, maxX - minX, cachedFactor);
    }

    /**
     * Collects the node and every descendant whose scaled branch distance from it stays within
     * unscaledDepth. A negative remaining budget stops the walk.
     */
    protected void getNearbyNodes(PhyloNode collapsedNode, double unscaledDepth, ArrayList<PhyloNode> res, double scaleFactor) {
        if (unscaledDepth < 0) {
            return;
        }
        res.add(collapsedNode);
        if (collapsedNode.isLeaf()) {
            return;
        }
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            getNearbyNodes(collapsedChild, unscaledDepth - getBranchLengthWithAdd(collapsedChild) * scaleFactor, res, scaleFactor);
        }
    }

    /**
     * Frame for the explicit post-order walk, so tree depth is not bounded by the Java call stack.
     */
    final class SetCoordinatesYStackFrame {

        final PhyloNode collapsedNode;
        final Iterator<PhyloNode> childIt;
        final int realNodeId;

        SetCoordinatesYStackFrame(PhyloNode collapsedNode) {
            this.collapsedNode = collapsedNode;
            this.childIt = collapsedNode.getChildIterator();
            this.realNodeId = getRealNodeId(collapsedNode);
        }
    }

    protected int setCoordinatesY(PhyloNode collapsedNode, int numLeaves, double width, double scaleFactor) {
        Deque<TreeLayoutStrategyStandard.SetCoordinatesYStackFrame> stack = new ArrayDeque<TreeLayoutStrategyStandard.SetCoordinatesYStackFrame>();
        stack.addFirst(new SetCoordinatesYStackFrame(collapsedNode));
        return setCoordinatesY(stack, numLeaves, width, scaleFactor);
    }

    /**
     * Post-order walk on an explicit stack. A node's y is set only after all its children have
     * been popped, so parents can read their children's y.
     */
    protected int setCoordinatesY(Deque<TreeLayoutStrategyStandard.SetCoordinatesYStackFrame> stack, int numLeaves, double width, double scaleFactor) {
        int leafNumber = 0;
        TreeLayoutStrategyStandard.SetCoordinatesYStackFrame state = null;
        while (!stack.isEmpty()) {
            state = stack.peek();
            if (state.childIt.hasNext()) {
                final TreeLayoutStrategyStandard.SetCoordinatesYStackFrame newState = new SetCoordinatesYStackFrame(state.childIt.next());
                stack.addFirst(newState);
                continue;
            }
            Float firstY = null;
            float lastY = 0;
            for (PhyloNode collapsedChild : IteratorTools.foreach(state.collapsedNode.getChildIterator())) {
                float y = nodeY[getRealNodeId(collapsedChild)];
                if (firstY == null) {
                    firstY = y;
                }
                lastY = y;
            }
            // A node with no children is a leaf and gets the next row. Row spacing is half the x
            // range divided by the leaf count, corrected by scaleY / scaleX. A range of 400 with
            // 20 leaves and equal scales gives rows 10 apart.
            if (firstY == null) {
                widthDiff = (width * 0.5) / numLeaves * (scaleY / scaleX);
                nodeY[state.realNodeId] = (float) (leafNumber * widthDiff);
                leafY[leafNumber++] = nodeY[state.realNodeId];
            } else {
                // When overlapping symbols are avoided, the parent goes into the gap nearest the
                // children's midpoint. That gap is taken among the y values of all nodes within
                // six symbol sizes, measured along scaled branch lengths.
                if (editor.getNodeLayoutModel().getAvoidOverlappingSymbols()
                        && editor.getNodeLayoutModel().showInternalNodeSymbols()) {
                    // Deal with potential overlaps
                    // Get nearby nodes:
                    ArrayList<PhyloNode> nearbyIndices = new ArrayList<PhyloNode>();
                    float maxNodeSymbolSize = (float) Math.max(
                            editor.getNodeLayoutModel().getNodeSymbolSize(),
                            editor.getMetadataLayoutModel().getMaxNodeSymbolSize());
                    getNearbyNodes(state.collapsedNode, 6.0 * maxNodeSymbolSize, nearbyIndices, scaleFactor);
                    double mid = (firstY + lastY) / 2.0f;
                    ArrayList<Float> yCoords = new ArrayList<Float>();
                    if (nearbyIndices.size() <= 1) {
                        nodeY[state.realNodeId] = (float) mid;
                        stack.pop();
                        continue;
                    }
                    yCoords.add(firstY);
                    yCoords.add(lastY);
                    // Starts at 1 to skip the node itself, which getNearbyNodes puts first and
                    // whose y is not set yet.
                    for (int i = 1; i < nearbyIndices.size(); i++) {
                        yCoords.add(nodeY[getRealNodeId(nearbyIndices.get(i))]);
                    }
                    Collections.sort(yCoords);
                    int at;
                    // Takes the first gap whose upper end reaches mid. The values 0, 10 and 30
                    // with mid 15 give (10 + 30) / 2 = 20.
                    for (at = 0; at < yCoords.size() - 1; at++) {
                        if (yCoords.get(at + 1) >= mid) {
                            break;
                        }
                    }
                    nodeY[state.realNodeId] = (yCoords.get(at + 1) + yCoords.get(at)) / 2;
                } else {
                    // Default behavior; middle ground.
                    nodeY[state.realNodeId] = (firstY + lastY) / 2;
                }
            }
            stack.pop();
        }
        return leafNumber;
    }

    @Override
    /** {@inheritDoc }. */
    public double getRotation(PhyloNode node) {
        return 0.0;
    }

    @Override
    /** {@inheritDoc }. */
    public double getLabelRotation(PhyloNode node, boolean aligned) {
        return 0.0;
    }

    protected void setMaxX() {
        float minX = getMinX();
        float maxX = minX;
        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int i = getRealNodeId(n);
            maxX = Math.max(maxX, (float) (minX
                                           + nameWidths[i]
                                           + 2.0 * nodeLabelDisplacement));
        }
        this.maxX = maxX;
    }

    private float getMaxX() {
        return maxX;
    }

    protected void setMinX() {
        float minX = Float.NEGATIVE_INFINITY;
        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int i = getRealNodeId(n);
            minX = Math.max(minX,nodeX[i]);
        }
        this.minX = minX;
    }

    private float getMinX() {
        return minX;
    }

    @Override
    /** {@inheritDoc }. */
    public float getNameOffset(PhyloNode n) {
        float minX = getMinX();
        if (!n.isLeaf()) {
            return 0.0f;
        }
        return minX - nodeX[n.getId()];
    }

    protected void prepareBackgrounds() {
        ArrayList<Shape> res = new ArrayList<Shape>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        getLabelBackground(res, nodes, false);
        for (int i = 0; i < res.size(); i++) {
            // Backgrounds are stored by real node id, since the nodes list holds real nodes.
            backgrounds[0][nodes.get(i).getId()] = res.get(i);
        }
        res.clear();
        nodes.clear();
        getLabelBackground(res, nodes, true);
        for (int i = 0; i < res.size(); i++) {
            backgrounds[1][nodes.get(i).getId()] = res.get(i);
        }
    }

    /**
     * Collect the label background rectangles of the leaves.
     *
     * @param aligned
     * Whether the labels are aligned.
     */
    private void getLabelBackground(List<Shape> res, List<PhyloNode> nodes, boolean aligned) {
        float maxX = aligned ? getMaxX() : 0.0f;
        float minX = aligned ? getMinX() : 0.0f;
        reportFrameBackgrounds(res, nodes, collapsedTree.getRoot(), 0, minX, maxX, aligned);
    }

    /**
     * A node whose labels are hidden is skipped with its whole subtree, and it counts as one leaf.
     */
    private int reportFrameBackgrounds(List<Shape> res, List<PhyloNode> nodes, PhyloNode collapsedNode, int leafNumber,
            float minX, float maxX, boolean aligned) {
        int realNodeId = getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        // Skip nodes whose labels are hidden:
        if (editor.getCollapseState(realNode) == CollapseState.HIDE_LABELS) {
            return leafNumber + 1;
        }
        if (collapsedNode.isLeaf()) {
            float beginY = (float) (nodeY[realNodeId] - nameHeights / 2);
            float endY = (float) (nodeY[realNodeId] + nameHeights / 2);
            float beginX, endX;
            if (aligned) {
                beginX = minX;
                endX = maxX;
            } else {
                // The unaligned box runs from 0.75 to name width plus 1.5 label displacements
                // right of the node. The aligned box spans the common column from minX to maxX.
                beginX = (float) (nodeX[realNodeId] + 0.75 * nodeLabelDisplacement);
                endX = (float) (nodeX[realNodeId] + nameWidths[realNodeId] + 1.5 * nodeLabelDisplacement);
            }
            res.add(new Rectangle2D.Float(
                    beginX,
                    beginY,
                    endX - beginX,
                    endY - beginY));
            nodes.add(realNode);
            return leafNumber + 1;
        }
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            leafNumber = reportFrameBackgrounds(res, nodes, collapsedChild, leafNumber, minX, maxX, aligned);
        }
        return leafNumber;
    }

    /**
     * Climbs while the node is a first child, then takes the deepest last leaf of the sibling
     * before it. That is the leaf drawn directly above the subtree. The result is null when the
     * subtree holds the topmost leaf.
     */
    private PhyloNode getLeftCousin(PhyloNode node) {
        // First, go up until the node is not the first child of its parent:
        while (node.getParent() != null && node.getParent().getIndexOfChild(node) == 0) {
            node = node.getParent();
        }
        // If we have a left sibling, take that guy's right-most descendant leaf:
        if (node.getParent() != null
                && node.getParent().getIndexOfChild(node) != 0) {
            node = node.getParent().getChildAt(node.getParent().getIndexOfChild(node) - 1);
            while (!node.isLeaf()) {
                node = node.getChildAt(node.getChildCount() - 1);
            }
            return node;
        }
        return null;
    }

    /**
     * Mirror of getLeftCousin. Returns the leaf drawn directly below the subtree, or null when the
     * subtree holds the bottom leaf.
     */
    private PhyloNode getRightCousin(PhyloNode node) {
        while (node.getParent() != null
                && node.getParent().getIndexOfChild(node) == node.getParent().getChildCount() - 1) {
            node = node.getParent();
        }
        if (node.getParent() != null && node.getParent().getIndexOfChild(node) != node.getParent().getChildCount() - 1) {
            node = node.getParent().getChildAt(node.getParent().getIndexOfChild(node) + 1);
            while (!node.isLeaf()) {
                node = node.getChildAt(0);
            }
            return node;
        }
        return null;
    }

    @Override
    /** {@inheritDoc }. */
    public Shape getSubtreeBackground(PhyloNode collapsedNode) {
        // The cache is cleared on each recompute.
        Shape shape = subtreeBackgrounds.get(collapsedNode);
        if (shape != null) {
            return shape;
        }
        float maxX = Float.MIN_VALUE;
        for (float x : nodeX) {
            if (x > maxX) {
                maxX = x;
            }
        }
        int realNodeId = getRealNodeId(collapsedNode);
        if (collapsedNode.isLeaf()) {
            // A leaf gets a circle of radius 6 times the editor's scale factor.
            float radius = editor.getScaleFactor() * 3.0f * 2.0f;
            final Ellipse2D.Float circle = new Ellipse2D.Float(
                    nodeX[realNodeId] - radius,
                    nodeY[realNodeId] - radius,
                    radius * 2,
                    radius * 2);
            shape = circle;
        } else {
            // The outline starts halfway to the leaf above, if any, and runs along the subtree's
            // leaves. It ends halfway to the leaf below, or 3 scale units under the last leaf.
            GetSubtreeBackgroundRecState state = new GetSubtreeBackgroundRecState(collapsedNode);
            // Find endpoint y coordinates for lines to bind the subtree:
            // If the subtree breaks off halfway between nodes, respect that,
            // otherwise just draw at the same height for halfway between siblings:
            PhyloNode parent = collapsedNode.getParent();
            PhyloNode youngestRightCousin = null;
            if (parent != null) {
                PhyloNode youngestLeftCousin = getLeftCousin(collapsedNode);
                if (youngestLeftCousin != null) {
                    int youngestLeftCousinRealId = getRealNodeId(youngestLeftCousin);
                    state.lastLeafY = nodeY[youngestLeftCousinRealId];
                }
                youngestRightCousin = getRightCousin(collapsedNode);
            }
            getSubtreeBackgroundRec(collapsedNode, maxX, state);
            if (youngestRightCousin == null) {
                state.path.lineTo(state.lastLeafX, state.lastLeafY + editor.getScaleFactor() * 3);
                state.path.lineTo(state.minX, state.lastLeafY + editor.getScaleFactor() * 3);
            } else {
                int youngestRightCousinRealId = getRealNodeId(youngestRightCousin);
                float endY = state.lastLeafY + (nodeY[youngestRightCousinRealId] - state.lastLeafY) / 2;
                state.path.lineTo(state.lastLeafX + editor.getScaleFactor() * 3, endY);
                state.path.lineTo(state.minX, endY);
            }
            state.path.closePath();
            shape = state.path;
        }
        subtreeBackgrounds.put(collapsedNode, shape);
        return shape;
    }

    private float nodeRootXPadding(PhyloNode node) {
        if (node.getParent() != null) {
            return nodeX[node.getId()] - nodeX[node.getParent().getId()];
        } else {
            return 0.0f;
        }
    }

    @Override
    /** {@inheritDoc }. */
    public boolean canAddLineLength() {
        return true;
    }

    private class GetSubtreeBackgroundRecState {

        public final Float minX;
        public final Path2D.Float path = new Path2D.Float();
        public Float lastLeafX = null;
        public Float lastLeafY = null;


        public GetSubtreeBackgroundRecState(PhyloNode root) {
            this.minX = nodeX[getRealNodeId(root)] - editor.getScaleFactor() * 3;
        }

    }

    /**
     * Traces the right side as a staircase. Each step sits halfway between consecutive leaves, 3
     * scale units right of the leaf, or of the label column when labels are aligned.
     */
    private void getSubtreeBackgroundRec(PhyloNode collapsedNode, float maxX, GetSubtreeBackgroundRecState state) {
        int realNodeId = getRealNodeId(collapsedNode);
        if (collapsedNode.isLeaf()) {
            float x = editor.getNodeLayoutModel().getAlignLabels() ? maxX : nodeX[realNodeId];
            float y = nodeY[realNodeId];
            float scaleFactor = editor.getScaleFactor();
            if (state.lastLeafX == null) {
                if (state.lastLeafY == null) { // No leaf above this one.
                    state.path.moveTo(state.minX, y - scaleFactor * 3);
                    state.path.lineTo(x + scaleFactor * 3, y - scaleFactor * 3);
                } else {
                    float midY = y - (y - state.lastLeafY) / 2;
                    state.path.moveTo(state.minX, midY);
                    state.path.lineTo(x + scaleFactor * 3, midY);
                }
            } else {
                float midY = state.lastLeafY + (y - state.lastLeafY) / 2;
                state.path.lineTo(state.lastLeafX + scaleFactor * 3, midY);
                state.path.lineTo(x + scaleFactor * 3, midY);
                state.path.lineTo(x + scaleFactor * 3, y);
            }
            state.lastLeafX = x;
            state.lastLeafY = y;
        } else {
            for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                getSubtreeBackgroundRec(collapsedChild, maxX, state);
            }
        }
    }

    private float getNodeMaxX(PhyloNode collapsedNode) {
        int realNodeId = getRealNodeId(collapsedNode);
        float max = nodeX[realNodeId];
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            max = Math.max(max, getNodeMaxX(collapsedChild));
        }
        return max;
    }

    @Override
    /** {@inheritDoc }. */
    public Shape getLineBetweenSiblings(
            PhyloNode collapsedLeftSibling,
            PhyloNode collapsedRightSibling,
            PhyloNode collapsedLineLengthNode) {
        // Walks to the bottom leaf of the upper sibling and the top leaf of the lower one.
        PhyloNode leftLeaf, rightLeaf;
        for (leftLeaf = collapsedLeftSibling;
                leftLeaf != null && !leftLeaf.isLeaf();
                leftLeaf = leftLeaf.getChildAt(leftLeaf.getChildCount() - 1)) {
        }
        for (rightLeaf = collapsedRightSibling;
                rightLeaf != null && !rightLeaf.isLeaf();
                rightLeaf = rightLeaf.getChildAt(0)) {
        }

        if (collapsedLeftSibling == null && collapsedRightSibling == null) {
            return null;
        }
        if (collapsedLineLengthNode == null) {
            return null;
        }
        // The line lies halfway between the facing leaves. It lies 5 units beyond the one leaf
        // when only one sibling exists.
        final float y;
        if (collapsedLeftSibling == null) {
            y = nodeY[getRealNodeId(rightLeaf)] - 5;
        } else if (collapsedRightSibling == null) {
            y = nodeY[getRealNodeId(leftLeaf)] + 5;
        } else {
            int leftLeafRealNodeId = getRealNodeId(leftLeaf);
            int rightLeafRealNodeId = getRealNodeId(rightLeaf);
            y = nodeY[leftLeafRealNodeId] + (nodeY[rightLeafRealNodeId] - nodeY[leftLeafRealNodeId]) / 2;
        }
        int lineLengthRealNodeId = getRealNodeId(collapsedLineLengthNode);
        PhyloNode lineLengthRealNode = tree.getNode(lineLengthRealNodeId);
        float xPadding = nodeRootXPadding(lineLengthRealNode);
        // The line starts at the parent's x. Its length is at least twice the label displacement,
        // twice the node's own branch, and the subtree's reach.
        float startX = nodeX[lineLengthRealNodeId] - xPadding;
        float lineLength = Math.max((float) nodeLabelDisplacement * 2,
                Math.max(xPadding * 2, getNodeMaxX(collapsedLineLengthNode)
                        - startX));
        float endX = startX + lineLength;

        return new Line2D.Float(
                startX,
                y,
                endX,
                y);
    }

    @Override
    /** {@inheritDoc }. */
    public PhyloNode nodeMoverFindNode(PhyloNode realNode, double x, double y) {
        if (realNode == null || realNode.getParent() == null) {
            return null;
        }
        PhyloNode parent = realNode.getParent();
        int parentChildrenAmount = realNode.getParent().getChildCount();
        int nodeChildId = parent.getIndexOfChild(realNode);
        // Picks the sibling to move next to from y. Between two siblings, it returns the one on
        // the far side relative to the node's own index. With the node at index 1 and y between
        // children 2 and 3, it returns child 2.
        if (y < nodeY[parent.getChildAt(0).getId()]) {
            return parent.getChildAt(0);
        }
        PhyloNode lastChild = parent.getChildAt(0);
        float lastChildY = nodeY[lastChild.getId()];
        for (int i = 1; i < parentChildrenAmount; i++) {
            PhyloNode child = parent.getChildAt(i);
            float childY = nodeY[child.getId()];
            if (y > lastChildY
                    && y <= childY) {
                return i <= nodeChildId
                                 ? child
                                 : lastChild;
            }
            lastChildY = childY;
            lastChild = child;
        }
        return parent.getChildAt(parentChildrenAmount - 1);
    }

    /**
     * This strategy uses curvature.
     */
    @Override
    /** {@inheritDoc }. */
    public boolean usesCurvature() {
        return true;
    }

    /**
     * Get the maximal vertical displacement in any subtree.
     *
     * @param collapsedNode
     * The root of the subtree to compute the displacement for.
     *
     * @return
     * The maximal displacement.
     */
    private float getMaxDisplacement(PhyloNode collapsedNode) {
        if (collapsedNode.isLeaf()) {
            return 0;
        }
        int realNodeId = getRealNodeId(collapsedNode);
        float res = 0;
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            int realChildId = getRealNodeId(collapsedChild);
            res = Math.max(res, Math.abs(nodeY[realNodeId] - nodeY[realChildId]));
            res = Math.max(res, getMaxDisplacement(collapsedChild));
        }
        return res;
    }

    @Override
    /** {@inheritDoc }. */
    public Map<PhyloNode, GeneralPath> layoutEdges(int curveRadius) {
        Map<PhyloNode, GeneralPath> paths = new HashMap<PhyloNode, GeneralPath>();
        // The curve limit is half the largest parent-to-child y gap, scaled by curveRadius as a
        // percentage; 100 means straight diagonal lines. A gap of 40 at radius 50 gives 20 * 0.5 =
        // 10.
        float max = getMaxDisplacement(collapsedTree.getRoot()) * 0.5f;
        // maxCurve is built once per recompute, since setFields resets it to null. Later calls
        // reuse it whatever curveRadius they pass.
        if (maxCurve == null) {
            maxCurve = new float[nodeX.length];
            // Mark curvature as not yet computed, or as none if curves are off:
            for (int i = 0; i < maxCurve.length; i++) {
                // -1 marks a node as not yet computed, which drawToNode treats as uncapped. 0
                // forces elbows when curves are off.
                maxCurve[i] = curveRadius != 0 ? -1 : 0;
            }
            // Turn on curvature (this must be done after all elements of maxCurve
            // have been filled, as it depends on the values):
            if (curveRadius != 0) {
                computeMaxCurvature();
            }
        }
        drawLines(paths, collapsedTree.getRoot(), curveRadius == 100 ? Float.POSITIVE_INFINITY : max * ((float) curveRadius / 100.0f));
        return paths;
    }

    protected boolean isOnWrongSide(int segType, float x0, float y0, float[] coords, float x, float y, boolean shouldBeBelow) {
        // The easy exit point: Is it even in the right range?
        float minX = x0;
        float maxX = x0;
        if (segType == PathIterator.SEG_LINETO) {
            minX = Math.min(minX, coords[0]);
            maxX = Math.max(maxX, coords[0]);
        } else if (segType == PathIterator.SEG_CUBICTO) {
            minX = Math.min(minX, coords[4]);
            maxX = Math.max(maxX, coords[4]);
        }
        // First, see if it is outside this range:
        if (x < minX || x > maxX) {
            return false;
        }

        // Segments whose first coordinate is within 0.1% of the start x are treated as vertical.
        // The point counts as wrong-side if it is past either end.
        if (Math.abs(coords[0] - x0) < Math.abs(coords[0] / 1000)) {
            // This is assumed to be a line. Just see if it is above or below:
            if (shouldBeBelow) {
                return y > y0 || y > coords[1];
            }
            return y < y0 || y < coords[1];
        }
        if (segType == PathIterator.SEG_LINETO) {
            float t = (x - x0) / (coords[0] - x0);
            float lineCoord = ((1 - t) * y0 + t * coords[1]);
            return shouldBeBelow
                            ? y > lineCoord
                            : y < lineCoord;
        }
        // Binary search for the t where the curve reaches x:
        float minT = 0;
        float maxT = 1;
        while (maxT - minT > 0.01f) {
            float t = (maxT + minT) / 2;
            float omt = 1 - t;
            float curveX = omt * omt * omt * x0 + 3 * omt * omt * t * coords[0]
                           + 3 * omt * t * t * coords[2] + t * t * t * coords[4];
            if (curveX < x) {
                if (x0 < x) {
                    minT = t;
                } else {
                    maxT = t;
                }
            } else if (curveX > x) {
                if (x0 < x) {
                    maxT = t;
                } else {
                    minT = t;
                }
            } else {
                minT = maxT = t;
            }
        }
        float t = (maxT + minT) / 2;
        float omt = 1 - t;
        float lineCoord = omt * omt * omt * y0
                          + 3 * omt * omt * t * coords[1] + 3 * omt * t * t * coords[3]
                          + t * t * t * coords[5];
        return shouldBeBelow
                        ? y > lineCoord
                        : y < lineCoord;
    }

    /**
     * Get the curve x coordinate. A type of PathIterator.SEG_LINETO means a straight line,
     * any other type is treated as a cubic curve (PathIterator.SEG_CUBICTO).
     *
     * @param drawType
     * The type of drawing.
     *
     * @param x
     * The starting x coordinate.
     *
     * @param y
     * The starting y coordinate.
     *
     * @param coords
     * The segment coordinates as returned by PathIterator.currentSegment.
     *
     * @param t 0 = beginning, 1 = end, intermediate values = intermediate places.
     *
     * @return The x coordinate of the curve.
     */
    private float getX(int drawType, float x, float y, float[] coords, float t) {
        if (drawType == PathIterator.SEG_LINETO) {
            return (1 - t) * x + t * coords[0];
        }
        float omt = 1 - t;
        return omt * omt * omt * x + 3 * omt * omt * t * coords[0] + 3 * omt * t * t * coords[2] + t * t * t * coords[4];
    }

    /**
     * Get the curve y coordinate.
     * For documentation, see the getX method above.
     *
     * @param drawType The type of curve.
     * @param x The start x coordinate.
     * @param y The start y coordinate.
     * @param coords The segment coordinates.
     * @param t The percentage along the curve.
     * @return The resulting y coordinate.
     */
    private float getY(int drawType, float x, float y, float[] coords, float t) {
        if (drawType == PathIterator.SEG_LINETO) {
            return (1 - t) * y + t * coords[1];
        }
        float omt = 1 - t;
        return omt * omt * omt * y + 3 * omt * omt * t * coords[1] + 3 * omt * t * t * coords[3]
               + t * t * t * coords[5];
    }

    /**
     * This is a quick-and-dirty intersection test that assumes the curves are
     * well-behaved: They have quick x movement from beginning to end, and they
     * do not move backwards much. This is true when we draw subtrees, but not in
     * general.
     *
     * It is flexible enough to make up for some curve misbehavior, but it can
     * still take a long time if the bounding boxes do not discriminate enough.
     *
     * We trisect on the x coordinate, and discard a third if both curves
     * have extremes towards the wrong side in that third.
     *
     * @param aType The first curveType.
     * @param ax The beginning x coordinate for a.
     * @param ay The beginning y coordinate for a.
     * @param aCoords The target coordinates for a.
     * @param bType The second curveType.
     * @param bx The beginning x coordinate for b.
     * @param by The beginning y coordinate for b.
     * @param bCoords The target coordinates for b.
     * @return True iff they intersect.
     */
    private boolean intersects(
            int aType, float ax, float ay, float[] aCoords,
            int bType, float bx, float by, float[] bCoords) {
        // We want both segments to run from left to right
        float aMinX = ax, aMaxX = ax;
        float bMinX = bx, bMaxX = bx;
        // Each segment is first normalised to run left to right. A reversed line swaps its end
        // points. A reversed cubic also reverses the order of its control points. Either way the
        // same curve is recursed on, so later steps may assume x grows with t.
        if (aType == PathIterator.SEG_LINETO) {
            // First, see if it is actually on the wrong side:
            if (aCoords[0] < ax || (aCoords[0] == ax && ay > aCoords[1])) {
                return intersects(
                        aType, aCoords[0], aCoords[1], new float[]{ax, ay},
                        bType, bx, by, bCoords);
            }
            aMinX = Math.min(aMinX, aCoords[0]);
            aMaxX = Math.max(aMaxX, aCoords[0]);
        } else if (aType == PathIterator.SEG_CUBICTO) {
            // First, see if it is actually on the wrong side:
            if (aCoords[4] < ax || (aCoords[4] == ax && ay > aCoords[5])) {
                return intersects(
                        aType,
                        aCoords[4], aCoords[5], new float[]{aCoords[2], aCoords[3], aCoords[0], aCoords[1], ax, ay},
                        bType, bx, by, bCoords);
            }
            aMinX = Math.min(aMinX, aCoords[4]);
            aMaxX = Math.max(aMaxX, aCoords[4]);
        }
        if (bType == PathIterator.SEG_LINETO) {
            // First, see if it is actually on the wrong side:
            if (bCoords[0] < bx || (bCoords[0] == bx && by > bCoords[1])) {
                return intersects(
                        aType, ax, ay, aCoords,
                        bType, bCoords[0], bCoords[1], new float[]{bx, by});
            }
            bMinX = Math.min(bMinX, bCoords[0]);
            bMaxX = Math.max(bMaxX, bCoords[0]);
        } else if (bType == PathIterator.SEG_CUBICTO) {
            // First, see if it is actually on the wrong side:
            if (bCoords[4] < bx || (bCoords[4] == bx && by > bCoords[5])) {
                return intersects(
                        aType, ax, ay, aCoords,
                        bType, bCoords[4], bCoords[5], new float[]{bCoords[2], bCoords[3], bCoords[0], bCoords[1], bx, by});
            }
            bMinX = Math.min(bMinX, bCoords[4]);
            bMaxX = Math.max(bMaxX, bCoords[4]);
        }

        // Swaps the arguments so that segment a always starts at or left of segment b.
        if (aMinX > bMinX) {
            return intersects(bType, bx, by, bCoords, aType, ax, ay, aCoords);
        }

        // There is no shared x range, with 0.1% slack on bMinX, so the segments cannot cross.
        if (aMaxX < bMinX + bMinX / 1000) {
            return false;
        }
        // We know that bMinX is within a range:
        float minT = 0, maxT = 1;
        // Bisects a's t down to 0.01 to find where a reaches b's left end. b's left end is t = 0
        // after normalisation.
        while (maxT - minT > 0.01f) {
            float t = (maxT + minT) / 2;
            float x = getX(aType, ax, ay, aCoords, t);
            if (x < bMinX) {
                minT = t;
            } else {
                maxT = t;
            }
        }

        float aBeginT = maxT, bBeginT = 0; // Need to check between 0 and maxT, also bEnd.
        // Whichever segment reaches further right is searched for the t where it passes the
        // other's right end. That closes the shared x range on both segments.
        boolean aEndsBeforeB = aMaxX <= bMaxX;
        minT = aEndsBeforeB ? 0 : aBeginT;
        maxT = 1;
        // Find the end of the shared x range:
        while (maxT - minT > 0.01f) {
            float t = (maxT + minT) / 2;
            float x = aEndsBeforeB
                              ? getX(bType, bx, by, bCoords, t)
                              : getX(aType, ax, ay, aCoords, t);
            if (aEndsBeforeB) {
                if (x > aMaxX) {
                    maxT = t;
                } else {
                    minT = t;
                }
            } else {
                if (x > bMaxX) {
                    maxT = t;
                } else {
                    minT = t;
                }
            }
        }
        float aEndT = aEndsBeforeB ? 1 : minT;
        float bEndT = aEndsBeforeB ? minT : 1;
        // Is one always above the other:
        float minYDist = getY(aType, ax, ay, aCoords, aBeginT)
                         - getY(bType, bx, by, bCoords, bBeginT);
        float maxYDist = minYDist;
        minYDist = Math.min(minYDist,
                getY(aType, ax, ay, aCoords, aEndT) - getY(bType, bx, by, bCoords, bEndT));
        maxYDist = Math.max(maxYDist,
                getY(aType, ax, ay, aCoords, aEndT) - getY(bType, bx, by, bCoords, bEndT));
        // A sign change in the vertical gap between the two ends of the shared range proves a
        // crossing.
        if (minYDist * maxYDist <= 0) {
            return true;
        }
        // Each round cuts a's t range to one or two thirds, so the loop ends once the range is
        // below 0.01. A third is dropped only when the gap's trend shows it moves away from the
        // other curve there.
        while (aEndT - aBeginT > 0.01f) {
            // Test in trisections of a, and find the matching t values on b
            // by x coordinate.
            float aThird = (aEndT - aBeginT) * (float) (1 / 3.0);
            float aT1 = aBeginT + aThird;
            float aT2 = aBeginT + 2 * aThird;
            float aX1 = getX(aType, ax, ay, aCoords, aT1);
            float aX2 = getX(aType, ax, ay, aCoords, aT2);

            float aY0 = getY(aType, ax, ay, aCoords, aBeginT);
            float aY1 = getY(aType, ax, ay, aCoords, aT1);
            float aY2 = getY(aType, ax, ay, aCoords, aT2);
            float aY3 = getY(aType, ax, ay, aCoords, aEndT);

            float bY0 = getY(bType, bx, by, bCoords, bBeginT);
            float bY3 = getY(bType, bx, by, bCoords, bEndT);

            minT = bBeginT;
            maxT = bEndT;

            // Bisects b's t to match a's x at aT1, so the y values compared belong to the same x.
            while (maxT - minT > 0.01f) {
                float t = (maxT + minT) / 2;
                // Binary search for the t where b reaches aX1.
                float x = getX(bType, bx, by, bCoords, t);
                if (x < aX1) {
                    minT = t;
                } else {
                    maxT = t;
                }
            }
            float bT1 = (maxT + minT) / 2;
            float bY1 = getY(bType, bx, by, bCoords, bT1);

            minT = bT1;
            maxT = bEndT;

            while (maxT - minT > 0.01f) {
                float t = (maxT + minT) / 2;
                // Binary search for the t where b reaches aX2.
                float x = getX(bType, bx, by, bCoords, t);
                if (x < aX2) {
                    minT = t;
                } else {
                    maxT = t;
                }
            }
            float bT2 = (maxT + minT) / 2;
            float bY2 = getY(bType, bx, by, bCoords, bT2);

            float dY0 = aY0 - bY0;
            float dY1 = aY1 - bY1;
            float dY2 = aY2 - bY2;
            float dY3 = aY3 - bY3;

            // We now have four y-distances. If any of them are different in sign,
            // we have an intersection.
            minYDist = Math.min(minYDist, dY1);
            maxYDist = Math.max(maxYDist, dY1);
            minYDist = Math.min(minYDist, dY2);
            maxYDist = Math.max(maxYDist, dY2);

            if (maxYDist * minYDist <= 0) {
                return true;
            }

            // We want to make the choice that is most likely to have the extremum.
            // In general, if only one of the differences would in principle have
            // multiple extremes, it wins. If neither do, we take the top one,
            // unless that one is unchanged, when we take the bottom one.
            float signSecondThird = dY2 - dY1;
            float signFirstThird = dY1 - dY0;
            float signLastThird = dY3 - dY2;
            // Flip the signs so that a positive value always means moving
            // towards the other curve.
            if (minYDist > 0) {
                signSecondThird *= -1;
                signFirstThird *= -1;
                signLastThird *= -1;
            }
            if (signSecondThird > 0) {
                aBeginT = aT1;
                bBeginT = bT1;
            } else if (signSecondThird < 0) {
                aEndT = aT2;
                bEndT = bT2;
            } else {
                if (signFirstThird > 0) {
                    if (signLastThird > 0) {
                        aBeginT = aT2;
                        bBeginT = bT2;
                    } else {
                        // No telling on which side of the split point they diverge,
                        // so we make the safe side and assume they do!
                        aEndT = aT2;
                        bEndT = bT2;
                    }
                } else if (signFirstThird < 0) {
                    if (signLastThird <= 0) {
                        aEndT = aT1;
                        bEndT = bT1;
                    } else if (signLastThird > 0) {
                        aBeginT = aT2;
                        bBeginT = bT2;
                    }
                } else { // signFirstThird == 0, i.e. the ones before us were equal.
                    if (signLastThird > 0) {
                        aBeginT = aT2;
                        bBeginT = bT2;
                    } else if (signLastThird < 0) {
                        aEndT = aT2;
                        bEndT = bT2;
                    } else {
                        // A true tie all round the world.
                        // Try the first third.
                        aBeginT = aT1;
                        bBeginT = bT1;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Check if the given path diverges a lot from
     * the shape of this subtree.
     *
     * @param p The path to check.
     * @param collapsedNodeId The node to test p against.
     * @param curve The curve radius of p.
     * @param shouldBeBelow True iff p should pass below the node.
     * @return True iff it is on the wrong side, and therefore cannot 
     * be drawn here.
     *
     */
    protected boolean isOnWrongSide(GeneralPath p, int collapsedNodeId, float curve, boolean shouldBeBelow) {
        // Checks every segment of the candidate path p against the node itself. It also checks it
        // against the node's own edge to its outermost child: the last child when p must pass
        // below, the first child otherwise.
        PhyloNode collapsedNode = collapsedTree.getNode(collapsedNodeId);
        int realNodeId = getRealNodeId(collapsedNode);
        float x = nodeX[realNodeId];
        float y = nodeY[realNodeId];

        AffineTransform identity = new AffineTransform();
        float[] pCoords = new float[6], gCoords = new float[6];
        // Try each line segment in p to see if we skew away from it too much:

        float pCurX = 0,
                pCurY = 0;

        PathIterator pi = p.getPathIterator(identity);
        while (!pi.isDone()) {
            int pType = pi.currentSegment(pCoords);
            pi.next();
            // p may hold several subpaths, since drawToNode and approximateArc emit several moveTo
            // calls. Each moveTo only resets the current point.
            if (pType == PathIterator.SEG_MOVETO) {
                pCurX = pCoords[0];
                pCurY = pCoords[1];
                continue;
            }

            if (isOnWrongSide(pType, pCurX, pCurY, pCoords, x, y, shouldBeBelow)) {
                return true;
            }
            // Draw what the actual drawing would do:
            PhyloNode currentNode = collapsedNode;
            if (!currentNode.isLeaf()) {
                GeneralPath g = new GeneralPath();
                drawToChildAt(g, currentNode, curve, shouldBeBelow ? (currentNode.getChildCount() - 1) : 0);
                float gCurX = 0, gCurY = 0;

                PathIterator gi = g.getPathIterator(identity);
                while (!gi.isDone()) {
                    int gType = gi.currentSegment(gCoords);
                    gi.next();
                    if (gType == PathIterator.SEG_MOVETO) {
                        gCurX = gCoords[0];
                        gCurY = gCoords[1];
                        continue;
                    }
                    if (intersects(pType, pCurX, pCurY, pCoords, gType, gCurX, gCurY, gCoords)) {
                        return true;
                    }
                    if (gType == PathIterator.SEG_LINETO) {
                        gCurX = gCoords[0];
                        gCurY = gCoords[1];
                    } else if (gType == PathIterator.SEG_CUBICTO) {
                        gCurX = gCoords[4];
                        gCurY = gCoords[5];
                    }
                }
            }
            // Advances the current point to the segment end, so the next segment's start is
            // correct.
            if (pType == PathIterator.SEG_LINETO) {
                pCurX = pCoords[0];
                pCurY = pCoords[1];
            } else if (pType == PathIterator.SEG_CUBICTO) {
                pCurX = pCoords[4];
                pCurY = pCoords[5];
            }
        }

        return false;
    }

    /**
     * Check if the collapsedNode can draw itself in the directions indicated by
     * extremes at the given curvature level. In particular, try to use cIndex
     * as your child of choice, and check all other children and see if they
     * could have drawn that.
     *
     * @param collapsedNode
     * The node to draw a subtree from.
     *
     * @param cIndex
     * The index of the child to use as primary.
     *
     * @param curve
     * The curvature to use.
     *
     * @param extremes
     * Information from children.
     *
     * @return
     * True iff this is a good choice.
     */
    private boolean canDraw(PhyloNode collapsedNode, int cIndex, float curve, ExtremumInfo[] extremes) {
        // A single child cannot collide with a sibling, so any curvature is accepted.
        if (collapsedNode.getChildCount() == 1) {
            return true;
        }
        GeneralPath p = new GeneralPath();
        drawToChildAt(p, collapsedNode, curve, cIndex);
        boolean isOK = true;
        for (int i = 0; i < extremes.length && isOK; i++) {
            if (i == cIndex) {
                continue;
            }
            // Children before cIndex lie above the chosen edge, so the edge must pass below their
            // bottom outline. Children after it must stay above the edge's top outline.
            if (i < cIndex) {
                for (int collapsedNodeId : extremes[i].last) {
                    if (isOnWrongSide(p, collapsedNodeId, curve, true)) {
                        isOK = false;
                    }
                }
            } else {
                for (int collapsedNodeId : extremes[i].first) {
                    if (isOnWrongSide(p, collapsedNodeId, curve, false)) {
                        isOK = false;
                    }
                }
            }
        }
        return isOK;
    }

    /**
     * first and last hold node ids tracing a subtree's top and bottom outlines, ordered by
     * increasing x.
     */
    private static class ExtremumInfo {

        public ArrayList<Integer> first;
        public ArrayList<Integer> last;

        public ExtremumInfo() {
            first = new ArrayList<Integer>();
            last = new ArrayList<Integer>();
        }

        public ExtremumInfo(ArrayList<Integer> first, ArrayList<Integer> last) {
            this.first = first;
            this.last = last;
        }
    }

    /**
     * Add id to res if it is at least as extreme in y as the last entry of res.
     *
     * @param id The id to possibly add.
     * @param res The ArrayList that might get id added to it.
     * @param first Whether this is the first list to use.
     */
    private void conditionalAdd(int id, ArrayList<Integer> res, boolean first) {
        // Keeps the outline monotone in y. An id is appended only if it is at least as high (for
        // first) or at least as low (for last) as the previous entry.
        if (res.isEmpty()) {
            res.add(id);
            return;
        }

        int lID = res.get(res.size() - 1);
        float yID = nodeY[lID];
        float y = nodeY[id];
        if (first) {
            if (y <= yID) {
                res.add(id);
            }
        } else if (y >= yID) {
            res.add(id);
        }

    }

    /**
     * Merge two sets of extreme IDs. This means that if one of them
     * has a lower x coordinate than the other, that row gets to win;
     * if not, whoever has the first (smallest) y coordinate wins.
     *
     * @param l0
     * The first list.
     *
     * @param l1
     * The second list.
     *
     * @param first
     * True if we should order by smallest y.
     *
     * @return
     * A merge of these lists.
     */
    protected ArrayList<Integer> mergeEx(ArrayList<Integer> l0, ArrayList<Integer> l1, boolean first) {
        // Merges two x-ordered outlines as in merge sort. On equal x, only one of the pair is
        // offered by y and both indices advance, so the other id is dropped.
        ArrayList<Integer> res = new ArrayList<Integer>();
        int i0 = 0;
        int i1 = 0;

        while (i0 < l0.size() && i1 < l1.size()) {
            int id0 = l0.get(i0);
            int id1 = l1.get(i1);

            float x0 = nodeX[id0];
            float x1 = nodeX[id1];
            if (x0 < x1) {
                conditionalAdd(id0, res, first);
                i0++;
                continue;
            }
            if (x1 < x0) {
                conditionalAdd(id1, res, first);
                i1++;
                continue;
            }
            // OK, they are equal! Pick the first or last one, one at a time:
            float y0 = nodeY[id0];
            float y1 = nodeY[id1];
            if (first) {
                if (y0 <= y1) {
                    conditionalAdd(id0, res, first);
                } else {
                    conditionalAdd(id1, res, first);
                }
            } else {
                if (y0 >= y1) {
                    conditionalAdd(id0, res, first);
                } else {
                    conditionalAdd(id1, res, first);
                }
            }
            i0++;
            i1++;
        }
        while (i0 < l0.size()) {
            int id0 = l0.get(i0);
            conditionalAdd(id0, res, first);
            i0++;
        }
        while (i1 < l1.size()) {
            int id1 = l1.get(i1);
            conditionalAdd(id1, res, first);
            i1++;
        }
        return res;
    }

    /**
     * Compute the maximal curvature level that each subtree can be drawn with
     * without overlapping itself.
     */
    protected void computeMaxCurvature() {
        // The search starts at three times the largest parent-to-child y gap. Its resolution is 1%
        // of that: a gap of 40 gives a bound of 120 and a step of 1.2.
        float max = 3 * getMaxDisplacement(collapsedTree.getRoot());
        computeMaxCurvature(collapsedTree.getRoot(), max, max / 100);
    }

    /**
     * Set the maxCurvature in a subtree.
     *
     * @param collapsedNode The node whose child we want to connect.
     * @param maxCurvePossible The largest curvature factor to
     * report when testing the current subtree.
     * @param stepSize The minimal resolution to use.
     * @return The extreme nodes of the subtree.
     */
    private ExtremumInfo computeMaxCurvature(PhyloNode collapsedNode, float maxCurvePossible, float stepSize) {
        // Leaves have no edges of their own, so their curvature is unlimited.
        int realNodeId = getRealNodeId(collapsedNode);
        if (collapsedNode.isLeaf()) {
            ExtremumInfo res = new ExtremumInfo();
            res.first.add(collapsedNode.getId());
            res.last.add(collapsedNode.getId());
            maxCurve[realNodeId] = Float.POSITIVE_INFINITY;
            return res;
        }

        // Children are processed first, so their caps are set before this node's trial edges are
        // drawn. This node's own entry is still -1 during the search, so its trials run uncapped.
        ExtremumInfo[] extremes = new ExtremumInfo[collapsedNode.getChildCount()];
        for (int i = 0; i < collapsedNode.getChildCount(); i++) {
            PhyloNode collapsedChild = collapsedNode.getChildAt(i);
            extremes[i] = computeMaxCurvature(collapsedChild, maxCurvePossible, stepSize);
        }

        ArrayList<Integer> firstEx = new ArrayList<Integer>();
        ArrayList<Integer> lastEx = new ArrayList<Integer>();
        // The node itself heads both outlines. Child x is never less than the parent's, since
        // setCoordinatesX clamps branch lengths at zero.
        firstEx.add(collapsedNode.getId());
        lastEx.add(collapsedNode.getId());
        for (int i = 0; i < extremes.length; i++) {
            firstEx = mergeEx(firstEx, extremes[i].first, true);
            lastEx = mergeEx(lastEx, extremes[i].last, false);
        }

        ExtremumInfo res
                = new ExtremumInfo(firstEx, lastEx);

        // First try straight lines.
        // See if all variants of this fit:
        boolean canDoStraight = true;
        // If straight edges to every child already clear all siblings, any curve is allowed.
        for (int i = 0; i < collapsedNode.getChildCount() && canDoStraight; i++) {
            if (!canDraw(collapsedNode, i, Float.POSITIVE_INFINITY, extremes)) {
                canDoStraight = false;
            }
        }
        if (canDoStraight) {
            maxCurve[realNodeId] = Float.POSITIVE_INFINITY;
            return res;
        }

        float minCurve = 0;
        float prevDist = -1;
        // Binary search for the largest curvature that can be drawn:
        while ((maxCurvePossible - minCurve > 0.000001f)
                && (prevDist < 0 || (maxCurvePossible - minCurve < prevDist - 0.000001f))) {
            boolean canDrawThis = true;
            prevDist = maxCurvePossible - minCurve;
            float curve = (maxCurvePossible + minCurve) / 2;
            for (int i = 0; i < collapsedNode.getChildCount() && canDrawThis; i++) {
                if (!canDraw(collapsedNode, i, curve, extremes)) {
                    canDrawThis = false;
                }
            }
            if (canDrawThis) {
                minCurve = curve;
            } else {
                maxCurvePossible = curve;
            }
        }

        // Leave a margin below the curvature found:
        maxCurve[realNodeId] = Math.max(minCurve * 0.66f, minCurve - 2 * stepSize);

        return res;
    }

    /**
     * Draw to the child at the given index, curving out at most #curve.
     *
     * @param gp The general path to contain the result.
     *
     * @param collapsedNode The node whose child we want to connect.
     */
    protected void drawToChildAt(GeneralPath gp, PhyloNode collapsedNode, float curve, int index) {
        drawToNode(gp, collapsedNode, curve, collapsedNode.getChildAt(index));
    }

    private void drawToNode(GeneralPath gp, PhyloNode fromCollapsedNode, float curve, PhyloNode toCollapsedNode) {
        int realFromId = getRealNodeId(fromCollapsedNode);
        int realToId = getRealNodeId(toCollapsedNode);
        // With a single child, the edge is a horizontal line at the node's own y, ending at the
        // child's x. No curvature applies.
        if (toCollapsedNode.getParent() == fromCollapsedNode && fromCollapsedNode.getChildCount() == 1) {
            int realChildId = getRealNodeId(fromCollapsedNode.getChildAt(0));
            gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
            gp.lineTo(nodeX[realChildId], nodeY[realFromId]);
            return;
        }

        // If the maximum curvature for this node has been set, be sure to curve
        // no more than that.
        if (maxCurve[realFromId] >= 0 && !(maxCurve[realFromId] >= Float.POSITIVE_INFINITY) && curve > maxCurve[realFromId]) {
            curve = maxCurve[realFromId];
        }

        // A zero curve draws the classic elbow. It goes from the child across to the parent's x
        // and then vertically to the parent.
        if (Math.abs(curve) < (0.000001f)) {
            // No curvature: draw an elbow.
            gp.moveTo(nodeX[realToId], nodeY[realToId]);
            gp.lineTo(nodeX[realFromId], nodeY[realToId]);
            gp.lineTo(nodeX[realFromId], nodeY[realFromId]);
        } else if (curve >= Float.POSITIVE_INFINITY) {
            gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
            gp.lineTo(nodeX[realToId], nodeY[realToId]);
        } else if (Math.abs(nodeY[realToId] - nodeY[realFromId]) < Math.abs(nodeY[realToId] / 1000)
                || Math.abs(nodeX[realToId] - nodeX[realFromId]) < nodeX[realToId] / 1000) {
            // Intentional chicken-out if either the child x or y is almost equal
            // to the parent node. Error control can get tricky if they are, so
            // don't do that...
            gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
            gp.lineTo(nodeX[realToId], nodeY[realToId]);
        } else {
            // The corner of the elbow is at cornerX, cornerY; the center of the
            // rounding circle is moved by curve in x and towards the parent in y.
            float cornerX = nodeX[realFromId];
            float cornerY = nodeY[realToId];
            float ballCenterX = cornerX + curve;
            float ballCenterY = cornerY + (nodeY[realToId] > nodeY[realFromId] ? -curve : curve);
            // The circle swallows the node if its center lies beyond the node in y:
            boolean nodeSwallowed = ((ballCenterY - nodeY[realFromId]) * (nodeY[realToId] - nodeY[realFromId]) < 0);
            // Likewise, it swallows the child if its center lies beyond the child in x.
            boolean childSwallowed = ballCenterX >= nodeX[realToId];
            // Use the child case if the y gap is the largest:
            boolean yGapLargest = Math.abs(nodeY[realFromId] - nodeY[realToId]) > Math.abs(nodeX[realFromId] - nodeX[realToId]);

            // Neither point lies inside the circle. The path is a vertical run from the node down
            // to the circle's centre height, then a horizontal run from the child back to the
            // centre's x. A quarter arc joins the two, starting at pi/2 or pi depending on whether
            // the child lies below or above.
            if (!nodeSwallowed && !childSwallowed) {
                gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
                gp.lineTo(nodeX[realFromId], ballCenterY);
                gp.moveTo(nodeX[realToId], nodeY[realToId]);
                gp.lineTo(ballCenterX, nodeY[realToId]);
                // Arc from fAngle to lAngle, expressed in normal angle terms.
                double fAngle = (Math.PI / 2 + ((nodeY[realToId] > nodeY[realFromId]) ? 0 : (Math.PI / 2)));
                double lAngle = fAngle + Math.PI / 2;
                if (!approximateArc(gp, fAngle, lAngle, curve, ballCenterX, ballCenterY)) {
                    gp.lineTo(nodeX[realFromId], ballCenterY);
                }
            } else {
                // An intersection. Move the circle so that it touches the relevant line.
                if (yGapLargest) {
                    // Recompute to where we think the ball axis should now be at that point:
                    ballCenterY = doChildSwallowed(gp, ballCenterX, ballCenterY, curve, realFromId, realToId);
                    nodeSwallowed = ((ballCenterY - nodeY[realFromId]) * (nodeY[realToId] - nodeY[realFromId]) < 0);
                } else {
                    // Recompute to where we think the ball axis should now be at that point:
                    ballCenterX = doNodeSwallowed(gp, ballCenterX, ballCenterY, curve, realFromId, realToId);
                    childSwallowed = ballCenterX >= nodeX[realToId];
                }

                // The circle must pass through both the node and the child. Points equidistant
                // from both lie on the line x = alpha + beta * y. Putting that into the circle
                // equation around the node gives a quadratic in y. The root on the parent's side
                // is kept, and x follows from the line.
                if (childSwallowed && nodeSwallowed) {
                    // Find a circle center of radius curve through both the node and the child,
                    // by solving a quadratic equation of form c + b*x + a*x^2 = 0.
                    double alpha = ((nodeX[realToId] * nodeX[realToId]) - (nodeX[realFromId] * nodeX[realFromId]) - (nodeY[realFromId] * nodeY[realFromId])
                            + (nodeY[realToId] * nodeY[realToId])) / (-2 * (nodeX[realFromId] - nodeX[realToId]));
                    double beta = -(nodeY[realFromId] - nodeY[realToId]) / (nodeX[realFromId] - nodeX[realToId]);
                    double a = beta * beta + 1;
                    double b = 2 * alpha * beta - 2 * beta * nodeX[realFromId] - 2 * nodeY[realFromId];
                    double c = alpha * alpha - curve * curve + nodeX[realFromId] * nodeX[realFromId] - 2 * alpha * nodeX[realFromId]
                            + nodeY[realFromId] * nodeY[realFromId];
                    double d = b * b - 4 * a * c; // If this is negative, no curve - draw a line!
                    float y1 = (float) ((-b + Math.sqrt(d)) / (2 * a));
                    float y2 = (float) ((-b - Math.sqrt(d)) / (2 * a));
                    ballCenterY = (nodeY[realToId] > nodeY[realFromId]) ? Math.min(y1, y2) : Math.max(y1, y2);
                    ballCenterX = (float) (alpha + beta * ballCenterY);
                    // Now we just need to form the arc.
                    // Just point to the points and get two angles for drawing.
                    double cosChild = Math.min(1, Math.max(-1, (nodeX[realToId] - ballCenterX) / curve));
                    double cosNode = Math.min(1, Math.max(-1, (nodeX[realFromId] - ballCenterX) / curve));
                    double fAngle = Math.acos(cosChild);
                    double lAngle = Math.acos(cosNode);

                    // Angles less than 0.01 radians apart would give a degenerate arc, so a
                    // straight line is drawn instead.
                    if (Math.abs(fAngle - lAngle) < 0.01) {
                        gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
                        gp.lineTo(nodeX[realToId], nodeY[realToId]);
                        return;
                    }
                    // If the child is above the node, mirror the angles.
                    if (nodeY[realFromId] > nodeY[realToId]) {
                        double tmp = fAngle;
                        fAngle = (3 * Math.PI / 2 - (lAngle - Math.PI / 2));
                        lAngle = (3 * Math.PI / 2 - (tmp - Math.PI / 2));
                    }
                    if (!approximateArc(gp, fAngle, lAngle, curve, ballCenterX, ballCenterY)) {
                        gp.moveTo(nodeX[realFromId], nodeY[realFromId]);
                        gp.lineTo(nodeX[realToId], nodeY[realToId]);
                    }

                }
            }
        }

    }

    /**
     * Draw all the lines from a single node.
     *
     * @param collapsedNode The node whose childen to connect.
     */
    protected void drawLinesCurrentNode(PhyloNode collapsedNode, float curve, Map<PhyloNode, GeneralPath> paths) {
        int id = getRealNodeId(collapsedNode);
        // The root also gets a horizontal line from x = 0 to its own x. It is keyed by the root,
        // while every other edge is keyed by its child.
        if (collapsedNode.getParent() == null) {
            // Draw a line showing the root branch.
            GeneralPath gp = new GeneralPath();
            gp.moveTo(0, nodeY[id]);
            gp.lineTo(nodeX[id], nodeY[id]);
            paths.put(collapsedNode, gp);
        }
        int childCount = collapsedNode.getChildCount();
        if (childCount > 0) {
            for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                GeneralPath p = new GeneralPath();
                drawToNode(p, collapsedNode, curve, collapsedChild);
                paths.put(collapsedChild, p);
            }
        }

    }

    /**
     * Draw all the lines from all descendants of a node.
     *
     * @param collapsedNode The first node whose children we should draw.
     * @param curve The largest gap a curve can have between start and end.
     */
    protected void drawLines(Map<PhyloNode, GeneralPath> paths, PhyloNode collapsedNode, float curve) {
        // Edges are drawn children first. The cap applied below limits only this node's edges and
        // is not passed down to the children.
        for (int i = 0; i < collapsedNode.getChildCount(); i++) {
            PhyloNode child = collapsedNode.getChildAt(i);
            drawLines(paths, child, curve);
        }
        int id = getRealNodeId(collapsedNode);
        // Do not curve more than this node allows:
        if (maxCurve[id] < curve && !(maxCurve[id] >= Float.POSITIVE_INFINITY)) {
            curve = maxCurve[id];
        }
        drawLinesCurrentNode(collapsedNode, curve, paths);
    }

    /**
     * Handle the case where the rounding circle is moved vertically so that it
     * touches the child. Draws the connection and returns the new circle center y.
     *
     * @param gp The GeneralPath for drawing.
     * @param ballCenterX The x coordinate of the circle center.
     * @param ballCenterY The y coordinate of the circle center.
     * @param curve The radius of the circle.
     * @param id The ID of the parent node.
     * @param cid The ID of the child node.
     * @return The new ballCenterY.
     */
    private float doChildSwallowed(GeneralPath gp, float ballCenterX, float ballCenterY, float curve, int id, int cid) {
        // Solves (ballCenterX - childX)^2 + (y - childY)^2 = curve^2 for y. This places the centre
        // at the height where the circle touches the child. The root on the parent's side is kept.
        float a = 1; // We have y^2 + b*y + c = 0.
        float b = (-2) * nodeY[cid];
        float c = -curve * curve + (ballCenterX - nodeX[cid]) * (ballCenterX - nodeX[cid]) + nodeY[cid] * nodeY[cid];
        float d = b * b - 4 * a * c; // If this is negative, no curve - draw a line!
        float y1 = (float) ((-b + Math.sqrt(d)) / (2 * a));
        float y2 = (float) ((-b - Math.sqrt(d)) / (2 * a));
        ballCenterY = (nodeY[cid] > nodeY[id]) ? Math.min(y1, y2) : Math.max(y1, y2);
        boolean nodeSwallowed = ((ballCenterY - nodeY[id]) * (nodeY[cid] - nodeY[id]) < 0);
        // If the moved circle now contains the node, nothing is drawn here. drawToNode then takes
        // the case where both points are swallowed.
        if (!nodeSwallowed) {
            gp.moveTo(nodeX[id], nodeY[id]);
            gp.lineTo(nodeX[id], ballCenterY);
            double cos = Math.min(1, Math.max(-1, (nodeX[cid] - ballCenterX) / curve));
            double fAngle = Math.acos(cos);
            boolean couldArc;
            if (nodeY[id] < nodeY[cid]) {
                couldArc = approximateArc(gp, fAngle, Math.PI, curve, ballCenterX, ballCenterY);
            } else {
                // Mirror the arc when the child is above the node.
                couldArc = approximateArc(gp, Math.PI, (3 * Math.PI / 2 - (fAngle - Math.PI / 2)), curve, ballCenterX, ballCenterY);
            }
            if (!couldArc) {
                gp.lineTo(nodeX[cid], nodeY[cid]);
            }
        }

        return ballCenterY;

    }

    /**
     * Handle the case where the rounding circle is moved horizontally so that it
     * touches the parent node. Draws the connection and returns the new circle center x.
     *
     * @param gp The GeneralPath for drawing.
     *
     * @param ballCenterX The x coordinate of the center of the circle we use for
     * rounding off connections.
     *
     * @param ballCenterY The y coordinate of the center of the circle
     * we use for rounding off connections.
     *
     * @param curve The radius of the circle.
     *
     * @param id The ID of the parent node.
     *
     * @param cid The ID of the child node.
     *
     * @return
     * The new ballCenterX.
     */
    private float doNodeSwallowed(GeneralPath gp, float ballCenterX, float ballCenterY, float curve, int id, int cid) {
        // Solves (x - nodeX)^2 + (ballCenterY - nodeY)^2 = curve^2 for x. Only the larger root is
        // used, so the centre stays to the right of the node.
        float a = 1; // We have x^2 + b*x + c = 0.
        float b = (-2) * nodeX[id];
        float c = -curve * curve + (ballCenterY - nodeY[id]) * (ballCenterY - nodeY[id]) + nodeX[id] * nodeX[id];
        float d = b * b - 4 * a * c; // If this is negative, no curve - draw a line!
        float x1 = (float) ((-b + Math.sqrt(d)) / (2 * a));
        ballCenterX = x1;
        boolean childSwallowed = ballCenterX >= nodeX[cid];
        // If the moved circle now contains the child, nothing is drawn here. drawToNode then takes
        // the case where both points are swallowed.
        if (!childSwallowed) {
            gp.moveTo(nodeX[cid], nodeY[cid]);
            gp.lineTo(ballCenterX, nodeY[cid]);
            double cos = Math.min(1, Math.max(-1, (nodeX[id] - ballCenterX) / curve));
            double lAngle = Math.acos(cos);
            boolean couldArc;
            if (nodeY[id] < nodeY[cid]) {
                couldArc = approximateArc(gp, Math.PI / 2, lAngle, curve, ballCenterX, ballCenterY);
            } else {
                // Mirror the arc when the child is above the node.
                couldArc = approximateArc(gp, 3 * Math.PI / 2 - (lAngle - Math.PI / 2), 3 * Math.PI / 2, curve, ballCenterX, ballCenterY);
            }
            if (!couldArc) {
                gp.lineTo(nodeX[cid], nodeY[cid]);
            }
        }
        return ballCenterX;
    }

    protected double rotateX(double x, double y, double angle) {
        return x * (((double) Math.cos(angle))) - y * ((double) Math.sin(angle));
    }

    protected double rotateY(double x, double y, double angle) {
        return x * ((double) Math.sin(angle)) + y * ((double) Math.cos(angle));
    }

    /**
     * Draw an approximation of a circle segment from fAngle to lAngle,
     * using eight cubic Bezier pieces.
     * The returned boolean tells whether it could be drawn or not. It fails
     * if the end points of a piece are very close to each other.
     *
     * @param p The path to draw on.
     *
     * @param fAngle The starting angle.
     *
     * @param lAngle The ending angle.
     *
     * @param radius The circle radius.
     *
     * @param centerX The center x coordinate to use.
     *
     * @param centerY The center y coordinate to use.
     *
     * @return True iff the action should be considered a success.
     */
    protected boolean approximateArc(GeneralPath p, double fAngle, double lAngle, double radius, float centerX, float centerY) {
        // Builds the arc from eight cubic pieces, each spanning theta = (lAngle - fAngle) / 8. A
        // quarter turn gives pi/16 per piece. Each piece is first built centred on angle 0: its
        // end points are (cos phi, ±sin phi), and its control points are ((4 - cos phi) / 3, ±(1 -
        // cos phi)(3 - cos phi) / (3 sin phi)). It is then scaled by radius and rotated into
        // place.
        double diffAngle = lAngle - fAngle;
        int pieces = 8;
        double theta = diffAngle / pieces;
        double phi = theta / -2.0;

        // End points and control points of a piece centered around angle 0:
        double ax = Math.cos(phi), ay = Math.sin(phi);
        double bx = ax, by = -ay;
        double axp = (4.0 - ax) / 3.0,
               ayp = ((1.0 - ax) * (3.0 - ax)) / (3.0 * ay);
        double bxp = axp, byp = -ayp;

        ax *= radius;
        ay *= radius;
        bx *= radius;
        by *= radius;

        axp *= radius;
        ayp *= radius;
        bxp *= radius;
        byp *= radius;

        for (int i = 0; i < pieces; i++) {
            // Rotate the piece into place:
            double rotateBy = fAngle - phi + theta * i;
            float rax = ((float) rotateX(ax, ay, rotateBy)) + centerX;
            float ray = ((float) rotateY(ax, ay, rotateBy)) + centerY;
            float rbx = ((float) rotateX(bx, by, rotateBy)) + centerX;
            float rby = ((float) rotateY(bx, by, rotateBy)) + centerY;
            float raxp = ((float) rotateX(axp, ayp, rotateBy)) + centerX;
            float rayp = ((float) rotateY(axp, ayp, rotateBy)) + centerY;
            float rbxp = ((float) rotateX(bxp, byp, rotateBy)) + centerX;
            float rbyp = ((float) rotateY(bxp, byp, rotateBy)) + centerY;
            // A zero sweep makes ay zero, so the control points divide by zero. The end points
            // coincide, though, so this test returns false before any piece is added.
            if (Math.abs(rax - rbx) < 0.01 && Math.abs(ray - rby) < 0.01) {
                return false;
            }
            // Every piece starts its own subpath with moveTo. The arc is therefore a run of
            // separate subpaths rather than one continuous one.
            p.moveTo(rax, ray);
            p.curveTo(raxp, rayp, rbxp, rbyp, rbx, rby);
        }
        return true;
    }

    @Override
    /** {@inheritDoc }. */
    public boolean mayDrawLabel(PhyloNode node, boolean aligned, boolean showInternals, boolean showLeaves) {
        // Ids beyond the array are never allowed.
        boolean[] mayDrawNodeIds = mayDraw[aligned ? 1 : 0][showInternals ? 1 : 0][showLeaves ? 1 : 0];
        return node.getId() < mayDrawNodeIds.length
                               ? mayDrawNodeIds[node.getId()]
                               : false;
    }

    @Override
    /** {@inheritDoc }. */
    public double getFitScale(double width, double height, boolean aligned) {
        // Fixed-size parts are capped at half the available space. A scale is then found even when
        // labels are huge. Width 800, unscalable 200 and scalable 30 give 20.
        double subUnscalableWidth = Math.min(width / 2, aligned ? alignedUnscalableWidth : unscalableWidth);
        double subUnscalableHeight = Math.min(height / 2, unscalableHeight);
        double largestScale = Double.POSITIVE_INFINITY;
        if (scalableWidth > 0) {
            largestScale = Math.min(largestScale, (width
                                                   - subUnscalableWidth)
                                                  / scalableWidth);
        }
        if (scalableHeight > 0) {
            largestScale = Math.min(largestScale, (height
                                                   - subUnscalableHeight)
                                                  / scalableHeight);
        }
        // With zero extents in both directions, there is nothing to fit and 1 is returned.
        if (largestScale >= Double.POSITIVE_INFINITY) {
            return 1.0;
        }
        return largestScale;
    }

    @Override
    /** {@inheritDoc }. */
    public double getBoundsMinX(boolean aligned) {
        return boundsMinX;
    }

    @Override
    /** {@inheritDoc }. */
    public double getBoundsMaxX(boolean aligned) {
        return aligned ? alignedBoundsMaxX : boundsMaxX;
    }

    @Override
    /** {@inheritDoc }. */
    public double getBoundsMinY(boolean aligned) {
        return boundsMinY;
    }

    @Override
    /** {@inheritDoc }. */
    public double getBoundsMaxY(boolean aligned) {
        return boundsMaxY;
    }

    @Override
    /** {@inheritDoc }. */
    public boolean canLockWidth() {
        return true;
    }

    @Override
    /** {@inheritDoc }. */
    public boolean canLimitHeight() {
        return true;
    }

    @Override
    /** {@inheritDoc }. */
    public TreeLayoutStrategy getUncollapsedLayout() {
        return uncollapsedStrategy;
    }

    @Override
    /** {@inheritDoc }. */
    public double getBranchLength(PhyloNode node) {
        return scaleX * getBranchLengthWithAdd(node);
    }

    @Override
    /** {@inheritDoc }. */
    public float getMaxNodeScalingFactor(boolean showLeaves, boolean showInternals) {
        return (float) maxNodeScaling[showLeaves ? 1 : 0][showInternals ? 1 : 0];
    }

    @Override
    /** {@inheritDoc }. */
    public Shape getMetadataLayerBackground(PhyloNode realNode, float layerOffset, float layerDepth) {
        // One row tall, centred on the node, and shifted like the node's aligned label.
        int id = realNode.getId();
        double offset = getNameOffset(realNode);
        return new Rectangle2D.Double(
                nodeX[id] + offset + layerOffset,
                nodeY[id] - widthDiff / 2,
                layerDepth,
                widthDiff);
    }

    @Override
    public void drawMetadataLayerHeader(Graphics2D g2d, List<GlyphVector> glyphList, int layerNum, double addOffset) {
        // Each layer header is drawn at 45 degrees from the centre of its layer, one row above the
        // top. Glyph vectors are drawn one after another by advancing their logical width. The
        // transform is restored afterwards.
        AffineTransform t = g2d.getTransform();
        double x = getMinX();
        x += metaLabelOffsets[layerNum] + addOffset;
        x += metaLabelDepths[layerNum] / 2;
        g2d.translate(x, -widthDiff);
        g2d.rotate(-Math.PI / 4);
        g2d.setColor(Color.BLACK);
        for (GlyphVector v : glyphList) {
            editor.updateTreeBoundingBox(g2d.getTransform().createTransformedShape(v.getOutline()).getBounds());
            g2d.drawGlyphVector(v, 0, 0);
            g2d.translate(v.getLogicalBounds().getMaxX(), 0);
        }
        g2d.setTransform(t);
    }

    /**
     * Make sure that the subtree labels are nicely aligned in depth. We do this
     * by finding the largest x coordinate of labels of layer 1, then increasing
     * all layer 2 labels (and their parent lines...) by that much, etc.
     *
     * This is done iteratively so that we have the box added to each step,
     * ensuring that even if the childrens' labels are far from their lines,
     * everything gets covered...
     *
     */
    private void alignLayersOfSubtreeTexts(ArrayList<GeneralPath> lines, ArrayList<Double> rotations,
            ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes, ArrayList<Integer> layer,
            Map<PhyloNode, Double> labelLengths, double labelHeights, boolean rotated) {
        // Layer 1 holds the labels nearest the leaves. Its line x is recovered from the label
        // start minus three displacements. Each layer's lines move to two displacements past the
        // previous layer's deepest extent, and their label starts move by the same dX.
        if (layer.size() == 0) {
            return;
        }
        int maxLayer = 0;
        double maxDepthPrevLayer = 0;
        for (int i = 0; i < layer.size(); i++) {
            maxLayer = Math.max(maxLayer, layer.get(i));
            if (layer.get(i) == 1) {
                maxDepthPrevLayer = Math.max(maxDepthPrevLayer, labelBegin.get(i).getX() - 3
                                             * nodeLabelDisplacement);
            }
        }
        double maxDepthThisLayer = 0;
        for (int i = 1; i <= maxLayer; i++) {
            for (int j = 0; j < layer.size(); j++) {
                if (layer.get(j) == i) {
                    // Easy: Translate the line and translate the label begin.
                    // We only move along x.
                    GeneralPath oldPath = lines.get(j);
                    AffineTransform move = new AffineTransform();
                    double dX = maxDepthPrevLayer + 2
                                * nodeLabelDisplacement
                                - oldPath.getBounds2D().getMinX();

                    move.translate(dX, 0);
                    oldPath.transform(move);
                    // Replace the label begin with the translated one:
                    Point2D begin = labelBegin.remove(j);
                    labelBegin.add(j, new Point2D.Double(begin.getX() + dX, begin.getY()));
                    maxDepthThisLayer = Math.max(maxDepthThisLayer, maxDepthPrevLayer
                                                 + 3 * nodeLabelDisplacement
                                                 + (rotated ? labelHeights : labelLengths.get(nodes.get(j))));
                }
            }
            maxDepthPrevLayer = maxDepthThisLayer;
        }
    }

    /**
     * layers counts nested labelled subtrees below. ret merges a finished child's depth, y range
     * and layer count.
     */
    final class CollectSubtreeTextsStackFrame {

        final PhyloNode colRoot;
        final int realNodeId;
        final PhyloNode realNode;
        int layers = 0;
        double depth = 0;
        double maxY = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        Iterator<PhyloNode> childIt;


        CollectSubtreeTextsStackFrame(PhyloNode colRoot) {
            this.colRoot = colRoot;
            this.realNodeId = getRealNodeId(colRoot);
            this.realNode = tree.getNode(realNodeId);
            this.childIt = colRoot.getChildIterator();
        }

        void ret(double depth, double maxY, double minY, int layers) {
            this.depth = Math.max(depth, this.depth);
            this.maxY = Math.max(maxY, this.maxY);
            this.minY = Math.min(minY, this.minY);
            this.layers = Math.max(layers, this.layers);
        }
    }

    private double collectSubtreeTexts(
            PhyloNode colRoot,
            ArrayList<GeneralPath> lines,
            ArrayList<Double> rotations,
            ArrayList<Point2D> labelBegin,
            ArrayList<PhyloNode> nodes,
            ArrayList<Integer> layer,
            Map<PhyloNode, Double> labelLengths,
            double labelHeights,
            boolean aligned,
            boolean rotated,
            boolean leafLabelsAreShown) {
        Deque<TreeLayoutStrategyStandard.CollectSubtreeTextsStackFrame> stack = new ArrayDeque<TreeLayoutStrategyStandard.CollectSubtreeTextsStackFrame>();
        stack.addFirst(new CollectSubtreeTextsStackFrame(colRoot));
        TreeLayoutStrategyStandard.CollectSubtreeTextsStackFrame state = null;
        while (!stack.isEmpty()) {
            state = stack.peek();
            if (state.childIt.hasNext()) {
                stack.addFirst(new CollectSubtreeTextsStackFrame(state.childIt.next()));
                continue;
            }
            if (state.colRoot.isLeaf()) {
                // The width of the leaf label is only included if leaf labels are shown.
                if (leafLabelsAreShown) {
                    // A leaf's depth is the end of its label, then the aligned offset, then any
                    // metadata layers, each followed by a label displacement.
                    state.depth = nodeX[state.realNodeId] + nameWidths[state.realNodeId] + nodeLabelDisplacement;
                } else {
                    state.depth = nodeX[state.realNodeId] + nodeLabelDisplacement;
                }
                if (aligned) {
                    state.depth += getNameOffset(state.realNode);
                }
                if (metaLabelOffsets.length > 0) {
                    state.depth += metaLabelOffsets[metaLabelOffsets.length - 1]
                            + metaLabelDepths[metaLabelDepths.length - 1]
                            + nodeLabelDisplacement;
                }
                state.maxY = nodeY[state.realNodeId];
                state.minY = nodeY[state.realNodeId];
            }
            // Nodes without a label size pass their extents upward unchanged.
            Double labelLength = labelLengths.get(state.realNode);
            if (labelLength == null) {
                stack.pop();
                if (!stack.isEmpty()) {
                    stack.peek().ret(state.depth, state.maxY, state.minY, state.layers);
                }
                continue; // No action here
            }
            GeneralPath line = new GeneralPath();
            // A labelled node sits one layer outside its deepest labelled descendant.
            layer.add(++state.layers);
            state.depth += 2 * nodeLabelDisplacement;
            // Draw the line
            line.moveTo(state.depth, state.maxY + widthDiff / 3);
            line.lineTo(state.depth, state.minY - widthDiff / 3);
            lines.add(line);
            rotations.add(0.0);
            // The label begins one displacement after the line:
            state.depth += nodeLabelDisplacement;
            labelBegin.add(new Point2D.Double(state.depth, (state.maxY + state.minY) / 2));
            nodes.add(state.realNode);
            // Rotated labels take their height along x, and unrotated labels take their length.
            state.depth += rotated ? labelHeights : labelLength;
            stack.pop();
            if (!stack.isEmpty()) {
                stack.peek().ret(state.depth, state.maxY, state.minY, state.layers);
            }
        }
        // The last frame popped is the root, so this is the total depth.
        return state.depth;
    }

    @Override
    /** {@inheritDoc }. */
    public void collectSubtreeTexts(ArrayList<GeneralPath> lines,
            ArrayList<Double> rotations,
            ArrayList<Point2D> labelBegin,
            ArrayList<PhyloNode> nodes,
            ArrayList<Double> arcs,
            Map<PhyloNode, Double> labelLengths,
            double labelHeights,
            boolean aligned,
            boolean rotated,
            boolean leafLabelsAreShown) {
        ArrayList<Integer> layer = new ArrayList<Integer>();
        collectSubtreeTexts(
                collapsedTree.getRoot(),
                lines,
                rotations,
                labelBegin,
                nodes,
                layer,
                labelLengths,
                labelHeights,
                aligned,
                rotated,
                leafLabelsAreShown);
        // One -1 entry per line keeps arcs parallel to lines.
        for (int i = 0; i < lines.size(); i++) {
            arcs.add(-1.0);
        }
        if (aligned) {
            alignLayersOfSubtreeTexts(lines, rotations, labelBegin, nodes, layer, labelLengths, labelHeights, rotated);
        }
    }
}
