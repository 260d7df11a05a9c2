/*
 * Holds one triangle as three vertex positions, three normals, three colours and three alpha
 * values. Positions, normals and alphas live in a float array, and colours are packed as bytes.
 * Setters route through setValues, getters rebuild Vector3 objects from the slots, and getAsVNC
 * flattens everything but alpha into one interleaved array.
 */
package com.zalvevio.api.structure.base.math;

public class Polygon3
{

    /**
     * Slots 0–17 hold p1, p2, p3, n1, n2, n3 as x,y,z triples in that order, and slots 18–20 hold
     * the alpha of vertices 1–3.
     */
    private float[] values;
    /**
     * Three bytes per colour (c1 at 0–2, c2 at 3–5, c3 at 6–8), each channel in 0..127.
     */
    private byte[] cols;

    public Polygon3(final Vector3 p1, final Vector3 p2, final Vector3 p3,
            final Vector3 n1, final Vector3 n2, final Vector3 n3,
            final Vector3 c1, final Vector3 c2, final Vector3 c3)
    {
        values = new float[21];
        cols = new byte[3 * 3];
        setValues(0, p1);
        setValues(1, p2);
        setValues(2, p3);
        setValues(3, n1);
        setValues(4, n2);
        setValues(5, n3);
        setValues(6, c1);
        setValues(7, c2);
        setValues(8, c3);
    }

    protected Polygon3(final Polygon3 p)
    {
        // Shares the arrays rather than copying them, so a setter call on either polygon changes
        // both.
        values = p.values;
        cols = p.cols;
    }

    public final void setP1(final Vector3 v)
    {
        setValues(0, v);
    }

    public final void setP2(final Vector3 v)
    {
        setValues(1, v);
    }

    public final void setP3(final Vector3 v)
    {
        setValues(2, v);
    }

    public final void setN1(final Vector3 n)
    {
        setValues(3, n);
    }

    public final void setN2(final Vector3 n)
    {
        setValues(4, n);
    }

    public final void setN3(final Vector3 n)
    {
        setValues(5, n);
    }

    public final void setC1(final Vector3 c)
    {
        setValues(6, c);
    }

    public final void setC2(final Vector3 c)
    {
        setValues(7, c);
    }

    public final void setC3(final Vector3 c)
    {
        setValues(8, c);
    }

    public final void setAlpha1(final float v)
    {
        values[6 * 3] = v;
    }

    public final void setAlpha2(final float v)
    {
        values[6 * 3 + 1] = v;
    }

    public final void setAlpha3(final float v)
    {
        values[6 * 3 + 2] = v;
    }

    /**
     * Only lowers the stored alpha. The constructor leaves alpha at 0.0f, so on a fresh polygon
     * only negative values take effect until setAlpha1 raises it.
     */
    public final void setIfLessAlpha1(final float v)
    {
        if (v < values[6 * 3])
        {
            values[6 * 3] = v;
        }
    }

    public final void setIfLessAlpha2(final float v)
    {
        if (v < values[6 * 3 + 1])
        {
            values[6 * 3 + 1] = v;
        }
    }

    public final void setIfLessAlpha3(final float v)
    {
        if (v < values[6 * 3 + 2])
        {
            values[6 * 3 + 2] = v;
        }
    }

    public final float getAlpha1()
    {
        return values[6 * 3];
    }

    public final float getAlpha2()
    {
        return values[6 * 3 + 1];
    }

    public final float getAlpha3()
    {
        return values[6 * 3 + 2];
    }

    public final Vector3 getP1()
    {
        return getValues(0);
    }

    public final Vector3 getP2()
    {
        return getValues(1);
    }

    public final Vector3 getP3()
    {
        return getValues(2);
    }

    public final Vector3 getN1()
    {
        return getValues(3);
    }

    public final Vector3 getN2()
    {
        return getValues(4);
    }

    public final Vector3 getN3()
    {
        return getValues(5);
    }

    /**
     * Scales by 128 and clamps to 0..127 before the cast drops the fraction: 1.0 gives 128,
     * clamped to 127; 0.5 gives 64; negatives give 0.
     */
    private final byte toByte(final double value)
    {
        final byte b = (byte) Math.max(0, Math.min((value * 128), 127));
        return b;
    }

    /**
     * Divides by 127, so 127 reads back as 1.0 while a stored 0.5 (byte 64) reads back as about
     * 0.504.
     */
    private final float fromByte(final byte b)
    {
        return (float) b / 127f;
    }

    /**
     * Index 0–5 writes a float triple at index*3 (n1 at 3 fills slots 9–11); index 6–8 writes a
     * byte triple at (index-6)*3 after toByte.
     */
    private final void setValues(final int index, final Vector3 v)
    {
        if (index < 6)
        {
            values[index * 3] = (float) v.getX();
            values[index * 3 + 1] = (float) v.getY();
            values[index * 3 + 2] = (float) v.getZ();
        }
        else
        {
            cols[(index - 6) * 3] = toByte(v.getX());
            cols[(index - 6) * 3 + 1] = toByte(v.getY());
            cols[(index - 6) * 3 + 2] = toByte(v.getZ());
        }
    }

    private final Vector3 getValues(final int index)
    {
        return new Vector3(values[index * 3], values[index * 3 + 1], values[index * 3 + 2]);
    }

    /**
     * Returns the live array, so writes into it change this polygon.
     */
    public final float[] getValues()
    {
        return values;
    }

    public final byte[] getColors()
    {
        return cols;
    }

    public final Vector3 getC1()
    {
        return new Vector3(fromByte(cols[0]), fromByte(cols[1]), fromByte(cols[2]));
    }

    public final Vector3 getC2()
    {
        return new Vector3(fromByte(cols[3]), fromByte(cols[4]), fromByte(cols[5]));
    }

    public final Vector3 getC3()
    {
        return new Vector3(fromByte(cols[6]), fromByte(cols[7]), fromByte(cols[8]));
    }

    /**
     * Builds three 9-float vertex records, each holding position, then normal, then colour
     * converted back from bytes; for example, vertex 2 takes p2 from slots 3–5 and n2 from slots
     * 12–14.
     */
    public final float[] getAsVNC()
    {
        final float[] f = new float[27];
        for (int i = 0; i < 18; i++)
        {
            f[i] = values[i];
        }
        f[0] = values[0];
        f[1] = values[1];
        f[2] = values[2];
        f[3] = values[9];
        f[4] = values[10];
        f[5] = values[11];
        f[6] = fromByte(cols[0]);
        f[7] = fromByte(cols[1]);
        f[8] = fromByte(cols[2]);
        f[9] = values[3];
        f[10] = values[4];
        f[11] = values[5];
        f[12] = values[12];
        f[13] = values[13];
        f[14] = values[14];
        f[15] = fromByte(cols[3]);
        f[16] = fromByte(cols[4]);
        f[17] = fromByte(cols[5]);
        f[18] = values[6];
        f[19] = values[7];
        f[20] = values[8];
        f[21] = values[15];
        f[22] = values[16];
        f[23] = values[17];
        f[24] = fromByte(cols[6]);
        f[25] = fromByte(cols[7]);
        f[26] = fromByte(cols[8]);
        return f;
    }

    /**
     * Feeds only the three positions to a new BoundingBox.
     */
    public final BoundingBox getBoundingBox()
    {
        final BoundingBox b = new BoundingBox();
        b.expandBoundingBox(getP1());
        b.expandBoundingBox(getP2());
        b.expandBoundingBox(getP3());
        return b;
    }

    /**
     * Averages the positions, e.g. (0,0,0), (3,0,0) and (0,3,0) give (1,1,0).
     */
    public final Vector3 getCenter()
    {
        final Vector3 p = getP1().addBy(getP2()).addBy(getP3()).divideBy(3);
        return p;
    }

    /**
     * Takes half the length of the cross product of the two edges from p1: for (0,0,0), (1,0,0),
     * (0,1,0) the cross product is (0,0,1), so the area is 0.5.
     */
    public final double getArea()
    {
        final Vector3 cross = Vector3.cross(
                getP2().subtractBy(getP1()),
                getP3().subtractBy(getP1()));
        return cross.length() / 2.0;
    }

}
