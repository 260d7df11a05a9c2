package com.zalvevio.api.structure.base.math;

/**
 * A 4x4 matrix of doubles that can be mutated. Note that this is row major order.
 * For example, to find the index of position i,j in the array, use getElement(i,j), which
 * is 4*i+j.
 * It is mutable and has lots of convenience methods. Use .getElements() to 
 * access the underlying <double> array.
 */
public class MutableMatrix4 {

	private double[] elements;

	public MutableMatrix4() {
		this.elements = new double[16];
	}

	public MutableMatrix4(MutableMatrix4 other) {
		this.elements = new double[16];
		this.set(other);
	}

	/**
	 * @param elements The matrix elements in row major order. elements[0] to
	 * elements[3] form the first row of the matrix.
	 */
	public MutableMatrix4(double[] elements) {
		if (elements.length != 16) {
			throw new IllegalArgumentException("Expected 16 doubles for constructor to MutableMatrix4");
		}
		this.elements = new double[16];
		// Copies the values so later changes to the caller's array do not reach this matrix.
		System.arraycopy(elements, 0, this.elements, 0, elements.length);
	}

	public void set(MutableMatrix4 m) {
		for (int i = 0; i < 16; i++) {
			this.elements[i] = m.elements[i];
		}
	}

	/**
	 * Returns the backing array itself, so writes through it change this matrix. Use
	 * asDoubleArray() for an independent copy.
	 */
	public double[] getElements() {
		return elements;
	}

	public double getElement(final int row, final int col) {
		return elements[row * 4 + col];
	}

	public void setElement(final int row, final int col, double value) {
		elements[row * 4 + col] = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				sb.append(getElement(i, j));
				sb.append(" ");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	public void setIdentity() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				elements[i * 4 + j] = i == j ? 1 : 0;
			}
		}
	}

	/**
	 * Replaces this matrix with this * other. The product is built in a scratch matrix and copied
	 * back at the end, so passing this as other still gives the right result.
	 */
	public void multiply(MutableMatrix4 other) {
		MutableMatrix4 ret = new MutableMatrix4();
		// i steps by 4 and is always the index where row i/4 starts.
		for (int i = 0; i < 4*4; i += 4) {
			for (int j = 0; j < 4; j++) {
				ret.elements[i + j] = 0;
				for (int k = 0; k < 4; k++) {
					ret.elements[i + j] += this.elements[i + k]*other.elements[k * 4 + j];
				}
			}
		}
		set(ret);
	}

	/**
	 * Same product as multiply(other), but returns it in a new matrix and leaves this one
	 * unchanged.
	 */
	public MutableMatrix4 multiplyBy(MutableMatrix4 other) {
		MutableMatrix4 ret = new MutableMatrix4();
		for (int i = 0; i < 4*4; i += 4) {
			for (int j = 0; j < 4; j++) {
				ret.elements[i + j] = 0;
				for (int k = 0; k < 4; k++) {
					ret.elements[i + j] += this.elements[i + k] * other.elements[k * 4 + j];
				}
			}
		}
		return ret;
	}

	public static MutableMatrix4 transpose(MutableMatrix4 m) {
		MutableMatrix4 ret = new MutableMatrix4();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				ret.setElement(i, j, m.getElement(j, i));
			}
		}
		return ret;
	}

	/**
	 * Treats v as a point with w = 1, so column 3 adds the translation. Row 3 is never read and
	 * there is no perspective divide.
	 */
	public static Vector3 multiply(MutableMatrix4 m, Vector3 v) {
		double x = m.getElement(0, 0) * v.x() + m.getElement(0, 1) * v.y() + m.getElement(0, 2) * v.z() + m.getElement(0, 3);
		double y = m.getElement(1, 0) * v.x() + m.getElement(1, 1) * v.y() + m.getElement(1, 2) * v.z() + m.getElement(1, 3);
		double z = m.getElement(2, 0) * v.x() + m.getElement(2, 1) * v.y() + m.getElement(2, 2) * v.z() + m.getElement(2, 3);
		return new Vector3(x, y, z);
	}

	/**
	 * Returns m * other, i.e. sum over k of m(i,k) * other(k,j). When the result is applied to a
	 * vector, other acts first.
	 */
	public static MutableMatrix4 multiply(MutableMatrix4 m, MutableMatrix4 other) {
		MutableMatrix4 ret = new MutableMatrix4();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				ret.setElement(i, j, 0);
				for (int k = 0; k < 4; k++) {
					ret.setElement(i, j, ret.getElement(i, j) + other.getElement(k, j) * m.getElement(i, k));
				}
			}
		}
		return ret;
	}

	/**
	 * Return a translation matrix with the given translation
	 * @param translation The translation vector
	 * @return A translation matrix
	 */
	public static MutableMatrix4 translation(Vector3 translation) {
		MutableMatrix4 ret = new MutableMatrix4();
		ret.elements[0] = 1;
		ret.elements[1] = 0;
		ret.elements[2] = 0;
		ret.elements[3] = translation.x();
		ret.elements[4] = 0;
		ret.elements[5] = 1;
		ret.elements[6] = 0;
		ret.elements[7] = translation.y();
		ret.elements[8] = 0;
		ret.elements[9] = 0;
		ret.elements[10] = 1;
		ret.elements[11] = translation.z();
		ret.elements[12] = 0;
		ret.elements[13] = 0;
		ret.elements[14] = 0;
		ret.elements[15] = 1;
		return ret;
	}

	/**
	 * The new array is already all zeros, so only the diagonal and the translation column need
	 * setting.
	 */
	public static MutableMatrix4 translation(double x, double y, double z) {
		MutableMatrix4 ret = new MutableMatrix4();
		ret.elements[0] = 1;
		ret.elements[3] = x;
		ret.elements[5] = 1;
		ret.elements[7] = y;
		ret.elements[10] = 1;
		ret.elements[11] = z;
		ret.elements[15] = 1;
		return ret;
	}

	/** Create a rotation matrix for the angle theta
	 * @param theta
	 * @param axis
	 * @return A new rotation matrix for the rotation. */
	public static MutableMatrix4 rotation(double theta, Vector3 axis) {
        MutableMatrix4 ret = new MutableMatrix4();
        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);
        double one_minus_costheta = 1 - costheta;
        
        MutableVector3 p = new MutableVector3(axis);
        p.normalize();
        double x = p.getX();
        double y = p.getY();
        double z = p.getZ();
        double xs = x*sintheta; 
        double ys = y*sintheta;
        double zs = z*sintheta;
        double xyc = x*y*one_minus_costheta;
        double xzc = x*z*one_minus_costheta;
        double yzc = y*z*one_minus_costheta;
        ret.elements[0] = x*x*one_minus_costheta + costheta;
        ret.elements[1] = xyc + zs;
        ret.elements[2] = xzc - ys;
        ret.elements[3] = 0;
        ret.elements[4] = xyc - zs;
        ret.elements[5] = y*y*one_minus_costheta + costheta;
        ret.elements[6] = yzc + xs;
        ret.elements[7] = 0;
        ret.elements[8] = xzc + ys;
        ret.elements[9] = yzc - xs;
        ret.elements[10] = z*z*one_minus_costheta + costheta;
        ret.elements[11] = 0;
        ret.elements[12]= 0;
        ret.elements[13] = 0;
        ret.elements[14] = 0;
        ret.elements[15]= 1;
		return ret;
	}

	
    /**
     * Produces the same entries as rotation(theta, axis). With normalize false, the caller must
     * pass a unit axis. A zero axis with normalize true divides 0 by 0, giving NaN entries.
     */
    public static MutableMatrix4 rotation(double angle, double x, double y, double z, boolean normalize) {
        MutableMatrix4 c = new MutableMatrix4();
        if (normalize) {
            final double given = Math.sqrt(x*x+y*y+z*z);
            x /= given;
            y /= given;
            z /= given;
        }
        final double cos = Math.cos(angle);
        final double sin = Math.sin(angle);
        final double ic = 1-cos;
        final double xs = x*sin;
        final double ys = y*sin;
        final double zs = z*sin;
        final double xxx = x*x*ic;
        final double xyz = x*y*ic;
        final double xxy = x*z*ic;
        final double yyy = y*y*ic;
        final double yyx = y*z*ic;
        final double zzz = z*z*ic;
        c.elements[0] = xxx + cos;
        c.elements[1] = xyz + zs; 
        c.elements[2] = xxy - ys;
        c.elements[3] = 0;
        c.elements[4] = xyz - zs; 
        c.elements[5] = yyy + cos; 
        c.elements[6] = yyx + xs;
        c.elements[7] = 0;
        c.elements[8] = xxy + ys; 
        c.elements[9] = yyx - xs;
        c.elements[10] = zzz + cos;
        c.elements[11] = 0;
        c.elements[12] = 0;
        c.elements[13] = 0;
        c.elements[14] = 0;
        c.elements[15] = 1;
        return c;
    }
    /**
     * Return a rotation matrix for rotation about the line given by two points
     * on a line and an angle. The ordering is exactly as with rotation(angle, Vector3) but
     * where we use Vector3 direction = c.subtractBy(linePoint).
     * 
     * @param angle
     * @param linePoint A point on the rotation line
     * @param c Another point on the rotation line
     * @return A new rotation matrix
     */
    public static MutableMatrix4 rotationAboutLine(double angle, Vector3 linePoint, Vector3 c) {
        // Forms T(linePoint) * R * T(-linePoint): the point is shifted so linePoint sits at the
        // origin, rotated, then shifted back. Equal points give a zero direction.
        Vector3 direction = c.subtractBy(linePoint);
        return multiply(MutableMatrix4.translation(linePoint), 
            multiply(MutableMatrix4.rotation(angle, direction), MutableMatrix4.translation(linePoint.negate())));
    }

	public static MutableMatrix4 createIdentity() {
		MutableMatrix4 ret = new MutableMatrix4();
		ret.setIdentity();
		return ret;
	}

	public static MutableMatrix4 createMinusIdentity() {
		MutableMatrix4 ret = new MutableMatrix4();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				ret.elements[i * 4 + j] = i == j ? -1 : 0;
			}
		}
		// Only the spatial diagonal is -1, so w stays 1. The result maps a point p to -p.
		ret.elements[15] = 1;
		return ret;
	}

	/**
	 * Rejects any element that is NaN or infinite.
	 */
	public boolean isValid() {
		for (int i = 0; i < elements.length; i++) {
			if (Double.isInfinite(elements[i])) {
				return false;
			}
			if (Double.isNaN(elements[i])) {
				return false;
			}
		}
		return true;
	}

	public double[] asDoubleArray() {
		return elements.clone();
	}
}
