/*
 * An immutable triple of ints with componentwise sum, difference, minimum and maximum, each
 * returning a new instance, plus scaling into a double Vector3. Equality compares the three
 * values, and the hash is built from them.
 */
package com.zalvevio.api.structure.base.math;

import java.io.Serializable;

/**
 * An immutable vector of three ints, such as the index of a grid cell or the cell counts of a grid.
 */
public final class Vector3i implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final Vector3i ZERO = new Vector3i(0, 0, 0);
    public static final Vector3i ONE = new Vector3i(1, 1, 1);

    private final int x;
    private final int y;
    private final int z;

    public Vector3i(final int x, final int y, final int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX()
    {
        return x;
    }

    public int getY()
    {
        return y;
    }

    public int getZ()
    {
        return z;
    }

    public Vector3i addBy(final Vector3i v)
    {
        return new Vector3i(x + v.x, y + v.y, z + v.z);
    }

    public Vector3i subtractBy(final Vector3i v)
    {
        return new Vector3i(x - v.x, y - v.y, z - v.z);
    }

    /**
     * @return this vector scaled by d, as a Vector3
     */
    public Vector3 multiplyBy(final double d)
    {
        // Each int is widened to double before scaling, so nothing is truncated: (1, 2, 3) scaled
        // by 0.5 gives (0.5, 1.0, 1.5).
        return new Vector3(x * d, y * d, z * d);
    }

    /**
     * The componentwise maximum.
     */
    public static Vector3i maximum(final Vector3i a, final Vector3i b)
    {
        // Each axis is taken separately, so maximum((1, 5, 2), (3, 0, 2)) is (3, 5, 2), which need
        // not equal either argument.
        return new Vector3i(Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /**
     * The componentwise minimum.
     */
    public static Vector3i minimum(final Vector3i a, final Vector3i b)
    {
        return new Vector3i(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    @Override
    public boolean equals(final Object obj)
    {
        // instanceof is false for null, so equals(null) returns false without a cast.
        if (!(obj instanceof Vector3i))
        {
            return false;
        }
        final Vector3i other = (Vector3i) obj;
        return x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode()
    {
        // The hash is (x * 31 + y) * 31 + z; for example, (1, 2, 3) gives (31 + 2) * 31 + 3 =
        // 1026. Equal vectors get equal hashes, and int overflow simply wraps around.
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString()
    {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
