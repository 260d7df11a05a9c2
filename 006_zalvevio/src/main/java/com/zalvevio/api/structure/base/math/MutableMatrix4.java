package com.zalvevio.api.structure.base.math;

/**
 * Represents a 4x4 matrix containing double values as well as a number of common methods to use on
 * Matrix4s.
 */
public class MutableMatrix4
{
    /** Matrix4 elements */
    private double[] e;

    /** Constructor, creates a zero matrix */
    public MutableMatrix4()
    {
        // Every instance owns its own 16-element array in row-major order; element (row, column)
        // lives at index row * 4 + column.
        e = new double[16];
    }

    /** Constructor. */
    public MutableMatrix4(final MutableMatrix4 m)
    {
        e = new double[16];
        set(m);
    }

    /**
     * Constructor to set values directly to a 4x4 matrix specified by an array given in row-major
     * order.
     */
    public MutableMatrix4(final double[] rotation)
    {
        if (rotation.length != 16)
        {
            throw new IllegalArgumentException("Expected 16 doubles for constructor to MutableMatrix4");
        }
        e = new double[16];
        // Copies the values, so later changes to the caller's array do not reach this matrix.
        // Index 3 of the array becomes row 0, column 3.
        System.arraycopy(rotation, 0, e, 0, rotation.length);
    }

    /** Sets this matrix to values from another matrix. */
    public void set(final MutableMatrix4 m)
    {
        // Copies values rather than sharing the array; m may be this matrix.
        for (int i = 0; i < 16; ++i)
        {
            e[i] = m.e[i];
        }
    }

    /**
     * Returns the elements of this matrix. Useful e.g. to constructor to some 3rd party libraries.
     * Should be used with care, as the MutableMatrix4 might change after elements are retrieved.
     */
    public double[] getElements()
    {
        // Returns the backing array itself, so writes to it change this matrix; asDoubleArray
        // gives an independent copy.
        return e;
    }

    /**
     * Returns the element at the specified row and column. The elements are stored in row-major
     * order.
     */
    public double getElement(final int row, final int column)
    {
        // Only the combined index is bounds-checked: row 0, column 5 silently reads row 1, column
        // 1. Only an index outside 0..15 throws ArrayIndexOutOfBoundsException.
        return e[row * 4 + column];
    }

    /**
     * Sets the element at the specified row and colum. The elements are stored in row-major order.
     */
    public void setElement(final int row, final int column, final double value)
    {
        e[row * 4 + column] = value;
    }

    /**
     * Returns a String with a human-readable description of this object.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // The output starts with a newline, and each of the four rows ends with a space and a
        // newline.
        sb.append("\n");

        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                sb.append(getElement(i, j));
                sb.append(" ");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Sets this Matrix4 to an identity matrix
     */
    public void setIdentity()
    {
        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                e[i * 4 + j] = (i == j) ? 1.0 : 0.0;
            }

        }

    }

    /**
     * Multiplies this Matrix by another matrix in the sense: this = this * m. This operation is in
     * place on this objects elements.
     */
    public void multiply(final MutableMatrix4 m)
    {
        // The result is built in a separate matrix because each row of this is read four times
        // while that row's entries are produced. Writing into e directly would corrupt the later
        // sums, and m may be this matrix itself.
        MutableMatrix4 product = new MutableMatrix4();
        // Outer loop goes over rows
        for (int i = 0; i < 16; i += 4)
        {
            // First version, sums in new matrix
            for (int j = 0; j < 4; ++j)
            {
                product.e[i + j] = 0.0;
                for (int k = 0; k < 4; ++k)
                {
                    // i is the offset of a row start (0, 4, 8, 12), so e[i + k] is element (row,
                    // k) and m.e[k * 4 + j] is element (k, j).
                    product.e[i + j] += e[i + k] * m.e[(k * 4) + j];
                }
            }
        }
        this.set(product);
    }

    /**
     * Returns the product of this and another Matrix4. The other matrix is on the right.
     */
    public MutableMatrix4 multiplyBy(final MutableMatrix4 m)
    {
        // Same product as multiply(m), but this matrix is left unchanged and a new one is
        // returned.
        MutableMatrix4 product = new MutableMatrix4();
        // Outer loop goes over rows

        for (int i = 0; i < 16; i += 4)
        {
            // First version, sums in new matrix
            for (int j = 0; j < 4; ++j)
            {
                product.e[i + j] = 0.0;
                for (int k = 0; k < 4; ++k)
                {
                    product.e[i + j] += e[i + k] * m.e[(k * 4) + j];
                }
            }
        }
        return product;
    }

    /**
     * Returns a transpose Matrix4 of the one given as a parameter.
     */
    public static MutableMatrix4 transpose(final MutableMatrix4 m)
    {
        MutableMatrix4 t = new MutableMatrix4();

        for (int x = 0; x < 4; x++)
        {
            for (int y = 0; y < 4; y++)
            {
                // Element (x, y) of the result is element (y, x) of m; m itself is unchanged.
                t.setElement(x, y, m.getElement(y, x));
            }
        }
        return t;
    }

    /**
     * Returns a new transformed vector, leaving the original unchanged.
     */
    public static Vector3 multiply(final MutableMatrix4 m, final Vector3 v)
    {
        // Treats v as a point with an implied fourth coordinate of 1, so the last column adds
        // translation. Row 3 is ignored and there is no division by w. Example: translation(1, 2,
        // 3) maps (0, 0, 0) to (1, 2, 3).
        double x = m.getElement(0, 0) * v.x() + m.getElement(0, 1) * v.y() + m.getElement(0, 2) * v.z() + m.getElement(0, 3);
        double y = m.getElement(1, 0) * v.x() + m.getElement(1, 1) * v.y() + m.getElement(1, 2) * v.z() + m.getElement(1, 3);
        double z = m.getElement(2, 0) * v.x() + m.getElement(2, 1) * v.y() + m.getElement(2, 2) * v.z() + m.getElement(2, 3);
        return new Vector3(x, y, z);
    }

    /**
     * Returns the product m1 * m2 as a new MutableMatrix4, leaving both parameters unchanged.
     */
    public static MutableMatrix4 multiply(final MutableMatrix4 m1, final MutableMatrix4 m2)
    {
        MutableMatrix4 m = new MutableMatrix4();

        for (int x = 0; x < 4; x++)
        {
            for (int y = 0; y < 4; y++)
            {
                m.setElement(x, y, 0.0);
                for (int i = 0; i < 4; i++)
                {
                    // Sums m1(x, i) * m2(i, y), the same row-by-column product as multiplyBy. The
                    // result goes into a new matrix, so m1 and m2 may be the same object.
                    m.setElement(x, y, m.getElement(x, y) + m2.getElement(i, y) * m1.getElement(x, i));
                }
            }
        }
        return m;
    }

    /**
     * Returns a new MutableMatrix4 for a translation transform.
     */
    public static MutableMatrix4 translation(final Vector3 v)
    {
        MutableMatrix4 m = new MutableMatrix4();
        m.e[0] = 1.0;
        m.e[1] = 0.0;
        m.e[2] = 0.0;
        // The offset sits in the last column (indices 3, 7, 11), matching multiply(MutableMatrix4,
        // Vector3), which treats vectors as columns with w = 1.
        m.e[3] = v.x();
        m.e[4] = 0.0;
        m.e[5] = 1.0;
        m.e[6] = 0.0;
        m.e[7] = v.y();
        m.e[8] = 0.0;
        m.e[9] = 0.0;
        m.e[10] = 1.0;
        m.e[11] = v.z();
        m.e[12] = 0.0;
        m.e[13] = 0.0;
        m.e[14] = 0.0;
        m.e[15] = 1.0;

        return m;
    }

    /**
     * Same layout as translation(Vector3), built from loose coordinates.
     */
    public static MutableMatrix4 translation(final double x, final double y, final double z)
    {
        MutableMatrix4 m = new MutableMatrix4();
        m.e[0] = 1.0;
        m.e[1] = 0.0;
        m.e[2] = 0.0;
        m.e[3] = x;
        m.e[4] = 0.0;
        m.e[5] = 1.0;
        m.e[6] = 0.0;
        m.e[7] = y;
        m.e[8] = 0.0;
        m.e[9] = 0.0;
        m.e[10] = 1.0;
        m.e[11] = z;
        m.e[12] = 0.0;
        m.e[13] = 0.0;
        m.e[14] = 0.0;
        m.e[15] = 1.0;

        return m;
    }

    /**
     * Returns a Matrix4 to rotate about the angle, around an axis of Vector3 v. The axis v is
     * normalized.
     */
    public static MutableMatrix4 rotation(final double angle, final Vector3 axis)
    {
        MutableMatrix4 m = new MutableMatrix4();
        // The angle is in radians. An angle of 0 gives c = 1, s = 0 and omc = 0, which reduces the
        // matrix to the identity.
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double omc = 1.0 - c;

        // Normalizes a copy, so the caller's axis is unchanged.
        MutableVector3 v = new MutableVector3(axis);
        v.normalize();

        double x = v.getX();
        double y = v.getY();
        double z = v.getZ();

        double xs = x * s;
        double ys = y * s;
        double zs = z * s;
        double xyomc = x * y * omc;
        double xzomc = x * z * omc;
        double yzomc = y * z * omc;

        // Only the upper-left 3x3 block holds the rotation. The last row and column stay 0, 0, 0,
        // 1, so there is no translation. Keep this layout identical to the loose-coordinate
        // overload.
        m.e[0] = x * x * omc + c;
        m.e[1] = xyomc + zs;
        m.e[2] = xzomc - ys;
        m.e[3] = 0.0;

        m.e[4] = xyomc - zs;
        m.e[5] = y * y * omc + c;
        m.e[6] = yzomc + xs;
        m.e[7] = 0.0;

        m.e[8] = xzomc + ys;
        m.e[9] = yzomc - xs;
        m.e[10] = z * z * omc + c;
        m.e[11] = 0.0;

        m.e[12] = 0.0;
        m.e[13] = 0.0;
        m.e[14] = 0.0;
        m.e[15] = 1.0;

        return m;
    }

    /**
     * Same layout as rotation(double, Vector3). With normalize false, the axis must already have
     * length 1, or the 3x3 block is not a pure rotation.
     */
    public static MutableMatrix4 rotation(final double angle, double x, double y, double z, final boolean normalize)
    {
        MutableMatrix4 m = new MutableMatrix4();

        if (normalize)
        {
            // A zero axis gives l = 0 and 0/0 = NaN in each axis component, so the matrix holds
            // NaN and isValid returns false.
            final double l = Math.sqrt(x * x + y * y + z * z);
            x /= l;
            y /= l;
            z /= l;
        }
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double omc = 1.0 - c;

        double xs = x * s;
        double ys = y * s;
        double zs = z * s;
        double xyomc = x * y * omc;
        double xzomc = x * z * omc;
        double yzomc = y * z * omc;

        m.e[0] = x * x * omc + c;
        m.e[1] = xyomc + zs;
        m.e[2] = xzomc - ys;
        m.e[3] = 0.0;

        m.e[4] = xyomc - zs;
        m.e[5] = y * y * omc + c;
        m.e[6] = yzomc + xs;
        m.e[7] = 0.0;

        m.e[8] = xzomc + ys;
        m.e[9] = yzomc - xs;
        m.e[10] = z * z * omc + c;
        m.e[11] = 0.0;

        m.e[12] = 0.0;
        m.e[13] = 0.0;
        m.e[14] = 0.0;
        m.e[15] = 1.0;
        return m;
    }

    /**
     * Returns a new transform representing a rotation of a certain angle about a certain line
     * (defined by two points on the line).
     * 
     * @param angle The angle to rotate in radians.
     * @param startPoint A point on the axis to rotate about, this point is also the translation of the
     *            new MutableMatrix4.
     * @param endPoint A point on the axis to rotate about
     */
    public static MutableMatrix4 rotationAboutLine(final double angle, final Vector3 startPoint,
            final Vector3 endPoint)
    {
        final Vector3 direction = endPoint.subtractBy(startPoint);

        // Read right to left: move startPoint to the origin, rotate about the direction through
        // the origin, then move back. Swapping the two translations would rotate about the
        // parallel line through -startPoint instead.
        return multiply(translation(startPoint),
                multiply(rotation(angle, direction),
                        translation(startPoint.negate())));
    }

    /**
     * Returns a new identity MutableMatrix4.
     */
    public static MutableMatrix4 createIdentity()
    {
        MutableMatrix4 m = new MutableMatrix4();
        m.setIdentity();
        return m;
    }

    /**
     * Returns a new MutableMatrix4 with minus one on the first three diagonal elements, and a one on
     * the remaining diagonal element.
     * 
     * @return a new MutableMatrix4 with a negated identity 3x3 matrix, and a one on the remaining
     *         diagonal element
     */
    public static MutableMatrix4 createMinusIdentity()
    {
        final MutableMatrix4 m = new MutableMatrix4();

        for (int i = 0; i < 4; ++i)
        {
            for (int j = 0; j < 4; ++j)
            {
                m.e[i * 4 + j] = (i == j ? -1.0 : 0.0);
            }
        }
        // Must come after the loop, which also writes -1 to element 15.
        m.e[15] = 1.0;

        return m;
    }

    /**
     * Determines if the matrix is valid. A valid matrix does not contain NaN or infinite values, as
     * such values makes no sense for a transform and will have unpredictable behaviour.
     * 
     * @return true if the matrix is valid or false otherwise.
     */
    public boolean isValid()
    {
        for (int i = 0; i < e.length; ++i)
        {
            // Unlike Vector3.isValid, infinities count as invalid here as well as NaN.
            if (Double.isInfinite(e[i]) || Double.isNaN(e[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a copy of the 16 double values in this matrix. The values are in row-major order.
     */
    public double[] asDoubleArray()
    {
        // Independent copy; unlike getElements, writes to it do not affect this matrix.
        return e.clone();
    }

}
