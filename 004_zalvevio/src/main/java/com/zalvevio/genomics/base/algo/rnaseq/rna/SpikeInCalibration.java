package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Represents the calibration data used for one spike-in mix.
 * <ol>
 * <li>Concentrations and TPMs are plotted and fitted on a log<sub>2</sub> scale.</li>
 *
 * <li>Spike-in regions that contain at least 3 reads are used for linear regression.</li>
 *
 * <li>Points with non-finite log<sub>2</sub> TPM are removed.</li>
 *
 * <li>Spike-in regions with 1-2 reads are not used for the regression, but are added as data points
 * in the plot together with the regression points.</li>
 * </ol>
 */
final class SpikeInCalibration {
    private final SimpleRegression regression;
    private final String label;
    private final long spikeInMolecules;
    private final double ratio;
    private final double minConcentration;
    // records the computed chart of the plotted data points
    private DataSeries dataSeries;
    // records the points for the full data series (higher and lower spike-in concentrations)
    private List<LogPoint> points;


    /**
     * records and concentrations are matched by index, so concentrations needs an entry for every
     * record. Records with zero reads are left out entirely.
     */
    SpikeInCalibration(final int mixIndex, final List<ExpressionRecord> records, final List<Double> concentrations,
                       final long totalAlignments, long spikeInMolecules) {
        // high spikeins used for the regression
        final List<Double> reg_TPM_x = new ArrayList<>();
        final List<Double> reg_Concentration_y = new ArrayList<>();

        // low spikeins explicitly shown in the plot (so that the complete lab measurement is visible)
        final List<Double> low3Tpms = new ArrayList<>();
        final List<Double> low3Conc = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            final ExpressionRecord record = records.get(i);
            if (record.getReadCount() >= 3) {
                reg_TPM_x.add(record.getTpm());
                reg_Concentration_y.add(concentrations.get(i));
            } else if (record.getReadCount() >= 1) {
                low3Tpms.add(record.getTpm());
                low3Conc.add(concentrations.get(i));
            }

        }
        this.label = "Mix " + (mixIndex + 1);
        // Double division, so 2000 molecules over 100000 alignments gives 0.02. Zero alignments
        // give Infinity or NaN rather than an exception.
        this.ratio = (double) spikeInMolecules / (double) totalAlignments;
        this.spikeInMolecules = spikeInMolecules;

        final List<LogPoint> regPoints = pairPoints(reg_Concentration_y, reg_TPM_x);
        // Sorted so the first point holds the smallest concentration for minConcentration.
        Collections.sort(regPoints);
        final List<LogPoint> low3Points = pairPoints(low3Conc, low3Tpms);

        // smallest concentration of the regression points, before the log2 conversion
        this.minConcentration = regPoints.isEmpty() ? 0 : regPoints.get(0).getConcentration();

        // Non-finite TPMs are dropped only after minConcentration is taken, so the minimum can
        // come from a point missing from the fit.
        final List<LogPoint> logRegPoints = toLog2Points(regPoints);

        // for the regression fit, use the high-level spikeins
        this.regression = fitRegression(logRegPoints);

        // the plot shows all points sorted by concentration
        this.points = CreateList.asConcatenationOf(logRegPoints,toLog2Points(low3Points));
        // Sorted again after concatenation. getRegressionSeries relies on the first and last
        // points bounding the concentration range.
        Collections.sort(this.points);

        final Pair<List<Double>, List<Double>> pointLists = splitPoints(points);
        this.dataSeries = toDataSeries(label, "Log\u2082 Concentration (attomoles/\u03bcL)",
                "Log\u2082 TPM", pointLists.left(), pointLists.right());
    }

    private List<LogPoint> toLog2Points(List<LogPoint> logPoints) {
        return removeNonFinite(logPoints.stream().sorted().map(point ->point.toLog2() ).collect(Collectors.toList()));
    }

    /**
     * Pairs by position, so conc must be at least as long as tpms.
     */
    private List<LogPoint> pairPoints(List<Double> conc, List<Double> tpms){
        List<LogPoint> pairs = new ArrayList<>(tpms.size());
        for(int i=0; i<tpms.size(); i++){
            pairs.add(new LogPoint(conc.get(i), tpms.get(i)));
        }
        return pairs;
    }

    int pointCount() {
        return points.size();
    }

    private Pair<List<Double>,List<Double>> splitPoints(List<LogPoint> points) {
        ArrayList<Double> c = new ArrayList<>();
        ArrayList<Double> t = new ArrayList<>();

        points.stream().forEach(p -> {
            c.add(p.getConcentration());
            t.add(p.getTpm());
        });
        return Pair.of(c,t);
    }

    /**
     * LogPoint has no equals override, so remove matches by identity and deletes exactly the
     * checked point. Only the TPM is checked, never the concentration.
     */
    private List<LogPoint> removeNonFinite(List<LogPoint> point){
        List<LogPoint> finites = new ArrayList<>(point);
        for(LogPoint p: point){
            if (!Double.isFinite(p.tpm)){
                finites.remove(p);
            }
        }
        return finites;
    }

    private SimpleRegression fitRegression(List<LogPoint> pairs) {
        SimpleRegression regression = new SimpleRegression();

        for(LogPoint p: pairs) {
            regression.addData(p.concentration, p.tpm);
        }
        return regression;
    }

    long getSpikeInMolecules() {
        return spikeInMolecules;
    }

    double getRatio() {
        return ratio;
    }

    DataSeries getDataSeries() {
        return dataSeries;
    }

    /**
     * Unlike getRSquared this is unguarded, and SimpleRegression gives NaN when fewer than two
     * points were fitted.
     */
    Double getR() {
        return regression.getR();
    }

    double getRSquared() {
        // SimpleRegression gives NaN for R² with fewer than two points, so 0 is reported instead.
        return (points.isEmpty() || regression.getN() < 2) ? 0 : regression.getRSquare();
    }

    double getMinConcentration() {
        return minConcentration;
    }

    DataSeries getRegressionSeries() {

        if (points.isEmpty() || regression.getN() < 2) {

            return new DataSeries(label + "(empty)", "Log\u2082 Concentration (attomoles/\u03bcL)", "Log\u2082 TPM", new double[]{}, new double[]{});

        } else {

            final double step = 0.25;
            final double first = points.get(0).getConcentration() - step;
            final double last = points.get(points.size()-1).getConcentration()  + step; // assuming sorted
            // Plotted points from 2.0 to 6.0 give first 1.75, last 6.25, range 5.5 and n 22, so x
            // runs from 1.75 to 7.0 in 0.25 steps.
            final double range = last - first + 1;
            final long n = (long) Math.ceil(range * (1 / step));
            final double[] x = DoubleStream.iterate(first, d -> d + step).limit(n).toArray();

            // for each x (i.e. concentration) in the sequence, get the y (i.e. TPM) value
            final double[] y = Arrays.stream(x).map(t -> regression.predict(t)).toArray();
            return new DataSeries(label + " regression", "Log\u2082 Concentration (attomoles/\u03bcL)", "Log\u2082 TPM", x, y);
        }
    }

    private DataSeries toDataSeries(final String label, final String xLabel, final String yLabel, final List<Double> x, final List<Double> y) {

        final double[] xValues = x.stream().mapToDouble(d -> d).toArray();
        final double[] yValues = y.stream().mapToDouble(d -> d).toArray();

        return new DataSeries(label, xLabel, yLabel, xValues, yValues);
    }

    private final class LogPoint implements Comparable<LogPoint> {
        private final Double concentration;
        private final Double tpm;

        public LogPoint(Double concentration, Double tpm) {
            this.concentration = concentration;
            this.tpm = tpm;
        }

        public Double getConcentration() {
            return concentration;
        }

        public Double getTpm() {
            return tpm;
        }


        public final LogPoint toLog2(){
            return new LogPoint(NumericTools.log2(concentration), NumericTools.log2(tpm));
        }

        /**
         * Orders by concentration only, so points with equal concentration compare equal whatever
         * their TPM.
         */
        @Override
        public int compareTo(LogPoint o) {
            return this.concentration.compareTo(o.concentration);
        }
    }
}
