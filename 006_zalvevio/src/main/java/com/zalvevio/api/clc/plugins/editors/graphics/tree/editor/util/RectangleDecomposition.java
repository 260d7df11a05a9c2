package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.TreeMap;

/**
 * This is a structure for efficiently performing intersects queries with a set of rectangles in a plane.
 * We recursively partition the space in half so that a call to intersects is quickly resolved.
 */
public class RectangleDecomposition {
	/**
	 * The tree partitions this y-range. When minY == maxY, add stores nothing and intersects
	 * always returns null.
	 */
	private final float minY, maxY;
	private final TreeNode root;

	private static class TreeNode {
		public final float split;
		public TreeNode left = null, right = null;
		private TreeMap<Float,Rectangle2D.Float> crossing = new TreeMap<Float,Rectangle2D.Float>();

		public TreeNode(float split) {
			this.split = split;
		}

		public Rectangle2D.Float intersects(Rectangle2D.Float rect) {
			//first try the rectangle whose left side is closest at or before our right side,
			//then fall back to checking all rectangles
			Map.Entry<Float, Rectangle2D.Float> pred = crossing.floorEntry(rect.x + rect.width);
			if (pred != null && rect.intersects(pred.getValue())) {
				return pred.getValue();
			}
			for (Rectangle2D.Float r : crossing.values()) {
				if (r.intersects(rect)) {
					return r;
				}
			}
			return null;
		}

		public void add(Rectangle2D.Float rect) {
			crossing.put(rect.x, rect);
		}
	}

	public RectangleDecomposition(float minY, float maxY) {
		this.minY = minY;
		this.maxY = maxY;
		this.root = new TreeNode((maxY + minY) / 2);
	}

	public void add(Rectangle2D.Float rect) {
		if (minY == maxY) {
			return;
		}
		add(rect, root, minY, maxY);
	}

	private void add(Rectangle2D.Float rect, TreeNode node, float curMinY, float curMaxY) {
		float mid = (curMaxY + curMinY) / 2;
		// A rectangle stays at this node if it spans the split (0.001 tolerance), or if the
		// interval is too narrow to halve further.
		if ((rect.y <= node.split + 0.001f && rect.y + rect.height + 0.001f >= node.split) ||
				curMinY >= mid - 0.001f || curMaxY <= mid + 0.001f) {
			node.add(rect);
			return;
		}

		// Rectangles lying wholly above the split go right (larger y), those wholly below go left.
		if (rect.y > node.split) {
			curMinY =  node.split;
			if (node.right == null) {
				node.right = new TreeNode(mid);
			}
			add(rect, node.right, curMinY, curMaxY);
			return;
		}

		if (rect.y < node.split) {
			curMaxY = node.split;
			if (node.left == null) {
				node.left = new TreeNode(mid);
			}
			add(rect, node.left, curMinY, curMaxY);
			return;
		}
	}

	public Rectangle2D.Float intersects(Rectangle2D.Float rect) {
		return minY == maxY ? null : intersects(rect, root);
	}

	/**
	 * Returns the first intersecting rectangle found, or null. It never returns all of them.
	 */
	private Rectangle2D.Float intersects(Rectangle2D.Float rect, TreeNode node) {

		Rectangle2D.Float overlapWith = null;
		overlapWith = node.intersects(rect);
		if (overlapWith != null) {
			return overlapWith;
		}

		// A query lying wholly above the split cannot meet anything stored in the left subtree.
		if (rect.y > node.split) {
			//if no right node, then there exists no rectangles that intersect rect
			if (node.right == null) {
				return null;
			}
			return intersects(rect, node.right);
		}
		if (rect.y + rect.height < node.split) {
			if (node.left == null) {
				return null;
			}
			return intersects(rect, node.left);
		}

		//both left and right may intersect
		if (node.left != null) {
	        overlapWith = intersects(rect, node.left);
		}

		if (overlapWith != null) {
			return overlapWith;
		}

		if (node.right != null) {
			return intersects(rect, node.right);
		}
		return null;
	}
}
