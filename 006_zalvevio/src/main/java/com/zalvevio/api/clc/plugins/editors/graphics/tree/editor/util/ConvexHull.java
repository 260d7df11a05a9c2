/*
 * Computes a convex hull. convexHull takes the smallest-x point as pivot and sorts the caller's
 * list in place by angle around it. wrap then scans the sorted points and keeps only strict left
 * turns, as measured by turnSign.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.util;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConvexHull {
	/**
	 * Cross product of (x−o) and (y−o); a positive value is a counterclockwise turn, e.g. o=(0,0),
	 * x=(1,0), y=(1,1) gives 1.
	 */
	public static double turnSign(Point2D o, Point2D x, Point2D y) {
		return x.getX() * y.getY() - x.getY() * y.getX()
				- (o.getX() * y.getY() - o.getY() * y.getX())
				+ (o.getX() * x.getY() - o.getY() * x.getX());		
	}
	
	private static class AngularSorter implements Comparator<Point2D> {
		private Point2D o;
		public AngularSorter(Point2D origin) {
			this.o = origin;
		}
		public int compare(Point2D a, Point2D b) {
			// The pivot sorts first; otherwise b goes after a when b is counterclockwise of a, and
			// collinear points tie so the stable sort keeps their input order.
			if (a.equals(o)) {
				if (b.equals(o))  {
					return 0;
				}
				return -1;
			}
			if (b.equals(o)) {
				return 1;
			}
			double sign = turnSign(o, a, b);
			if (sign==0.0) {
				return 0;
			}
			return (sign < 0.0 ? 1 : -1);
		}	
	}
	
	public static ArrayList<Point2D> convexHull(ArrayList<Point2D> ps) {
		ArrayList<Point2D> res = new ArrayList<Point2D>();
		if (ps.isEmpty()) {
			return res;
		}
		Point2D leftPt = ps.get(0);
		for (int i=1; i < ps.size(); i++) {
			Point2D p = ps.get(i);
			if (p.getX() < leftPt.getX()) {
				leftPt = p;
			}
		}
		
		//sort on polar angle around leftPt
		AngularSorter sorter = new AngularSorter(leftPt);
		Collections.sort(ps, sorter);
		return wrap(ps);
	}
		
	public static ArrayList<Point2D> wrap(ArrayList<Point2D> ps) {
		//remove duplicates - if we have duplicates, we can
		//get convex-turns, but no area
		ArrayList<Point2D> noDuplicates = new ArrayList<Point2D>();
		for (int i=0; i < ps.size(); i++) {
			if (i==0 || !ps.get(i).equals(ps.get(i-1))) {
				noDuplicates.add(ps.get(i));
			}
		}
		ArrayList<Point2D> res = new ArrayList<Point2D>();
		if (noDuplicates.size() <= 3) {
			return noDuplicates;
		}
		res.add(noDuplicates.get(0));
		res.add(noDuplicates.get(1));
		
		for (int i=2; i < noDuplicates.size(); i++) {
			Point2D toAdd = noDuplicates.get(i);			
			// Popping on zero as well as on negative drops collinear middle points; three or fewer
			// distinct points skip this scan entirely.
			while (res.size()>1 && turnSign(res.get(res.size()-2), res.get(res.size()-1), toAdd) <= 0.0 ) {
				//remove last item - we have a right turn (or collinear points)
				res.remove(res.size()-1);
			}
			res.add(toAdd);
		}
		return res;
	} 
	
}
