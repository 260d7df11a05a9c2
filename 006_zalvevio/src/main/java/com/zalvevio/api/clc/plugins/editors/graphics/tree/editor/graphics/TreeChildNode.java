/*
 * Draws a phylogenetic tree on the editor canvas and turns mouse input into hover highlighting,
 * node selection (by click or by dragging a rectangle), popup menus and reordering a node among
 * its siblings. recomputeStrategy measures label sizes and asks the active layout strategy to fill
 * the nodeX/nodeY arrays, which are indexed by real (uncollapsed) node id; every drawing pass and
 * every hit test reads those arrays. Drawing walks the editor's collapsed tree and maps each
 * collapsed node back to its real node through getRealNodeId, so per-node settings, labels and
 * selection are looked up on the full tree. internalDraw fixes the paint order (subtree
 * backgrounds, branch annotations, branches, metadata layers, subtree labels, names, symbols,
 * collapse markers, selection), so later items paint over earlier ones. Bounding box fields grow
 * as shapes are drawn and are read back with getBoundingBox.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.graphics.components.HighlightTools;
import com.zalvevio.api.clc.graphics.components.RectangleNode;
import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.graphics.components.SmoothColorGradient;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.ClcCanvas;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.graphics.graph.ToolTipNode;
import com.zalvevio.api.clc.plugins.editors.graphics.GraphicsTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.CollapseState;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.ShapesTools;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.SvgTreeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.BranchLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.NodeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.TreeMetadataLayoutModel;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloNode;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTools;
import com.zalvevio.api.free.datatypes.bioinformatics.tree.PhyloTree;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.editors.framework.ZoomType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Element;

/**
 * The main component for the graphical representation of the tree in the tree editor.
 */
class TreeChildNode extends ChildDrawingNode {
    
    /**
     * Background assumed at the root when computing connector colors; populateNodeBackgroundColors
     * starts from it, and subtrees without their own color inherit it.
     */
    private static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
    
    // the distance from a node to the left edge of the label name
    public static final double NODE_LABEL_DISPLACEMENT = 5/2d;
    
    // the radius of a node
    public static final float NODE_SYMBOL_RADIUS = 3f;

    /**
     * Stroke used only by drawNodeMoverNodes for the insertion line shown while a node is dragged
     * to a new sibling position.
     */
    private static final Stroke DASHED_STROKE = new BasicStroke(
            0.7f,
            BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_BEVEL,
            0.0f,
            new float[] { 2 }, // dash and gap have the same length
            0.0f
            );
    
    // parent tree editor
    private TreeEditorIF editor;
    
    // parent tree (uncollapsed)
    private PhyloTree tree;

    // the width of each name text
    private double[] nameWidths;
    
    // the height of name 'X'
    private double nameHeights;
    
    // the computed node x coordinates
    private float[] nodeX;
    
    // the computed node y coordinates
    private float[] nodeY;
    

    /**
     * Scale used by the last recomputeStrategy; computeBounds compares it with the current scaleX
     * to decide whether positions are stale. -1 never equals a positive scale.
     */
    private double lastScaleX = -1d;
    /**
     * Bounding box of drawn content; a negative minimum means unset, so updateBoundingBox replaces
     * it with the first rectangle it gets.
     */
    private double boundMinX = -1d;
    private double boundMaxX = -1d;
    private double boundMinY = -1d;
    private double boundMaxY = -1d;
    /**
     * Real node currently under the pointer, set by the input handler; it drives hover highlights,
     * is passed to the layout strategy, and is the target of clicks, popups and node dragging.
     */
    private PhyloNode highlightedNode = null;

    /**
     * Real nodes of an ongoing reorder drag, set by NodePositionSwitcher and read by
     * drawNodeMoverNodes to shade the dragged subtree and draw the insertion line.
     */
    private PhyloNode nodeMoverFromNode = null;
    private PhyloNode nodeMoverToNode = null;
    private TreeChildNodeInputHandler inputHandler;

    /**
     * drawNum flips between 0 and 1 on each internalDraw; lastDrawNum stores its value at the
     * latest recomputeStrategy, and computeBounds recomputes when the two differ or the scale
     * changed.
     */
    private int drawNum = 0;
    private int lastDrawNum = -1;
    /**
     * True while the pointer is over a node with Shift held; cleared on release and exit and
     * exposed through isShiftdown.
     */
    private boolean shiftDown = false;
    
    // setting up to be able to make a rectangle and "marquee select" nodes
    private MouseInputListener dragSelectListener = new MouseInputAdapter(){

        // Press position in component pixels; mouseReleased shifts it by the auto-pan distance
        // before converting it to tree coordinates.
        private int startX;
        private int startY;
        // dragged becomes true once the rectangle overlay exists; isActive is set only by a
        // left-button, no-Alt press in select mode.
        private boolean dragged = false;
        private boolean isActive = false;
        private ViewBounds boundsX = null;
        private ViewBounds boundsY = null;
        // Overlay drawn on the scroll pane; it is removed on release, and also on any move or
        // click, so a stale rectangle never stays on screen.
        private RectangleNode rectangleNode = null;
        
        @Override
        public void mousePressed(MouseEvent event) {
            // Null or already consumed presses are ignored, leaving the previous active state
            // untouched.
            if (event == null) {
                return;
            }
            if (event.isConsumed()) {
                return;
            }
            // Rectangle selection only starts for the left button without Alt in select mode; any
            // other press switches the listener off until the next press.
            isActive = event.getButton() == MouseEvent.BUTTON1
                    && !event.isAltDown()
                    && editor.getMouseMode() == MouseMode.SELECT_MODE;
            if (!isActive) {
                return;
            }
            dragged = false;
            startX = event.getX();
            startY = event.getY();
            // The view bounds kept here are read at release to turn pixel positions into tree
            // coordinates.
            boundsX = editor.getHorizontalViewBounds();
            boundsY = editor.getVerticalViewBounds();
            // Starts auto-panning so dragging past the view edge scrolls the canvas; the scroll
            // pane reports the distance moved through getAutoPanMovedX/Y.
            editor.getGraphicsEditor().getScrollPane().startAutoPan(event, this, -1d);
            // Consumed so later listeners treat the press as handled.
            event.consume();
        }

        @Override
        public void mouseDragged(MouseEvent event) {
            if (event != null) {
                if (event.isConsumed()) {
                    return;
                }
            }
            // Stops when inactive, or when a drag was under way but mouseMoved or mouseClicked
            // already removed the overlay; dragged is reset so the next drag starts over.
            if (!isActive || (dragged && rectangleNode == null)) {
                dragged = false;
                return;
            }
            // A null event skips the end-point update but still re-anchors the start corner to the
            // auto-pan offset and repaints.
            if (event != null) {
                // The first drag event creates the overlay, first discarding any leftover one, so
                // exactly one rectangle is on the scroll pane.
                if (!dragged) {
                    if (rectangleNode != null) {
                        editor.getGraphicsEditor().getScrollPane().removeOverlayNode(rectangleNode);
                        rectangleNode = null;
                    }
                    rectangleNode = new RectangleNode(
                            startX,
                            event.getX(),
                            startY,
                            event.getY());
                    rectangleNode.setXorColor(Color.WHITE);
                    editor.getGraphicsEditor().getScrollPane().addOverlayNode(rectangleNode);
                }
                dragged = true;
                rectangleNode.setEndX(event.getX());
                rectangleNode.setEndY(event.getY());
                event.consume();
            }
            // The start corner moves opposite to the auto-pan distance scaled by zoom, keeping it
            // pinned to the content; for example, 10 units panned at zoom 2 moves it 20 pixels.
            if (rectangleNode != null) {
                double zoom = editor.getZoomFactor();
                rectangleNode.setStartX(startX - editor.getGraphicsEditor().getScrollPane().getAutoPanMovedX()*zoom);
                rectangleNode.setStartY(startY - editor.getGraphicsEditor().getScrollPane().getAutoPanMovedY()*zoom);
            }
            repaint(DrawingLayer.MOUSE_HOVER);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            if (event != null) {
                if (event.isConsumed()) {
                    return;
                }
            }
            if (!isActive) {
                return;
            }
            // A press and release without dragging changes no selection here; click selection is
            // handled by TreeChildNodeInputHandler.
            if (!dragged) {
                return;
            }
            dragged = false;
            isActive = false;
            editor.getGraphicsEditor().getScrollPane().removeOverlayNode(rectangleNode);
            rectangleNode = null;
            int endX = event.getX();
            int endY = event.getY();
            double zoom = editor.getZoomFactor();
            // The same auto-pan correction as during the drag, so the final rectangle matches the
            // one that was shown.
            startX = (int) (startX - editor.getGraphicsEditor().getScrollPane().getAutoPanMovedX()*zoom);
            startY = (int) (startY - editor.getGraphicsEditor().getScrollPane().getAutoPanMovedY()*zoom);
            int offsetX = boundsX.scrollBar.getX();
            int offsetY = boundsY.scrollBar.getY();
            // Pixel to tree coordinate is view position plus (pixel minus scroll bar offset)
            // divided by zoom; for example, position 100, pixel 250, offset 50 and zoom 2 give
            // 200.
            double x1 = boundsX.getPosition() + ((startX - offsetX) / zoom);
            double y1 = boundsY.getPosition() + ((startY - offsetY) / zoom);
            double x2 = boundsX.getPosition() + ((endX - offsetX) / zoom);
            double y2 = boundsY.getPosition() + ((endY - offsetY) / zoom);
            // Corners are sorted so dragging in any direction yields x1 <= x2 and y1 <= y2 for the
            // containment test.
            if (x1 > x2) {
                double tmp = x1;
                x1 = x2;
                x2 = tmp;
            }
            if (y1 > y2) {
                double tmp = y1;
                y1 = y2;
                y2 = tmp;
            }
            
            // Starts from a copy of the current selection, indexed by real node id.
            boolean[] selection = new boolean[tree.getNodeCount()];
            for (int i = 0; i < tree.getNodeCount(); i++) {
                selection[i] = tree.getSelection().isNodeSelected(i);
            }
            
            // Without Ctrl or Command the rectangle replaces the selection; with it the rectangle
            // adds to it.
            if (!Platform.isControlOrCommandDown(event)) {
                for (int i = 0; i < tree.getNodeCount(); i++) {
                    selection[i] = false;
                }
            }
            
            // Only nodes of the collapsed tree are tested, so nodes inside collapsed subtrees
            // cannot be selected; the test is inclusive on all four edges and reads positions by
            // real id.
            for (int i = 0; i < editor.getCollapsedTree().getNodeCount(); i++) {
                int id = editor.getRealNodeId(editor.getCollapsedTree().getNode(i));
                if (nodeX[id] >= x1 && nodeX[id] <= x2) {
                    if (nodeY[id] >= y1 && nodeY[id] <= y2) {
                        selection[id] = true;
                    }
                }
            }
            
            // The whole selection is applied in one call.
            tree.getSelection().setSelection(selection);
            event.consume();
            
        }

        @Override
        public void mouseMoved(MouseEvent event) {
            // A plain move after a drag discards any remaining overlay; mouseDragged then sees
            // dragged without a rectangle and resets.
            if (rectangleNode != null) {
                editor.getGraphicsEditor().getScrollPane().removeOverlayNode(rectangleNode);
                rectangleNode = null;
            }
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (rectangleNode != null) {
                editor.getGraphicsEditor().getScrollPane().removeOverlayNode(rectangleNode);
                rectangleNode = null;
            }
        }
        
    };

    /**
     * Clears references to the editor, tree and hovered node; any later call that reads editor or
     * tree will fail with a NullPointerException.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        editor = null;
        tree = null;
        highlightedNode = null;
    }

    /**
     * The offset from the node to the start of a label (scaled).
     * This is calculated from the default size, so it can be used for non-node stuff.
     */
    public double getScaledNodeLabelDisplacement() {
        // Symbol radius scaled by the editor's scale factor plus the fixed gap; with scale factor
        // 2 this is 3*2 + 2.5 = 8.5.
        return NODE_SYMBOL_RADIUS * editor.getScaleFactor() + NODE_LABEL_DISPLACEMENT;
    }
    
    /**
     * returns The offset from the node to the start of a label (scaled).
     * Gets the scale factor from the node passed.
     */
    public double getScaledNodeLabelDisplacement(PhyloNode node) {
        
        // Derives a per-node symbol scale from the node and metadata layout models, then converts
        // it to a label offset the same way as the no-argument version.
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
        NodeLayoutModel m = editor.getNodeLayoutModel();
        TreeMetadataLayoutModel md = editor.getMetadataLayoutModel();
        
        String symbolSizeCategory = md.getNodeSymbolSizeCategory();
        
        // Default scale is the larger of the global symbol size and the largest size any metadata
        // group can give.
        float maxSymbolSize = (float) Math.max(m.getNodeSymbolSize(), editor.getMetadataLayoutModel().getMaxNodeSymbolSize());
        
        // With a symbol size category, the node's group size replaces the default; a group without
        // a size uses 1.
        if (symbolSizeCategory != null) {
            Double nodeSymbolSize = md.getNodeSymbolSize(symbolSizeCategory, md.getNodeCategoryGroup(node, symbolSizeCategory));

            if (nodeSymbolSize != null) {
                maxSymbolSize = nodeSymbolSize.floatValue();
            } else {
                // no size for this node's group: fall back to the unscaled size
                maxSymbolSize = 1f;
            }
        }
        // The scale is capped by the strategy's maximum for the current leaf and internal symbol
        // settings.
        float scale = Math.min(maxSymbolSize, strategy.getMaxNodeScalingFactor(m.showLeafSymbols(), m.showInternalNodeSymbols()));
        // The cap is dropped when a size category is active or overlapping symbols are allowed.
        if (md.getNodeSymbolSizeCategory() != null || !m.getAvoidOverlappingSymbols()) {
            scale = maxSymbolSize;
        }
        // A negative scale falls back to 1, keeping the offset positive.
        if (scale < 0) {
            scale = 1f;
        }
        // For example, scale 2 gives 3*2 + 2.5 = 8.5.
        return NODE_SYMBOL_RADIUS * scale + NODE_LABEL_DISPLACEMENT;
    }

    /**
     * The input handler dispatches to its own listeners, including the NodePositionSwitcher added
     * in the constructor.
     */
    public MouseInputListener getMouseInputListener() {
        return inputHandler;
    }
    
    /**
     * Both getters hand out the same drag-select listener object.
     */
    public MouseInputListener getDragSelectListener() {
        return dragSelectListener;
    }
    
    public MouseMotionListener getMouseMotionListener() {
        return dragSelectListener;
    }
    
    /**
     * Registers NodePositionSwitcher with the input handler and runs an initial layout, so nodeX,
     * nodeY and nameWidths are allocated and filled before any drawing or hit test.
     */
    public TreeChildNode(TreeEditorIF editor, PhyloTree tree, PhyloTree collapsedTree) {
        this.editor = editor;
        this.tree = tree;
        
        inputHandler = new TreeChildNodeInputHandler();
        inputHandler.addMouseInputListener(new NodePositionSwitcher());
        recomputeStrategy();
    }

    /**
     * The selected node is the most recent common ancestor of the whole selection, not one picked
     * node.
     */
    public PhyloNode getSelectedNode() {
        return tree.getSelection().getMostRecentCommonAncestor();
    }
    
    /**
     * With width locked on a strategy that supports it, the horizontal scale is the one that fits
     * the editor; otherwise it is the inherited scaleX.
     */
    protected double getCurScaleX() {
        TreeLayoutModel m = editor.getTreeLayoutModel();
        TreeLayoutStrategy strategy = m.getLayoutStrategy();
        return m.getLockWidth() && strategy.canLockWidth() ? getWidthFitScale() : scaleX;
    }
    
    /**
     * Vertical scale; it equals scaleX when the strategy cannot limit height or width is locked,
     * otherwise it is bounded above by scaleX.
     */
    protected double getCurScaleY() {
        TreeLayoutModel m = editor.getTreeLayoutModel();
        TreeLayoutStrategy strategy = m.getLayoutStrategy();
        if (!strategy.canLimitHeight()) {
            return scaleX; 
        }
        if (m.getLockWidth() && strategy.canLockWidth()) {
            return scaleX;
        }
        // Vertical room needed for all labels, two name heights per node, truncated to int; for
        // example 40 nodes at height 12 give 960.
        int nameSize = (int) (tree.getNodeCount() * 2 * nameHeights);
        // That size is passed as both width and height to get a scale; for example scaleX 5, label
        // scale 3 and width fit 2 give min(5, max(3, 2)) = 3.
        double nameSizeAdjusted = editor.getTreeLayoutModel().getLayoutStrategy().getFitScale(nameSize, nameSize, true);
        return Math.min(scaleX, Math.max(nameSizeAdjusted, getWidthFitScale()));
    }
    
    /**
     * Min getters run computeBounds first so the strategy's bounds match the current scale; the
     * Max getters read whatever the last recompute produced, so they are meant to follow a Min
     * call.
     */
    public double getMinX() {
        computeBounds();
        return editor.getTreeLayoutModel().getLayoutStrategy().getBoundsMinX(editor.getNodeLayoutModel().getAlignLabels());
    }
    
    public double getMaxX() {
        return editor.getTreeLayoutModel().getLayoutStrategy().getBoundsMaxX(editor.getNodeLayoutModel().getAlignLabels());
    }
    
    public double getMaxY() {
        return editor.getTreeLayoutModel().getLayoutStrategy().getBoundsMaxY(editor.getNodeLayoutModel().getAlignLabels());
    }
    
    public double getMinY() {
        computeBounds();
        return editor.getTreeLayoutModel().getLayoutStrategy().getBoundsMinY(editor.getNodeLayoutModel().getAlignLabels());
    }
    
    /**
     * Converts the pixel area to unzoomed units and subtracts fixed allowances before asking the
     * strategy for a fitting scale; for example, width 1000 at zoom 2 leaves 500 - 23 = 477.
     */
    public double getFitScale(int width, int height) {
        double zoom = editor.getZoomFactor();
        
        double w = width / zoom - 23;
        double h = height / zoom - 48;
        double scaleToReturn = editor.getTreeLayoutModel().getLayoutStrategy().getFitScale(w , h, editor.getNodeLayoutModel().getAlignLabels());
        
        return scaleToReturn;
    }
    
    /**
     * Fit scale for the editor's current pixel size.
     */
    private double getWidthFitScale() {
        int width = editor.getEditorWidth();
        int height = editor.getEditorHeight();
        return getFitScale(width, height);
    }
    
    /**
     * Longest root-to-leaf sum of branch lengths, with negative lengths counted as 0; a root of
     * length 0 with children 0.5 and -0.2, the first having a leaf of 1.0, gives 1.5. Recursion
     * depth equals tree height.
     */
    private double getMaxDepth(PhyloNode node) {
        double res = 0;
        for (int i = 0; i < node.getChildCount(); i++) {
            res = Math.max(res, getMaxDepth(node.getChildAt(i)));
        }
        return res + Math.max(0, node.getBranchLength());
    }
    
    /**
     * Arrays are reallocated only when the node count changes, so their contents survive between
     * layouts of the same tree.
     */
    public void recomputeStrategy() {
        
        int nodeCount = tree.getNodeCount();
        if (nodeX == null || nodeX.length != nodeCount) {
            nodeX = new float[tree.getNodeCount()];
            nodeY = new float[tree.getNodeCount()];
            nameWidths = new double[tree.getNodeCount()];
        }
        computeNameWidths();
        
        TreeLayoutModel m = editor.getTreeLayoutModel();
        TreeLayoutStrategy strategy = m.getLayoutStrategy();
        double addLineLength = 0;
        // Extra branch length is max depth times the setting percentage times 0.03; for depth 2
        // and setting 50 this is 2 * 0.5 * 0.03 = 0.03.
        if (strategy.canAddLineLength() && editor.getBranchLayoutModel().getAddLineLength() > 0) {
            double maxDepth = getMaxDepth(tree.getRoot());
            addLineLength = maxDepth * (editor.getBranchLayoutModel().getAddLineLength() / 100d) * 0.03d;
        }
        
        // Space is reserved for the biggest symbol any node can get; size 2 gives 3*2 + 2.5 = 8.5.
        float maxSymbolSize = (float) Math.max(editor.getNodeLayoutModel().getNodeSymbolSize(), editor.getMetadataLayoutModel().getMaxNodeSymbolSize());
        double nodeScale = NODE_SYMBOL_RADIUS * maxSymbolSize + NODE_LABEL_DISPLACEMENT; // allocate space for the biggest possible node symbol in each node category layout algorithm.
        
        // The strategy writes positions into nodeX and nodeY in place and keeps the label and
        // metadata sizes for its own bounds and placement queries.
        strategy.recompute(
                editor,
                tree,
                editor.getCollapsedTree(),
                nodeX,
                nodeY,
                getCurScaleX(),
                getCurScaleY(),
                nameWidths,
                nameHeights,
                nodeScale,
                addLineLength,
                highlightedNode == null ? -1 : highlightedNode.getId(),
                metaLabelHeight,
                metaLabelWidths,
                metaDepths,
                metaOffsets,
                subtreeLabelSizes
                );
        // Recording scale and draw count lets computeBounds skip recomputation until one of them
        // changes.
        lastScaleX = scaleX;
        
        lastDrawNum = drawNum;
    }
    
    // compute the width of each name
    protected void computeNameWidths() {
        // Reset first so nodes whose label became empty end with width 0.
        for (int i = 0; i < tree.getNodeCount(); i++) {
            nameWidths[i] = 0;
        }        
        for (int i = 0; i < tree.getNodeCount(); i++) {
            PhyloNode n = tree.getNode(i);
            String name = editor.getNodeLabel(n.getId());
            // Height metrics come from the letter X and are only refreshed when some label is
            // non-empty; otherwise the previous values stay.
            if (name != null && !name.equals("")) {
                FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
                Font font = editor.getNodeLayoutModel().getFont();
                // A label can yield several glyph vectors; its width is the sum of their logical
                // right edges.
                List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, name);
                double width = 0;
                for (GlyphVector gv : glyphList) {
                    width += gv.getLogicalBounds().getMaxX();
                }
                // should be constant across the glyphvectors...
                GlyphVector gv = font.createGlyphVector(frc, "X");
                nameHeights = gv.getLogicalBounds().getHeight();
                nameMinY = gv.getLogicalBounds().getMinY();
                nameCenterY = gv.getLogicalBounds().getCenterY();
                // Widths are stored by real node id, matching nodeX and nodeY.
                nameWidths[n.getId()] = width;
            }
        }

        // Handle meta data layer
        TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();
        // From here on font is the metadata font, used both for layer names and for subtree label
        // widths.
        Font font = m.getFont();
        FontRenderContext frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        GlyphVector gv = font.createGlyphVector(frc, "X");
        metaLabelHeight = gv.getLogicalBounds().getHeight();
        List<String> layerCategories = m.getLayerCategories();
        metaLabelWidths = new double[layerCategories.size()];
        metaDepths = new double[layerCategories.size()];
        metaOffsets = new double[layerCategories.size()];
        for (int metaLayer = 0; metaLayer < layerCategories.size(); metaLayer++) {
            String category = layerCategories.get(metaLayer);
            double width = 0;
            if (m.getShowLayerNames()) {
                List<GlyphVector> g = GraphicsTools.htmlToGlyph(font, frc, category);
                for (GlyphVector v : g) {
                    width += v.getLogicalBounds().getMaxX();
                }
            }
            metaLabelWidths[metaLayer] = width;
            // Layer depth is two label heights scaled by the layer width percentage; height 10 and
            // width 150 give 30, reduced by 20 to 10 when layer names are hidden.
            metaDepths[metaLayer] = metaLabelHeight * 2 * m.getLayerWidth(category) / 100;
            if (!m.getShowLayerNames()) {
                metaDepths[metaLayer] -= metaLabelHeight * 2;
            }
            // Offsets accumulate the depths of earlier layers; depths 30 and 10 give offsets 0 and
            // 30.
            metaOffsets[metaLayer] = metaLayer == 0 ? 0 : metaOffsets[metaLayer-1] + metaDepths[metaLayer-1];
        }
        
        // Handle subtree label models
        NodeLayoutModel nm = editor.getNodeLayoutModel();
        // Subtree label widths are keyed by real node and only exist for nodes with subtree text
        // in the collapsed tree.
        subtreeLabelSizes = new HashMap<PhyloNode, Double>();
        
        for (PhyloNode c : IteratorTools.foreach(PhyloTools.depthFirstIterator(editor.getCollapsedTree().getRoot()))) {
            int realId = editor.getRealNodeId(c);
            PhyloNode realNode = tree.getNode(realId);
            String text = nm.getSubtreeText(realNode);
            if (text != null) {
                double width = 0;
                List<GlyphVector> g = GraphicsTools.htmlToGlyph(font, frc, text);
                for (GlyphVector v : g) {
                    width += v.getLogicalBounds().getMaxX();
                }
                subtreeLabelSizes.put(realNode, width);
            }
        }
    }
    
    /**
     * Recomputes only once a positive scale is set and the draw count or scale differs from the
     * last layout.
     */
    public void computeBounds() {
        if (scaleX > 0 && (drawNum != lastDrawNum || lastScaleX != scaleX)) {
            recomputeStrategy();
        }
    }
    
    /**
     * True until the first sizeable draw, which only performs an initial zoom-to-fit.
     */
    private boolean firstView = true;
    
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        
        int width = editor.getEditorWidth();
        int height = editor.getEditorHeight();
        
        // With an editor of at least 100 by 100 pixels and not an SVG editor, the first draw zooms
        // to fit and returns REVALIDATED without painting anything.
        if (width >= 100 && height >= 100 && firstView && !(editor instanceof SvgTreeEditor)) {
            firstView = false;
            editor.doZoom(ZoomType.ZOOM_FIT);
            return DrawingResult.REVALIDATED;
        }
        
        BranchLayoutModel m = editor.getBranchLayoutModel();
        // All branch drawing starts from the model's line width; bootstrap highlighting may double
        // it per branch.
        g2d.setStroke(new BasicStroke(m.getLineWidth()));
        
        PhyloNode collapsedRoot = editor.getCollapsedTree().getRoot();
        
        // Flipping drawNum and then recomputing keeps lastDrawNum in step with it.
        drawNum = 1 - drawNum;

        // Layout is rebuilt on every paint so positions reflect the current models.
        recomputeStrategy(); // is it really necessary to run this here?
        drawSubtreeBackgrounds(g2d, collapsedRoot);
        // branch annotation drawn before subtree lines
        drawBranchAnnotation(g2d);
        g2d.setColor(editor.getBranchLayoutModel().getLineColor());
        drawLines(g2d, true, true);
        drawMetaLayers(g2d);
        drawSubtreeLabels(g2d);
        double metaOffset = getMetaDepth();
        // Names are drawn in two passes: this one draws only placeholder lines for labels hidden
        // by overlap, the later pass draws the visible text above the symbols.
        drawNames(g2d, collapsedRoot, editor.getNodeLayoutModel().showInternalNodeLabels(), true, metaOffset);
        g2d.setColor(editor.getNodeLayoutModel().getNodeColor());
        drawNodes(g2d, collapsedRoot);
        g2d.setColor(Color.BLACK);
        drawCollapsed(g2d, collapsedRoot);
        drawNames(g2d, collapsedRoot, editor.getNodeLayoutModel().showInternalNodeLabels(), false, metaOffset);
        drawNodeMoverNodes(g2d);
        // Selection boxes are left out of PDF output.
        if (!editor.isPdf()) {
            drawSelection(g2d, collapsedRoot);
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Polar helpers: x and y of a point at the given angle and distance from the origin.
     */
    private double getXInAngle(double angle, double length) {
        return Math.cos(angle) * length;
    }
    
    private double getYInAngle(double angle, double length) {
        return Math.sin(angle) * length;
    }
    
    /**
     * Draws glyphs one by one along a circle of the given radius, centred on centerOfText, each
     * rotated to follow the curve.
     */
    private void drawArcedText(Graphics2D g2d, Point2D centerOfText, double radius, double angleFromCenter, List<GlyphVector> glyphList) {
        AffineTransform firstT = g2d.getTransform();
        
        double width = 0;
        for (GlyphVector v : glyphList) {
            width += v.getLogicalBounds().getMaxX();
        }
      
        // Normalises the angle into the range 0 to 2π.
        while (angleFromCenter < 0) {
            angleFromCenter += Math.PI * 2;
        }
        while (angleFromCenter > Math.PI * 2) {
            angleFromCenter -= Math.PI * 2;
        }
        
        boolean reverseText = angleFromCenter > Math.PI * 0.5 && angleFromCenter <= Math.PI * 1.5 ;
        // Glyphs are drawn mirrored (scaled by -1, -1) and placed in the opposite direction when
        // the angle is at most π.
        reverseText = angleFromCenter <= Math.PI;
        

        // Circle centre lies one radius behind the text centre along the angle.
        double centerX = centerOfText.getX() - getXInAngle(angleFromCenter, radius);
        double centerY = centerOfText.getY() - getYInAngle(angleFromCenter, radius);

        // Start angle sits half the text's arc length before the centre; width 20 on radius 100 is
        // 0.1 radians.
        double startAngle = angleFromCenter - (( reverseText ? -1 : 1 ) * ((width / 2) / radius));
        
        double distOnSurface = 0;
        
        AffineTransform t = g2d.getTransform();
        for (GlyphVector v : glyphList) {
            int numGlyphs = v.getNumGlyphs();
            for (int i = 0; i < numGlyphs; i++) {
                Point2D p = v.getGlyphPosition(i);
                Shape c = v.getGlyphOutline(i);
                AffineTransform tc = new AffineTransform();
                if (reverseText) {
                    tc.scale(-1, -1);
                }
                // Each glyph outline is moved to the origin; mirrored glyphs are also shifted by
                // the vertical centre so they stay on the same line.
                tc.translate(-p.getX(), reverseText ? -v.getLogicalBounds().getCenterY() : 0);
                c = tc.createTransformedShape(c);
                Rectangle2D bound = v.getGlyphPixelBounds(i, null, 0, 0);
                
                distOnSurface = p.getX();
                // Arc position of a glyph is its x advance divided by the radius, in the text
                // direction.
                double angle = startAngle + (reverseText ? -1 : 1) * (distOnSurface / radius);
                double dx = getXInAngle(angle, radius);
                double dy = getYInAngle(angle, radius);
                g2d.translate(centerX + dx, centerY + dy);
                
                // Rotation uses the glyph's midpoint, plus π/2 so the glyph stands perpendicular
                // to the radius.
                angle = startAngle + (reverseText ? -1 : 1) * ((distOnSurface + bound.getWidth() / 2) / radius);
                g2d.rotate(angle + Math.PI * 0.5);
                g2d.fill(c);
                // Resets to the transform saved before the loop after each glyph.
                g2d.setTransform(t);
            }
            
        }
        g2d.setTransform(firstT);
        
    }
    
    /**
     * Measures every subtree label, lets the strategy compute bracket lines and label positions,
     * then draws each line in the label's color and its text straight or along an arc.
     */
    private void drawSubtreeLabels(Graphics2D g2d) {
        if (g2d == null) {
            return;
        }
        Stroke oldStroke = g2d.getStroke();
        // Bracket lines use 1.5 times the branch width.
        g2d.setStroke(new BasicStroke(editor.getBranchLayoutModel().getLineWidth() * 1.5f));
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
        NodeLayoutModel m = editor.getNodeLayoutModel();
        boolean aligned = m.getAlignLabels();
        ArrayList<GeneralPath> lines = new ArrayList<GeneralPath>();
        ArrayList<Double> rotations = new ArrayList<Double>();
        ArrayList<Point2D> labelBegin = new ArrayList<Point2D>();
        ArrayList<PhyloNode> nodes = new ArrayList<PhyloNode>();
        ArrayList<Double> arcs = new ArrayList<Double>();
        Map<PhyloNode, Double> labelLengths = new HashMap<PhyloNode, Double>();
        FontRenderContext frc = g2d.getFontRenderContext();
        Font font = editor.getMetadataLayoutModel().getFont();
        double labelHeights = 0;
        for (PhyloNode c : IteratorTools.foreach(PhyloTools.depthFirstIterator(editor.getCollapsedTree().getRoot()))) {
            int realId = editor.getRealNodeId(c);
            PhyloNode realNode = tree.getNode(realId);
            String subtreeText = m.getSubtreeText(realNode);
            if (subtreeText != null) {
                List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, subtreeText);
                double width = 0;
                for (GlyphVector v : glyphList) {
                    width += v.getLogicalBounds().getMaxX();
                    // labelHeights keeps the tallest glyph vector, passed to the strategy for
                    // spacing.
                    labelHeights = Math.max(labelHeights, v.getLogicalBounds().getHeight());
                }
                labelLengths.put(realNode, width);
            }
        }
        // The strategy fills the parallel lists; index i in each describes the same label.
        strategy.collectSubtreeTexts(lines, rotations, labelBegin, nodes, arcs, labelLengths, labelHeights, aligned, m.getRotateSubtreeText(),
            editor.getNodeLayoutModel().getShowLeafLabels());
        for (int i = 0; i < lines.size(); i++) {
            AffineTransform t = g2d.getTransform();
            GeneralPath p = lines.get(i);
            Double rotation = rotations.get(i);
            Point2D lblPt = labelBegin.get(i);
            PhyloNode n = nodes.get(i);
            Color c = m.getSubtreeTextColor(n);
            String txt = m.getSubtreeText(n);
            double arc = arcs.get(i);
            List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, txt);
            double width = 0;
            for (GlyphVector v : glyphList) {
                width += v.getLogicalBounds().getMaxX();
            }
            
            g2d.setColor(c);
            g2d.draw(p);
            g2d.setColor(Color.BLACK);
            
            // An arc of zero or more with rotation on draws curved text; a negative arc means
            // straight text.
            if (m.getRotateSubtreeText() && !(arc < 0)) {
                while (rotation < 0) {
                    rotation += Math.PI * 2;
                }
                while (rotation > Math.PI * 2) {
                    rotation -= Math.PI * 2;
                }
                drawArcedText(g2d, lblPt, arc, rotation, glyphList);
            } else {
                if (m.getRotateSubtreeText()) {
                    // Rotated straight text is turned a quarter turn back so it runs along the
                    // bracket.
                    rotation = rotation - Math.PI * 0.5;
                }
                while (rotation < 0) {
                    rotation += Math.PI * 2;
                }
                while (rotation > Math.PI * 2) {
                    rotation -= Math.PI * 2;
                }
                g2d.translate(lblPt.getX(), lblPt.getY());
                // Very small rotations are skipped.
                if (rotation > 0.001) {
                    g2d.rotate(rotation);
                }

                double dx = 0;
                double dy = 0;

                // Angles in (π/2, 3π/2] would be upside down, so the text is flipped and shifted
                // by its width.
                if (rotation > Math.PI * 0.5 && rotation <= Math.PI * 1.5) {
                    g2d.scale(-1, -1);
                    if (m.getRotateSubtreeText()) {
                        dx = -width / 2;
                        dy = 0;
                    } else {
                        dx = - width;
                        dy = -glyphList.get(0).getLogicalBounds().getCenterY();
                    }
                } else {
                    dx = 0;
                    dy = -glyphList.get(0).getLogicalBounds().getCenterY();
                    if (m.getRotateSubtreeText()) {
                        dx = -width / 2;
                        dy = -glyphList.get(0).getLogicalBounds().getCenterY();
                        dy = glyphList.get(0).getLogicalBounds().getHeight() + glyphList.get(0).getLogicalBounds().getCenterY();
                    }
                }
                // Glyph vectors are drawn one after another, each advancing by its logical width.
                g2d.translate(dx, dy);

                for (GlyphVector gv : glyphList) {
                    g2d.drawGlyphVector(gv, 0, 0);
                    g2d.translate(gv.getLogicalBounds().getMaxX(), 0);
                }
            }
            // Restores the transform saved for this label.
            g2d.setTransform(t);
        }
        
        g2d.setStroke(oldStroke);

    }
    
    /**
     * Vertical metrics of the name font from the letter X; label rectangles and hit tests are
     * built from them.
     */
    private double nameMinY;
    private double nameCenterY;
    private double metaLabelHeight;
    /**
     * Per metadata layer: label width, radial depth and cumulative offset, filled by
     * computeNameWidths.
     */
    private double[] metaLabelWidths;
    private double[] metaDepths;
    private double[] metaOffsets;
    private HashMap<PhyloNode, Double> subtreeLabelSizes;
    /**
     * For each layer, draws one strategy-shaped cell per leaf of the collapsed tree at that
     * layer's offset beyond the label gap, colored by the leaf's group, then the layer header.
     */
    private void drawMetaLayers(Graphics2D g2d) {
        if (g2d == null) {
            return;
        }
        TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
        double addOffset = getScaledNodeLabelDisplacement();
        FontRenderContext frc = g2d.getFontRenderContext();
        Font font = m.getFont();
        
        List<String> layerCategories = m.getLayerCategories();
        for (int curLayer = 0; curLayer < layerCategories.size(); curLayer++) {
            String category = layerCategories.get(curLayer);
        
            for (PhyloNode n : IteratorTools.foreach(PhyloTools.depthFirstIterator(editor.getCollapsedTree().getRoot()))) {
                int realNodeId = editor.getRealNodeId(n);
                PhyloNode realNode = tree.getNode(realNodeId);
                // Metadata cells belong to leaves only.
                if (!realNode.isLeaf()) {
                    continue;
                }
                Shape bg = strategy.getMetadataLayerBackground(realNode, (float) (metaOffsets[curLayer] + addOffset), (float) metaDepths[curLayer]);
                Color c = m.getColor(category, m.getNodeCategoryGroup(realNode, category));
                // Groups without a color are drawn in black.
                g2d.setColor(c == null ? Color.BLACK : c);
                // Outline and fill in the same color, so neighbouring cells meet without gaps.
                g2d.draw(bg);
                g2d.fill(bg);
            }
            
            if (m.getShowLayerNames()) {

                List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, category);
                strategy.drawMetadataLayerHeader(g2d, glyphList, curLayer, getScaledNodeLabelDisplacement());
                
            }
        }
    }

    /**
     * Shades the dragged subtree in 40% black and draws a dashed line where it would be inserted
     * among its siblings.
     */
    private void drawNodeMoverNodes(Graphics2D g2d){
        if(g2d == null){
            return;
        }
        
        Stroke oldStroke = g2d.getStroke();
        if (nodeMoverFromNode != null) {
            // this is the node that is being moved.
            PhyloNode collapsedFromNode = editor.getCollapsedNode(nodeMoverFromNode);
            fillSubtree(g2d, collapsedFromNode,  ColorTools.getAlphaAdjusted(Color.BLACK, 0.4f));

            if (nodeMoverToNode != null) {
                PhyloNode collapsedToNode = editor.getCollapsedNode(nodeMoverToNode);
                if (collapsedToNode != null) {
                    // this node is the node that is being hovered (child) and thus 
                    // is and endpoint of the line that is being dragged
                    PhyloNode parent = collapsedFromNode.getParent();
                    // Position of the hovered sibling under the dragged node's parent in the
                    // collapsed tree.
                    int childId = parent.getIndexOfChild(collapsedToNode);
                    
                    Shape line;
                    
                    // First child: line before it; last child: line after it; otherwise the side
                    // depends on order. With children A, B, C, D and D dragged onto B, the line
                    // goes between A and B.
                    if (childId == 0) {
                        line = editor.getTreeLayoutModel().getLayoutStrategy().getLineBetweenSiblings(null, collapsedToNode, collapsedFromNode);
                    } else if (childId == parent.getChildCount()-1) {
                        line = editor.getTreeLayoutModel().getLayoutStrategy().getLineBetweenSiblings(collapsedToNode, null, collapsedFromNode);
                    } else {
                        if (parent.getIndexOfChild(collapsedToNode) < parent.getIndexOfChild(collapsedFromNode)) {
                            line = editor.getTreeLayoutModel().getLayoutStrategy().getLineBetweenSiblings(parent.getChildAt(childId-1), collapsedToNode, collapsedFromNode);
                        } else {
                            line = editor.getTreeLayoutModel().getLayoutStrategy().getLineBetweenSiblings(collapsedToNode, parent.getChildAt(childId+1), collapsedFromNode);
                        }
                    }
                    

                    g2d.setColor(Color.BLACK);
                    g2d.setStroke(TreeChildNode.DASHED_STROKE);
                    g2d.draw( line );
                }
            }
        }
        // Restores the stroke changed for the dashed line.
        g2d.setStroke(oldStroke);
    }
    

    private void fillSubtree(Graphics2D g2d, PhyloNode subTreeNode, Color color) {
        Shape nodeBackground = editor.getTreeLayoutModel().getLayoutStrategy().getSubtreeBackground(subTreeNode);
        g2d.setColor(color);
        g2d.fill(nodeBackground);
    }

    private void fillShape(Graphics2D g2d, Shape shape, Color color) {
        g2d.setColor(color);
        g2d.fill(shape);
    }
    
    /**
     * Pre-order recursion, so child backgrounds paint over their parent's; nothing is drawn when
     * subtree backgrounds are off.
     */
    private void drawSubtreeBackgrounds(Graphics2D g2d, PhyloNode collapsedNode) {
        if (!editor.getNodeLayoutModel().getShowSubtreeBackground()) {
            return;
        }
        
        // Draw current background.
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        
        Color color = editor.getSubtreeColor(realNode);
        if (color != null) {
            Shape subtreeBackground = editor.getTreeLayoutModel().getLayoutStrategy().getSubtreeBackground(collapsedNode);
            fillShape(g2d, subtreeBackground, color);
        }
        
        // Draw children backgrounds.
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            drawSubtreeBackgrounds(g2d, collapsedChild);
        }
    }
    
    /**
     * Post-order over the collapsed subtree; only leaves get a tooltip, placed 20 units right of
     * and below the node, and its area is added to the bounding box.
     */
    protected void drawTooltips(Graphics2D g2d, PhyloNode collapsedNode) {

        for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            drawTooltips(g2d, child);
        }
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);

        if (!realNode.isLeaf()) {
            return;
        }
        
        AffineTransform t = g2d.getTransform();
        g2d.translate(20f + nodeX[realNodeId], 20f + nodeY[realNodeId]);

        ToolTipNode n = new ToolTipNode();
        n.setText(editor.tooltipText(collapsedNode));
        Rectangle2D rec = new Rectangle2D.Double(n.getX(), n.getY(), n.getWidth(), n.getHeight());
        updateBoundingBox(g2d.getTransform().createTransformedShape(rec).getBounds());
        n.draw(g2d, true, DrawingLayer.FLATTENED, AffineTransform.getScaleInstance(1,1));
        g2d.setTransform(t);
    }
    
    /**
     * Collects SVG tooltip groups for all labels and appends them to the top-level group
     * afterwards, so they end up above the rest of the drawing.
     */
    protected void drawNames(
            Graphics2D g2d,
            PhyloNode collapsedNode,
            boolean drawInternalNames,
            boolean drawCollapsedLabels,
            double metaOffset) {
        List<Element> tooltipNodes = new ArrayList<Element>();
        drawNames(g2d, collapsedNode, drawInternalNames, drawCollapsedLabels, metaOffset, tooltipNodes);
        if(g2d instanceof SVGGraphics2D && !tooltipNodes.isEmpty()){
            SVGGraphics2D svg = (SVGGraphics2D) g2d;
            Element topGroup = svg.getTopLevelGroup();
            for(Element e : tooltipNodes){
                topGroup.appendChild(e);
            }
            svg.setTopLevelGroup(topGroup);
        }
    }

    /**
     * Node paired with its child iterator, letting drawNames walk the tree without recursion.
     */
    static final class DrawNamesStackFrame{
        final Iterator<PhyloNode> children;
        final PhyloNode collapsedNode;
        DrawNamesStackFrame(PhyloNode collapsedNode){
            this.collapsedNode = collapsedNode;
            this.children = collapsedNode.getChildIterator();
        }
    }

    protected void drawNames(
            Graphics2D g2d,
            PhyloNode collapsedNodeRoot,
            boolean drawInternalNames,
            boolean drawCollapsedLabels,
            double metaOffset,
            List<Element> tooltipNodes) {

        // Frames are appended at the tail while peek and pop work at the head, so a node is
        // handled once all its children are queued and nodes come out level by level, parents
        // first.
        Deque<DrawNamesStackFrame> nodesToDraw = new ArrayDeque<DrawNamesStackFrame>();
        nodesToDraw.add(new DrawNamesStackFrame(collapsedNodeRoot));
        while(!nodesToDraw.isEmpty()){
            DrawNamesStackFrame top = nodesToDraw.peek();
            if(top.children.hasNext()){
                nodesToDraw.add(new DrawNamesStackFrame(top.children.next()));
                continue;
            }
            PhyloNode collapsedNode = top.collapsedNode;

        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        
        String name = editor.getNodeLabel(realNodeId);
        // Without internal names, internal nodes are popped right away.
        if(!drawInternalNames && !realNode.isLeaf()){
            nodesToDraw.pop();
            continue;
        }
        // An unrooted layout draws no label at the root.
        if (editor.getTreeLayoutModel().getShowAsUnrooted() && tree.getRoot() == realNode) {
            nodesToDraw.pop();
            continue;
        }
        
        if (!realNode.isLeaf()) {
            metaOffset = 0;
        }
        
        // Set font and color.
        boolean invisible = name == null || name.equals(""); // Whether the label is invisible
        NodeLayoutModel m = editor.getNodeLayoutModel();
        if (!realNode.isLeaf() && !m.showInternalNodeLabels()) {
            invisible = true;
        }
        if (realNode.isLeaf() && !m.getShowLeafLabels()) {
            invisible = true;
        }
        
        // Determine text color
        Color labelTextColor = null;
        String category = m.getLabelFromMeta();
        TreeMetadataLayoutModel md = editor.getMetadataLayoutModel();
        // Text color comes from the metadata group first, then from the fixed name color when
        // enabled.
        labelTextColor = md.getColor(category, md.getNodeCategoryGroup(realNode, category));    
        if (labelTextColor == null && m.getLabelUseFixedColor()) {
            labelTextColor = m.getNameColor();
        } 
        if (g2d != null) {
            g2d.setColor(labelTextColor);
        }

        FontRenderContext frc = null;
        if (g2d == null) {
            frc = ClcCanvas.FONT_RENDERING_CONTEXT_APPROXIMATIVE;
        } else {
            frc = g2d.getFontRenderContext();
        }
        Font font = editor.getNodeLayoutModel().getFont();
        // A null name is rendered as an empty glyph list.
        List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, name != null ? name : "");
        boolean aligned = editor.getNodeLayoutModel().getAlignLabels();
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
        // Branch rotation normalised into 0 to 2π.
        double rotation = strategy.getRotation(realNode);
        while (rotation < 0) {
            rotation += Math.PI * 2;
        }
        while (rotation > Math.PI * 2) {
            rotation -= Math.PI * 2;
        }

        double labelRotation = strategy.getLabelRotation(realNode, aligned);
        while (labelRotation < 0) {
            labelRotation += Math.PI * 2;
        }
        while (labelRotation > Math.PI * 2) {
            labelRotation -= Math.PI * 2;
        }

        float offset = 0;
            
        // With no Graphics2D nothing is drawn; the node is only popped.
        if (g2d != null) {
            // only draw thing if g2d is not null

            boolean showInternals = editor.getNodeLayoutModel().showInternalNodeLabels();
            boolean showLeaves = editor.getNodeLayoutModel().getShowLeafLabels();

            // Aligned labels are pushed outward along the branch by the strategy's name offset.
            if (aligned) {
                offset = strategy.getNameOffset(realNode);
            }
            AffineTransform t = g2d.getTransform();
            // realNode is an actual node in the tree and tree nodes are translated to their x,y position and then transformed
            g2d.translate(nodeX[realNodeId], nodeY[realNodeId]);


            if (Math.abs(rotation) > 0.0000001) {
                g2d.rotate(rotation);
            }
            // mayDraw is false only when overlap hiding is on and the strategy rejects this label.
            boolean mayDraw = !editor.getNodeLayoutModel().getHideOverlappingLabels() || editor.getTreeLayoutModel().getLayoutStrategy().mayDrawLabel(realNode, aligned, showInternals, showLeaves);
            g2d.translate(offset, 0);

            // Only the part of the label rotation not already applied by the branch rotation is
            // added.
            double addRotate = labelRotation - rotation;
            if (Math.abs(addRotate) > 0.0000001) {
                g2d.rotate(addRotate);
            }

            // Aligned labels share the global gap so they line up; others use their own symbol
            // size.
            double nodeLabelDisplacement = aligned ? getScaledNodeLabelDisplacement() : getScaledNodeLabelDisplacement(realNode);
            
            AffineTransform nodeTransform;
            if (mayDraw && !drawCollapsedLabels) {
                if (Math.abs(labelRotation) > 0.0000001) {
                    // Labels in the left half are flipped and shifted past their width so the text
                    // reads left to right and ends next to the node; width 40 with gap 8.5 shifts
                    // by -48.5.
                    if (labelRotation > Math.PI * 0.5 && labelRotation <= Math.PI * 1.5) {
                        g2d.scale(-1, -1);
                        g2d.translate(-nodeLabelDisplacement - nameWidths[realNodeId] - metaOffset, -nameCenterY);
                    } else {
                        // Shifting by minus the centre Y centres the text vertically on the
                        // branch.
                        g2d.translate(nodeLabelDisplacement + metaOffset, -nameCenterY);
                    }
                } else {
                    g2d.translate(nodeLabelDisplacement + metaOffset, -nameCenterY);
                }

                nodeTransform = g2d.getTransform();
                if (!invisible) {

                    // Determine the background color.
                    Color curCol = g2d.getColor();
                    Color labelBackgroundColor = null;
                    String labelBackgroundColorCategory = m.getBackgroundFromMeta();
                   
                    labelBackgroundColor = md.getColor(
                            labelBackgroundColorCategory,
                            md.getNodeCategoryGroup(realNode, labelBackgroundColorCategory));                    
                    if (labelBackgroundColor == null && m.getShowBackground() && m.getBackgroundUseFixedColor()) {
                        labelBackgroundColor = m.getBackgroundColor();
                    }
                    
                    // Label rectangle from the baseline-relative top, as wide as the measured
                    // name.
                    Rectangle2D.Double background = new Rectangle2D.Double(0, nameMinY, nameWidths[realNodeId], nameHeights);
                    if (labelBackgroundColor != null) {
                        g2d.setColor(labelBackgroundColor);
                        g2d.fill(background);
                    }
                    // Every drawn label enlarges the bounding box, with or without a background
                    // fill.
                    updateBoundingBox(g2d.getTransform().createTransformedShape(background).getBounds2D());

                    if (highlightedNode == realNode) {
                        // Highlight box grows 1.25 units on each side.
                        background = new Rectangle2D.Double(background.x - 1.25, background.y - 1.25, background.width + 2.5, background.height + 2.5);
                        HighlightTools.highlight(g2d, background);
                    }

                    g2d.setColor(curCol);
                    
                    for (GlyphVector gv : glyphList) {
                        // Draw the label.
                        g2d.drawGlyphVector(gv, 0, 0);
                        g2d.translate(gv.getLogicalBounds().getMaxX(), 0);
                    }
                }
            } else if (!invisible && drawCollapsedLabels && !mayDraw) {

                // A label hidden by overlap is shown as a line of its width on the branch axis.
                g2d.translate(nodeLabelDisplacement + metaOffset, 0);
                nodeTransform = g2d.getTransform();
                GeneralPath p = new GeneralPath();
                p.moveTo(0, 0);
                p.lineTo(nameWidths[realNodeId], 0d);
                g2d.draw(p);
                updateBoundingBox(nodeTransform.createTransformedShape(p).getBounds());
            } else {
                // Transform still recorded so the SVG block has one to use.
                nodeTransform = g2d.getTransform();
            }
            g2d.setTransform(t);

            
            // Make SVG Tooltips
            {
                // Only in the text pass of an interactive SVG export; each visible label gets a
                // transparent hover area, a highlight and tooltip groups.
                if (!invisible && editor.isInteractiveSvg() && g2d instanceof SVGGraphics2D && !drawCollapsedLabels) {
                    final SVGGraphics2D svgG2D = (SVGGraphics2D) g2d;

                    // Batik's getTopLevelGroup returns what was drawn so far and starts a new
                    // group, so each call here cuts the output into separate elements.
                    final Element topGroup = svgG2D.getTopLevelGroup();

                    g2d.setTransform(nodeTransform);

                    final Rectangle2D.Double background = new Rectangle2D.Double(0, nameMinY, nameWidths[realNodeId], nameHeights);
                    final Color color = svgG2D.getColor();
                    // A fully transparent fill creates the hover area without visible paint.
                    svgG2D.setColor(new Color(255, 255, 255, 0));
                    g2d.fill(background);
                    svgG2D.setColor(color);

                    final Element mouseOverNode = svgG2D.getTopLevelGroup();

                    // The highlight is added to mouseOverNode

                    g2d.setTransform(nodeTransform);
                    HighlightTools.highlight(g2d, background);
                    g2d.setTransform(t);

                    // Components are added to tooltip and added to mouseOverNode in the end.
                    drawTooltips(g2d, collapsedNode);
                    final Element tooltip = svgG2D.getTopLevelGroup();

                    // Class names mark the groups in the SVG; the tooltip group is nested inside
                    // the node group, which the wrapper later appends.
                    mouseOverNode.setAttribute("class", "node");
                    tooltip.setAttribute("class", "tooltip");
                    mouseOverNode.appendChild(tooltip);
                    tooltipNodes.add(mouseOverNode);
                    // Restore topGroup
                    svgG2D.setTopLevelGroup(topGroup);
                }
            }
        }
        // Popped only after the node is handled, so its children stay queued behind it.
        nodesToDraw.pop();
        }
    }

    /**
     * Gets one path per collapsed node from the strategy, optional metadata colors and subtree
     * background colors, then draws all branches.
     */
    protected void drawLines(Graphics2D g2d, boolean useColors, boolean drawConnectors) {
        if (g2d == null) {
            return;
        }
        Stroke defaultStroke = g2d.getStroke();
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
        BranchLayoutModel m = editor.getBranchLayoutModel();
        Map<PhyloNode, GeneralPath> paths = strategy.layoutEdges(m.getCurveRadius());
        Map<PhyloNode, Color> colorsFromMeta = new HashMap<PhyloNode, Color>();
        PhyloNode collapsedRoot = editor.getCollapsedTree().getRoot();
        if (m.getColorFromMeta()) {
            String metaCat = m.getColorMetaCat();
            populateBranchColorsFromMeta(colorsFromMeta, metaCat, collapsedRoot);
        }
        // Must run before drawSubtreeLines, which reads these colors for label connectors.
        populateNodeBackgroundColors();
        drawSubtreeLines(g2d, collapsedRoot, paths, colorsFromMeta, null, useColors, drawConnectors);
        g2d.setStroke(defaultStroke);
    }

    /**
     * Post-order: a leaf gets its group's color; an internal node gets a color only when every
     * child reports the same non-null group. Leaves A, A color their parent A; A, B leave it
     * uncolored. Returns the shared group or null.
     */
    private String populateBranchColorsFromMeta(Map<PhyloNode, Color> colors, String cat, PhyloNode collapsedNode) {
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        TreeMetadataLayoutModel m =  editor.getMetadataLayoutModel();
        String group = m.getNodeCategoryGroup(realNode, cat);
        if (collapsedNode.isLeaf()) {
            if (group == null) {
               return null;
            }
            colors.put(collapsedNode, m.getColor(cat, group));
            return group;
        }
        // Every child is still visited after a mismatch, so deeper nodes still get their colors.
        String v1 = populateBranchColorsFromMeta(colors, cat, collapsedNode.getChildAt(0));
        for (int i = 1; i < collapsedNode.getChildCount(); i++) {
            String v2 = populateBranchColorsFromMeta(colors, cat, collapsedNode.getChildAt(i));
            if (v2 == null || !v2.equals(v1)) {
                v1 = null;
            }
        }
        if (v1 != null) {
            colors.put(collapsedNode, m.getColor(cat, v1));
        }
        return v1;
    }
        
    /**
     * Breadth-first walk; each queued entry carries the subtree line color inherited from
     * ancestors.
     */
    private void drawSubtreeLines(Graphics2D g2d, PhyloNode collapsedNodeRoot, Map<PhyloNode, GeneralPath> paths, Map<PhyloNode, Color> colorFromMeta, Color forcedColor, boolean useColors, boolean drawConnectors) {
        // breadth first iteration
        
        Deque<NodeWithColor> nodesToDraw = new ArrayDeque<NodeWithColor>();
        nodesToDraw.add(new NodeWithColor(collapsedNodeRoot, forcedColor));
        while (!nodesToDraw.isEmpty()) {
            NodeWithColor collapsedNodeWithColor = nodesToDraw.removeFirst();
            PhyloNode collapsedNode = collapsedNodeWithColor.node;
            Color nodeForcedColor = collapsedNodeWithColor.color;
            
            int realNodeId = editor.getRealNodeId(collapsedNode);
            PhyloNode realNode = tree.getNode(realNodeId);
            
            // Precedence: default line color, then inherited color, then metadata color, then
            // black when colors are off.
            Color color = editor.getBranchLayoutModel().getLineColor();
            if (nodeForcedColor != null) {
                color = nodeForcedColor;
            }
            // A node's own subtree line color is passed to its descendants, not applied to its own
            // branch.
            if (editor.getSubtreeLineColor(realNode) != null) {
                nodeForcedColor = editor.getSubtreeLineColor(realNode);
            }

            Color fromMeta = colorFromMeta.get(collapsedNode);
            if (fromMeta != null) {
                color = fromMeta;
            }
            if (!useColors) {
                color = Color.BLACK;
            }
            g2d.setColor(color);

            GeneralPath p = paths.get(collapsedNode);
            // Skips nodes with no path, paths whose integer bounds have zero width, and the root
            // of an unrooted layout.
            if (p != null && p.getBounds().width > 0 && !(editor.getTreeLayoutModel().getShowAsUnrooted() && realNode == tree.getRoot())) {
                Stroke oldStroke = g2d.getStroke();
                if (editor.hasBootstrapValues()) {
                    // Leaves use the bootstrap value of their collapsed parent
                    Integer highlightBootstrapAbove = editor.getBootstrapSettingsModel().getHighlightBootstrapAbove();
                    Integer realNodeBootstrap = editor.getBootstrapValue(realNode);
                    
                    // Leaves take the bootstrap value of their collapsed parent.
                    if(realNode.isLeaf() && collapsedNode.getParent() != null) {
                        PhyloNode realCollapsedParentNode = tree.getNode(editor.getRealNodeId(collapsedNode.getParent()));
                        realNodeBootstrap = editor.getBootstrapValue(realCollapsedParentNode);
                    }
                    
                    // Values at or above the threshold double the line width; threshold 70 and
                    // value 70 qualify.
                    if (highlightBootstrapAbove != null 
                            && realNodeBootstrap != null 
                            && realNodeBootstrap >= highlightBootstrapAbove) {
                               
                        // double the line width
                        g2d.setStroke(new BasicStroke(editor.getBranchLayoutModel().getLineWidth() * 2));
                    }
                }
                updateBoundingBox(g2d.getTransform().createTransformedShape(p).getBounds());
                g2d.draw(p);
                g2d.setStroke(oldStroke);
            }
            
            // Aligned leaves of the collapsed tree get a dotted-free straight connector from the
            // symbol to the label.
            if (collapsedNode.isLeaf() && editor.getNodeLayoutModel().getAlignLabels()) {
                
                String name = editor.getNodeLabel(realNodeId);
                boolean invisible = name == null || name.equals("");
                Color c = g2d.getColor();
                // Connector color is a blend of the branch color and the background under the
                // subtree.
                g2d.setColor(getBranchConnectorColor(collapsedNode, c));
                Stroke oldStroke = g2d.getStroke();
                NodeLayoutModel m = editor.getNodeLayoutModel();
                if (!realNode.isLeaf() && !m.showInternalNodeLabels()) {
                    invisible = true;
                }
                if (realNode.isLeaf() && !m.getShowLeafLabels()) {
                    invisible = true;
                }
                TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
                
                if (editor.getNodeLayoutModel().getConnectLabels() && !invisible && drawConnectors) {

                    // Connector runs from the symbol edge to the aligned label start; with offset
                    // 100 and scale factor 2 the end is 100 - 2.5 + 8.5 = 106.
                    double connectorStartX = getScaledNodeLabelDisplacement(realNode); 
                    double connectorEndX = strategy.getNameOffset(realNode) - NODE_LABEL_DISPLACEMENT;
                    if (editor.getNodeLayoutModel().getAlignLabels()) {
                        connectorEndX += getScaledNodeLabelDisplacement();
                    } else {
                        connectorEndX += getScaledNodeLabelDisplacement(realNode);
                    }
                    
                    // No connector when the label starts at or before the symbol edge.
                    if (connectorEndX > connectorStartX) {
                        AffineTransform t = g2d.getTransform();
                        g2d.translate(nodeX[realNodeId], nodeY[realNodeId]);

                        double rotation = strategy.getRotation(realNode);
                        if (rotation > 0.00001) {
                            g2d.rotate(rotation);
                        }

                        p = new GeneralPath();
                        p.moveTo(connectorStartX, 0);
                        p.lineTo(connectorEndX, 0);
                        g2d.draw(p);
                        g2d.setTransform(t);
                    }
                }
                g2d.setStroke(oldStroke);
            }
            
            // Children inherit the color chosen from this node's subtree line color.
            for (PhyloNode childNode : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                nodesToDraw.add(new NodeWithColor(childNode, nodeForcedColor));
            }
        }
        
    }
    
    /**
     * Queue entry pairing a collapsed node with the line color inherited from ancestors.
     */
    private static final class NodeWithColor {
    
        private final PhyloNode node;
        private final Color color;
        
        NodeWithColor(PhyloNode node, Color color) {
            this.node = node;
            this.color = color;
        }
        
    }
    
    /**
     * Background color per collapsed node id, rebuilt by populateNodeBackgroundColors on each
     * drawLines.
     */
    private Color[] collapedNodesBackgroundColors;
    
    private void populateNodeBackgroundColors() {
        PhyloTree collapsedTree = editor.getCollapsedTree();
        collapedNodesBackgroundColors = new Color[collapsedTree.getNodeCount()];
        populateNodeBackgroundColorsRec(collapsedTree.getRoot(), DEFAULT_BACKGROUND_COLOR);
    }
    
    /**
     * Pre-order: each node uses its subtree color if set, otherwise its parent's; with subtree
     * backgrounds off every node gets the root default.
     */
    private void populateNodeBackgroundColorsRec(PhyloNode collapsedNode, Color parentBackgroundColor) {
        Color backgroundColor;
        if (!editor.getNodeLayoutModel().getShowSubtreeBackground()) {
            backgroundColor = parentBackgroundColor;
        } else {
            int realNodeId = editor.getRealNodeId(collapsedNode);
            PhyloNode realNode = tree.getNode(realNodeId);
            Color color = editor.getSubtreeColor(realNode);
            backgroundColor = color != null ? color : parentBackgroundColor;
        }
        collapedNodesBackgroundColors[collapsedNode.getId()] = backgroundColor;
        for (PhyloNode collapsedChild : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            populateNodeBackgroundColorsRec(collapsedChild, backgroundColor);
        }
    }
    
    /**
     * Throws if the array was not filled for this id; the connector color is taken at 0.6 along a
     * gradient from branch color to background.
     */
    private Color getBranchConnectorColor(PhyloNode collapsedNode, Color branchColor) {
        Color backgroundColor = collapedNodesBackgroundColors[collapsedNode.getId()];
        if (backgroundColor == null) {
            throw new NullPointerException("Expected a collapedNodesBackgroundColors to have a given key");
        }
        ColorGradient colorGradient = SmoothColorGradient.ofColors(branchColor, backgroundColor);
        Color connectorColor = colorGradient.getColor(0.6f);
        return connectorColor;
    }
    
    /**
     * Pre-order search for collapsed nodes; hidden collapsed nodes are skipped with their
     * subtrees, descent stops at a collapsed node, which gets a triangle with SHOW_LABELS and a
     * cross otherwise.
     */
    protected void drawCollapsed(Graphics2D g2d, PhyloNode collapsedNode) {
        if (g2d == null) {
            return;
        }
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        
        if(editor.isNodeHidden(collapsedNode)){
            return;
        }
        CollapseState collapseState= editor.getCollapseState(realNode);
        // Keeps descending when the node is not collapsed or its real node is hidden.
        if ((collapseState == CollapseState.NOT_COLLAPSED) || editor.isNodeHidden(realNode)) {
            for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
                drawCollapsed(g2d, child);
            }
        } else {
            Color oldCol = g2d.getColor();
            NodeLayoutModel m = editor.getNodeLayoutModel();
            if (m.getNodeFixedColor()) {
                g2d.setColor(m.getNodeColor());
            } else {
                String cat = m.getNodeMetaColor();
                TreeMetadataLayoutModel meta = editor.getMetadataLayoutModel();
                Color c = meta.getColor(cat, meta.getNodeCategoryGroup(realNode, cat));
                if (c == null) {
                    c = Color.BLACK;
                }
                g2d.setColor(c);
            }

            float x = (float)nodeX[realNodeId];
            float y = (float)nodeY[realNodeId];
            float scaleFactor = editor.getScaleFactor();
            if (collapseState == CollapseState.SHOW_LABELS) {
                GeneralPath gp = new GeneralPath();
                // Triangle of width 6 and half-height 3*sqrt(4/3) times the scale factor; at scale
                // 1 the corners are (-3, 0), (3, -3.46) and (3, 3.46).
                float d = (float)(scaleFactor * 3.0f * Math.sqrt(4.0 / 3.0));
                gp.moveTo(nodeX[realNodeId] - 3f * scaleFactor, nodeY[realNodeId]);
                gp.lineTo(nodeX[realNodeId] + 3f * scaleFactor, nodeY[realNodeId] - d);
                gp.lineTo(nodeX[realNodeId] + 3f * scaleFactor, nodeY[realNodeId] + d);
                gp.closePath();

                g2d.fill(gp);
                // A darker outline separates the marker from the branches.
                g2d.setColor(g2d.getColor().darker());
                g2d.draw(gp);
                // Hover highlight only for nodes that are not selected.
                if (realNode == highlightedNode && !tree.getSelection().isNodeSelected(realNodeId)) {
                    HighlightTools.highlight(g2d, gp);
                }
            }
            else {
                // Cross of two diagonals 6 units long per side times the scale factor.
                GeneralPath path = new GeneralPath();
                path.moveTo(x - 3f * scaleFactor, y - 3f * scaleFactor);
                path.lineTo(x + 3f * scaleFactor, y + 3f * scaleFactor);
                path.moveTo(x + 3f * scaleFactor, y - 3f * scaleFactor);
                path.lineTo(x - 3f * scaleFactor, y + 3f * scaleFactor);
                g2d.setStroke(new BasicStroke(1.4f * scaleFactor));
                g2d.draw(path);
                
                if (realNode == highlightedNode && !tree.getSelection().isNodeSelected(realNodeId)) {
                    HighlightTools.highlight(g2d, path);
                }
            }
            g2d.setColor(oldCol);


        }
        
    }
    
    /**
     * Post-order; each selected node gets a filled, framed square centred on it, sized from its
     * symbol radius but no smaller than 3.
     */
    protected void drawSelection(Graphics2D g2d, PhyloNode collapsedNode) {
        if (g2d == null) {
            return;
        }
        for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            drawSelection(g2d, child); // post-order iteration for selection
        }
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        
        float minRadius = 3f;
        
        if (tree.getSelection().isNodeSelected(realNodeId)) {
            
            String symbolName = getNodeSymbolName(realNode);
            Float radius;
            // Nodes without a symbol or size fall back to the minimum radius.
            if (symbolName == null) {
                radius = 0.0f;
            } else {
                radius = getNodeSymbolSize(realNode);
                if (radius == null) {
                    radius = 0.0f;
                }
            }
            
            if (radius < minRadius) {
                radius = minRadius;
            }
            
            float x = (float)nodeX[realNodeId];
            float y = (float)nodeY[realNodeId];
            
            float extra = 1.25f;
            // Side is twice the radius plus 1.25 on each side; radius 3 gives 8.5.
            float sideLength = radius * 2f + extra * 2f;
            Rectangle2D.Float selectionBox = new Rectangle2D.Float(x - radius - extra, y - radius - extra, sideLength, sideLength);
            g2d.setColor(SelectionTools.getSelectionColor(editor.getGraphicsEditor(), true));
            g2d.fill(selectionBox);
            g2d.setColor(SelectionTools.getSelectionFrameColor(editor.getGraphicsEditor()));
            g2d.draw(selectionBox);
            
        }
        
    }
    
    /**
     * Pre-order over the collapsed tree, drawing each node's symbol at its real node's position.
     */
    protected void drawNodes(Graphics2D g2d, PhyloNode node) {
        if (g2d == null){
            return;
        }
        PhyloNode realNode = tree.getNode(editor.getRealNodeId(node));
        drawNode(g2d, realNode);
        for (PhyloNode child : IteratorTools.foreach(node.getChildIterator())) {
            drawNodes(g2d, child);
        }
    }

    protected void drawBranchAnnotation(Graphics2D g2d) {
        if(g2d == null){
            return;
        }
        drawBranchAnnotation(g2d, editor.getCollapsedTree().getRoot());
    }

    /**
     * Bootstrap values are read from the real node; null means no label.
     */
    private String getBootstrapString(PhyloNode collapsedNode) {
        PhyloNode realNode = tree.getNode(editor.getRealNodeId(collapsedNode));
        Integer bootstrapValue = editor.getBootstrapValue(realNode);
        return bootstrapValue == null ? null : String.valueOf(bootstrapValue);
    }

    private String getBranchLengthString(PhyloNode collapsedNode) {
        // Uses the collapsed node's branch length with three decimals; 0.12345 becomes 0.123.
        return new DecimalFormat("0.000").format(collapsedNode.getBranchLength());
    }

    /**
     * Post-order; branch lengths are centred on the branch below the line (root excluded),
     * bootstrap values sit at the node end above it.
     */
    protected void drawBranchAnnotation(Graphics2D g2d, PhyloNode collapsedNode) {
        for (PhyloNode child : IteratorTools.foreach(collapsedNode.getChildIterator())) {
            drawBranchAnnotation(g2d, child);
        }
        if (editor.getBranchLayoutModel().showBranchLengths() && collapsedNode.getParent() != null) {
            String branchLengthText = getBranchLengthString(collapsedNode);
            Font branchLengthFont = editor.getBranchLayoutModel().getBranchLengthFontModel().getFont();
            Color branchLengthColor = editor.getBranchLayoutModel().getBranchLengthFontModel().getColor();
            drawBranchLabel(g2d, collapsedNode, branchLengthText, branchLengthFont, branchLengthColor, true, false);
        }
        if (editor.getBootstrapSettingsModel().getShowBootstrapValues() && editor.getBootstrapSettingsModel().hasBootstrapValues()) {
            String bootstrapText = getBootstrapString(collapsedNode);
            if (bootstrapText != null) {
                Font bootstrapValueFont = editor.getBootstrapSettingsModel().getBootstrapValueFontModel().getFont();
                Color bootstrapValueColor = editor.getBootstrapSettingsModel().getBootstrapValueFontModel().getColor();
                drawBranchLabel(g2d, collapsedNode, bootstrapText, bootstrapValueFont, bootstrapValueColor, false, true);
            }
        }
    }
    
    /**
     * Places text along a branch: moves to the node, turns with the branch, flips for the left
     * half, shrinks to 70% and offsets along and across the line.
     */
    private void drawBranchLabel(Graphics2D g2d, PhyloNode collapsedNode, String text, Font font, Color textColor, boolean centered, boolean aboveLine) {
        int realNodeId = editor.getRealNodeId(collapsedNode);
        PhyloNode realNode = tree.getNode(realNodeId);
        
        FontRenderContext frc = g2d.getFontRenderContext();
        g2d.setColor(textColor);
        List<GlyphVector> glyphList = GraphicsTools.htmlToGlyph(font, frc, text);
        double width = 0;
        for (GlyphVector gv : glyphList) {
            width += gv.getLogicalBounds().getMaxX();
        }
        AffineTransform t = g2d.getTransform();
        GlyphVector gv = font.createGlyphVector(frc, "X");
        TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();

        g2d.translate(nodeX[realNodeId], nodeY[realNodeId]);
        double rotation = strategy.getRotation(realNode);

        while (rotation < 0) {
            rotation += Math.PI * 2;
        }
        while (rotation > Math.PI * 2) {
            rotation -= Math.PI * 2;
        }
        
        // Branches pointing into (π/2, 3π/2] are flipped so text is not upside down.
        boolean reversed = rotation > Math.PI * 0.5 && rotation <= Math.PI * 1.5;

        if (Math.abs(rotation) > 0.0000001) {
            g2d.rotate(rotation);
            if (reversed) {
                g2d.scale(-1, -1);
            }
        }
        // Offsets after the scale are divided by s so they stay in unscaled units.
        double s = 0.7;
        g2d.scale(s, s);
        // Half the line width in scaled units; width 1.4 gives 1.4 / 0.7 / 2 = 1.
        double lineWidthOffset = editor.getBranchLayoutModel().getLineWidth()/s/2;
        if (centered) {
            int mul = reversed ? 1 : -1;
            // Moves back half the branch length and forward half the text width; length 100 and
            // width 20 give about -61.4 when not reversed.
            g2d.translate(mul * strategy.getBranchLength(collapsedNode)/2/s + -1 * mul * width / 2, 0);
        } else {
            double xOffset = lineWidthOffset;
            // Shown internal symbols push the text past 1.5 times the symbol radius.
            if (editor.getNodeLayoutModel().showInternalNodeSymbols()) {
                xOffset += 1.5 * (getScaledNodeLabelDisplacement(realNode) - NODE_LABEL_DISPLACEMENT); 
            }
            g2d.translate((reversed ? 1 : -1) * xOffset, 0);
        }
        g2d.translate(0, -gv.getLogicalBounds().getCenterY());
        // Unreversed text is moved left by its full width so it ends at the anchor.
        if (!reversed) {
            for (GlyphVector gv2 : glyphList) {
                g2d.translate(-gv2.getLogicalBounds().getMaxX(), 0);
            }
        }
        // Moves off the line by half the line width plus 1/2.5 of the text height, above or below.
        g2d.translate(0, (aboveLine ? -1 : 1) * (reversed ? -1 : 1) * (lineWidthOffset + gv.getLogicalBounds().getHeight()/2.5));

        for (GlyphVector gv2 : glyphList) {
            g2d.drawGlyphVector(gv2, 0, 0);
            g2d.translate(gv2.getLogicalBounds().getMaxX(), 0);
        }

        g2d.setTransform(t);
    }
    
    
    /**
     * Collapsed nodes are skipped here because drawCollapsed draws their markers.
     */
    protected void drawNode(Graphics2D g2d, PhyloNode realNode) {
        NodeLayoutModel m = editor.getNodeLayoutModel();
        
        if (g2d == null) {
            return;
        }
        if (editor.getCollapseState(realNode) != CollapseState.NOT_COLLAPSED) {
            return;
        }
        AffineTransform t = g2d.getTransform();
        int id = realNode.getId();
        g2d.translate(nodeX[id], nodeY[id]);

        String symbol = getNodeSymbolName(realNode);
        Float radius = getNodeSymbolSize(realNode);
        // A node without a size gets no symbol.
        if (radius == null) {
            symbol = null;
        }
        boolean highlight = realNode == highlightedNode && !tree.getSelection().isNodeSelected(id);
        


        // Determine node color
        Color oldCol = g2d.getColor();
        if (m.getNodeFixedColor()) {
            g2d.setColor(m.getNodeColor());
        } else {
            String cat = m.getNodeMetaColor();
            TreeMetadataLayoutModel meta = editor.getMetadataLayoutModel();
            Color c = meta.getColor(cat, meta.getNodeCategoryGroup(realNode, cat));
            if (c == null) {
                c = Color.BLACK;
            }
            g2d.setColor(c);
        }
        
        // Draw symbol
        ShapesTools.ShapeEntry shapeEntry = symbol == null ? null : ShapesTools.getShapeEntry(symbol);
        if (shapeEntry != null) {
            if (highlight) {
                shapeEntry.highlight(g2d, radius);
            }
            shapeEntry.draw(g2d, radius);
        }
        // Nodes without a symbol get a dot highlight sized by the largest symbol size.
        if (shapeEntry == null && realNode == highlightedNode) {
            // this is the case for nodes that have no symbol drawn
            ShapesTools.getShapeEntry("Dot").highlight(g2d, (float) Math.max(m.getNodeSymbolSize(), editor.getMetadataLayoutModel().getMaxNodeSymbolSize()));
        }

        g2d.setColor(oldCol);
        g2d.setTransform(t);
    }

    /**
     * A metadata shape category overrides everything; otherwise leaves use the leaf symbol and
     * internal nodes the internal one, and an unrooted root gets none.
     */
    private String getNodeSymbolName(PhyloNode realNode) {
        NodeLayoutModel m = editor.getNodeLayoutModel();
        TreeMetadataLayoutModel md = editor.getMetadataLayoutModel();
        String symbol;
        if (md.getNodeShapeCategory() != null) {

            String symbolShapeCategory = md.getNodeShapeCategory();            
            symbol = md.getShapeName(symbolShapeCategory, md.getNodeCategoryGroup(realNode, symbolShapeCategory));
        } else {
            if (realNode.isLeaf()) {
                symbol = m.showLeafSymbols() ? m.getSymbolMode() : null;
            } else if (editor.getTreeLayoutModel().getShowAsUnrooted() && realNode == tree.getRoot()) {
                symbol = null;
            } else {
                symbol = m.showInternalNodeSymbols() ? m.getInternalSymbol() : null;
            }
        }
        return symbol;
    }

    /**
     * Default radius is 3 times the scale factor; with a size category it is 3 times the group
     * size, ignoring the scale factor, so size 2 gives 6, and null when the group has no size.
     */
    private Float getNodeSymbolSize(PhyloNode realNode) {
        TreeMetadataLayoutModel md = editor.getMetadataLayoutModel();
        Float radius = NODE_SYMBOL_RADIUS * editor.getScaleFactor();
        
        String symbolSizeCategory = md.getNodeSymbolSizeCategory();

        if (symbolSizeCategory != null) {

            Double nodeSymbolSize = md.getNodeSymbolSize(symbolSizeCategory, md.getNodeCategoryGroup(realNode, symbolSizeCategory));

            if (nodeSymbolSize != null) {
                radius = NODE_SYMBOL_RADIUS * (float) (double) nodeSymbolSize;
            } else {
                // no size is given for this node's group, so no symbol is drawn
                radius = null;
            }
        }
        return radius;
    }
    
    /**
     * Standard 2D rotation; (1, 0) turned by π/2 becomes (0, 1).
     */
    protected double rotateX(double x, double y, double angle) {
        return x * Math.cos(angle) - y * Math.sin(angle);
    }
    
    protected double rotateY(double x, double y, double angle) {
        return x * Math.sin(angle) + y * Math.cos(angle);
    }
    
    /**
     * Sum of layer depths plus the gap when positive, otherwise just the gap; depths 30 and 10
     * give 42.5.
     */
    private double getMetaDepth() {
        double metaDepth = 0;
        TreeMetadataLayoutModel m = editor.getMetadataLayoutModel();
        for(int layerNumber = 0; layerNumber < m.getLayerCategories().size(); layerNumber++) {
            metaDepth += metaDepths[layerNumber]; 
        }
        return metaDepth > 0 ? metaDepth + NODE_LABEL_DISPLACEMENT : Math.max(NODE_LABEL_DISPLACEMENT, metaDepth);
    }
    
    /**
     * First finds the nearest node under minDist, then lets any label containing the point
     * override it, the last such label in collapsed-tree order winning.
     */
    private PhyloNode findNode(double x, double y, double minDist, boolean allowLeaf) {
        PhyloNode minNode = null;
        for (int i = 0; i < editor.getCollapsedTree().getNodeCount(); i++) {
            PhyloNode collapsedNode = editor.getCollapsedTree().getNode(i);
            int id = editor.getRealNodeId(collapsedNode);
            double d = getDistance(tree.getNode(id), x, y);
            if (d < minDist) {
                minDist = d;
                minNode = tree.getNode(id);
            }
        }
        
        // Labels start past the metadata layers and the scaled gap, as drawn.
        double metaDepth = getMetaDepth();
        if (metaDepth > 0) {
            metaDepth += getScaledNodeLabelDisplacement();
        }
        // Check if node names are hit
        for (int i = 0; i < editor.getCollapsedTree().getNodeCount(); i++) {
            PhyloNode collapsedNode = editor.getCollapsedTree().getNode(i);
            int id = editor.getRealNodeId(collapsedNode);
            PhyloNode realNode = tree.getNode(id);
            boolean aligned = editor.getNodeLayoutModel().getAlignLabels();
            boolean showInternals = editor.getNodeLayoutModel().showInternalNodeLabels();
            boolean showLeaves = editor.getNodeLayoutModel().getShowLeafLabels();
            
            String name = editor.getNodeLabel(id);
            boolean invisible = name == null || name.equals("");
            
            // Applies the same visibility and overlap tests as drawNames.
            if ((showInternals || collapsedNode.isLeaf()) && (showLeaves || !collapsedNode.isLeaf())) {
                boolean mayDraw = !editor.getNodeLayoutModel().getHideOverlappingLabels() || editor.getTreeLayoutModel().getLayoutStrategy().mayDrawLabel(realNode, aligned, showInternals, showLeaves);
                if (!mayDraw) {
                    continue;
                }
                if (invisible) {
                    continue;
                }

                TreeLayoutStrategy strategy = editor.getTreeLayoutModel().getLayoutStrategy();
                double rotation = strategy.getRotation(realNode);

                float offset = aligned ? strategy.getNameOffset(realNode) : 0;
                // Undoes drawNames' transforms in reverse: node position, branch rotation, aligned
                // offset, remaining label rotation, then the gap.
                double nx = x - nodeX[id];
                double ny = y - nodeY[id];
                double rnx = rotateX(nx, ny, -rotation);
                double rny = rotateY(nx, ny, -rotation);
                rnx -= offset;
                double labelRotation = strategy.getLabelRotation(realNode, aligned);

                labelRotation -= rotation;
                if (labelRotation < 0) {
                    labelRotation += Math.PI * 2;
                }
                double fnx = rotateX(rnx, rny, -labelRotation);
                double fny = rotateY(rnx, rny, -labelRotation);
                double nodeLabelDepth = metaDepth +
                        (aligned ? getScaledNodeLabelDisplacement() : getScaledNodeLabelDisplacement(realNode));
                fnx -= nodeLabelDepth;
                // Adding the centre Y undoes the vertical centring so the point can be tested
                // against the unshifted label rectangle.
                fny += nameCenterY;
                
                Rectangle2D.Double background = new Rectangle2D.Double(0, nameMinY, nameWidths[id], nameHeights);
                
                if (background.contains(new Point2D.Double(fnx, fny))) {
                    minNode = realNode;
                }
            }
        }
        return minNode;
    }

    /**
     * Chebyshev distance; node (10, 10) and point (13, 11) give 3, inside the 5.5 tolerance used
     * at scale factor 1.
     */
    private double getDistance(PhyloNode node, double x, double y) {
        int nodeId = node.getId();
        double dist = Math.abs(nodeX[nodeId] - x);
        double d = Math.abs(nodeY[nodeId] - y);
        if (d > dist) {
            dist = d;
        }
        return dist;
    }
    
    public boolean isShiftdown(){
        return shiftDown;
    }
    
    /**
     * Box around the positions of selected nodes divided by the current scales, or null when
     * nothing is selected; one selected node gives a zero-size box.
     */
    public Rectangle2D.Double getSelectedNodesArea(){
        double minX=Double.MAX_VALUE;
        double maxX=Double.MIN_VALUE;
        double minY=Double.MAX_VALUE;
        double maxY=Double.MIN_VALUE;
        double x;
        double y;
        for(int nodeId=0; nodeId<tree.getNodeCount(); nodeId++){
            if(tree.getSelection().isNodeSelected(nodeId)){
                x=nodeX[nodeId];
                y=nodeY[nodeId];
                if(x < minX){
                    minX=x;
                }
                if(x > maxX){
                    maxX=x;
                }
                if(y < minY){
                    minY=y;
                }
                if(y > maxY){
                    maxY=y;
                }
            }
        }
        if(minX==Double.MAX_VALUE){ // nothing was selected
            return null;
        }
        
        minX /= getScaleX();
        maxX /= getScaleX();
        minY /= getScaleY();
        maxY /= getScaleY();
        
        return new Rectangle2D.Double(minX, minY, maxX-minX,maxY-minY);
    }
    
    
    /**
     * Used to compute a get the contextPopupMenu when a node is right-clicked.
     * Uses a simple growable list of mouse listeners.
     */
    private class TreeChildNodeInputHandler extends MouseInputAdapter {

        /**
         * Copy-on-write list so listeners may change during dispatch; dispatch stops once a
         * listener consumes the event.
         */
        private final List<MouseInputListener> mouseInputListeners = new CopyOnWriteArrayList<MouseInputListener>();

        @Override
        public void mousePressed(MouseEvent e) {
            if (e == null) {
                return;
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            if (event.isConsumed()) {
                return;
            }
            // Popup is tried before the listeners see the press.
            if (event.isPopupTrigger()) {
                popup(event);
            }
            for (MouseInputListener listener : mouseInputListeners) {
                listener.mousePressed(e);
                if (e.isConsumed()) {
                    break;
                }
            }
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {
            if (e == null) {
                return;
            }
            // Listeners see the release before the popup check, since the popup trigger may arrive
            // on press or release depending on platform.
            shiftDown = false;
            for (MouseInputListener listener : mouseInputListeners) {
                listener.mouseReleased(e);
                if (e.isConsumed()) {
                    break;
                }
            }
            if (e.isPopupTrigger()) {
                popup(ClcMouseEvent.cast(e));
            }
        }
        
        @Override
        public void mouseDragged(MouseEvent e) {
            if (e == null) {
                return;
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            // Hover tolerance is the symbol radius times at least 1 plus the gap, 5.5 at scale
            // factor 1.
            updateTooltip(e, findNode(event.getDoubleX(), event.getDoubleY(), NODE_SYMBOL_RADIUS * Math.max(1d, editor.getScaleFactor()) + NODE_LABEL_DISPLACEMENT, true));
            for (MouseInputListener listener : mouseInputListeners) {
                listener.mouseDragged(e);
                if (e.isConsumed()) {
                    break;
                }
            }
        }
        
        @Override
        public void mouseMoved(MouseEvent e) {
            if (e == null) {
                return;
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            // A consumed event clears the hover instead of searching.
            PhyloNode node = event.isConsumed() ? null : findNode(event.getDoubleX(), event.getDoubleY(), NODE_SYMBOL_RADIUS * Math.max(1d, editor.getScaleFactor()) + NODE_LABEL_DISPLACEMENT, true);
            updateHighlightedNode(node);
            updateMouseMode(event);

            if (node != null) {
                shiftDown = (event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0;
                editor.getNodeListener().mouseOverNode(e, node);
            } else {
                editor.getNodeListener().mouseLeavingNode();
                updateHighlightedNode(null);
                updateMouseMode(event);
                updateTooltip(e, null);
            }
            for (MouseInputListener listener : mouseInputListeners) {
                listener.mouseMoved(e);
                if (e.isConsumed()) {
                    break;
                }
            }
        }

        private void updateTooltip(MouseEvent e, PhyloNode mouseOverNode) {
            if (e == null) {
                return;
            }
            if(mouseOverNode == null) {
                editor.getNodeListener().mouseLeavingNode();
            } else {
                editor.getNodeListener().mouseOverNode(e, mouseOverNode);
            }
        }

        @Override
        public void mouseExited(MouseEvent e) {
            if (e == null) {
                return;
            }
            shiftDown = false;
            editor.getNodeListener().mouseLeavingNode();
            for (MouseInputListener listener : mouseInputListeners) {
                listener.mouseExited(e);
                if (e.isConsumed()) {
                    break;
                }
            }
        }

        /**
         * Notifies the node listener, then changes selection only for left clicks in select mode.
         */
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e == null) {
                return;
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            if(e.isConsumed()){
                return;
            }
            PhyloNode node = highlightedNode;
            if (node != null) {
                editor.getNodeListener().click(node, event);
            }
            if (editor.getGraphicsEditor().getBaseMouseMode() == MouseMode.SELECT_MODE && event.getButton() == MouseEvent.BUTTON1) {
                if (node == null) {
                    // Clicking empty space clears the selection unless Ctrl or Command is held.
                    if (!Platform.isControlOrCommandDown(event)) {
                        tree.getSelection().clear();
                    }
                } else if (!e.isConsumed()){
                    if (event.getClickCount() > 1) {
                        boolean[] selection = new boolean[tree.getNodeCount()];
                        for (int i = 0; i < tree.getNodeCount(); i++) {
                            selection[i] = tree.getSelection().isNodeSelected(i);
                        }
                        if (!Platform.isControlOrCommandDown(event)) {
                            Arrays.fill(selection, false);
                        }
                        // Double click toggles the node, then sets its whole subtree to the
                        // opposite of whether it is now fully selected; without Ctrl on an
                        // internal node with unselected children, the node and all descendants end
                        // up selected.
                        selection[node.getId()] = !selection[node.getId()];
                        boolean wholeSubtreeSelected = true;
                        for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
                            if (!selection[child.getId()]) {
                                wholeSubtreeSelected = false;
                                break;
                            }
                        }
                        for (PhyloNode child : IteratorTools.foreach(PhyloTools.depthFirstIterator(node))) {
                            selection[child.getId()] = !wholeSubtreeSelected;
                        }
                        tree.getSelection().clear();
                        tree.getSelection().setSelection(selection);
                        return;
                    }
                    // A single click selects only this node, or with Ctrl toggles it.
                    int id = node.getId();
                    if (!Platform.isControlOrCommandDown(event)) {
                        tree.getSelection().setSelection(id);
                    } else {
                        tree.getSelection().forceNodeSelected(id, !tree.getSelection().isNodeSelected(id));
                    }
                }
            }
        }
        
        /**
         * New listeners go first and so see events before earlier ones.
         */
        public void addMouseInputListener(MouseInputListener listener) {
            			mouseInputListeners.add(0, listener);
        }
        
        /**
         * Over a node whose tree allows changing child order, switches to drag mode; otherwise
         * clears the mode.
         */
        private void updateMouseMode(InputEvent e) {
	    if ((e != null) && !e.isConsumed()) {
		if (highlightedNode != null) {
                    if( PermissionToolsBasic.isAllowedIfWillNotify(tree, Permissions.TREE_CHANGE_CHILD_ORDER, tree)){
			editor.setMouseMode(MouseMode.DRAG_UP_DOWN_MODE);
                    }else{
                        editor.setMouseMode(null);
                    }
		} else {
		    editor.setMouseMode(null);
		}
	    }
	}
        /**
         * Repaints only when the hovered node actually changes.
         */
        private void updateHighlightedNode(PhyloNode node) {
            if (node != highlightedNode) {
                highlightedNode = node;
                editor.getGraphicsEditor().repaint();
            }
        }

	/**
	 * Shows the node's popup and consumes the event; without a hovered node nothing happens.
	 */
	private void popup(ClcMouseEvent event) {
            if (event == null) {
                return;
            }
            if (highlightedNode != null) {
                editor.getNodeListener().popup(highlightedNode, event);
                event.consume();
            }
	}

        
    }
    

    /**
     * Reorders siblings: a left press in drag mode activates it, the first drag checks that the
     * node can move, dragging tracks the target, and release moves the node and records history.
     */
    private class NodePositionSwitcher extends MouseInputAdapter {

        private boolean isActive = false;
        private PhyloNode currentSelectedNode = null;
        private boolean isDragged = false;
        
        @Override
        public void mousePressed(MouseEvent event){
            isActive = (editor.getMouseMode() == MouseMode.DRAG_UP_DOWN_MODE) && (event.getButton() == MouseEvent.BUTTON1);
            if (!isActive){
                return;
            }
            event.consume();
            isDragged = false;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            if (!isActive){
                return;
            }
            // Drag starts only if all collapsed siblings share the same real parent; the root
            // never qualifies, and the check repeats on each drag event until it passes.
            if (!isDragged){
                // only siblings sharing the same real parent can be swapped
                PhyloNode collapsedHigh = editor.getCollapsedNode(highlightedNode);
                PhyloNode collapsedParent = collapsedHigh.getParent();
                PhyloNode realParent = highlightedNode.getParent();
                if (collapsedParent == null || realParent == null){
                    return;
                }
                for (int i = 0; i < collapsedParent.getChildCount(); i++){
                    PhyloNode collapsedSib = collapsedParent.getChildAt(i);
                    int realSibId = editor.getRealNodeId(collapsedSib);
                    PhyloNode realSib = tree.getNode(realSibId);
                    if (realSib.getParent() != realParent){
                        return;
                    }
                }
                isDragged = true;
                currentSelectedNode = highlightedNode;
                nodeMoverFromNode = currentSelectedNode;
                nodeMoverToNode = null;
                // draggingStart is paired with draggingEnd in mouseReleased.
                tree.draggingStart("node swap");
            }
            ClcMouseEvent event = ClcMouseEvent.cast(e);
            double x = event.getDoubleX();
            double y = event.getDoubleY();
            // The strategy picks the sibling under the pointer; hovering the dragged node itself
            // leaves no target.
            PhyloNode mouseOverNode = editor.getTreeLayoutModel().getLayoutStrategy().nodeMoverFindNode(nodeMoverFromNode, x, y);
            if (mouseOverNode != null && mouseOverNode != nodeMoverFromNode){
                nodeMoverToNode = mouseOverNode;
            }
            else{
                nodeMoverToNode = null;
            }
            e.consume();
            repaint();
        }
        
        @Override
        public void mouseReleased(MouseEvent event){
            if(!isActive){
                return;
            }
            isActive = false;
            if (isDragged){
                if ((nodeMoverFromNode != null) && (nodeMoverToNode != null) && (nodeMoverFromNode != nodeMoverToNode)){
                    PhyloNode mouseOverCollapsed = editor.getCollapsedNode(nodeMoverToNode);
                    PhyloNode parent;
                    int nodeMoverToNodeChildId;
                    if (mouseOverCollapsed!= null){
                        parent = nodeMoverFromNode.getParent();
                        // Moves the dragged node to the target's index; with children A, B, C and
                        // C dropped on A it goes to index 0.
                        nodeMoverToNodeChildId = parent.getIndexOfChild(nodeMoverToNode);
                        parent.moveChild(nodeMoverFromNode, nodeMoverToNodeChildId);
                        HistoryEntry entry = new HistoryEntry("Node moved", editor.getGraphicsEditor().getManager());
                        tree.addHistory(entry);
                    }
                }
                tree.draggingEnd();
            }
            nodeMoverToNode = null;
            nodeMoverFromNode = null;
            isDragged = false;
            event.consume();
            repaint();
        }
        
        @Override
        public void mouseMoved(MouseEvent e){
            // A stray move clears leftover drag markers and repaints.
            if (nodeMoverFromNode != null || nodeMoverToNode != null){
                nodeMoverToNode = null;
                nodeMoverFromNode = null;
                repaint();
            }
        }
        
    }

    /**
     * Grows the box to include the rectangle; a negative minimum counts as unset, so after a reset
     * a rectangle at (5, 5) size 10 gives minimum 5 and maximum 15.
     */
    public void updateBoundingBox(Rectangle2D rec) {
        if (boundMinX < 0 || rec.getMinX() < boundMinX) {
            boundMinX = rec.getMinX();
        }
        if (boundMinY < 0 || rec.getMinY() < boundMinY) {
            boundMinY = rec.getMinY();
        }

        if (rec.getMaxX() > boundMaxX) {
            boundMaxX = rec.getMaxX();
        }
        if (rec.getMaxY() > boundMaxY) {
            boundMaxY = rec.getMaxY();
        }
    	
    }
    
    /**
     * Returns the box to the unset state, with -1 on every side.
     */
    public void resetBoundingBox() {
        boundMinX = -1;
        boundMaxX = -1;
        boundMinY = -1;
        boundMaxY = -1;
    }
    
    /**
     * Right after a reset this returns (-1, -1) with zero width and height.
     */
    public Rectangle2D getBoundingBox() {
        double x = boundMinX;
        double y = boundMinY;
        double w = boundMaxX - x;
        double h = boundMaxY - y;
        return new Rectangle2D.Double(x, y, w, h);
    }
}
