/*
 * Builds an XY scatter plot from two expression inputs: the X object comes from the single input
 * channel and the Y object from the y-sample parameter. checkParametersAndInput must pass first,
 * checking that there are exactly two inputs of one type with equal feature counts, and for
 * experimental samples that the chosen sample data column exists. calculate then turns both
 * objects into sample views and hands them to XYScatterPlotTools. It attaches a history entry and
 * posts the plot to the handler and to the OUTPUT channel. The static validators are also called
 * by the key checker in XYScatterPlotParameters, and while running the class reports every
 * permission as denied on the objects it handles.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.SampleDataTools;
import com.zalvevio.api.main.base.data.experiment.TrackBasedExpressionSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.TrackBasedExpressionSampleBuilder;
import com.zalvevio.main.base.data.experiment.XYScatterPlotTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class XYScatterPlotAlgo extends Algo implements PermissionController
{
    public static final String NAME = "Create Scatter Plot";
    public static final String CLASSKEY = "xy_scatter_plot";

    public static long algoVersionUID = 899157718L;
    
    /**
     * Multiplicity ONE means the channel supplies only the X object; the Y object is a parameter,
     * so code needing both must combine the channel with getInputParameter.
     */
    public static final ChannelDescription<ClcObject> INPUT =
                                        ChannelDescription.create("X Sample",
                                                                  ClcObject.class,
                                                                  "input_experiment",
                                                                  Multiplicity.ONE);
    public static final ChannelDescription<XYScatterPlot> OUTPUT =
                                        ChannelDescription.create("XY scatter plot",
                                                                  XYScatterPlot.class,
                                                                  "xy_scatter_plot_results");

    public XYScatterPlotAlgo(ApplicationContext context)
    {
        super(context);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    /**
     * Merges the channel objects with the Y parameter before counting, so one channel object plus
     * a selected Y gives the required two; with no Y selected the count is 1 and only the "needs
     * two inputs" message is reported.
     */
    public void checkParametersAndInput(Target<String> problemsFound)
    {
        // Check that we have two inputs
        List<ClcObject> inputs = new ArrayList<ClcObject>(IteratorTools.getList(getInputObjectsIterator()));
        ClcObject inputParameter = getInputParameter();
        if(inputParameter != null)
        {
            inputs.add(inputParameter);
        }

        if(inputs.size() != 2)
        {
            problemsFound.put("\"" + this.getName() + "\" needs two inputs.");
            // Returning early here guarantees that the checks below can read indexes 0 and 1.
            return;
        }
        // Ensure both inputs are of the same type
        if(!inputs.get(0).getClass().isAssignableFrom(inputs.get(1).getClass()))
        {
            problemsFound.put("Inputs must be of the same type.");
            return;
        }

        List<String> validationErrors = new ArrayList<String>();
        validateInputCompatibility(inputs, validationErrors);

        // The sample data column check applies only to experimental samples; expression tracks
        // skip it.
        if(inputs.get(0) instanceof ExperimentalSample)
        {
            XYScatterPlotParameters parameters = new XYScatterPlotParameters(getParameters());
            validateSampleDataTypeOnInput(getInputObjects(),
                                          convertClcObject(getInputParameter()),
                                          parameters.valuesToAnalyze.get(),
                                          validationErrors);
        }

        for(String s : validationErrors)
        {
            problemsFound.put(s);
        }



    }


    /**
     * A count of -1 means no feature count has been recorded yet. On a mismatch, continue keeps
     * the earlier count, so counts 100, 90, 100 add one error and the third input still matches.
     * For tracks the count is the number of tag names. Inputs of any other type add an error
     * without changing the count, and every mismatching input adds its own copy of the message.
     */
    public static void validateInputCompatibility(List<ClcObject> inputs, List<String> validationErrors)
    {
        int lastCountRows = -1;
        for(ClcObject input : inputs)
        {
            if(input instanceof ExperimentalSample)
            {
                ExperimentalSample sample = (ExperimentalSample) input;
                if(lastCountRows != -1 && lastCountRows != sample.getRowCount())
                {
                    validationErrors.add("All selected samples must have the same number of features (rows)");
                    continue;
                }
                lastCountRows = sample.getRowCount();
            }
            else if(input instanceof ExpressionTrack)
            {
                int trackSize = ((ExpressionTrack) input).asTagProvider().getNames().size();
                if(lastCountRows != -1 && lastCountRows != trackSize)
                {
                    validationErrors.add("All selected samples must have the same number of features (rows)");
                    continue;
                }
                lastCountRows = trackSize;
            }
            else
            {
                validationErrors.add("Only accepts experiments and expression tracks as input.");
            }
        }
    }

    /**
     * Reads the Y object from freshly wrapped parameters on each call; the caller must handle a
     * null result when no Y has been chosen.
     */
    private ClcObject getInputParameter()
    {
        XYScatterPlotParameters parameters = new XYScatterPlotParameters(getParameters());
        return parameters.ySampleData.getClcObject(getApplicationContext());
    }

    public String getName()
    {
        return NAME;
    }

    public String getClassKey()
    {
        return CLASSKEY;
    }

    @Override
    public double getVersion()
    {
        return 1.1;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p)
    {
        return new XYScatterPlotParameters(p);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channelKeysInUse, Target<String> listOfProblems)
    {
    }

    /**
     * Every channel object goes through convertClcObject, so an input that is neither a sample nor
     * a track raises IllegalStateException here.
     */
    private List<ExperimentalSample> getInputObjects()
    {
        List<ExperimentalSample> resultList = new ArrayList<ExperimentalSample>();

        Iterator iterator = getInputObjectsIteratorProvider().iterator();
        while(iterator.hasNext())
        {
            ClcObject inputObject = (ClcObject) iterator.next();
            resultList.add(convertClcObject(inputObject));
        }

        return resultList;
    }

    /**
     * A sample is re-wrapped as a view of its own current view. A track is first built into a
     * TrackBasedExpressionSample, whose view is then taken from the track's view, so both kinds
     * reach the plot as ExperimentalSample views.
     */
    public static ExperimentalSample convertClcObject(ClcObject inputObject)
    {
        ExperimentalSample convertedInput;
        if(inputObject instanceof ExperimentalSample)
        {
            convertedInput = ((ExperimentalSample)inputObject).asSampleView(((ExperimentalSample) inputObject).getView());
        }
        else if(inputObject instanceof ExpressionTrack)
        {
            TrackBasedExpressionSampleBuilder builder = ExperimentFactory.getInstance().createTrackBasedExpressionSampleBuilder();
            TrackBasedExpressionSample sample = builder.createFromTrack((ExpressionTrack) inputObject);
            // The builder is cleaned up once createFromTrack has returned the sample.
            builder.cleanup();
            convertedInput = sample.asSampleView(((ExpressionTrack) inputObject).getView());
        }
        else
        {
            throw new IllegalStateException("Create Scatter Plot only accepts ExperimentalSample as input. Current input: " + inputObject.getClass());
        }

        return convertedInput;
    }

    @Override
    public boolean isSuspendable()
    {
        return true;
    }

    /**
     * Adds exactly one message, naming the sample data, when any input lacks its column.
     */
    public static void validateSampleDataTypeOnInput(Iterable<? extends ClcObject> objects, ExperimentalSample ySample, SampleData valuesToAnalyze, List<String> problems)
    {
        if(!inputsContainSampleDataType(objects, ySample, valuesToAnalyze))
        {
            problems.add("Input does not contain sample data: " + valuesToAnalyze.getName());
        }
    }


    /**
     * Copies the X objects into a list and appends Y, so a single SampleDataTools call checks X
     * and Y together.
     */
    private static boolean inputsContainSampleDataType(Iterable<? extends ClcObject> objects, ExperimentalSample ySample, SampleData valuesToAnalyze)
    {
        List<ClcObject> list = IteratorTools.getList(objects.iterator());
        list.add(ySample);
        return SampleDataTools.allSamplesContainSampleColumn(list.toArray(new ClcObject[list.size()]), valuesToAnalyze.columnEnum);
    }

    /**
     * Relies on checkParametersAndInput having passed: the first converted channel object is X,
     * and Y is the converted parameter. The column plotted is the columnEnum of the chosen
     * SampleData.
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
    {
        Activity activity = getActivity();
        activity.setCurrentActivity("Creating XY scatter plot");

        // We have checked that we have two samples
        List<ExperimentalSample> input = getInputObjects();
        ExperimentalSample ea1 = input.get(0);
        ExperimentalSample ea2 = convertClcObject(getInputParameter());

        handler.postStatus("XY Scatter Plot data received", this);
        XYScatterPlotParameters parameters = new XYScatterPlotParameters(getParameters());
        SampleData dataToPlot = parameters.valuesToAnalyze.get();
        XYScatterPlot plot = XYScatterPlotTools.calculate(ea1, ea2, dataToPlot.columnEnum);
        handler.postStatus("Will now create a XY scatter plot with " + input.size() + " samples", this);
        // The history is added between the plot's no-undo start and end calls, which must stay
        // paired around it.
        plot.startNoUndoBlock();
        HistoryEntry history = createPlotHistory(input, dataToPlot);
        plot.addHistory(history);
        plot.endNoUndoBlock();
        // checkStop runs before anything is posted, so a stop request at this point leaves no
        // output.
        activity.checkStop();
        activity.setProgress(1);
        // The same single plot goes both to the handler and to the OUTPUT channel.
        handler.postOutputObjects(Collections.singletonList(plot), this);
        postToChannel(OUTPUT, Collections.singletonList(plot));
    }

    /**
     * Receives only the channel objects, so Y is neither a referred object nor described here.
     * Each RnaSeqSample adds two entries, its view and its expression column name; every entry
     * ends with the plotted values' short display name.
     */
    private HistoryEntry createPlotHistory(List<ExperimentalSample> objects, SampleData dataToPlot)
    {
        HistoryEntry hisEntry = new HistoryEntry("Create XY scatter", getApplicationContext());
        for(ExperimentalSample sample : objects)
        {
            if(sample instanceof RnaSeqSample)
            {
                hisEntry.addParameterEntry("Sample level (Genes or Transcripts) of sample " + sample.getName(), sample.getView());
                hisEntry.addParameterEntry("Selected expression value on sample " + sample.getName(), ((RnaSeqSample) sample).getExpressionColumnEnum().getName());
            }
        }
        hisEntry.addParameterEntry("Plotted values", (dataToPlot).shortDisplayName);
        hisEntry.addReferredObjects(objects.toArray(new ClcObject[objects.size()]));
        return hisEntry;
    }

    /**
     * While the algorithm runs, handled objects get every permission denied and none flagged for
     * notify, warn or reserve; getReason gives the text "Create Scatter Plot is running.".
     */
    public Permissions getDeniedPermissions(ClcObject handledObject, Object identityKey)
    {
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject handledObject, Object identityKey)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject handledObject, Object identityKey)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject handledObject, Object identityKey)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return getName() + " is running.";
    }
}
