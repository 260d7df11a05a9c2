/*
 * An immutable three-component double vector: the fields are final, and each arithmetic method
 * here builds and returns a new Vector3 rather than changing the receiver. Static helpers combine
 * two vectors component by component for minimum, maximum, mixing, distances and angles. Other
 * methods convert to a MutableVector3, a double array, a FloatBuffer or an AWT Color. Length and
 * the static dot product come from ReadableVector3.
 */
package com.zalvevio.api.structure.base.math;

import com.zalvevio.api.structure.base.utils.MiscUtils;

import java.awt.Color;
import java.io.Serializable;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;

public final class Vector3 extends ReadableVector3 implements Serializable {
	
	/**
	 * Component-wise extremes, so minimum(MAX_VALUE, v) and maximum(NEGATIVE_MAX_VALUE, v) both
	 * return v's values for finite v.
	 */
	public final static Vector3 MAX_VALUE = new Vector3(Double.MAX_VALUE);
	public final static Vector3 NEGATIVE_MAX_VALUE = new Vector3(-Double.MAX_VALUE);
	public final static Vector3 UNIT = new Vector3(1.0);
	public final static Vector3 ZERO = new Vector3(0.0);
	public final static Vector3 X = new Vector3(1, 0, 0);
	public final static Vector3 Y = new Vector3(0, 1, 0);
	public final static Vector3 Z = new Vector3(0, 0, 1);
	/** Serial Version UID */
	private static final long serialVersionUID = 1L;
	private final double x;
	private final double y;
	private final double z;
	/**
	 * Shared by every instance; the pattern prints at most two fraction digits, so 3.14159 becomes
	 * "3.14".
	 */
	private static DecimalFormat myFormatter = new DecimalFormat("###.##");
	
	public Vector3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Vector3(float v) {
		this.x = v;
		this.y = v;
		this.z = v;
	}
	
	public Vector3(double v) {
		this.x = v;
		this.y = v;
		this.z = v;
	}
	
	/**
	 * Rejects any array whose length is not three, so a longer array is not silently truncated.
	 */
	public Vector3(double[] xyz) {
		if (xyz.length != 3) {
			throw new IllegalArgumentException("Expected three doubles for constructor to Vector3");
		}
		this.x = xyz[0];
		this.y = xyz[1];
		this.z = xyz[2];
	}
	
	@Override
	public double getX() {
		return x;
	}
	
	@Override
	public double getY() {
		return y;
	}
	
	@Override
	public double getZ() {
		return z;
	}
	
	public double x() {
		return x;
	}
	
	public double y() {
		return y;
	}
	
	public double z() {
		return z;
	}
	
	public Vector3 divideBy(double d) {
		return new Vector3(x / d, y / d, z / d);
	}
	
	public Vector3 multiplyBy(double d) {
		return new Vector3(x * d, y * d, z * d);
	}
	
	public Vector3 subtractBy(ReadableVector3 other) {
		return new Vector3(x - other.getX(), y - other.getY(), z - other.getZ());
	}
	
	public Vector3 subtractBy(ReadableVector3 other, double factor) {
		return new Vector3(x - other.getX() * factor, y - other.getY() * factor, z - other.getZ() * factor);
	}
	
	public Vector3 addBy(Vector3 other) {
		return new Vector3(x + other.x, y + other.y, z + other.z);
	}
	
	public Vector3 addBy(Vector3 other, double factor) {
		return new Vector3(x + other.x * factor, y + other.y * factor, z + other.z * factor);
	}
	
	public double dot(Vector3 other) {
		return x * other.x + y * other.y + z * other.z;
	}
	
	@Override
	public String toString() {
		return String.format("[%.3f %.3f %.3f]", x, y, z);
	}
	
	public Vector3 normalized() {
		double length = length();
		return new Vector3(x / length, y / length, z / length);
	}
	
	public MutableVector3 toMutable() {
		return new MutableVector3(x, y, z);
	}
	
	/**
	 * Removes the part of this vector along other: v minus (v·ô)ô. For v=(1,2,0) and
	 * other=(0,5,0), ô=(0,1,0), the dot is 2, and the result is (1,0,0).
	 */
	public Vector3 projectOrthogonalTo(Vector3 other) {
		final Vector3 o = other.normalized();
		return this.subtractBy(o.multiplyBy(dot(o)));
	}
	
	/**
	 * Returns the cross product
	 *
	 * @param a The first Vector3
	 * @param b The second Vector3
	 * @return The cross product of a and b
	 */
	public static Vector3 cross(Vector3 a, Vector3 b) {
		return new Vector3(a.y() * b.z() - b.y() * a.z(),
				b.x() * a.z() - a.x() * b.z(),
				a.x() * b.y() - b.x() * a.y());
	}
	
	/**
	 * Both candidates are perpendicular to this vector, since (0,z,-y) and (y,-x,0) each dot with
	 * (x,y,z) to zero. The branch picks one built from a nonzero component, so any nonzero input
	 * gives a nonzero vector before normalizing. For (0,0,1), |x|>|y| fails and |z|>|y| holds,
	 * giving (0,1,0).
	 */
	public Vector3 createArbitraryOrtho() {
		if (Math.abs(x()) > Math.abs(y())) {
			if (Math.abs(z()) > Math.abs(x())) {
				return new Vector3(0, z(), -y()).normalized();
			} else {
				return new Vector3(y(), -x(), 0).normalized();
			}
		} else {
			if (Math.abs(z()) > Math.abs(y())) {
				return new Vector3(0, z(), -y()).normalized();
			} else {
				return new Vector3(y(), -x(), 0).normalized();
			}
		}
		
	}
	
	
	public String toString(int decimals) {
		StringBuilder sb = new StringBuilder();
		sb.append(myFormatter.format(x));
		sb.append(",");
		sb.append(myFormatter.format(y));
		sb.append(",");
		sb.append(myFormatter.format(z));
		return sb.toString();
	}
	
	public static Vector3 minimum(Vector3 a, Vector3 b) {
		return new Vector3(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
	}
	
	public static Vector3 maximum(Vector3 a, Vector3 b) {
		return new Vector3(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
	}
	
	public static Vector3 subtract(ReadableVector3 a, ReadableVector3 b) {
		return new Vector3(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
	}
	
	/**
	 * Linear blend: lambda 0 gives a and lambda 1 gives b. With lambda 0.25, a=(0,0,0) and
	 * b=(4,8,0), the result is (1,2,0).
	 */
	public static Vector3 mix(Vector3 a, Vector3 b, double lambda) {
		return new Vector3(a.x * (1 - lambda) + b.x * lambda, a.y * (1 - lambda) + b.y * lambda, a.z * (1 - lambda) + b.z * lambda);
	}
	
	public Vector3 negate() {
		return new Vector3(-x, -y, -z);
	}
	
	/**
	 * @param a The first vector
	 * @param b The second vector
	 * @return The angle between the two vectors in radians
	 */
	public static double angle(Vector3 a, Vector3 b) {
		// A zero vector is left unnormalized rather than divided by a zero length.
		if (a.x() * a.x() + a.y() * a.y() + a.z() * a.z() > 0) {
			a = a.normalized();
		}
		if (b.x() * b.x() + b.y() * b.y() + b.z() * b.z() > 0) {
			b = b.normalized();
		}
		double dot = ReadableVector3.dot(a, b);
		// Rounding can push the dot of two unit vectors slightly past ±1, where Math.acos returns
		// NaN, so it is clamped first.
		if (dot > 1) {
			dot = 1;
		} else if (dot < -1) {
			dot = -1;
		}
        return Math.acos(dot); 
	}
	
	private static double sqr(double a) {
		return a * a;
	}
	
	/**
	 * Squared distance between two points, so comparisons can skip the square root taken in
	 * length(a, b).
	 */
	public static double sqrLength(Vector3 a, Vector3 b) {
		return sqr(a.getX() - b.getX()) + sqr(a.getY() - b.getY()) + sqr(a.getZ() - b.getZ());
	}
	
	public static double length(Vector3 a, Vector3 b) {
		return Math.sqrt(sqr(a.getX() - b.getX()) + sqr(a.getY() - b.getY()) + sqr(a.getZ() - b.getZ()));
	}
	
	public Vector3 clamp(Vector3 min, Vector3 max) {
		return new Vector3(
				MiscUtils.clamp(getX(), min.getX(), max.getX()),
				MiscUtils.clamp(getY(), min.getY(), max.getY()),
				MiscUtils.clamp(getZ(), min.getZ(), max.getZ()));
	}
	
	public Vector3 move(Vector3 other, double distance) {
		// Steps from other toward this vector by distance along their unit difference, so the
		// result sits that far from other.
		return subtractBy(other).normalized().multiplyBy(distance).addBy(other);
	}
	
	public static Vector3 fromColor(Color c) {
		return new Vector3(c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0);
	}
	
	/**
	 * The float Color constructor accepts only channels in 0 to 1, the range fromColor produces by
	 * dividing 0–255 values by 255.
	 */
	public static Color toColor(Vector3 c) {
		return new Color((float) c.getX(), (float) c.getY(), (float) c.getZ());
	}

	/**
	 * Each relative put advances the buffer position, so three floats are written in x, y, z
	 * order, narrowed from double.
	 */
	public void putTo(FloatBuffer c) {
		c.put((float) x);
		c.put((float) y);
		c.put((float) z);
	}

	public double get(int i) {
		switch (i) {
			case 0:
				return x;
			case 1:
				return y;
			case 2:
				return z;
		}
		throw new IllegalArgumentException("Component must be either 0,1, or 2.");
	}

	/**
	 * Only NaN makes a vector invalid here; infinite components still pass.
	 */
	public boolean isValid() {
		if (Double.isNaN(x)) {
			return false;
		}
		if (Double.isNaN(y)) {
			return false;
		}
		if (Double.isNaN(z)) {
			return false;
		}
		return true;
	}

	public double[] asDoubleArray() {
		return new double[] {x, y, z};
	}
}
