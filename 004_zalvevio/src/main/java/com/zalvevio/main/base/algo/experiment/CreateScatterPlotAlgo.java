/*
 * Builds an XY scatter plot from two expression samples: X comes from the single input channel and
 * Y is an object referenced by a parameter. checkParametersAndInput gathers both, requires exactly
 * two of compatible class and equal row counts, and, when X is an ExperimentalSample, requires the
 * chosen sample-data column in every sample. calculate turns both into ExperimentalSample views
 * through toExperimentalSample and passes them to ExpressionScatterPlots. It then attaches a
 * history entry and posts the plot to the output handler and the output channel. Parameters are
 * read anew through XYScatterPlotParameters at each use rather than being kept in fields.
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
import com.zalvevio.main.base.data.experiment.ExpressionScatterPlots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Creates an XY scatter plot from two expression samples.
 */

public class CreateScatterPlotAlgo extends Algo implements PermissionController {

  public static long serialVersionUID = 899157718L;

  /**
   * Multiplicity.ONE limits the channel to the X sample, so the second sample can only come from
   * the Y parameter.
   */
  public static final ChannelDescription<ClcObject> sampleChannel = ChannelDescription.create("X Sample", ClcObject.class, "input_experiment", Multiplicity.ONE);
  public static final ChannelDescription<XYScatterPlot> scatterPlotChannel = ChannelDescription.create("XY scatter plot", XYScatterPlot.class, "xy_scatter_plot_results");

  public CreateScatterPlotAlgo(ApplicationContext ctx) {
    super(ctx);
    addInputChannel(sampleChannel.createDefaultInputChannel());
    addOutputChannel(scatterPlotChannel.createDefaultOutputChannel());
  }

  @Override
  public String getName() {
    return getDisplayName();
  }

  public static String getDisplayName() {
    return "Create Scatter Plot";
  }

  @Override
  public String getClassKey() {
    return "xy_scatter_plot";
  }

  @Override
  public double getVersion() {
    return 1.1;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
    return new XYScatterPlotParameters(params);
  }

  @Override
  public void checkParametersAndInput(Target<String> errors) {
    // Copies into a fresh list so the Y sample can be appended after the channel inputs.
    List<ClcObject> experiments = new ArrayList<>(IteratorTools.getList(getInputObjectsIterator()));
    // add the Y axis sample to the list of samples
    ClcObject ySample = getYSample();
    // With no Y sample selected the list keeps only the channel input, so one input and no Y gives
    // a size of 1 and the "needs two inputs" message.
    if(ySample != null) {
      experiments.add(ySample);
    }

    // only two samples should be selected
    if(experiments.size() != 2) {
      // Each failure returns at once because the checks below read elements 0 and 1; the class
      // test passes when Y's class equals or extends X's class, but not the reverse.
      errors.put(("\"" + getName() + "\" needs two inputs."));
      return;
    } else if(!experiments.get(0).getClass().isAssignableFrom(experiments.get(1).getClass())) {
      // the selected samples should be of the same type
      errors.put("Inputs must be of the same type.");
      return;
    }

    // additional checks
    List<String> featureErrors = new ArrayList<>();
    // Row counts are compared for any input type, while the sample-data column check below runs
    // only when X is an ExperimentalSample, so expression-track pairs skip it.
    checkFeatureCounts(experiments, featureErrors);
    if(experiments.get(0) instanceof ExperimentalSample) {
      ExperimentalSample ys = toExperimentalSample(getYSample());
      XYScatterPlotParameters sdExtractor = new XYScatterPlotParameters(getParameters());
      SampleData valuesToAnalyze = sdExtractor.valuesToAnalyze.get();
      checkSampleDataPresent(getInputSamples(), ys, valuesToAnalyze, featureErrors);

    }
    for(String error : featureErrors) {
      errors.put(error);
    }
  }

  /**
   * Resolves the object named by the ySampleData parameter through the application context; the
   * result can be null, which the validation above handles.
   */
  private ClcObject getYSample() {
    XYScatterPlotParameters sdExtractor = new XYScatterPlotParameters(getParameters());
    return sdExtractor.ySampleData.getClcObject(getApplicationContext());
  }

  /**
   * Each channel object goes through toExperimentalSample, so an unsupported type ends this method
   * with an IllegalStateException.
   */
  private List<ExperimentalSample> getInputSamples() {
    List<ExperimentalSample> result = new ArrayList<>();
    Iterator<?> iterator = getInputObjectsIteratorProvider().iterator();
    while(iterator.hasNext()) {
      result.add(toExperimentalSample((ClcObject) iterator.next()));
    }
    return result;
  }

  /**
   * Experimental samples are re-wrapped as a view on their current view; expression tracks are
   * first built into a TrackBasedExpressionSample, and the builder is cleaned up before the view
   * is taken. Any other type, including null, fails in the last branch.
   */
  public static ExperimentalSample toExperimentalSample(ClcObject clcObject) {
    ExperimentalSample es;
    if(clcObject instanceof ExperimentalSample) {
      es = (ExperimentalSample) ((ExperimentalSample) clcObject).asSampleView(((ExperimentalSample) clcObject).getView());
    } else if(clcObject instanceof ExpressionTrack) {
      TrackBasedExpressionSampleBuilder trackBasedSampleBuilder = ExperimentFactory.getInstance().createTrackBasedExpressionSampleBuilder();
      TrackBasedExpressionSample trackBasedExpressionSample = trackBasedSampleBuilder.createFromTrack((ExpressionTrack) clcObject);
      trackBasedSampleBuilder.cleanup();
      es = (ExperimentalSample) trackBasedExpressionSample.asSampleView(((ExpressionTrack) clcObject).getView());
    } else {
      throw new IllegalStateException(getDisplayName() + " only accepts ExperimentalSample as input. Current input: " + clcObject.getClass());
    }
    return es;
  }

  /*
 * Check that:
 * * all samples are experiments or expression tracks
 * * same number of rows for all samples
 * all registered errors are returned in errorBuffer
 */
  public static void checkFeatureCounts(List<ClcObject> samples, List<String> errorBuffer) {
    // -1 means no count seen yet, so the first supported sample sets the reference. Example:
    // counts 100, 90, 90 add two messages, because the reference stays at 100 after a mismatch.
    int nRows = -1;
    for(ClcObject sample : samples) {
      if(sample instanceof ExperimentalSample) {
        ExperimentalSample expSample = (ExperimentalSample) sample;

        if(nRows == -1 || nRows == expSample.getRowCount()) {
          nRows = expSample.getRowCount();
        } else {
          errorBuffer.add("All selected samples must have the same number of features (rows)");
        }
      } else if(sample instanceof ExpressionTrack) {
        ExpressionTrack expressionTrack = (ExpressionTrack) sample;
        // A track's row count is the number of names its tag provider returns.
        int tagCount = expressionTrack.asTagProvider().getNames().size();
        if(nRows == -1 || nRows == tagCount) {
          nRows = tagCount;
        } else {
          errorBuffer.add("All selected samples must have the same number of features (rows)");
        }
      } else {
        // Unsupported types add a message but leave the reference count unchanged.
        errorBuffer.add("Only accepts experiments and expression tracks as input.");
      }
    }
  }

  @Override
  public boolean isSuspendable() {
    return true;
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> messages) {
  }

  public static void checkSampleDataPresent(Iterable<? extends ClcObject> inputs, ExperimentalSample ys, SampleData sdToAnalyze, List<String> messages) {
    // Adds one message naming the sample data when any input or the Y sample lacks its column.
    boolean sampleColumnExists = containsSampleColumn(inputs, ys, sdToAnalyze);
    if(!sampleColumnExists) {
      messages.add("Input does not contain sample data: " + sdToAnalyze.getName());
    }
  }

  private static boolean containsSampleColumn(Iterable<? extends ClcObject> inputs, ExperimentalSample ys, SampleData sdToAnalyze) {
    // Y is appended so the column test covers both axes, not only the channel inputs.
    List<ClcObject> iList = IteratorTools.getList(inputs.iterator());
    iList.add(ys);
    return SampleDataTools.allSamplesContainSampleColumn(iList.toArray(new ClcObject[iList.size()]), sdToAnalyze.columnEnum);
  }

  @Override
  public void calculate(OutputHandler output, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
    Activity activity = getActivity();
    activity.setCurrentActivity("Creating XY scatter plot");

    // Validation allows only one channel input, so element 0 is the X axis.
    List<ExperimentalSample> input = getInputSamples();

    ExperimentalSample xSample = input.get(0);
    ExperimentalSample ySample = toExperimentalSample(getYSample());

    output.postStatus("XY Scatter Plot data received", this);

    XYScatterPlotParameters sdExtractor = new XYScatterPlotParameters(getParameters());
    SampleData sdToAnalyze = sdExtractor.valuesToAnalyze.get();

    // The plot reads the column selected by the "values to analyze" parameter from both samples.
    XYScatterPlot scatterPlot = ExpressionScatterPlots.createScatterPlot(xSample, ySample, sdToAnalyze.columnEnum);

    output.postStatus("Will now create a XY scatter plot with " + input.size() + " samples", this);

    // The history addition sits between the paired start and end no-undo calls, so the two calls
    // must stay together.
    scatterPlot.startNoUndoBlock();
    HistoryEntry historyEntry = createHistoryEntry(input, sdToAnalyze);
    scatterPlot.addHistory(historyEntry);
    scatterPlot.endNoUndoBlock();

    // Checks for a stop request after the plot is built and before anything is posted.
    activity.checkStop();

    activity.setProgress(1.0);

    // The same plot is delivered twice: once to the output handler and once to the scatter plot
    // channel.
    output.postOutputObjects(Collections.singletonList(scatterPlot), this);

    postToChannel(scatterPlotChannel, Collections.singletonList(scatterPlot));
  }

  /**
   * Only RnaSeqSample inputs add view and expression-column entries, and the referred objects are
   * the channel inputs alone, so the Y sample is not listed.
   */
  private HistoryEntry createHistoryEntry(List<ExperimentalSample> input, SampleData sdToAnalyze) {
    String branch = "Create XY scatter";
    HistoryEntry historyEntry = new HistoryEntry(branch, getApplicationContext());
    for(ExperimentalSample expSample : input) {
      if(expSample instanceof RnaSeqSample) {
        historyEntry.addParameterEntry("Sample level (Genes or Transcripts) of sample " + expSample.getName(), expSample.getView());
        historyEntry.addParameterEntry("Selected expression value on sample " + expSample.getName(), ((RnaSeqSample) expSample).getExpressionColumnEnum().getName());
      }
    }
    historyEntry.addParameterEntry("Plotted values", sdToAnalyze.shortDisplayName);
    historyEntry.addReferredObjects(input.toArray(new ClcObject[input.size()]));
    return historyEntry;
  }

  /**
   * Denies every permission for any object and purpose, and getReason supplies the message "Create
   * Scatter Plot is running."; the other three methods grant nothing extra.
   */
  public Permissions getDeniedPermissions(ClcObject object, Object purpose) {
    return Permissions.ALL_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject object, Object purpose) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject object, Object purpose) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getReservedPermissions(ClcObject object, Object purpose) {
    return Permissions.NO_PERMISSIONS;
  }

  public String getReason() {
    return getName() + " is running.";
  }


}
