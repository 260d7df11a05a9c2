/*
 * Minimizes a multivariate NumericalFunction from a start point with a quasi-Newton method. A
 * Hessian approximation B is kept across iterations. On each iteration, modelHessian rescales B by
 * typicalX, shifts its diagonal until it factors as positive definite, and returns the Cholesky
 * factor. choleskySolve turns that factor into a descent step. A backtracking line search then
 * cuts the step by quadratic, then cubic, interpolation until the decrease is large enough. B gets
 * a BFGS update unless it already predicts the gradient change. The maxAdd field is written by
 * choleskyDecomposition and read by modelHessian right after, so one instance carries this state
 * between calls.
 */
package com.zalvevio.api.clc.math.functions;

import com.zalvevio.api.base.math.matrix.Matrix;
import com.zalvevio.api.base.math.matrix.SimpleMatrix;

/**
 * A minimizer for NumericalFunction implementations.
 */
public class Minimizer {

    /**
     * Largest amount added to any pivot's square in the latest choleskyDecomposition call; reset
     * to 0 at its start.
     */
    private double maxAdd;
    private final int maxIter;

    public Minimizer() {
        // Defaults to 100 accepted steps.
        this(100);
    }

    public Minimizer(int maxIter) {
        this.maxIter = maxIter;
    }

    /**
     * Minimize the function.
     * @param f - the function to evaluate
     * @param start - where to start
     * @return a result vector that minimizes the function
     */

    public double[] minimize(NumericalFunction f, double[] start) {

        int n = f.getDimension();
        double fTypical = f.getTypicalEvaluation();
        double[] typicalX = f.getTypicalX();
        // Sufficient-decrease fraction for the Armijo test inside the line search.
        final double alpha = 1.0e-4;
        int divergence = 0;
        final double maxStep = 1.0e3;
        double minLambda = 0.1;
        final double machEps = MathTools.machineEpsilonDouble();
        // rParm bounds the relative gradient for convergence; aParm bounds relative step size and
        // sets the smallest allowed line-search factor.
        final double rParm = Math.pow(machEps, 1.0 / 3.0);
        final double aParm = Math.pow(machEps, 2.0 / 3.0);
        double f0;
        double gradientTolerance = 1.0e-3;

        // test if starting point is the minimum

        boolean smallGradient = true;
        double[] x0 = start.clone();
        double[] x1;
        double[] x2;
        double lambda1;
        double f1;
        double fTest;
        int iteration = 0;
        f0 = f.evaluate(x0);
        double[] gradient = MathTools.derivative(f, x0, f0);
        for (int indx = 0; indx < n; indx++) {
            // Relative gradient: |g_i|·max(|x_i|,typ_i)/max(|f|,fTyp). For g=0.01, x=2, typ=1,
            // f=5, fTyp=1 this gives 0.004. The start counts as optimal only if every component is
            // at most 1e-3·rParm.
            if (Math.abs(gradient[indx]) * Math.max(Math.abs(x0[indx]), typicalX[indx]) / Math.max(Math.abs(f0), fTypical)
                    > gradientTolerance * rParm) {
                smallGradient = false;
                break;

            }
        }
        if (smallGradient) {
            return x0;
        }

        double s0 = Math.max(Math.abs(f0), fTypical);
        // Initial B is diagonal s0/typ_i²; for f0=-8, fTyp=1, typ=2 the entry is 8/4=2.
        Matrix B = new SimpleMatrix(n, n);
        for (int i = 0; i < n; i++) {
            B.setEntry(i, i, s0 / (typicalX[i] * typicalX[i]));
        }
        double[] p;

        while (iteration < maxIter) {
            // Returns the lower Cholesky factor of a positive-definite version of B. It also
            // changes B in place, so any diagonal shift it adds remains in B afterwards.
            Matrix G = modelHessian(f, B);
            // Solves L·Lᵀ·p = gradient and negates the result, giving the Newton direction.
            p = choleskySolve(G, gradient);
            Matrix Zout = new SimpleMatrix(p, false);
            Matrix Zin = (Matrix) Zout.clone();
            for (int i = 0; i < n; i++) {
                Zin.setEntry(i, 0, Zin.getEntry(i, 0) / typicalX[i]);
            }
            // Step length is measured in typicalX units. Steps longer than maxStep are scaled down
            // to that length without changing direction.
            double stepLength = Zin.frobeniusNorm();
            if (stepLength > maxStep) {
                Zout.multiply(maxStep / stepLength);
                stepLength = maxStep;
            }
            // Directional derivative gradientᵀ·p, which is negative when p is a descent direction.
            // It serves both the Armijo test and the interpolation formulas.
            double slopeSanityTest = Zout.getTranspose().product(gradient).getEntry(0, 0);
            double maxPrelRel = 0.0;
            for (int i = 0; i < n; i++) {
                double tmp = Math.abs(Zout.getEntry(i, 0)) / Math.max(Math.abs(x0[i]), typicalX[i]);
                maxPrelRel = Math.max(maxPrelRel, tmp);
            }

            // Below this factor, the step changes no coordinate by more than about aParm relative
            // to its size, so the search stops at x0.
            double lambdaMin = aParm / maxPrelRel;
            double lambda = 1.0;
            lambda1 = 0.0;
            f1 = 0.0;
            
            // Runs until a step is accepted (break) or the method returns.
            while (true) {
                x1 = Zout.product(lambda).sum(x0).toArray();
                fTest = f.evaluate(x1);
                // Accepts when f dropped by at least alpha·lambda times the predicted linear
                // decrease.
                if (fTest <= f0 + alpha * lambda * slopeSanityTest) {
                    // line search succeeded
                    if (lambda == 1.0 && stepLength > 0.99 * maxStep) {
                        if (++divergence == 5) {
                            throw new IllegalArgumentException("Divergence");
                        }
                    } else {
                        divergence = 0;
                    }
                    x2 = x1;
                    double[] newGradient = MathTools.derivative(f, x2, fTest);
                    smallGradient = true;
                    for (int i = 0; i < n; i++) {
                        if (Math.abs(newGradient[i]) * Math.max(Math.abs(x2[i]), typicalX[i])
                                / Math.max(Math.abs(fTest), fTypical) > rParm) {
                            smallGradient = false;
                            break;
                        }
                    }
                    if (smallGradient) {
                        return x2;
                    }
                    boolean smallMove = true;
                    for (int i = 0; i < n; i++) {
                        double xTol = aParm;
                        // Stops when every coordinate moved less than aParm relative to
                        // max(|x_i|,typ_i).
                        if (Math.abs(x0[i] - x2[i]) / Math.max(Math.abs(x2[i]), typicalX[i]) > xTol) {
                            smallMove = false;
                            break;
                        }
                    }
                    if (smallMove) {
                        return x2;
                    }
                    Matrix y = new SimpleMatrix(newGradient, false);
                    y.subtract(gradient);
                    Matrix w = new SimpleMatrix(x2, false);
                    w.subtract(x0);
                    double step = w.frobeniusNorm();
                    double gradN = y.frobeniusNorm();
                    double ytw = w.getTranspose().product(y).getEntry(0, 0);
                    // The update runs only when yᵀw is positive and not negligible against
                    // |w|·|y|. Skipping it otherwise keeps B from losing positive definiteness.
                    if (ytw > 0 && ytw >= Math.sqrt(machEps) * step * gradN) {
                        boolean differencing = true;
                        // If B·w already matches y in every component, within sqrt(precision) of
                        // the gradient size, the change is put down to differencing noise and B is
                        // left alone.
                        double etaTest = Math.sqrt(f.getPrecision());
                        Matrix approxY = B.product(w);
                        for (int i = 0; i < n; i++) {
                            if (Math.abs(y.getEntry(i, 0) - approxY.getEntry(i, 0))
                                    >= etaTest * Math.max(Math.abs(gradient[i]), Math.abs(newGradient[i]))) {
                                differencing = false;
                            }
                        }
                        if (!differencing) {
                            // BFGS update of the Hessian approximation
                            double wtg = w.getTranspose().product(approxY).getEntry(0, 0);
                            B.subtract(approxY.product(approxY.getTranspose()).coefficient(wtg));
                            B.add(y.product(y.getTranspose()).coefficient(ytw));
                        }
                    }

                    // Only an accepted step advances the point, value, gradient and iteration
                    // count.
                    x0 = x2;
                    f0 = fTest;
                    gradient = newGradient;
                    iteration++;
                    break;
                } else {
                    // Gives up and returns the last accepted point once lambda falls below
                    // lambdaMin.
                    if (lambda < lambdaMin) {
                        return x0;
                    }
                    double lambdaNext;
                    if (lambda == 1.0) {
                        // Minimizer of the quadratic through f0, the slope and fTest at lambda=1.
                        // For slope -2, f0=0 and fTest=1 it gives 2/(2·3)=0.333.
                        lambdaNext = -slopeSanityTest / (2.0 * (fTest - f0 - slopeSanityTest));
                    } else {
                        // B1 and C are the cubic and quadratic coefficients of a cubic fitted
                        // through the last two trials. lambdaNext is the positive root of its
                        // derivative.
                        double B1 = ((fTest - f0 - lambda * slopeSanityTest) / (lambda * lambda)
                                - (f1 - f0 - lambda1 * slopeSanityTest) / (lambda1 * lambda1)) / (lambda - lambda1);
                        double C = (-lambda1 * (fTest - f0 - lambda * slopeSanityTest) / (lambda * lambda)
                                + lambda * (f1 - f0 - lambda1 * slopeSanityTest) / (lambda1 * lambda1)) / (lambda - lambda1);
                        double disc = C * C - 3 * B1 * slopeSanityTest;
                        // With no cubic term, the cubic reduces to a quadratic, whose minimizer is
                        // used instead.
                        if (B1 == 0) {
                            lambdaNext = -slopeSanityTest / (2 * C);
                        } else {
                            lambdaNext = (-C + Math.sqrt(disc)) / (3 * B1);
                        }
                        // Each new factor is capped at half the previous one and, below, kept at
                        // least a tenth of it.
                        if (lambdaNext > 0.5 * lambda) {
                            lambdaNext = 0.5 * lambda;
                        }
                    }
                    lambda1 = lambda;
                    f1 = fTest;
                    if (lambdaNext < minLambda * lambda) {
                        lambdaNext = minLambda * lambda;
                    }
                    lambda = lambdaNext;
                }
            }
        }
        // Reached after maxIter accepted steps; the last point is returned without any sign that
        // it has not converged.
        return x0;

    }

    /**
     * Forward substitution for L·p=b using only the lower triangle; each diagonal entry must be
     * nonzero.
     */
    private double[] lowerTriangularSolve(Matrix L, double[] b) {
        double[] p = new double[b.length];
        for (int i = 0; i < b.length; i++) {
            p[i] = b[i];
            for (int j = 0; j < i; j++) {
                p[i] -= L.getEntry(i, j) * p[j];
            }
            p[i] /= L.getEntry(i, i);
        }
        return p;
    }

    /**
     * Back substitution for Lᵀ·p=b; it reads L(j,i) rather than building the transpose.
     */
    private double[] lowerTriangularTransposeSolve(Matrix L, double[] b) {
        double[] p = new double[b.length];
        for (int i = b.length - 1; i >= 0; i--) {
            p[i] = b[i];
            for (int j = i + 1; j < b.length; j++) {
                p[i] -= L.getEntry(j, i) * p[j];
            }
            p[i] /= L.getEntry(i, i);
        }
        return p;
    }

    /**
     * Result is −(L·Lᵀ)⁻¹·b.
     */
    private double[] choleskySolve(Matrix L, double[] b) {
        double[] y = lowerTriangularSolve(L, b);
        double[] p = lowerTriangularTransposeSolve(L, y);
        for (int i = 0; i < p.length; i++) {
            p[i] = -p[i];
        }
        return p;
    }

    /**
     * Works on B scaled to B_ij·typ_i·typ_j, so the tolerances below act in typical-size units.
     */
    private Matrix modelHessian(NumericalFunction f, Matrix B) {
        int n = B.numRows();
        double[] typicalX = f.getTypicalX();
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                B.setEntry(i, j, B.getEntry(i, j) * typicalX[i] * typicalX[j]);
            }
        }

        double droptol = 0;
        final double sqrteps = Math.sqrt(MathTools.machineEpsilonDouble());
        double posmax = B.getEntry(0, 0);
        double negmax = B.getEntry(0, 0);
        for (int i = 1; i < n; i++) {
            negmax = Math.min(negmax, B.getEntry(i, i));
            posmax = Math.max(posmax, B.getEntry(i, i));
        }
        double maxdiag = Math.max(posmax, 0.0);
        // If the smallest diagonal is not clearly positive, droptol lifts it to
        // 2·sqrteps·(maxdiag−negmax).
        if (negmax <= sqrteps * maxdiag) {
            droptol = 2.0 * (maxdiag - negmax) * sqrteps - negmax;
            posmax = posmax + droptol;
        }
        double offmax = 0.0;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                offmax = Math.max(offmax, Math.abs(B.getEntry(i, j)));
            }
        }
        // If an off-diagonal entry exceeds the diagonal, the shift grows so that posmax covers
        // offmax.
        if (offmax * (1 + 2 * sqrteps) > posmax) {
            droptol = droptol + offmax - posmax + 2 * sqrteps * offmax;
            posmax = offmax * (1 + 2 * sqrteps);
        }

        // An all-zero matrix is shifted to the identity.
        if (posmax == 0) {
            posmax = droptol = 1;
        }

        if (droptol > 0) {
            for (int i = 0; i < n; i++) {
                B.setEntry(i, i, B.getEntry(i, i) + droptol);
            }
        }
        double minGersh = Math.sqrt(Math.max(posmax, offmax / (double) n));
        // This first factorization is used only for the maxAdd it records. B itself is only read.
        choleskyDecomposition(B, minGersh);
        // Gershgorin row bounds give posdef, a diagonal shift that makes B positive definite. The
        // applied shift is the smaller of that and maxAdd.
        if (maxAdd > 0) {
            double maxoffl = B.getEntry(0, 0);
            double minoffl = B.getEntry(0, 0);
            for (int i = 0; i < n; i++) {
                double offsum = 0.0;
                for (int j = 0; j < n; j++) {
                    if (j == i) {
                        continue;
                    }
                    offsum += Math.abs(B.getEntry(i, j));
                }
                maxoffl = Math.max(maxoffl, B.getEntry(i, i) + offsum);
                minoffl = Math.min(minoffl, B.getEntry(i, i) - offsum);
            }
            double posdef = Math.max((maxoffl - minoffl) * sqrteps - minoffl, 0.0);
            double tau = Math.min(maxAdd, posdef);
            for (int i = 0; i < n; i++) {
                B.setEntry(i, i, B.getEntry(i, i) + tau);
            }
        }

        // Zero tells choleskyDecomposition to derive its scale from the square root of the largest
        // |diagonal|. Pivots may still be raised here.
        Matrix L = choleskyDecomposition(B, 0.0);

        // Undoes the scaling, so B keeps the added diagonal shifts in its original units.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                B.setEntry(i, j, B.getEntry(i, j) / typicalX[i] / typicalX[j]);
            }
        }
        // Dividing row i of L by typ_i makes L·Lᵀ equal the unscaled B.
        for (int i = 0; i < n; i++) {
            for (int j = 0; j <= i; j++) {
                L.setEntry(i, j, L.getEntry(i, j) / typicalX[i]);
            }
        }
        return L;

    }

    /**
     * Modified Cholesky of a symmetric A, reading its upper triangle for off-diagonal entries. Any
     * pivot whose square does not exceed gerMin² is replaced by gerMin. For example, with a
     * reduced diagonal 0.5, maxAmj=2 and scaleDiag=1, the pivot becomes 2 and maxAdd is set to
     * 3.5.
     */
    public Matrix choleskyDecomposition(Matrix A, double scaleDiag) {
        int n = A.numRows();
        double gerMin;
        // Computed before the scaleDiag fallback, so it is 0 when scaleDiag is passed as 0.
        double minIncr = Math.pow(MathTools.machineEpsilonDouble(), 0.25) * scaleDiag;
        if (scaleDiag == 0.0) {
            double maxDiag = 0.0;
            for (int i = 0; i < n; i++) {
                maxDiag = Math.max(maxDiag, Math.abs(A.getEntry(i, i)));
            }
            scaleDiag = Math.sqrt(maxDiag);
        }
        final double tolerance = Math.sqrt(MathTools.machineEpsilonDouble());
        final double gerTolerance = tolerance * scaleDiag;
        maxAdd = 0.0;
        Matrix L = new SimpleMatrix(n, n);

        for (int j = 0; j < n; j++) {
            double sum = 0.0;
            for (int k = 0; k < j; k++) {
                sum += L.getEntry(j, k) * L.getEntry(j, k);
            }
            sum = A.getEntry(j, j) - sum;
            L.setEntry(j, j, sum);
            double maxAmj = 0.0;
            for (int i = j + 1; i < n; i++) {
                sum = 0.0;
                for (int k = 0; k < j; k++) {
                    sum += L.getEntry(i, k) * L.getEntry(j, k);
                }
                sum = A.getEntry(j, i) - sum;
                L.setEntry(i, j, sum);
                maxAmj = Math.max(Math.abs(L.getEntry(i, j)), maxAmj);
            }
            // gerMin ≥ maxAmj/scaleDiag keeps every entry below the pivot at most scaleDiag in
            // size.
            gerMin = Math.max(maxAmj / scaleDiag, minIncr);
            if (L.getEntry(j, j) > gerMin * gerMin) {
                L.setEntry(j, j, Math.sqrt(L.getEntry(j, j)));
            } else {
                gerMin = Math.max(gerMin, gerTolerance);
                maxAdd = Math.max(maxAdd, gerMin * gerMin - L.getEntry(j, j));
                L.setEntry(j, j, gerMin);
            }
            for (int i = j + 1; i < n; i++) {
                L.setEntry(i, j, L.getEntry(i, j) / L.getEntry(j, j));
            }
        }
        return L;
    }

    /**
     * Returns its argument unchanged.
     */
    private static IllegalArgumentException passThroughException(
            IllegalArgumentException e) {
        return e;
    }

}
