/*
 * Draws a horizontal scale bar over the tree view with a label giving its length and units, and
 * sometimes a note on the shortest branch length shown. setLength fixes the bar length in tree
 * units and the label text. internalDraw decides on every frame which labels are attached, keeps
 * the bar's corner inside the editor and strokes the bar. That corner is stored in the tree layout
 * model relative to the visible view. The inner mouse listener lets the bar be dragged in grab
 * mode by rewriting the same corner, which the next draw reads back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.env.GraphicsEditorAsAllDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.text.DecimalFormat;

import javax.swing.event.MouseInputAdapter;

/**
 * A node drawing the scale of the tree.
 */
class ScaleNode extends ChildDrawingNode {

    private final TreeEditorIF editor;
    // The node drawing the text, e.g. 1.000 km.
    private StringNode stringNode;

    // The node drawing the note about minimum branch lengths, shown together with the scale text.
    private StringNode warningNode;

    // How long the scale is in units.
    private float length = 0f;

    // The units used. Letters are shown after the length.
    private String units = "";

    // Mouse listener dragging the scale around.
    private ScaleMover mouseListener;

    public ScaleNode(TreeEditorIF editor) {
        this.editor = editor;

        Font font = editor.getNodeLayoutModel().getFont();
        if (font.isBold()) {
            // XOR with BOLD clears the bold bit, which the check above proved set, so both labels
            // use the node font without bold.
            font = font.deriveFont(font.getStyle() ^ Font.BOLD);
        }

        StringNode.StringNodeEnvironment environment = new GraphicsEditorAsAllDrawingNodeEnvironments(editor.getGraphicsEditor());

        stringNode = new StringNode("", 0.5, 1.0, font, environment);
        stringNode.setNeverBold(true);
        // This offset, and the warning's below, lasts only until the first draw, which moves both
        // labels to the scale corner.
        stringNode.setOffset(0.0, -1.0);
        addChild(stringNode);

        warningNode = new StringNode("", 0.5, 0.0, font, environment);
        warningNode.setNeverBold(true);
        warningNode.setOffset(0, 10);
        addChild(warningNode);

        mouseListener = new ScaleMover();
        addMouseInputListener(mouseListener);
    }

    public ScaleMover getMouseInputListener() {
        return mouseListener;
    }

    public void setLength(float length) {
        this.length = length;
        // Both labels get half the length as a scalable offset, the midpoint of a bar that spans
        // the whole length.
        stringNode.setScalableOffset(length * 0.5, 0.0);
        warningNode.setScalableOffset(length * 0.5, 0.0);
        setText();
    }

    public float getLength() {
        return length;
    }

    private void setText() {
        DecimalFormat df = new DecimalFormat("0.000");
        String s = df.format(length);
        // With length 0.5 and units "km" the label reads "0.500 km"; with empty units it is just
        // "0.500".
        if (!units.equals("")) {
            s = s + " " + units;
        }
        stringNode.setString(s);
    }

    public State getState() {
        // Only the units are stored; the length is not part of the state.
        State map = new State();
        map.put(KEY_UNITS, units);
        return map;
    }

    public void setState(State state) {
        String s = state.get(KEY_UNITS, String.class);
        // A state without units keeps the current ones, and the label shows new units only after
        // the next setLength, the sole caller of setText.
        if (s != null) {
            units = s;
        }
    }

    /**
     * Compute the maximum distance to a leaf below p, including the branch above p.
     */
    private double getMaxDepth(PhyloNode p) {
        // Negative branch lengths count as zero: a node with branch 0 and children with subtree
        // depths 1.5 and -0.2 gives max(1.5, 0) + 0 = 1.5.
        double res = 0;
        for (int i = 0; i < p.getChildCount(); ++i) {
            res = Math.max(res, getMaxDepth(p.getChildAt(i)));
        }
        res += Math.max(0.0, p.getBranchLength());
        return res;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer,
                                         double minX, double maxX, double minY, double maxY) {

        // In either topology layout no scale is drawn: all children are detached and nothing is
        // stroked.
        if (editor.getTreeLayoutModel().getLayoutStrategy() instanceof TreeLayoutStrategyTopology
                || editor.getTreeLayoutModel().getLayoutStrategy() instanceof TreeLayoutStrategyCircularTopology) {
            if (stringNode.getParent() != null) {
                removeAllChildren();
            }
            return DrawingResult.NORMAL;
        }

        // Update which child nodes are shown.
        if (stringNode.getParent() == null) {
            addChild(stringNode);
        }

        // The note is attached only when an extra line length is set and the layout strategy can
        // add it; otherwise the else branch strips the note but keeps the scale label.
        if (editor.getBranchLayoutModel().getAddLineLength() > 0
                && editor.getTreeLayoutModel().getLayoutStrategy().canAddLineLength()) {
            if (stringNode.getParent() != null && warningNode.getParent() == null) {
                addChild(warningNode);
            }
        } else {
            boolean showScale = stringNode.getParent() != null;
            removeAllChildren();
            if (showScale) {
                addChild(stringNode);
            }
        }

        if (warningNode.getParent() != null) {
            double maxDepth = getMaxDepth(editor.getTree().getRoot());
            // With a deepest leaf at 2.0 and an add line length of 50, this gives 2.0 * 0.5 * 0.03
            // = 0.03, shown as "0.0300".
            double addLineLength = maxDepth * (editor.getBranchLayoutModel().getAddLineLength() / 100.0) * 0.03;
            DecimalFormat df = new DecimalFormat("0.0000");
            String s = df.format(addLineLength);
            warningNode.setString("Note: Branches shorter than " + s + " are shown as having length " + s);
        }

        // Draw the actual scale.
        GeneralPath gp = new GeneralPath();
        double screenX = editor.getHorizontalViewPosition();
        double screenY = editor.getVerticalViewPosition();
        double screenHeight = editor.getEditorHeight();
        double screenWidth = editor.getEditorWidth();
        Point2D.Float offset = editor.getTreeLayoutModel().getScaleCorner();

        // Check that view is within the working range. If not modify scale position.
        float end = (float) scaleX * length;
        // end is the bar width in pixels; with width 400, end 100 and corner x 350, 450 > 395 and
        // 400 > 110, so x becomes 294.
        if (offset.x + end > screenWidth - 5 && screenWidth > end + 10) {
            editor.getTreeLayoutModel().setScaleCorner((float) (screenWidth - 6 - end), offset.y);
            // The corner is read back after each set, so later checks see the stored value.
            offset = editor.getTreeLayoutModel().getScaleCorner();
        }
        // This runs after the right-edge clamp, so when the view is narrower than the bar the left
        // margin wins.
        if (offset.x < 5) {
            editor.getTreeLayoutModel().setScaleCorner(5, offset.y);
            offset = editor.getTreeLayoutModel().getScaleCorner();
        }
        if (offset.y > screenHeight - 20 && screenHeight > 40) {
            editor.getTreeLayoutModel().setScaleCorner(offset.x, (float) (screenHeight - 20));
            offset = editor.getTreeLayoutModel().getScaleCorner();
        }
        if (offset.y < 20) {
            editor.getTreeLayoutModel().setScaleCorner(offset.x, 20);
            offset = editor.getTreeLayoutModel().getScaleCorner();
        }

        // Adding the view position turns the view-relative corner into drawing coordinates,
        // keeping the bar fixed on screen while scrolling.
        double cornerX = screenX + offset.x;
        double cornerY = screenY + offset.y;
        stringNode.setOffset(cornerX, cornerY);
        warningNode.setOffset(cornerX, cornerY);
        // Ticks reach 3 pixels above and below each end, joined by the horizontal bar.
        gp.moveTo(cornerX, cornerY - 3);
        gp.lineTo(cornerX, cornerY + 3);
        gp.moveTo(cornerX, cornerY);
        gp.lineTo(cornerX + end, cornerY);
        gp.moveTo(cornerX + end, cornerY - 3);
        gp.lineTo(cornerX + end, cornerY + 3);
        g2d.draw(gp);

        return DrawingResult.NORMAL;
    }

    /**
     * Listener which allows moving of the scale.
     */
    private class ScaleMover extends MouseInputAdapter {

        /**
         * isOver comes from the last mouseMoved; isActive and isDragging last from an accepted
         * press to the release.
         */
        private boolean isActive = false;
        private double offsetX = 0.0;
        private double offsetY = 0.0;
        private boolean isDragging = false;
        private boolean isOver = false;

        @Override
        public void mousePressed(MouseEvent e) {
            ClcMouseEvent event = ClcMouseEvent.cast(e);

            // A press is taken only in grab mode, with the left button, while the pointer was last
            // seen over the bar.
            isActive = editor.getMouseMode() == MouseMode.GRAB_MODE && event.getButton() == MouseEvent.BUTTON1 && isOver;
            if (!isActive) {
                return;
            }
            isDragging = true;
            double x = event.getDoubleX();
            double y = event.getDoubleY();
            double realX = x - editor.getHorizontalViewPosition();
            double realY = y - editor.getVerticalViewPosition();
            Point2D.Float corner = editor.getTreeLayoutModel().getScaleCorner();
            // The grab offset keeps the pointer's place on the bar: a press 30 pixels right of the
            // corner keeps the corner 30 pixels left of the pointer while dragging.
            offsetX = realX - corner.x;
            offsetY = realY - corner.y;
            event.consume();
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!isActive || !isDragging) {
                return;
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            double x = event.getDoubleX();
            double y = event.getDoubleY();
            // No clamping happens here; the next draw pulls the corner back inside the editor.
            double realX = x - editor.getHorizontalViewPosition() - offsetX;
            double realY = y - editor.getVerticalViewPosition() - offsetY;
            TreeLayoutModel m = editor.getTreeLayoutModel();
            m.setScaleCorner((float) realX, (float) realY);
            e.consume();
            repaint();
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            isActive = false;
            isDragging = false;
            repaint();
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            double x = event.getDoubleX();
            double y = event.getDoubleY();
            double realX = x - editor.getHorizontalViewPosition();
            double realY = y - editor.getVerticalViewPosition();
            Point2D.Float corner = editor.getTreeLayoutModel().getScaleCorner();
            double offsetX = realX - corner.x;
            double offsetY = realY - corner.y;
            // The hit area runs from the corner to the bar's end and 20 pixels above or below it.
            // It counts only while the scale label is attached, so a hidden scale cannot be
            // grabbed.
            if (offsetX >= 0 && offsetX <= length*scaleX && Math.abs(offsetY) < 20) {
                isOver = stringNode.getParent() != null;
            } else {
                isOver = false;
            }

            if (isOver) {
                // Leave any hovered tree node before the scale takes over the mouse.
                editor.getNodeListener().mouseLeavingNode();

                // Switching to grab mode lets the next press pass the check in mousePressed.
                editor.setMouseMode(MouseMode.GRAB_MODE);
                e.consume();
            }
        }
    }

    private static final String KEY_UNITS = "units";
}
