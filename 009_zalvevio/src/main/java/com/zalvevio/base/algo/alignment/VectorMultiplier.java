/*
 * Multiplies score vectors element by element, producing a new vector, filling a given target, or
 * changing the first vector in place.
 */
package com.zalvevio.base.algo.alignment;

public class VectorMultiplier implements VectorOperator {

    @Override
    public Vector combine(Vector v0_, Vector v1_) {

        if (v0_ != null)
            if (v1_ != null) {
                ScoreVector v0 = (ScoreVector)v0_;
                ScoreVector v1 = (ScoreVector)v1_;
                // The first input's array is cloned so neither input changes; for example, [2, 3]
                // times [4, 0.5] gives [8, 1.5]. When only one input is non-null, that same object
                // is returned rather than a copy.
                double[] a = (double[])v0.getValues().clone();
                double[] b = v1.getValues();
                for (int i=0; i<a.length; i++) a[i] *= b[i];
                return new ScoreVector(a);
            } else return v0_;
        else if (v1_ != null) return v1_;
        else return null;
    }

    public void multiplyInto(Vector v0_, Vector v1_, Vector v00_) {
      ScoreVector v00 = (ScoreVector)v00_;
      ScoreVector v0 = (ScoreVector)v0_;
      ScoreVector v1 = (ScoreVector)v1_;
      // Results go into the target's own array and the loops run over its length, so the inputs
      // must be at least that long. A null input means the other one is copied.
      double[] a = (double[])v00.getValues();
      if (v0 != null) {
        if (v1 == null) {
          double[] b = v0.getValues();
          for (int i = 0; i < a.length; i++) a[i] = b[i];
          return;
        }
      }
      else
      {
        double[] b = v1.getValues();
        for (int i = 0; i < a.length; i++) a[i] = b[i];
        return;
      }
      double[] b0 = v0.getValues();
      double[] b1 = v1.getValues();
      for (int i = 0; i < a.length; i++) a[i] = b0[i] * b1[i];
    }

    @Override
    public void update(Vector v0_, Vector v1_) {
        ScoreVector v0 = (ScoreVector)v0_;
        ScoreVector v1 = (ScoreVector)v1_;
        double[] a = v0.getValues();
        double[] b = v1.getValues();
        for (int i=0; i<a.length; i++) a[i] *= b[i];
    }

}
