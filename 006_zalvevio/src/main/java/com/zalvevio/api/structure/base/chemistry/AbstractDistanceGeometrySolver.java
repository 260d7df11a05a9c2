/*
 * Holds the state and helpers shared by distance-geometry solvers over a list of 3D positions: a
 * target distance for each index pair, per-index fixed flags and two kinds of plane constraint.
 * Constraints are recorded through the add methods and setFixed before a subclass's solve() runs
 * over the shared positions. optimizePlaneConstraints shifts each non-fixed constrained point
 * along a plane normal onto its plane. getScore measures how far current distances are from the
 * targets.
 */
package com.zalvevio.api.structure.base.chemistry;

import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDistanceGeometrySolver implements DistanceGeometrySolver {

	
	/**
	 * Sized n*n, but only cells below the diagonal (row > col) are read through getEntry; a zero
	 * entry means no target, which getScore relies on.
	 */
	protected double [] distanceMatrix;
	protected int n;
	protected List<MutableVector3> pos;
	protected List<int []> planeConstraints = new ArrayList<int[]>();
	protected List<PlaneNormalConstraint> planeNormalConstraints = new ArrayList<PlaneNormalConstraint>();
	protected boolean [] fixed;
	
	/**
	 * The caller's list is stored, not copied, so moves made through pos show up in that list.
	 */
	public AbstractDistanceGeometrySolver(List<MutableVector3> l) {
		n = l.size();
		fixed = new boolean[n];
		pos = l;
		distanceMatrix = new double[n*n];
	}

	@Override
	public abstract void solve();

	@Override
	public void setFixed(int i) {
		fixed[i] = true;
	}

	@Override
	public void addDistanceConstraint(int i, int j, double d) {
		setEntry(i, j, d);
	}

	@Override
	public void addPlaneConstraint(int a, int i, int j, int k) {
		int [] c = {a,i,j,k};
		planeConstraints.add(c);
		
	}
	
	@Override 
	public void addPlaneConstraint(int i, int j, Vector3 planeNormal) {
		planeNormalConstraints.add(new PlaneNormalConstraint(i, j, planeNormal));
	}
	
	
	/**
	 * Callers must pass row > col; this is checked only when assertions are enabled.
	 */
	protected double getEntry(int row, int col) {
		assert row > col;
		return distanceMatrix[row*n + col];
	}

	/**
	 * Puts the larger index first, so setEntry(2, 5, d) and setEntry(5, 2, d) both write cell
	 * 5*n+2.
	 */
	protected void setEntry(int row, int col, double value) {
		if (row > col) 
			distanceMatrix[row*n + col] = value;
		else
			distanceMatrix[col*n + row] = value;
	}
	
	
	/**
	 * For each four-index constraint, point c[0] is projected onto the plane through c[1], c[2]
	 * and c[3]: the unit normal comes from the cross product of the two edges from c[1], and the
	 * offset of c[0] along it is subtracted.
	 */
	protected void optimizePlaneConstraints() {
		for (int [] c : planeConstraints) {
			if (fixed[c[0]])
				continue;
			Vector3 v1 = pos.get(c[2]).subtractBy(pos.get(c[1]));
			Vector3 v2 = pos.get(c[3]).subtractBy(pos.get(c[1]));
			Vector3 cross = Vector3.cross(v1, v2).normalized();
			Vector3 v0 = pos.get(c[0]).subtractBy(pos.get(c[1]));
			double outOfPlaneLength = ReadableVector3.dot(v0, cross);
			pos.get(c[0]).add(cross, -outOfPlaneLength);
			
			v0 = pos.get(c[0]).subtractBy(pos.get(c[1]));
			outOfPlaneLength = ReadableVector3.dot(v0, cross);
			
			
		}
		// Point j is moved onto the plane through point i with the stored normal, by subtracting
		// the dot product of (j - i) and the normal, times the normal.
		for (PlaneNormalConstraint c : planeNormalConstraints) {
			if (fixed[c.j])
				continue;
			Vector3 v = pos.get(c.j).subtractBy(pos.get(c.i));
			double outOfPlaneLength = ReadableVector3.dot(v, c.normal);
			pos.get(c.j).add(c.normal, -outOfPlaneLength);
		}
	}	
	

	protected double getDistance(int i, int j) {
		return Math.sqrt(ReadableVector3.sqrLength(pos.get(i), pos.get(j)));
	}
	
	/**
	 * Root-mean-square difference between current and target distances, over pairs with a nonzero
	 * target; with no such pair this is 0/0, which gives NaN.
	 */
	protected double getScore() {
		double sqrSum = 0.0;
		double entries = 0.0;
		for (int i=0;i<n;i++)
			for (int j=i+1;j<n;j++) {
				double entry = getEntry(j, i);
				if (entry != 0) {
					double s=getDistance(i, j) - entry;
					sqrSum += s*s;
					entries += 1;
				}
			}
		return Math.sqrt(sqrSum/entries);
	}
	
	
	
	/**
	 * Logs one row per i, showing "current:target" for each j > i and dashes for the rest.
	 */
	protected void dumpDistances() {
		for (int i=0;i<n;i++) {
			StringBuilder sb = new StringBuilder();
			for (int j=0;j<n;j++) {
				if (j>i) {
					double entry = getEntry(j, i);
					sb.append(String.format("%.3f:%.3f   ",getDistance(i, j),entry));
				} else
					sb.append("-----------   ");
			}
			Logger.dev(sb);
		}
	}

	protected static final class PlaneNormalConstraint {
		protected final int i,j;
		protected final Vector3 normal;
		public PlaneNormalConstraint(int i, int j, Vector3 normal) {
			super();
			this.i = i;
			this.j = j;
			this.normal = normal;
		}
		
	}
	
	
	

}
