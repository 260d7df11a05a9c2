/*
 * Runs proportion tests between the groups of an experiment's first factor and stores the results
 * as analysis columns on that same experiment. checkParametersAndInput screens the single input
 * and the parameters first. calculate then builds one Kal or Baggerley calculator per comparison,
 * covering either every unordered pair of groups or each group against a named reference, and
 * collects one StatisticalInfoHolder per completed test. All writes happen afterwards inside one
 * callable passed to the object-modification executor, framed by an undo and event block and
 * finished with a history entry built by getHistoryEntry. The permission methods declare which
 * sample-column permissions are reserved or denied.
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
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.main.base.algo.experiment.ProportionBasedStatisticalAnalysisParameters.ProportionsStatistic;
import com.zalvevio.main.base.experiment.statistics.BaggerleyTestCalculator;
import com.zalvevio.main.base.experiment.statistics.KalPropZtestCalculator;
import com.zalvevio.main.base.experiment.statistics.TestCalculator;
import com.zalvevio.main.base.experiment.statistics.TestCalculator.StatisticalInfoHolder;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

/**
 * This algorithm performs statistical tests of proportions. Investigates
 * whether a feature is differentially present within a group. Performs two kinds of hypothesis tests:
 * - 1. based on method described by Kal et al.
 * - 2. generalized Baggerley's test
 * Optionally adds Bonferroni and FDR corrected p-values.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ProportionBasedStatisticalAnalysisAlgo extends Algo implements PermissionController
{
    /**
     * Logger used only for the elapsed-time message written at the end of the calculation phase.
     */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "ProportionBasedStatisticalAnalysisAlgo");
    /**
     * Key handed out by getClassKey.
     */
    private static final String ID = "proportion_statistical_analysis";
    /**
     * Value handed out by getVersion.
     */
    private static final double VERSION = 1.2;
    public static final String NAME = "Proportion-based Statistical Analysis";
    public static long algoVersionUID = 35631490572347381L;

    /**
     * One channel description serves as both the modifying input and the default output, so the
     * experiment that is read in is the same object that is posted after being changed in place.
     */
    public static final ChannelDescription<Experiment> MODIFYING = new ChannelDescription<Experiment>("Experiment",
            "Experiment", Experiment.class, "modifying-proportion-based");

    /**
     * Constructs algo
     *
     * @param applicationContext
     */
    public ProportionBasedStatisticalAnalysisAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
        // Modifying input: calculate alters the received experiment and posts that same object,
        // rather than creating a new one.
        addInputChannel(MODIFYING.createModifyingInputChannel());
        addOutputChannel(MODIFYING.createDefaultOutputChannel());
    }
    /**
     * Calculates proportion-based statistical analysis. It calculates statistics and writes results to the
     * experiment, also writing to history. To be specific, this method
     * 1. obtains the experiment over which it is to work (the experiment is modified in place)
     * 2. interprets parameters 3. creates a TestCalculator, depending on which statistic is set
     * 4. if pairwise comparisons are requested by user, then obtains statistical info for every pair of groups
     * 5. if groups against reference are requested, then does the same for every group against the reference group
     * 6. uses objectModificationExecutor to modify the experiment within an undo and event block
     * @param handler
     * @param objectModificationExecutor
     * @throws AlgoException
     * @throws InterruptedException
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {
        // Only the first input object is read, because checkParametersAndInput reports any input
        // count other than one and any object that is not an Experiment.
        final Experiment experiment = (Experiment) getInputObjectsIterator().next();
        final ProportionBasedStatisticalAnalysisParameters p = new ProportionBasedStatisticalAnalysisParameters(getParameters());
        // calc is reassigned for each comparison, and only the StatisticalInfoHolder it returns
        // outlives the iteration.
        TestCalculator calc = null;
        List<StatisticalInfoHolder> infos = new ArrayList<StatisticalInfoHolder>();
        Activity mainActivity = getActivity();
        long startTime = System.nanoTime();
        // Only the first factor is used, and checkParametersAndInput reports experiments with more
        // than one factor.
        List<ExperimentalGroup> groups = experiment.getFactors().get(0).getGroups();
        if (p.comparisons.get().equals(Comparisons.AGAINSTREFERENCE))
        {
            // Relies on checkParametersAndInput having confirmed that the reference exists, since
            // getGroupNumber returns -1 for an unknown name. With groups [A, B, C] and reference
            // "B", this yields 1, so A and C are each compared against B.
            int selectedGroupNumber = getGroupNumber(groups, p.referenceName.get());
            ExperimentalGroup selectedGroup = groups.get(selectedGroupNumber);
            for (int j = 0; j<groups.size(); j++ )
            {
                // Each group gets an equal progress share of 1/n of the whole. With 4 groups each
                // child gets 0.25, and the child is marked complete even when it belongs to the
                // skipped reference group.
                Activity childActivity = mainActivity.getChildActivity((1./groups.size()));
                if (j != selectedGroupNumber)
                {
                    if (p.statistic.get().equals(ProportionsStatistic.KAL)){
                        // The non-reference group is passed first and the reference second, so
                        // each test is oriented as group versus reference.
                        calc = new KalPropZtestCalculator(groups.get(j), selectedGroup, p.valuesToAnalyze.get(), p.bonferroniCorrected.get(), p.fDRCorrected.get(), childActivity);
                        StatisticalInfoHolder info = ((KalPropZtestCalculator) calc).getZpropTestStatisticalInfo();
                        infos.add(info);
                    } else {
                        calc = new BaggerleyTestCalculator(groups.get(j), selectedGroup, p.valuesToAnalyze.get(), p.bonferroniCorrected.get(), p.fDRCorrected.get(), childActivity);
                        try {
                            // When a Baggerley test fails on one pair, a status message is posted
                            // and only that pair is dropped. The loop continues with the remaining
                            // groups, and no columns are written for the skipped pair.
                            StatisticalInfoHolder info = ((BaggerleyTestCalculator) calc).getBaggerleyTestStatisticalInfo();
                            infos.add(info);
                        } catch (AlgoException e) {
                            handler.postStatus("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.", this);
                        }
                    }
                }
                childActivity.setProgress(1.);
            }
        }
        else
        {
            // All-pairs mode visits each unordered pair once, because k starts at j + 1. With 4
            // groups this gives 3 + 2 + 1 + 0 = 6 comparisons, and no group is compared with
            // itself.
            for (int j = 0; j<groups.size(); j++ )
            {
                // Polls the main activity for a stop request once per outer group, and the inner
                // loop polls again before each pair.
                mainActivity.checkStop();
                Activity childActivity1 = mainActivity.getChildActivity((1./groups.size()));
                for (int k = j + 1; k<groups.size(); k++ )
                {
                    childActivity1.checkStop();
                    // Each pair requests a progress share of (n − j)/n of the outer child. With 4
                    // groups and j = 1, each pair in that row requests 0.75.
                    Activity childActivity = childActivity1.getChildActivity(((double)groups.size()-j) / (double)groups.size());
                    if (p.statistic.get().equals(ProportionsStatistic.KAL)){
                        // The later group k is passed first and the earlier group j second, which
                        // fixes the orientation of every pair.
                        calc = new KalPropZtestCalculator(groups.get(k), groups.get(j), p.valuesToAnalyze.get(), p.bonferroniCorrected.get(), p.fDRCorrected.get(), childActivity);
                        StatisticalInfoHolder info = ((KalPropZtestCalculator) calc).getZpropTestStatisticalInfo();
                        infos.add(info);
                    } else {
                            calc = new BaggerleyTestCalculator(groups.get(k), groups.get(j), p.valuesToAnalyze.get(), p.bonferroniCorrected.get(), p.fDRCorrected.get(), childActivity);
                            try {
                                // Handled the same way as in the reference branch: after a status
                                // message only this pair is skipped, not the whole run.
                                StatisticalInfoHolder info = ((BaggerleyTestCalculator) calc).getBaggerleyTestStatisticalInfo();
                                infos.add(info);
                            } catch (AlgoException e) {
                                handler.postStatus("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.", this);
                        }
                    }
                    childActivity.setProgress(1.);
                }
                childActivity1.setProgress(1.);
            }
        }
        long endTime = System.nanoTime();
        // The nanoTime difference divided by 1E09 gives seconds. The timing covers only the test
        // computations, not the later writes to the experiment.
        LOGGER.info("Time elapsed in calculate: " + (((double) endTime - startTime) / 1E09) + " seconds ");
        // The experiment is changed only inside this callable, after all tests have finished, so
        // the calculation loops above never write to it.
        objectModificationExecutor.execute(new Callable<Object>() {
            @Override
            public Object call () throws Exception {
                // Opening the block before any removal groups every column replacement and the
                // history entry into one undoable step, and endUndoAndEventBlock closes it once
                // all writes are done.
                experiment.startUndoAndEventBlock("statistical analysis of proportions");
                for (StatisticalInfoHolder info : infos)
                {
                    // Any existing analysis under the same key is removed first, so a rerun that
                    // produces the same key replaces the earlier columns instead of mixing old and
                    // new values.
                    experiment.removeAnalysis(info.analysisKey);
                    // The chosen statistic decides which column pair receives the difference and
                    // fold change: Kal writes the plain proportion columns and Baggerley writes
                    // the weighted ones.
                    if (p.statistic.get().equals(ProportionsStatistic.KAL))
                    {
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_DIFFERENCE, info.meanDiff);
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE, info.foldChange);
                    }
                    else{
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_DIFFERENCE, info.meanDiff);
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE, info.foldChange);
                    }
                    // The test statistic and p-value columns are written for both tests.
                    Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.TEST_STATISTICS, info.testStatistics);
                    Experiments.putAnalysisColumn(experiment, info.analysisKey, StatisticalAnalysisColumnEnum.P_VALUE, info.pValues);

                    // Writes any extra columns the calculator supplied in addedColumns, each keyed
                    // by its column enum, under the same analysis key.
                    for (Map.Entry<CustomColumnEnum<Double>, double[]> entry: info.addedColumns.entrySet()){
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, entry.getKey(), entry.getValue());
                    }
                }
                HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(experiment,
                        ProportionBasedStatisticalAnalysisAlgo.this);
                // Groups are read again from the first factor so that the history can record the
                // reference group's position.
                experiment.addHistory(getHistoryEntry(entry, experiment,
                        p,
                        experiment.getFactors().get(0).getGroups()));
                experiment.endUndoAndEventBlock();
                return null;
            }
        });
        // Status and output are posted after the executor call returns, and the experiment is also
        // sent on the modifying channel.
        handler.postStatus("Added columns of statistical analysis values", this);
        handler.postOutputObjects(Collections.singletonList((ClcObject) experiment), this);
        postToChannel(MODIFYING, experiment);
    }
    /**
     * This overrides the default method by
     * <OL>
     * <LI> Checking that only one experiment is selected <LI>Checks that the selected object is an Experiment
     * <LI> Checks that the experiment has one factor, more than one feature and the data to analyze
     * <LI> Checks that the reference group exists when comparing against a reference
     * <LI> Reports an error when Kal's test is chosen and experimental groups contain more than one sample </OL>
     *
     * @param errorMessages collection to which error messages are put
     */
    @Override
    public void checkParametersAndInput(Target<String> errorMessages) {
        // The base checks run first and may already add messages, and the checks below add to
        // them.
        super.checkParametersAndInput(errorMessages);
        // A wrong input count stops validation here, because the per-object checks below are
        // written for a single experiment.
        if (getInputObjectsIteratorProvider().size() != 1)
        {
            errorMessages.put("Only one experiment can be used as input");
            return;
        }
        Iterator<ClcObject> iterator = getInputObjectsIteratorProvider().iterator();
        while (iterator.hasNext())
        {
            ClcObject o = iterator.next();
            String name = o.getName()+": ";
            if (!(o instanceof Experiment))
            {
                errorMessages.put(name+"Only works on elements of type Experiment");
                // Objects that are not experiments are reported and skipped, since the remaining
                // checks call Experiment methods.
                continue;
            }

            Experiment exp = (Experiment)o;
            final ProportionBasedStatisticalAnalysisParameters p = new ProportionBasedStatisticalAnalysisParameters(getParameters());
            if (exp.getFactors().size() > 1)
            {
                errorMessages.put(name+"Experiment should have only one factor");
            }
            // At least two rows are required, so an experiment with one feature gets an error
            // message.
            if (exp.getRowCount() < 2)
            {
                errorMessages.put(name+"Tests use proportions and require > 1 features in the experiment.");
            }
            // ORIGINAL values need no column check. Any other choice must exist as a column on
            // every sample, and the first sample that lacks it ends validation with a single
            // message.
            if (!p.valuesToAnalyze.get().equals(SampleData.ORIGINAL))
            {
                for (ExperimentalSample sample : exp.getSamples())
                {
                    if (!sample.getSampleColumnEnums().contains(p.valuesToAnalyze.get().columnEnum))
                    {
                        errorMessages.put(name+"Experimental data do not contain \"" + p.valuesToAnalyze.get().longDisplayName + "\"");
                        return;
                    }
                }
            }
            List<ExperimentalGroup> groups = exp.getFactors().get(0).getGroups();
            // The reference lookup is checked only in against-reference mode, where a result of -1
            // from getGroupNumber means no group has exactly that name.
            if (p.comparisons.get().equals(Comparisons.AGAINSTREFERENCE))
                if (getGroupNumber(groups, p.referenceName.get())  == -1)
                {
                    errorMessages.put(name+"Group with name "+p.referenceName.get()+" cannot be found");
                }
            // Kal's test needs one sample per group, and the break keeps this to a single message
            // even when several groups have more than one sample.
            if (p.statistic.get().equals(ProportionsStatistic.KAL)) {
                for (ExperimentalGroup group : exp.getFactors().get(0).getGroups())
                {
                    if (group.getSamples().size() > 1)
                    {
                        errorMessages.put(name+"Kal's test requires one sample per group");
                        break;
                    }
                }
            }
        }
    }
    /**
     * Records the chosen test, comparison mode, data used and both correction flags on the given
     * entry, and returns that same entry.
     */
    public HistoryEntry getHistoryEntry(HistoryEntry entry, ClcObject target,
            final ProportionBasedStatisticalAnalysisParameters p,  List<ExperimentalGroup> groups) {
            if (p.statistic.get().equals(ProportionsStatistic.KAL)) {
                entry.addParameterEntry("Test", "Kal's test");
            }else {
                entry.addParameterEntry("Test", "Baggerley's test");
            }
        // Any comparison value other than ALLPAIRS is recorded as against-reference, together with
        // the reference name and position.
        if (p.comparisons.get().equals(Comparisons.ALLPAIRS))
        {
            entry.addParameterEntry("All pairs", "yes");
        }
        else
        {
            entry.addParameterEntry("Against reference group", "yes");
            entry.addParameterEntry("Reference group name", p.referenceName.get());
            NumberFormat formatter = NumberFormat.getNumberInstance();
            // The position is stored 1-based and formatted with the default locale's number
            // format, so a reference at index 2 is recorded as "3".
            entry.addParameterEntry("Reference group number", formatter.format(getGroupNumber(groups, p.referenceName.get())+1));
        }
        entry.addParameterEntry("Data used", p.valuesToAnalyze.get().longDisplayName);
        if (p.bonferroniCorrected.get())
            entry.addParameterEntry("Calculate Bonferroni corrected p-values", "Yes");
        else
            entry.addParameterEntry("Calculate Bonferroni corrected p-values", "No");
        if (p.fDRCorrected.get())
            entry.addParameterEntry("Calculate FDR corrected p-values", "Yes");
        else
            entry.addParameterEntry("Calculate FDR corrected p-values", "No");
        return entry;
    }

    /** {@inheritDoc} */
    @Override
    protected ProportionBasedStatisticalAnalysisParameters getInterpreter(AlgoParameters parameters)
    {
        // Wraps the raw parameters in the same interpreter type that calculate and
        // checkParametersAndInput each build for themselves.
        return new ProportionBasedStatisticalAnalysisParameters(parameters);
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return NAME;
    }
    /**
     * Finds group ID within a given list of Experimental Groups.
     *
     * @param groups a list of groups
     * @param grpName name of the group for which group id is to be determined
     * @return integer ID of the group, -1 if the group with this name could not be found
     */
    private static int getGroupNumber(List<ExperimentalGroup> groups, String grpName)
    {
        // Linear search by exact name match. With duplicate names the first index wins, and an
        // empty list or no match returns -1; for example, [A, B, C] with "C" returns 2.
        int cnt = 0;
        for (final ExperimentalGroup grp : groups)
        {
            if (grp.getName().equals(grpName))
            {
                return cnt;
            }
            cnt ++;
        }
        return -1;
    }

    /**
     * The denied set is the union of the add/remove-columns and change-column-data sample
     * permissions, whichever object or seeker asks.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        return Permissions.union(ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION,ExperimentalSample.CHANGE_COLUMN_DATA_PERMISSION);
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        // No notify permissions are returned for any object or seeker.
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        // The same fixed text is returned on every call.
        return "Analyzing experiment with count-based statistics ";
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        // Only the add/remove-columns permission is reserved, while change-column-data appears
        // only in the denied set.
        return ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker)
    {
        // No warn permissions are returned for any object or seeker.
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }
}
