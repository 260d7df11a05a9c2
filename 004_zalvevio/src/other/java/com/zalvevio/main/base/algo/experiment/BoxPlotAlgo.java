/*
 * Builds a box plot from one experiment or from loose samples, with one data series per sample,
 * and records median, mean and percentiles for each sample in the plot's history. calculate reads
 * the chosen value type from the parameters and collects samples per experimental group, or under
 * a single null group for loose samples. It then builds the plot's sample grouping, adds the
 * series in group order, attaches long sample names and history, and posts the plot.
 * checkParametersAndInput reads the same parameter and reports input problems to a sink.
 * valuesToAnalyze is written by both methods; boxPlot is written only by calculate.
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
 * Minimum and maximum thread counts are both 1.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class BoxPlotAlgo extends Algo implements PermissionController
{
    public static final String CLASS_KEY = "boxplot";
    public static final double VERSION = 1.0;
    public static long CLASS_REVISION = 13065415L;
    
    public static final ChannelDescription<Experiment> INPUT_CHANNEL = ChannelDescription.create("Experiment", Experiment.class, "input_experiment", Multiplicity.ONE);
    public static final ChannelDescription<BoxPlot> OUTPUT_CHANNEL = ChannelDescription.create("Box plot", BoxPlot.class, "box_plot_results");
    
    /**
     * Plot under construction, created and filled in calculate and then handed to both the output
     * handler and the output channel.
     */
    private BoxPlot boxPlot;
    /**
     * Column and display name of the chosen value type, reread from the parameters on every
     * calculate and every check call.
     */
    private SampleData valuesToAnalyze;
    
    public BoxPlotAlgo(ApplicationContext applicationContext) 
    {
        super(applicationContext);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * Drains the input iterator into an array in iteration order; later code treats index 0 as the
     * first selected object, and every element is cast to ClcObject.
     */
    private ClcObject[] getInputObjects() 
    {
        KnownEndIterator it = getInputObjectsIteratorProvider().iterator();
        List<ClcObject> inputObjects = new ArrayList<>();
        while(it.hasNext())
        {
            inputObjects.add((ClcObject) it.next());
        }
        return inputObjects.toArray(new ClcObject[0]);
    }
    
    @Override
    public String getName() 
    {
        return "Create Boxplot";
    }

    @Override
    public String getClassKey() 
    {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() 
    {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) 
    {
        return new BoxPlotAlgoParameters(params);
    }

    @Override
    public AlgoParameters createNewDefaultParameterObject()
    {
        // The interpreter writes its defaults into this parameter object, which is what gets
        // returned; the interpreter itself is discarded.
        AlgoParameters parameters = super.createNewDefaultParameterObject();
        BoxPlotAlgoParameters interpreter = new BoxPlotAlgoParameters(parameters);
        interpreter.setToDefault();
        return parameters;
    }
    
    @Override
    public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException 
    {
        // Read first so the column and display name are fixed before any sample is visited.
        valuesToAnalyze = new BoxPlotAlgoParameters(getParameters()).transformData.get();
        
        ClcObject[] inputObjects = getInputObjects();
        HistoryEntry history = new HistoryEntry("Create box plot", getApplicationContext());
        List<ExperimentalSample> samples = new ArrayList<>();
        Map<ExperimentalGroup, List<ExperimentalSample>> groupsToSamples = new LinkedHashMap<>();
        boolean isExperiments = false;
        // A loose sample contributes a view of itself at its current view, while an experiment
        // contributes all its samples plus one map entry per group of every factor. A sample in
        // groups of two factors is therefore visited once per group.
        for (int i = 0; i < inputObjects.length; i++)
        {
            if (inputObjects[i] instanceof ExperimentalSample)
            {
                ExperimentalSample sample = (ExperimentalSample) inputObjects[i];
                samples.add(sample.asSampleView(sample.getView()));
            }
            else if (inputObjects[i] instanceof Experiment)
            {
                samples.addAll(((Experiment) inputObjects[i]).getSamples());
                for (ExperimentalFactor experimentalFactor : ((Experiment) inputObjects[i]).getFactors())
                {
                    for (ExperimentalGroup experimentalGroup : experimentalFactor.getGroups())
                    {
                        groupsToSamples.put(experimentalGroup, experimentalGroup.getSamples());
                    }
                }
                isExperiments = true;
            }
        }
        // Without an experiment, every sample sits under one null key, which later yields series
        // named after the sample alone.
        if (!isExperiments)
        {
            groupsToSamples.put(null, samples);
        }

        // Only the first input decides whether the RNA-seq level and expression column go into the
        // history.
        if (inputObjects[0] instanceof ExperimentalSample)
        {
            ExperimentalSample sample = (ExperimentalSample) inputObjects[0];
            if (sample instanceof RnaSeqSample)
            {
                history.addParameterEntry("Levels of values analyzed",sample.getView());
                RnaSeqSample rseq = (RnaSeqSample) sample;
                history.addParameterEntry("Selected expression value on samples ", rseq.getExpressionColumnEnum().getName());
            }
        }
        history.addParameterEntry("Used values", valuesToAnalyze.longDisplayName);

        PartialFunction<String, ? extends ExperimentalSample> sampleMap;
        // A single experiment supplies its own sample grouping; any other input gets a grouping
        // with no assignments over unique sample names.
        if (inputObjects.length == 1 && inputObjects[0] instanceof Experiment)
        {
            // existing group information will be used
            sampleMap = ExperimentalTools.createSampleGrouping((Experiment) inputObjects[0]);
        }
        else
        {
            // group information is created on the spot
            Set<String> sampleNames = new LinkedHashSet<>(samples.size());
            for (ExperimentalSample sample : samples)
            {
                // Duplicate names get a numeric suffix starting at 2, so three samples named A
                // become A, A#2 and A#3.
                String uniqueSampleName = sample.getName();
                int suffix = 2;
                while (sampleNames.contains(uniqueSampleName))
                {
                    uniqueSampleName = sample.getName() + "#" + (suffix++);
                }
                sampleNames.add(uniqueSampleName);
            }
            sampleMap = SetTheoryTools.createEmptyPartialFunction(sampleNames);
        }

        boxPlot = new BoxPlot("Box plot", sampleMap, isExperiments );
        // Title, name and all series are set inside a no-undo block that is closed just before the
        // plot is posted.
        boxPlot.startNoUndoBlock();
        boxPlot.setTitle("Box Plot");
        boxPlot.setName("Box Plot");
        // Running series position across all groups. It is the index used to read each series'
        // statistics back from the plot, and one less than the series' x position.
        int index = 0;
        StringBuffer warnings = new StringBuffer();
        for (ExperimentalGroup samplesGroup : groupsToSamples.keySet()) 
        {
            // Each group gets an equal share of progress, and each sample in the group an equal
            // share of that.
            Activity progress = progressMeasurer.getChildActivity(1.0/(groupsToSamples.keySet().size()));
            for (ExperimentalSample sample : groupsToSamples.get(samplesGroup)) 
            {
                // The cast assumes the chosen column of every sample holds doubles.
                @SuppressWarnings("unchecked")
                DoubleColumn<? extends ExperimentalSample> column = (DoubleColumn<? extends ExperimentalSample>) sample.getSampleColumn(valuesToAnalyze.columnEnum);
                double[] values = column.toDoubleArray();
                
                // Every point of a series shares the x position index+1, so each sample forms its
                // own box; the third series has x = 3 for all its values.
                double[] colIndexes = new double[values.length];
                Arrays.fill(colIndexes, index+1);                
                String sampleTitle = sample.getName();
                // Grouped samples are labelled as group name followed by the sample name in
                // parentheses, e.g. "Treated (S1)"; loose samples keep their plain name.
                String seriesName = samplesGroup != null ? samplesGroup.getName() + " (" + sampleTitle + ")" : sample.getName();
                AssociativeDataSeries series = new AssociativeDataSeries(seriesName, seriesName, "Expression", colIndexes, values, new String[]{ sampleTitle });
                series.setXTitle("Samples");
                series.setYTitle(valuesToAnalyze.longDisplayName);
                boxPlot.addData(series);
                
                StringBuffer  stat = new StringBuffer();
                // Statistics are read back after the series is added, at the same index, and each
                // is rounded to three decimals.
                stat.append("    median: ")
                    .append(Precision.round(boxPlot.getMedian(index), 3))
                    .append("    mean: ")
                    .append(Precision.round(boxPlot.getMean(index), 3))
                    .append("    25%-ile: ")
                    .append(Precision.round(boxPlot.getPercentiles(index)[24], 3))
                    .append("    75%-ile: ")
                    .append(Precision.round(boxPlot.getPercentiles(index)[75], 3));
                history.addParameterEntry(sampleTitle , stat.toString());
                // Counts NaN and infinite values, which are used only for the warning text stored
                // as the history comment.
                final int nrNanValues = (int) Arrays.stream(values).filter( value -> (Double.isNaN(value) || Double.isInfinite(value))).count();
                if (0 < nrNanValues)
                {
                    warnings.append(sampleTitle).append(" had ").append(nrNanValues).append(" non-real values - these were ignored.\n");
                }
                index++;
                // Marks this sample's share of its group's progress as done.
                progress.getChildActivity(1.0/groupsToSamples.get(samplesGroup).size()).setProgress(1.0);
            }
        }

        history.addReferredObjects(inputObjects);
        history.setComment(warnings.toString());

        // Long names are rebuilt in input order. A loose sample uses its object name. An
        // experiment sample uses "group: sample", prefixed by "factor, " when the experiment has
        // more than one factor, e.g. "Time, 2h: S1".
        String[] sampleFullNames = new String[samples.size()];
        int count = 0;
        for (int i = 0; i < inputObjects.length; i++) 
        {
            if (inputObjects[i] instanceof ExperimentalSample) 
            {
                sampleFullNames[count++] = inputObjects[i].getName();
            }
            else if (inputObjects[i] instanceof Experiment) 
            {
                Experiment exp = (Experiment) inputObjects[i];
                for (ExperimentalFactor experimentalFactor : exp.getFactors()) 
                {
                    final String factorName = experimentalFactor.getName();
                    for (ExperimentalGroup experimentalGroup : experimentalFactor.getGroups()) 
                    {
                        final String groupName = experimentalGroup.getName();
                        for (ExperimentalSample experimentalSample : experimentalGroup.getSamples()) 
                        {
                            StringBuffer longName = new StringBuffer();
                            if (exp.getFactors().size() > 1) 
                            {
                                longName.append(factorName).append(", ");
                            }
                            longName.append(groupName).append(": ").append(experimentalSample.getName());
                            sampleFullNames[count++] = longName.toString();
                        }
                    }
                }
            }
        }
        // Loose sample names are sorted alphabetically; experiment names keep factor and group
        // order.
        if (!isExperiments)
        {
            Arrays.sort(sampleFullNames);
        }
        boxPlot.setLongSampleNames(sampleFullNames);
        boxPlot.addHistory(history);
        boxPlot.endNoUndoBlock();
        
        // The same plot object goes to the output handler and to the output channel.
        handler.postOutputObjects(Collections.singletonList(boxPlot), this);
        
        postToChannel(OUTPUT_CHANNEL, Collections.singletonList(boxPlot));
    }

    /**
     * Posts each problem to sink. RNA-seq level or expression mismatches stop the checks at once;
     * every other problem is posted and checking continues.
     */
    @Override
    public void checkParametersAndInput(Target<String> sink)
    {
        super.checkParametersAndInput(sink);
        
        BoxPlotAlgoParameters interpreter = new BoxPlotAlgoParameters(getParameters());
        valuesToAnalyze = interpreter.transformData.get();
        
        ClcObject[] input = getInputObjects();
        
        // need input data
        if (Null.isEmpty(input)) 
        {
            sink.put("No input received by box plot");
        }
        
        // rnaseq samples need the same basic features
        for(int i = 0; i < input.length - 1; i++)
        {
            if(input[i+1] instanceof RnaSeqSample && input[i] instanceof RnaSeqSample)
            {
                if(!((RnaSeqSample)input[i+1]).getView().equalsIgnoreCase(((RnaSeqSample)input[i]).getView()))
                {
                    sink.put("Rna-seq samples must have same level (either gene or transcript");
                    return;
                }
                // The expression column of each later RNA-seq sample is compared against that of
                // the first input.
                if (((RnaSeqSample)input[i+1]).getExpressionColumnEnum() != ((RnaSeqSample)input[0]).getExpressionColumnEnum())
                {
                    sink.put("Samples should have same expression values. They differ: " + 
                        ((RnaSeqSample)input[i+1]).getExpressionColumnEnum().getName() + "/" + ((RnaSeqSample)input[i]).getExpressionColumnEnum().getName() + ".");
                    return;
                }
            }
            // Row counts are compared for any adjacent pair of samples, RNA-seq or not, without
            // returning, so several mismatches may each be posted.
            if (input[i+1] instanceof ExperimentalSample && input[i] instanceof ExperimentalSample)
            {
                if( ((ExperimentalSample) input[i]).getRowCount() != ((ExperimentalSample) input[i+1]).getRowCount())
                {
                    sink.put("All selected samples must have the same number of features (rows)");
                }
            }
        }
        int experimentCount = 0;
        for (int j = 0; j < input.length; j++) 
        {
            if (input[j] instanceof Experiment)
            {                
                experimentCount++;
            }
        }
        // Two samples plus one experiment give 3 - 1 = 2 non-experiments with experimentCount 1,
        // so the mixture message below is posted.
        if (experimentCount > 1)
        {
            sink.put("Only possible to add one experiment");
        }
        if (input.length - experimentCount > 0 && experimentCount > 0)
        {
            sink.put("Not possible to add a mixture of experiments and samples");
        }
        // For a transformed value type, only the first sample of a leading experiment is checked
        // for the needed column; an experiment with no samples is reported too.
        if (!interpreter.transformData.get().equals(SampleData.ORIGINAL) && input.length > 0 && input[0] instanceof Experiment)
        {            
            Experiment exp = (Experiment)input[0];
            List<? extends ExperimentalSample> samples = exp.getSamples();
            if (samples.size() < 1 || !samples.get(0).getSampleColumnEnums().contains(interpreter.transformData.get().columnEnum))
            {
                sink.put("Experimental data do not contain \"" + interpreter.transformData.get().longDisplayName + "\""); 
            }
        }
    }
    
    /**
     * Denies every permission on targets while the plot is built; nothing is reserved, notified or
     * warned, and getReason supplies the text.
     */
    public Permissions getDeniedPermissions(ClcObject target, Object source) 
    {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject target, Object source) 
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject target, Object source) 
    {
        return Permissions.NO_PERMISSIONS;
    }
    
    public Permissions getWarnPermissions(ClcObject target, Object source) 
    {
        return Permissions.NO_PERMISSIONS;
    }
    
    public String getReason() 
    {
        return "Box plot being constructed";
    }
}
