/*
 * Computes the rotation, and for the list form also the translation, that best superimposes one 3D
 * point set onto another of equal length. Both forms take the singular value decomposition of the
 * 3x3 covariance of the from and to coordinates, then form the rotation as V times U transposed.
 * Only the list form first centers the points on their centroids and corrects a reflection.
 */
package com.zalvevio.api.structure.base.utils;

import com.zalvevio.api.structure.base.math.MutableMatrix4;
import com.zalvevio.api.structure.base.math.Vector3;

import java.util.List;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Class for calculating a rotation matrix from a list of positions using Singular Value Decomposition (SVD).
 * The rotation can be used to map to a reference for aligning.
 */
public final class KabschAlignment {
	private KabschAlignment() {
	}

	/**
	 * Expects n by 3 arrays with matching rows. The result R maps each from row approximately onto
	 * its to row, with no centering and no reflection check.
	 */
	public static RealMatrix alignPositions(double[][] from, double[][] to) {
		RealMatrix f = MatrixUtils.createRealMatrix(from);
		RealMatrix t = MatrixUtils.createRealMatrix(to);
		RealMatrix covariance = f.transpose().multiply(t);
		SingularValueDecomposition svd = new SingularValueDecomposition(covariance);
		RealMatrix rotation = svd.getV().multiply(svd.getUT());
		return rotation;
	}

	public static MutableMatrix4 alignPositions(List<Vector3> from, List<Vector3> to) {
		if (from.size() != to.size()) {
			throw new IllegalArgumentException("Input positions to KabschAlignment has to be of the same size (from: " + from.size() + " to: " + to.size() + ").");
		}

		// Fewer than three points lie on one line, which leaves a rotation about that line
		// undetermined.
		if (from.size() < 3 || to.size() < 3) {
			throw new IllegalArgumentException("KabschAlignment requires more than two positions for input.");
		}

		Vector3 centroidFrom = calculateCentroid(from);
		Vector3 centroidTo = calculateCentroid(to);

		final double[][] fromPositions = new double[from.size()][3];
		for (int i = 0; i < from.size(); i++) {
			final Vector3 p = from.get(i).subtractBy(centroidFrom);
			fromPositions[i][0] = p.x();
			fromPositions[i][1] = p.y();
			fromPositions[i][2] = p.z();
		}

		final double[][] toPositions = new double[to.size()][3];
		for (int i = 0; i < to.size(); i++) {
			final Vector3 p = to.get(i).subtractBy(centroidTo);
			toPositions[i][0] = p.x();
			toPositions[i][1] = p.y();
			toPositions[i][2] = p.z();
		}
		RealMatrix f = MatrixUtils.createRealMatrix(fromPositions);
		RealMatrix t = MatrixUtils.createRealMatrix(toPositions);
		RealMatrix covariance = f.transpose().multiply(t);
		SingularValueDecomposition svd = new SingularValueDecomposition(covariance);
		RealMatrix rotation = svd.getV().multiply(svd.getUT());

		// An orthogonal matrix has determinant +1 or -1, and -1 means V times U transposed is a
		// reflection. Flipping the last singular direction with diag(1, 1, -1) turns it into the
		// best proper rotation.
		double determinant = new LUDecomposition(rotation).getDeterminant();

		if (determinant < 0) {
			double[] diagonal = new double[] { 1, 1, -1 };
			RealMatrix identityIsh = MatrixUtils.createRealDiagonalMatrix(diagonal);
			rotation = svd.getV().multiply(identityIsh.multiply(svd.getUT()));
		}

		// The rotation goes into the upper-left 3x3 block with a bottom row of 0 0 0 1, and the
		// translation column is filled in last. The result is x' = R(x - centroidFrom) +
		// centroidTo.
		MutableMatrix4 rotationAndTranslation = new MutableMatrix4();

		rotationAndTranslation.setElement(0, 0, rotation.getEntry(0, 0));
		rotationAndTranslation.setElement(0, 1, rotation.getEntry(0, 1));
		rotationAndTranslation.setElement(0, 2, rotation.getEntry(0, 2));

		rotationAndTranslation.setElement(1, 0, rotation.getEntry(1, 0));
		rotationAndTranslation.setElement(1, 1, rotation.getEntry(1, 1));
		rotationAndTranslation.setElement(1, 2, rotation.getEntry(1, 2));

		rotationAndTranslation.setElement(2, 0, rotation.getEntry(2, 0));
		rotationAndTranslation.setElement(2, 1, rotation.getEntry(2, 1));
		rotationAndTranslation.setElement(2, 2, rotation.getEntry(2, 2));

		rotationAndTranslation.setElement(3, 0, 0.0);
		rotationAndTranslation.setElement(3, 1, 0.0);
		rotationAndTranslation.setElement(3, 2, 0.0);
		rotationAndTranslation.setElement(3, 3, 1.0);

		// Example: with R the identity, centroidFrom (1, 0, 0) and centroidTo (3, 0, 0), the
		// translation is (2, 0, 0), which moves the source centroid onto the target one.
		Vector3 translation = MutableMatrix4.multiply(rotationAndTranslation, centroidFrom.multiplyBy(-1.0)).addBy(centroidTo);

		rotationAndTranslation.setElement(0, 3, translation.getX());
		rotationAndTranslation.setElement(1, 3, translation.getY());
		rotationAndTranslation.setElement(2, 3, translation.getZ());
		return rotationAndTranslation;
	}

	/**
	 * Returns the arithmetic mean of the points. It is only called after the size check, so the
	 * count is at least three.
	 */
	private static Vector3 calculateCentroid(List<Vector3> points) {
		Vector3 centroid = new Vector3(0, 0, 0);
		for (Vector3 v : points) {
			centroid = centroid.addBy(v);
		}
		return centroid.divideBy(points.size());
	}
}
