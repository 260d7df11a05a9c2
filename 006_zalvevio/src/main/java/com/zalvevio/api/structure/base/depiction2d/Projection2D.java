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

/**
 * The Projection2D class implements covariance-based algorithms
 * for reducing a 3D layout into a 2D layout.
 * <p/>
 * The 2D layout is made for projecting onto the direction of maximum eigenvalues.
 *
 * @see Subpart#layoutComplexSubPart()
 */
public class Projection2D
{
    /**
     * Null when the decomposition failed. project() then falls back to the x and y axes, and
     * getPrincipalComponent() cannot be used.
     */
    private EigenDecomposition eigenDecomposition;

    private List<Atom> atoms;
    /**
     * Mean atom position, set by calculateCovarianceMatrix() and subtracted in project(). The
     * constructor must therefore compute the covariance before project() runs, and calling
     * calculateCovarianceMatrix() with another list changes the center.
     */
    private MutableVector3 center;
    /**
     * Null until project() has been called.
     */
    private float[] xs, ys;

    /**
     * Construct projection object, atoms list must have at least 3 entries
     *
     * @param atoms the atoms to project
     * @throws java.lang.IllegalArgumentException if atoms list has less than 3 entries.
     */
    public Projection2D(List<Atom> atoms)
    {
        // Fewer than 3 atoms is rejected. With a single atom the covariance divisor n - 1 would
        // also be 0.
        if (atoms.size() < 3)
            throw new IllegalArgumentException("Can only project more than 2 atoms.");

        this.atoms = atoms;

        RealMatrix covariance = calculateCovarianceMatrix(atoms);

        try
        {
            eigenDecomposition = new EigenDecomposition(covariance);
        }
        catch (MaxCountExceededException mee)
        {
            // Iteration limit reached
            eigenDecomposition = null;
        }
        catch (MathArithmeticException mee)
        {
            // Numerically unstable input; project() falls back to the default basis
            eigenDecomposition = null;
        }

        // Note that at this point xs and ys values are not yet set, only the eigenvalues and vectors are ready.

        if (eigenDecomposition == null)
        {
            Logger.clcWarn(String.format("Eigen decomposition failed in Projection2D, for set of %s atoms",atoms.size()));
        }
    }


    /**
     * Projection algorithm, uses eigen vectors if known and properly ordered, else uses basis vectors (1,0,0) (0,1,0)
     */
    void project()
    {
        // Default basis, replaced by the two principal eigenvectors if available
        Vector3 x = new Vector3(1, 0, 0);
        Vector3 y = new Vector3(0, 1, 0);

        if (eigenDecomposition != null)
        {
            double[] eigenValues = eigenDecomposition.getRealEigenvalues();

            // Eigenvectors are used only when the magnitudes are in descending order and the
            // largest is non-zero. If all atoms sit at one point, the matrix is zero and the
            // default axes are kept.
            boolean proper = Math.abs(eigenValues[0]) > 0 &&
                             Math.abs(eigenValues[0]) >= Math.abs(eigenValues[1]) &&
                             Math.abs(eigenValues[1]) >= Math.abs(eigenValues[2]);
            if (proper)
            {
                // Columns of V pair with the eigenvalues by index, so columns 0 and 1 are the two
                // directions of largest spread.
                double[] first = eigenDecomposition.getV().getColumn(0);
                double[] second = eigenDecomposition.getV().getColumn(1);
                x = new Vector3(first[0], first[1], first[2]).normalized();
                y = new Vector3(second[0], second[1], second[2]).normalized();
            }
        }

        xs = new float[atoms.size()];
        ys = new float[atoms.size()];

        Map<Atom, Integer> atomToIndex = new HashMap<Atom, Integer>();
        for (int i = 0; i < atoms.size(); i++)
        {
            // Positions are taken relative to the center, so the projected layout is centered on
            // the origin.
            float nx = (float) ReadableVector3.dot(atoms.get(i).getPosition().subtractBy(center), x);
            float ny = (float) ReadableVector3.dot(atoms.get(i).getPosition().subtractBy(center), y);
            xs[i] = nx;
            ys[i] = ny;

            atomToIndex.put(atoms.get(i), i);
        }
    }

    /**
     * Get x-values for 2D layout
     *
     * @return x-values, must match size of atoms list.
     */
    public float[] getXValues()
    {
        return xs;
    }

    /**
     * Get y-values for 2D layout
     *
     * @return y-values, must match size of atoms list.
     */
    public float[] getYValues()
    {
        return ys;
    }

    /**
     * Returns the index:th eigen component
     *
     * @param index there are only three eigen component indices available, 0, 1 and 2
     * @return the selected component as a principal component
     */
    public Vector3 getPrincipalComponent(int index)
    {
        // Needs a successful decomposition, and index must be 0, 1 or 2.
        double[] column = eigenDecomposition.getV().getColumn(index);
        return new Vector3(column[0], column[1], column[2]);
    }


    /**
     * ToString overload displaying info in matrix
     *
     * @param matrix the matrix to display
     * @return Formated string for displaying
     */
    public String toString(RealMatrix matrix)
    {
        // One bracketed row per line after a leading newline. For example, the 2x2 identity gives
        // "\n[ 1.0 0.0]\n[ 0.0 1.0]\n".
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        for (int i = 0; i < matrix.getRowDimension(); i++)
        {
            sb.append("[");
            for (int j = 0; j < matrix.getColumnDimension(); j++)
                sb.append(" " + matrix.getEntry(i, j));
            sb.append("]\n");
        }
        return sb.toString();
    }


    /**
     * Calculates the covariance matrix of the atom positions
     * and stores their center.
     *
     * @param atoms to be included into covariance matrix
     * @return covariance matrix of used dimensions
     */
    public RealMatrix calculateCovarianceMatrix(List<Atom> atoms)
    {
        // Sets the center field as a side effect.
        center = new MutableVector3();
        for (Atom atom: atoms)
            center.add(atom.getPosition());
        center.multiply(1.0 / atoms.size());

        final int width = 3;

        RealMatrix covariance = MatrixUtils.createRealMatrix(3, 3);

        // Sample covariance with divisor n - 1. For example, x values 0, 1, 2 give center 1,
        // squared deviations summing to 2, and a variance of 2 / 2 = 1.
        final double sizeMinusOne = (double) (atoms.size() - 1);
        for (int i = 0; i < width; i++)
        {
            // Only the upper triangle is computed. Each value is mirrored into the lower triangle,
            // which keeps the matrix symmetric.
            for (int j = i; j < width; j++)
            {
                double value = 0;
                for (int k = 0; k < atoms.size(); k++)
                {
                    // Subtract mean correction
                    Vector3 c = atoms.get(k).getPosition().subtractBy(center);
                    value += (c.get(i) * c.get(j));
                }

                value = value / sizeMinusOne;

                covariance.setEntry(i, j, value);
                covariance.setEntry(j, i, value);
            }
        }

        return covariance;
    }
}
