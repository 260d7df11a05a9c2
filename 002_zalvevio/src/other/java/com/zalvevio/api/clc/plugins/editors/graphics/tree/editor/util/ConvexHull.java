/*
 * Computes the convex hull of a point list with a Graham scan: convexHull picks the leftmost point
 * as pivot and sorts the list by angle around it, then wrap walks the sorted points and keeps only
 * left turns. turnSign is the orientation test shared by the sort and the scan.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConvexHull {
    /**
     * Twice the signed area of triangle p0,p1,p2, i.e. the cross product (p1-p0)x(p2-p0); it is
     * positive when p2 is counterclockwise of p1 seen from p0. Example: (0,0),(1,0),(0,1) gives 1.
     */
    public static double turnSign(Point2D p0, Point2D p1, Point2D p2) {
	return p1.getX() * p2.getY() - p1.getY() * p2.getX()
	        - (p0.getX() * p2.getY() - p0.getY() * p2.getX())
	        + (p0.getX() * p1.getY() - p0.getY() * p1.getX());
    }

    private static class AngularSorter implements Comparator<Point2D> {
	private Point2D p0;
	public AngularSorter(Point2D p0) {
	    this.p0 = p0;
	}

	public int compare(Point2D p1, Point2D p2) {
	    if (p1.equals(p0)) {
		if (p2.equals(p0)) {
		    return 0;
		} else {
		    return -1;
		}
	    }
	    if (p2.equals(p0)) {
		return 1;
	    }
	    double t = turnSign(p0, p1, p2);
	    if (t == 0) {
		return 0;
	    }
	    return t < 0 ? 1 : -1;
	}
    }

    public static ArrayList<Point2D> convexHull(ArrayList<Point2D> points) {
	ArrayList<Point2D> ret = new ArrayList<Point2D>();
	if (points.isEmpty()) {
	    return ret;
	}
	Point2D p0 = null;
	int ix = 0;
	for (int i = 1; i < points.size(); i++) {
	    p0 = points.get(i);
	    if (p0.getX() < points.get(ix).getX()) {
		ix = i;
	    }
	}
	p0 = points.get(ix);

	// Sorts the caller's list in place, with the pivot first.
	Collections.sort(points, new AngularSorter(p0));
	return wrap(points);
    }

    public static ArrayList<Point2D> wrap(ArrayList<Point2D> points) {
	// filter double points
	ArrayList<Point2D> uniquePoints = new ArrayList<Point2D>();
	for (int i = 0; i < points.size(); i++) {
	    if (i == 0 || !points.get(i).equals(points.get(i - 1))) {
		uniquePoints.add(points.get(i));
	    }

	}
	ArrayList<Point2D> hull = new ArrayList<Point2D>();
	if (uniquePoints.size() <= 3) {
	    return uniquePoints;
	}
	hull.add(uniquePoints.get(0));
	hull.add(uniquePoints.get(1));
	for (int i = 2; i < uniquePoints.size(); i++) {
	    Point2D pi = uniquePoints.get(i);
	    // Pops while the turn to pi is clockwise or straight, so collinear points are dropped from
	    // the hull.
	    while (hull.size() > 1) {
		if (turnSign(hull.get(hull.size() - 2),
			hull.get(hull.size() - 1), pi) <= 0) {
		    hull.remove(hull.size() - 1);
		} else {
		    break;
		}
	    }
	    hull.add(pi);
	}
	return hull;
    }
}
