/*
 * Computes a radial tree layout: every node gets an angle and an unscaled depth, which become
 * pixel positions on circles around the origin, and from these come bounds, label overlap flags,
 * label and subtree backgrounds, branch paths, subtree label arcs and a maximum node symbol scale.
 * recompute fixes the order: fields are stored, an uncollapsed companion is laid out, then come
 * positions, aligned label radii, bounds, overlap flags and backgrounds, and last the symbol scale
 * search. Traversals walk the collapsed tree, while per-node arrays are indexed by real node id
 * through getRealNodeId. Queries read this stored state, and subtree backgrounds are cached until
 * the next recompute.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.IteratorTools;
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
 * TreeLayoutStrategy implementation for (radial) circular layout.
 */
public class TreeLayoutStrategyCircular implements TreeLayoutStrategy {

    protected TreeEditorIF editor;
    protected PhyloTree tree;
    /**
     * Tree walked by every traversal here; its nodes are translated to ids of tree through
     * getRealNodeId before any per-node array is read.
     */
    private PhyloTree collapsedTree;
    /**
     * Pixel positions indexed by real node id; these are the caller's arrays, which setCoordinates
     * writes in place.
     */
    protected float[] nodeX, nodeY;
    protected double[] nameWidths;
    protected double nameHeights;
    /**
     * Per-node values by real node id: angles in radians, subtreeFromAngle and subtreeToAngle the
     * smallest and largest leaf angle below a node, depths the unscaled distance from the origin
     * as a sum of padded branch lengths that starts at a tenth of the maximum depth.
     */
    protected double[] angles, subtreeFromAngle, subtreeToAngle, depths;
    protected double scaleX;
    protected int numLeaves;
    /**
     * Angular slot given to each leaf; the leaves, plus one extra slot and metaGap when the gap is
     * positive, fill the full circle.
     */
    protected double leafRadians;
    /**
     * minX is the largest pixel radius of any node, where aligned labels start; maxX is that
     * radius plus the widest name and twice the label displacement.
     */
    private float minX, maxX;
    /**
     * Extents split into the part that grows with scaleX, in unscaled units, and the fixed pixel
     * part for labels and metadata; getFitScale shares the remaining space out over the former.
     */
    protected double scalableWidth, scalableHeight, unscalableWidth, unscalableHeight;
    protected double boundsMinX, boundsMaxX;
    protected double boundsMinY, boundsMaxY;
    protected double alignedBoundsMinX, alignedBoundsMaxX;
    protected double alignedBoundsMinY, alignedBoundsMaxY;
    protected double nodeLabelDisplacement;
    private boolean[][][][] mayDraw; // aligned, showInternals, showLeaves, realNode
    protected Shape[][] backgrounds; // alignLabels, realNode
    protected TreeLayoutStrategy uncollapsedStrategy;
    protected int highlightedId;
    protected Map<PhyloNode, Shape> subtreeBackgrounds = new HashMap<PhyloNode, Shape>();
    /**
     * Largest symbol scale without overlap, indexed [showLeaves][showInternals]; -1 marks a
     * combination not computed, which computeBounds reads as no symbol size known.
     */
    private double[][] maxNodeScaling;
    /**
     * Lower bound applied to every branch length in the layout, so zero or very short branches
     * still get a visible length.
     */
    private double addLineLength;
    /**
     * Label rectangles in polar form: x is a radius and y an angle, over a span of two full turns
     * so a copy of each label shifted by one turn can be stored too.
     */
    private RectangleDecomposition rUnaligned, rAligned;
    /**
     * Record which real node id each accepted label rectangle belongs to.
     */
    private HashMap<Rectangle2D.Float, Integer> unRectMap, alRectMap;

    /**
     * With uncollapsed false a companion built with uncollapsed true is created; that companion
     * gets no companion of its own, so there is exactly one extra level, and it maps nodes by
     * their own ids.
     */
    protected TreeLayoutStrategyCircular(boolean uncollapsed) {
        this.uncollapsedStrategy = uncollapsed ? null : new TreeLayoutStrategyCircular(true);
    }

    /**
     * Returns a main instance, which owns an uncollapsed companion.
     */
    public static TreeLayoutStrategyCircular getInstance() {
        return new TreeLayoutStrategyCircular(false);
    }

    /**
     * Angle in radians, read by the node's id, so the node must belong to the full tree.
     */
    @Override
    public double getRotation(PhyloNode node) {
        return angles[node.getId()];
    }

    @Override
    public double getLabelRotation(PhyloNode node, boolean aligned) {
        return getRotation(node);
    }

    /**
     * Branch length used for all geometry, never shorter than addLineLength; e.g. with
     * addLineLength 0.1 a branch of 0.02 is laid out as 0.1.
     */
    private double getBranchLengthWithAdd(PhyloNode node) {
        return Math.max(addLineLength, node.getBranchLength());
    }

    @Override
    public void recompute(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree, float[] xCoords, float[] yCoords,
            double scaleX, double scaleY, double[] nameWidths, double nameHeights, double nodeLabelDisplacement, double addLineLength,
            int highlightedId, double metaLabelHeight, double[] metaLabelWidths, double[] metaLabelDepths, double[] metaLabelOffsets,
            Map<PhyloNode, Double> subtreeLabelSizes) {
        setFields(editor, tree, collapsedTree, xCoords, yCoords, scaleX, scaleY, nameWidths, nameHeights, nodeLabelDisplacement,
                addLineLength, highlightedId, metaLabelHeight, metaLabelWidths, metaLabelDepths, metaLabelOffsets, subtreeLabelSizes);
        // The companion receives fresh coordinate arrays and the full tree as both trees, so its
        // layout never writes into this instance's xCoords and yCoords.
        if (uncollapsedStrategy != null) {
            float[] uncollapsedXCoords = new float[xCoords.length];
            float[] uncollapsedYCoords = new float[yCoords.length];
            uncollapsedStrategy.recompute(editor, tree, tree, uncollapsedXCoords, uncollapsedYCoords, scaleX, scaleY, nameWidths, nameHeights,
                    nodeLabelDisplacement, addLineLength, highlightedId, metaLabelHeight, metaLabelWidths, metaLabelDepths, metaLabelOffsets,
                    subtreeLabelSizes);
        }

        // The order matters: setMinX needs depths from layoutNodes, setMaxX needs minX,
        // computeBounds needs both, and the overlap and background steps read coordinates and the
        // aligned radii.
        layoutNodes();
        setMinX();
        setMaxX();
        computeBounds();
        prepareLabelOverlapDetection();
        prepareBackgrounds();
        // Cached subtree shapes belong to the previous layout.
        subtreeBackgrounds.clear();
        // Runs last because it needs the final bounds and coordinates; it recomputes the bounds
        // once the scales are known.
        computeMaxNodeScalingFactor();
    }

    /**
     * For each combination of shown node kinds except none, bisects the scale between 1 and 10:
     * every shown node gets a square of side 6 * scale + 1 around its position, and a scale passes
     * only if no square meets an earlier one. The loop stops once the interval is below 0.001,
     * after 14 halvings, and stores the passing bound, so symbols that collide even at scale 1
     * still yield 1. Example: at scale 2 each square is 13 pixels wide.
     */
    protected void computeMaxNodeScalingFactor() {
        // Binary search for the largest node scaling at which no node symbols overlap
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                if (showLeaves == 0 && showInternals == 0) {
                    continue;
                }
                double max = 10, min = 1;
                while (max - min > 0.001) {
                    double mid = (max + min) / 2;
                    RectangleDecomposition boundingBoxes = new RectangleDecomposition((float) boundsMinY, (float) boundsMaxY);
                    boolean ok = true;
                    for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                        int i = getRealNodeId(n);
                        if (!n.isLeaf() && showInternals == 0 || n.isLeaf() && showLeaves == 0) {
                            continue;
                        }
                        Rectangle2D.Float r = new Rectangle2D.Float((float) (nodeX[i] - 3 * mid - 0.5), (float) (nodeY[i] - 3 * mid - 0.5),
                                (float) (6 * mid + 1), (float) (6 * mid + 1));
                        Rectangle2D.Float s = boundingBoxes.intersects(r);
                        if (s != null) {
                            ok = false;
                            break;
                        }
                        boundingBoxes.add(r);
                    }
                    if (ok) {
                        min = mid;
                    } else {
                        max = mid;
                    }
                }
                maxNodeScaling[showLeaves][showInternals] = min;
            }
        }
        // Bounds depend on maxNodeScaling[1][0], which only now holds a value.
        computeBounds();
    }

    /**
     * The main instance asks the editor to map a node of the collapsed tree to its id in the full
     * tree; the companion lays out the full tree itself, so there the ids already match.
     */
    protected int getRealNodeId(PhyloNode collapsedNode) {
        if (uncollapsedStrategy != null) {
            return editor.getRealNodeId(collapsedNode);
        } else {
            return collapsedNode.getId();
        }
    }

    /**
     * Builds a label box in polar form: x starts just outside the node's radius and the metadata
     * rings, the width is the name width plus padding, y is the node's angle in [0, 2π), and the
     * height is the angle the text height spans at that radius, (nameHeights + 0.1) / radius. With
     * add2PI the same box is moved up one turn, so a label near 2π can collide with one near 0.
     * Aligned boxes start further out by the name offset and therefore span a smaller angle.
     */
    protected Rectangle2D.Float getRectangle(int realNodeId, boolean aligned, boolean add2PI) {
        PhyloNode realNode = tree.getNode(realNodeId);
        float nameMinX = (float) (Math.sqrt(nodeX[realNodeId] * nodeX[realNodeId] + nodeY[realNodeId] * nodeY[realNodeId]) + 1.875 + metaDepth);
        // asin only yields angles of the right half plane; the next steps move the value into [0,
        // 2π) and mirror it for nodes with negative x. Example: a node at (-5, 5) gives asin ≈
        // 0.785, which is below π/2 and becomes π - 0.785 ≈ 2.356.
        float nameCenterY = (float) Math.asin((double) nodeY[realNodeId] / Math.sqrt(nodeX[realNodeId] * nodeX[realNodeId] + nodeY[realNodeId] * nodeY[realNodeId]));
        float nameH = (float) (2 * Math.PI * ((nameHeights + 0.1) / (2 * Math.PI * nameMinX)));
        if (nameCenterY < 0) {
            nameCenterY += 2 * Math.PI;
        }
        if (nodeX[realNodeId] < 0) {
            if (nameCenterY < Math.PI / 2) {
                nameCenterY = (float) (Math.PI / 2 + (Math.PI / 2 - nameCenterY));
            } else {
                // Here the angle lies in [3π/2, 2π) and becomes 3π minus it, which lies in (π,
                // 3π/2].
                nameCenterY = (float) (3 * Math.PI / 2 - (nameCenterY - 3 * Math.PI / 2));
            }
        }
        float nameW = (float) (nameWidths[realNodeId]+4.375);
        Rectangle2D.Float riUn = new Rectangle2D.Float(nameMinX, nameCenterY, nameW, nameH);
        Rectangle2D.Float riUn2 = new Rectangle2D.Float(nameMinX, nameCenterY + (float) (2 * Math.PI), nameW, nameH);
        // The aligned box sits further out, so its angular height is recomputed for the larger
        // radius.
        nameMinX += getNameOffset(realNode);
        nameH = (float) (2 * Math.PI * ((nameHeights + 0.1) / (2 * Math.PI * nameMinX)));
        Rectangle2D.Float riAl = new Rectangle2D.Float(nameMinX, nameCenterY, nameW, nameH);
        Rectangle2D.Float riAl2 = new Rectangle2D.Float(nameMinX, nameCenterY + (float) (2 * Math.PI), nameW, nameH);

        if (aligned) {
            if (add2PI) {
                return riAl2;
            } else {
                return riAl;
            }
        } else {
            if (add2PI) {
                return riUn2;
            } else {
                return riUn;
            }
        }
    }

    /**
     * Greedy overlap test for one node in one visibility combination: the first label placed in
     * traversal order wins, and a later label whose box or shifted box meets an accepted one is
     * hidden. Unaligned and aligned boxes are tested in separate decompositions. Nodes of a hidden
     * kind leave their flags untouched, and a node with zero name width keeps false.
     */
    protected void prepareLabelOverlapForNode(int realNodeId, int showInternals, int showLeaves) {
        PhyloNode realNode = tree.getNode(realNodeId);
        if (showInternals == 0 && !realNode.isLeaf()) {
            return;
        }
        if (showLeaves == 0 && realNode.isLeaf()) {
            return;
        }
        // Leaves are fully handled in the showInternals 0 pass, which runs first, so here they
        // copy that result; leaf labels thus take priority over internal labels placed after them.
        if (showInternals == 1 && realNode.isLeaf()) {
            mayDraw[0][1][showLeaves][realNodeId] = mayDraw[0][0][showLeaves][realNodeId];
            mayDraw[1][1][showLeaves][realNodeId] = mayDraw[1][0][showLeaves][realNodeId];
            return;
        }
        if (nameWidths[realNodeId] > 0.0) {
            Rectangle2D.Float riUn = getRectangle(realNodeId, false, false);
            Rectangle2D.Float riUn2 = getRectangle(realNodeId, false, true);
            Rectangle2D.Float riAl = getRectangle(realNodeId, true, false);
            Rectangle2D.Float riAl2 = getRectangle(realNodeId, true, true);

            // Both copies are tested so that overlap across the wrap at 2π is caught.
            Rectangle2D.Float intersectsWith = rUnaligned.intersects(riUn);
            if (intersectsWith == null) {
                intersectsWith = rUnaligned.intersects(riUn2);
            }
            if (intersectsWith != null) {
                mayDraw[0][showInternals][showLeaves][realNodeId] = false;
            } else {
                mayDraw[0][showInternals][showLeaves][realNodeId] = true;
                // Both copies are stored so later labels on either side of angle 0 see this one.
                rUnaligned.add(riUn);
                rUnaligned.add(riUn2);
                unRectMap.put(riUn, realNodeId);
                unRectMap.put(riUn2, realNodeId);
            }
            intersectsWith = rAligned.intersects(riAl);
            if (intersectsWith == null) {
                intersectsWith = rAligned.intersects(riAl2);
            }
            if (intersectsWith != null) {
                mayDraw[1][showInternals][showLeaves][realNodeId] = false;
            } else {
                mayDraw[1][showInternals][showLeaves][realNodeId] = true;
                rAligned.add(riAl);
                rAligned.add(riAl2);
                alRectMap.put(riAl, realNodeId);
                alRectMap.put(riAl2, realNodeId);
            }
        }
    }

    /**
     * Fills mayDraw for both showLeaves values. For each, fresh decompositions spanning two turns
     * are shared by the two showInternals passes, so internal labels are tested against the leaf
     * labels already placed.
     */
    protected void prepareLabelOverlapDetection() {
        for (int showLeaves = 0; showLeaves <= 1; showLeaves++) {
            rUnaligned = new RectangleDecomposition(0f, (float) Math.PI * 4);
            rAligned = new RectangleDecomposition((float) 0f, (float) Math.PI * 4);
            unRectMap = new HashMap<Rectangle2D.Float, Integer>();
            alRectMap = new HashMap<Rectangle2D.Float, Integer>();

            for (int showInternals = 0; showInternals <= 1; showInternals++) {
                for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                    prepareLabelOverlapForNode(getRealNodeId(collapsedNode), showInternals, showLeaves);
                }
            }

            // if a row has a highlight, make sure it is visible despite overlap
            if (highlightedId >= 0 && nameWidths[highlightedId] > 0.0) {
                // Reached only for a highlighted node with a visible name; its own flag then
                // depends only on its kind, true wherever nodes of that kind are shown.
                PhyloNode h1 = tree.getNode(highlightedId);

                // the highlighted may draw flag is always set
                for (int showInternals = 0; showInternals <= 1; showInternals++) {
                    for (int aligned = 0; aligned <= 1; aligned++) {
                        mayDraw[aligned][showInternals][showLeaves][highlightedId] = h1.isLeaf() ? showLeaves == 1 : showInternals == 1;
                    }
                }

                // after that, iterate over the other tree rows and check whether the highlighted label overlaps. if so, turn off other mayDraws
                for (int showInternals = 0; showInternals <= 1; showInternals++) {
                    for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
                        int id = getRealNodeId(collapsedNode);
                        if (id == highlightedId) {
                            continue;
                        }
                        for (int aligned = 0; aligned <= 1; aligned++) {
                            if (mayDraw[aligned][showInternals][showLeaves][highlightedId]) {
                                Rectangle2D.Float h = getRectangle(highlightedId, aligned == 1, false);
                                Rectangle2D.Float h2 = getRectangle(highlightedId, aligned == 1, true);
                                Rectangle2D.Float o = getRectangle(id, aligned == 1, false);
                                Rectangle2D.Float o2 = getRectangle(id, aligned == 1, true);
                                // Direct rectangle tests, each box against each shifted box, hide
                                // overlapping labels even if they had been accepted in the greedy
                                // pass.
                                if (h.intersects(o) || h.intersects(o2) || h2.intersects(o) || h2.intersects(o2)) {
                                    mayDraw[aligned][showInternals][showLeaves][id] = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Derives the extents used by getFitScale and the bounds getters. Every node contributes its
     * radius on both sides of both axes, so the extent is a square around the origin wherever a
     * node sits on the circle. Fixed extents allow a name on each side plus symbol and metadata
     * margins. Subtree labels are collected twice, unaligned for the outer radius and aligned with
     * layers lined up; when any exist they set the bounds, otherwise metadata rings do, otherwise
     * node radii plus the longest name.
     */
    protected void computeBounds() {
        // Starts from node 0 so the minimum and maximum hold a value before the loop.
        double minScalableX = nodeX[0] / scaleX;
        double maxScalableX = nodeX[0] / scaleX;
        double minScalableY = nodeY[0] / scaleX;
        double maxScalableY = nodeY[0] / scaleX;
        for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int realNodeId = getRealNodeId(collapsedNode);
            double dMid = Math.sqrt(nodeX[realNodeId] * nodeX[realNodeId] + nodeY[realNodeId] * nodeY[realNodeId]) / scaleX;
            minScalableX = Math.min(minScalableX, -dMid);
            maxScalableX = Math.max(maxScalableX, dMid);
            minScalableY = Math.min(minScalableY, -dMid);
            maxScalableY = Math.max(maxScalableY, dMid);
        }
        scalableWidth = maxScalableX - minScalableX;
        scalableHeight = maxScalableY - minScalableY;
        double longestName = nameWidths[0];
        for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int realNodeId = getRealNodeId(collapsedNode);
            longestName = Math.max(longestName, nameWidths[realNodeId]);
        }
        // nScale is half a symbol square (3 * scale) plus a margin when a scale is known, e.g. 8.5
        // at scale 2; otherwise nodeLabelDisplacement is used.
        double nScale = maxNodeScaling[1][0] < 0.0 ? nodeLabelDisplacement : 3 * maxNodeScaling[1][0] + 2.5;
        unscalableHeight = longestName * 2 + 4 * nScale + 2 * metaDepth + (metaDepth > 0.0 ? 2 * nScale : 0.0);
        unscalableWidth = longestName * 2 + 4 * nScale + 2 * metaDepth + (metaDepth > 0.0 ? 2 * nScale : 0.0);

        ArrayList<GeneralPath> linePaths = new ArrayList<GeneralPath>();
        ArrayList<Double> rotationList = new ArrayList<Double>();
        ArrayList<Point2D> labelBegins = new ArrayList<Point2D>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        ArrayList<Integer> layer = new ArrayList<Integer>();
        boolean rotated = editor.getNodeLayoutModel().getRotateSubtreeText();
        ArrayList<Double> arcs = new ArrayList<Double>();
        // The unaligned pass only yields the outer radius; its lists are cleared so the aligned
        // pass fills them alone.
        SubtreeStats unStats = collectSubtreeTexts(collapsedTree.getRoot(), linePaths, rotationList, labelBegins, nodes, arcs, layer, subtreeLabelSizes, metaLabelHeight, false, rotated, true);
        linePaths.clear();
        rotationList.clear();
        labelBegins.clear();
        nodes.clear();
        layer.clear();
        arcs.clear();
        collectSubtreeTexts(collapsedTree.getRoot(), linePaths, rotationList, labelBegins, nodes, arcs, layer, subtreeLabelSizes, metaLabelHeight, true, rotated, true);
        alignLayersOfSubtreeTexts(linePaths, rotationList, labelBegins, nodes, layer, subtreeLabelSizes, metaLabelHeight, rotated);
        
        if (labelBegins.size() > 0) {
            // Only the part of the outer radius beyond the largest node radius is treated as
            // fixed, counted on both sides.
            unscalableWidth = (unStats.depth - getMinX()) * 2;
            unscalableHeight = unscalableWidth;
            double maxAlignedDepth = 0.0;
            for (int i=0;i<labelBegins.size();i++) {
                Point2D p = labelBegins.get(i);
                // A label's outer radius is its start radius plus its height when rotated, or plus
                // its length along the ray otherwise.
                double depth = Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY()) + (rotated ? metaLabelHeight : subtreeLabelSizes.get(nodes.get(i)));
                maxAlignedDepth = Math.max(maxAlignedDepth, depth);
            }
            boundsMinX = -unStats.depth; // consider unscaled, as if we were not rotating the SLT
            boundsMaxX = -boundsMinX;
            boundsMinY = boundsMinX;
            boundsMaxY = boundsMaxX;
            alignedBoundsMaxX = maxAlignedDepth;
            alignedBoundsMinX = -alignedBoundsMaxX;
            alignedBoundsMinY = alignedBoundsMinX;
            alignedBoundsMaxY = alignedBoundsMaxX;
            alignedUnscalableWidth = (maxAlignedDepth - getMinX()) * 2;
        } else if (metaLabelOffsets.length > 0) {
            // Outer end of the last metadata ring, measured from where the rings begin.
            double metaOffset = metaLabelOffsets[metaLabelOffsets.length - 1] + metaLabelDepths[metaLabelDepths.length - 1];
            alignedBoundsMaxX = maxX + 2 * nScale + metaOffset;
            alignedBoundsMinX = -alignedBoundsMaxX;
            alignedBoundsMinY = alignedBoundsMinX;
            alignedBoundsMaxY = alignedBoundsMaxX;
            alignedUnscalableWidth = (alignedBoundsMaxX - getMinX()) * 2;
            boundsMinX = -unStats.depth; // consider unscaled, as if we were not rotating the SLT
            boundsMaxX = -boundsMinX;
            boundsMinY = boundsMinX;
            boundsMaxY = boundsMaxX;
        } else {
            // Without subtree labels or metadata, bounds are the node extents in pixels plus the
            // longest name and the symbol margin on each side.
            boundsMinX = minScalableX * scaleX - longestName - nScale;
            boundsMaxX = maxScalableX * scaleX + longestName + nScale;
            boundsMinY = minScalableY * scaleX - longestName - nScale;
            boundsMaxY = maxScalableY * scaleX + longestName + nScale;
            alignedBoundsMinX = -minX - longestName - 2 * nScale;
            alignedBoundsMaxX = minX + longestName + 2 * nScale;
            alignedBoundsMinY = alignedBoundsMinX;
            alignedBoundsMaxY = alignedBoundsMaxX;
        }
    }

    /**
     * Stores the inputs and allocates per-node state. The three arrays must be sized to the full
     * tree, since per-node values are indexed by real id even when a collapsed tree is laid out.
     * angles and the related arrays are reused when the size is unchanged, while mayDraw,
     * backgrounds and maxNodeScaling are replaced every time, which resets each label flag to
     * false and each scale to -1.
     */
    protected void setFields(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree, float[] xCoords, float[] yCoords,
            double scaleX, double scaleY, double[] nameWidths, double nameHeights, double nodeLabelDisplacement,
            double addLineLength, int highlightedId, double metaLabelHeight, double[] metaLabelWidths, double[] metaLabelDepths, double[] metaLabelOffsets, Map<PhyloNode, Double> subtreeLabelSizes) {
        if (xCoords.length != tree.getNodeCount() || yCoords.length != tree.getNodeCount() || nameWidths.length != tree.getNodeCount()) {
            throw new IllegalStateException("xCoords, yCoords and "
                    + "nameWidths must have the same length as the amount of nodes in the uncollapsed tree.");
        }

        this.editor = editor;
        this.tree = tree;
        this.collapsedTree = collapsedTree;
        this.nodeLabelDisplacement = nodeLabelDisplacement;
        this.addLineLength = addLineLength;
        this.subtreeLabelSizes = subtreeLabelSizes;
        this.highlightedId = highlightedId;
        this.metaLabelHeight = metaLabelHeight;
        this.metaLabelWidths = metaLabelWidths;
        this.metaLabelDepths = metaLabelDepths;
        this.metaLabelOffsets = metaLabelOffsets;
        // Outer end of the last metadata ring relative to where the rings begin; 0 without rings.
        metaDepth = 0.0;
        if (metaLabelDepths.length > 0) {
            metaDepth = metaLabelOffsets[metaLabelOffsets.length - 1] + metaLabelDepths[metaLabelDepths.length - 1];
        }
        // The caller's arrays are kept, so setCoordinates writes the layout back into them.
        nodeX = xCoords;
        nodeY = yCoords;
        if (angles == null || angles.length != xCoords.length) {
            angles = new double[xCoords.length];
            subtreeFromAngle = new double[xCoords.length];
            subtreeToAngle = new double[xCoords.length];
            depths = new double[xCoords.length];
        }
        mayDraw = new boolean[2][2][2][xCoords.length];
        backgrounds = new Shape[2][xCoords.length];
        this.scaleX = scaleX;
        this.nameHeights = nameHeights;
        this.nameWidths = nameWidths;
        maxNodeScaling = new double[2][2];
        maxNodeScaling[0][0] = maxNodeScaling[0][1] = maxNodeScaling[1][0] = maxNodeScaling[1][1] = -1.0;

    }

    /**
     * Angles and depths must exist before they are turned into coordinates.
     */
    private void layoutNodes() {
        prepareCircularLayout();
        setCoordinates();
    }

    /**
     * Editor size for which cachedFactor was computed; -1 forces the first computation.
     */
    private int cachedWidth = -1;
    private int cachedHeight = -1;
    private double cachedFactor = -1.0;

    /**
     * Angle in radians left free around the leaf start angle for metadata layer headers; 0 when no
     * header gets room.
     */
    protected double metaGap;

    /**
     * Finds the widest angle any metadata header takes on the circle through its layer's middle,
     * so the leaves can leave room for it. Example: a header 60 pixels wide at radius 100 sees a
     * circumference of 628.3, a fraction of 0.095, and needs 0.6 radians. If any header would need
     * more than half the circle, no gap is left at all.
     */
    protected void prepareMetaGap(double maxDepth) {
        double depth = mapX(maxDepth);
        double gap = 0.0;
        for (int i=0;i<metaLabelWidths.length;i++) {
            double curDepth = metaLabelOffsets[i] + depth + metaLabelDepths[i] / 2.0 - metaLabelHeight / 2.0;
            double circum = 2 * Math.PI * curDepth;
            double frac = metaLabelWidths[i] / circum;
            if (frac > 0.5) {
                metaGap = 0.0;
                return;
            }
            gap = Math.max(gap, frac * 2 * Math.PI);
        }
        metaGap = gap;
    }

    /**
     * metaGap is computed before the leaf slots because leafRadians shrinks with the gap; the fit
     * factor follows, then angles and depths.
     */
    private void prepareCircularLayout() {
        double maxDepth = getMaxDepth(collapsedTree.getRoot());
        prepareMetaGap(maxDepth);
        prepareLeafOffsets();
        // We want to find a scaling factor such that there is no overlapping in the label positions.
        int width = editor.getEditorWidth();
        int height = editor.getEditorHeight();

        // The fit factor is only recomputed when the editor size changes, so other changes at the
        // same size reuse the old factor.
        if ( (cachedWidth != width) || (cachedHeight != height) ){
            cachedWidth = width;
            cachedHeight = height;

            double zoom = editor.getZoomFactor();
            double w = width / zoom - 23; //width in sub editor
            double h = height / zoom - 48; //height in sub editor
            // maxNodeScaling is swapped for an unset table so computeBounds uses the label
            // displacement as margin, then restored and the bounds recomputed. At this point
            // angles, depths and coordinates still hold whatever the previous layout stored.
            double[][] tmpMax = maxNodeScaling;
            maxNodeScaling = new double[2][2];
            maxNodeScaling[0][0] = maxNodeScaling[0][1] = maxNodeScaling[1][0] = maxNodeScaling[1][1] = -1.0;
            computeBounds();
            cachedFactor = getFitScale(w, h, false);
            maxNodeScaling = tmpMax;
            computeBounds();
        }
        // The root sits at a tenth of the maximum depth from the origin. Example: with maximum
        // depth 2.0 the root is at 0.2 and a child on a branch of 0.5 at 0.7.
        prepareAnglesAndDepths(collapsedTree.getRoot(), maxDepth / 10, cachedFactor);
    }

    /**
     * Moves an angle into [0, 2π) by whole turns; e.g. -0.5 becomes about 5.78.
     */
    private double normalize(double r) {
        while (r < 0) {
            r+=2*Math.PI;
        }
        while (r >= 2*Math.PI) {
            r-=2*Math.PI;
        }
        return r;
    }

    /**
     * Longest path from a node down to a leaf using padded branch lengths; a leaf gives 0.
     */
    private double getMaxDepth(PhyloNode collapsedNode) {
        if (collapsedNode.isLeaf()) {
            return 0;
        }
        double max = 0;
        for (Iterator<PhyloNode> it = collapsedNode.getChildIterator(); it.hasNext(); ) {
            PhyloNode c = it.next();
            max = Math.max(max, getMaxDepth(c) + getBranchLengthWithAdd(c));
        }
        return max;
    }

    /**
     * Collects collapsedNode and all nodes below it that lie within the given depth of it.
     * @param collapsedNode
     * @param unscaledDepth
     * @param res is filled with the nearby nodes
     * @param scaleFactor factor applied to the branch lengths
     */
    protected void getNearbyNodes(PhyloNode collapsedNode, double unscaledDepth, ArrayList<PhyloNode> res, double scaleFactor) {
        // A node is added only if the budget left after its own branch is still non-negative.
        // Example: with budget 18 and scaled branches of 10, a child (8 left) is added and a
        // grandchild (-2 left) is not.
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
     * Starts the iterative traversal from one node; an explicit stack replaces recursion.
     */
    private void prepareAnglesAndDepths(PhyloNode collapsedNode, double branchDepth, double scaleFactor) {
        Deque<PrepareAnglesAndDepthsStackFrame> stack = new ArrayDeque<PrepareAnglesAndDepthsStackFrame>();
        stack.addFirst(new PrepareAnglesAndDepthsStackFrame(collapsedNode, branchDepth));
        prepareAnglesAndDepths(stack, scaleFactor);
    }

    /**
     * One pending node: its depth, its child iterator (null for a leaf), the angle it will get,
     * and the real id of the child visited last, whose angle bounds the node's midpoint.
     */
    final class PrepareAnglesAndDepthsStackFrame {

        final int realNodeId;
        final PhyloNode collapsedNode;
        final double branchDepth;
        final Iterator<PhyloNode> childId;
        double angle = 0.0;
        int lastChildRealId = 0;

        PrepareAnglesAndDepthsStackFrame(PhyloNode collapsedNode, double branchDepth) {
            this.collapsedNode = collapsedNode;
            this.branchDepth = branchDepth;
            realNodeId = getRealNodeId(collapsedNode);
            childId = collapsedNode.isLeaf() ? null : collapsedNode.getChildIterator();
        }
    }

    /**
     * Post-order walk: a frame stays on the stack until all its children are done, so a parent
     * reads its children's angles and spans after they are written. Leaves are numbered in visit
     * order and placed one slot apart; internal nodes take the midpoint of their first and last
     * child angles, or, with symbol overlap avoidance on and internal symbols shown, the middle of
     * the gap between nearby node angles that surrounds that midpoint.
     */
    private void prepareAnglesAndDepths(Deque<PrepareAnglesAndDepthsStackFrame> stack, double scaleFactor) {
        int leafNumber = 0;
        while (!stack.isEmpty()) {
            PrepareAnglesAndDepthsStackFrame state = stack.peek();
            if (!state.collapsedNode.isLeaf()) {
                if (state.childId.hasNext()) {
                    PhyloNode collapsedChild = state.childId.next();
                    state.lastChildRealId = getRealNodeId(collapsedChild);
                    stack.addFirst(new PrepareAnglesAndDepthsStackFrame(collapsedChild, state.branchDepth + getBranchLengthWithAdd(collapsedChild)));
                    continue;
                } else {
                    double firstY = angles[getRealNodeId(state.collapsedNode.getChildIterator().next())];
                    double lastY = angles[state.lastChildRealId];

                    if (editor.getNodeLayoutModel().getAvoidOverlappingSymbols() && editor.getNodeLayoutModel().showInternalNodeSymbols()) {
                        ArrayList<PhyloNode> nearbyIndices = new ArrayList<PhyloNode>();
                        float maxNodeSymbolSize = (float) Math.max(editor.getNodeLayoutModel().getNodeSymbolSize(), editor.getMetadataLayoutModel().getMaxNodeSymbolSize());
                        // Gathers nodes within six symbol sizes below, with branches scaled by the
                        // fit factor. Index 0 is this node itself, whose angle is not yet set in
                        // this pass, so it is skipped below.
                        getNearbyNodes(state.collapsedNode, 6.0 * maxNodeSymbolSize, nearbyIndices, scaleFactor);

                        double mid = (firstY + lastY) / 2;
                        ArrayList<Double> yCoords = new ArrayList<Double>();
                        if (nearbyIndices.size() <= 1) {
                            state.angle = (float) mid;
                        } else {
                            yCoords.add(firstY);
                            yCoords.add(lastY);
                            for (int i = 1; i < nearbyIndices.size(); i++) {
                                yCoords.add(angles[getRealNodeId(nearbyIndices.get(i))]);
                            }
                            Collections.sort(yCoords);
                            // Finds the first sorted angle at or past the midpoint and takes the
                            // middle between it and the angle before it. Example: first child 1.0,
                            // last 2.0 and a nearby node at 1.5 sort to [1.0, 1.5, 2.0]; the scan
                            // stops at 1.5 and the angle becomes 1.25.
                            int at = 0;
                            for (; at < yCoords.size() - 1; at++) {
                                if (yCoords.get(at + 1) >= mid) {
                                    break;
                                }
                            }
                            state.angle = (float) (yCoords.get(at + 1) + yCoords.get(at)) / 2;
                        }
                    } else {
                        state.angle = (float) (firstY + lastY) / 2;
                    }

                    // During this phase, collect the range of angles that the subtree of each node spans,
                    // to avoid overlap with subtree labels/backgrounds
                    Iterator<PhyloNode> it = state.collapsedNode.getChildIterator();
                    // A node's span is the smallest start and largest end among its children,
                    // which bottoms out in leaf angles.
                    double fromAngle = Double.POSITIVE_INFINITY;
                    double toAngle = Double.NEGATIVE_INFINITY;
                    while (it.hasNext()) {
                        int realChildId = getRealNodeId(it.next());
                        fromAngle = Math.min(fromAngle, subtreeFromAngle[realChildId]);
                        toAngle = Math.max(toAngle, subtreeToAngle[realChildId]);
                    }

                    subtreeFromAngle[state.realNodeId] = fromAngle;
                    subtreeToAngle[state.realNodeId] = toAngle;
                }
            } else {
                // Start at the top of the circle with leaf 0
                state.angle = 4.71238998038469 + (metaGap / 2.0) + (leafNumber + (metaGap > 0.0 ? 1 : 0)) * leafRadians;
                // Save subtree degree spanning for current leaf (degree of triangle edges must be zero since it is a leaf)
                subtreeFromAngle[state.realNodeId] = state.angle;
                subtreeToAngle[state.realNodeId] = state.angle;
            }
            // Every node stores its angle and depth here before its frame is popped; the leaf
            // counter then advances, so the next leaf lands one slot further. With a gap, leaves
            // shift by half the gap plus one slot, so the free arc between the last and the first
            // leaf, the gap plus two slots, is centred on the start angle. Example: 10 leaves
            // without a gap put leaf 3 at the start angle plus 3 * 0.628.
            angles[state.realNodeId] = state.angle;
            depths[state.realNodeId] = state.branchDepth;
            stack.pop();
            if (state.collapsedNode.isLeaf()) {
                leafNumber++;
            }
        }
    }

    /**
     * Polar to Cartesian helpers; with the AWT y axis pointing down, growing angles run clockwise
     * on screen.
     */
    private float getXInAngle(double angle, double length) {
        return (float) (Math.cos(angle) * length);
    }

    private float getYInAngle(double angle, double length) {
        return (float) (Math.sin(angle) * length);
    }

    private double getAngle(double x, double y) {
        double angle = Math.atan2(y, x);
        // atan2 ranges from -pi to pi - conform to our ranges from 0 to 2pi
        return angle < 0 ? angle + 2 * Math.PI : angle;
    }

    /**
     * Needs metaGap first. Example: 10 leaves and no gap give 2π / 10 ≈ 0.628 per leaf; a gap of
     * 0.6 gives (6.283 - 0.6) / 11 ≈ 0.517, since one slot more than there are leaves is shared
     * out.
     */
    protected void prepareLeafOffsets() {
        numLeaves = 0;
        countLeaves(collapsedTree.getRoot());
        leafRadians = (2 * Math.PI - metaGap) / (numLeaves + (metaGap == 0.0 ? 0 : 1));
    }

    /**
     * Adds every leaf below node to numLeaves, which the caller resets first.
     */
    private void countLeaves(PhyloNode node) {
        if (node.isLeaf()) {
            numLeaves++;
        } else {
            for (Iterator<PhyloNode> it = node.getChildIterator(); it.hasNext();) {
                PhyloNode child = it.next();
                countLeaves(child);
            }
        }
    }

    /**
     * Converts each node's angle and unscaled depth into pixels, scaling both axes by scaleX so
     * circles stay round.
     */
    protected void setCoordinates() {
        for (PhyloNode collapsedNode : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int realNodeId = getRealNodeId(collapsedNode);
            nodeX[realNodeId] = mapX(getXInAngle(angles[realNodeId], depths[realNodeId]));
            nodeY[realNodeId] = mapY(getYInAngle(angles[realNodeId], depths[realNodeId]));
        }
    }

    private float mapX(double oriX) {
        return (float) (scaleX * oriX);
    }

    private float mapY(double oriY) {
        return (float) (scaleX * oriY);
    }

    /**
     * Stores the largest pixel radius of any node, at least 0, which is where aligned labels begin
     * and the reference for name offsets.
     */
    protected void setMinX() {
        float minX = 0;
        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int i = getRealNodeId(n);
            minX = Math.max(minX, mapX(depths[i]));
        }
        this.minX = minX;
    }

    private float getMinX() {
        return minX;
    }

    /**
     * Outer radius of aligned labels: minX plus the widest name and twice the displacement over
     * all nodes; must run after setMinX.
     */
    protected void setMaxX() {
        float minX = getMinX();
        float maxX = minX;
        for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(collapsedTree.getRoot()))) {
            int i = getRealNodeId(n);
            maxX = Math.max(maxX, (float) (minX + nameWidths[i] + 2 * nodeLabelDisplacement));
        }
        this.maxX = maxX;
    }

    private float getMaxX() {
        return maxX;
    }

    /**
     * How far a leaf label moves outward to reach the aligned radius; internal labels stay put.
     * Example: minX 200 and a leaf at radius 150 give 50. The node is looked up by its own id.
     */
    @Override
    public float getNameOffset(PhyloNode n) {
        if (!n.isLeaf()) {
            return 0;
        }
        float minX = getMinX();
        return minX - mapX(depths[n.getId()]);
    }

    /**
     * Index 0 holds unaligned and index 1 aligned label backgrounds, keyed by real node id; only
     * leaves get a shape, other entries stay null.
     */
    protected void prepareBackgrounds() {
        ArrayList<Shape> res = new ArrayList<Shape>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        getLabelBackground(res, nodes, false);
        for (int i = 0; i < res.size(); i++) {
            backgrounds[0][nodes.get(i).getId()] = res.get(i);
        }
        res.clear();
        nodes.clear();
        getLabelBackground(res, nodes, true);
        for (int i = 0; i < res.size(); i++) {
            backgrounds[1][nodes.get(i).getId()] = res.get(i);
        }
    }

    private void getLabelBackground(List<Shape> res, List<PhyloNode> nodes, boolean aligned) {
        float minX = getMinX();
        float maxX = getMaxX();
        reportFrameBackgrounds(res, nodes, collapsedTree.getRoot(), 0, minX, maxX, aligned);
    }

    final class ReportFrameBackgroundsStackFrame {

        final PhyloNode collapsedNode;
        final int realNodeId;
        final PhyloNode realNode;
        final Iterator<PhyloNode> childIt;

        public ReportFrameBackgroundsStackFrame(PhyloNode collapsedNode) {
            this.collapsedNode = collapsedNode;
            realNodeId = getRealNodeId(collapsedNode);
            realNode = tree.getNode(realNodeId);
            childIt = collapsedNode.getChildIterator();
        }
    }

    private void reportFrameBackgrounds(List<Shape> res, List<PhyloNode> nodes, PhyloNode collapsedNode, int leafNumber, float minX, float maxX, boolean aligned) {
        Deque<ReportFrameBackgroundsStackFrame> stack = new ArrayDeque<ReportFrameBackgroundsStackFrame>();
        stack.addFirst(new ReportFrameBackgroundsStackFrame(collapsedNode));
        reportFrameBackgrounds(res, nodes, stack, aligned);
    }

    /**
     * Iterative depth-first walk that emits, for each leaf, a four-corner band along one ray,
     * nameHeights wide and centred on it. Aligned bands run from just past minX to maxX; unaligned
     * ones start just past the leaf's own radius and end past its name width.
     */
    private void reportFrameBackgrounds(List<Shape> res, List<PhyloNode> nodes, Deque<ReportFrameBackgroundsStackFrame> stack, boolean aligned) {
        int leafNumber = 0;
        while (!stack.isEmpty()) {
            ReportFrameBackgroundsStackFrame state = stack.peek();
            if (state.collapsedNode.isLeaf()) {
                float beginDepth;
                float endDepth;
                if (aligned) {
                    beginDepth = (float) (minX + nodeLabelDisplacement * 0.75);
                    endDepth = maxX;
                } else {
                    beginDepth = (float) (mapX(depths[state.realNodeId]) + nodeLabelDisplacement * 0.75);
                    endDepth = (float) (mapX(depths[state.realNodeId]) + nameWidths[state.realNodeId] + nodeLabelDisplacement * 1.5);
                }

                GeneralPath p = new GeneralPath();
                float bX = getXInAngle(leafNumber * leafRadians, beginDepth);
                float bY = getYInAngle(leafNumber * leafRadians, beginDepth);
                float eX = getXInAngle(leafNumber * leafRadians, endDepth);
                float eY = getYInAngle(leafNumber * leafRadians, endDepth);

                // A vector across the ray with length nameHeights; half of it on each side gives
                // the band's width.
                float orthX = getXInAngle((leafNumber * leafRadians) + Math.PI / 2, nameHeights);
                float orthY = getYInAngle((leafNumber * leafRadians) + Math.PI / 2, nameHeights);

                p.moveTo(bX - orthX / 2.0, bY - orthY / 2.0);
                p.lineTo(bX + orthX / 2.0, bY + orthY / 2.0);
                p.lineTo(eX + orthX / 2.0, eY + orthY / 2.0);
                p.lineTo(eX - orthX / 2.0, eY - orthY / 2.0);
                p.lineTo(bX - orthX / 2.0, bY - orthY / 2.0);

                p.closePath();
                res.add(p);
                nodes.add(state.realNode);
                stack.pop();
                leafNumber++;
            } else if (state.childIt.hasNext()) {
                stack.addFirst(new ReportFrameBackgroundsStackFrame(state.childIt.next()));
            } else {
                stack.pop();
                leafNumber++;
            }
        }
    }

    /**
     * Returns the depth (edge length) from the node of the subtree of which the
     * padding is desired, and the depth to which the node it closest following
     * the root. Typically this should be the depth of the subtree of which the
     * padding is desired minus the depth of the subtree which has the node in
     * question as root.
     */
    private double nodeRootDepthPadding(PhyloNode collapsedNode) {
        // The result is the node's padded branch length in unscaled units; the root gives 0.
        if (collapsedNode.getParent() != null) {
            int realNodeId = getRealNodeId(collapsedNode);
            int realParentId = getRealNodeId(collapsedNode.getParent());
            return depths[realNodeId] - depths[realParentId];
        }
        return 0.0;
    }

    /**
     * Returns a cached shape when the node was asked for before in this layout. A leaf gets a
     * circle of twice the node symbol radius; an internal node gets an outline that follows an
     * inner arc at its own depth, steps out to each leaf's depth, and closes back along the inner
     * arc, padded by half a leaf slot on both ends.
     */
    @Override
    public Shape getSubtreeBackground(PhyloNode collapsedNode) {
        Shape shape = subtreeBackgrounds.get(collapsedNode);
        if (shape != null) {
            return shape;
        }

        // Deepest value in the whole depth array, used as the common outer radius when labels are
        // aligned.
        double maxDepth = Double.MIN_VALUE;
        for (double depth : depths) {
            if (depth > maxDepth) {
                maxDepth = depth;
            }
        }

        int realNodeId = getRealNodeId(collapsedNode);
        if (collapsedNode.isLeaf()) {
            // bubble
            float radius = editor.getScaleFactor() * 3.0F * 2; // this circle is exactly the size of a node symbol,
            // so make it larger
            Ellipse2D.Float circle = new Ellipse2D.Float(nodeX[realNodeId] - radius, nodeY[realNodeId] - radius, radius * 2, radius * 2);
            shape = circle;
        } else {
            GetSubtreeBackgroundRecState state = new GetSubtreeBackgroundRecState(collapsedNode);
            getSubtreeBackgroundRec(collapsedNode, maxDepth, state);
            // Half a slot past the last leaf mirrors the start half a slot before the first leaf.
            double paddedLastLeafAngle = state.lastLeafAngle + getAnglePadding();
            // draw the arc for the last angle:
            approximateArc(state.path,
                    state.lastLeafAngle, paddedLastLeafAngle,
                    state.lastLeafDepth, false);

            state.path.lineTo(mapX(getXInAngle(paddedLastLeafAngle, state.rootDepth)),
                    mapY(getYInAngle(paddedLastLeafAngle, state.rootDepth)));
            // draw the arc for the root angle:
            approximateArc(state.path, paddedLastLeafAngle, state.rootAngle, state.rootDepth, false);
            state.path.closePath();
            shape = state.path;
        }
        subtreeBackgrounds.put(collapsedNode, shape);
        return shape;
    }

    /**
     * Running state of one outline: the inner corner at the root angle, the path so far, and the
     * last leaf reached, null until the first leaf.
     */
    private class GetSubtreeBackgroundRecState {

        public final double rootAngle;
        public final double rootDepth;
        public final GeneralPath path;
        public Double lastLeafAngle = null;
        public Double lastLeafDepth = null;

        public GetSubtreeBackgroundRecState(PhyloNode collapsedRoot) {
            int realRootId = getRealNodeId(collapsedRoot);
            rootAngle = angles[realRootId];
            // The inner arc lies just inside the node, by the depth padding.
            rootDepth = depths[realRootId] - getDepthPadding();
            path = new GeneralPath();
        }
    }

    /**
     * Returns the padding that should exist between the node and surrounding
     * subtree bubble.
     *
     * @return the padding
     */
    private double getDepthPadding() {
        // Three scaled pixels, divided by scaleX because paths here are built in unscaled units
        // and mapped later; e.g. scale factor 1 and scaleX 50 give 0.06.
        return editor.getScaleFactor() * 3.0F / scaleX;
    }

    private double getAnglePadding() {
        return leafRadians / 2;
    }

    /**
     * Visits leaves in child order. The first leaf starts the path at the root corner and runs
     * along the inner arc to half a slot before it; each later leaf is joined by an arc on the
     * previous leaf's radius to the halfway angle, a radial step to the new radius, and an arc on
     * to the leaf, giving a stepped edge that follows leaf depths.
     */
    private void getSubtreeBackgroundRec(PhyloNode collapsedNode, double maxDepth, GetSubtreeBackgroundRecState state) {
        if (collapsedNode.isLeaf()) {
            int realNodeId = getRealNodeId(collapsedNode);
            double nodeAngle = angles[realNodeId];
            // With aligned labels every leaf uses the same outer radius, so the stepped edge
            // becomes a single arc.
            double nodeDepth = editor.getNodeLayoutModel().getAlignLabels() ? maxDepth : depths[realNodeId];
            nodeDepth += getDepthPadding();
            if (state.lastLeafAngle == null) {
                double paddedNodeAngle = nodeAngle - getAnglePadding();
                // this is the first node, so we have to draw the arc from the root angle to the node angle:
                state.path.moveTo(mapX(getXInAngle(state.rootAngle, state.rootDepth)),
                        mapY(getYInAngle(state.rootAngle, state.rootDepth)));
                approximateArc(state.path, state.rootAngle, paddedNodeAngle, state.rootDepth, false);
                state.path.lineTo(mapX(getXInAngle(paddedNodeAngle, nodeDepth)),
                        mapY(getYInAngle(paddedNodeAngle, nodeDepth)));
                approximateArc(state.path, paddedNodeAngle, nodeAngle, nodeDepth, false);
            } else {
                double midAngle = state.lastLeafAngle + (nodeAngle - state.lastLeafAngle) / 2.0;
                approximateArc(state.path, state.lastLeafAngle, midAngle, state.lastLeafDepth, false);
                state.path.lineTo(mapX(getXInAngle(midAngle, nodeDepth)),
                        mapY(getYInAngle(midAngle, nodeDepth)));
                approximateArc(state.path, midAngle, nodeAngle, nodeDepth, false);
            }
            state.lastLeafAngle = nodeAngle;
            state.lastLeafDepth = nodeDepth;
        } else {
            for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                getSubtreeBackgroundRec(collapsedChild, maxDepth, state);
            }
        }
    }

    /**
     * Largest unscaled depth in the subtree, the node itself included.
     */
    private double getNodeMaxDepth(PhyloNode collapsedNode) {
        int realNodeId = getRealNodeId(collapsedNode);
        double max = depths[realNodeId];
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            max = Math.max(max, getNodeMaxDepth(collapsedChild));
        }
        return max;
    }

    /**
     * Builds a radial line separating two adjacent siblings. It lies midway between the left
     * sibling's last leaf and the right sibling's first leaf, or a quarter slot beyond the one
     * leaf present; it starts at the parent depth of collapsedLineLengthNode and runs for the
     * longest of twice the label displacement, twice that node's branch, or out to its deepest
     * descendant. Null when both siblings or the length node are missing.
     */
    @Override
    public Shape getLineBetweenSiblings(PhyloNode collapsedLeftSibling, PhyloNode collapsedRightSibling, PhyloNode collapsedLineLengthNode) {
        PhyloNode leftLeaf;
        // Follows last children down to the rightmost leaf; a null sibling leaves null.
        for (leftLeaf = collapsedLeftSibling; leftLeaf != null && !leftLeaf.isLeaf(); leftLeaf = leftLeaf.getChildAt(leftLeaf.getChildCount() - 1)) {
        }
        PhyloNode rightLeaf;
        for (rightLeaf = collapsedRightSibling; rightLeaf != null && !rightLeaf.isLeaf(); rightLeaf = rightLeaf.getChildAt(0)) {
        }

        if (collapsedLeftSibling == null && collapsedRightSibling == null || collapsedLineLengthNode == null) {
            return null;
        }
        double angle;
        if (collapsedLeftSibling == null) {
            angle = angles[getRealNodeId(rightLeaf)] - leafRadians / 4;
        } else if (collapsedRightSibling == null) {
            angle = angles[getRealNodeId(leftLeaf)] + leafRadians / 4;
        } else {
            int realLeftLeafId = getRealNodeId(leftLeaf);
            angle = angles[realLeftLeafId]
                    + (angles[getRealNodeId(rightLeaf)] - angles[realLeftLeafId]) / 2;
        }
        int realLineLengthNodeId = getRealNodeId(collapsedLineLengthNode);
        double depthPadding = nodeRootDepthPadding(collapsedLineLengthNode);
        double startDepth = depths[realLineLengthNodeId] - depthPadding;
        // Example: scaleX 50, displacement 5, branch 0.3 and a deepest descendant 1.0 past the
        // start give candidates 0.2, 0.6 and 1.0, so the line is 1.0 long.
        double lineDepth = Math.max(2 * nodeLabelDisplacement / scaleX, Math.max(depthPadding * 2, getNodeMaxDepth(collapsedLineLengthNode) - startDepth));
        double endDepth = startDepth + lineDepth;
        return new Line2D.Float(
                mapX(getXInAngle(angle, startDepth)), mapY(getYInAngle(angle, startDepth)),
                mapX(getXInAngle(angle, endDepth)), mapY(getYInAngle(angle, endDepth)));
    }

    /**
     * Chooses the sibling of a dragged node next to the point (x, y), on the dragged node's side.
     * Child angles are normalised and unwrapped to increase in child order; if the point falls
     * between children i-1 and i, child i is returned when i is at or before the node's index,
     * else child i-1. A point in the remaining arc past the last child goes to the first or last
     * child by which half of that arc holds it. Null for a missing node or the root.
     */
    @Override
    public PhyloNode nodeMoverFindNode(PhyloNode realNode, double x, double y) {
        if (realNode == null || realNode.getParent() == null) {
            return null;
        }
        PhyloNode parent = realNode.getParent();

        int parentChildrenAmount = realNode.getParent().getChildCount();
        int nodeChildId = parent.getIndexOfChild(realNode);
        double angle = getAngle(x, y);
        PhyloNode lastChild = parent.getChildAt(0);
        double lastChildAngle = normalize(angles[lastChild.getId()]);
        for (int i = 1; i < parentChildrenAmount; i++) {
            PhyloNode child = parent.getChildAt(i);
            double childAngle = normalize(angles[child.getId()]);
            while (childAngle < lastChildAngle) {
                childAngle += 2 * Math.PI;
            }
            if (angle > lastChildAngle && angle <= childAngle) {
                return (i <= nodeChildId ? child : lastChild);
            }
            lastChildAngle = childAngle;
            lastChild = child;
        }

        // Example: first child at 1.0 and last at 4.0 give a relative last angle of 3.0 and a
        // split at 3.0 + (6.283 - 3.0) / 2 ≈ 4.64; a point at 0.5 becomes 5.78 and goes to the
        // first child, one at 4.5 becomes 3.5 and goes to the last.
        double firstChildAngle = normalize(angles[parent.getChildAt(0).getId()]);
        while (lastChildAngle - firstChildAngle > 2 * Math.PI) {
            firstChildAngle += 2 * Math.PI;
        }
        lastChildAngle -= firstChildAngle;
        double angleBetweenFirstAndLastNode = lastChildAngle + (2 * Math.PI - lastChildAngle) / 2;
        angle -= firstChildAngle;
        if (angle < 0) {
            angle += 2 * Math.PI;
        }
        return parent.getChildAt(angle >= angleBetweenFirstAndLastNode ? 0 : parent.getChildCount() - 1);
    }

    private void addToList(Map<PhyloNode, GeneralPath> paths, PhyloNode node, GeneralPath gp) {
        paths.put(node, gp);
    }

    /**
     * Builds one path per collapsed node: the root's runs from the origin to its position, and
     * every other node's runs from the node inward to its parent's depth and along that circle to
     * the parent's angle.
     */
    @Override
    public Map<PhyloNode, GeneralPath> layoutEdges(int curveRadius) {
        Map<PhyloNode, GeneralPath> paths = new HashMap<PhyloNode, GeneralPath>();

        PhyloNode collapsedRoot = collapsedTree.getRoot();
        GeneralPath gp = new GeneralPath();
        gp.moveTo(0, 0);
        int realRootId = getRealNodeId(collapsedRoot);
        gp.lineTo(nodeX[realRootId], nodeY[realRootId]);
        addToList(paths, collapsedRoot, gp);
        drawLines(paths, collapsedRoot);
        return paths;
    }

    /**
     * Rotation of (x, y) by an angle given through its cosine and sine.
     */
    private double rotateX(double x, double y, double cosAngle, double sinAngle) {
        return x * cosAngle - y * sinAngle;
    }

    private double rotateY(double x, double y, double cosAngle, double sinAngle) {
        return x * sinAngle + y * cosAngle;
    }

    /**
     * Approximate an arc with <code>8</code> cubic curve operations
     *
     * @param p the path to add the arc to, absolute
     * @param fAngle from angle
     * @param lAngle to angle
     * @param depth the unscaled radius of the arc
     */
    protected void approximateArc(GeneralPath p, double fAngle, double lAngle, double depth) {
        approximateArc(p, fAngle, lAngle, depth, true);
    }

    @Override
    public boolean usesCurvature() {
        return false;
    }

    /**
     * Splits the angle range into eight equal pieces and draws each as one cubic Bézier: the unit
     * arc from -θ/2 to θ/2 about the x-axis with the usual control points for such a symmetric
     * arc, scaled to depth, rotated to the piece's centre angle and mapped to pixels. Without
     * mayMoveTo the first curve continues from the path's current point, which the caller must
     * place at the arc start; with it every piece opens its own subpath. An lAngle below fAngle
     * draws the arc in the opposite direction.
     */
    protected void approximateArc(GeneralPath p, double fAngle, double lAngle, double depth, boolean mayMoveTo) {
        double diffAngle = lAngle - fAngle;
        int pieces = 8;
        double theta = diffAngle / pieces;
        double phi = theta / -2.0;
        double ax = Math.cos(phi);
        double ay = Math.sin(phi);
        double bx = ax;
        double by = -ay;
        double axp = (4 - ax) / 3;
        double ayp = (1 - ax) * (3 - ax) / (3 * ay);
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
            // Centre angle of piece i. Example: a quarter circle from 0 to π/2 gives θ = π/16, and
            // piece i spans iθ to (i + 1)θ around (i + 1/2)θ.
            double rotateBy = fAngle - phi + theta * i;
            double cosRotateBy = Math.cos(rotateBy);
            double sinRotateBy = Math.sin(rotateBy);
            float rax = mapX(rotateX(ax, ay, cosRotateBy, sinRotateBy));
            float ray = mapY(rotateY(ax, ay, cosRotateBy, sinRotateBy));
            float rbx = mapX(rotateX(bx, by, cosRotateBy, sinRotateBy));
            float rby = mapY(rotateY(bx, by, cosRotateBy, sinRotateBy));
            float raxp = mapX(rotateX(axp, ayp, cosRotateBy, sinRotateBy));
            float rayp = mapY(rotateY(axp, ayp, cosRotateBy, sinRotateBy));
            float rbxp = mapX(rotateX(bxp, byp, cosRotateBy, sinRotateBy));
            float rbyp = mapY(rotateY(bxp, byp, cosRotateBy, sinRotateBy));
            if (mayMoveTo) {
                p.moveTo(rax, ray);
            }
            // A zero-length range makes ay zero and the control y 0/0, so NaN pieces are skipped
            // rather than added to the path.
            if (Float.isNaN(raxp) || Float.isNaN(rayp) || Float.isNaN(rbxp) || Float.isNaN(rbyp) || Float.isNaN(rbx) || Float.isNaN(rby)) {
                continue;
            }
            p.curveTo(raxp, rayp,
                    rbxp, rbyp,
                    rbx, rby);
        }
    }

    /**
     * Post-order: children are handled first, then the edges from this node to each child.
     */
    protected void drawLines(Map<PhyloNode, GeneralPath> paths, PhyloNode collapsedNode) {
        for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            drawLines(paths, child);
        }
        drawToNodes(collapsedNode, IteratorTools.getList(collapsedNode.getChildIterator()), paths);
    }

    /**
     * Each path is keyed by the child: a radial segment from the child to the parent's depth, then
     * the arc along that depth to the parent's angle, with a separate subpath per arc piece.
     */
    private void drawToNodes(PhyloNode fromCollapsedNode, List<PhyloNode> toCollapsedNodes, Map<PhyloNode, GeneralPath> paths) {
        int fromRealNodeId = getRealNodeId(fromCollapsedNode);
        double fromDepth = depths[fromRealNodeId];
        for (PhyloNode toNode : toCollapsedNodes) {
            GeneralPath gp = new GeneralPath();
            int toRealNodeId = getRealNodeId(toNode);
            double cAngle = angles[toRealNodeId];
            gp.moveTo(nodeX[toRealNodeId], nodeY[toRealNodeId]);
            gp.lineTo(mapX(getXInAngle(cAngle, fromDepth)), mapY(getYInAngle(cAngle, fromDepth)));
            approximateArc(gp, cAngle, angles[fromRealNodeId], fromDepth);
            paths.put(toNode, gp);
        }
    }

    /**
     * Reads the flag computed for this visibility combination; an id beyond the arrays gives
     * false.
     */
    @Override
    public boolean mayDrawLabel(PhyloNode node, boolean aligned, boolean showInternals, boolean showLeaves) {
        boolean[] mayDrawNodeIds = mayDraw[aligned ? 1 : 0][showInternals ? 1 : 0][showLeaves ? 1 : 0];
        return node.getId() < mayDrawNodeIds.length ? mayDrawNodeIds[node.getId()] : false;
    }

    /**
     * Largest pixels-per-unit scale that fits: the fixed parts, capped at 90 % of the space, are
     * subtracted and the rest divided by the scalable extent, taking the tighter of width and
     * height. Example: width 800, fixed 300 and scalable 10 give 50; a fixed part of 1000 is
     * capped at 720 and gives 8. Aligned height also uses the aligned width, the extent being
     * square. Without any scalable extent the result is 1.0.
     */
    @Override
    public double getFitScale(double width, double height, boolean aligned) {
        double subUnscalableWidth = Math.min(width * 0.9, aligned ? alignedUnscalableWidth : unscalableWidth);
        double subUnscalableHeight = Math.min(height * 0.9, aligned ? alignedUnscalableWidth : unscalableHeight);

        double largestScale = Double.POSITIVE_INFINITY;
        if (scalableWidth > 0) {
            largestScale = Math.min(largestScale,
                    (width - subUnscalableWidth) / scalableWidth);
        }
        if (scalableHeight > 0) {
            largestScale = Math.min(largestScale,
                    (height - subUnscalableHeight) / scalableHeight);
        }
        if (largestScale >= Double.POSITIVE_INFINITY) {
            return 1.0;
        } else {
            return largestScale;
        }
    }

    @Override
    public boolean canAddLineLength() {
        return true;
    }

    @Override
    public double getBoundsMinX(boolean aligned) {
        return aligned ? alignedBoundsMinX : boundsMinX;
    }

    @Override
    public double getBoundsMaxX(boolean aligned) {
        return aligned ? alignedBoundsMaxX : boundsMaxX;
    }

    @Override
    public double getBoundsMinY(boolean aligned) {
        return aligned ? alignedBoundsMinY : boundsMinY;
    }

    @Override
    public double getBoundsMaxY(boolean aligned) {
        return aligned ? alignedBoundsMaxY : boundsMaxY;
    }

    @Override
    public boolean canLockWidth() {
        return false;
    }

    @Override
    public boolean canLimitHeight() {
        return false;
    }

    /**
     * Padded branch length in pixels.
     */
    @Override
    public double getBranchLength(PhyloNode node) {
        return scaleX * getBranchLengthWithAdd(node);
    }

    @Override
    public TreeLayoutStrategy getUncollapsedLayout() {
        return uncollapsedStrategy;
    }

    /**
     * Gives -1 for a combination never computed, such as neither kind shown.
     */
    @Override
    public float getMaxNodeScalingFactor(boolean showLeaves, boolean showInternals) {
        return (float) maxNodeScaling[showLeaves ? 1 : 0][showInternals ? 1 : 0];
    }

    /**
     * Annular sector one leaf slot wide, centred on the node's angle, from minX + layerOffset
     * outward by layerDepth. Radii are in pixels, so the arc helper receives them divided by
     * scaleX; the path runs along the inner arc, outward, back along the outer arc and inward.
     */
    @Override
    public Shape getMetadataLayerBackground(PhyloNode realNode, float layerOffset, float layerDepth) {
        GeneralPath p = new GeneralPath();
        int id = realNode.getId();
        double dist = this.minX + layerOffset;
        double beginAngle = angles[id] - leafRadians / 2;
        double endAngle = angles[id] + leafRadians / 2;

        p.moveTo(getXInAngle(beginAngle, dist), getYInAngle(beginAngle, dist));
        approximateArc(p, beginAngle, endAngle, dist / scaleX, false);

        dist += layerDepth;

        p.lineTo(getXInAngle(endAngle, dist), getYInAngle(endAngle, dist));

        approximateArc(p, endAngle, beginAngle, dist / scaleX, false);

        dist -= layerDepth;
        p.lineTo(getXInAngle(beginAngle, dist), getYInAngle(beginAngle, dist));

        return p;
    }

    /**
     * Writes a layer's header along the circle through the layer's middle, centred on angle 3π/2
     * by starting half the text's arc before it. Each glyph is placed where its x offset, taken as
     * arc length, lands on the circle and turned to the tangent at the glyph's centre; the
     * transform is restored after every glyph.
     */
    @Override
    public void drawMetadataLayerHeader(Graphics2D g2d, List<GlyphVector> glyphList, int layerNum, double addOffset) {
        g2d.setColor(Color.BLACK);

        double dist = minX + metaLabelOffsets[layerNum] + addOffset + metaLabelDepths[layerNum] / 2 - metaLabelHeight / 2;
        // Text width over radius is the angle it spans. Example: 60 pixels at radius 100 span 0.6
        // radians, so the text starts 0.3 before the centre.
        double startAngle = Math.PI * 3 / 2 - metaLabelWidths[layerNum] / dist / 2.0;
        double distOnSurface = 0, angle;

        AffineTransform t = g2d.getTransform();

        for (GlyphVector v : glyphList) {
            int numGlyphs = v.getNumGlyphs();
            for (int i = 0; i < numGlyphs; i++) {
                Point2D p = v.getGlyphPosition(i);
                Rectangle2D bound = v.getGlyphPixelBounds(i, null, 0, 0);
                distOnSurface = p.getX();
                angle = startAngle + distOnSurface / dist;
                double dx = getXInAngle(angle, dist);
                double dy = getYInAngle(angle, dist);
                g2d.translate(dx, dy);
                angle = startAngle + (distOnSurface + bound.getWidth() / 2) / dist;
                g2d.rotate(angle + Math.PI / 2);
                Shape c = v.getGlyphOutline(i);
                AffineTransform tc = new AffineTransform();
                // The outline carries its own x position; removing it draws the glyph at the
                // translated origin.
                tc.translate(-p.getX(), 0);
                c = tc.createTransformedShape(c);
                g2d.fill(c);
                g2d.setTransform(t);
            }
        }
    }

    /**
     * Outer pixel radius reached by a subtree including its labels.
     */
    private static class SubtreeStats {

        public final double depth;

        public SubtreeStats(double d) {
            this.depth = d;
        }
    }
    
    /**
     * Moves every subtree label of the same layer onto one common radius. Layer 1 starts from the
     * outermost layer-1 label start, less the three displacements collectSubtreeTexts added before
     * it; each layer's line lies two displacements past the previous layer's outermost extent and
     * its label one more past that. Entries are replaced at the same index so the parallel lists
     * stay aligned; rotations are left as they were.
     */
    private void alignLayersOfSubtreeTexts(ArrayList<GeneralPath> lines, ArrayList<Double> rotations, ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes, ArrayList<Integer> layer, Map<PhyloNode, Double> labelLengths, double labelHeights, boolean rotated) {
        if (layer.size() == 0) {
            return;
        }
        int maxLayer = 0;
        double maxDepthPrevLayer = 0.0;
        for (int i=0;i<layer.size();i++) {
            maxLayer = Math.max(maxLayer, layer.get(i));
            if (layer.get(i) == 1) {
                Point2D p = labelBegin.get(i);
                double dist = Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY());
                // Example: layer-1 labels starting at radii 120 and 150 with displacement 5 give
                // 135, so layer-1 lines move to 145 and labels to 150.
                maxDepthPrevLayer = Math.max(maxDepthPrevLayer, dist - 3 * nodeLabelDisplacement);
            }
        }

        double maxDepthThisLayer = 0.0;
        for (int i=1;i<=maxLayer;i++) {
            for (int j=0;j<layer.size();j++) {
                if (layer.get(j) != i) {
                    continue;
                }
                // Remove the previous label line and recreate it:
                lines.remove(j);
                GeneralPath p = new GeneralPath();
                double fromAngle = subtreeFromAngle[nodes.get(j).getId()] - leafRadians / 3;
                double toAngle = subtreeToAngle[nodes.get(j).getId()] + leafRadians / 3;
                double dist = maxDepthPrevLayer + 2 * nodeLabelDisplacement;
                p.moveTo(getXInAngle(fromAngle, dist), getYInAngle(fromAngle, dist)); //keeps at circle
                approximateArc(p, fromAngle, toAngle, dist / scaleX);
                lines.add(j, p);
                // Redo label begin:
                labelBegin.remove(j);
                dist += nodeLabelDisplacement;
                double midAngle = (toAngle - fromAngle) / 2 + fromAngle;
                labelBegin.add(j, new Point2D.Double(getXInAngle(midAngle, dist), getYInAngle(midAngle, dist)));
                maxDepthThisLayer = Math.max(maxDepthThisLayer, dist + (rotated ? labelHeights : labelLengths.get(nodes.get(j))));
            }
            maxDepthPrevLayer = maxDepthThisLayer;
        }
    }
    
    private double metaDepth;
    private double metaLabelHeight;
    private double[] metaLabelWidths, metaLabelDepths, metaLabelOffsets;

    private Map<PhyloNode, Double> subtreeLabelSizes;
    private double alignedUnscalableWidth;
    
    /**
     * One node of the post-order walk: its child iterator, the largest depth and layer count
     * reported by its children, and after processing its own outer radius and layer.
     */
    final class CollectSubtreeTextsStackFrame {

        final PhyloNode colRoot;
        final int realNodeId;
        final PhyloNode realNode;
        int layers = 0;
        double depth = 0;
        Iterator<PhyloNode> childIt;

        CollectSubtreeTextsStackFrame(PhyloNode colRoot) {
            this.colRoot = colRoot;
            this.realNodeId = getRealNodeId(colRoot);
            this.realNode = tree.getNode(realNodeId);
            this.childIt = colRoot.getChildIterator();
        }

        /**
         * Children report upward; the parent keeps the maxima.
         */
        void ret(double depth, int layers) {
            this.depth = Math.max(depth, this.depth);
            this.layers = Math.max(layers, this.layers);
        }
    }

    /**
     * Post-order walk that computes each node's outer pixel radius and adds one entry per subtree
     * label. A leaf's radius is its position plus, as requested, its name, the aligned offset and
     * the metadata rings; an internal node starts from the largest radius of its children. A
     * labelled node forms a layer one above its deepest labelled descendant, gets an arc two
     * displacements out spanning its leaves plus a third of a slot each side, and its label starts
     * one displacement further. Returns the root's stats, the last frame popped.
     */
    private SubtreeStats collectSubtreeTexts(PhyloNode colRoot, ArrayList<GeneralPath> lines, ArrayList<Double> rotations, ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes, ArrayList<Double> arcs, ArrayList<Integer> layer, Map<PhyloNode, Double> labelLengths, double labelHeights, boolean aligned, boolean rotated, boolean leafLabelsAreShown) {
        Deque<CollectSubtreeTextsStackFrame> stack = new ArrayDeque<CollectSubtreeTextsStackFrame>();
        stack.addFirst(new CollectSubtreeTextsStackFrame(colRoot));
        CollectSubtreeTextsStackFrame state = null;
        
        while (!stack.isEmpty()) {
            state = stack.peek();
            if (state.childIt.hasNext()) {
                // Process the children before their parent
                stack.addFirst(new CollectSubtreeTextsStackFrame(state.childIt.next()));
            } else {
                // A leaf gets its depth from its own position and label;
                // a non-leaf already has the maximum depth reported by its children
                if (state.colRoot.isLeaf()) {
                    if (leafLabelsAreShown) {
                        // Example: depth 2.0, scaleX 50, name 40 and displacement 5 give 145; a
                        // parent with a label of length 60 then draws its arc at 155, starts the
                        // label at 160 and reports 220.
                        state.depth =
                            depths[state.realNodeId] * scaleX
                                + nameWidths[state.realNodeId]
                                + nodeLabelDisplacement;
                    } else {
                        state.depth = depths[state.realNodeId] * scaleX + nodeLabelDisplacement;
                    }
                    if (aligned) {
                        state.depth += getNameOffset(state.realNode);
                    }
                    if (metaLabelOffsets.length > 0) {
                        state.depth += metaLabelOffsets[metaLabelOffsets.length - 1] + metaLabelDepths[metaLabelDepths.length - 1] + nodeLabelDisplacement;
                    }
                }
                int realNodeId = state.realNodeId;
                Double labelLength = labelLengths.get(state.realNode);
                // Unlabelled nodes pass their radius and layer count unchanged to the parent.
                if (labelLength == null) {
                    stack.pop();
                    if (!stack.isEmpty()) {
                        stack.peek().ret(state.depth, state.layers);
                    }
                    continue;
                }
                GeneralPath line = new GeneralPath();
                layer.add(++state.layers);
                state.depth += 2 * nodeLabelDisplacement;
                line.moveTo(getXInAngle(subtreeFromAngle[realNodeId] - leafRadians / 3, state.depth),
                        getYInAngle(subtreeFromAngle[realNodeId] - leafRadians / 3, state.depth)); //keeps at circle
                approximateArc(line, subtreeFromAngle[realNodeId] - leafRadians / 3, subtreeToAngle[realNodeId] + leafRadians / 3, state.depth / scaleX, false);

                lines.add(line);
                // The label rotation is the middle of the subtree's angular span.
                rotations.add((subtreeToAngle[realNodeId] - subtreeFromAngle[realNodeId]) / 2 + subtreeFromAngle[realNodeId]);
                state.depth += nodeLabelDisplacement;
                labelBegin.add(new Point2D.Double(getXInAngle((subtreeToAngle[realNodeId] - subtreeFromAngle[realNodeId]) / 2 + subtreeFromAngle[realNodeId], state.depth),
                        getYInAngle((subtreeToAngle[realNodeId] - subtreeFromAngle[realNodeId]) / 2 + subtreeFromAngle[realNodeId], state.depth)));
                nodes.add(state.realNode);

                state.depth += rotated ? labelHeights : labelLength;
                stack.pop();
                if (!stack.isEmpty()) {
                    stack.peek().ret(state.depth, state.layers);
                }
            }

        }
        return new SubtreeStats(state.depth);
    }
    
    /**
     * Fills the caller's lists for drawing; with aligned labels the layers are put on common
     * radii, and arcs receives the radius of each label start, one per line.
     */
    @Override
    public void collectSubtreeTexts(ArrayList<GeneralPath> lines, ArrayList<Double> rotations, ArrayList<Point2D> labelBegin, ArrayList<PhyloNode> nodes, ArrayList<Double> arcs, Map<PhyloNode, Double> labelLengths, double labelHeights, boolean aligned, boolean rotated, boolean leafLabelsAreShown) {
        ArrayList<Integer> layer = new ArrayList<Integer>();
        collectSubtreeTexts(collapsedTree.getRoot(), lines, rotations, labelBegin, nodes, arcs, layer, labelLengths, labelHeights, aligned, rotated, leafLabelsAreShown);
        if (aligned) {
            alignLayersOfSubtreeTexts(lines, rotations, labelBegin, nodes, layer, labelLengths, labelHeights, rotated);
        }
        for (int i=0;i<lines.size();i++) {
            Point2D p = labelBegin.get(i);
            arcs.add(Math.sqrt(p.getX() * p.getX() + p.getY() * p.getY()));
        }
    }
}
