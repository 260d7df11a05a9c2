package com.zalvevio.api.structure.base.math;

import java.io.Serializable;

/**
 * A 3D vector that can be changed in place, for sums and other repeated calculations. The methods
 * without "By" change this vector; the "By" methods, like those of Vector3, leave it unchanged and
 * return a new Vector3.
 */
public final class MutableVector3 extends ReadableVector3 implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double x;
    private double y;
    private double z;

    /**
     * The zero vector.
     */
    public MutableVector3()
    {
        this(0, 0, 0);
    }

    public MutableVector3(final double x, final double y, final double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public MutableVector3(final ReadableVector3 v)
    {
        this(v.getX(), v.getY(), v.getZ());
    }

    @Override
    public double getX()
    {
        return x;
    }

    @Override
    public double getY()
    {
        return y;
    }

    @Override
    public double getZ()
    {
        return z;
    }

    public double x()
    {
        return x;
    }

    public double y()
    {
        return y;
    }

    public double z()
    {
        return z;
    }

    public MutableVector3 set(final double x, final double y, final double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public MutableVector3 setTo(final ReadableVector3 v)
    {
        return set(v.getX(), v.getY(), v.getZ());
    }

    public MutableVector3 add(final ReadableVector3 v)
    {
        return set(x + v.getX(), y + v.getY(), z + v.getZ());
    }

    /**
     * Adds v scaled by factor to this vector.
     */
    public MutableVector3 add(final ReadableVector3 v, final double factor)
    {
        return set(x + v.getX() * factor, y + v.getY() * factor, z + v.getZ() * factor);
    }

    public MutableVector3 subtract(final ReadableVector3 v)
    {
        return set(x - v.getX(), y - v.getY(), z - v.getZ());
    }

    public MutableVector3 multiply(final double d)
    {
        return set(x * d, y * d, z * d);
    }

    /**
     * Scales this vector to length 1. A zero vector gets NaN components.
     */
    public MutableVector3 normalize()
    {
        return multiply(1.0 / length());
    }

    /**
     * @return this vector minus v, as a new Vector3
     */
    public Vector3 subtractBy(final ReadableVector3 v)
    {
        return new Vector3(x - v.getX(), y - v.getY(), z - v.getZ());
    }

    /**
     * @return this vector divided by d, as a new Vector3
     */
    public Vector3 divideBy(final double d)
    {
        return new Vector3(x / d, y / d, z / d);
    }

    /**
     * @return an immutable copy of this vector
     */
    public Vector3 toVector3()
    {
        return new Vector3(x, y, z);
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
