package com.zalvevio.structure.base.rotamerlibrary;

import java.util.Comparator;

import org.apache.commons.math3.analysis.MultivariateFunction;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.NelderMeadSimplex;

/**
 * Optimize a rotamer, i.e. find the torsional side-chain minimum.
 *
 * A non-gradient (derivative free) method is used: the simplex method of Nelder-Mead.
 */
final class RotamerOptimizer implements MultivariateFunction {

    private NelderMeadSimplex simplex;

    private AbstractMatchConsumer objective;
    private final double[] startPoint;

    private Rotamer rotamer;

    private int iterationCount;

    private static class PointValueComparator implements Comparator<PointValuePair> {

        @Override
        public int compare(PointValuePair e1, PointValuePair e2) {
            return Double.compare((Double) e1.getValue(), (Double) e2.getValue());
        }

    }

    RotamerOptimizer(final Rotamer r, final AbstractMatchConsumer objectiveFunction) {
        // The angle count comes from the objective's atoms, not the rotamer's residue type. Only
        // the first nAngles chi values seed the start point.
        final int nAngles = RotamerUtils.getSideChainAngleCount(objectiveFunction.getAtoms());
        final double[] startPoint = new double[nAngles];
        
        if (nAngles >= 1) {
            startPoint[0] = r.getChi1();
        }
        if (nAngles >= 2) {
            startPoint[1] = r.getChi2();
        }
        if (nAngles >= 3) {
            startPoint[2] = r.getChi3();
        }
        if (nAngles >= 4) {
            startPoint[3] = r.getChi4();
        }
        this.startPoint = startPoint;

        this.objective = objectiveFunction;
        this.rotamer = r;

        this.simplex = new NelderMeadSimplex(nAngles);
        this.simplex.build(startPoint);
        // Evaluating before iterating fills the vertex values. The comparator orders by ascending
        // value, so point 0 is the lowest found.
        simplex.evaluate(this, new PointValueComparator());

        // Fixed budget of 20 iterations per angle, with no convergence test; 3 angles give 60.
        this.iterationCount = startPoint.length * 20;
    }

    /**
     * Run the rotamer optimization
     */
    void optimize() {
        for (int i = 0; i < iterationCount; ++i) {
            simplex.iterate(this, new PointValueComparator());
        }

    }

    /**
     * Retrieve the optimum found by {@link #optimize() }.
     *
     * @return location of the energy minimum of the rotamer potential as an angle vector in the same order as the start point.
     */
    double[] getBestPoint() {
        return (this.simplex.getPoint(0).getFirst());
    }

    /**
     * Angles arrive in the start point's order, chi1 first.
     */
    public double value(final double[] angles) {
        return objective.evaluate(angles, startPoint, rotamer);
    }

    /**
     * 
     * @return a copy of the array containing the starting point for the optimization.
     */
    /*package*/ double[] getStartPoint(){
        return (double[])this.startPoint.clone();
    }

}
