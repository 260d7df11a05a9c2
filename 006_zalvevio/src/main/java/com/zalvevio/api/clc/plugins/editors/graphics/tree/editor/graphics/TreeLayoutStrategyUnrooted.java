package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.ConvexHull;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.RectangleDecomposition;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util.RotatedRectangle;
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
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A strategy for laying out unrooted trees.
 */
public class TreeLayoutStrategyUnrooted implements TreeLayoutStrategy {
    protected TreeEditorIF editor;
    /**
     * The uncollapsed tree.
     */
    protected PhyloTree tree;
    /**
     * The collapsed version of the tree.
     */
    protected PhyloTree collapsedTree;
    /**
     * An array that contains x-coordinates for each of the nodes in the tree.
     */
    protected float[] nodeX;
    /**
     * An array that contains y-coordinates for each of the nodes in the tree.
     */
    protected float[] nodeY;
    /**
     * An array that contains x-coordinates for each of the real (i.e. uncollapsed) nodes in the tree.
     */
    protected float[] uncollapsedNodeX;
    /**
     * An array that contains y-coordinates for each of the real (i.e. uncollapsed) nodes in the tree.
     */
    protected float[] uncollapsedNodeY;
    /**
     * Positions are in scaled units. scalableWidth and scalableHeight are unscaled extents, and
     * the unscalable sizes are fixed pixel additions.
     */
    protected double scaleX, nameWidths[], nameHeights, scalableWidth, scalableHeight, unscalableWidth, unscalableHeight, boundsMinX, boundsMaxX, boundsMinY, boundsMaxY, alignedBoundsMinX, alignedBoundsMaxX, alignedBoundsMinY, alignedBoundsMaxY, nodeLabelDisplacement;
    /**
     * Indexed [aligned][showInternals][showLeaves][real node id].
     */
    protected boolean mayDraw[][][][];
    protected Shape backgrounds[][];
    protected TreeLayoutStrategy uncollapsedStrategy;
    protected double[][] maxNodeScaling;
    /**
     * The arrays from here down contain layout information for each node:
     * <ul>
     * <li><code>labelAngle</code>: Label angle of the node
     * <li><code>alignedAngle</code>: Label angle of the node if aligned
     * <li><code>alignedFromAngle</code>: Starting angle for alignment lines
     * <li><code>alignedToAngle</code>: Ending angle for alignment lines
     * <li><code>subtreeFromAngle</code>: Starting angle for subtree label (polar coordinates)
     * <li><code>subtreeToAngle</code>: Ending angle for subtree label (polar coordinates)
     * <li><code>leaves</code>: Mapping from leaf numbers (starting from 0) to node ids
     * <li><code>leavesInv</code>: Mapping from node ids to leaf numbers for leaves
     * </ul>
     */
    protected double[] labelAngle, alignedAngle, alignedFromAngle, alignedToAngle, subtreeFromAngle, subtreeToAngle;
    /**
     * leaves lists real ids in angular order, and leavesInv maps a leaf id back to its number.
     */
    protected int[] leaves, leavesInv;
    protected Map<PhyloNode, Shape> subtreeBackgrounds = new HashMap<PhyloNode, Shape>();
    private
    double maxCenterDist, addLineLength;
    private class WrapSorter implements Comparator<Point2D> {
        private double angle;
        private Point2D o;
        /**
         * The reference angle is brought into [0, 2π]. Points are then ordered by how far
         * counterclockwise they lie from it.
         */
        public WrapSorter(Point2D origin, double angle) {
            this.o = origin;
            while (angle < 0)
                angle += 2*Math.PI;
            while (angle > 2*Math.PI)
                angle -= 2*Math.PI;
            this.angle = angle;
        }
        public int compare(Point2D first, Point2D second) {
            // The origin always sorts first, so a wrapped outline starts at the node itself.
            if (first.equals(o)) {
                if (second.equals(o))
                    return 0;
                return -1;
            }
            if (second.equals(o))
                return 1;
            
            double firstAngle = getAdjustedAngle(first);
            double secondAngle = getAdjustedAngle(second);

            // On equal angles the nearer point sorts after the farther one.
            if (firstAngle - secondAngle == 0) {
                if (distSquared(o, first) < distSquared(o, second))
                    return 1;
                return -1;
            } else
                return (firstAngle < secondAngle) ? -1 : 1;
        }
        private double getAdjustedAngle(Point2D p) {
            double angle = getAngle(p.getX()-o.getX(), p.getY()-o.getY());
            // Yields an offset in [0, 2π) measured from the reference direction.
            while (angle < this.angle)
                angle += 2*Math.PI;
            return angle - this.angle;
        }
    }
    private RectangleDecomposition rUnaligned, rAligned;
    /**
     * Each placed label rectangle maps to the real node id that owns it.
     */
    private HashMap<Rectangle2D.Float,Integer> unRectMap, alRectMap;
    private int highlightedId;
    protected TreeLayoutStrategyUnrooted(boolean uncollapsed) {
        // Only the outer strategy owns a nested one. The nested one is built with uncollapsed =
        // true and gets none, which ends the recursion.
        this.uncollapsedStrategy = uncollapsed ? null : new TreeLayoutStrategyUnrooted(true);
    }

    /**
     * Get the branch length of a given node. When a constant amount is added to the branch lengths, the computation is
     * altered to get the maximum of the supplied amount and the branch length.
     *
     * @param node						Node to get the branch length for
     * @return							Branch length
     */
    private double getBranchLengthWithAdd(PhyloNode node) {
        // addLineLength is a floor for every branch. Example: 0.1 with a branch of 0.03 gives 0.1.
        return Math.max(addLineLength, node.getBranchLength());
    }
    /**
     * Get a new instance of this strategy.
     *
     * @return							A new instance of this strategy
     */
    public static TreeLayoutStrategyUnrooted getInstance() {
        return new TreeLayoutStrategyUnrooted(false);
    }
    /**
     * Count the leaves in the subtree of a node.
     *
     * @param node						The node to assume as the root
     * @param leafNumber				Leaves counted so far
     * @return							Number of leaves in the subtree + leafNumber
     */
    protected int countNumLeaves(PhyloNode node, int leafNumber) {
        // Accumulator style: call with 0 for a plain count.
        if (node.isLeaf())
            return leafNumber+1;
        for (Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();) {
            leafNumber = countNumLeaves(it.next(), leafNumber);
        }
        return leafNumber;
    }
    /**
     * Recompute the layout for the given node and edge properties. The root node is placed at coordinates (0,0) and
     * the coordinates are multiplied by the given x scale.
     * 
     * @param editor				The calling {@link TreeEditorIF} object
     * @param tree					The tree for which layout should be recomputed
     * @param collapsedTree			Collapsed version of the tree
     * @param x						x-coordinates of each node, indexed by the node's id field
     * @param y						y-coordinates of each node, indexed by the node's id field
     * @param scaleX				The factor by which the coordinates should be scaled
     * @param scaleY				NOT used
     * @param nameWidths			Lengths of the node labels
     * @param nameHeights			Height of node labels
     * @param nodeLabelDisplacement	Minimum displacement from tree element to a node label for that node
     * @param addLineLength			Amount added to the line length of nodes
     * @param highlightId			Id of the highlighted node, if any (default value is -1)
     * @param metaLabelHeight		Height of the metadata labels
     * @param metaLabelWidths		Width of the metadata labels
     * @param metaLabelDepths		Depths of each of the metadata layers
     * @param metaLabelOffsets		Offset of the metadata layers
     * @param subtreeLabelSizes		Sizes of subtree labels (lengths)
     */
    public void recompute(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree, float[] x,
            float[] y, double scaleX, double scaleY, double[] nameWidths, double nameHeights,
            double nodeLabelDisplacement, double addLineLength, int highlightId, double metaLabelHeight,
            double[] metaLabelWidths, double[] metaLabelDepths, double[] metaLabelOffsets,
            Map<PhyloNode, Double> subtreeLabelSizes) {
        setFields(editor, tree, collapsedTree, x, y, scaleX, scaleY, nameWidths, nameHeights,
                nodeLabelDisplacement, addLineLength, highlightId, metaLabelHeight, metaLabelWidths,
                metaLabelDepths, metaLabelOffsets, subtreeLabelSizes);
        // The nested strategy lays out the full tree into uncollapsedNodeX and uncollapsedNodeY.
        // setFields has just reallocated these arrays, so this must follow it.
        if (uncollapsedStrategy != null)
            uncollapsedStrategy.recompute(editor, tree, tree, uncollapsedNodeX, uncollapsedNodeY, scaleX, scaleY,
                    nameWidths, nameHeights, nodeLabelDisplacement, addLineLength, highlightId, metaLabelHeight,
                    metaLabelWidths, metaLabelDepths, metaLabelOffsets, subtreeLabelSizes);
        // Order matters. computeBounds needs the positions. Overlap detection and node scaling
        // build decompositions over boundsMinY..boundsMaxY. Node scaling then calls computeBounds
        // again with its result. Cached subtree backgrounds describe the old positions, so they
        // are dropped.
        layoutNodes();
        computeBounds();
        prepareLabelOverlapDetection();
        computeMaxNodeScalingFactor();
        prepareBackgrounds();
        this.subtreeBackgrounds.clear();
    }
    /**
     * Distance of the farthest collapsed-tree node from the root at the origin, in scaled units.
     * It is the radius of the aligned label circle.
     */
    protected void computeMaxCenterDistance() {
        double maxDist = 0.0;
        for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot());it.hasNext();) {
            PhyloNode n = it.next();
            int realId = getRealNodeId(n);
            maxDist = Math.max(maxDist, dist(
                    new Point2D.Double(0,0),
                    new Point2D.Double(nodeX[realId], nodeY[realId])));
        }
        maxCenterDist = maxDist;
    }
    /**
     * Get the angle described by the (dx, dy) vector.
     *
     * @param dx						x component of the vector
     * @param dy						y component of the vector
     * @return							Angle described by the vector
     */
    protected double getAngle(double dx, double dy) {
        if (dx == 0 && dy == 0)
            return 0;
        double length = Math.sqrt(dx*dx + dy*dy);
        dx /= length;
        // Rounding can push dx slightly outside [-1, 1], where acos would return NaN. The zero
        // vector maps to angle 0. The result is always in [0, 2π).
        if (dx > 1)
            dx = 1;
        if (dx < -1)
            dx = -1;
        double angle = Math.acos(dx);
        if (dy < 0)
            angle = 2*Math.PI - angle;
        return angle;
    }
    protected void computeMaxNodeScalingFactor() {
        // Largest scale in [1, 10] at which no two node markers overlap. A marker is a square of
        // side 6*scale + 1 around the node, e.g. 34 at scale 5.5. The search stops within 0.001,
        // and if nothing fits, 1 is stored. The entry for neither kind shown stays -1.
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                if (showLeaves != 0 || showInternals != 0) {
                    // Binary search on nodeScaling
                    double min, max, mid;
                    max = 10.;
                    min = 1.;
                    do {
                        mid = (max + min)/2;
                        RectangleDecomposition boundingBoxes = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
                        boolean ok = true;
                        for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot());it.hasNext();) {
                            PhyloNode n = it.next();
                            int i = getRealNodeId(n);
                            if (n.isLeaf() || showInternals == 1)
                                if (!n.isLeaf() || showLeaves == 1) {
                                    Rectangle2D.Float r = new Rectangle2D.Float(
                                            (float) (nodeX[i] - 3 * mid - 0.5),
                                            (float) (nodeY[i] - 3 * mid - 0.5),
                                            (float) (6 * mid + 1), (float) (6 * mid + 1));
                                    Rectangle2D.Float s = boundingBoxes.intersects(r);
                                    if (s != null) {
                                        ok = false;
                                        break;
                                    } else
                                        boundingBoxes.add(r);
                                }
                        }
                        if (ok)
                            min = mid;
                        else
                            max = mid;
                    } while (max - min > 0.001);
                    maxNodeScaling[showLeaves][showInternals] = min;
                }
            }
        }
        // computeBounds reads maxNodeScaling[1][0], so the bounds are recomputed once that value
        // is known.
        computeBounds();
    }
    /**
     * Both rectangles are built, but only the requested one is returned. The aligned one starts at
     * the outer circle and moves past the metadata layers.
     */
    protected RotatedRectangle getRectangle(int i, boolean aligned) {
        PhyloNode n = tree.getNode(i);
        double dX = 3.75 / 2;
        double dY = -nameHeights/2 - 0.1;
        float nameMinX = (float) (nodeX[i] + rotateX(dX, dY, getRotation(n)));
        float nameMinY = (float) (nodeY[i] + rotateY(dX, dY, getRotation(n)));
        RotatedRectangle riUn = RotatedRectangle.getRotatedRectangle(
                nameMinX,
                nameMinY,
                nameWidths[i] + 3.75 * 1.5, nameHeights + 0.2, getLabelRotation(n, aligned));
        dX += getNameOffset(n);
        nameMinX = (float) (nodeX[i] + rotateX(dX, dY, getRotation(n)));
        nameMinY = (float) (nodeY[i] + rotateY(dX, dY, getRotation(n)));
        if (aligned) {
            nameMinX += getXInAngle(getLabelRotation(n, true), metaDepth);
            nameMinY += getYInAngle(getLabelRotation(n, true), metaDepth);
        }
        RotatedRectangle riAl = RotatedRectangle.getRotatedRectangle(
                nameMinX,
                nameMinY,
                nameWidths[i] + 3.75 * 1.5, nameHeights + 0.2, getLabelRotation(n, aligned));
        return aligned ? riAl : riUn;
    }
    /**
     * Greedy placement: the first label in depth-first order that fits keeps its place and later
     * overlapping labels are hidden. mayDraw is indexed [aligned][showInternals][showLeaves][real
     * node id].
     */
    protected void prepareLabelOverlapForNode(int realNodeId, int showInternals, int showLeaves) {
        PhyloNode realNode = tree.getNode(realNodeId);
        if (showInternals == 0 && !realNode.isLeaf())
            return;
        if (showLeaves == 0 && realNode.isLeaf())
            return;
        // Leaves never compete again in the pass that shows internals. They keep the decision from
        // the leaves-only pass, and their rectangles stay in the decomposition, so internal labels
        // must avoid them.
        if (showInternals == 1 && realNode.isLeaf()) {
            mayDraw[0][1][showLeaves][realNodeId] = mayDraw[0][0][showLeaves][realNodeId];
            mayDraw[1][1][showLeaves][realNodeId] = mayDraw[1][0][showLeaves][realNodeId];
            return;
        }
        // Nodes without a name width are never marked drawable. They also never block other
        // labels.
        if (nameWidths[realNodeId] > 0) {
            Rectangle2D.Float riUn = getRectangle(realNodeId, false);
            Rectangle2D.Float riAl = getRectangle(realNodeId, true);
            Rectangle2D.Float intersectsWith = rUnaligned.intersects(riUn);
            if (intersectsWith != null)
                mayDraw[0][showInternals][showLeaves][realNodeId] = false;
            else {
                this.mayDraw[0][showInternals][showLeaves][realNodeId] = true;
                rUnaligned.add(riUn);
                unRectMap.put(riUn, realNodeId);
            }
            intersectsWith = rAligned.intersects(riAl);
            if (intersectsWith != null)
                mayDraw[1][showInternals][showLeaves][realNodeId] = false;
            else {
                this.mayDraw[1][showInternals][showLeaves][realNodeId] = true;
                rAligned.add(riAl);
                alRectMap.put(riAl, realNodeId);
            }
        }
    }
    protected void prepareLabelOverlapDetection() {
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            this.rUnaligned = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
            this.rAligned = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
            this.unRectMap = new HashMap<Rectangle2D.Float, Integer>();
            this.alRectMap = new HashMap<Rectangle2D.Float, Integer>();
            // The decompositions are shared by both showInternals passes on purpose: leaf labels
            // placed in pass 0 constrain internal labels in pass 1.
            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot());it.hasNext();) {
                    PhyloNode collapsedNode = it.next();
                    int realNodeId = getRealNodeId(collapsedNode);
                    prepareLabelOverlapForNode(realNodeId, showInternals, showLeaves);
                }
            }
            // The highlighted label is forced visible whenever its kind of node is shown. Every
            // other label that overlaps it is hidden, whatever the greedy pass decided.
            if (highlightedId >= 0 && nameWidths[highlightedId] > 0) {
                PhyloNode h = tree.getNode(highlightedId);
                for (int showInternals = 0; showInternals <= 1; showInternals++)
                    for (int aligned = 0; aligned <= 1; aligned++)
                        mayDraw[aligned][showInternals][showLeaves][highlightedId] = h.isLeaf() ? showLeaves == 1 : showInternals == 1;
                for (int showInternals = 0; showInternals <= 1; showInternals++) {
                    for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot());it.hasNext();) {
                        PhyloNode collapsedNode = it.next();
                        int id = getRealNodeId(collapsedNode);
                        if (id == highlightedId) continue;
                        for (int aligned = 0; aligned <= 1; aligned++) {
                            if (mayDraw[aligned][showInternals][showLeaves][highlightedId]) {
                                Rectangle2D.Float h2 = this.getRectangle(highlightedId, aligned == 1);
                                Rectangle2D.Float o = this.getRectangle(id, aligned == 1);
                                if (h2.intersects(o))
                                    mayDraw[aligned][showInternals][showLeaves][id] = false;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Compute max bounds of tree and text.
     */
    protected void computeBounds() {
        // Scalable extents are in unscaled units, so they can be multiplied by any later scale.
        // The X minimum also takes in 0, the root's position.
        double minScalableX = Math.min(0, nodeX[0] / scaleX);
        double maxScalableX = nodeX[0] / scaleX;
        double minScalableY = nodeY[0] / scaleX;
        double maxScalableY = nodeY[0] / scaleX;
        for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot());it.hasNext();) {
            PhyloNode collapsedNode = it.next();
            int realNodeId = getRealNodeId(collapsedNode);
            minScalableX = Math.min(minScalableX, nodeX[realNodeId] / scaleX);
            maxScalableX = Math.max(maxScalableX, nodeX[realNodeId] / scaleX);
            minScalableY = Math.min(minScalableY, nodeY[realNodeId] / scaleX);
            maxScalableY = Math.max(maxScalableY, nodeY[realNodeId] / scaleX);
        }
        this.scalableWidth = maxScalableX - minScalableX;
        this.scalableHeight = maxScalableY - minScalableY;
        double longestName = nameWidths[0];
        for (int i = 1; i < nameWidths.length; i++)
            longestName = Math.max(longestName, nameWidths[i]);
        // -1 means node scaling is not computed yet, and the label displacement stands in.
        // Otherwise the marker half-size plus a margin is used, e.g. scale 2 gives 8.5.
        double nScale = maxNodeScaling[1][0] < 0 ? nodeLabelDisplacement : maxNodeScaling[1][0] * 3 + 2.5;
        unscalableHeight = 2 * longestName + 6 * nScale + 2 * metaDepth + (metaDepth > 0 ? 2 * nScale : 0);
        unscalableWidth = 2 * longestName + 6 * nScale + 2 * metaDepth + (metaDepth > 0 ? 2 * nScale : 0);
        
        ArrayList<GeneralPath> ps = new ArrayList<GeneralPath>();
        ArrayList<Double> rot = new ArrayList<Double>();
        ArrayList<Point2D> begins = new ArrayList<Point2D>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        ArrayList<Integer> layer = new ArrayList<Integer>();
        ArrayList<Double> arcs = new ArrayList<Double>();

        
        boolean rotated = editor.getNodeLayoutModel().getRotateSubtreeText();
        // The returned points cover every node, the label corners and the sampled subtree-label
        // arcs in scaled coordinates. They are never empty, since the root's position is always
        // included. The unaligned bounds are their box.
        List<Point2D> avoidPts = unalignedCollectSubtreeTexts(collapsedTree.getRoot(), ps, rot, begins, nodes, arcs, subtreeLabelSizes, metaLabelHeight, rotated, true);
        rot.clear();
        begins.clear();
        nodes.clear();
        layer.clear();
        arcs.clear();
        
        alignLayersOfSubtreeTexts(ps, rot, begins, nodes, arcs, layer, subtreeLabelSizes, metaLabelHeight, rotated);

        boundsMinX = Double.POSITIVE_INFINITY;
        boundsMaxX = Double.NEGATIVE_INFINITY;
        boundsMinY = Double.POSITIVE_INFINITY;
        boundsMaxY = Double.NEGATIVE_INFINITY;
        double maxDepth = 0;

        for (int i = 0; i < avoidPts.size(); i++) {
            Point2D p = avoidPts.get(i);
            boundsMinX = Math.min(boundsMinX, p.getX());
            boundsMaxX = Math.max(boundsMaxX, p.getX());
            boundsMinY = Math.min(boundsMinY, p.getY());
            boundsMaxY = Math.max(boundsMaxY, p.getY());
            
            maxDepth = Math.max(maxDepth, Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY()));
        }

        if (begins.size() > 0) {
			unscalableWidth = (maxDepth - Math.abs(minScalableX*scaleX)) + (maxDepth - maxScalableX*scaleX);
			unscalableHeight = (maxDepth - Math.abs(minScalableY*scaleX)) + (maxDepth - maxScalableY*scaleX);

			double maxAlignedDepth = 0.0;
			for (int i = 0; i < begins.size(); i++) {
				Point2D p = begins.get(i);
				double depth = Math.sqrt(p.getX()*p.getX() + p.getY()*p.getY()) + (rotated ? metaLabelHeight : subtreeLabelSizes.get(nodes.get(i)));
				maxAlignedDepth = Math.max(maxAlignedDepth, depth);
			}

			alignedBoundsMaxX = maxAlignedDepth;
			alignedBoundsMinX = -alignedBoundsMaxX;
			alignedBoundsMinY = alignedBoundsMinX;
			alignedBoundsMaxY = alignedBoundsMaxX;

			alignedUnscalableWidth = (maxAlignedDepth - maxCenterDist)*2.0;
        } else {
            // The aligned bounds form a square centred on the root. Its half side is the outer
            // label circle plus the longest name, marker space and the metadata layers.
            alignedBoundsMinX = -maxCenterDist - longestName - 3 * nScale -
            	(metaDepth + (metaDepth > 0 ? nScale : 0));
            alignedBoundsMaxX = -alignedBoundsMinX;
            alignedBoundsMinY = alignedBoundsMinX;
            alignedBoundsMaxY = alignedBoundsMaxX;
            alignedUnscalableWidth = (alignedBoundsMaxX - maxCenterDist)*2.0;
        }
    }
    protected void setFields(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree, float[] x,
            float[] y, double scaleX, double scaleY, double[] nameWidths, double nameHeights,
            double nodeLabelDisplacement, double addLineLength, int highlightedId, double metaLabelHeight,
            double[] metaLabelWidths, double[] metaLabelDepths, double[] metaLabelOffsets,
            Map<PhyloNode, Double> subtreeLabelSizes) {
        // Every per-node array is indexed by real node id, so its length must match the
        // uncollapsed tree. Otherwise an IllegalStateException is thrown.
        if (x.length != tree.getNodeCount() || y.length != tree.getNodeCount()
               || nameWidths.length != tree.getNodeCount())
            throw new IllegalStateException("xCoords, yCoords and nameWidths must have the same length as the amount of nodes in the uncollapsed tree.");
        this.editor = editor;
        this.tree = tree;
        this.metaLabelHeight = metaLabelHeight;
        this.metaLabelWidths = metaLabelWidths;
        this.metaLabelDepths = metaLabelDepths;
        this.metaLabelOffsets = metaLabelOffsets;
        this.subtreeLabelSizes = subtreeLabelSizes;
        metaDepth = 0;
        // metaDepth is the outer edge of the last metadata layer, measured from the aligned label
        // circle. It is 0 when there are no layers.
        if (metaLabelOffsets.length > 0)
            metaDepth = metaLabelOffsets[metaLabelOffsets.length-1] + metaLabelDepths[metaLabelDepths.length-1];
        this.collapsedTree = collapsedTree;
        this.highlightedId = highlightedId;
        this.nodeLabelDisplacement = nodeLabelDisplacement;
        this.addLineLength = addLineLength;
        nodeX = x;
        nodeY = y;
        this.scaleX = scaleX;
        // All per-node state is reallocated on every recompute. Nothing carries over from a
        // previous layout.
        mayDraw = new boolean[2][2][2][nodeX.length];
        backgrounds = new Shape[2][nodeX.length];
        this.nameWidths = nameWidths;
        this.nameHeights = nameHeights;
        uncollapsedNodeX = new float[x.length];
        uncollapsedNodeY = new float[y.length];
        maxNodeScaling = new double[2][2];
        // -1 marks "not computed yet". computeBounds checks for this.
        maxNodeScaling[0][0] = maxNodeScaling[0][1]
        		= maxNodeScaling[1][0] = maxNodeScaling[1][1] = -1;
        labelAngle = new double[x.length];
        alignedAngle = new double[x.length];
        alignedFromAngle = new double[x.length];
        alignedToAngle = new double[x.length];
        subtreeFromAngle = new double[x.length];
        subtreeToAngle = new double[x.length];
        leaves = new int[x.length];
        leavesInv = new int[x.length];
        leafNum = 0;
    }
    /**
     * Leaf count per real node id. The layout uses it as the angular weight.
     */
    private void collectSubtreeSizes(PhyloNode root, int[] subtreeSizes) {
        if (root.isLeaf()) {
            subtreeSizes[getRealNodeId(root)] = 1;
            return;
        }
        int thisSubtreeSize = 0;
        for (int i = 0; i < root.getChildCount(); i++) {
            collectSubtreeSizes(root.getChildAt(i), subtreeSizes);
            thisSubtreeSize += subtreeSizes[getRealNodeId(root.getChildAt(i))];
        }
        subtreeSizes[getRealNodeId(root)] = thisSubtreeSize;
    }
    /**
     * Includes the node's own branch. Subtract it to get the depth below the node.
     */
    private double getMaxDepth(PhyloNode root) {
        if (root.isLeaf())
            return getBranchLengthWithAdd(root);
        double d = 0.0;
        for (int i = 0; i < root.getChildCount(); i++) {
            d = Math.max(d, getMaxDepth(root.getChildAt(i)));
        }
        return d+getBranchLengthWithAdd(root);
    }
    private void layoutNodes() {
        int[] subtreeSizes = new int[nodeX.length];
        PhyloNode root = collapsedTree.getRoot();
        collectSubtreeSizes(root, subtreeSizes);
        double maxDepth = getMaxDepth(root);
        double maxGap = Math.PI;
        double minGap = 0;
        // Binary search for the smallest gap at the top of the circle that still fits every
        // metadata layer name along its arc. If names are hidden, every gap passes and the search
        // converges to zero. Each pass lays the tree out again from the root at the origin.
        while (maxGap - minGap > 0.00001) {
            double gap = (maxGap + minGap)/2;
            // A gap close to pi does not fit; fall back to no gap and end the search.
            if (gap > Math.PI - 0.001) {
                gap = 0;
                maxGap = 0;
                minGap = 0;
            }
            leafNum = 0;
            this.nodeX[getRealNodeId(root)] = this.nodeY[getRealNodeId(root)] = 0;
            // The layout runs in unscaled branch-length units and is multiplied by scaleX
            // afterwards. 2*maxDepth places the wedge edge points beyond every node of the tree.
            // The empty gap is centred on 3π/2, the direction where drawMetadataLayerHeader writes
            // the layer names.
            layoutSubtree(root, subtreeSizes, 3*Math.PI/2 + gap/2, 7*Math.PI/2 - gap/2, 2*maxDepth);
            for (int i = 0; i < nodeX.length; i++) {
                nodeX[i] *= scaleX;
                nodeY[i] *= scaleX;
            }
            // leavesInv is the inverse of leaves for leaf ids only. Entries for internal nodes
            // keep stale or zero values.
            for (int i = 0; i < leafNum; i++)
                leavesInv[leaves[i]] = i;
            computeMaxCenterDistance();
            // Usable arc angle for a header is the gap less one leaf's share of the circle.
            // Example: gap 0.5 rad with 20 leaves leaves 0.5 - 0.314 = 0.186 rad, so at radius 300
            // the header must be no wider than about 56.
            double angleForMeta = gap - 2*Math.PI/leafNum;
            boolean ok = true;
            if (editor.getMetadataLayoutModel().getShowLayerNames()) {
                for (int i = 0; i < metaLabelDepths.length; i++) {
	                double dist = maxCenterDist +
	                	metaLabelOffsets[i] + metaLabelDepths[i]/2.0 - metaLabelHeight/2.0;
	                double space = angleForMeta * dist;
	                if (space < metaLabelWidths[i]) {
	                    ok = false;
	                    break;
	                }
                }
            }
            if (ok) {
                maxGap = gap;
            } else
                minGap = gap;
        }
        // subtreeFromAngle, subtreeToAngle, labelAngle must be transformed to nonnegative
        for (int i = 0; i < subtreeFromAngle.length; i++) {
            subtreeFromAngle[i] = normalize(subtreeFromAngle[i]);
            subtreeToAngle[i] = normalize(subtreeToAngle[i]);
            if (subtreeToAngle[i] < subtreeFromAngle[i])
                subtreeToAngle[i] += 2*Math.PI;
            labelAngle[i] = normalize(labelAngle[i]);
        }
    }
    private double normalize(double r) {
        while (r < 0)
            r+=2*Math.PI;
        while (r >= 2*Math.PI)
            r-=2*Math.PI;
        return r;
    }
    private float getXInAngle(double angle, double length) {
        return (float) (Math.cos(angle) * length);
    }
    private float getYInAngle(double angle, double length) {
        return (float) (Math.sin(angle) * length);
    }
    private int leafNum;
    private void addLeaf(PhyloNode l) {
        leaves[leafNum++] = getRealNodeId(l);
    }
    /**
     * Equal-angle layout. Each child gets a slice of this node's wedge in proportion to its leaf
     * count, and sits on the slice bisector at its branch length. The child's own wedge is the
     * angle under which it sees the slice's two edge points at distance maxDepth. If angleBegin >
     * angleEnd the wedge wraps past 2π, so the end is lifted by 2π and the call is retried.
     */
    private void layoutSubtree(PhyloNode root, int[] subtreeSizes, double angleBegin, double angleEnd, double maxDepth) {
        if (angleBegin > angleEnd) {
            layoutSubtree(root, subtreeSizes, angleBegin, angleEnd+2*Math.PI, maxDepth);
            return;
        }
        int realId = getRealNodeId(root);

        if (root.isLeaf()) {
            // Leaves are numbered in visit order, which is their angular order around the root.
            // leaves and leavesInv rely on this to find a leaf's circular neighbours.
            addLeaf(root);
            subtreeFromAngle[realId] = (angleBegin + angleEnd)/2;
            subtreeToAngle[realId] = (angleBegin + angleEnd)/2;
        } else {
            subtreeFromAngle[getRealNodeId(root)] = angleBegin;
            subtreeToAngle[getRealNodeId(root)] = angleEnd;
            float rootX = nodeX[getRealNodeId(root)];
            float rootY = nodeY[getRealNodeId(root)];
            double[] ws = new double[root.getChildCount()];
            double sumSizes = 0;
            for (int i = 0; i < root.getChildCount(); i++) {
                PhyloNode child = root.getChildAt(i);
                sumSizes += (ws[i] = subtreeSizes[getRealNodeId(child)]);
            }
            for (int i = 0; i < ws.length; i++)
                ws[i]/=sumSizes;
            double totalAngle = angleEnd - angleBegin;
            double curBeginAngle = angleBegin;
            for (int i = 0; i < root.getChildCount(); i++) {
                PhyloNode child = root.getChildAt(i);
                double curEndAngle;
                // The last child's end is pinned to angleEnd, so rounding in the proportional
                // split can never leave a sliver of the wedge unassigned. Example: wedge [0, π]
                // with children of 1 and 3 leaves gives [0, π/4] and [π/4, π], and the first child
                // sits at π/8.
                if (i == root.getChildCount() - 1)
                    curEndAngle = angleEnd;
                else
                    curEndAngle = curBeginAngle+totalAngle*ws[i];
                while (curEndAngle < curBeginAngle)
                    curEndAngle += 2*Math.PI;
                double midAngle = (curEndAngle + curBeginAngle)/2;
                while (midAngle > 2*Math.PI)
                    midAngle -= 2*Math.PI;
                while (midAngle < 0)
                    midAngle += 2*Math.PI;
                this.labelAngle[getRealNodeId(child)] = midAngle;
                double bLength = getBranchLengthWithAdd(child);
                float dX = getXInAngle(midAngle, bLength);
                float dY = getYInAngle(midAngle, bLength);
                double cX = (nodeX[getRealNodeId(child)] = rootX + dX);
                double cY = (nodeY[getRealNodeId(child)] = rootY + dY);
                double lowerEPX = getXInAngle(curBeginAngle, maxDepth) + rootX;
                double lowerEPY = getYInAngle(curBeginAngle, maxDepth) + rootY;
                double upperEPX = getXInAngle(curEndAngle, maxDepth) + rootX;
                double upperEPY = getYInAngle(curEndAngle, maxDepth) + rootY;
                double vLowerX = lowerEPX - cX;
                double vLowerY = lowerEPY - cY;
                double lowerAngle = getAngle(vLowerX, vLowerY);
                double vUpperX = upperEPX - cX;
                double vUpperY = upperEPY - cY;
                double upperAngle = getAngle(vUpperX, vUpperY);
                // lowerAngle and upperAngle come from getAngle, so they lie in [0, 2π). When the
                // child's wedge crosses zero, upperAngle is smaller and the wrap check at the top
                // of layoutSubtree lifts it.
                layoutSubtree(child, subtreeSizes, lowerAngle, upperAngle, maxDepth);
                curBeginAngle = curEndAngle;
            }
        }
    }
    /**
     * Get the node id of the specified node in the uncollapsed tree.
     *
     * @param collapsedNode				Node to find id of
     * @return							Id of the node in the uncollapsed tree
     */
    protected int getRealNodeId(PhyloNode collapsedNode) {
        // Only the outer strategy maps collapsed nodes through the editor. The nested one works on
        // the real tree, where ids are already real.
        return uncollapsedStrategy != null ?
                editor.getRealNodeId(collapsedNode) :
                collapsedNode.getId();
    }
    /**
     * Get the rotation of the label for a node.
     *
     * @param node						Node to get the label rotation for
     * @return							The node label's rotation in radians
     */
    public double getRotation(PhyloNode node) {
    	// Expects a real node; the id indexes layout arrays directly.
    	return labelAngle[node.getId()];
    }
    /**
     * Get the rotation of the label for a node when drawing aligned labels.
     *
     * @param node						Node to get the aligned label rotation for
     * @return							The node aligned label's rotation in radians
     */
    public double getLabelRotation(PhyloNode node, boolean aligned) {
        if (!aligned) return getRotation(node);
        double offset = getNameOffset(node);
        // For aligned labels the rotation is the direction from the origin to where the label
        // meets the outer circle, so aligned labels point radially.
        double x = nodeX[node.getId()] + getXInAngle(labelAngle[node.getId()], offset);
        double y = nodeY[node.getId()] + getYInAngle(labelAngle[node.getId()], offset);
        return getAngle(x,y);
    }
    /**
     * Get the offset of the name with regard to the taxon. The offset is the distance from the taxon's position, in
     * the direction specified by getRotation(n), to the circle through the node farthest from the center.
     *
     * @param n							Node to get the offset for
     * @return							Offset length in pixels
     */
    public float getNameOffset(PhyloNode n) {
        // Internal nodes have no aligned offset, and their alignedAngle is not updated.
        if (!n.isLeaf())
            return 0.0f;
        int realId = n.getId();
        double angle = labelAngle[realId];
        double x = nodeX[realId];
        double y = nodeY[realId];
        double dx = getXInAngle(angle, 1);
        double dy = getYInAngle(angle, 1);
        double a = 1;
        double b = 2 * dx * x + 2 * dy * y;
        double c = y * y + x * x - maxCenterDist * maxCenterDist;
        // Solves |p + t·d|² = R² for the positive root t, where d is the unit label direction and
        // R is maxCenterDist. A node lies no farther than R from the root, so c ≤ 0 and the
        // discriminant is never negative. Example: node (30, 0), angle 0, R 50 gives b 60, c
        // -1600, d 10000 and t 20.
        double d = b*b - 4*a*c;
        double t = (-b + Math.sqrt(d)) / (2*a);
        // Side effect: alignedAngle is only refreshed here. Callers that need a leaf's aligned
        // angle call getNameOffset first.
        alignedAngle[realId] = getAngle(x+t*dx,y+t*dy);
        return (float) t;
    }
    protected void prepareBackgrounds() {
        ArrayList<Shape> res = new ArrayList<Shape>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        getLabelBackground(res, nodes, false);
        for (int i = 0; i < res.size(); i++)
            backgrounds[0][(nodes.get(i)).getId()] = res.get(i);
        res.clear();
        nodes.clear();
        getLabelBackground(res, nodes, true);
        for (int i = 0; i < res.size(); i++)
            backgrounds[1][(nodes.get(i)).getId()] = res.get(i);
    }
    /**
     * Rectangles are collected in leaf order and paired with their real nodes.
     */
    private void getLabelBackground(List<Shape> res, List<PhyloNode> nodes, boolean aligned) {
        float minX = 0, maxX = 0;
        reportFrameBackgrounds(res, nodes, collapsedTree.getRoot(), 0, minX, maxX, aligned);
    }
    private int reportFrameBackgrounds(List<Shape> res, List<PhyloNode> nodes,
            PhyloNode collapsedNode,
            int leafNumber, float minX, float maxX, boolean aligned) {
        int realNodeId = getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        // Hidden labels also skip the node's whole subtree.
        if (editor.getCollapseState(realNode) == CollapseState.HIDE_LABELS)
            return leafNumber + 1;
        if (collapsedNode.isLeaf()) {
            float beginY = (float) (nodeY[realNodeId] - nameHeights/2.0);
            float endY = (float) (nodeY[realNodeId] + nameHeights/2.0);
            float beginX;
            float endX;
            if (aligned) {
                beginX = minX;
                endX = maxX;
            } else {
                beginX = (float) (nodeX[realNodeId] + nodeLabelDisplacement * 0.75);
                endX = (float) (nodeX[realNodeId] + nameWidths[realNodeId] + nodeLabelDisplacement * 1.5);
            }
            res.add(new Rectangle2D.Float(beginX, beginY, endX-beginX, endY-beginY));
            nodes.add(realNode);
            return leafNumber + 1;
        }
        for (Iterator<PhyloNode> it = collapsedNode.getChildIterator(); it.hasNext();) {
            PhyloNode collapsedChild = it.next();
            leafNumber = reportFrameBackgrounds(res, nodes, collapsedChild,
                    leafNumber, minX, maxX, aligned);
        }
        return leafNumber;
    }
    private double distSquared(Point2D a, Point2D b) {
        double dX = a.getX() - b.getX();
        double dY = a.getY() - b.getY();
        return dX * dX + dY * dY;
    }
    private double dist(Point2D a, Point2D b) {
        return Math.sqrt(distSquared(a, b));
    }
    /**
     * Can the length of the branches be changed to improve the layout of the tree?
     *
     * @return							True if the line length can be changed, false if not
     */
    public boolean canAddLineLength() {
        return true;
    }
    /**
     * Get the background outline of a subtree. For the root the convex hull of all node positions is used; for other
     * nodes the positions are sorted by angle around the node and wrapped with ConvexHull.wrap. The resulting outline
     * is expanded outwards. A subtree without depth gets a circle around the node.
     *
     * @param collapsedNode				Node for which to retrieve subtree background
     * @return							The subtree background
     */
    public Shape getSubtreeBackground(PhyloNode collapsedNode) {
        Shape result = subtreeBackgrounds.get(collapsedNode);
        if (result != null) return result;
        // Depth below the node itself, excluding its own edge. Subtrees with no depth get a circle
        // of radius 6 × the editor scale factor. That circle is rebuilt on each call and not
        // cached.
        double depth = getMaxDepth(collapsedNode) - getBranchLengthWithAdd(collapsedNode);
        if (depth < 0.000001) {
            int realNodeId = getRealNodeId(collapsedNode);
            float radius = 3.0f * editor.getScaleFactor();
            radius *= 2.0f;
            Ellipse2D.Float circle = new Ellipse2D.Float(nodeX[realNodeId] - radius,
                    nodeY[realNodeId] - radius, radius * 2.0f, radius * 2.0f);
            result = circle;
            return result;
        }
        int realId = getRealNodeId(collapsedNode);
        Point2D n = new Point2D.Float(nodeX[realId], nodeY[realId]);
        ArrayList<Point2D> pts = new ArrayList<Point2D>();
        pts.add(n);
        for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedNode); it.hasNext();) {
            PhyloNode c = it.next();
            int cRealId = getRealNodeId(c);
            if (cRealId == realId) continue;
            Point2D p = new Point2D.Float(nodeX[cRealId], nodeY[cRealId]);
            pts.add(p);
        }
        ArrayList<Point2D> hullPts = null;
        // Only the root uses a true convex hull. Other subtrees are sorted around the node
        // starting opposite their label angle, i.e. back toward the parent, before being wrapped.
        if (collapsedTree.getRoot() == collapsedNode)
            hullPts = ConvexHull.convexHull(pts);
        else {
            WrapSorter sorter = new WrapSorter(n, labelAngle[realId]+Math.PI);
            Collections.sort(pts, sorter);
            hullPts = ConvexHull.wrap(pts);
        }
        ArrayList<Point2D> expandedHullPts = new ArrayList<Point2D>();
        for (int i = 0; i < hullPts.size(); i++) {
            Point2D pred = i == 0 ? hullPts.get(hullPts.size()-1) : hullPts.get(i-1);
            Point2D succ = i == hullPts.size()-1 ? hullPts.get(0) : hullPts.get(i+1);
            Point2D cur = hullPts.get(i);
            double toPred = getAngle(pred.getX()-cur.getX(), pred.getY()-cur.getY());
            double toSucc = getAngle(succ.getX()-cur.getX(), succ.getY()-cur.getY());
            while (toSucc < toPred)
                toSucc += 2*Math.PI;
            double angle = toSucc - toPred;
            double direction = toPred + angle/2;
            // Each outline point is pushed 4.5 × the editor scale factor along the bisector
            // between its neighbours. Example: scale factor 1 moves each point 4.5.
            double dist = 1.5 * editor.getScaleFactor();
            dist *= 3.0f;
            Point2D newPt = new Point2D.Double(cur.getX()+getXInAngle(direction, dist), cur.getY()+getYInAngle(direction, dist));
            expandedHullPts.add(newPt);
        }
        GeneralPath p = new GeneralPath();
        p.moveTo(expandedHullPts.get(0).getX(), expandedHullPts.get(0).getY());
        for (int i = 1; i < expandedHullPts.size(); i++)
            p.lineTo(expandedHullPts.get(i).getX(), expandedHullPts.get(i).getY());
        p.lineTo(expandedHullPts.get(0).getX(), expandedHullPts.get(0).getY());
        result = p;
        subtreeBackgrounds.put(collapsedNode, result);
        return result;
    }
    /**
     * Length of the node's edge from its parent, or 0 for the root.
     */
    private float nodeRootPadding(PhyloNode node) {
        if (node.getParent() != null) {
            double dX = nodeX[node.getId()] - nodeX[node.getParent().getId()];
            double dY = nodeY[node.getId()] - nodeY[node.getParent().getId()];
            double l = Math.sqrt(dX*dX + dY*dY);
            return (float) l;
        }
        return 0;
    }
    /**
     * Returns the node reached first when sweeping from angle, counterclockwise if ccw and
     * otherwise clockwise. Nodes exactly at (x, y) are skipped. null is returned if every node
     * sits there.
     */
    protected PhyloNode getFirstHitNode(double x, double y, double angle, boolean ccw) {
        WrapSorter sorter = new WrapSorter(new Point2D.Double(x, y), angle);
        PhyloNode best = null;
        Point2D bestPt = null;
        for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedTree.getRoot()); it.hasNext();) {
            PhyloNode n = it.next();
            int id = getRealNodeId(n);
            Point2D p = new Point2D.Double(nodeX[id], nodeY[id]);
            if (p.getX() == x && p.getY() == y)
                continue;
            if (best == null) {
                best = n;
                bestPt = p;
            } else {
                int cmp = sorter.compare(p, bestPt);
                if (!ccw) cmp *= -1;
                if (cmp < 0) {
                    best = n;
                    bestPt = p;
                }
            }
        }
        return best;
    }
    /**
     * Get the outline of a marker for an imaginary node next to collapsedLeftChild and collapsedRightChild - such
     * that the imaginary node is a child of collapsedLineLengthNode. Either of the two children, but not both, can be
     * null
     *
     * @param collapsedLeftSibling		The left of the two children (or null if none)
     * @param collapsedRightSibling		The right of the two children (or null if none)
     * @param collapsedLineLengthNode   Use this node to determine the line length of the imaginary node
     * @return							Outline of the marking shape
     */
    public Shape getLineBetweenSiblings(PhyloNode collapsedLeftSibling,
            PhyloNode collapsedRightSibling,
            PhyloNode collapsedLineLengthNode) {
        // Returns null when both siblings are missing, when no line-length node is given, or when
        // that node is the root.
        if ((collapsedLeftSibling == null && collapsedRightSibling == null)
        		|| collapsedLineLengthNode == null)
            return null;
        PhyloNode collapsedParent = collapsedLineLengthNode.getParent();
        if (collapsedParent == null) return null;
        PhyloNode leftLeaf = collapsedLeftSibling;
        if (leftLeaf != null) {
            Point2D origin = new Point2D.Float(nodeX[getRealNodeId(collapsedParent)],
                    nodeY[getRealNodeId(collapsedParent)]);
            Point2D leftMost =
            	new Point2D.Float(nodeX[getRealNodeId(leftLeaf)], nodeY[getRealNodeId(leftLeaf)]);
            // Finds the subtree point that lies farthest to one side as seen from the parent,
            // using the sign of the turn. The right sibling below uses the opposite sign.
            for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedLeftSibling); it.hasNext();) {
                PhyloNode c = it.next();
                Point2D candidate = new Point2D.Float(nodeX[getRealNodeId(c)], nodeY[getRealNodeId(c)]);
                if (leftMost.equals(origin)) {
                    leftMost = candidate;
                    leftLeaf = c;
                } else if (!candidate.equals(origin) && !candidate.equals(leftMost)) {
                    double turnSign = ConvexHull.turnSign(origin, leftMost, candidate);
                    if (turnSign > 0) {
                        leftMost = candidate;
                        leftLeaf = c;
                    }
                }
            }
        }
        PhyloNode rightLeaf = collapsedRightSibling;
        if (rightLeaf != null) {
            Point2D origin = new Point2D.Float(nodeX[getRealNodeId(collapsedParent)],
                    nodeY[getRealNodeId(collapsedParent)]);
            Point2D rightMost = new Point2D.Float(nodeX[getRealNodeId(rightLeaf)],
                    nodeY[getRealNodeId(rightLeaf)]);
            for (Iterator<PhyloNode> it = PhyloTools.depthFirstIterator(collapsedRightSibling);it.hasNext();) {
                PhyloNode c = it.next();
                Point2D candidate = new Point2D.Float(nodeX[getRealNodeId(c)], nodeY[getRealNodeId(c)]);
                if (rightMost.equals(origin)) {
                    rightMost = candidate;
                    rightLeaf = c;
                } else if (!candidate.equals(origin) && !candidate.equals(rightMost)) {
                    double turnSign = ConvexHull.turnSign(origin, rightMost, candidate);
                    if (turnSign < 0) {
                        rightMost = candidate;
                        rightLeaf = c;
                    }
                }
            }
        }
        double startX = nodeX[getRealNodeId(collapsedParent)];
        double startY = nodeY[getRealNodeId(collapsedParent)];
        double angle;
        if (collapsedLeftSibling == null) {
            double angle1 = getAngle(nodeX[getRealNodeId(rightLeaf)]-startX,
                    nodeY[getRealNodeId(rightLeaf)]-startY);
            // The sweep starts just past the extreme leaf, one third of a node's share of the
            // circle, e.g. 2π/30 for 10 nodes. The line then bisects the angle to the next node
            // found.
            angle = angle1 - 2*Math.PI/(3*tree.getNodeCount());
            PhyloNode firstHit = getFirstHitNode(startX, startY, angle, false);
            if (firstHit != null) {
                double angle2 = getAngle(nodeX[getRealNodeId(firstHit)]-startX,
                        nodeY[getRealNodeId(firstHit)]-startY);
                if (angle1 < angle2)
                    angle1 += 2*Math.PI;
                angle = (angle1+angle2)/2.0;
            }
        } else if (collapsedRightSibling == null) {
            double angle1 = getAngle(nodeX[getRealNodeId(leftLeaf)]-startX,
                    nodeY[getRealNodeId(leftLeaf)]-startY);
            angle = angle1 + 2*Math.PI/(3*tree.getNodeCount());
            PhyloNode firstHit = getFirstHitNode(startX, startY, angle, true);
            if (firstHit != null) {
                double angle2 = getAngle(nodeX[getRealNodeId(firstHit)]-startX,
                        nodeY[getRealNodeId(firstHit)]-startY);
                if (angle2 < angle1)
                    angle2 += 2*Math.PI;
                angle = (angle1+angle2)/2.0;
            }
        } else {
            double angleRight = getAngle(nodeX[getRealNodeId(rightLeaf)]-startX,
                    nodeY[getRealNodeId(rightLeaf)]-startY);
            double angleLeft = getAngle(nodeX[getRealNodeId(leftLeaf)]-startX,
                    nodeY[getRealNodeId(leftLeaf)]-startY);
                angle = angleLeft + (angleRight-angleLeft)/2.0;
        }
        int lineLengthRealNodeId = getRealNodeId(collapsedLineLengthNode);
        PhyloNode lineLengthRealNode = tree.getNode(lineLengthRealNodeId);
        float xPadding = nodeRootPadding(lineLengthRealNode);
        // The line is at least twice the label displacement long. It is extended by the length of
        // the line-length node's own edge.
        float lineLength = Math.max((float) nodeLabelDisplacement * 2.0f,
        		(float) (scaleX * getMaxDepth(lineLengthRealNode)));
        lineLength += xPadding;
        return new Line2D.Double(startX, startY, startX + getXInAngle(angle, lineLength), startY 
        		+ getYInAngle(angle, lineLength));

    }

    /**
     * Picks the sibling whose angular slot around the parent contains (x, y). Returns null for a
     * root, a null node, or a point exactly on the parent.
     */
    public PhyloNode nodeMoverFindNode ( PhyloNode realNode, double x, double y ) {
    	if (realNode == null || realNode.getParent() == null)
    		return null;
    	PhyloNode parent = realNode.getParent();
    	int parentChildrenAmount = realNode.getParent().getChildCount();
    	int nodeChildId = parent.getIndexOfChild(realNode);
    	if (x == nodeX[parent.getId()] && y == nodeY[parent.getId()])
    		return null;
    	double angle = getAngle(x - nodeX[parent.getId()], y - nodeY[parent.getId()]);
    	PhyloNode lastChild = parent.getChildAt(0);
    	double lastChildAngle = normalize(labelAngle[lastChild.getId()]);
    	for (int i = 1; i < parentChildrenAmount; i++) {
    		PhyloNode child = parent.getChildAt(i);
			double childAngle = normalize(labelAngle[child.getId()]);
			while (childAngle < lastChildAngle) childAngle += 2*Math.PI;
			// Between two siblings, the one on the far side of the moved node's index is returned.
			if (angle > lastChildAngle && angle <= childAngle)
				return i <= nodeChildId ? child : lastChild;
			lastChildAngle = childAngle;
			lastChild = child;
    	}
		// The point lies in the wrap-around gap between the last and first child. The gap's
		// bisector decides between child 0 and the last child.
		double firstChildAngle = normalize(labelAngle[parent.getChildAt(0).getId()]);
		while (lastChildAngle - firstChildAngle > 2*Math.PI) firstChildAngle += 2*Math.PI;
    	lastChildAngle -= firstChildAngle;
    	double angleBetweenFirstAndLastNode = lastChildAngle + (2*Math.PI -lastChildAngle)/2;
    	angle -= firstChildAngle;
    	if (angle < 0) angle += 2*Math.PI;
    	return parent.getChildAt(angle >= angleBetweenFirstAndLastNode ? 0 : parent.getChildCount() - 1);
    }
    /**
     * Whether the strategy produces curved edges.
     * 
     * @return						true if the strategy produces curved edges
     */
    public boolean usesCurvature() {
    	return false;
    }
    /**
     * Gets a mapping from nodes to the straight line paths from their parent to the node.
     * 
     * @param curveRadius			Radius where the curve starts (ignored by unrooted trees)
     * @return						The path forming each node's edge
     */
    public Map<PhyloNode, GeneralPath> layoutEdges(int curveRadius) {
        // Keys are collapsed child nodes, so the root has no entry.
        Map<PhyloNode, GeneralPath> paths = new HashMap<PhyloNode, GeneralPath>();
        for (int i = 0; i < collapsedTree.getNodeCount(); i++) {
            PhyloNode n = collapsedTree.getNode(i);
            if (!n.isLeaf())
                for (int j = 0; j < n.getChildCount(); j++) {
                    PhyloNode child = n.getChildAt(j);
                    GeneralPath p = new GeneralPath();
                    p.moveTo(nodeX[getRealNodeId(n)], nodeY[getRealNodeId(n)]);
                    p.lineTo(nodeX[getRealNodeId(child)], nodeY[getRealNodeId(child)]);
                    paths.put(child, p);
                }
        }
        return paths;
    }
    protected double rotateX(double x, double y, double angle) {
        return x * Math.cos(angle) - y * Math.sin(angle);
    }
    protected double rotateY(double x, double y, double angle) {
        return x * Math.sin(angle) + y * Math.cos(angle);
    }
    /**
     * Whether to draw the label for the given node.
     * 
     * @param node					The node for which to check
     * @param aligned				Whether to check for the aligned case
     * @param showInternals			Whether to show internal node labels
     * @param showLeaves			Whether to show leaf labels
     * @return						true if the label may be drawn
     */
    public boolean mayDrawLabel(PhyloNode node, boolean aligned, boolean showInternals, boolean showLeaves) {
        boolean[] mayDrawNodeIds = mayDraw[aligned ? 1 : 0][showInternals ? 1 : 0][showLeaves ? 1 : 0];
        // Ids past the array length are treated as not drawable.
        return node.getId() < mayDrawNodeIds.length ? mayDrawNodeIds[node.getId()] : false;
    }
    /**
     * Return the scaling factor that makes the associated tree fit the display width and height.
     * The default implementation takes into account the scalableWidth, unscalableWidth, scalableHeight and
     * unscalableHeight values.
     *
     * @param width						Available width
     * @param height					Available height
     * @param aligned					Is there room for aligned labels?
     * @return							The width and height factor that fits the tree
     */
    public double getFitScale(double width, double height, boolean aligned) {
        // The fixed-size part is capped at 75% of the space so the tree always keeps some. Both
        // scalable sides use the larger one, so the scale is uniform. Example: width 800, fixed
        // 200 and scalable 100 give 6.
        double subUnscalableWidth = Math.min(width * 0.75, aligned ? this.alignedUnscalableWidth : this.unscalableWidth);
        double subUnscalableHeight = Math.min(height * 0.75, aligned ? this.alignedUnscalableWidth : this.unscalableHeight);
        double largestScale = Double.POSITIVE_INFINITY;
        // The aligned layout is a square of side 2*maxCenterDist in unscaled units, and its height
        // reuses the aligned width.
        double scalWidth = aligned ? 2 * maxCenterDist / scaleX : scalableWidth;
        double scalHeight = aligned ? scalWidth : scalableHeight;
        scalWidth = scalHeight = Math.max(scalWidth, scalHeight);
        if (scalWidth > 0)
            largestScale = Math.min(largestScale, (width - subUnscalableWidth) / scalWidth);
        if (scalHeight > 0)
            largestScale = Math.min(largestScale, (height - subUnscalableHeight) / scalHeight);
        // Only reached when both scalable sizes are zero, e.g. a tree with all nodes at the root.
        if (largestScale >= Double.POSITIVE_INFINITY)
            return 1;
        return largestScale;
    }
    public double getBoundsMinX(boolean aligned) {
        return aligned ? alignedBoundsMinX : boundsMinX;
    }
    public double getBoundsMaxX(boolean aligned) {
        return aligned ? alignedBoundsMaxX : boundsMaxX;
    }
    public double getBoundsMinY(boolean aligned) {
        return aligned ? alignedBoundsMinY : boundsMinY;
    }
    public double getBoundsMaxY(boolean aligned) {
        return aligned ? alignedBoundsMaxY : boundsMaxY;
    }
    /**
     * Can the locking of the width be used in graphics mode?
     *
     * @return							True if the width can be locked, false if not
     */
    public boolean canLockWidth() {
        return false;
    }
    /**
     * Can the graph drawing params be limited to a height?
     * 
     * @return					True if a height can be specified, false if not
     */
    public boolean canLimitHeight() {
    	return false;
    }
    /**
     * Get the strategy that uncollapsed the tree. Must return null if the tree is uncollapsed to prevent
     * endless recursion (only uncollapsed trees use uncollapsed strategies!).
     *
     * @return							Strategy for uncollapsed trees
     */
    public TreeLayoutStrategy getUncollapsedLayout() {
        // Null for the nested strategy.
        return uncollapsedStrategy;
    }

    /**
     * Gets the branch length of a node.
     *
     * @param node						The node in question
     * @return							The branch length of the node
     */
    public double getBranchLength(PhyloNode node) {
    	// Scaled, floor included.
    	return scaleX * getBranchLengthWithAdd(node);
    }

    /**
     * Gets the maximum factor by which the nodes can be scaled without colliding.
     *
     * @param showLeaves				Whether to count leaf nodes
     * @param showInternals				Whether to count internal nodes
     * @return							Maximum node scaling factor
     */
    public float getMaxNodeScalingFactor(boolean showLeaves, boolean showInternals) {
        return (float) maxNodeScaling[showLeaves ? 1 : 0][showInternals ? 1 : 0];
    }
    /**
     * Cubic Bézier approximation of a circular arc centred on the origin, in 8 equal pieces from
     * fAngle to lAngle. A negative span draws it backwards. It does not move the pen, so the
     * caller must moveTo the arc start and translate the path if the centre is elsewhere.
     */
    protected void approximateArc(GeneralPath p, double fAngle, double lAngle, double depth, boolean mayMoveTo) {
        double diffAngle = (lAngle - fAngle);
        int pieces = 8;
        double theta = diffAngle/(double)pieces;
        double phi = theta/-2d;
        double ax = Math.cos(phi);
        double ay = Math.sin(phi);
        double bx = ax;
        double by = -ay;
        double axp = (4-ax)/3;
        double ayp = (1-ax)*(3-ax)/(3*ay);
        double bxp = axp;
        double byp = -ayp;
        ax *= depth;
        ay *= depth;
        bx *= depth;
        by *= depth;
        axp *= depth;
        ayp *= depth;
        bxp *= depth;
        byp *= depth;
        for (int i = 0; i < pieces; i++) {
            // Each piece is built symmetric about the x axis and rotated to the centre of its
            // slot, fAngle + θ/2 + iθ.
            double rotateBy = fAngle - phi + theta*i;
            float rax = (float) rotateX(ax, ay, rotateBy);
            float ray = (float) rotateY(ax, ay, rotateBy);
            float rbx = (float) rotateX(bx, by, rotateBy);
            float rby = (float) rotateY(bx, by, rotateBy);
            float raxp = (float) rotateX(axp, ayp, rotateBy);
            float rayp = (float) rotateY(axp, ayp, rotateBy);
            float rbxp = (float) rotateX(bxp, byp, rotateBy);
            float rbyp = (float) rotateY(bxp, byp, rotateBy);
            if (mayMoveTo)
                p.moveTo(rax, ray);
            p.curveTo(raxp, rayp, rbxp, rbyp, rbx, rby);
        }
    }
    /**
     * Depth from the aligned label circle to the outer edge of the last metadata layer.
     */
    private double metaDepth;
    private double[] metaLabelWidths, metaLabelDepths, metaLabelOffsets;
    private double metaLabelHeight;
    private Map<PhyloNode, Double> subtreeLabelSizes;
    private double alignedUnscalableWidth;
    /**
     * Get the background shape of a layer in a metadata node. Layout differs according to whether to use diagram mode or
     * graphics mode.
     *
     * @param realNode					The corresponding real node
     * @param layerOffset				Offset for the layer
     * @param layerDepth				Height of the layer background
     * @return							Layer background
     */
    public Shape getMetadataLayerBackground(PhyloNode realNode, float layerOffset, float layerDepth) {
        int id = realNode.getId();
        // Refreshes alignedAngle for this leaf and, below, for its circular neighbours before
        // reading them.
        getNameOffset(realNode);
        double depth = maxCenterDist + layerOffset;
        double thisAngle = alignedAngle[id];
        int thisLeafNum = leavesInv[id];
        int predLeaf = thisLeafNum-1;
        // Leaf numbers wrap, so the first and last leaves are neighbours.
        if (predLeaf < 0)
            predLeaf = leafNum-1;
        int predId = leaves[predLeaf];
        int succLeaf = (thisLeafNum+1) % leafNum;
        int succId = leaves[succLeaf];
        getNameOffset(tree.getNode(predId));
        getNameOffset(tree.getNode(succId));
        double leafAngle = 2*Math.PI/leafNum;
        double predAngle = alignedAngle[predId];
        double succAngle = alignedAngle[succId];
        while (predAngle > thisAngle)
            thisAngle += 2*Math.PI;
        while (thisAngle > succAngle)
            succAngle += 2*Math.PI;
        // This sort of attempts to correct ~half the angle - but if there's a huge gap,
        // it'll make sure you're still visible
        double predDiffAngle = thisAngle - predAngle;
        double succDiffAngle = succAngle - thisAngle;
        // Each side is capped at one leaf's share of the circle, then halved. A side at least 1.2×
        // the smaller one uses half the smaller instead. Example: 0.1 and 0.3 with cap 0.2 gives
        // 0.05 on both sides.
        predDiffAngle = Math.min(predDiffAngle, leafAngle);
        succDiffAngle = Math.min(succDiffAngle, leafAngle);
        double minDiffAngle = Math.min(predDiffAngle, succDiffAngle);
        predDiffAngle = predDiffAngle < minDiffAngle * 1.2 ? predDiffAngle/2 : minDiffAngle/2;
        succDiffAngle = succDiffAngle < minDiffAngle * 1.2 ? succDiffAngle/2 : minDiffAngle/2;
        GeneralPath p = new GeneralPath();
        double dist = depth;
        double beginAngle = thisAngle - predDiffAngle;
        double endAngle = thisAngle + succDiffAngle;
        // Annular sector: inner arc, radial edge, outer arc back, then closing edge.
        p.moveTo(getXInAngle(beginAngle, dist), getYInAngle(beginAngle, dist));
        approximateArc(p, beginAngle, endAngle, dist, false);
        dist += layerDepth;
        p.lineTo(getXInAngle(endAngle, dist), getYInAngle(endAngle, dist));
        approximateArc(p, endAngle, beginAngle, dist, false);
        dist -= layerDepth;
        p.lineTo(getXInAngle(beginAngle, dist), getYInAngle(beginAngle, dist));
        return p;
    }
    /**
     * Draw a glyph vector from the metadata header along the aligned labels.
     * Layout differs according to whether to use diagram mode or graphics mode.
     * 
     * @param g2d					Graphics to draw
     * @param gv					Glyphs to use for the drawing
     * @param layerNum				Index of the metadata layer whose header is drawn
     * @param addOffset				Offset in the case that more than one GlyphVector is drawn
     */
    public void drawMetadataLayerHeader(Graphics2D g2d, List<GlyphVector> gv, int layerNum, double addOffset) {
        g2d.setColor(Color.BLACK);
        double dist = maxCenterDist + metaLabelOffsets[layerNum] + addOffset + metaLabelDepths[layerNum]/2.0 - metaLabelHeight/2.0;
        // The header is centred on 3π/2, the top in Java 2D's downward-y orientation, and arc
        // length becomes angle as length/dist. Example: width 100 at dist 200 spans ±0.25 rad.
        double startAngle = 3*Math.PI/2 - metaLabelWidths[layerNum] / dist / 2.0;
        double distOnSurface = 0;
        AffineTransform t = g2d.getTransform();
        for (GlyphVector v : gv) {
            int numGlyphs = v.getNumGlyphs();
            for (int i = 0; i < numGlyphs; i++) {
                Point2D p = v.getGlyphPosition(i);
                Rectangle2D bound = v.getGlyphPixelBounds(i, null, 0, 0);
                distOnSurface = p.getX();
                double angle = startAngle + distOnSurface / dist;
                
                double dx = getXInAngle(angle, dist);
                double dy = getYInAngle(angle, dist);
                g2d.translate(dx, dy);
                // Each glyph is rotated to the tangent at its centre and placed at its start. The
                // transform is restored after every glyph.
                angle = startAngle + (distOnSurface + bound.getWidth() / 2.0) / dist;
                g2d.rotate(angle + Math.PI/2);
                Shape c = v.getGlyphOutline(i);
                AffineTransform tc = new AffineTransform();
                tc.translate(-p.getX(), 0);
                c = tc.createTransformedShape(c);
                g2d.fill(c);
                g2d.setTransform(t);
            }
        }
    }
    /**
     * lines, labelBegin, arcs, nodes and layer are index-parallel. Entries are replaced in place
     * so those indices stay aligned. Layer numbers start at 1, the innermost.
     */
    private void alignLayersOfSubtreeTexts(ArrayList<GeneralPath> lines,
    		ArrayList<Double> rotations, ArrayList<Point2D> labelBegin,
            ArrayList<PhyloNode> nodes, ArrayList<Double> arcs,
            ArrayList<Integer> layer, Map<PhyloNode, Double> labelLengths,
            double labelHeights, boolean rotated) {
        if (layer.size() == 0)
            return; 

        // Step 1: Find out the number of layers we need

        int maxLayer = 0;
        double maxDepthPrevLayer = 0;

        for (int i = 0; i < layer.size(); i++) {
            maxLayer = Math.max(maxLayer, layer.get(i));
            if (layer.get(i) == 1) {
                Point2D p = labelBegin.get(i);
                double dist = Math.sqrt(p.getX()*p.getX() + p.getY()*p.getY());
                // Subtracting 3 × displacement undoes the 2 + 1 steps added during collection.
                // This recovers the depth before the arc.
                maxDepthPrevLayer = Math.max(maxDepthPrevLayer, dist-3*nodeLabelDisplacement);
            }
        }

        // Step 2: For every layer, modify so it starts from maxDepthPrevLayer

        double maxDepthThisLayer = 0;

        // Every layer, including layer 1, is moved onto one common radius beyond the deepest label
        // of the layer inside it.
        for (int i = 1; i <= maxLayer; i++) {
            for (int j = 0; j < layer.size(); j++) {
                if (layer.get(j) != i)
                    continue;
                lines.remove(j);
                GeneralPath p = new GeneralPath();
                double fromAngle = alignedFromAngle[nodes.get(j).getId()];
                double toAngle = alignedToAngle[nodes.get(j).getId()];
                double dist = maxDepthPrevLayer + 2*nodeLabelDisplacement;
                p.moveTo(getXInAngle(fromAngle, dist), getYInAngle(fromAngle, dist));
                approximateArc(p, fromAngle, toAngle, dist, false);
                lines.add(j, p);
                dist += nodeLabelDisplacement;
                double midAngle = (toAngle - fromAngle)/2 + fromAngle;
                labelBegin.remove(j);
                labelBegin.add(j, new Point2D.Double(getXInAngle(midAngle, dist), getYInAngle(midAngle, dist)));
                arcs.remove(j);
                arcs.add(j, dist);
                maxDepthThisLayer = Math.max(maxDepthThisLayer, dist + (rotated ? labelHeights : labelLengths.get(nodes.get(j))));
            }
            maxDepthPrevLayer = maxDepthThisLayer;
        }
    }

    private static class SubtreeStats {
    	public final double depth;
    	public final int layers;
    	
    	public SubtreeStats(double d, int ls) {
    		depth = d;
    		layers = ls;
    	}
    }
    
    /**
     * Post-order: a node's layer is one more than its deepest labelled descendant, so nested
     * subtree labels stack outward. Only nodes with a subtree label add entries, one to each
     * output list.
     */
    private SubtreeStats alignedCollectSubtreeTexts(PhyloNode colRoot, ArrayList<GeneralPath> lines,
    		ArrayList<Double> rotations, ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes,
            ArrayList<Double> arcs, ArrayList<Integer> layer,
            Map<PhyloNode, Double> labelLengths, double labelHeights, boolean rotated,
            boolean leafLabelsAreShown) {

    	int layers = 0;
    	double depth = 0.0;

        int realNodeId = getRealNodeId(colRoot);
        PhyloNode realNode = tree.getNode(realNodeId);

        for (int i = 0; i < colRoot.getChildCount(); i++) {
            PhyloNode c = colRoot.getChildAt(i);
            SubtreeStats cStat = alignedCollectSubtreeTexts(c, lines, rotations, labelBegin,
            		nodes, arcs, layer, labelLengths, labelHeights, rotated, leafLabelsAreShown);
            depth = Math.max(depth, cStat.depth);
            layers = Math.max(layers, cStat.layers);
        }


        if (colRoot.isLeaf()) {
        	if (leafLabelsAreShown)
        		depth = maxCenterDist + nameWidths[realNodeId] + nodeLabelDisplacement;
        	else
        		depth = maxCenterDist + nodeLabelDisplacement;
            if (metaLabelOffsets.length > 0)
            	depth += metaLabelOffsets[metaLabelOffsets.length-1] +
            		metaLabelDepths[metaLabelDepths.length-1] + nodeLabelDisplacement;
        }


        Double labelLength = labelLengths.get(realNode);
        if (labelLength == null) // Can happen in collapsed trees!
        	return new SubtreeStats(depth, layers);

        GeneralPath line = new GeneralPath();
        layers++;
        layer.add(layers);
        depth += 2*nodeLabelDisplacement;
        line.moveTo(getXInAngle(alignedFromAngle[realNodeId], depth), getYInAngle(alignedFromAngle[realNodeId], depth));
        approximateArc(line, alignedFromAngle[realNodeId], alignedToAngle[realNodeId], depth, false);
        lines.add(line);
        rotations.add((alignedToAngle[realNodeId] - alignedFromAngle[realNodeId])/2 + alignedFromAngle[realNodeId]);
        depth += nodeLabelDisplacement;
        labelBegin.add(new Point2D.Double(getXInAngle((alignedToAngle[realNodeId] - alignedFromAngle[realNodeId])/2 + alignedFromAngle[realNodeId], depth),
                                  getYInAngle((alignedToAngle[realNodeId] - alignedFromAngle[realNodeId])/2 + alignedFromAngle[realNodeId], depth)));
        arcs.add(depth);
        nodes.add(realNode);
        depth += (rotated ? labelHeights : labelLength);

		return new SubtreeStats(depth, layers);
    }
	/**
	 * Post-order, so children's aligned angles exist first. An internal node spans from its first
	 * child's start to its last child's end, lifted to be no smaller than the start.
	 */
	private void fillOutAlignedAngles(PhyloNode c) {
		if (!c.isLeaf()) {
			for (int i = 0; i < c.getChildCount(); i++)
				fillOutAlignedAngles(c.getChildAt(i));
		}
		int realId = getRealNodeId(c);
		PhyloNode realNode = tree.getNode(realId);
		// Updates alignedAngle for the node
		getNameOffset(realNode);
        // Arcs
        if (!c.isLeaf()) {
            PhyloNode firstChild = c.getChildAt(0);
            PhyloNode lastChild = c.getChildAt(c.getChildCount()-1);
            double fromAngle = alignedFromAngle[getRealNodeId(firstChild)];
            double toAngle = alignedToAngle[getRealNodeId(lastChild)];
            while (toAngle < fromAngle)
                toAngle += 2*Math.PI;
            alignedFromAngle[realId] = fromAngle;
            alignedToAngle[realId] = toAngle;
        } else {
            alignedFromAngle[realId] = alignedAngle[realId];
            alignedToAngle[realId] = alignedAngle[realId];
        }
	}
    
	/**
	 * Adds the four corners of a label rectangle that starts offset along rotate and is vertically
	 * centred on that ray.
	 */
	private void addLabelAvoidPoints(double oriX, double oriY, double rotate, double offset, double labelHeight, double labelWidth, List<Point2D> avoidPts) {
		double labelMinX = offset;
		double labelMinY = -labelHeight / 2.0;
		double rotMinX = rotateX(labelMinX, labelMinY, rotate) + oriX;
		double rotMinY = rotateY(labelMinX, labelMinY, rotate) + oriY;
		
		avoidPts.add(new Point2D.Double(rotMinX, rotMinY));
		
		double shortDX = rotateX(0, labelHeight, rotate);
		double shortDY = rotateY(0, labelHeight, rotate);
		
		double longDX = rotateX(labelWidth, 0, rotate);
		double longDY = rotateY(labelWidth, 0, rotate);

		avoidPts.add(new Point2D.Double(rotMinX + shortDX, rotMinY + shortDY));
		avoidPts.add(new Point2D.Double(rotMinX + shortDX + longDX, rotMinY + shortDY + longDY));
		avoidPts.add(new Point2D.Double(rotMinX + longDX, rotMinY + longDY));
	}
    
	final class UnalignedCollectSubtreeTextsStackFrame {

		final PhyloNode colRoot;
		final int realId;
		final PhyloNode realNode;
		final List<Point2D> avoid;
		final Iterator<PhyloNode> children;

		UnalignedCollectSubtreeTextsStackFrame(PhyloNode colRoot) {
			this.colRoot = colRoot;
			this.realId = getRealNodeId(colRoot);
			this.realNode = tree.getNode(realId);
			this.avoid = new ArrayList<Point2D>();
			this.children = colRoot.getChildIterator();

		}
		
		/**
		 * Merges a finished child's points into the parent. Once a frame is popped, its list
		 * covers its whole subtree.
		 */
		void ret(List<Point2D> avoid) {
			this.avoid.addAll(avoid);
		}
	}
	
    /**
     * Post-order traversal with an explicit stack. The root frame's list ends up holding every
     * avoid point and is returned.
     */
    private List<Point2D> unalignedCollectSubtreeTexts(PhyloNode colRoot, ArrayList<GeneralPath> lines,
    		ArrayList<Double> rotations, ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes,
            ArrayList<Double> arcs, Map<PhyloNode, Double> labelLengths, double labelHeights, boolean rotated,
            boolean leafLabelsAreShown) {
    	// Recursive algorithm, all done manually with a stack to prevent stack overflows.

    	Deque<UnalignedCollectSubtreeTextsStackFrame> stack =
    		new ArrayDeque<UnalignedCollectSubtreeTextsStackFrame>();
		UnalignedCollectSubtreeTextsStackFrame state = new UnalignedCollectSubtreeTextsStackFrame(colRoot);
		List<Point2D> allAvoidPts = state.avoid;
		
		stack.addFirst(state);

		while (!stack.isEmpty()) {
			state = stack.peek();

			// A node is processed only after all its children have been pushed and popped.
			if (!state.colRoot.isLeaf() && state.children.hasNext()) {
				stack.addFirst(new UnalignedCollectSubtreeTextsStackFrame(state.children.next()));
				continue;
			}
			
	        // Exploration of node

			state.avoid.add(new Point2D.Double(nodeX[state.realId], nodeY[state.realId]));
	        double nameWidth;
	        if (leafLabelsAreShown)
	        	nameWidth = nameWidths[state.realId];
	        else
	        	nameWidth = 0.0;
	        if (nameWidth > 0)
	        	addLabelAvoidPoints(nodeX[state.realId], nodeY[state.realId],
	        			getLabelRotation(state.realNode, false), nodeLabelDisplacement,
	        			labelHeights, nameWidth, state.avoid);
	        Double labelLength = labelLengths.get(state.realNode);
	        // labelLength is null for nodes without a subtree label, which can happen in collapsed trees
	        if (labelLength != null) {
	
		        double depth = 0.0;
		        int realId = state.realId;
		        
		        // The arc clears the farthest point of the subtree, its labels and nested subtree
		        // arcs, as seen from this node, with 2 × displacement spare.
		        for (int i = 0; i < state.avoid.size(); i++) {
		            Point2D p = state.avoid.get(i);
		            double dx = p.getX() - nodeX[state.realId];
		            double dy = p.getY() - nodeY[state.realId];
		            depth = Math.max(depth, Math.sqrt(dx*dx+dy*dy));
		        }
		        GeneralPath line = new GeneralPath();
		        depth += 2*nodeLabelDisplacement;
		        line.moveTo(getXInAngle(subtreeFromAngle[realId], depth),
		        		getYInAngle(subtreeFromAngle[realId], depth));
		        approximateArc(line, subtreeFromAngle[realId], subtreeToAngle[realId], depth, false);
		        AffineTransform move = new AffineTransform();
		        move.translate(nodeX[realId], nodeY[realId]);
		        line.transform(move);
		        lines.add(line);
		
				// Arc samples at steps of 0.03 of the span, so ancestors and the bounds also avoid
				// the arc.
				for (double d = 0; d <= 1; d += 0.03) {
					double angle = subtreeFromAngle[realId] +
						d * (subtreeToAngle[realId] - subtreeFromAngle[realId]);
					Point2D arcPoint = new Point2D.Double(nodeX[realId] + getXInAngle(angle, depth),
							nodeY[realId] + getYInAngle(angle, depth));
					state.avoid.add(arcPoint);
				}
				
				rotations.add(labelAngle[realId]);
				depth += nodeLabelDisplacement;
				Point2D labelPoint = new Point2D.Double(getXInAngle(labelAngle[realId], depth) +
		                      nodeX[realId], getYInAngle(labelAngle[realId], depth) + nodeY[realId]);
				arcs.add(depth);
				labelBegin.add(labelPoint);
				nodes.add(state.realNode);
				
			    addLabelAvoidPoints(labelPoint.getX(), labelPoint.getY(),
			    		labelAngle[realId] - (rotated ? Math.PI/2 : 0), 0.0,
			    		nameHeights, labelLength, state.avoid);
	        }
			
			stack.pop();
			
			if (!stack.isEmpty())
				stack.peek().ret(state.avoid);
		}

        return allAvoidPts;
    }

    /**
     * Collect the points that should be used in the contour of each of the subtree texts.
     *
     * @param lines						Output with the lines that should be drawn
     * @param rotations					Output with the angle of the text per label
     * @param labelBegin				Output with the bottom-left point of the label per label
     * @param nodes						Output with nodes having labels
     * @param arcs						Output with resulting arcs for the label
     * @param labelLengths				The width of each text-subtree label
     * @param labelHeights				The height of each text-subtree label
     * @param aligned					Whether the aligned version should be shown
     * @param rotated					Whether the labels should be rotated
     * @param leafLabelsAreShown		Whether leaf labels are shown
     */
    public void collectSubtreeTexts(ArrayList<GeneralPath> lines, ArrayList<Double> rotations,
            ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes, ArrayList<Double> arcs,
            Map<PhyloNode, Double> labelLengths, double labelHeights, boolean aligned, boolean rotated,
            boolean leafLabelsAreShown) {
    	
    	// Aligned collection needs the aligned angles first. The layer pass then redistributes the
    	// collected labels.
    	if (aligned) {
	    	// Fill out alignedFromAngle, alignedToAngle
	    	fillOutAlignedAngles(collapsedTree.getRoot());
	    	// Fill out "higher-up" regarding layers
	    	ArrayList<Integer> layer = new ArrayList<Integer>();
	        alignedCollectSubtreeTexts(collapsedTree.getRoot(), lines, rotations, labelBegin,
	                nodes, arcs, layer, labelLengths, labelHeights, rotated, leafLabelsAreShown);
	        alignLayersOfSubtreeTexts(lines, rotations, labelBegin, nodes, arcs, layer,
	                labelLengths, labelHeights, rotated);
    	} else
    		unalignedCollectSubtreeTexts(
    				collapsedTree.getRoot(), lines, rotations, labelBegin, nodes, arcs,
    				labelLengths, labelHeights, rotated, leafLabelsAreShown);
    }
}
