/*
 * Wraps a double array as a Vector, keeping the array passed in rather than a copy, so changes
 * made through getValues show in the vector.
 */
package com.zalvevio.base.algo.alignment;

import java.util.Arrays;

public class ScoreVector implements Vector {

    private double[] values;

    public static boolean verbose = false;

    public ScoreVector(double[] values) {
        super();
        this.values = values;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Equal vectors hold equal arrays element by element, so hashing the array content keeps
     * hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public boolean equals(Object obj) {

        ScoreVector v = (ScoreVector)obj;
        if (v == null) return false;
        if (v.values.length != values.length)
            return false;
        for (int i=0; i<values.length; i++)
            if (values[i] != v.values[i])
            return false;
        return true;
    }

    @Override
    public String toString() {
        String s = "";
        for (int i=0; i<values.length; i++)
            s += " " + values[i];
        return s;
    }

    @Override
    public ScoreVector clone() {
        ScoreVector v = null;
        try {
            v = (ScoreVector)super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The array is cloned so the copy and the original no longer share values.
        v.values = (double[])values.clone();
        return v;
    }

    @Override
    public void copyFrom(Vector v_) {
      ScoreVector v = (ScoreVector)v_;
      double[] a = v.getValues();
      // Copies as many values as this vector holds, so v must be at least as long as this vector.
      for (int i=0; i<values.length; i++) values[i] = a[i];
    }


    @Override
    public Vector copy() {
      return clone();
    }
}
