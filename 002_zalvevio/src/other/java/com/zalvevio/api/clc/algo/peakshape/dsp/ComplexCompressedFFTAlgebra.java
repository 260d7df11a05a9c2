package com.zalvevio.api.clc.algo.peakshape.dsp;

import java.util.Arrays;

public final class ComplexCompressedFFTAlgebra {

  /**
   * ret = v ⊗ w
   *
   * @param v  First vector
   * @param w  Second vector
   * @param ret Result vector
   */
  public static void mul(final double[] v, final double[] w, final double[] ret) {
    if (v.length != w.length) {
      throw new IllegalArgumentException("Input vectors should be of the same size");
    }
    if (v.length != ret.length) {
      throw new IllegalArgumentException("Input vectors should be of the same size");
    }
    final int len = v.length;
    // For even length, indices 0 and 1 hold two real-only values and are multiplied as plain
    // reals. The rest are pairs.
    if ((len & 1) == 0) {
      ret[0] = v[0] * w[0];
      ret[1] = v[1] * w[1];
      for (int pos = 2; pos < len; pos += 2) {
        ComplexAlgebra.mul(v, pos, w, pos, ret, pos);
      }
    } else {
      // For odd length, index 0 is real and the last pair is split between len-1 and 1. It is
      // gathered into tmp so it is combined like the others. For len 7, the loop handles pairs 2-3
      // and 4-5, and tmp handles (6, 1).
      final double[] tmp = {v[len - 1], v[1], w[len - 1], w[1]};
      ComplexAlgebra.mul(tmp, 0, tmp, 2, tmp, 0);
      for (int pos = 1; pos < len / 2; pos++) {
        ComplexAlgebra.mul(v, 2 * pos, w, 2 * pos, ret, 2 * pos);
      }
      ret[0] = v[0] * w[0];
      ret[1] = tmp[1];
      ret[len - 1] = tmp[0];
    }
  }

  /**
   * Performs point-wise division of v and w and stores in ret: ret = v ./ w
   *
   * @param v   First vector
   * @param w   Second vector
   * @param ret Result vector
   */
  public static void div(final double[] v, final double[] w, final double[] ret) {
    if (v.length != w.length) {
      throw new IllegalArgumentException("Input vectors should be of the same size");
    }
    if (v.length != ret.length) {
      throw new IllegalArgumentException("Input vectors should be of the same size");
    }
    final int len = v.length;
    if ((len & 1) == 0) {
      ret[0] = v[0] / w[0];
      ret[1] = v[1] / w[1];
      for (int pos = 2; pos < len; pos += 2) {
        ComplexAlgebra.div(v, pos, w, pos, ret, pos);
      }
    } else {
      // Same odd-length packing as in mul.
      final double[] tmp = {v[len - 1], v[1], w[len - 1], w[1]};
      ComplexAlgebra.div(tmp, 0, tmp, 2, tmp, 0);
      for (int pos = 1; pos < len / 2; pos++) {
        ComplexAlgebra.div(v, 2 * pos, w, 2 * pos, ret, 2 * pos);
      }
      ret[0] = v[0] / w[0];
      ret[1] = tmp[1];
      ret[len - 1] = tmp[0];
    }
  }

  /**
   * Copies the second half of an FFT results and inverts the conjugates.
   *
   * @param data conjugate-squeezed FFT response with values packed as numPairs of complex numbers
   */
  public static final double[] toCompleteFFT(double... data) {
    // Expects the even-length packing: data of length m gives m interleaved complex bins in 2m
    // doubles.
    final double[] outData = Arrays.copyOf(data, 2 * data.length);
    // Move the value packed at index 1 to the middle of the full spectrum
    outData[data.length] = outData[1];
    // The first bin is real-only. For m 4, data[1] becomes the real part of bin 2 at index 4.
    outData[1] = 0;
    for (int i = 1; i < outData.length / 2; i++) {
      // Ensure conjugate symmetry
      outData[outData.length - 2 * i] = outData[2 * i];
      outData[outData.length - 2 * i + 1] = -outData[2 * i + 1];
    }
    return outData;
  }

}
