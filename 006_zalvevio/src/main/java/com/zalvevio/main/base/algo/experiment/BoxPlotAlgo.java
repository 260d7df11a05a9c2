/*
 * Turns one experiment, or a set of separate samples, into a single box plot with one data series
 * per sample, and posts that plot both to the output handler and to the output channel.
 * checkParametersAndInput checks the inputs: how many there are, whether kinds are mixed, whether
 * RNA-seq level, expression column and row counts match, and whether the chosen value column is
 * present. calculate then groups the samples by experimental group, adds each sample's values as a
 * series and records its median, mean and quartiles in a history entry. Both methods re-read the
 * parameters into the dataToPlot field themselves. As permission controller the class denies all
 * permissions and reserves none.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.settheory.PartialFunction;
import com.zalvevio.api.base.math.settheory.SetTheoryTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.datatypes.graph.AssociativeDataSeries;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.DoubleColumn;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.ExperimentalTools;
import com.zalvevio.api.main.base.data.experiment.RnaSeqSample;
import com.zalvevio.api.main.base.data.experiment.SampleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Precision;

/**
 * Declares a thread range of exactly one thread for this algorithm.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
/**
 * Algorithm for generating box plots from experiment data
 *
 *
 */
public class BoxPlotAlgo extends Algo implements PermissionController
{
  public static final String ID = "boxplot";
  public static final double VERSION = 1.00;
  public static long algoVersionUID = 13065415;
  /**
   * The channel is typed as Experiment, yet calculate and the checks iterate every input object
   * and also handle ExperimentalSample objects.
   */
  public static final ChannelDescription<Experiment> INPUT = ChannelDescription.create(
      "Experiment", Experiment.class, "input_experiment", Multiplicity.ONE);
  public static final ChannelDescription<BoxPlot> OUTPUT = ChannelDescription
      .create("Box plot", BoxPlot.class, "box_plot_results");
  /**
   * Rebuilt on every calculate run and posted once all series, names and history are set.
   */
  private BoxPlot plot;
  /**
   * Which sample column to plot, taken from the transformData parameter by both calculate and
   * checkParametersAndInput.
   */
  private SampleData dataToPlot;

  public BoxPlotAlgo(ApplicationContext environment)
  {
    super(environment);
    this.addInputChannel(INPUT.createDefaultInputChannel());
    this.addOutputChannel(OUTPUT.createDefaultOutputChannel());
  }

  /**
   * Drains the framework's input iterator into an array in iterator order; with no input the array
   * has length zero, which checkParametersAndInput reports.
   */
  private ClcObject[] setInputObjects()
  {
    KnownEndIterator<? extends ClcObject> sampleInputs = this
        .getInputObjectsIteratorProvider().iterator();

    List<ClcObject> tempList = new ArrayList<ClcObject>();
    while (sampleInputs.hasNext())
    {
      tempList.add(sampleInputs.next());
    }
    return tempList.toArray(new ClcObject[] {});
  }

  @Override
  public String getName()
  {
    return "Create Boxplot";
  }

  @Override
  public String getClassKey()
  {
    return "boxplot";
  }

  @Override
  public double getVersion()
  {
    return VERSION;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(
      com.zalvevio.api.base.algorithm.parameter.AlgoParameters parameters)
  {
    return new BoxPlotAlgoParameters(parameters);
  }

  /**
   * Starts from the base defaults and lets the interpreter write its own defaults into the same
   * object, so transformData starts as SampleData.ORIGINAL.
   */
  @Override
  public AlgoParameters createNewDefaultParameterObject()
  {
    AlgoParameters result = super.createNewDefaultParameterObject();
    new BoxPlotAlgoParameters(result).setToDefault();
    return result;
  }

  @Override
  public void calculate(OutputHandler handler,
      CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException
  {
    BoxPlotAlgoParameters p = new BoxPlotAlgoParameters(getParameters());
    this.dataToPlot = p.transformData.get();
    ClcObject[] objects = setInputObjects();
    HistoryEntry hisEntry = new HistoryEntry("Create box plot",
        this.getApplicationContext());
    // allArrays holds every sample in input order, and keyToSamples keeps insertion order, which
    // fixes the order in which series are added to the plot.
    List<ExperimentalSample> allArrays = new ArrayList<ExperimentalSample>();
    Map<ExperimentalGroup, List<ExperimentalSample>> keyToSamples = new LinkedHashMap<ExperimentalGroup, List<ExperimentalSample>>();
    boolean isExperiment = false;
    // A separate sample is added as a view at its current level; an experiment adds all its
    // samples plus one map entry per group of every factor.
    for (int i = 0; i < objects.length; i++)
    {
      if (objects[i] instanceof ExperimentalSample)
      {
        ExperimentalSample sample = (ExperimentalSample) objects[i];
        allArrays.add(sample.asSampleView(sample.getView()));
      } else if (objects[i] instanceof Experiment)
      {
        allArrays.addAll(((Experiment) objects[i]).getSamples());
        Experiment exp = (Experiment) objects[i];
        for (ExperimentalFactor factor : exp.getFactors())
        {
          for (ExperimentalGroup group : factor.getGroups())
          {
            // put replaces the value for an equal key, so a group that compares equal to one
            // already stored overwrites that entry.
            keyToSamples.put(group, group.getSamples());
          }
        }
        isExperiment = true;
      }
    }
    // Without an experiment there are no groups, so all samples go under one null key, and the
    // series-naming step below uses that null key to label each series with the sample name alone.
    if (!isExperiment)
    {
      keyToSamples.put(null, allArrays);
    }

    // checkParametersAndInput requires RNA-seq inputs to share their level and expression column,
    // so the first sample's values are recorded for all of them.
    if (objects[0] instanceof ExperimentalSample)
    {
      ExperimentalSample sample = (ExperimentalSample) objects[0];
      if (sample instanceof RnaSeqSample)
      {
        hisEntry.addParameterEntry("Levels of values analyzed",
            sample.getView());
        hisEntry
            .addParameterEntry("Selected expression value on samples ",
                ((RnaSeqSample) sample).getExpressionColumnEnum().getName());
      }
    }
    hisEntry.addParameterEntry("Used values", this.dataToPlot.longDisplayName);
    PartialFunction grouping = null;
    // A single experiment gets its grouping from ExperimentalTools; otherwise each sample name
    // becomes an element of an empty partial function. Repeated names get a counter so each sample
    // keeps its own entry: three samples named A become A, A#2 and A#3.
    if (objects.length == 1 && objects[0] instanceof Experiment)
    {
      grouping = ExperimentalTools.createSampleGrouping((Experiment) objects[0]);
    } else
    {
      Set<String> sampleNames = new LinkedHashSet<String>(allArrays.size());
      for (ExperimentalSample sample : allArrays)
      {
        String sampleName = sample.getName();
        int uniqueCounter = 2;
        while (sampleNames.contains(sampleName))
        {
          sampleName = sample.getName() + "#" + (uniqueCounter++);
        }
        sampleNames.add(sampleName);
      }
      grouping = SetTheoryTools.createEmptyPartialFunction(sampleNames);
    }

    this.plot = new BoxPlot("Box plot", grouping, isExperiment);
    // The no-undo block opened here is closed near the end of calculate, after the long names and
    // history have been set.
    this.plot.startNoUndoBlock();
    this.plot.setTitle("Box Plot");
    this.plot.setName("Box Plot");
    // Running series index across all groups: it gives each series its x position and is the index
    // used to read back that series' statistics from the plot.
    int i = 0;

    StringBuffer sb = new StringBuffer();

    for (ExperimentalGroup gr : keyToSamples.keySet())
    {
      // Each group gets an equal share of progress, split evenly among its samples; with four
      // groups of two samples each sample marks 0.125 of the run done.
      Activity child = this.progressMeasurer.getChildActivity(1d / ((double) keyToSamples
          .keySet().size()));
      for (ExperimentalSample ea : keyToSamples.get(gr))
      {
        // Reads the column chosen by dataToPlot; the cast throws ClassCastException if that column
        // is not a DoubleColumn.
        double[] exprdata = ((DoubleColumn) ea.getSampleColumn(this.dataToPlot.columnEnum))
            .toDoubleArray();
        // Every point of a series shares x = i + 1, so the first series sits at x = 1 and the
        // second at x = 2.
        double[] xdata = new double[exprdata.length];
        Arrays.fill(xdata, i + 1);
        String arrayName = ea.getName();
        // Inside an experiment the series is named "group (sample)"; under the null key it is just
        // the sample name.
        String name = gr != null ? gr.getName() + " (" + arrayName + ")" : ea
            .getName();
        AssociativeDataSeries ds = new AssociativeDataSeries(name, name,
            "Expression", xdata, exprdata, new String[] { arrayName });
        ds.setXTitle("Samples");
        ds.setYTitle(this.dataToPlot.longDisplayName);
        this.plot.addData(ds);

        // Statistics are read from the plot at index i, so they are only available after addData;
        // percentile entries 25 and 75 give the quartiles, and each value is rounded to three
        // decimals, so 1.23456 becomes 1.235.
        StringBuffer sampleStats = new StringBuffer();
        sampleStats.append("    median: ");
        sampleStats.append(Precision.round(plot.getMedian(i), 3));
        sampleStats.append("    mean: ");
        sampleStats.append(Precision.round(plot.getMean(i), 3));
        sampleStats.append("    25%-ile: ");
        sampleStats.append(Precision.round(plot.getPercentiles(i)[25], 3));
        sampleStats.append("    75%-ile: ");
        sampleStats.append(Precision.round(plot.getPercentiles(i)[75], 3));
        hisEntry.addParameterEntry(arrayName, sampleStats.toString());

        // Counts NaN and infinite values; each sample with at least one adds a line to the history
        // comment saying they were ignored.
        int ignoredCount = (int) Arrays.stream(exprdata).filter(d -> Double.isNaN(d) || Double.isInfinite(d)).count();
        if (0 < ignoredCount) {
          sb.append(arrayName + " had " + ignoredCount + " non-real values - these were ignored.\n");
        }

        i++;
        Activity child2 = child.getChildActivity(1d / ((double) keyToSamples.get(gr)
            .size()));
        child2.setProgress(1);
      }
    }

    hisEntry.addReferredObjects(objects);
    hisEntry.setComment(sb.toString());

    ClcObject[] input = objects;
    // One long name per sample: separate samples keep their own name, while experiment samples get
    // "group: sample", prefixed by "factor, " when the experiment has more than one factor, as in
    // "Treatment, Control: S1".
    String[] longSampleNames = new String[allArrays.size()];
    int longSampleIndex = 0;
    for (int k = 0; k < input.length; k++)
    {
      if (input[k] instanceof ExperimentalSample)
      {
        longSampleNames[longSampleIndex++] = input[k].getName();
      }
      if (input[k] instanceof Experiment)
      {
        Experiment exp = (Experiment) input[k];
        for (ExperimentalFactor factor : exp.getFactors())
        {
          String factorName = factor.getName();
          for (ExperimentalGroup group : factor.getGroups())
          {
            String groupName = group.getName();
            for (ExperimentalSample sample : group.getSamples())
            {
              StringBuffer longSampleName = new StringBuffer();
              if (1 < exp.getFactors().size())
              {
                longSampleName.append(factorName);
                longSampleName.append(", ");
              }
              longSampleName.append(groupName);
              longSampleName.append(": ");
              longSampleName.append(sample.getName());
              longSampleNames[longSampleIndex++] = longSampleName.toString();
            }
          }
        }
      }
    }
    // Names of separate samples are sorted alphabetically, while experiment names keep factor and
    // group order.
    if (!isExperiment)
    {
      Arrays.sort(longSampleNames);
    }
    this.plot.setLongSampleNames(longSampleNames);
    this.plot.addHistory(hisEntry);

    this.plot.endNoUndoBlock();

    handler.postOutputObjects(Collections.singletonList(this.plot), this);
    postToChannel(OUTPUT, Collections.singletonList(this.plot));
  }

  @Override
  public void checkParametersAndInput(Target<String> problems)
  {
    // Reads the parameters and input itself, so it can run before calculate has set anything.
    super.checkParametersAndInput(problems);
    BoxPlotAlgoParameters p = new BoxPlotAlgoParameters(getParameters());
    this.dataToPlot = p.transformData.get();
    ClcObject[] objects = setInputObjects();

    if (Null.isEmpty(objects))
    {
      problems.put("No input received by box plot");
    }

    // Compares each input with the next, so inputs a, b, c are checked as a-b and b-c. Level is
    // compared with the previous input, expression column with the first; either mismatch returns
    // at once, so the checks after it are not reported.
    for (int i = 0; i < objects.length - 1; i++)
    {

      if ((objects[i + 1] instanceof RnaSeqSample)
          && (objects[i] instanceof RnaSeqSample))
      {

        if (!((RnaSeqSample) objects[i + 1]).getView().equalsIgnoreCase(((RnaSeqSample) objects[i]).getView()))
        {
          problems.put("Rna-seq samples must have same level (either gene or transcript");
          return;
        }
        if (((RnaSeqSample) objects[i + 1]).getExpressionColumnEnum() != ((RnaSeqSample) objects[0]).getExpressionColumnEnum())
        {
          problems.put("Samples should have same expression values. They differ: "
              + ((RnaSeqSample) objects[i + 1]).getExpressionColumnEnum().getName()
              + "/"
              + ((RnaSeqSample) objects[i]).getExpressionColumnEnum().getName()
              + ".");
          return;
        }
      }
      // A row-count mismatch is recorded without returning, so one problem is added for each
      // differing adjacent pair.
      if ((objects[i + 1] instanceof ExperimentalSample)
          && (objects[i] instanceof ExperimentalSample))
      {
        if (((ExperimentalSample) objects[i]).getRowCount() != ((ExperimentalSample) objects[i + 1])
            .getRowCount())
        {
          problems.put("All selected samples must have the same number of features (rows)");
        }
      }
    }
    int numberOfExperiments = 0;
    for (ClcObject e : objects)
    {
      if (e instanceof Experiment)
      {
        numberOfExperiments += 1;
      }
    }
    if (numberOfExperiments > 1)
    {
      problems.put("Only possible to add one experiment");
    }
    // Rejects an experiment combined with any other input: one experiment plus two samples gives 3
    // - 1 = 2, which is above zero.
    if (objects.length - numberOfExperiments > 0 && numberOfExperiments > 0)
    {
      problems.put("Not possible to add a mixture of experiments and samples");
    }
    // For any transform other than ORIGINAL, only the experiment's first sample is checked for the
    // needed column; an experiment with no samples fails this check as well.
    if (!p.transformData.get().equals(SampleData.ORIGINAL) && objects.length > 0 && objects[0] instanceof Experiment){
      Experiment e = (Experiment) objects[0];
      List<ExperimentalSample> samplesList = e.getSamples();
      if (samplesList.size() < 1 || !samplesList.get(0).getSampleColumnEnums().contains(p.transformData.get().columnEnum)){
        problems.put("Experimental data do not contain \""+ p.transformData.get().longDisplayName +"\"");
      }
    }

  }

  /**
   * Every permission on the object is reported as denied, while the reserved, notify and warn
   * methods below report none.
   */
  @Override
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.ALL_PERMISSIONS;
  }

  @Override
  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
  {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public String getReason()
  {
    return "Box plot being constructed";
  }
}
