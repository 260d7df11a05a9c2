package com.zalvevio.progene.base.algo.modeltest;

public class ProbabilityDistributions {


    private static final double SQRT_PI = Math.sqrt(Math.PI);
    /**
     * Returns the p-value of the chi square function.
     * @param x a double : the value of D which want to test if can be rejected
     * @param n an integer : the degree of freedom
     * @return a double : limit the p-value between 10^(-8) and 1
     */
    public static double pValueChiSquare (double x, int n) {
        if (x<0.000000000001) {
            return 1.0;
        } else if (n<1 && x>=0.0){
            return 0.0;
        } else if (n==2) {
            return Math.exp(-x/2.0);
        } else {
            double res = 1.0-lowerIncompleteGammaFunction(n/2.0, x/2.0)/gammaFunction(n/2.0);
            if (res<0.000000000001)
                return 0.00000001;
            else if (res>0.999999999)
                return 1.0;
            else
                return res;
        }
    }

    private static double erf(double z) {
        // Polynomial approximation meant for z >= 0; callers pass sqrt(x).
        final double t = 1.0 / (1.0 + 0.3275911 * z);
        final double a[] = new double[] {
                0.254829592, -0.284496736, 1.421413741, -1.453152027, 1.061405429 };

        double coeff=1;
        double res = 0;
        for (int i = 0; i < a.length; ++i) {
            coeff *= t;
            res += a[i] * coeff;
        }
        return 1 - (res * Math.exp(-z * z));
    }

    /*
     * Returns the lower incomplete gamma function for integer and
     * half-integer s
     *
     * WARNING: the recursive nature of this function may cause problems for
     * large s and x
     */
    public static double lowerIncompleteGammaFunction(final double s, final double x) {
        // Only positive integer and half-integer s are handled. Each step lowers s by 1, stopping
        // at 1 or at the first value below 1, which is taken as 1/2. Recursion depth grows with s.
        if (Math.abs(s - 1.0) < 0.0000001) {
            return 1.0 - Math.exp(-x);
        } else if (s > 1) {
            return (s - 1.0) * lowerIncompleteGammaFunction(s - 1.0, x)
                    - (Math.pow(x, s - 1.0) * Math.exp(-x));
        } else {
            return SQRT_PI * erf(Math.sqrt(x)); // Valid for s = 1/2, the
            // only case reached for
            // half-integer s
        }
    }

    /*
     * Returns upper incomplete gamma function
     *
     */
    public static double upperIncompleteGammaFunction(final double s, final double x) {
        // Same integer and half-integer restriction on s as the two functions it calls.
        return gammaFunction(s) - lowerIncompleteGammaFunction(s, x);
    }

    /*
     * Returns the gamma function for integer and half-integer arguments.
     * Very closely related to lower incomplete gamma function.
     */
    public static double gammaFunction(final double s) {
        // For example, s = 2.5 gives 1.5 * 0.5 * sqrt(pi), about 1.329.
        if (Math.abs(s - 1.0) < 0.0000001) {
            return 1.0;
        } else if (s > 1.0) {
            return (s - 1.0) * gammaFunction(s - 1.0);
        } else {
            return SQRT_PI;
        }
    }
    
}
