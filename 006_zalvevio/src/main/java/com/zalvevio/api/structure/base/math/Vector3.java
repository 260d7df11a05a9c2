package com.zalvevio.api.structure.base.math;

import com.zalvevio.api.structure.base.utils.MiscUtils;

import java.awt.Color;
import java.io.Serializable;
import java.nio.FloatBuffer;
import java.text.DecimalFormat;

/**
 * Represents an immutable vector in three-dimensional space with double accuracy. Use MutableVector3
 * to change the values of this class, and use the toMutable method to get a version that is
 * mutable.
 * All the mutable classes start with <b>Mutable</b> in contrast to the immutable classes that just
 * have the name.
 */
public final class Vector3 extends ReadableVector3 implements Serializable
{

    /**
     * Holds the largest finite double in every component, not infinity.
     */
    public static final Vector3 MAX_VALUE = new Vector3(Double.MAX_VALUE);
    public static final Vector3 NEGATIVE_MAX_VALUE = new Vector3(-Double.MAX_VALUE);
    public static final Vector3 UNIT = new Vector3(1);
    public static final Vector3 ZERO = new Vector3(0);
    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);

    private static final long serialVersionUID = 1L;
    /**
     * The pattern keeps at most two fraction digits, so 3.14159 prints as 3.14 and 2.0 prints as
     * 2.
     */
    private static DecimalFormat myFormatter = new DecimalFormat("###.##");
    /** First coordinate of this vector. */
    private final double x;
    /** Second coordinate of this vector. */
    private final double y;
    /** Third and last coordinate of this vector. */
    private final double z;

    /** Constructor with three loose double values as input. */
    public Vector3(final double x, final double y, final double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Create a vector with all values of the same number. */
    public Vector3(final float f)
    {
        // An int literal such as new Vector3(1) picks this float overload, since float is more
        // specific than double.
        this.x = f;
        this.y = f;
        this.z = f;
    }

    /** Create a vector with all values of the same number. */
    public Vector3(final double d)
    {
        this.x = d;
        this.y = d;
        this.z = d;
    }

    /** Create an instance of Vector3 with values from a double array. */
    public Vector3(final double[] d)
    {
        // Exactly three elements are required. The values are copied, so later changes to d do not
        // affect this vector.
        if (d.length != 3)
        {
            throw new IllegalArgumentException("Expected three doubles for constructor to Vector3");
        }
        this.x = d[0];
        this.y = d[1];
        this.z = d[2];
    }

    /** Return the x value of this Vector3 */
    @Override
    public double getX()
    {
        return x;
    }

    /** Return the yvalue of this Vector3 */
    @Override
    public double getY()
    {
        return y;
    }

    /** Return the zvalue of this Vector3 */
    @Override
    public double getZ()
    {
        return z;
    }

    /** The x component. */
    public double x()
    {
        return x;
    }

    /** The y component. */
    public double y()
    {
        return y;
    }

    /** The z component. */
    public double z()
    {
        return z;
    }

    /** Returns a new vector created by component-wise dividing this by the single number supplied. */
    public Vector3 divideBy(final double d)
    {
        // Dividing by 0 gives infinities, or NaN for components that are 0.
        return new Vector3(x / d, y / d, z / d);
    }

    /**
     * Returns a new vector created by component-wise multiplying this Vector and the single number
     * supplied.
     */
    public Vector3 multiplyBy(final double d)
    {
        return new Vector3(x * d, y * d, z * d);
    }

    /**
     * Returns a vector that is the result of subtracting a Vector3 from this Vector3.
     */
    public Vector3 subtractBy(final ReadableVector3 d)
    {
        return new Vector3(x - d.getX(), y - d.getY(), z - d.getZ());
    }

    /**
     * Returns a vector that is the result of subtracting a Vector3*factor from this Vector3.
     */
    public Vector3 subtractBy(final ReadableVector3 d, final double factor)
    {
        return new Vector3(x - d.getX() * factor, y - d.getY() * factor, z - d.getZ() * factor);
    }

    /** Returns a new Vector that is the sum of this and the supplied Vector3 object. */
    public Vector3 addBy(final Vector3 d)
    {
        return new Vector3(x + d.x, y + d.y, z + d.z);
    }

    /** Returns a new Vector that is the sum of this and a Vector3 object multiplied by a factor. */
    public Vector3 addBy(final Vector3 d, final double factor)
    {
        return new Vector3(x + d.x * factor, y + d.y * factor, z + d.z * factor);
    }

    /** Returns the dot product of this and a Vector3 supplied. */
    public double dot(final Vector3 other)
    {
        return x * other.x + y * other.y + z * other.z;
    }

    /** Returns a string with the Vector values in brackets. */
    @Override
    public String toString()
    {
        return String.format("[%.3f %.3f %.3f]", x, y, z);
    }

    /**
     * Returns a normalized vector, which is a vector with length 1, pointing in the same direction
     * as this vector. If this length is initially zero, the new vector has all NaN values, so a
     * check for this is recommended if the vector is uncertain to have length zero.
     */
    public Vector3 normalized()
    {
        double l = length();
        return new Vector3(x / l, y / l, z / l);
    }

    /**
     * Returns a version of the MutableVector3 of this object with the same values to ensure a mutable
     * version is used for any manipulations that might take place.
     */
    public MutableVector3 toMutable()
    {
        return new MutableVector3(x, y, z);
    }

    /**
     * Projects this vector so its direction is orthogonal to the target given as input. The
     * remaining orthogonal part of this vector is returned as a new Vector3.
     */
    public Vector3 projectOrthogonalTo(final Vector3 target)
    {
        final Vector3 normalizedTarget = target.normalized();
        // Removes the component along the unit target: (1,1,0) made orthogonal to (2,0,0) gives
        // (0,1,0). A zero target makes every component NaN.
        return this.subtractBy(normalizedTarget.multiplyBy(this.dot(normalizedTarget)));
    }

    /** Vector product of two vectors */
    public static Vector3 cross(final Vector3 v1, final Vector3 v2)
    {
        // Right-handed: cross(X, Y) is Z, and swapping the arguments flips the sign.
        return new Vector3(
                v1.y() * v2.z() - v2.y() * v1.z(),
                v2.x() * v1.z() - v1.x() * v2.z(),
                v1.x() * v2.y() - v2.x() * v1.y());
    }

    /**
     * Creates an arbitrary orthogonal vector of unit length to this vector. Does not have a length of
     * zero.
     */
    public Vector3 createArbitraryOrtho()
    {
        // Both candidates (0, z, -y) and (y, -x, 0) are orthogonal to this. The branches pick the
        // candidate that holds the largest-magnitude component, so it has zero length only when
        // this vector is zero; in that case normalized returns NaN components.
        if (Math.abs(this.x()) > Math.abs(this.y()))
        {
            if (Math.abs(this.z()) > Math.abs(this.x()))
            {
                return new Vector3(0, this.z(), -this.y()).normalized();
            }
            else
            {
                return new Vector3(this.y(), -this.x(), 0).normalized();
            }
        }
        else if (Math.abs(this.z()) > Math.abs(this.y()))
        {
            return new Vector3(0, this.z(), -this.y()).normalized();
        }
        else
        {
            return new Vector3(this.y(), -this.x(), 0).normalized();
        }
    }

    /** Returns a String with the Vector values. The values are separated by a comma ',' */
    public String toString(final int i)
    {
        return myFormatter.format(x) + "," + myFormatter.format(y) + "," + myFormatter.format(z);
    }

    /** Returns a new Vector3 with component wise minimum of the two given vectors. */
    public static Vector3 minimum(final Vector3 from, final Vector3 v)
    {
        // Math.min and Math.max return NaN if either component is NaN.
        return new Vector3(Math.min(from.getX(), v.getX()), Math.min(from.getY(), v.getY()), Math.min(from.getZ(), v.getZ()));
    }

    /** Returns a new Vector3 with component wise maximum of the two given vectors. */
    public static Vector3 maximum(final Vector3 from, final Vector3 v)
    {
        return new Vector3(Math.max(from.getX(), v.getX()), Math.max(from.getY(), v.getY()), Math.max(from.getZ(), v.getZ()));
    }

    public static Vector3 subtract(final ReadableVector3 a, final ReadableVector3 b)
    {
        return new Vector3(a.getX() - b.getX(),
                a.getY() - b.getY(),
                a.getZ() - b.getZ()
        );
    }

    public static Vector3 mix(final Vector3 before, final Vector3 after, final double frac)
    {
        // frac 0 gives before and 1 gives after; values outside 0..1 extrapolate. Example: (0,0,0)
        // to (10,0,0) at 0.25 gives (2.5,0,0).
        return new Vector3(
                before.x * (1 - frac) + after.x * frac,
                before.y * (1 - frac) + after.y * frac,
                before.z * (1 - frac) + after.z * frac
        );
    }

    public Vector3 negate()
    {
        return new Vector3(-x, -y, -z);
    }

    /** Finds the angle between two vectors (in radians) */
    public static double angle(Vector3 v1, Vector3 v2)
    {
        // A zero vector is left as it is instead of being normalized to NaN. Its dot product is
        // then 0, so the angle comes out as pi/2.
        if (v1.x() * v1.x() + v1.y() * v1.y() + v1.z() * v1.z() > 0)
        {
            v1 = ((v1.normalized()));
        }
        if (v2.x() * v2.x() + v2.y() * v2.y() + v2.z() * v2.z() > 0)
        {
            v2 = ((v2.normalized()));
        }

        double m = ReadableVector3.dot(v1, v2);

        // Rounding can push the dot product of unit vectors slightly outside -1..1, where
        // Math.acos returns NaN.
        if (m > 1.0)
        {
            m = 1.0;
        }
        else if (m < -1.0)
        {
            m = -1.0;
        }

        return (Math.acos(m));
    }

    private static double sqr(final double a)
    {
        return a * a;
    }

    public static double sqrLength(final Vector3 a, final Vector3 pos)
    {
        return sqr(a.getX() - pos.getX()) +
                sqr(a.getY() - pos.getY()) +
                sqr(a.getZ() - pos.getZ());
    }

    public static double length(final Vector3 a, final Vector3 pos)
    {
        return Math.sqrt(
                sqr(a.getX() - pos.getX()) +
                        sqr(a.getY() - pos.getY()) +
                        sqr(a.getZ() - pos.getZ()));
    }

    public Vector3 clamp(final Vector3 from, final Vector3 to)
    {
        return new Vector3(
                MiscUtils.clamp(getX(), from.getX(), to.getX()),
                MiscUtils.clamp(getY(), from.getY(), to.getY()),
                MiscUtils.clamp(getZ(), from.getZ(), to.getZ())
        );
    }

    /** Move a set distance away from the input point to end up a simple two-norm distance */
    public Vector3 move(final Vector3 center, final double distance)
    {
        // Puts the result on the sphere of radius distance around center, in the direction from
        // center to this: (3,4,0) around the origin with distance 10 gives (6,8,0). If this equals
        // center, every component is NaN.
        return this.subtractBy(center)
                .normalized()
                .multiplyBy(distance)
                .addBy(center);
    }

    public static Vector3 fromColor(final Color c)
    {
        // Maps channels from 0..255 to 0..1; alpha is dropped.
        return new Vector3(
                c.getRed() / 255.0,
                c.getGreen() / 255.0,
                c.getBlue() / 255.0
        );
    }

    public static Color toColor(final Vector3 color)
    {
        // java.awt.Color rejects float components outside 0..1 with IllegalArgumentException, so
        // out-of-range vectors throw here.
        return new Color(
                (float) color.getX(),
                (float) color.getY(),
                (float) color.getZ()
        );
    }

    public void putTo(final FloatBuffer tri)
    {
        // Writes at the buffer's current position and advances it by one per component. A buffer
        // with fewer than three free slots throws BufferOverflowException part-way, after writing
        // the components that fit.
        tri.put((float) x);
        tri.put((float) y);
        tri.put((float) z);
    }

    public double get(final int component)
    {
        switch (component)
        {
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
     * Determines if the vector is valid. A valid vector does not contain NaN values, as such values
     * makes no sense for a vector and will have unpredictable behaviour.
     * 
     * @return true if the vector is valid or false otherwise.
     */
    public boolean isValid()
    {
        // Only NaN is rejected; infinite components still count as valid, unlike
        // MutableMatrix4.isValid.
        return !(Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(z));
    }

    /**
     * Returns an identical double[] containing the 3 double values in this vector.
     */
    public double[] asDoubleArray()
    {
        // Returns a new array on each call, so writes to it do not affect this vector.
        return new double[] { x, y, z };
    }
}
