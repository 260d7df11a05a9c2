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

/**
 * A Subpart is typically a part of a molecule, which may be
 * simple (e.g.; a sequence of bonded carbons with possible branches)
 * or quite complex (e.g.; multiple rings and many branches),
 * and which must be given some 2D-projected coordinates.
 */
final class Subpart
{
    /**
     * The atoms in the subpart
     */
    private List<Atom> atoms = new ArrayList<Atom>();

    /**
     * The bonds within this subpart.
     */
    private List<SubpartConnection> internalConnections;

    /**
     * The bonds between this subpart and other subparts.
     * Some of them will be parent-child connections,
     * others connections to a parent.
     */
    private List<SubpartConnection> externalConnections;

    /**
     * The x-coordinates of the atoms.
     */
    private float[] xs;


    /**
     * The y-coordinates of the atoms.
     */
    private float[] ys;

    /**
     * If true, the coordinates of this subpart have been set.
     */
    private boolean isLayouted;


    /**
     * -1 means not yet visited by getDepths(); any value of 0 or more stops a revisit.
     */
    private int treeDepth = -1;

    /**
     * Get the tree depth. Only useful after getDepths() has been called.
     *
     * @return the tree depth.
     * @see #getDepths(Subpart[])
     */
    public int getTreeDepth()
    {
        return this.treeDepth;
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
     * Expands the bounds to include all the subpart and possibly all dependent parts.
     *
     * @param bounds    xMin, yMin, xMax, yMax.
     * @param recurse   true, if the bounds of the children must be included as well.
     * @param subparts  the set of existing subparts.
     */
    public void expandBounds(final float[] bounds, final boolean recurse, final Subpart[] subparts)
    {
        // Checked only when assertions are enabled; xs and ys must already be set.
        assert isLayouted;

        // bounds must be seeded beforehand, for example with infinities or an existing box,
        // because values here only widen it.
        for (float x: xs)
        {
            bounds[0] = Math.min(x, bounds[0]);
            bounds[2] = Math.max(x, bounds[2]);
        }

        for (float y: ys)
        {
            bounds[1] = Math.min(y, bounds[1]);
            bounds[3] = Math.max(y, bounds[3]);
        }

        // Only children are followed; connections to parents are skipped.

        if (recurse)
        {
            // The recursion assumes child links form a tree. A cycle of child links would recurse
            // without end.
            for (SubpartConnection sc: this.externalConnections)
            {
                if (!sc.isConnectionToChild()) continue; // parent will not be in the recursion

                Subpart subpart = subparts[sc.getExternalSubpart()];
                subpart.expandBounds(bounds, true, subparts);
            }
        }
    }


    /**
     * Translate the coordinates by the specified amount.
     *
     * @param translation x- and y-translation, respectively.
     * @param recurse     if true, the children are included.
     * @param subparts    the set of existing subparts.
     */
    public void translate(final float[] translation, final boolean recurse, final Subpart[] subparts)
    {
        // xs and ys must have the same length.
        for (int i = 0; i < xs.length; i++)
        {
            xs[i] += translation[0];
            ys[i] += translation[1];
        }

        if (recurse)
        {
            // Only children are followed; connections to parents are skipped.

            for (SubpartConnection sc: this.externalConnections)
            {
                if (!sc.isConnectionToChild()) continue; // parent will not be in the recursion

                Subpart subpart = subparts[sc.getExternalSubpart()];
                subpart.translate(translation, true, subparts);
            }
        }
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


    public void addAtom(Atom atom)
    {
        this.atoms.add(atom);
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


    /**
     * Gets the x-coordinates of the atoms.
     *
     * @return the x-coordinates of the atoms.
     */
    public float[] getXValues()
    {
        return xs;
    }


    /**
     * Gets the y-coordinates of the atoms.
     *
     * @return the y-coordinates of the atoms.
     */
    public float[] getYValues()
    {
        return ys;
    }


    public void setIsLayouted(boolean value)
    {
        this.isLayouted = value;
    }


    public boolean isLayouted()
    {
        return isLayouted;
    }


    public boolean isSimple()
    {
        return internalConnections.size() == atoms.size();
    }


    public void layoutComplexSubPart()
    {
        // Needs at least 3 atoms, otherwise Projection2D throws IllegalArgumentException.
        List<Atom> atoms = getAtoms();
        Projection2D projection2D = new Projection2D(atoms);
        projection2D.project();
        // The projection's own arrays become this subpart's coordinates. Centering runs before
        // scaling, so the division in scaleToUnitBondLength keeps the center at the origin.
        setCoordinates(projection2D.getXValues(), projection2D.getYValues());

        // Place this subpart around the origin
        centerCoordinates();

        // Scale so that the mean internal bond length is 1
        scaleToUnitBondLength();
    }


    public void scaleToUnitBondLength()
    {
        // Lengths are summed first. A sum under 1e-4 (no internal bonds, or all of near-zero
        // length) leaves the coordinates as they are, which also avoids dividing by zero.
        float meanLength = 0f;
        for (SubpartConnection sc: internalConnections)
        {
            // Both indices are local to this subpart and index xs and ys directly.
            int index1 = sc.getSubpartIndex1();
            int index2 = sc.getSubpartIndex2();
            float dx = getXValues()[index1] - getXValues()[index2];
            float dy = getYValues()[index1] - getYValues()[index2];
            meanLength += (float) Math.sqrt(dx * dx + dy * dy);
        }

        if (meanLength < 1e-4)
            return;

        // For example, bond lengths 2 and 4 give a mean of 3. Dividing every coordinate by 3 then
        // makes the mean bond length 1.
        meanLength /= internalConnections.size();

        for (int i = 0; i < getXValues().length; i++)
        {
            getXValues()[i] /= meanLength;
            getYValues()[i] /= meanLength;
        }
    }


    public void centerCoordinates()
    {
        assert xs.length == ys.length;

        // The center is computed once before the loop, so every atom is shifted by the same
        // amount.
        float[] center = getCenter();

        for (int i = 0; i < xs.length; i++)
        {
            xs[i] = xs[i] - center[0];
            ys[i] = ys[i] - center[1];
        }
    }


    /**
     * Rotate all coordinates around the center, so that
     * direction dir1 matches direction dir2.
     *
     * @param dir1   the direction to rotate from
     * @param dir2   the direction to rotate to
     * @param center the center of rotation
     */
    public void rotateAll(float[] dir1, float[] dir2, float[] center)
    {
        // Example: dir1 = (1, 0) and dir2 = (0, 1) give dAngle = -pi/2, ca = 0 and sa = -1. The
        // point (1, 0), rotated about the origin, maps to (0, 1).
        double angle0 = Math.atan2(dir1[1], dir1[0]);
        double angle1 = Math.atan2(dir2[1], dir2[0]);

        // Negate, since that's how rotation angles are defined.
        double dAngle = angle0 - angle1;
        double ca = Math.cos(dAngle);
        double sa = Math.sin(dAngle);

        for (int i = 0; i < xs.length; i++)
        {
            float[] in = new float[]{xs[i], ys[i]};

            in[0] -= center[0];
            in[1] -= center[1];

            float nx = (float)(ca * in[0] + sa * in[1]);
            float ny = (float)(-sa * in[0] + ca * in[1]);
            in[0] = nx + center[0];
            in[1] = ny + center[1];

            xs[i] = in[0];
            ys[i] = in[1];
        }
    }


    /**
     * Rotate given coordinates in place around the center, so that
     * direction dir1 matches direction dir2.
     *
     * @param in     the coordinates to rotate
     * @param dir1   the direction to rotate from
     * @param dir2   the direction to rotate to
     * @param center the center of rotation
     */
    public static void rotate(float[] in, float[] dir1, float[] dir2, float[] center)
    {
        double angle0 = Math.atan2(dir1[1], dir1[0]);
        double angle1 = Math.atan2(dir2[1], dir2[0]);

        // Negate, since that's how rotation angles are defined.
        double dAngle = angle0 - angle1;
        double ca = Math.cos(dAngle);
        double sa = Math.sin(dAngle);

        // in is overwritten in place; center is only read.
        in[0] -= center[0];
        in[1] -= center[1];

        float nx = (float)(ca * in[0] + sa * in[1]);
        float ny = (float)(-sa * in[0] + ca * in[1]);
        in[0] = nx + center[0];
        in[1] = ny + center[1];
    }


    /**
     * Get the geometric centre of the subpart.
     *
     * @return the centre as an array of the x- and y-coordinate (the array has length 2).
     */
    public float[] getCenter()
    {
        float centerX = 0F;
        float centerY = 0F;

        for (int i = 0; i < xs.length; i++)
        {
            centerX += xs[i];
            centerY += ys[i];
        }

        // An empty subpart gives NaN for both coordinates.
        centerX /= xs.length;
        centerY /= xs.length;

        return new float[]{centerX, centerY};
    }


    /**
     * Set the treeDepth property for all children and this subpart.
     * Cycles will not be reported.
     *
     * @param subparts all subparts.
     * @return the treeDepth for this subpart.
     */
    public int getDepths(Subpart[] subparts)
    {
        // Depth 0 marks this subpart as in progress, so the walk skips it when it is reached again
        // through a parent or a cycle.
        setTreeDepth(0);
        int maxDepth = 0;
        for (SubpartConnection sc: this.externalConnections)
        {
            Subpart subpart = subparts[sc.getExternalSubpart()];

            // Only process subparts not visited yet, which prevents cycles and ensures termination.

            if (subpart.getTreeDepth() < 0)
                maxDepth = Math.max(maxDepth, subpart.getDepths(subparts));
        }
        // Leaves get 1, and each parent gets one more than its deepest unvisited neighbour. A
        // chain A-B-C walked from A gives C = 1, B = 2, A = 3. Depths from an earlier call are not
        // reset, so all must be set back to -1 before walking again.
        setTreeDepth(maxDepth + 1);
        return maxDepth + 1;
    }


    /**
     * Populate the coords list with 2D coordinates for this subpart,
     * and all transitive children.
     *
     * @param subparts all subparts.
     * @param coords   the list to fill.
     */
    private void addCoords(Subpart[] subparts, List<float[]> coords)
    {
        // Copies of the coordinates are added, so changing coords does not move any atom.
        for (int i = 0; i < xs.length; i++)
            coords.add(new float[]{xs[i], ys[i]});
        for (SubpartConnection sc: this.externalConnections)
        {
            if (!sc.isConnectionToChild()) continue;
            subparts[sc.getExternalSubpart()].addCoords(subparts, coords);
        }
    }


    /**
     * Project this subpart and all transitive children onto the same normalized directions,
     * which hence assumes that the coordinate centers have been correctly made.
     *
     * @param v0       the direction giving the new x-coordinates
     * @param v1       the direction giving the new y-coordinates
     * @param subparts all subparts.
     */
    private void projectOnto(double[] v0, double[] v1, Subpart[] subparts)
    {
        // Each point is replaced by its dot products with v0 and v1. With orthonormal eigenvectors
        // this is a rotation, possibly mirrored.
        for (int i = 0; i < xs.length; i++)
        {
            // Make projections onto v0 and v1
            float x = (float)(v0[0] * (double)xs[i] + v0[1] * (double)ys[i]);
            float y = (float)(v1[0] * (double)xs[i] + v1[1] * (double)ys[i]);
            xs[i] = x;
            ys[i] = y;
        }
        for (SubpartConnection sc: this.externalConnections)
        {
            if (!sc.isConnectionToChild()) continue;
            subparts[sc.getExternalSubpart()].projectOnto(v0, v1, subparts);
        }
    }


    /**
     * Change all coordinates appropriately through the covariance analysis
     * so that they become properly oriented for horizontal layout.
     *
     * @param subparts all subparts.
     */
    public void orientateForHorizontalLayout(Subpart[] subparts)
    {
        List<float[]> coords = new ArrayList<float[]>();
        this.addCoords(subparts, coords);
        // With fewer than 3 points, everything is left unchanged.
        if (coords.size() < 3)
            return;

        // Center the coords
        float[] center = new float[]{0, 0};

        for (int i = 0; i < coords.size(); i++)
        {
            center[0] += coords.get(i)[0];
            center[1] += coords.get(i)[1];
        }

        center[0] /= coords.size();
        center[1] /= coords.size();

        // Consider the covariance of the coords
        RealMatrix covariance = MatrixUtils.createRealMatrix(2, 2);
        // Sample covariance of the pooled points of this subpart and all its children, with
        // divisor n - 1.
        double sizeMinusOne = (double)(coords.size() - 1);
        for (int i = 0; i < 2; i++)
        {
            for (int j = i; j < 2; j++)
            {
                double value = 0.0D;

                for (int k = 0; k < coords.size(); k++)
                {
                    // Subtract mean
                    value += ((double)((coords.get(k)[i] - center[i]) * (coords.get(k)[j] - center[j])));
                }

                value /= sizeMinusOne;

                covariance.setEntry(i, j, value);
                covariance.setEntry(j, i, value);
            }
        }

        EigenDecomposition eigenDecomposition;
        try
        {
            eigenDecomposition = new EigenDecomposition(covariance);
        }
        catch (MaxCountExceededException mee)
        {
            // Iteration limit reached; leave the coordinates unchanged
            return;
        }
        catch (MathArithmeticException mee)
        {
            // Numerically unstable input; leave the coordinates unchanged
            return;
        }

        double[] eigenValues = eigenDecomposition.getRealEigenvalues();

        // Only the order of the first two magnitudes is checked. If it is wrong, nothing is
        // projected.
        if (Math.abs(eigenValues[0]) < Math.abs(eigenValues[1]))
        {
            Logger.clcWarn("In Subpart.orientateForHorizontalLayout(): Eigenvalues were not sorted");
            return;
        }

        // Column 0 belongs to the larger eigenvalue, so the direction of largest spread becomes
        // the new x-axis. Eigenvector signs are arbitrary, so the layout may come out mirrored.
        final double[] v0 = eigenDecomposition.getV().getColumn(0);
        final double[] v1 = eigenDecomposition.getV().getColumn(1);

        this.projectOnto(v0, v1, subparts);
    }


    @Override
    public String toString()
    {
        // Only the first 10 values of each array are shown, and a null array prints as null.
        final int maxLen = 10;
        return String.format("Subpart [xs=%s, ys=%s, isLayouted=%s, treeDepth=%s]",
                xs != null ? Arrays.toString(Arrays.copyOf(xs, Math.min(xs.length, maxLen))) : null,
                ys != null ? Arrays.toString(Arrays.copyOf(ys, Math.min(ys.length, maxLen))) : null,
                isLayouted, treeDepth);
    }


}
