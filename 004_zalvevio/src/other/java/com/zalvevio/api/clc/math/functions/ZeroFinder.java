package com.zalvevio.api.clc.math.functions;

/**
 * Safeguarded Newton/secant search for a root of a one-dimensional function.
 */
public class ZeroFinder {

    /**
     * findZero attempts to locate the value of x where a NumericalFunction takes 
     * the value zero.
     * @param f The NumericalFunction to find a zero of 
     * @param x0 The initial start value
     * @return x where f(x)=0 or null if the search fails
     */
    public static double[] findZero(NumericalFunction f, double[] x0)
    {
        return findZero(f, x0, 100);
    }
    
    /**
     * 
     * @param f The NumericalFunction to find a zero of 
     * @param x0 The initial start value
     * @param maxIter The maximum number of iterations
     * @return x where f(x)=0 or null if the search fails
     */
    public static double[] findZero(NumericalFunction f, double[] x0, int maxIter)
    {
        // Defaults are a maxStep of 1000 typical units and 100 iterations.
        return findZero(f, x0, 1.0e3, maxIter);
    }
    
    /**
     * 
     * @param f The NumericalFunction to find a zero of 
     * @param x0 The initial start value
     * @param maxStep The maximum allowed step length
     * @return x where f(x)=0 or null if the search fails
     */
    public static double[] findZero(NumericalFunction f, double[] x0, double maxStep)
    {
        return findZero(f, x0, maxStep, 100);
    }

    /**
     * 
     * @param f The NumericalFunction to find a zero of 
     * @param x0 The initial start value
     * @param maxStep The maximum allowed step length
     * @param maxIter The maximum number of iterations
     * @return x where f(x)=0 or null if the search fails
     */

    public static double[] findZero(NumericalFunction f, double[] x0,
            double maxStep, int maxIter) {
        try {
            if (f.getDimension() != 1) {
                throw new IllegalArgumentException(   
                "zero finding only valid for one dimensional functions");
            }
        } catch (IllegalArgumentException e) {
             throw passThroughException(e);
        }
        double fTypical = f.getTypicalEvaluation();
        double[] typicalX = f.getTypicalX();
        double etaF = Math.sqrt(f.getPrecision());
        // Works on a copy, so the caller's x0 is left unchanged.
        double[] x = x0.clone();
        double xPrev = Double.NaN;
        double fPrev = Double.NaN;
        double etaX = Math.sqrt(MathTools.machineEpsilonDouble());
        double[] x1 = new double[1];
        double fx = f.evaluate(x);
        int divergence = 0;
        double gradient;
        for (int iter = 0; iter < maxIter; iter++) {
            try {
                // Accepts when |f| relative to fTypical is within sqrt(precision). For example, a
                // precision of 1e-12 allows 1e-6.
                if (Math.abs(fx) / fTypical <= etaF) {
                    return x;
                }
                // On the first pass xPrev is NaN, so this step test is false.
                if (Math.abs(x[0] - xPrev) / Math.max(typicalX[0], Math.abs(x[0])) < etaX
                        ) {
                    return x;
                }
                if (iter == 0) {
                    gradient = MathTools.derivative(f, 0, x, fx);
                } else {
                    // After the first step, the slope is the secant through the last two points.
                    gradient = (fPrev - fx) / (xPrev - x[0]);
                }
                double p = -fx / gradient;
                // Caps the step at maxStep typical units and keeps its sign. A zero gradient makes
                // p infinite, and this turns it into a full capped step.
                if (Math.abs(p) / typicalX[0] > maxStep) {
                    divergence++;
                    p = (p < 0) ? -1 : +1;
                    p = p * (maxStep * typicalX[0]);
                } else {
                    divergence = 0;
                }
                // Five consecutive capped steps count as divergence. Any halving below resets the
                // count.
                if (divergence == 5) {
                    return null;
                }
                x1[0] = x[0] + p;
                double f1 = f.evaluate(x1);
                int restart = 0;
                // Halves the step until |f| decreases. Fifty halvings shrink the step by 2^-50,
                // about 8.9e-16, before the search gives up.
                while (Math.abs(f1) >= Math.abs(fx)) {
                    p = p / 2.0;
                    x1[0] = x[0] + p;
                    f1 = f.evaluate(x1);
                    divergence = 0;
                    restart++;
                    if (restart == 50) {
                        throw new IllegalArgumentException(
                                "The search did not converge");
                    }
                }
                xPrev = x[0];
                fPrev = fx;
                x[0] = x1[0];
                fx = f1;
            } catch (IllegalArgumentException e) {
                // passThroughException returns its argument, so the same exception object is
                // rethrown.
                throw passThroughException(e);
            }
        }
        // maxIter was reached without meeting either stopping test.
        return null;
    }

    private static IllegalArgumentException passThroughException(
            IllegalArgumentException e) {
        return e;
    }
}
