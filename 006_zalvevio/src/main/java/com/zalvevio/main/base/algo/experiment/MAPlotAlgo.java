/*
 * Builds an MA scatter plot that compares one case input with one control. The case is the single
 * object on the input channel, and the control is chosen through the MAPlotParameters control key.
 * calculate converts both to ExperimentalSample with convertToSample, reads the column chosen by
 * the values key from each, and passes the two arrays and the case's probe IDs to
 * MAplotCalculatorTools. The result becomes a DataSeries on a new MAScatterPlot. The static
 * validators are shared with the checker in MAPlotParameters, so they accept raw ClcObjects as
 * well as converted samples. As a PermissionController, the class reports every permission as
 * denied.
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

@NonExclusive
public class MAPlotAlgo extends Algo implements PermissionController {

    /**
     * getName returns this text, and getReason reuses it, giving "Create MA Plot is in progress".
     */
    public static final String NAME = "Create MA Plot";
    public static final String CLASSKEY = "ma_plot";
    public static long algoVersionUID = 1248265411L;

    /**
     * The channel accepts any ClcObject with multiplicity ONE; the narrower track-or-sample rule
     * is enforced later by convertToSample and the validators, not by the channel type.
     */
    public static final ChannelDescription<ClcObject> INPUT = new ChannelDescription<ClcObject>("Case Sample or Track", "Case Sample or Track", ClcObject.class, "input_sample", Multiplicity.ONE);
    public static final ChannelDescription<MAScatterPlot> OUTPUT = new ChannelDescription<MAScatterPlot>("MA Plot", "Output MA Plot", MAScatterPlot.class, "output_ma_plot");


    public MAPlotAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        // Returns a literal equal to CLASSKEY; editing one without the other makes them differ.
        return "ma_plot";
    }

    @Override
    public double getVersion() {
        return 1;
    }

    /**
     * Each step feeds the next: samples, then AM values, then the plot. checkStop runs after all
     * computation but before anything is posted, so a stop at that point leaves no output. The
     * plot is then sent both to the handler and to the OUTPUT channel registered in the
     * constructor.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        Activity activity = getActivity();
        activity.setCurrentActivity("Creating MA plot");

        ExperimentalSample caseSample  = getInputSample();
        ExperimentalSample controlSample = getInputParameter();

        handler.postStatus("MA Plot data received", this);

        AMvalues amvalues = calculateAMValues(caseSample, controlSample);
        handler.postStatus("MA Plot points calculated", this);

        MAScatterPlot plot = createPlot(caseSample, controlSample, amvalues);
        handler.postStatus("MA Plot created", this);

        activity.checkStop();
        activity.setProgress(1.0);
        handler.postOutputObjects(Collections.singletonList(plot), this);
        postToChannel(OUTPUT, plot);
    }

    /**
     * Reads the control object through a fresh MAPlotParameters over the current parameters. A
     * control that is neither a track nor a sample makes convertToSample throw
     * AlgoWarningException.
     */
    private ExperimentalSample getInputParameter() throws AlgoWarningException {
        MAPlotParameters parameters = new MAPlotParameters(getParameters());
        ClcObject controlData = parameters.controlSampleData.getClcObject(getApplicationContext());
        return  convertToSample(controlData);
    }

    /**
     * Every input object is converted, so any unsupported one throws even though only index 0 is
     * returned. With no input objects, get(0) throws IndexOutOfBoundsException.
     */
    private ExperimentalSample getInputSample() throws AlgoWarningException {
        List<ExperimentalSample> sampleViewList = new ArrayList<ExperimentalSample>();
        for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
            sampleViewList.add(convertToSample(inputObject));
        }
        return sampleViewList.get(0);
    }

    /**
     * Static so that the checker in MAPlotParameters can reuse it. A track becomes a sample by
     * building a TrackBasedExpressionSample and viewing it at its own view; the builder's cleanup
     * is called after the sample is created and before the view is taken. Any other object that is
     * not already an ExperimentalSample is rejected with a warning.
     */
    public static ExperimentalSample convertToSample(ClcObject inputObject) throws AlgoWarningException {
        ExperimentalSample sample;
        if (inputObject instanceof ExpressionTrack) {
            TrackBasedExpressionSampleBuilder builder = ExperimentFactory.getInstance().createTrackBasedExpressionSampleBuilder();
            TrackBasedExpressionSample expression = builder.createFromTrack((ExpressionTrack) inputObject);
            builder.cleanup();
           sample = expression.asSampleView(expression.getView());
        }  else if (inputObject instanceof ExperimentalSample) {
            sample = (ExperimentalSample) inputObject;
        } else {
            throw new AlgoWarningException("MA Plot received an input object that could not be used as input. It was neither an expression track nor an experimental sample.");
        }

        return sample;
    }

    /**
     * The series and axes are named from both samples, with the control second. For a case named
     * "A1" and a control named "B1", the series is "B1 against A1", the M axis reads "M (B1-A1)"
     * and the plot is named "MA plot: A1 vs B1". Point names, data, name and history are all set
     * between startNoUndoBlock and endNoUndoBlock.
     */
    private MAScatterPlot createPlot(ExperimentalSample ea1, ExperimentalSample ea2, AMvalues amvalues) {

        String name1 =  ea1.getName();
        String name2 =  ea2.getName();

        DataSeries ds = new DataSeries(name2+" against "+name1, "A", "M (" + name2 + "-" + name1 + ")", amvalues.getAvalues(), amvalues.getMvalues());

        MAScatterPlot plot = new MAScatterPlot("MA plot");

        plot.startNoUndoBlock();
        plot.setDataPointNames(amvalues.getDataPointNames());
        plot.addData(ds);
        plot.setName("MA plot: " + name1 + " vs " + name2);
        plot.addHistory(AlgoHistoryTools.createEnrichedEntry(plot, this));
        plot.endNoUndoBlock();

        return plot;
    }

    /**
     * The case column becomes the x array and the control column the y array given to
     * createAMValues; both columns are cast to DoubleColumn. Point names come from the case's
     * PROBE_ID column and are copied into an array sized to the case column, so they line up with
     * case rows. Equal row counts are checked by validateInputCompatibility, not here.
     */
    private AMvalues calculateAMValues(ExperimentalSample caseSample, ExperimentalSample controlSample) {
        MAPlotParameters interpreter = getInterpreter(getParameters());
        SampleData dataToPlot = interpreter.valuesToAnalyze.get();

        double[] xvalues = ((DoubleColumn) caseSample.getSampleColumn(dataToPlot.columnEnum)).toDoubleArray();
        double[] yvalues = ((DoubleColumn) controlSample.getSampleColumn(dataToPlot.columnEnum)).toDoubleArray();
        String[] dataPointNames = new String[xvalues.length];
        caseSample.getSampleColumn(SampleColumnEnum.PROBE_ID).toArray(dataPointNames);

        AMvalues amvalues = MAplotCalculatorTools.createAMValues(xvalues, yvalues, dataPointNames);
        return amvalues;
    }

    /**
     * Messages are gathered in a local list and then posted to problems. validateInputObjects gets
     * a null candidate, so it checks only that exactly one input is selected. The remaining checks
     * share one try block: the control is converted first, and an AlgoWarningException from any
     * conversion records its message and skips every check after it.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        List<String> validationErrors = new ArrayList<String>();
        validateInputObjects(getInputObjectsIteratorProvider(), null, validationErrors);
        try {
            ExperimentalSample controlSample = getInputParameter();
            validateInputParameter(controlSample, validationErrors);
            validateInputCompatibility(getInputSample(), controlSample, validationErrors);
            validateSampleDataTypeOnInput(getInputObjectsIteratorProvider(), controlSample, new MAPlotParameters(getParameters()).valuesToAnalyze.get(), validationErrors);
        } catch (AlgoWarningException e) {
            validationErrors.add(e.getMessage());
        }
        for (String s : validationErrors) {
            problems.put(s);
        }
    }

    private void validateInputParameter(ExperimentalSample controlSample, List<String> validationErrors) {
        if (controlSample == null)
            validationErrors.add("Missing control data");
        else if (!(controlSample instanceof ExperimentalSample || controlSample instanceof ExpressionTrack)) {
            validationErrors.add("Sample type not accepted.");
        }
    }

    /**
     * Public and static so the validator in MAPlotParameters can call it with the raw input array.
     * It adds one message, naming the SampleData, when the inputs or the control lack its column.
     */
    public static void validateSampleDataTypeOnInput(Iterable<? extends ClcObject> objects,
                                                     ExperimentalSample controlSample, SampleData sampleData,
                                                     List<String> problems){
        if (!inputsContainSampleDataType(objects, controlSample, sampleData)) {
            problems.add("Input does not contain sample data: " + sampleData.getName());
        }
    }

    /**
     * Appends the control to the inputs so that a single allSamplesContainSampleColumn call checks
     * every object against the chosen column. For example, one input plus the control gives a
     * two-element array.
     */
    private static boolean inputsContainSampleDataType(Iterable<? extends ClcObject> objects,
                                                       ExperimentalSample controlSample, SampleData sampleData) {
        List<ClcObject> list = IteratorTools.getList(objects.iterator());
        list.add(controlSample);

        return SampleDataTools.allSamplesContainSampleColumn(list.toArray(new ClcObject[list.size()]),
                sampleData.columnEnum);
    }

    /**
     * Merges the selected objects with an optional candidate and counts them. Two or more in
     * total, such as one selected object plus a candidate, adds "Only one source may be
     * selected."; with no candidate, zero objects adds "Please, select exactly one source.". The
     * type check applies only to the candidate, and a single call can add several messages, each
     * setting the result to false.
     */
    public static boolean validateInputObjects(Iterable<? extends ClcObject> currentSelectedObjects, ClcObject candidateObject,
                                               List<String> problems) {
        List<ClcObject> allInputObjects = mergeIntoOneList(currentSelectedObjects, candidateObject);

        boolean valid = true;
        if(allInputObjects.size() > 1) {
            problems.add("Only one source may be selected.");
            valid = false;
        } else if(candidateObject == null && allInputObjects.size() != 1) {
            problems.add("Please, select exactly one source.");
            valid = false;
        }

        if (candidateObject != null && !(candidateObject instanceof ExperimentalSample || candidateObject instanceof ExpressionTrack)) {
            problems.add("Sample type not accepted.");
            valid = false;
        }
        return valid;
    }

    /**
     * Adds a message and returns false for each mismatch; a null on either side skips the sample
     * checks. A sample case needs a sample control with the same PROBE_ID row count, and two
     * RNA-seq samples must also report the same view, compared case-insensitively. For a track
     * case, genome and table row count are compared only when the control is also a track.
     * MAPlotParameters passes the unconverted objects, so its calls can reach the track branch.
     */
    public static boolean validateInputCompatibility(ClcObject caseSample, ClcObject controlSample, List<String> problems) {
        boolean valid = true;

        if (controlSample != null && caseSample != null) {
            if (caseSample instanceof ExperimentalSample) {
                if (!(controlSample instanceof ExperimentalSample)) {
                    problems.add("The second selected sample must be of the same type as the first.");
                    valid = false;
                } else if (((ExperimentalSample)caseSample).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength() != ((ExperimentalSample)controlSample).getSampleColumn(SampleColumnEnum.PROBE_ID).getLength()) {
                    problems.add("All selected samples must have the same number of features (rows).");
                    valid = false;
                }
            }
            if (caseSample instanceof RnaSeqSample && controlSample instanceof RnaSeqSample) {
                if (! (((RnaSeqSample) caseSample).getView().equalsIgnoreCase((((RnaSeqSample) controlSample).getView())))) {
                    problems.add("Rna-seq samples must have same level (either gene or transcript)");
                    valid = false;
                }
            }
        }

        if (caseSample instanceof ExpressionTrack) {
            Genome genomeCase = ((ExpressionTrack) caseSample).getGenome();
            if ((controlSample instanceof ExpressionTrack)) {
                Genome genomeControl = ((ExpressionTrack) controlSample).getGenome();
                if (!genomeCase.isCompatible(genomeControl)) {
                    problems.add("Rna-seq samples must have the same genome");
                    valid = false;
                }
                if (((ExpressionTrack) controlSample).getTableModel().getRowCount() != ((ExpressionTrack) caseSample).getTableModel().getRowCount()) {
                    problems.add("Rna-seq samples must have the same number of features");
                    valid = false;
                }
            }
        }
        return valid;
    }

    /**
     * A null iterable or a null single object adds nothing, so the result can be empty.
     */
    private static List<ClcObject> mergeIntoOneList(Iterable<? extends ClcObject> currentSelectedObjects, ClcObject singleObject) {
        List<ClcObject> mergedList = new ArrayList<ClcObject>();
        if (currentSelectedObjects != null) {
            for (ClcObject obj : currentSelectedObjects) {
                mergedList.add(obj);
            }
        }
        if (singleObject != null) {
            mergedList.add(singleObject);
        }
        return mergedList;
    }

    /**
     * Adds a problem when no channel is used, after the superclass has recorded its own problems.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        if(usedChannels.isEmpty()) {
            alignmentProblems.put("At least one output must be specified");
        }
    }

    @Override
    protected MAPlotParameters getInterpreter(AlgoParameters parameters) {
        return new MAPlotParameters(parameters);
    }

    /**
     * For any object and seeker, every permission is denied, while notify, warn and reserved
     * permissions are empty; getReason gives the accompanying message.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return getName() + " is in progress";
    }


}
