/*
 * Holds one piece of a 2D atom layout: its atoms, their x and y coordinates, and its connections
 * inside it and to other subparts. A complex subpart is laid out by projecting its atoms with
 * Projection2D, then centering them and scaling so the mean internal bond length is 1. Subparts
 * form a tree through external connections that are marked as connections to a child. Bounds,
 * translation, orientation and point gathering recurse down those links through a shared subparts
 * array indexed by getExternalSubpart(). getDepths assigns tree depths, and
 * orientateForHorizontalLayout turns a subpart and its descendants so their widest spread lies
 * along x.
 */
package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

final class Subpart
{

	private List<Atom> atoms = new ArrayList<Atom>();
	private List<SubpartConnection> internalConnections;
	private List<SubpartConnection> externalConnections;
	private float[] xs, ys;

	private boolean isLayouted;
	/**
	 * -1 means this subpart has not yet been visited by getDepths.
	 */
	private int treeDepth = -1;

	public int getTreeDepth()
	{
		return treeDepth;
	}

	public void setTreeDepth(int treeDepth)
	{
		this.treeDepth = treeDepth;
	}

	public List<SubpartConnection> getInternalConnections()
	{
		return internalConnections;
	}

	/**
	 * bounds is {minX, minY, maxX, maxY} and is widened in place, so the caller must seed it, e.g.
	 * with the first point or infinities. Coordinates must already exist, as the isLayouted
	 * assertion checks.
	 */
	public void expandBounds(float[] bounds, boolean expandViaChildren, Subpart[] subparts)
	{
		assert (isLayouted);

		for (float x : xs) {
			bounds[0] = Math.min(x, bounds[0]);
			bounds[2] = Math.max(x, bounds[2]);
		}
		for (float y : ys) {
			bounds[1] = Math.min(y, bounds[1]);
			bounds[3] = Math.max(y, bounds[3]);
		}
		// Expand other subparts attached to this:
		if (expandViaChildren)
			for (SubpartConnection c : externalConnections)
				if (c.isConnectionToChild())
					subparts[c.getExternalSubpart()].expandBounds(bounds, true, subparts);
	}

	/**
	 * Shifts every coordinate by pos[0] and pos[1], and does the same for all descendants when
	 * asked, so a subtree moves as one.
	 */
	public void translate(float[] pos, boolean translateViaChildren, Subpart[] subparts)
	{
		for (int i = 0; i < xs.length; i++) {
			xs[i] += pos[0];
			ys[i] += pos[1];
		}
		if (translateViaChildren)
			for (SubpartConnection c : externalConnections)
				if (c.isConnectionToChild())
					subparts[c.getExternalSubpart()].translate(pos, true, subparts);

	}

	public void setInternalConnections(List<SubpartConnection> internalConnections)
	{
		this.internalConnections = internalConnections;
	}

	public List<SubpartConnection> getExternalConnections()
	{
		return externalConnections;
	}

	public void setExternalConnections(List<SubpartConnection> externalConnections)
	{
		this.externalConnections = externalConnections;
	}

	public void addAtom(Atom a)
	{
		atoms.add(a);
	}

	public List<Atom> getAtoms()
	{
		return atoms;
	}

	public void setAtoms(List<Atom> atoms)
	{
		this.atoms = atoms;
	}

	public void setCoordinates(float[] xs, float[] ys)
	{
		this.xs = xs;
		this.ys = ys;
	}

	public float[] getXValues()
	{
		return xs;
	}

	public float[] getYValues()
	{
		return ys;
	}

	public void setIsLayouted(boolean isLayouted)
	{
		this.isLayouted = isLayouted;
	}

	public boolean isLayouted()
	{
		return isLayouted;
	}

	/**
	 * True when the count of internal connections equals the atom count, e.g. six atoms with six
	 * connections.
	 */
	public boolean isSimple()
	{
		return internalConnections.size() == atoms.size();
	}

	public void layoutComplexSubPart()
	{
		// Project onto plane:
		List<Atom> atoms = getAtoms();
		// Projection2D rejects fewer than three atoms with IllegalArgumentException, and project()
		// must run before the values are read.
		Projection2D pca = new Projection2D(atoms);
		pca.project();
		setCoordinates(pca.getXValues(), pca.getYValues());
		// Centering first means that the scaling below, which works about the origin, keeps the
		// center at the origin.
		centerCoordinates();
		scaleToUnitBondLength();
	}

	public void scaleToUnitBondLength()
	{
		// Scale to unit bond length:
		// Find mean bond lengths:
		float mean = 0;
		for (SubpartConnection c : internalConnections) {
			int i = c.getSubpartIndex1();
			// Connection indices point into this subpart's xs and ys.
			int j = c.getSubpartIndex2();
			float dxx = getXValues()[i] - getXValues()[j];
			float dyy = getYValues()[i] - getYValues()[j];
			mean += (float) Math.sqrt(dxx * dxx + dyy * dyy);
		}
		// A near-zero length sum, including the case of no connections, leaves the coordinates
		// unscaled and avoids dividing by zero. For example, bonds of lengths 2 and 4 give a mean
		// of 3, so every coordinate is divided by 3.
		if (mean < 0.0001)
			return;
		mean /= internalConnections.size();
		// Scale:
		for (int i = 0; i < getXValues().length; i++) {
			getXValues()[i] /= mean;
			getYValues()[i] /= mean;
		}
	}

	public void centerCoordinates()
	{
		assert (xs.length == ys.length);
		float[] center = getCenter();
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xs[i] - center[0];
			ys[i] = ys[i] - center[1];
		}
	}

	/**
	 * Rotates all coordinates around the pivot by the angle between the template
	 * and the second vector
	 * 
	 * @param template
	 *          first position vector
	 * @param v
	 *          second position vector
	 * @param pivot
	 *          pivot centre
	 */
	public void rotateAll(float[] template, float[] v, float[] pivot)
	{
		// The rotation below turns points by the opposite of this angle, carrying the template
		// direction onto v. With template (1,0) and v (0,1), angle is -pi/2 and pivot + (1,0)
		// moves to pivot + (0,1).
		double angle = Math.atan2(template[1], template[0]) - Math.atan2(v[1], v[0]);
		double cosa = Math.cos(angle);
		double sina = Math.sin(angle);
		for (int i = 0; i < xs.length; i++) {
			float[] pt = new float[] { xs[i], ys[i] };
			// Move pivot to origin:
			pt[0] -= pivot[0];
			pt[1] -= pivot[1];
			float tmpx = (float) (cosa * pt[0] + sina * pt[1]);
			float tmpy = (float) (-sina * pt[0] + cosa * pt[1]);
			// Move back from pivot to origin:
			pt[0] = tmpx + pivot[0];
			pt[1] = tmpy + pivot[1];
			xs[i] = pt[0];
			ys[i] = pt[1];
		}

	}

	/**
	 * Rotates the point x1 in place around the pivot by the angle between the
	 * template and the third vector
	 * 
	 * @param x1
	 *          point to rotate, overwritten with the result
	 * @param template
	 *          first position vector
	 * @param v
	 *          second position vector
	 * @param pivot
	 *          pivot centre
	 */
	public static void rotate(float[] x1, float[] template, float[] v, float[] pivot)
	{
		// Same rotation as rotateAll, applied to a single point.
		double angle = Math.atan2(template[1], template[0]) - Math.atan2(v[1], v[0]);
		double cosa = Math.cos(angle);
		double sina = Math.sin(angle);
		float[] pt = new float[] { x1[0], x1[1] };
		// Move pivot to origin:
		pt[0] -= pivot[0];
		pt[1] -= pivot[1];
		float tmpx = (float) (cosa * pt[0] + sina * pt[1]);
		float tmpy = (float) (-sina * pt[0] + cosa * pt[1]);
		// Move back from pivot to origin:
		pt[0] = tmpx + pivot[0];
		pt[1] = tmpy + pivot[1];
		x1[0] = pt[0];
		x1[1] = pt[1];
	}

	public float[] getCenter()
	{
		float x = 0;
		float y = 0;
		for (int i = 0; i < xs.length; i++) {
			x += xs[i];
			y += ys[i];
		}
		// With no points this divides zero by zero and gives NaN.
		x = x / xs.length;
		y = y / xs.length;
		return new float[] { x, y };
	}

	public int getDepths(Subpart[] subparts)
	{
		// The subpart marks itself visited before recursing, so neighbours already in progress,
		// including its parent, are skipped. Leaves end with depth 1, and every other node with
		// one more than its deepest unvisited neighbour.
		setTreeDepth(0);
		int max = 0;
		for (SubpartConnection c : externalConnections) {
			Subpart sub = subparts[c.getExternalSubpart()];
			if (sub.getTreeDepth() < 0)
				max = Math.max(max, sub.getDepths(subparts));
		}
		setTreeDepth(max + 1);
		return max + 1;
	}

	/**
	 * Collects this subpart's points first, then each child subtree depth-first.
	 */
	private void addCoords(Subpart[] subparts, List<float[]> points)
	{
		// Add coords for this:
		for (int i = 0; i < xs.length; i++)
			points.add(new float[] { xs[i], ys[i] });
		// add depth first:
		for (SubpartConnection c : externalConnections)
			if (c.isConnectionToChild())
				subparts[c.getExternalSubpart()].addCoords(subparts, points);
	}

	private void projectOnto(double[] x1, double[] x2, Subpart[] subparts)
	{
		for (int i = 0; i < xs.length; i++) {
			// New x and y are dot products with the two eigenvectors; with orthonormal
			// eigenvectors this rotates or reflects about the origin, not about the center.
			float x = (float) (x1[0] * xs[i] + x1[1] * ys[i]);
			float y = (float) (x2[0] * xs[i] + x2[1] * ys[i]);
			xs[i] = x;
			ys[i] = y;
		}
		for (SubpartConnection c : externalConnections)
			if (c.isConnectionToChild())
				subparts[c.getExternalSubpart()].projectOnto(x1, x2, subparts);
	}

	public void orientateForHorizontalLayout(Subpart[] subparts)
	{
		// Gather all points:
		List<float[]> points = new ArrayList<float[]>();
		addCoords(subparts, points);
		// Fewer than three points leaves the orientation unchanged.
		if (points.size() < 3)
			return;
		// calculate center and scatter matrix:
		float[] center = new float[] { 0, 0 };
		for (int i = 0; i < points.size(); i++) {
			center[0] += points.get(i)[0];
			center[1] += points.get(i)[1];
		}
		center[0] /= points.size();
		center[1] /= points.size();
		RealMatrix covarianceMatrix = MatrixUtils.createRealMatrix(2, 2);
		// Sample covariance of the gathered points, with the upper triangle mirrored.
		double n = points.size() - 1;

		for (int i = 0; i < 2; i++)
			for (int j = i; j < 2; j++) {
				double sum = 0;
				for (int k = 0; k < points.size(); k++)
					sum += (points.get(k)[i] - center[i]) * (points.get(k)[j] - center[j]);
				double entry = sum / n;
				covarianceMatrix.setEntry(i, j, entry);
				covarianceMatrix.setEntry(j, i, entry);
			}
		// Calculate eigenvectors and eigenvalues:
		EigenDecomposition svd;
		try {
			svd = new EigenDecomposition(covarianceMatrix);

		} catch (MaxCountExceededException e) {
			// A failed decomposition leaves the coordinates unchanged.
			return;
		} catch (MathArithmeticException e) {
			return;
		}

		// Take the vector with the largest value and project coordinates there:
		double[] evs = svd.getRealEigenvalues();
		// Column 0 must belong to the largest-magnitude eigenvalue, since it becomes the new x
		// axis.
		if (Math.abs(evs[0]) < Math.abs(evs[1])) {
			Logger.clcWarn("In Subpart.orientateForHorizontalLayout(): Eigenvalues were not sorted");
			return;
		}
		// Eigen vectors are in the columns of the V matrix
		double[] x1 = svd.getV().getColumn(0);
		double[] x2 = svd.getV().getColumn(1);
		projectOnto(x1, x2, subparts);

	}

	@Override
	public String toString()
	{
		// Shows at most the first ten coordinates of each axis.
		return String.format(
				"Subpart [xs=%s, ys=%s, isLayouted=%s, treeDepth=%s]",
				xs != null ? Arrays.toString(Arrays.copyOf(xs, Math.min(xs.length, 10))) : null,
				ys != null ? Arrays.toString(Arrays.copyOf(ys, Math.min(ys.length, 10))) : null, isLayouted,
				treeDepth);
	}

}
