package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;

import java.awt.Graphics2D;

/**
 * Child DrawingNode that keeps the editor's MinimapPanel in sync with the
 * current view.
 */
class MiniMapNode extends ChildDrawingNode {

	/**
	 * The Editor. Required to obtain Minimap panel and current view position.
	 */
	private TreeEditorIF editor;
	/**
	 * TreeChildNode that controls painting of the node lines. Handed to the
	 * minimap so it can draw the same lines.
	 */
	private TreeChildNode childNode;

	public MiniMapNode(final TreeEditorIF editor, final TreeChildNode childNode) {
		super();
		this.editor = editor;
		this.childNode = childNode;
	}

	/**
	 * Converts the editor height to unzoomed units, e.g. 600 px at zoom 2.0 gives 300.
	 */
	private double getHeight() {
		int height = editor.getEditorHeight();
		double zoom = editor.getZoomFactor();
		return height / zoom;
	}

	private double getWidth() {
		int width = editor.getEditorWidth();
		double zoom = editor.getZoomFactor();
		return width / zoom;
	}

	/**
	 * Draws nothing itself. Each time this node is drawn it pushes the tree node, view size and
	 * view position to the minimap and asks it to repaint.
	 */
	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
		MinimapPanel minimap = editor.getMinimapPanel();
		minimap.setTreeChildNode(childNode);
		minimap.setWindowSize(getWidth(), getHeight());
		minimap.setPosition(editor.getHorizontalViewPosition(), editor.getVerticalViewPosition());
		minimap.repaint();
		return DrawingResult.NORMAL;
	}

}
