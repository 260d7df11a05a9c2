/*
 * Minimises a RotamerScorer energy over a residue's chi angles using the commons-math Nelder–Mead
 * simplex. The constructor takes the first n chi angles of the rotamer as the start, where n
 * depends on the residue type, then builds and evaluates the simplex. optimize() runs a fixed
 * number of iterations, and getBestAngles reads the best vertex.
 */
package com.zalvevio.structure.base.rotamerlibrary;

import java.util.Comparator;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;

final class RotamerOptimizer implements MultivariateFunction {

    private NelderMeadSimplex simplex;
    private RotamerScorer potential;
    private final double[] startAngles;
    private Rotamer rotamer;
    private int iterations;

    RotamerOptimizer(Rotamer rotamer, RotamerScorer potential) {
        // countChiAngles throws for CUSTOM, so no optimizer can be built for that type.
        int nParameters = RotamerUtils.countChiAngles(potential.getResidueType());
        this.startAngles = new double[nParameters];
        if (nParameters >= 1) {
            startAngles[0] = rotamer.getChi1();
        }
        if (nParameters >= 2) {
            startAngles[1] = rotamer.getChi2();
        }
        if (nParameters >= 3) {
            startAngles[2] = rotamer.getChi3();
        }
        if (nParameters >= 4) {
            startAngles[3] = rotamer.getChi4();
        }
        this.potential = potential;
        this.rotamer = rotamer;
        simplex = new NelderMeadSimplex(nParameters);
        simplex.build(startAngles);
        simplex.evaluate(this, new ValueComparator());
        // The budget is 20 iterations per angle; for example, 4 chi angles give 80 iterate calls.
        this.iterations = 20 * startAngles.length;
    }

    void optimize() {
        for (int i = 0; i < iterations; i++) {
            simplex.iterate(this, new ValueComparator());
        }
    }

    double[] getBestAngles() {
        // The simplex sorts its vertices with the comparator, so vertex 0 holds the lowest energy
        // found.
        PointValuePair pointValuePair = simplex.getPoint(0);
        return pointValuePair.getFirst();
    }

    @Override
    public double value(double[] doubles) {
        // The start angles are passed along, so the scorer can relate each candidate to the
        // starting conformation.
        return potential.evaluateEnergy(doubles, startAngles, rotamer);
    }

    /**
     * Ascending order by value makes the simplex minimise the energy.
     */
    private static class ValueComparator implements Comparator<PointValuePair> {
        @Override
        public int compare(PointValuePair o1, PointValuePair o2) {
            return Double.compare(o1.getValue(), o2.getValue());
        }
    }

    double[] getStartAngles() {
        // Returns a clone, so callers cannot alter the array the scorer receives.
        return startAngles.clone();
    }
}
