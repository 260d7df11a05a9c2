/*
 * Builds one histogram for each input object and posts them all to the single output channel.
 * calculate dispatches each input by type. Experiment samples are read from the column chosen in
 * the parameters. Expression tracks are first converted into track-based samples. Graph tracks are
 * streamed chromosome by chromosome in two passes, the first finding the range and the second
 * filling the bins. Every path counts NaN and infinite values apart and bins only finite values
 * with a Sturges histogram. checkParametersAndInput rejects empty input, unsupported types, and
 * samples that lack the chosen normalized or transformed column.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.math.basicstats.Histogram;
import com.zalvevio.api.clc.math.basicstats.HistogramCalculatorTools;
import com.zalvevio.api.clc.math.basicstats.SingleHistogramPointsHolder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Algo for computing a histogram of sample data.
 */
@NonExclusive(minThreads  = 1, maxThreads = 1)
public class HistogramAlgo extends Algo implements PermissionController {

    /**
     * Class key returned by getClassKey; VERSION is what getVersion reports.
     */
    private static final String ID = "create_histogram";
    private static final double VERSION = 1.1;

    public static long algoVersionUID = 6810235L;


    /**
     * The input channel
     */
    public static final ChannelDescription<ClcObject> INPUT = new ChannelDescription<>(
            "Samples, graphs, and expression tracks",
            "Samples, graphs, and expression tracks",
            ClcObject.class,
            "input-create-histogram");
    /**
     * The output channel
     */
    public static final ChannelDescription<Histogram> OUTPUT = new ChannelDescription<>(
            "Histogram",
            "Histogram",
            Histogram.class,
            "created-create-histogram");


    /**
     * Registers one input and one output channel, built from the defaults of INPUT and OUTPUT,
     * which calculate later reads from and posts to.
     */
    public HistogramAlgo(ApplicationContext context) {
        super(context);

        // Add the in- and output channels
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return "Create Histogram";
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected HistogramParameters getInterpreter(AlgoParameters parameters) {
        return new HistogramParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        // The inputs are collected into a list so that the empty case can be detected before any
        // type checks.
        List<ClcObject> inputs = IteratorTools.getList(getInputObjectsIterator());

        if (inputs.size() == 0) {
            problems.put("We need at least one input.");
            return;
        }

        // Both flags start true and only experiment samples can clear them, so graph and
        // expression tracks never block a normalized or transformed choice.
        boolean allSamplesHaveNormalized = true;
        boolean allSamplesHaveTransformed = true;
        for (ClcObject input : inputs) {
            if (input instanceof ExperimentalSample es) {
                if (!es.getSampleColumnEnums().contains(SampleData.NORMALIZED.columnEnum)) {
                    allSamplesHaveNormalized = false;
                }

                if (!es.getSampleColumnEnums().contains(SampleData.TRANSFORMED.columnEnum)) {
                    allSamplesHaveTransformed = false;
                }
            } else if (input instanceof GraphTrack || input instanceof ExpressionTrack) {
                // continue
            } else {
                // A problem is added for each unsupported input, so two such inputs report the
                // same message twice.
                problems.put("Only accepts experiments, graphs, and expression tracks as input.");
            }
        }

        // The column check runs after the type loop; any choice other than NORMALIZED or
        // TRANSFORMED adds no column requirement here.
        HistogramParameters p = getInterpreter(getParameters());
        if (p.sampleData.get() == SampleData.NORMALIZED && !allSamplesHaveNormalized) {
            problems.put("All inputs must have normalized expression values.");
        }

        if (p.sampleData.get() == SampleData.TRANSFORMED && !allSamplesHaveTransformed) {
            problems.put("All inputs must have transformed expression values.");
        }
    }


    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        List<ClcObject> inputs = IteratorTools.getList(getInputObjectsIterator());
        List<Histogram> outputs = new ArrayList<>();

        Activity activity = getActivity();
        int i = 0;
        for (ClcObject input : inputs) {
            // The argument is the input index divided by the input count, for example 0.0, 0.25,
            // 0.5 and 0.75 for four inputs.
            Activity subAct = activity.getChildActivity((double)(i++)/inputs.size());

            // Any unsupported input throws before anything is posted, so a run either posts all
            // histograms or none.
            if (input instanceof ExperimentalSample) {
                handler.postStatus("Creating histogram from experiment sample", this);
                outputs.add(buildHistogram((ExperimentalSample) input, subAct));
            } else if (input instanceof GraphTrack) {
                handler.postStatus("Creating histogram from graph track", this);
                outputs.add(buildHistogram((GraphTrack) input, subAct));
            } else if (input instanceof ExpressionTrack) {
                handler.postStatus("Creating histogram from expression track", this);
                outputs.add(buildHistogram((ExpressionTrack) input, subAct));
            } else {
                throw new AlgoException("Invalid input");
            }
        }

        // Histograms go to the handler and to OUTPUT in input order, once every input has been
        // processed.
        handler.postOutputObjects(outputs, this);
        this.postToChannel(OUTPUT, outputs);
    }

    private ExperimentalSample convertExpressionTrackToSample(ExpressionTrack inputTrack) {
        // A fresh builder from the factory singleton is used for each conversion and is cleaned up
        // after the sample is created.
        TrackBasedExpressionSampleBuilder builder = ExperimentFactory.getInstance().createTrackBasedExpressionSampleBuilder();
        TrackBasedExpressionSample sample = builder.createFromTrack(inputTrack);
        // Don't forget to cleanup the builder.
        builder.cleanup();
        return sample;
    }

    private Histogram buildHistogram(ExpressionTrack inputTrack, Activity subAct) throws AlgoException {
        return buildHistogram(convertExpressionTrackToSample(inputTrack), subAct);
    }

    private Histogram buildHistogram(ExperimentalSample ea, Activity activity) throws AlgoException {
        // The column choice is read again from the current parameters on each call.
        SampleData dataToPlot = getInterpreter(getParameters()).sampleData.get();

        // Name and column are taken from the sample's current view rather than from the sample
        // object itself.
        ExperimentalSample eaView = ea.asSampleView(ea.getView());

        Histogram histogram = new Histogram("Histogram of values on " + eaView.getName());
        histogram.setName(eaView.getName() + " histogram");
        // The selected column is cast to DoubleColumn, and an empty column is rejected before any
        // counting.
        double [] xdata = ((DoubleColumn)eaView.getSampleColumn(dataToPlot.columnEnum)).toDoubleArray();
        if (xdata.length == 0) {
            throw new AlgoException("Data vector has length 0.");
        }

        int numberNaNValues = 0;
        int numberPosInfValues = 0;
        int numberNegInfValues = 0;

        // count NaN and infinite values
        Activity subAct = activity.getChildActivity(0.4);
        // The first pass only counts non-finite values and updates progress every 100 elements.
        // For example, {1, NaN, +Inf, 3} gives one NaN, one positive infinity and no negative
        // infinity.
        for (int j = 0; j < xdata.length; j++) {
            if (j%100==0)
                subAct.setProgress((double)j/xdata.length);
            double x = xdata[j];
            if (Double.isNaN(x)) {
                numberNaNValues++;
            } else if (Double.isInfinite(x)) {
                if (xdata[j] > 0) {
                    numberPosInfValues++;
                } else {
                    numberNegInfValues++;
                }
            }
        }
        subAct.setProgress(1.0);
        histogram.setNumberNanValues(numberNaNValues);
        histogram.setNumberPosInfValues(numberPosInfValues);
        histogram.setNumberNegInfValues(numberNegInfValues);

        // The finite array is sized from those counts, so the second pass fills it exactly; the
        // example above gives 4-1-0-1 = 2. Input holding only NaN or infinities fails here.
        double [] sortedGoodData = new double[xdata.length-numberNaNValues-numberNegInfValues-numberPosInfValues];
        if (sortedGoodData.length == 0) {
            throw new AlgoException("data contains no non NaN or +/- Inf values");
        }

        int index = 0;

        subAct = activity.getChildActivity(0.4);
        for (int j = 0; j < xdata.length; j++) {
            if (j%100==0)
                subAct.setProgress((double)j/xdata.length);
            double x = xdata[j];
            if (!Double.isNaN(x) && !Double.isInfinite(x)) {
                sortedGoodData[index++] = x;
            }
        }
        subAct.setProgress(1.0);
        // The finite values are sorted ascending before both the DataSeries and the Sturges
        // calculation receive them.
        Arrays.sort(sortedGoodData);

        activity.setProgress(0.9);

        // Every y entry stays zero except the last one, which holds the number of finite values.
        double[] ydata = new double[sortedGoodData.length];
        ydata[sortedGoodData.length-1] = sortedGoodData.length;
        String name = eaView.getName();
        DataSeries ds = new DataSeries(name, name, "Expression", sortedGoodData, ydata);
        ds.setXTitle("Values");
        ds.setYTitle("Counts");
        histogram.addData(ds);

        // Break points and bar counts come from a Sturges histogram over all finite values; both
        // outside counts are then set to 0.
        SingleHistogramPointsHolder shph = HistogramCalculatorTools.createSturgesHistogram(sortedGoodData);
        double [] breakPoints = shph.getBreakPoints();
        int [] barCounts = shph.getBarCounts();

        histogram.setBreaks(breakPoints);
        histogram.setBarCounts(barCounts);

        histogram.setNumberDataPointsBelowFirstBreakPoint(0);
        histogram.setNumberDataPointsAboveLastBreakPoint(0);


        // History records the plotted column, the total value count and the number of finite
        // values used, with counts formatted as integers by the default-locale NumberFormat.
        NumberFormat nf = NumberFormat.getIntegerInstance();

        HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(histogram, this);
        historyEntry.addParameterEntry("Plotted data", dataToPlot.longDisplayName);
        historyEntry.addParameterEntry("Number values in data in total", nf.format(xdata.length));
        historyEntry.addParameterEntry("Number values used to generate plot", nf.format(sortedGoodData.length));
        histogram.addHistory(historyEntry);

        activity.setProgress(1.0);
        return histogram;
    }

    /**
     * Track values are streamed twice rather than copied. The first pass finds the minimum, the
     * maximum and the number of positions, which configure a Sturges builder. The second pass
     * feeds each finite value to that builder and counts NaN and infinities.
     */
    private Histogram buildHistogram(GraphTrack graphTrack, Activity activity) throws InterruptedException {
        Activity subAct = activity.getChildActivity(0.45);
        // The extremes start at opposite ends of the double range. NaN fails both comparisons, so
        // it never changes them.
        double minValue = Double.MAX_VALUE;
        double maxValue = -Double.MAX_VALUE;

        long length = 0;
        // Genome length is only the progress denominator; length counts the positions actually
        // read across all chromosomes.
        long genomeLength = graphTrack.getGenome().getLength();

        //find range of values
        for (Chromosome chromosome : graphTrack.getGenome().getChromosomes()) {
            GraphTracklet tracklet = graphTrack.getTracklet(chromosome);
            DoubleSource values = tracklet.asDoubleSource();

            for (int pos=0; pos<values.length(); pos++) {
                double value = values.get(pos);
                length++;

                if (length % 1000 == 0) {
                    subAct.setProgress((double)length/genomeLength);
                }

                if (value < minValue) {
                    minValue = value;
                }

                if (value > maxValue) {
                    maxValue = value;
                }
            }
        }
        subAct.setProgress(1.0);
        // The builder receives the count of every position, including NaN and infinite ones, not
        // just the finite values.
        HistogramCalculatorTools.SturgesHistogramBuilder histogramBuilder = HistogramCalculatorTools.createSturgesHistogramBuilder(minValue, maxValue, length);

        subAct = activity.getChildActivity(0.45);
        int numberNaNValues = 0;
        int numberPosInfValues = 0;
        int numberNegInfValues = 0;

        length = 0;
        for (Chromosome chromosome : graphTrack.getGenome().getChromosomes()) {
            GraphTracklet tracklet = graphTrack.getTracklet(chromosome);
            DoubleSource values = tracklet.asDoubleSource();

            for (int pos=0; pos<values.length(); pos++) {
                // The post-increment tests the count before raising it, so progress and checkStop
                // run at positions 0, 1000, 2000 and so on. This loop is the method's only stop
                // check.
                if (length++ % 1000 == 0) {
                    subAct.setProgress((double) length / genomeLength);
                    subAct.checkStop();
                }

                double value = values.get(pos);
                if (Double.isNaN(value)) {
                    numberNaNValues++;
                } else if (Double.isInfinite(value)) {
                    if (value > 0) {
                        numberPosInfValues++;
                    } else {
                        numberNegInfValues++;
                    }
                } else {
                    histogramBuilder.addValue(value);
                }
            }
        }
        subAct.setProgress(1.0);

        Histogram histogram = new Histogram("Histogram of values on " + graphTrack.getName());
        // Name, data series, bins, counts and history are all set inside one no-undo block, which
        // closes before the method returns.
        histogram.startNoUndoBlock();
        histogram.setName(graphTrack.getName() + " histogram");

        // The series label comes from the track's "item name" property and falls back to Values.
        // The series itself has empty arrays, so only the bars carry the data.
        String valuesDescription = graphTrack.getTrackProperty("item name", String.class, "Values");
        histogram.addData(new DataSeries(graphTrack.getName(), valuesDescription, "Counts", new double[0], new double[0]));

        SingleHistogramPointsHolder shph = histogramBuilder.done();
        double [] breakPoints = shph.getBreakPoints();
        int [] barCounts = shph.getBarCounts();

        histogram.setBreaks(breakPoints);
        histogram.setBarCounts(barCounts);

        histogram.setNumberDataPointsBelowFirstBreakPoint(0);
        histogram.setNumberDataPointsAboveLastBreakPoint(0);

        histogram.setNumberNanValues(numberNaNValues);
        histogram.setNumberPosInfValues(numberPosInfValues);
        histogram.setNumberNegInfValues(numberNegInfValues);

        // Unlike the sample path, this history entry only names the algorithm and refers to the
        // track, with no parameter entries.
        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        historyEntry.addReferredObject(graphTrack);
        histogram.addHistory(historyEntry);

        histogram.endNoUndoBlock();

        activity.setProgress(1.0);

        return histogram;
    }

    /**
     * Denies every permission on controlled objects, while notify, warn and reserved permissions
     * are all empty.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object o) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object o) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * For example, this yields "Create Histogram is running."
     */
    public String getReason() {
        return getName() + " is running.";
    }

}
