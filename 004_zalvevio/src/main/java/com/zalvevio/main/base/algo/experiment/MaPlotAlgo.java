/*
 * Builds an MA scatter plot from two expression samples: one arriving on the single input channel
 * and one named by a parameter. calculate loads both, converting expression tracks into
 * experimental samples through toExperimentalSample, and reads the chosen double column from each.
 * It hands those columns, with the probe IDs of the parameter sample, to MAplotCalculatorTools for
 * A and M values, then posts a new MAScatterPlot to the output handler and the output channel.
 * checkParametersAndInput loads the same two samples, runs the static validators on them and
 * forwards every collected message to the validator. As a PermissionController it denies all
 * permissions and reserves, warns and notifies on none.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.MAScatterPlot;
import com.zalvevio.api.clc.math.basicstats.AMvalues;
import com.zalvevio.api.clc.math.basicstats.MAplotCalculatorTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleColumnEnum;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.SampleDataTools;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * An algo that can create a MA-plot from two samples.  A MA-plot displays the abundance level of two
 * samples plotted by ratio (M) on the y-axis and average intensity (A) on the x-axis
 */
@NonExclusive
public class MaPlotAlgo extends Algo implements PermissionController {
    public static long serialVersionUID = 1248265411L;
    /**
     * Takes exactly one object, which toExperimentalSample accepts only as an ExpressionTrack or
     * an ExperimentalSample; the second sample comes from the parameters, not from a channel.
     */
    public static final ChannelDescription<ClcObject> inputChannel = new ChannelDescription<ClcObject>(
            "Case Sample or Track",
            "Case Sample or Track",
            ClcObject.class,
            "input_sample",
            Multiplicity.ONE
    );
    public static final ChannelDescription<MAScatterPlot> outputChannel = new ChannelDescription<MAScatterPlot>(
            "MA Plot",
            "Output MA Plot",
            MAScatterPlot.class,
            "output_ma_plot"
    );

    /**
     * Both channels are built from the static descriptions, so the input read by
     * getInputObjectsIteratorProvider and the channel used by postToChannel are the ones
     * registered here.
     */
    public MaPlotAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(inputChannel.createDefaultInputChannel());
        addOutputChannel(outputChannel.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        // Delegates to the static getAlgoName so the same name is available without creating an
        // instance.
        return getAlgoName();
    }

    public static String getAlgoName() {
        return "Create MA Plot";
    }

    /**
     * Short name used to identify this algorithm class.
     *
     * @return the name
     */
    @Override
    public String getClassKey() {
        return "ma_plot";
    }

    /**
     * Version of the algorithm implementation.
     *
     * @return version number
     */
    @Override
    public double getVersion() {
        return 1.0;
    }

    /**
     * Steps run in a fixed order: load both samples, compute the points, build the plot, check for
     * a stop request, then post. The status messages mark each finished stage.
     */
    @Override
    public void calculate(OutputHandler output, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        Activity userInterface = getActivity();

        userInterface.setCurrentActivity("Creating MA plot");

        // The input-channel sample is loaded first and the parameter sample second, and each is
        // passed in that order as the first and second argument of computeAMValues and createPlot.
        ExperimentalSample control = loadCaseSample();
        ExperimentalSample data = loadControlSample();

        output.postStatus("MA Plot data received", this);

        AMvalues amValues = computeAMValues(control, data);

        output.postStatus("MA Plot points calculated", this);

        MAScatterPlot maPlot = createPlot(control, data, amValues);

        output.postStatus("MA Plot created", this);

        // The stop request is checked once, after all computation and before any output is posted,
        // so a stop at this point leaves nothing posted.
        userInterface.checkStop();

        userInterface.setProgress(1f);

        // The same plot object goes both to the output handler and to the output channel.
        output.postOutputObjects(Collections.singletonList(maPlot), this);
        postToChannel(outputChannel, maPlot);

    }

    /**
     * Builds a fresh MAPlotParameters from the current parameters on every call, resolves the
     * selected object through the application context and converts it. It throws
     * AlgoWarningException when that object is neither a track nor a sample.
     */
    private ExperimentalSample loadControlSample() throws AlgoWarningException {
        MAPlotParameters parameters = new MAPlotParameters(getParameters());
        ClcObject clcObject = parameters.controlSampleData.getClcObject(getApplicationContext());

        ExperimentalSample controlSample = toExperimentalSample(clcObject);
        return controlSample;
    }

    /**
     * Converts every input object, so any unusable object throws before a result is returned, and
     * only the first converted sample is kept.
     */
    private ExperimentalSample loadCaseSample() throws AlgoWarningException {
        ArrayList<ExperimentalSample> samples = new ArrayList<ExperimentalSample>();

        Iterable<? extends ClcObject> inputObjects = getInputObjectsIteratorProvider();
        for (ClcObject clcObject : inputObjects) {
            samples.add(toExperimentalSample(clcObject));
        }
        // With no input objects the list is empty and this get throws instead of returning a
        // sample.
        ExperimentalSample caseSample = samples.get(0);
        return caseSample;
    }

    /**
     * Samples pass through unchanged. Tracks are rebuilt into a track-based sample and then viewed
     * at that sample's own current view.
     */
    public static ExperimentalSample toExperimentalSample(ClcObject clcObject) throws AlgoWarningException {
        ExperimentalSample expSample;
        if (clcObject instanceof ExpressionTrack) {
            ExperimentFactory factory = ExperimentFactory.getInstance();
            TrackBasedExpressionSampleBuilder builder = factory.createTrackBasedExpressionSampleBuilder();
            TrackBasedExpressionSample rnaSeqSample = builder.createFromTrack((ExpressionTrack) clcObject);
            // The builder is cleaned up once the sample has been created and before the view is
            // taken.
            builder.cleanup();
            expSample = rnaSeqSample.asSampleView(rnaSeqSample.getView());
        } else if (clcObject instanceof ExperimentalSample) {
            expSample = (ExperimentalSample) clcObject;
        } else {
            throw new AlgoWarningException("MA Plot received an input object that could not be used as input. It was neither an expression track nor an experimental sample.");
        }
        return expSample;
    }

    /**
     * With first sample "C" and second "B", the series is titled "B against C", the axes read "A"
     * and "M (B-C)", and the plot is renamed "MA plot: C vs B".
     */
    private MAScatterPlot createPlot(ExperimentalSample control, ExperimentalSample data, AMvalues amValues) {
        String controlName = control.getName(), dataName = data.getName();
        DataSeries series = new DataSeries(dataName + " against " + controlName,
                "A",
                "M (" + dataName + "-" + controlName + ")",
                amValues.getAvalues(),
                amValues.getMvalues()
        );

        MAScatterPlot maPlot = new MAScatterPlot("MA plot");
        // Every change to the new plot, including the history entry, happens between
        // startNoUndoBlock and endNoUndoBlock.
        maPlot.startNoUndoBlock();
        maPlot.setDataPointNames(amValues.getDataPointNames());
        maPlot.addData(series);

        maPlot.setName("MA plot: " + controlName + " vs " + dataName);

        maPlot.addHistory(AlgoHistoryTools.createEnrichedEntry(maPlot, this));
        maPlot.endNoUndoBlock();
        return maPlot;
    }

    /**
     * Uses the SampleData chosen in the parameters to pick the same column from both samples, and
     * takes point names from the first sample's PROBE_ID column.
     */
    private AMvalues computeAMValues(ExperimentalSample control, ExperimentalSample data) {


        MAPlotParameters params = createParameters(getParameters());
        SampleData sampleData = params.valuesToAnalyze.get();
        // The cast throws ClassCastException if the chosen column is not a DoubleColumn.
        double[] controlValues = ((DoubleColumn) control.getSampleColumn(sampleData.columnEnum)).toDoubleArray();
        double[] dataValues = ((DoubleColumn) data.getSampleColumn(sampleData.columnEnum)).toDoubleArray();
        // The name array is sized to the first sample's value count, so name i belongs to row i of
        // that sample. The second sample's length is not checked here; validateSamplePair compares
        // PROBE_ID lengths instead.
        String[] dataPointNames = new String[controlValues.length];
        control.getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(dataPointNames);
        AMvalues amValues = MAplotCalculatorTools.createAMValues(controlValues, dataValues, dataPointNames);
        return amValues;
    }

    /**
     * @param validator The validator to use when requesting validation of parameters and input from an algorithm
     */
    @Override
    public void checkParametersAndInput(Target<String> validator) {
        // Base checks run first, and this method's messages are added after them.
        super.checkParametersAndInput(validator);

        List<String> messages = new ArrayList<String>();

        // The control is passed as null, so only input objects are counted and exactly one is
        // required.
        validateSourceSelection(getInputObjectsIteratorProvider(), null, messages);

        // The first AlgoWarningException ends the remaining checks in this block, and its message
        // is kept with the others.
        try {
            ExperimentalSample controlSample = loadControlSample();
            validateControlSample(controlSample, messages);

            ExperimentalSample caseSample = loadCaseSample();
            validateSamplePair(caseSample, controlSample, messages);

            SampleData valuesToAnalyze = new MAPlotParameters(getParameters()).valuesToAnalyze.get();
            checkSampleDataPresent(getInputObjectsIteratorProvider(), controlSample, valuesToAnalyze, messages);
        } catch (AlgoWarningException awe) {
            messages.add(awe.getMessage());
        }

        for (String msg : messages) {
            validator.put(msg);
        }
    }

    private void validateControlSample(ExperimentalSample controlSample, List<String> messages) {
        // A null result from loading is reported as missing control data.
        if (controlSample == null) {
            messages.add("Missing control data");
        } else {
            if (!(controlSample instanceof ExperimentalSample) && !(controlSample instanceof ExpressionTrack)) {
                messages.add("Sample type not accepted.");
            }
        }
    }

    public static void checkSampleDataPresent(Iterable<? extends ClcObject> input, ExperimentalSample control, SampleData data, List<String> messages) {
        // One message names the SampleData whenever any object, input or control, lacks its
        // column.
        if (!allSamplesHaveColumn(input, control, data)) {
            messages.add("Input does not contain sample data: " + data.getName());
        }
    }

    private static boolean allSamplesHaveColumn(Iterable<? extends ClcObject> input, ExperimentalSample control, SampleData data) {
        List<ClcObject> samples = IteratorTools.getList(input.iterator());
        // The control is appended to the input objects so that one call checks every sample for
        // the column.
        samples.add(control);
        return SampleDataTools.allSamplesContainSampleColumn(samples.toArray(new ClcObject[samples.size()]), data.columnEnum);
    }

    public static boolean validateSourceSelection(Iterable<? extends ClcObject> input, ClcObject control, List<String> messages) {
        // Examples: one input with null control gives size 1 and passes; no input with null
        // control reports "Please, select exactly one source."; two inputs, or one input plus a
        // control, report "Only one source may be selected."
        List<ClcObject> allSources = combineSources(input, control);
        boolean valid = true;
        if (allSources.size() > 1) {
            messages.add("Only one source may be selected.");
            valid = false;
        } else {
            if (control == null && allSources.size() != 1) {
                messages.add("Please, select exactly one source.");
                valid = false;
            }
        }

        // The type check runs only when a control is given, so it never runs from
        // checkParametersAndInput, which passes null.
        if (control != null) {
            if (!(control instanceof ExperimentalSample) && !(control instanceof ExpressionTrack)) {
                messages.add("Sample type not accepted.");
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Each failed check adds its own message rather than stopping at the first one, and the result
     * is false if any check failed.
     */
    public static boolean validateSamplePair(ClcObject caseSample, ClcObject controlSample, List<String> messages) {
        boolean sourcesAreValid = true;

        if (controlSample != null) {
            // Compare with the single case sample:
            if (caseSample != null && caseSample instanceof ExperimentalSample) {
                if (!(controlSample instanceof ExperimentalSample)) {
                    messages.add("The second selected sample must be of the same type as the first.");
                    sourcesAreValid = false;
                } else {
                    // Compares PROBE_ID column lengths, so 500 rows against 480 is rejected.
                    if (((ExperimentalSample) caseSample).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength() != ((ExperimentalSample) controlSample).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
                        messages.add("All selected samples must have the same number of features (rows).");
                        sourcesAreValid = false;
                    }
                }
            }

            if (caseSample instanceof RnaSeqSample && controlSample instanceof RnaSeqSample) {
                // Views are compared ignoring case, so "Gene" and "gene" count as the same level.
                boolean sameView = ((RnaSeqSample) caseSample).getView().equalsIgnoreCase(((RnaSeqSample) controlSample).getView());
                if (!sameView) {
                    messages.add("Rna-seq samples must have same level (either gene or transcript)");
                    sourcesAreValid = false;
                }
            }
        }
        // These checks apply only when both objects are expression tracks, since instanceof is
        // false for null. The genome and row-count messages can both be added.
        if (caseSample instanceof ExpressionTrack) {
            Genome genome = ((ExpressionTrack) caseSample).getGenome();
            if (controlSample instanceof ExpressionTrack) {
                if (!genome.isCompatible(((ExpressionTrack) controlSample).getGenome())) {
                    messages.add("Rna-seq samples must have the same genome");
                    sourcesAreValid = false;
                }
                int numrows = ((ExpressionTrack) controlSample).getTableModel().getRowCount();
                int numrows2 = ((ExpressionTrack) caseSample).getTableModel().getRowCount();
                if (numrows != numrows2) {
                    messages.add("Rna-seq samples must have the same number of features");
                    sourcesAreValid = false;
                }
            }
        }

        return sourcesAreValid;
    }


    /**
     * A null input is treated as empty. Input objects come first and the control, when present,
     * comes last.
     */
    private static List<ClcObject> combineSources(Iterable<? extends ClcObject> input, ClcObject control) {
        List<ClcObject> allObjects = new ArrayList<ClcObject>();
        if (input != null) {
            for (ClcObject clcObject : input) {
                allObjects.add(clcObject);
            }
        }
        if (control != null) {
            allObjects.add(control);
        }
        return allObjects;
    }


    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> changeTarget) {
        super.alignParametersToChannelUse(usedChannels, changeTarget);

        // An empty channel set is reported through changeTarget, and the algorithm runs no further
        // checks here.
        if (usedChannels.isEmpty()) {
            changeTarget.put("At least one output must be specified");
        }
    }


    /**
     * computeAMValues and getInterpreter go through this method, but loadControlSample and
     * checkParametersAndInput construct MAPlotParameters directly. Overriding it therefore changes
     * only the first two paths.
     */
    protected MAPlotParameters createParameters(AlgoParameters algoParameters) {
        return new MAPlotParameters(algoParameters);
    }


    /**
     * All permissions are denied for every object, whatever permission is asked for.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permission) {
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
     * For this class it gives "Create MA Plot is in progress".
     */
    public String getReason() {
        return getName() + " is in progress";
    }


    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // The parameter interpreter is the same MAPlotParameters type that createParameters
        // builds.
        return createParameters(parameters);
    }
}
