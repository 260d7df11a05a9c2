/*
 * Rectangle rotated about its first corner, kept as a closed outline path while the inherited
 * bounds hold its axis-aligned bounding box. Intersection tests compare every edge of one outline
 * with every edge of the other through LineSegment, and plain rectangles are first turned into
 * unrotated outlines.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

public class RotatedRectangle extends Rectangle2D.Float {
    private static final long serialVersionUID = 1L;

    private GeneralPath path;
    private RotatedRectangle(double x, double y, double w, double h, double ang, GeneralPath p) {
	super((float) p.getBounds2D().getMinX(), (float) p.getBounds2D()
	        .getMinY(), (float) p.getBounds2D().getWidth(), (float) p
	        .getBounds2D().getHeight());
	this.path = p;
    }

    public boolean intersects(Rectangle2D r) {
	if (r instanceof RotatedRectangle) {
	    return this.intersects((RotatedRectangle) r);
	}
	return this.intersects(getRotatedRectangle(r.getMinX(), r.getMinY(), r
	        .getWidth(), r.getHeight(), 0));
    }

    public boolean intersects(RotatedRectangle r) {
	GeneralPath p2 = r.path;
	float[] p1 = new float[6];
	float[] p = new float[6];
	float x0 = 0;
	float y0 = 0;
	float x1 = 0;
	float y1 = 0;
	float x0b = 0;
	float y0b = 0;
	float x1b = 0;
	float y1b = 0;
	PathIterator pi = this.path.getPathIterator(null);
	while (!pi.isDone()) {
	    int ret1 = pi.currentSegment(p1);
	    pi.next();
	    // A move starts a subpath without an edge, so the inner scan is skipped for it.
	    if (ret1 == PathIterator.SEG_MOVETO) {
		x0 = p1[0];
		y0 = p1[1];
		continue;
	    } else if (ret1 == PathIterator.SEG_LINETO) {
		x1 = p1[0];
		y1 = p1[1];
	    }
	    PathIterator pi2 = p2.getPathIterator(null);
	    while (!pi2.isDone()) {
		int ret = pi2.currentSegment(p);
		pi2.next();
		if (ret == PathIterator.SEG_MOVETO) {
		    x0b = p[0];
		    y0b = p[1];
		    continue;
		} else if (ret == PathIterator.SEG_LINETO) {
		    x1b = p[0];
		    y1b = p[1];
		}
		if (new LineSegment(x0, y0, x1, y1).intersects(new LineSegment(
		        x0b, y0b, x1b, y1b))) {
		    return true;
		}
		// The end point of the edge just tested becomes the start of the next one.
		x0b = p[0];
		y0b = p[1];
	    }
	    x0 = p1[0];
	    y0 = p1[1];
	}
	return false;
    }
    
    /**
     * Rotation of the vector (x,y) by ang radians, counterclockwise in standard axes; for ang=π/2,
     * (0,h) becomes about (-h,0).
     */
    private static double rotateX(double x, double y, double ang) {
	return x * Math.cos(ang) - y * Math.sin(ang);
    }
    
    private static double rotateY(double x, double y, double ang) {
	return x * Math.sin(ang) + y * Math.cos(ang);
    }

    public static RotatedRectangle getRotatedRectangle(double x, double y,
	    double w, double h, double ang) {
	GeneralPath p = new GeneralPath();
	double x0 = x;
	double y0 = y;
	// Corners are visited as start, start+R(0,h), then +R(w,0), then +R(0,-h), and the path
	// returns to start; with ang=0 and (0,0,2,1) that is (0,0),(0,1),(2,1),(2,0),(0,0).
	p.moveTo(x, y);

	double newX = rotateX(0, h, ang);
	double newY = rotateY(0, h, ang);
	x = x + newX;
	y = y + newY;
	p.lineTo(x, y);

	newX = rotateX(w, 0, ang);
	newY = rotateY(w, 0, ang);
	x = x + newX;
	y = y + newY;
	p.lineTo(x, y);

	newX = rotateX(0, -h, ang);
	newY = rotateY(0, -h, ang);
	x = x + newX;
	y = y + newY;
	p.lineTo(x, y);
	p.lineTo(x0, y0);

	return new RotatedRectangle(x0, y0, w, h, ang, p);
    }

}
