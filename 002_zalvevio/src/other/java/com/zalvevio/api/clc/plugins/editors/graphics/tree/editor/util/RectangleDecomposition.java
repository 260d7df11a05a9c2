/*
 * Stores axis-aligned rectangles in a binary tree over a y range so overlap queries can skip
 * subtrees. Each node has a split y; a rectangle straddling it stays at that node, one wholly
 * above goes right and one below goes left, and a query follows the same rule, visiting both
 * children when it straddles. When the range is empty, adds are dropped and queries return null.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.TreeMap;

public class RectangleDecomposition {

    private final float minY;
    private final float maxY;
    private final TreeNode root;

    private static class TreeNode {
	public final float split;
	public TreeNode left = null;
	public TreeNode right = null;
	private TreeMap<Float, Rectangle2D.Float> crossing;

	public TreeNode(float split) {
	    this.split = split;
	    crossing = new TreeMap<Float, Rectangle2D.Float>();
	}

	public Rectangle2D.Float intersects(Rectangle2D.Float r) {
	    // Quick check of the stored rectangle with the greatest left x not past r's right edge,
	    // then a scan of every rectangle at this node.
	    Map.Entry<Float, Rectangle2D.Float> e = crossing.floorEntry(r.x + r.width);
	    if (e != null) {
		if (r.intersects(e.getValue())) {
		    return e.getValue();
		}
	    }
	    for (Rectangle2D.Float g : crossing.values()) {
		if (g.intersects(r)) {
		    return g;
		}
	    }
	    return null;
	}

	public void add(Rectangle2D.Float r) {
	    crossing.put(r.x, r);
	}
    }

    public RectangleDecomposition(float y0, float y1) {
	minY = y0;
	maxY = y1;
	root = new TreeNode((y1 + y0) / 2f);
    }

    public void add(Rectangle2D.Float r) {
	if (minY != maxY) {
	    add(r, root, minY, maxY);
	}
    }

    private void add(Rectangle2D.Float r, TreeNode n, float l, float u) {
	float split = (u + l) / 2f;
	// Stays here when it touches the split within 0.001, or when the interval is too narrow, about
	// 0.002, to divide further. Example on range 0..100 with split 50: y=40,h=20 stays at the
	// root; y=60,h=10 goes right.
	if (r.y <= n.split + 0.001f && r.y + r.height + 0.001f >= n.split
		|| l >= split - 0.001f || u <= split + 0.001f) {
	    n.add(r);
	    return;
	}
	if (r.y > n.split) {
	    float tmp = n.split;
	    if (n.right == null) {
		n.right = new TreeNode(split);
	    }
	    add(r, n.right, tmp, u);
	    return;
	}
	if (r.y < n.split) {
	    float tmp = n.split;
	    if (n.left == null) {
		n.left = new TreeNode(split);
	    }
	    add(r, n.left, l, tmp);
	    return;
	}
    }

    public Rectangle2D.Float intersects(Rectangle2D.Float r) {
	if (minY == maxY)
	    return null;
	return intersects(r, root);
    }

    private Rectangle2D.Float intersects(Rectangle2D.Float r, TreeNode n) {
	Rectangle2D.Float ret = n.intersects(r);
	if (ret != null) {
	    return ret;
	}
	if (r.y > n.split) {
	    if (n.right == null) {
		return null;
	    } else {
		return intersects(r, n.right);
	    }
	}
	if (r.y + r.height < n.split) {
	    if (n.left == null) {
		return null;
	    } else {
		return intersects(r, n.left);
	    }
	} else {
	    ret = null;
	    if (n.left != null) {
		ret = intersects(r, n.left);
	    }
	    if (ret != null) {
		return ret;
	    }
	    if (n.right != null) {
		return intersects(r, n.right);
	    }
	}
	return null;
    }
}
