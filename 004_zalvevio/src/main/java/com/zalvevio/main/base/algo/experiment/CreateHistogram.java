/*
 * Builds one histogram for each input object, which may be an experimental sample, a graph track
 * or an expression track. Expression tracks are first turned into samples, so they follow the
 * sample path. That path reads the selected column, counts NaN and infinite values, then sorts the
 * finite values and bins them with Sturges' rule. Graph tracks are read twice per chromosome: once
 * to find the value range and once to fill a Sturges builder. Histograms are collected in input
 * order and handed out only after every input has succeeded.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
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
import java.util.Set;

/**
 * Creates a histogram of the data.
 * Uses {@link com.zalvevio.api.clc.math.basicstats.SingleHistogramPointsHolder}
 */
@NonExclusive(minThreads=1, maxThreads=1)
public class CreateHistogram extends Algo {

    public static long serialVersionUID = 6810235L;


    /**
     * The channel is typed to any ClcObject, so the sample and track restriction is enforced by
     * checkParametersAndInput and calculate, not by the channel class.
     */
    public static final ChannelDescription<ClcObject> INPUT_CHANNEL = new ChannelDescription<ClcObject>("Samples, graphs, and expression tracks",
                                                                                                     "Samples, graphs, and expression tracks",
                                                                                                     ClcObject.class,
                                                                                                     "input-create-histogram");

    /**
     * Receives the whole list of histograms, one per input, in a single post at the end of
     * calculate.
     */
    public static final ChannelDescription<Histogram> OUTPUT_CHANNEL = new ChannelDescription<Histogram>("Histogram",
                                                                                                         "Histogram",
                                                                                                         Histogram.class,
                                                                                                         "created-create-histogram");



    /**
     * Registers exactly one default input channel and one default output channel, built from the
     * static descriptions above.
     */
    public CreateHistogram(ApplicationContext context) {
        super(context);

        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() { return "Create Histogram"; }

    @Override
    public String getClassKey() { return "create_histogram"; }

    @Override
    public double getVersion() { return 1.1; }

    /**
     * Wrap the parameters in the parameter type for the algorithm.
     * @param algoParameters the parameters to wrap
     * @return the parameters
     */
    protected HistogramParameters toHistogramParameters(AlgoParameters algoParameters) {
        // The only place parameters are wrapped; the input check, the sample histogram and
        // getInterpreter all go through it, so an override changes all three together.
        return new HistogramParameters(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> check) {

        List<ClcObject> input = IteratorTools.getList(getInputObjectsIterator());
        if (input.size() == 0) {
            check.put("We need at least one input.");
            return;
        }

        // Both flags start true and only ExperimentalSample inputs can clear them, so input made
        // only of tracks never triggers the column messages below.
        boolean allNormalized = true;
        boolean allTransformed = true;

        for (ClcObject inputObject : input) {
            if (inputObject instanceof ExperimentalSample) {
                ExperimentalSample sample = (ExperimentalSample)inputObject;
                if (!sample.getSampleColumnEnums().contains(SampleData.NORMALIZED.columnEnum)) {
                    allNormalized = false;
                }

                if (!sample.getSampleColumnEnums().contains(SampleData.TRANSFORMED.columnEnum)) {
                    allTransformed = false;
                }
            }
            else if (inputObject instanceof GraphTrack) {
            }
            else if (inputObject instanceof ExpressionTrack) {
            }
            else {
                // One message per unsupported object; continue keeps scanning so every bad input
                // is reported.
                check.put("Only accepts experiments, graphs, and expression tracks as input.");
                continue;
            }
        }

        // Parameters are read after the loop, and the selected column is compared against the
        // flags gathered over all samples.
        HistogramParameters parameters = toHistogramParameters(getParameters());

        // Example: two samples, one without a normalized column, with NORMALIZED selected;
        // allNormalized is false and this message is added.
        if (parameters.sampleData.get() == SampleData.NORMALIZED && !allNormalized) {
            check.put("All inputs must have normalized expression values.");
        }

        if (parameters.sampleData.get() == SampleData.TRANSFORMED && !allTransformed) {
            check.put("All inputs must have transformed expression values.");
        }
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {

        List<ClcObject> input = IteratorTools.getList(getInputObjectsIterator());
        List<Histogram> output = new ArrayList<Histogram>();
        Activity a = getActivity();
        int i = 0;

        for (ClcObject inputObject : input) {
            // The argument is the share of inputs already handled; with four inputs it is 0, 0.25,
            // 0.5 and 0.75.
            Activity childActivity = a.getChildActivity((double)i / (double) input.size());
            i++;

            try {
                // Types are tested in the order sample, graph track, expression track; the first
                // match adds a histogram and continues to the next input.
                if (inputObject instanceof ExperimentalSample) {
                    ExperimentalSample inputSample = (ExperimentalSample)inputObject;
                    output.add(calculateSampleHistogram(inputSample, childActivity));
                    continue;
                }
            }
            catch (AlgoException ae) {
                throw unwrapException(ae);
            }

            if (inputObject instanceof GraphTrack) {
                GraphTrack track = (GraphTrack)inputObject;
                output.add(calculateGraphHistogram(track, childActivity));
                continue;
            }

            try {
                if (inputObject instanceof ExpressionTrack) {
                    ExpressionTrack track = (ExpressionTrack)inputObject;
                    output.add(calculateTrackHistogram(track, childActivity));
                    continue;
                }
            }
            catch (AlgoException ae) {
                throw unwrapException(ae);
            }

            // Reached only when no type matched; the exception ends the whole run, so none of the
            // histograms built so far are posted.
            throw new AlgoException("Invalid input");
        }

        // Posting happens only after the loop, so output appears in input order and only when all
        // inputs succeed.
        outputHandler.postOutputObjects(output, this);
        postToChannel(OUTPUT_CHANNEL, output);
    }

    /**
     * Create an expression sample from an expression track
     * @param track the track to calculate on
     * @return an expression sample holding the values of the track
     */
    private ExperimentalSample createSampleFromTrack(ExpressionTrack track) {
        // The builder is taken from the factory for each track, and cleanup is called once the
        // sample has been created.
        TrackBasedExpressionSampleBuilder builder = ExperimentFactory.getInstance().createTrackBasedExpressionSampleBuilder();

        TrackBasedExpressionSample sample = builder.createFromTrack(track);
        builder.cleanup();

        return sample;
    }

    /**
     * Calculate a histogram based on the values of an expression track
     * @param track the track to calculate on
     * @param activity track activity for monitoring the length of the algorithm
     * @return a histogram plotting the values in the track
     * @throws AlgoException if the histogram cannot be calculated
     */
    private Histogram calculateTrackHistogram(ExpressionTrack track, Activity activity) throws AlgoException {
        // The converted sample goes through the same code as a real sample, so the selected column
        // must exist in it.
        ExperimentalSample sampleForTrack = createSampleFromTrack(track);
        return calculateSampleHistogram(sampleForTrack, activity);
    }

    private Histogram calculateSampleHistogram(ExperimentalSample sourceSample, Activity activity) throws AlgoException {
        // Parameters are re-read on each call, so every input uses the current selection.
        HistogramParameters parameters = toHistogramParameters(getParameters());
        SampleData sampleData = parameters.sampleData.get();
        ExperimentalSample sample = sourceSample.asSampleView(sourceSample.getView());
        Histogram hist = new Histogram("Histogram of values on " + sample.getName());
        hist.setName(sample.getName() + " histogram");

        // Get the data column
        DoubleColumn dv = (DoubleColumn) sample.getSampleColumn(sampleData.columnEnum);
        double[] data = dv.toDoubleArray();

        try {
            // Empty data is rejected; the surrounding catch rethrows the same exception.
            if (data.length == 0) {
                throw new AlgoException("Data vector has length 0.");
            }
        }
        catch (AlgoException ex) {
            throw unwrapException(ex);
        }

        // Count the non-finite points so that the array of finite values can be allocated with the correct size.
        int numberOfNans = 0;
        int numberOfPosInfs = 0;
        int numberOfNegInfs = 0;
        {
            // Each counting pass uses a child activity of weight 0.4; progress is reported on
            // every 100th element, so 1000 values report at 0, 100, …, 900 and then 1.0.
            Activity countActivity = activity.getChildActivity(0.4);
            for (int i = 0; i < data.length; i++) {
                if (i % 100 == 0) {
                    countActivity.setProgress((double) i / (double) data.length);
                }
                double v = data[i];
                if (Double.isNaN(v)) {
                    numberOfNans++;
                } else if (Double.isInfinite(v)) {
                    // Only infinite values reach this branch, so the sign alone separates positive
                    // from negative infinity.
                    if (data[i] > 0) {
                        numberOfPosInfs++;
                    } else {
                        numberOfNegInfs++;
                    }
                }
            }
            countActivity.setProgress(1.0);
        }

        // Store this information in the histogram.
        hist.setNumberNanValues(numberOfNans);
        hist.setNumberPosInfValues(numberOfPosInfs);
        hist.setNumberNegInfValues(numberOfNegInfs);

        // Remove non-finite values before handing values to the histogram.
        double[] clean = new double[data.length - numberOfNans - numberOfNegInfs - numberOfPosInfs];

        try {
            // Throws when every value is NaN or infinite, because no bins could be computed from
            // nothing.
            if (clean.length == 0) {
                throw new AlgoException("data contains no non NaN or +/- Inf values");
            }
        }
        catch (AlgoException ex) {
            throw unwrapException(ex);
        }

        {
            // Applies the same tests as the counting pass, so cleanIndex ends exactly at
            // clean.length and the array is filled completely.
            int cleanIndex = 0;
            Activity countActivity = activity.getChildActivity(0.4);
            for (int i = 0; i < data.length; i++) {
                if (i % 100 == 0) {
                    countActivity.setProgress((double) i / (double) data.length);
                }
                double v = data[i];
                if (Double.isNaN(v)) {
                } else if (Double.isInfinite(v)) {
                } else {
                    clean[cleanIndex++] = v;
                }
            }
            countActivity.setProgress(1.0);
        }

        // Sorting gives the raw series ascending x values and hands sorted input to the Sturges
        // calculation.
        Arrays.sort(clean);
        activity.setProgress(0.9);

        // Add raw data to the histogram
        double[] y = new double[clean.length];
        // All y entries stay zero except the last; with 7 clean values, y[6] is 7.
        y[clean.length-1] = clean.length; // The last point holds the total number of values.
        String longName = sample.getName();
        DataSeries raw = new DataSeries(longName, longName, "Expression", clean, y);
        raw.setXTitle("Values");
        raw.setYTitle("Counts");
        hist.addData(raw);

        // Calculate the histogram data
        SingleHistogramPointsHolder sturges = HistogramCalculatorTools.createSturgesHistogram(clean);
        double[] breaks = sturges.getBreakPoints();
        int[] heights = sturges.getBarCounts();

        // Put the histogram data into the histogram
        hist.setBreaks(breaks);
        hist.setBarCounts(heights);
        hist.setNumberDataPointsBelowFirstBreakPoint(0);
        hist.setNumberDataPointsAboveLastBreakPoint(0);

        // Integer formatting is used for the value counts recorded in the history.
        NumberFormat defaultDigits = NumberFormat.getIntegerInstance();

        // Add history information to the histogram
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(hist, this);
        entry.addParameterEntry("Plotted data", sampleData.longDisplayName);
        entry.addParameterEntry("Number values in data in total", defaultDigits.format(data.length));
        entry.addParameterEntry("Number values used to generate plot", defaultDigits.format(clean.length));
        hist.addHistory(entry);

        activity.setProgress(1.0);

        return hist;
    }

    private Histogram calculateGraphHistogram(GraphTrack graphTrack, Activity activity) {
        // Starting values are the extreme opposites, so the first value read replaces both; NaN
        // fails both comparisons and never changes min or max.
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;

        // Start activity
        Activity determineBoundariesActivity = activity.getChildActivity(0.45);
        long count = 0;
        // Progress divides the number of values read by the genome length.
        long size = graphTrack.getGenome().getLength();

        // pass one to find out max and min values
        for (Chromosome chr : graphTrack.getGenome().getChromosomes()) {
            DoubleSource ds = graphTrack.getTracklet(chr).asDoubleSource();
            for (int i = 0; i < ds.length(); ++i) {
                double value = ds.get(i);
                ++count;
                // Progress is reported on every 1000th value during the first pass.
                if (count % 1000 == 0) {
                    determineBoundariesActivity.setProgress((double)count / (double)size);
                }
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
        }
        determineBoundariesActivity.setProgress(1.0);

        // The builder is sized from the first pass; count here includes every value read,
        // non-finite ones too.
        HistogramCalculatorTools.SturgesHistogramBuilder builder =
                HistogramCalculatorTools.createSturgesHistogramBuilder(min, max, count);

        Activity addValuesActivity = activity.getChildActivity(0.45);
        // The counter is reset so progress in the second pass starts again from zero.
        count = 0;
        // pass two to fill the bins
        int numberOfNans = 0;
        int numberOfPosInfs = 0;
        int numberOfNegInfs = 0;
        for (Chromosome chr : graphTrack.getGenome().getChromosomes()) {
            DoubleSource ds = graphTrack.getTracklet(chr).asDoubleSource();
            for (int i = 0; i < ds.length(); ++i) {
                // The check uses count before the increment, but the report uses it after, so
                // reports come at 1/size, 1001/size and so on.
                if (count++ % 1000 == 0) {
                    addValuesActivity.setProgress((double)count / (double)size);
                }
                double value = ds.get(i);
                if (Double.isNaN(value)) {
                    numberOfNans++;
                } else if (Double.isInfinite(value)) {
                    if (value > 0) {
                        numberOfPosInfs++;
                    } else {
                        numberOfNegInfs++;
                    }
                } else {
                    // Only finite values reach the builder; NaN and infinite values are counted
                    // separately.
                    builder.addValue(value);
                }
            }
        }
        addValuesActivity.setProgress(1.0);

        Histogram hist = new Histogram("Histogram of values on " + graphTrack.getName());
        hist.setName(graphTrack.getName() + " histogram");

        // The track's "item name" property labels the series, with "Values" used when the property
        // is absent.
        String dataTypeName = graphTrack.getTrackProperty("item name", String.class, "Values");
        // Unlike the sample path, the series carries no raw values, only names and labels.
        hist.addData(new DataSeries(graphTrack.getName(), dataTypeName, "Counts", new double[0], new double[0]));

        SingleHistogramPointsHolder histData = builder.done();
        double[] breaks = histData.getBreakPoints();
        int[] heights = histData.getBarCounts();

        // Breaks and counts come from the builder after every finite value has been added.
        hist.setBreaks(breaks);
        hist.setBarCounts(heights);
        hist.setNumberDataPointsBelowFirstBreakPoint(0);
        hist.setNumberDataPointsAboveLastBreakPoint(0);
        hist.setNumberNanValues(numberOfNans);
        hist.setNumberPosInfValues(numberOfPosInfs);
        hist.setNumberNegInfValues(numberOfNegInfs);

        // The history entry is built directly and refers to the track, with no parameter entries,
        // unlike the sample path.
        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        historyEntry.addReferredObject(graphTrack);
        hist.addHistory(historyEntry);

        activity.setProgress(1.0);
        return hist;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Uses the same wrapping as the checks and the calculation, so all of them read the
        // parameters alike.
        return toHistogramParameters(parameters);
    }

    /**
     * Returns the given algo exception unchanged.
     * @param exception The algo exception
     * @return The same exception
     */
    private static AlgoException unwrapException(AlgoException exception)
    {
        // Returns its argument unchanged; call sites throw the result directly.
        return exception;
    }

}
