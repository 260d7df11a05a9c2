/*
 * Projects 3D atom positions onto a 2D plane by principal component analysis. The constructor
 * builds the 3x3 sample covariance matrix of the positions and eigen-decomposes it. Building that
 * matrix also stores the mean position in center. project() takes the two leading eigenvectors as
 * axes, or the x and y axes if the decomposition failed or its eigenvalues are unusable. It then
 * writes each atom's centered coordinates along those axes into xs and ys, which stay null until
 * it has run.
 */
package com.zalvevio.api.structure.base.depiction2d;

import com.zalvevio.api.structure.base.datatypes.Atom;
import com.zalvevio.api.structure.base.math.MutableVector3;
import com.zalvevio.api.structure.base.math.ReadableVector3;
import com.zalvevio.api.structure.base.math.Vector3;
import com.zalvevio.api.structure.base.utils.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class Projection2D
{

	private EigenDecomposition eigenDecomposition;
	private List<Atom>         atoms;
	/**
	 * Mean atom position, set as a side effect of calculateCovarianceMatrix; project() subtracts
	 * it, so the constructor must have run that first.
	 */
	private MutableVector3     center;
	private float[]            xs, ys;

	public Projection2D(List<Atom> atoms)
	{
		// Warning: Only works for more than two points:
		if (atoms.size() < 3)
			throw new IllegalArgumentException("Can only project more than 2 atoms.");
		this.atoms = atoms;

		// Estimate a principal component:
		// Matrix for storing the diff products
		RealMatrix covarianceMatrix = calculateCovarianceMatrix(atoms);

		// Get eigenvalues and eigenvectors:
		try {
			this.eigenDecomposition = new EigenDecomposition(covarianceMatrix);
		} catch (MaxCountExceededException e) {
			// Failure leaves the field null; project() then falls back to the x and y axes, and
			// getPrincipalComponent cannot be used.
			eigenDecomposition = null;
		} catch (MathArithmeticException e) {
			eigenDecomposition = null;
		}
		if (eigenDecomposition == null)
			Logger.clcWarn(String.format("Eigen decomposition failed in Projection2D, for set of %s atoms", atoms.size()));

	}

	void project()
	{
		Vector3 e1 = new Vector3(1, 0, 0);
		Vector3 e2 = new Vector3(0, 1, 0);
		if (eigenDecomposition != null) {
			double[] evs = eigenDecomposition.getRealEigenvalues();

			// Use the principal components only if the eigenvalues are non-zero and sorted by magnitude:
			int i = Math.abs(evs[0]) > 0 && Math.abs(evs[0]) >= Math.abs(evs[1]) && Math.abs(evs[1]) >= Math.abs(evs[2]) ? 1
					: 0;
			if (i != 0) {
				// Columns 0 and 1 of V belong to the two largest-magnitude eigenvalues, as the
				// check above ensures.
				double[] vx = eigenDecomposition.getV().getColumn(0);
				double[] vy = eigenDecomposition.getV().getColumn(1);
				e1 = new Vector3(vx[0], vx[1], vx[2]).normalized();
				e2 = new Vector3(vy[0], vy[1], vy[2]).normalized();
			}
		}
		// Project atoms onto the e1 e2 plane:
		xs = new float[atoms.size()];
		ys = new float[atoms.size()];
		Map<Atom, Integer> atom2index = new HashMap<Atom, Integer>();
		for (int i = 0; i < atoms.size(); i++) {
			// Each coordinate is the dot product of the centered position with an axis, e.g.
			// position (3,1,0), center (1,1,0) and e1 (1,0,0) give x = 2.
			float x = (float) ReadableVector3.dot(atoms.get(i).getPosition().subtractBy(center), e1);
			float y = (float) ReadableVector3.dot(atoms.get(i).getPosition().subtractBy(center), e2);
			xs[i] = x;
			ys[i] = y;
			atom2index.put(atoms.get(i), i);
		}

	}

	public float[] getXValues()
	{
		return xs;
	}

	public float[] getYValues()
	{
		return ys;
	}

	public Vector3 getPrincipalComponent(int i)
	{
		// Needs a successful decomposition.
		double[] vx = eigenDecomposition.getV().getColumn(i);
		Vector3 e1 = new Vector3(vx[0], vx[1], vx[2]);
		return e1;
	}

	@SuppressWarnings("unused")
	public String toString(RealMatrix m)
	{
		StringBuilder b = new StringBuilder();
		b.append("\n");
		for (int i = 0; i < m.getRowDimension(); i++) {
			b.append("[");
			for (int j = 0; j < m.getColumnDimension(); j++)
				b.append(" " + m.getEntry(i, j));
			b.append("]\n");
		}
		return b.toString();
	}

	public RealMatrix calculateCovarianceMatrix(List<Atom> atoms)
	{
		center = new MutableVector3();
		for (Atom atom : atoms)
			center.add(atom.getPosition());
		center.multiply(1.0 / atoms.size());
		RealMatrix covarianceMatrix = MatrixUtils.createRealMatrix(3, 3);
		// Divides by n - 1 for the sample covariance, e.g. x values 0, 2, 4 have center 2, squared
		// differences summing to 8, and entry (0,0) = 8 / 2 = 4.
		double n = atoms.size() - 1.0;
		for (int i = 0; i < 3; i++)
			for (int j = i; j < 3; j++) {
				double sum = 0;
				for (int k = 0; k < atoms.size(); k++) {
					Vector3 tmp = atoms.get(k).getPosition().subtractBy(center);
					sum += tmp.get(i) * tmp.get(j);
				}
				double entry = sum / n;
				covarianceMatrix.setEntry(i, j, entry);
				covarianceMatrix.setEntry(j, i, entry);
			}
		return covarianceMatrix;
	}

}
