package com.zalvevio.api.clc.algo.peakshape.dsp;

/**
 * Different running-window smoothing functions. Use window sizes with odd numbers for cleaner shifts (otherwise
 * the result is shifted by half a position).
 */
public final class DSPSmoothing {

    private DSPSmoothing() { /* no constructor here */ }

    /**
     * Running <b>min</b> of the input, uses <i>windowSize</i> points at a time, but owing to the method used, it
     * will give up border conditions at the ends of the input.
     *
     * @param x          the input data
     * @param windowSize the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @return           the smoothed data
     */
    public static final double[] smoothMin(double[] x, int windowSize) {
        int inpLen = x.length;
        double[] y = new double[inpLen];
        smoothMin(x, windowSize, y);
        return y;
    }

    /**
     * Running <b>min</b> of the input, uses <i>windowSize</i> points at a time, but owing to the method used, it
     * will give up border conditions at the ends of the input.
     *
     * @param x          the input data
     * @param windowSize the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @param y          receives the smoothed data; entries at the edges are left unchanged
     */
    public static final void smoothMin(double[] x, int windowSize, double[] y) {
        // Keeps the window minimum and how many window entries equal it; the window is rescanned
        // only when the last copy leaves. Requires x.length >= windowSize >= 1, otherwise this
        // scan or the first write indexes out of range. Steadily rising input forces a rescan on
        // every step, i.e. O(n * windowSize).
        double min = x[0];
        int nmin = 1;
        final int radius = windowSize/2;
        for (int j = 1; j < windowSize; ++j) {
            int c = Double.compare(x[j], min);
            if (c <= 0) {
                if (c == 0) ++nmin;
                else {
                    nmin = 1;
                    min = x[j];
                }
            }
        }
        // Output is written before x[i] joins, so it belongs to the window x[i-windowSize..i-1],
        // whose centre is i-radius-1 for odd sizes. With windowSize 5 and length 10 only
        // y[2]..y[7] are written; the ends keep their previous values, zeros from the allocating
        // overload.
        for (int i = windowSize; i < x.length; ++i) {
            y[i-radius-1] = min;
            if (x[i-windowSize] == min && --nmin == 0) {
                // the last occurrence of the min leaves the window: rescan the remaining points
                min = x[i-windowSize+1];
                nmin = 1;
                for (int j = i-windowSize+2; j < i; ++j) {
                    int c = Double.compare(x[j], min);
                    if (c <= 0) {
                        if (c == 0) ++nmin;
                        else {
                            nmin = 1;
                            min = x[j];
                        }
                    }
                }
            }
            int c = Double.compare(x[i], min);
            if (c <= 0) {
                if (c == 0) ++nmin;
                else {
                    nmin = 1;
                    min = x[i];
                }
            }
        }
        // The final window x[length-windowSize..length-1] gets no loop iteration of its own, so it
        // is stored here.
        y[x.length-radius-1] = min;
    }

    /**
     * Running <b>max</b> of the input, uses <i>windowSize</i> points at a time, but owing to the method used, it
     * will give up border conditions at the ends of the input.
     *
     * @param x          the input data
     * @param windowSize the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @return           the smoothed data
     */
    public static final double[] smoothMax(double[] x, int windowSize) {
        int inpLen = x.length;
        double[] y = new double[inpLen];
        smoothMax(x, windowSize, y);
        return y;
    }

    /**
     * Running <b>max</b> of the input, uses <i>windowSize</i> points at a time, but owing to the method used, it
     * will give up border conditions at the ends of the input.
     *
     * @param x          the input data
     * @param windowSize the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @param y          receives the smoothed data; entries at the edges are left unchanged
     */
    public static final void smoothMax(double[] x, int windowSize, double[] y) {
        // Same algorithm as smoothMin; negating both operands of Double.compare turns "smaller or
        // equal" into "larger or equal".
        double max = x[0];
        int nmax = 1;
        final int radius = windowSize/2;
        for (int j = 1; j < windowSize; ++j) {
            int c = Double.compare(-x[j], -max);
            if (c <= 0) {
                if (c == 0) ++nmax;
                else {
                    nmax = 1;
                    max = x[j];
                }
            }
        }
        for (int i = windowSize; i < x.length; ++i) {
            y[i-radius-1] = max;
            if (x[i-windowSize] == max && --nmax == 0) {
                // the last occurrence of the max leaves the window: rescan the remaining points
                max = x[i-windowSize+1];
                nmax = 1;
                for (int j = i-windowSize+2; j < i; ++j) {
                    int c = Double.compare(-x[j], -max);
                    if (c <= 0) {
                        if (c == 0) ++nmax;
                        else {
                            nmax = 1;
                            max = x[j];
                        }
                    }
                }
            }
            int c = Double.compare(-x[i], -max);
            if (c <= 0) {
                if (c == 0) ++nmax;
                else {
                    nmax = 1;
                    max = x[i];
                }
            }
        }
        y[x.length-radius-1] = max;
    }

    /**
     * Running mean of the input, a bucket of <i>windowSize</i> points at a time, but owing to the method used, this mean
     * will give up border conditions at the ends of the input. <code>NaN</code> inputs are ignored.
     *
     * @param x            the input data
     * @param windowSize   the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @return             the smoothed data
     */
    public static final double[] smoothMean(double[] x, int windowSize) {
        int inpLen = x.length;
        double[] y = new double[inpLen];
        smoothMean(x, windowSize, y);
        return y;
    }

    /**
     * Running mean of the input, a bucket of <i>windowSize</i> points at a time, but owing to the method used, this mean
     * will give up border conditions at the ends of the input. <code>NaN</code> inputs are ignored.
     *
     * @param x            the input data
     * @param windowSize   the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @param y            receives the smoothed data
     */
    public static final void smoothMean(double[] x, int windowSize, double[] y) {
        // NaNs add to neither sum nor n, so each output is the mean of the non-NaN values in its
        // window; a window holding only NaNs gives 0/0 = NaN. Requires x.length >= windowSize.
        double sum = 0;
        double n = 0;
        final int radius = windowSize/2;
        for (int i = 0; i <= radius; ++i) {
            if (!Double.isNaN(x[i])) {
                sum += x[i];
                n += 1;
            }
        }
        // Unlike min and max, every entry of y is written, with truncated windows near the ends:
        // with windowSize 5, y[0] averages x[0..2] and y[1] averages x[0..3].
        for (int i = radius+1; i < windowSize; ++i) {
            y[i-radius-1] = sum / n;
            if (!Double.isNaN(x[i])) {
                sum += x[i];
                n += 1;
            }
        }
        for (int i = windowSize; i < x.length; ++i) {
            y[i-radius-1] = sum / n;
            if (!Double.isNaN(x[i])) {
                sum += x[i];
                n += 1;
            }
            if (!Double.isNaN(x[i-windowSize])) {
                sum -= x[i-windowSize];
                n -= 1;
            }
        }
        // Drain phase drops the oldest points without adding new ones, so for odd windowSize
        // y[length-1] averages only the last radius+1 values.
        for (int i = x.length; i <= x.length+radius; ++i) {
            y[i-radius-1] = sum / n;
            if (!Double.isNaN(x[i-windowSize])) {
                sum -= x[i-windowSize];
                n -= 1;
            }
        }
    }

    /**
     * Running median of the input, a bucket of <i>windowSize</i> points at a time, but owing to the method used, this median
     * will give up border conditions at the ends of the input.
     *
     * @param x            the input data
     * @param windowSize   the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @return             the smoothed data
     */
    public static final double[] smoothMedian(double[] x, int windowSize) {
        int inpLen = x.length;
        double[] y = new double[inpLen];
        smoothMedian(x, windowSize, y);
        return y;
    }

    /**
     * Running median of the input, a bucket of <i>windowSize</i> points at a time, but owing to the method used, this median
     * will give up border conditions at the ends of the input.
     *
     * @param x            the input data
     * @param windowSize   the window size for smoothing, (no test for even or odd, use odd numbers for cleanest result...)
     * @param y            receives the smoothed data
     */
    public static final void smoothMedian(double[] x, int windowSize, double[] y) {
        // Requires x.length >= windowSize; the first radius points only fill the heap and produce
        // no output.
        AbstractRunningMedianHeap<Double> rmh = AbstractRunningMedianHeap.getRunningMedian(windowSize);
        final int radius = windowSize/2;
        for (int i = 0; i < radius; ++i) {
            rmh.addAndShift(x[i]);
        }
        for (int i = radius; i < windowSize; ++i) {
            // The result is read after x[i] is added, so it goes to position i-radius, not
            // i-radius-1 as in the other smoothers.
            y[i-radius] = rmh.addAndShift(x[i]).doubleValue();
        }
        for (int i = windowSize; i < x.length; ++i) {
            y[i-radius] = rmh.addAndShift(x[i]).doubleValue();
        }
        // After the input ends, skip() advances without a new value and peek() reads the result,
        // so every entry of y up to length-1 is written.
        for (int i = x.length; i < x.length+radius; ++i) {
            rmh.skip();
            y[i-radius] = rmh.peek().doubleValue();
        }
    }

}
