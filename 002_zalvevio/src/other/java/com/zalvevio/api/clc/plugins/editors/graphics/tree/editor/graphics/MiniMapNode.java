package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;

import java.awt.Graphics2D;

/**
 * A node that keeps the minimap panel in sync with the visible area of the tree.
 */
class MiniMapNode extends ChildDrawingNode {

    // The TreeEditor
    private TreeEditorIF editor;
    // The root of the tree
    private TreeChildNode childNode;

    /**
     * Constructor
     * 
     * @param editor The TreeEditor
     * @param childNode The root of the tree
     */
    public MiniMapNode( TreeEditorIF editor, TreeChildNode childNode ) {
        this.editor = editor;
        this.childNode = childNode;
    }

    // returns window height
    private double getHeight() {
        // Window size in tree units: editor pixels divided by zoom, e.g. an 800-pixel-wide editor
        // at zoom 2 covers 400 units.
        return editor.getEditorHeight() / editor.getZoomFactor();
    }

    // returns window width
    private double getWidth() {
        return editor.getEditorWidth() / editor.getZoomFactor();
    }

    /** {@inheritDoc} */
    @Override
    protected DrawingResult internalDraw(Graphics2D g, boolean includeInvisible, DrawingLayer layer, double x, double y, double width, double height) {
        // Every draw of the tree pushes the current root, window size and scroll position into the
        // minimap, so it follows each scroll and zoom.
        MinimapPanel minimapPanel = editor.getMinimapPanel();

        minimapPanel.setTreeChildNode( childNode );
        minimapPanel.setWindowSize( getWidth(), getHeight() );
        minimapPanel.setPosition( editor.getHorizontalViewPosition(), editor.getVerticalViewPosition() );
        minimapPanel.repaint();

        return DrawingResult.NORMAL;
    }
}
