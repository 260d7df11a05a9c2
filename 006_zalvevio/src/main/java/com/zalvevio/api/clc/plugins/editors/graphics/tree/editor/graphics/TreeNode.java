/*
 * Builds the tree drawing from a child node that renders the tree, plus scale, legend and minimap
 * nodes; each optional node is added as a child only when the editor asks for it. The child's
 * extents drive sizing: setSize pads them, makes room for the legend's offsets and picks a round
 * scale-bar length for the visible width. A stretch records the child's vertical scale at its
 * start, so stretchEnd can pass the real ratio on. Scale-bar state is saved under one key, and
 * selection and bounding-box queries go straight to the child.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ViewBoundsIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

public
class TreeNode extends RootDrawingNode {

    private static final String KEY_SCALE = "scale";
    public static final float BRANCH_DISTANCE = 15;

    /**
     * Supported automatic scale lengths
     */
    private static final float[] MULTIPLIERS = new float[]{1F, 1.1F, 1.2F, 1.3F, 1.5F, 1.8F, 2F, 2.2F, 2.5F, 3F, 3.5F, 4F, 5F, 6F, 7F, 8F, 9F, 10F};

    private final TreeEditorIF editor;
    private final TreeChildNode childNode;
    private final ScaleNode scaleNode;
    private final LegendsNode legendNode;
    private final MiniMapNode minimapNode;

    public TreeNode(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree) {

        this.editor = editor;

        this.childNode = new TreeChildNode(editor, tree, collapsedTree);
        this.childNode.recomputeStrategy();
        addChild(childNode);

        this.scaleNode = new ScaleNode(editor);
        // The legend node is built even when it is not added as a child, because setSize always
        // reads its offsets.
        this.legendNode = new TreeLegendsNode(editor);

        this.minimapNode = new MiniMapNode(editor, childNode);

        if (editor.includeScaleNode()) {
            addChild(scaleNode);
        }

        if (editor.includeLegendNode()) {
            addChild(this.legendNode);
        }

        if (editor.includeMinimapNode()) {
            addChild(this.minimapNode);
        }

        addMouseInputListener(editor.getGraphicsEditor().decorateWithAutoPan(childNode.getDragSelectListener()));
        addMouseInputListener(childNode.getMouseInputListener());

        // This matches the addChild condition above, so the legend listener exists only when the
        // legend is drawn.
        if (editor.includeLegendNode()) {
            addMouseInputListener(legendNode.getMouseInputListener());
        }

    }

    public void recomputeBounds() {

        if (childNode != null) {
            childNode.recomputeStrategy();
        }

    }

    @Override
    public void cleanup() {

        super.cleanup();
        childNode.cleanup();

    }

    public Point getFitScaleCorner() {

        final double treeCenterX = (childNode.getMaxX() + childNode.getMinX()) / 2;
        final double treeCenterY = (childNode.getMaxY() + childNode.getMinY()) / 2;
        final double screenWidth = editor.getEditorWidth();
        final double screenHeight = editor.getEditorHeight();

        // Top-left corner that centres the tree on screen; for a tree spanning x 0..400 and an
        // editor 1000 wide, the centre is 200 and the corner x is -300.
        return new Point((int) (treeCenterX - screenWidth / 2), (int) (treeCenterY - screenHeight / 2));

    }

    @Override
    public void setSize() {

        double minX = childNode.getMinX();
        double maxX = childNode.getMaxX();
        double maxY = childNode.getMaxY();
        double minY = childNode.getMinY();

        // Dividing the editor width by scaleX gives the visible width in tree units, which sets
        // the scale bar's length.
        scaleNode.setLength(getBestScaleLength(editor.getEditorWidth() / scaleX));

        // With a locked width the extents only grow to fit the legends; no padding factor applies.
        if (editor.getTreeLayoutModel().getLockWidth() && editor.getTreeLayoutModel().getLayoutStrategy().canLockWidth()) {
            maxX = Math.max(maxX, minX + legendNode.getMaxXOffset());
            maxY = Math.max(maxY, minY + legendNode.getMaxYOffset());
        } else {
            // Each side grows by a fraction p of the tree's size; with a span of 200 and p = 0.1,
            // minX drops by 20 and maxX rises by 20.
            final double p = editor.getExtraPaddingFactor();
            final double tw = maxX - minX;
            final double th = maxY - minY;
            minX -= tw * p;
            maxX += tw * p;
            minY -= th * p;
            maxY += th * p;

            // Overshoot of the legends past the padded right edge; with an offset of 500 and a
            // padded span of 240, extra is 260, so p = 0.1 adds 26 on each side.
            double extra = minX + legendNode.getMaxXOffset() - maxX;
            if (extra > 0) {
                minX -= extra * p;
                maxX += extra * p;
            }

            extra = minY + legendNode.getMaxYOffset() - maxY;
            if (extra > 0) {
                minY -= extra * p;
                maxY += extra * p;
            }

            maxX += editor.getExtraTooltipPadding();
            maxY += editor.getExtraTooltipPadding();
        }
        setSize(
                minX - 5,
                maxX + 5,
                minY - 10,
                maxY + 10
        );

    }

    private double stretchStartScaleY = 0;

    @Override
    public void stretchStart(ViewBoundsIF boundsX, ViewBoundsIF boundsY, double domainX, double domainY, double factorX, double factorY, boolean isNewStretch) {
        // Kept so stretchEnd can compute how far the child's vertical scale moved during the
        // stretch.
        stretchStartScaleY = childNode.getCurScaleY();
        super.stretchStart(boundsX, boundsY, domainX, domainY, factorX, factorY, isNewStretch);
    }

    @Override
    public void stretchEnd(ViewBoundsIF boundsX, ViewBoundsIF boundsY, double domainX, double domainY, double factorX, double factorY) {
        // The measured ratio replaces the incoming factorY when calling the base class.
        final double scaleYRatio = childNode.getCurScaleY() / stretchStartScaleY;
        super.stretchEnd(boundsX, boundsY, domainX, domainY, factorX, scaleYRatio);
    }

    /**
     * Aims at a third of the visible width. For 960 the target is 320, the power of ten below it
     * is 100, and the first multiplier past 3.2 is 3.5, giving candidates 300 and 350. In log
     * space 320 is nearer to 300, so 300 is returned.
     */
    private float getBestScaleLength(double maxLength) {

        maxLength = maxLength / 3;
        float above = 0;
        float below = (float) (Math.exp(Math.floor(Math.log(maxLength) / Math.log(10)) * Math.log(10)));
        for (int i = 1; i < MULTIPLIERS.length; i++) {
            if (below * MULTIPLIERS[i] > maxLength) {
                above = below * MULTIPLIERS[i];
                below = below * MULTIPLIERS[i - 1];
                break;
            }
        }
        final double l = Math.log(maxLength);
        if (Math.log(above) - l < l - Math.log(below)) {
            return above;
        } else {
            return below;
        }

    }

    public double getFitScale(int width, int height) {
        if (childNode == null) {
            return 1.0;
        } else {
            return childNode.getFitScale(width, height);
        }
    }

    /**
     * Only the scale node's state is saved; setState reads back the same key.
     */
    public State getState() {

        State state = new State();
        state.put(KEY_SCALE, scaleNode.getState());

        return state;

    }

    public void setState(State state) {

        scaleNode.setState(state.getChild(KEY_SCALE));

    }

    public boolean isShiftdown() {
        return childNode.isShiftdown();
    }

    public Rectangle2D.Double getSelectedNodesArea() {
        return childNode.getSelectedNodesArea();
    }

    public void updateBoundingBox(Rectangle2D bounds) {
        childNode.updateBoundingBox(bounds);
    }

    public void resetBoundingBox() {
        childNode.resetBoundingBox();
    }

    public Rectangle2D getBoundingBox() {
        return childNode.getBoundingBox();
    }


}
