/*
 * Tunes a rotamer's chi angles with the Apache Commons Math Nelder-Mead simplex, minimising a
 * score from MutatingResidue. The constructor must run before minimize: it sets up the simplex
 * around the rotamer's own chi values and scores its first vertices. minimize then runs a fixed
 * number of iterations. Each evaluation goes through value, which passes the trial angles, the
 * unchanged start point and the rotamer to getSubRotamerScore.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import java.util.Comparator;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;

/**
 * Simple minimizer for use when optimizing rotamers of mutated residues.
 *
 */
final class RotamerMinimizer implements MultivariateFunction {
    private NelderMeadSimplex nms;
    private MutatingResidue mutatingResidue;
    private final double[] startPoint;
    private Rotamer rotamer;
    private int numberOfSteps;

    RotamerMinimizer(final Rotamer rotamer, MutatingResidue mutatingResidue) {
        // The number of dimensions follows the mutating residue's type, not the rotamer, and the
        // start point takes only that many leading chi values.
        final int dimension = RotamerUtils.getNumberOfChiAngles(mutatingResidue.getResidueType());
        final double[] startPoint = new double[dimension];
        if (dimension >= 1) {
            startPoint[0] = rotamer.getChi1();
        }
        if (dimension >= 2) {
            startPoint[1] = rotamer.getChi2();
        }
        if (dimension >= 3) {
            startPoint[2] = rotamer.getChi3();
        }
        if (dimension >= 4) {
            startPoint[3] = rotamer.getChi4();
        }
        this.startPoint = startPoint;
        this.mutatingResidue = mutatingResidue;
        this.rotamer = rotamer;
        nms = new NelderMeadSimplex(dimension);
        nms.build(startPoint);
        nms.evaluate(this, new PointValuePairComparator());
        // Iteration count grows with dimension: two chi angles give 40 iterations, four give 80.
        // There is no convergence test.
        numberOfSteps = 20 * startPoint.length;

    }

    void minimize() {
        for (int i = 0; i < numberOfSteps; i++) {
            nms.iterate(this, new PointValuePairComparator());
        }
    }

    double[] getBestResult() {
        // The comparator sorts by ascending score, so vertex 0 is the lowest-scoring point the
        // simplex currently holds.
        return nms.getPoint(0).getFirst();
    }

    double getBestScore() {
        return nms.getPoint(0).getValue();
    }

    @Override
    public double value(double[] point) {
        return this.mutatingResidue.getSubRotamerScore(point, startPoint, rotamer);
    }

    private static class PointValuePairComparator implements Comparator<PointValuePair> {
        @Override
        public int compare(PointValuePair p1, PointValuePair p2) {
            return Double.compare(p1.getValue(), p2.getValue());
        }
    }

    /**
     * Returns a clone so that callers cannot change the start point that value keeps passing to
     * the score.
     */
    double[] getStartPoint() {
        return startPoint.clone();
    }
}
