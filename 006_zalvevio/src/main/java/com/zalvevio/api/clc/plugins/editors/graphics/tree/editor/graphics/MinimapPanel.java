/*
 * Shows a scaled-down picture of the tree's uncollapsed edge layout in a fixed 235×150 panel, with
 * the editor's visible region filled light grey, and moves that region on clicks and drags. The
 * owner supplies the line painter, the visible size and the view position through
 * setTreeChildNode, setWindowSize and setPosition. update then recomputes the tree bounds and
 * scale into fields and renders into a reused offscreen image. The mouse handler relies on those
 * same fields to map a click back into tree coordinates, so it calls update(null) first. Nothing
 * is drawn until a TreeChildNode has been set.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.graphics;

import com.zalvevio.api.clc.graphics.framework.ViewBounds;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.TreeEditorIF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collection;

import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * A navigation panel that displays the tree graphics in a small window with
 * the current position marked in grey and supports fast navigation.
 */
public class MinimapPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Minimap panel width.
	 */
	public static final int WIDTH_SIZE = 235;
	/**
	 * Minimap panel height.
	 */
	public static final int HEIGHT_SIZE = 150;

	/**
	 * Editor whose view is drawn and moved by this panel.
	 */
	private final transient TreeEditorIF editor;

	/**
	 * Offscreen buffer reused for every paint. Its graphics keep their transform between calls, so
	 * update must restore the transform after drawing.
	 */
	private final transient BufferedImage bi = new BufferedImage(WIDTH_SIZE, HEIGHT_SIZE, BufferedImage.TYPE_INT_RGB);
	private final transient Graphics2D bg2d = bi.createGraphics();

	private transient TreeChildNode childNode;

	private double screenWidth;
	private double screenHeight;

	private double minX, minY;

	private double dx, dy;
	private double scaleFactor;
	private double navWidth, navHeight;
	private double treeWidth, treeHeight;

	private double curScaleX;
	private double curScaleY;

	private double ratio;

	private double treeMinX, treeMaxX;
	private double treeMinY, treeMaxY;

	private transient MouseInputListener mouseListener = new MouseInputAdapter() {

		private long lastTime = -1;

		@Override
		public void mouseDragged(MouseEvent arg0) {
			long newTime = System.currentTimeMillis();
			// Drag events act at most once every 50 ms, so fast motion does not move and repaint
			// the editor for every event.
			if (newTime - lastTime > 50) {
				mouseClicked(arg0);
				lastTime = System.currentTimeMillis();
			}

		}

		@Override
		public void mousePressed(MouseEvent arg0) {
			mouseClicked(arg0);
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
			mouseClicked(arg0);
		}

		@Override
		public void mouseClicked(MouseEvent arg0) {
			double x = arg0.getX();
			double y = arg0.getY();

			// Points outside the 235×150 drawing area are ignored.
			if (x < 0 || y < 0 || x > WIDTH_SIZE - 1 || y > HEIGHT_SIZE - 1) {

				return;
			}

			update(null);

			x = x - dx;
			y = y - dy;

			// Undoes the centering offset and scale. For example, with ratio 1, treeWidth 376,
			// navWidth 188 and dx 23.5, a click at x 117.5 becomes 94 / 188 × 376 = 188, plus
			// treeMinX.
			double realPosX = (x / navWidth) * treeWidth / ratio + treeMinX;
			double realPosY = (y / navHeight) * treeHeight + treeMinY;

			// Center the editor view on the clicked point
			double upperLeftX = realPosX - screenWidth / 2;
			double upperLeftY = realPosY - screenHeight / 2;

			((ViewBounds) editor.getGraphicsEditor().getScrollPane().getHorizontalViewBounds().get(0)).setPosition(upperLeftX);

			((ViewBounds) editor.getGraphicsEditor().getScrollPane().getVerticalViewBounds().get(0)).setPosition(upperLeftY);
			editor.getGraphicsEditor().repaint();
		}
	};

	public MinimapPanel(TreeEditorIF editor) {
		super();
		this.editor = editor;
		this.setPreferredSize(new Dimension(WIDTH_SIZE, HEIGHT_SIZE));
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}

	void setTreeChildNode(TreeChildNode childNode) {
		this.childNode = childNode;
	}

	public void setWindowSize(double width, double height) {
		screenWidth = width;
		screenHeight = height;

	}

	public void setPosition(double minX, double minY) {
		this.minX = minX;
		this.minY = minY;
	}

	/**
	 * Delegates to {@link #update(Graphics)}.
	 * @see javax.swing.JComponent#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(final Graphics g) {
		update(g);
	}

	/**
	 * Renders the minimap into the internal image (bg2d) and, if g is not
	 * null, copies that image onto g.
	 * @see javax.swing.JComponent#update(java.awt.Graphics)
	 */
	@Override
	public void update(final Graphics g) {

		if (childNode == null) {
			return;
		}

		AffineTransform t = bg2d.getTransform();
		Stroke stroke = bg2d.getStroke();
		bg2d.setStroke(new BasicStroke(1));
		bg2d.setColor(Color.WHITE);
		bg2d.fill(new Rectangle(0, 0, WIDTH_SIZE, HEIGHT_SIZE));

		curScaleX = childNode.getCurScaleX();
		curScaleY = childNode.getCurScaleY();

		// Tree x-bounds are multiplied by curScaleY / curScaleX before fitting, and the drawing
		// later scales x by the same ratio.
		ratio = curScaleY / curScaleX;

		Collection<GeneralPath> linesLists = this.editor.getTreeLayoutModel().getLayoutStrategy().getUncollapsedLayout().layoutEdges(this.editor.getBranchLayoutModel().getCurveRadius()).values();

		treeMinX = Double.POSITIVE_INFINITY;
		treeMaxX = Double.NEGATIVE_INFINITY;
		treeMinY = Double.POSITIVE_INFINITY;
		treeMaxY = Double.NEGATIVE_INFINITY;

		for (GeneralPath p : linesLists) {
			Rectangle2D r = p.getBounds2D();

			treeMinX = Math.min(treeMinX, (r.getMinX() * ratio));
			treeMaxX = Math.max(treeMaxX, r.getMaxX() * ratio);

			treeMinY = Math.min(treeMinY, r.getMinY());
			treeMaxY = Math.max(treeMaxY, r.getMaxY());
		}

		treeWidth = (treeMaxX - treeMinX);
		treeHeight = (treeMaxY - treeMinY);

		// Skips drawing when the tree has no extent in either direction, because scaleFactor
		// divides by both extents.
		if (treeWidth != 0 && treeHeight != 0) {
			// Leaves a 47 px horizontal and a 30 px vertical margin. For example, a tree 376 wide
			// and 120 high gives min(188/376, 120/120) = 0.5, so navWidth is 188, navHeight 60, dx
			// 23.5 and dy 45.
			scaleFactor = Math.min((WIDTH_SIZE - 47.0) / treeWidth, (HEIGHT_SIZE - 30.0) / treeHeight);

			navWidth = treeWidth * scaleFactor;
			navHeight = treeHeight * scaleFactor;

			dx = (WIDTH_SIZE - navWidth) / 2;
			dy = (HEIGHT_SIZE - navHeight) / 2;

			bg2d.translate(dx, dy);

			AffineTransform t2 = bg2d.getTransform();

			// Dividing by scaleFactor keeps lines about 0.3 px wide after the scale that follows.
			bg2d.setStroke(new BasicStroke((float) (.3f / scaleFactor)));
			bg2d.scale(scaleFactor * ratio, scaleFactor);

			// The view rectangle is placed relative to the tree's lower bounds, before the
			// translation that positions the tree lines.
			double rectMinX = minX - treeMinX;
			double rectMinY = minY - treeMinY;

			Rectangle2D.Double viewArea = new Rectangle2D.Double(rectMinX, rectMinY, screenWidth, screenHeight);

			bg2d.setColor(Color.LIGHT_GRAY);
			bg2d.fill(viewArea);
			bg2d.draw(viewArea);

			bg2d.translate(-treeMinX, -treeMinY);
			bg2d.setColor(Color.BLACK);

			childNode.drawLines(bg2d, false, false);

			bg2d.setTransform(t2);

			bg2d.setStroke(new BasicStroke(1.3f));
			// Restoring the saved transform removes this call's translate and scale, so the next
			// update starts from the same origin and the border is drawn in panel pixels.
			bg2d.setTransform(t);
			bg2d.setColor(Color.BLACK);
			bg2d.setStroke(new BasicStroke(2f));
			bg2d.draw(new Rectangle(0, 0, WIDTH_SIZE, HEIGHT_SIZE));
			bg2d.setStroke(stroke);

			if (g != null) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.drawImage(bi, 0, 0, WIDTH_SIZE, HEIGHT_SIZE, null);
			}
		}
	}
}
