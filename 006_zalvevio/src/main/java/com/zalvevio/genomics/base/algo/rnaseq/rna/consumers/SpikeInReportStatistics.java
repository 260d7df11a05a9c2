package com.zalvevio.genomics.base.algo.rnaseq.rna.consumers;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.genomics.base.algo.rnaseq.rna.SpikeInMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.DoubleStream;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Statistics related to a single mix in the spike-in experiment.
 *
 */
final class SpikeInReportStatistics {

    private static final String X_TITLE = "Log\u2082 Concentration (attomoles/\u03bcL)";
    private static final String Y_TITLE = "Log\u2082 TPM";
    /**
     * Counts at or above this cutoff feed the regression and the lower limit of detection. Counts
     * from DETECTED_CUTOFF up to this cutoff are only plotted, and counts below DETECTED_CUTOFF
     * are dropped.
     */
    private static final int COUNT_CUTOFF = 3;
    private static final int DETECTED_CUTOFF = 1;
    private final SimpleRegression logRegression;//Regression of the logTransformed points
    private final String name;//Name of the mix
    private final long readsMappedToSpikeIn;//Number of reads that was mapped to spike in's (in the custom database)
    private final double fractionOfReadsMapped;//Number of reads mapped to spike-in 's over the total amount of reads that was mapped.
    private final double lowerLimitOfDetection;
    private DataSeries allPointsDataSeries;//Dataseries of the original data points
    private List<Point> allPoints;

    /**
     * Creates a new set of statistics based on the raw data from a specific mix.
     *
     * @param mixId         - number of the mix
     * @param mappings      - {@code List<SpikeInMapping>} list of the mappings associated with the mix
     * @param concentrations - concentrations of the spike-ins, in the same order as the mappings
     * @param totalMatches  - Number of matches that was mapped to the provided database
     * @param spikeInMatches - the number of matches that were mapped to the spike ins
     */
    SpikeInReportStatistics(int mixId, List<SpikeInMapping> mappings, List<Double> concentrations, long totalMatches, long spikeInMatches) {
        List<Double> mappedTpms = new ArrayList<>();
        List<Double> mappedConcentrations = new ArrayList<>();
        List<Double> unmappedTpms = new ArrayList<>();
        List<Double> unmappedConcentrations = new ArrayList<>();

        for (int i = 0; i < mappings.size(); i++) {
            SpikeInMapping m = mappings.get(i);
            // The concentration is taken at the same index as the mapping, so concentrations must
            // be at least as long as mappings.
            if (m.getCounts().intValue() >= COUNT_CUTOFF) {
                mappedTpms.add(m.getTpm());
                mappedConcentrations.add(concentrations.get(i));
            } else if (m.getCounts().intValue() >= DETECTED_CUTOFF) {
                unmappedTpms.add(m.getTpm());
                unmappedConcentrations.add(concentrations.get(i));
            }
        }

        this.name = "Mix " + (mixId + 1);
        // A zero totalMatches gives NaN (when spikeInMatches is also zero) or Infinity, not an
        // exception.
        this.fractionOfReadsMapped = (double) spikeInMatches / (double) totalMatches;
        this.readsMappedToSpikeIn = spikeInMatches;

        List<Point> points = createPointsFromLists(mappedConcentrations, mappedTpms);
        java.util.Collections.sort(points);

        // This is the smallest raw concentration, not log2, among spike-ins with at least
        // COUNT_CUTOFF counts. It is 0 when none qualify.
        this.lowerLimitOfDetection = points.isEmpty() ? 0 : points.get(0).getX();

        List<Point> logPoints = prepareLogListOfPoints(points);
        this.logRegression = createRegressionFromPoints(logPoints);

        List<Point> unmappedLogPoints = prepareLogListOfPoints(createPointsFromLists(unmappedConcentrations, unmappedTpms));
        // The two lists are each sorted, but their concatenation is not, so it is sorted again.
        // Index 0 and the last index must hold the smallest and largest x for
        // regressionAsDataSeries.
        this.allPoints = CreateList.asConcatenationOf(logPoints, unmappedLogPoints);
        java.util.Collections.sort(allPoints);

        Pair<List<Double>, List<Double>> pointsAsList = getPointsAsLists(allPoints);
        allPointsDataSeries = createDataSeries(name, X_TITLE, Y_TITLE, pointsAsList.left(), pointsAsList.right());
    }

    private List<Point> prepareLogListOfPoints(List<Point> points) {
        return removeInvalidValues(

                points.stream()
                        .sorted()
                        .map(point -> point.toLogPoint())
                        .collect(Collectors.toList())
        );
    }

    private List<Point> createPointsFromLists(List<Double> xs, List<Double> ys) {
        List<Point> points = new ArrayList<>(ys.size());
        for (int i = 0; i < ys.size(); i++) {
            points.add(new Point(xs.get(i), ys.get(i)));

        }
        return points;
    }

    int getNumberOfPoints() {
        return allPoints.size();
    }

    private Pair<List<Double>, List<Double>> getPointsAsLists(List<Point> points) {
        List<Double> xs = new ArrayList<>();
        List<Double> ys = new ArrayList<>();
        points.stream().forEach((point) -> {
            xs.add(point.getX());
            ys.add(point.getY());

        });
        return Pair.of(xs, ys);
    }

    //Some of the detected TPM's can be INF or NaN. This method should be called before creating a regression or translating the List<Point> to a data series.
    private List<Point> removeInvalidValues(List<Point> points) {
        List<Point> filteredPoints = new ArrayList<>(points);
        for (Point p : points) {
            // Only y is checked, so a non-finite x stays in the list. remove matches this same
            // instance, because Point does not override equals.
            if (!Double.isFinite(p.y)) {
                filteredPoints.remove(p);
            }
        }
        return filteredPoints;
    }

    private SimpleRegression createRegressionFromPoints(List<Point> points) {
        SimpleRegression regression = new SimpleRegression();
        for (Point p : points) {
            regression.addData(p.x, p.y);
        }
        return regression;
    }

    long getReadsMappedToSpikeIn() {
        return this.readsMappedToSpikeIn;
    }

    double getFractionOfReadsMappedToSpikeIn() {
        return fractionOfReadsMapped;
    }

    DataSeries getLogDataSeries() {
        return this.allPointsDataSeries;
    }

    Double getPearsonCorrelation() {
        return logRegression.getR();
    }

    /**
     * Coefficient of determination of the log regression.
     *
     * @return {@code double} r squared, or 0 if there are fewer than two regression points
     */
    double getCoefficientOfCorrelation() {
        // Both the emptiness check and the regression count are needed, because unmapped points
        // can exist with no regression points.
        if (this.allPoints.isEmpty() || logRegression.getN() < 2) {
            return 0;
        }
        return logRegression.getRSquare();
    }

    double getLowerLimitOfDetection() {
        return this.lowerLimitOfDetection;
    }

    /**
     * Transforms the mixes regression to a {@code DataSeries}
     *
     * @return {@code DataSeries}
     */
    DataSeries regressionAsDataSeries() {
        if (this.allPoints.isEmpty() || logRegression.getN() < 2) {
            return new DataSeries(name + "(empty)", X_TITLE, Y_TITLE, new double[0], new double[0]);
        }

        final double increments = 0.25;
        double regressionMin = allPoints.get(0).getX() - increments;
        double regressionMax = allPoints.get(allPoints.size() - 1).getX() + increments;

        // For example, xs from 1 to 5 give a range of 0.75 to 5.25. That is (4.5 + 1) * 4 = 22
        // points, from 0.75 up to 6.0, so the line runs about one unit past the last point.
        long numberOfPoints = (long) Math.ceil((regressionMax - regressionMin + 1) * (1 / increments));

        double[] regXs = DoubleStream.iterate(regressionMin, (n) -> n + increments).limit(numberOfPoints).toArray();

        double[] regYs = Arrays.stream(regXs).map((i) -> logRegression.predict(i)).toArray();
        DataSeries regressionSeries = new DataSeries(this.name + " regression", X_TITLE, Y_TITLE, regXs, regYs);

        return regressionSeries;

    }

    private DataSeries createDataSeries(String name, String xTitle, String yTitle, List<Double> xs, List<Double> ys) {
        double[] xArray = xs.stream().mapToDouble(d -> d).toArray();
        double[] yArray = ys.stream().mapToDouble(d -> d).toArray();
        return new DataSeries(name, xTitle, yTitle, xArray, yArray);
    }

    /**
     * Points order by x only, so two points with equal x compare as 0 whatever their y. A null x
     * throws on compare.
     */
    private final class Point implements Comparable<Point> {

        private final Double x;
        private final Double y;

        public Point(Double x, Double y) {
            this.x = x;
            this.y = y;
        }

        public Double getX() {
            return x;
        }

        public Double getY() {
            return y;
        }


        public final Point toLogPoint() {
            return new Point(NumericTools.log2(x), NumericTools.log2(y));

        }


        @Override//We sort by the x coordinate
        public int compareTo(Point o) {

            return x.compareTo(o.x);
        }

    }
}
