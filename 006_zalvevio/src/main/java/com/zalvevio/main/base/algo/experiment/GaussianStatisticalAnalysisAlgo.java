/*
 * Runs a t-test or an ANOVA over the groups of an experiment's first factor and writes the results
 * back into that same experiment as analysis columns. calculate first does all the numeric work
 * and gathers one result holder per comparison. It then gives a single callable to the
 * object-modification executor, which removes stale analyses and writes the columns and history
 * entries between startUndoAndEventBlock and endUndoAndEventBlock. checkParametersAndInput rejects
 * inputs and parameter combinations that calculate relies on never seeing. The permission methods
 * restrict column changes on samples while the algorithm works.
 */
package com.zalvevio.main.base.algo.experiment;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.main.base.data.experiment.CustomColumnEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.Experimental;
import com.zalvevio.api.main.base.data.experiment.ExperimentalFactor;
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;
import com.zalvevio.main.base.experiment.statistics.AnovaCalculator;
import com.zalvevio.main.base.experiment.statistics.TestCalculator;
import com.zalvevio.main.base.experiment.statistics.TtestCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Declares both the minimum and maximum thread count for this algorithm as one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class GaussianStatisticalAnalysisAlgo extends Algo implements PermissionController {

    public static final String NAME = "Gaussian Statistical Analysis";
    public static final String ID = "gaussian_statistical_analysis";
    public static final double VERSION = 1.2;

    public static long algoVersionUID = -1225486820871160000L;
    /**
     * One description serves as the modifying input channel, the default output channel and the
     * channel posted to at the end of calculate, so the experiment read is the experiment written.
     */
    public static final ChannelDescription<Experiment> MODIFYING = new ChannelDescription<Experiment>("Experiment", "Experiment", Experiment.class, "modifying-gaussian");

    public GaussianStatisticalAnalysisAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel((InputChannel)(MODIFYING.createModifyingInputChannel()));
        addOutputChannel(MODIFYING.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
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
    protected GaussianStatisticalAnalysisParameters getInterpreter(AlgoParameters parameters) {
        return new GaussianStatisticalAnalysisParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Only the first input object is used; checkParametersAndInput reports a problem unless
        // there is exactly one input and it is an Experiment.
        final Experiment experiment = (Experiment) this.getInputObjectsIterator().next();
        // Two pairing flags travel side by side: whether the experiment's samples are paired, and
        // whether the user asked for pairing. Both are handed to the calculators.
        final boolean areSamplePaired = experiment.samplesArePaired();
        final GaussianStatisticalAnalysisParameters params = new GaussianStatisticalAnalysisParameters(this.getParameters());
        final boolean usePairing = (Boolean) params.pairing.get();
        final SampleData dataToUse = (SampleData) params.valuesToAnalyze.get();
        final boolean isHomogeneous = ((GaussianStatisticalAnalysisParameters.Variances) params.variances.get()).equals(GaussianStatisticalAnalysisParameters.Variances.HOMOGENEOUS);
        final boolean bonferroni = (Boolean) params.bonferroniCorrected.get();
        final boolean fdr = (Boolean) params.fDRCorrected.get();
        // Every test compares groups of the first factor only, so the experiment must have at
        // least one factor.
        final List<ExperimentalGroup> groups = ((ExperimentalFactor) experiment.getFactors().get(0)).getGroups();
        final List<TestCalculator.StatisticalInfoHolder> infos = new ArrayList<TestCalculator.StatisticalInfoHolder>();
        TestCalculator calc = null;
        final Activity activity = getActivity();
        if (((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.TTEST)) {
            TestCalculator.StatisticalInfoHolder ttestStatisticalInfo;
            final int groupSize = groups.size();
            if (((Comparisons) params.comparisons.get()).equals(Comparisons.AGAINSTREFERENCE)) {
                // getGroup throws IllegalArgumentException for an unknown name;
                // checkParametersAndInput reports that case as a problem first.
                final ExperimentalGroup selectedGroup = getGroup(groups, (String) params.referenceName.get());
                for (int j = 0; j < groupSize; ++j) {
                    // The reference group is skipped, so with 4 groups this makes 3 tests, each
                    // passing the other group first and the reference second.
                    if (!selectedGroup.equals(groups.get(j))) {
                        // The progress share per test is one over the number of unordered pairs:
                        // for 4 groups, 4*3/2 = 6 gives 1/6 each.
                        calc = new TtestCalculator(groups.get(j), selectedGroup, areSamplePaired, usePairing, dataToUse, isHomogeneous, bonferroni, fdr, activity.getChildActivity(1.0 / (groupSize * (groupSize - 1) / 2.0)));
                        ttestStatisticalInfo = ((TtestCalculator) calc).getTtestStatisticalInfo();
                        infos.add(ttestStatisticalInfo);
                    }
                }
            } else {
                // All-pairs mode visits each unordered pair once, with k > j. Four groups give 6
                // tests in the order (0,1), (0,2), (0,3), (1,2), (1,3), (2,3), and the later group
                // is passed first.
                for (int j = 0; j < groupSize; ++j) {
                    final ExperimentalGroup group1 = groups.get(j);
                    for (int k = j + 1; k < groupSize; ++k) {
                        final ExperimentalGroup group2 = groups.get(k);
                        calc = new TtestCalculator(group2, group1, areSamplePaired, usePairing, dataToUse, isHomogeneous, bonferroni, fdr, activity.getChildActivity(1.0 / (groupSize * (groupSize - 1) / 2.0)));
                        ttestStatisticalInfo = ((TtestCalculator) calc).getTtestStatisticalInfo();
                        infos.add(ttestStatisticalInfo);
                    }
                }
            }
        } else {
            // A single calculator covers all groups together and receives the whole activity
            // rather than a child share, so infos holds exactly one holder.
            calc = new AnovaCalculator(groups, usePairing, areSamplePaired, dataToUse, bonferroni, fdr, activity);
            final AnovaCalculator anovaCalc = (AnovaCalculator) calc;
            final TestCalculator.StatisticalInfoHolder anovaStatisticalInfo = anovaCalc.getAnovaStatisticalInfo();
            infos.add(anovaStatisticalInfo);
        }
        // This method makes no change to the experiment before this point; every removal and write
        // happens inside the callable, after all calculators have been built.
        objectModificationExecutor.execute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The removals, column writes and history entries below all sit between this call
                // and endUndoAndEventBlock at the end of the callable.
                experiment.startUndoAndEventBlock("statistical analysis");
                for (final TestCalculator.StatisticalInfoHolder info : infos) {
                    // Removing the analysis under the same key before writing means a rerun with
                    // the same settings leaves one set of columns for that key, not two.
                    experiment.removeAnalysis(info.analysisKey);
                    // Drop earlier ANOVA results for every kind of analyzed data
                    if (((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.ANOVA)) {
                        experiment.removeAnalysis(ExperimentFactory.getInstance().createAnalysisKey(experiment, StatisticalAnalysisEnum.ANOVA_ORIGINAL, Collections.singletonList((Experimental) experiment.getFactors().get(0)), new Object[0]));
                        experiment.removeAnalysis(ExperimentFactory.getInstance().createAnalysisKey(experiment, StatisticalAnalysisEnum.ANOVA_NORMALIZED, Collections.singletonList((Experimental) experiment.getFactors().get(0)), new Object[0]));
                        experiment.removeAnalysis(ExperimentFactory.getInstance().createAnalysisKey(experiment, StatisticalAnalysisEnum.ANOVA_TRANSFORMED, Collections.singletonList((Experimental) experiment.getFactors().get(0)), new Object[0]));
                    }
                    // The column kinds depend on the test: a t-test stores the difference and fold
                    // change between two group means, while ANOVA stores the range of group means
                    // and the largest fold change among them.
                    Experiments.putAnalysisColumn(experiment, info.analysisKey, ((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.TTEST) ? ((CustomColumnEnum) StatisticalAnalysisColumnEnum.GROUP_MEAN_DIFFERENCE) : ((CustomColumnEnum) StatisticalAnalysisColumnEnum.RANGE_GROUP_MEANS), info.meanDiff);
                    Experiments.putAnalysisColumn(experiment, info.analysisKey, ((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.TTEST) ? ((CustomColumnEnum) StatisticalAnalysisColumnEnum.GROUP_MEAN_FOLD_CHANGE) : ((CustomColumnEnum) StatisticalAnalysisColumnEnum.MAX_GROUP_MEANS_FOLD_CHANGE), info.foldChange);
                    // When every group has a single sample, only the mean-based columns are
                    // written. The test-statistic, p-value and extra calculator columns are left
                    // out.
                    if (!GaussianStatisticalAnalysisAlgo.allGroupsHaveOneSample(experiment)) {
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, (CustomColumnEnum) StatisticalAnalysisColumnEnum.TEST_STATISTICS, info.testStatistics);
                        Experiments.putAnalysisColumn(experiment, info.analysisKey, (CustomColumnEnum) StatisticalAnalysisColumnEnum.P_VALUE, info.pValues);
                        // Each extra column the calculator put in addedColumns is written under
                        // the same analysis key, keyed by its own column enum.
                        for (final Map.Entry<CustomColumnEnum<Double>, double[]> entry : info.addedColumns.entrySet()) {
                            Experiments.putAnalysisColumn(experiment, info.analysisKey, entry.getKey(), entry.getValue());
                        }
                    }
                }
                // The entry is created here, its parameter lines are appended by one of the two
                // helpers below, and it is then added to the experiment's history.
                final HistoryEntry entry2 = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(experiment, GaussianStatisticalAnalysisAlgo.this);
                // This uses the same single-sample test as the column writes above, so the history
                // text matches the columns that were actually written.
                if (GaussianStatisticalAnalysisAlgo.allGroupsHaveOneSample(experiment)) {
                    experiment.addHistory(GaussianStatisticalAnalysisAlgo.this.getOneSamplePerGroupHistory(entry2, params));
                } else {
                    experiment.addHistory(GaussianStatisticalAnalysisAlgo.this.getStatTestHistory(entry2, params, experiment.samplesArePaired()));
                }
                experiment.addHistory(entry2);
                experiment.endUndoAndEventBlock();
                return null;
            }
        });
        // Status and output are posted after execute returns, which happens once the executor has
        // run the modification callable.
        handler.postStatus("Added columns of statistical analysis values", this);
        handler.postOutputObjects(Collections.singletonList(experiment), this);
        postToChannel(MODIFYING, experiment);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        // Any count other than one is reported at once, and the method returns before looking at
        // the object itself.
        if (this.getInputObjectsIteratorProvider().size() != 1) {
            problems.put("Only one experiment can be used as input");
            return;
        }
        Iterator iterator = this.getInputObjectsIteratorProvider().iterator();
        if (iterator.hasNext()) {
            ClcObject object = (ClcObject) iterator.next();
            String name = object.getName() + ": ";
            if (!(object instanceof Experiment)) {
                problems.put(name + "Only one experiment can be used as input");
            } else {
                Experiment experiment = (Experiment) object;
                GaussianStatisticalAnalysisParameters params = new GaussianStatisticalAnalysisParameters(this.getParameters());
                // With fewer than 3 groups in the first factor ANOVA is refused; for example, 2
                // groups produce this problem and the user is pointed to the t-test.
                if (((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.ANOVA) && ((ExperimentalFactor) experiment.getFactors().get(0)).getGroups().size() < 3) {
                    problems.put(name + "Minimum 3 groups are required for ANOVA; use T-test");
                }
                // A paired test may only be requested when the experiment reports that its samples
                // are paired.
                if (((Boolean) params.pairing.get()).equals(Boolean.valueOf(true))) {
                    if (!experiment.samplesArePaired()) {
                        problems.put(name + "Experiment samples are not paired; paired test cannot be chosen");
                    }
                }
                // Original values need no extra column. Any other choice requires every sample to
                // carry that choice's column enum, and the first sample lacking it ends the check
                // early, so the reference-name check below is not reached.
                if (!((SampleData) params.valuesToAnalyze.get()).equals((Object) SampleData.ORIGINAL)) {
                    for (ExperimentalSample sample : experiment.getSamples()) {
                        if (!sample.getSampleColumnEnums().contains((Object) ((SampleData) params.valuesToAnalyze.get()).columnEnum)) {
                            problems.put(name + "Experimental data do not contain \"" + ((SampleData) params.valuesToAnalyze.get()).longDisplayName + "\"");
                            return;
                        }
                    }
                }
                // Exact name matching here mirrors getGroup, so a reference that passes this check
                // is one that calculate can find.
                if (((Comparisons) params.comparisons.get()).equals(Comparisons.AGAINSTREFERENCE)) {
                    String grpname = null;
                    Iterator<ExperimentalGroup> iterator1 = ((ExperimentalFactor) experiment.getFactors().get(0)).getGroups().iterator();
                    while (iterator1.hasNext()) {
                        ExperimentalGroup gr = iterator1.next();
                        if (gr.getName().equals(params.referenceName.get())) {
                            grpname = gr.getName();
                        }
                    }
                    if (grpname == null) {
                        problems.put(name + "Group with name " + (String) params.referenceName.get() + " does not exist");
                    }
                }
            }
            return;
        }
    }

    /**
     * While this algorithm holds the experiment, both adding or removing sample columns and
     * changing column data are denied to other parties.
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.union(new Permissions[]{ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION, ExperimentalSample.CHANGE_COLUMN_DATA_PERMISSION});
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return "Analyzing experiment with count-based statistics ";
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
        // Only the add/remove-columns permission is reserved, a smaller set than the denied
        // permissions above.
        return ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
        return Permissions.NO_PERMISSIONS;
    }

    /**
     * Returns the first group whose name equals groupName exactly; duplicate names resolve to the
     * earliest one in list order.
     */
    private static ExperimentalGroup getGroup(List<ExperimentalGroup> groups, String groupName) {
        for (final ExperimentalGroup gr : groups) {
            if (gr.getName().equals(groupName)) {
                return gr;
            }
        }
        throw new IllegalArgumentException("Group with name " + groupName + " does not exist.");
    }

    /**
     * Scans every factor's groups. A group with zero samples does not turn the result false, and
     * an experiment with no factors yields true.
     */
    private static boolean allGroupsHaveOneSample(Experiment exp) {
        boolean allGroupsHaveOneSample = true;
        for (ExperimentalFactor f : exp.getFactors()) {
            for (ExperimentalGroup g : f.getGroups()) {
                if (g.getSamples().size() > 1) {
                    allGroupsHaveOneSample = false;
                }
            }
        }
        return allGroupsHaveOneSample;
    }

    /**
     * Appends the user-facing parameter lines for a normal run to entry and returns that same
     * entry object.
     */
    private HistoryEntry getStatTestHistory(HistoryEntry entry, GaussianStatisticalAnalysisParameters params,
                                            boolean samplesArePaired) {
        boolean isTtest = ((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.TTEST);
        boolean isAllPair = ((Comparisons) params.comparisons.get()).equals(Comparisons.ALLPAIRS);
        boolean isHomogeneous = (params.variances.get() ==
                GaussianStatisticalAnalysisParameters.Variances.HOMOGENEOUS);
        String refName = (String) params.referenceName.get();
        String dataName = ((SampleData) params.valuesToAnalyze.get()).longDisplayName;
        boolean isUsePairing = (Boolean) params.pairing.get();
        boolean isBonferroni = (Boolean) params.bonferroniCorrected.get();
        boolean isFDR = (Boolean) params.fDRCorrected.get();

        entry.addParameterEntry("Statistical test", isTtest ? "T-test" : "ANOVA");
        // Variances and comparison mode are recorded only for the t-test, since the ANOVA branch
        // of calculate takes no comparison or variance setting.
        if (isTtest) {
            entry.addParameterEntry("Variances", isHomogeneous ? "Homogeneous" : "Inhomogeneous");
            entry.addParameterEntry("Comparisons", isAllPair ? "All pairs" : "Against " + refName);
        }
        // Shows "Yes" only when pairing was requested and the experiment's samples are in fact
        // paired; either condition alone shows "No".
        entry.addParameterEntry("Use pairing", (isUsePairing && samplesArePaired ? "Yes" : "No"));
        entry.addParameterEntry("Data to analyze", dataName);
        entry.addParameterEntry("Add Bonferroni corrected p-values", isBonferroni ? "Yes" : "No");
        entry.addParameterEntry("Add FDR corrected p-values", isFDR ? "Yes" : "No");
        return entry;
    }

    /**
     * Used when every group has one sample. It records the test type and notes that test
     * statistics and p-values are undefined, since calculate wrote no columns for them.
     */
    private HistoryEntry getOneSamplePerGroupHistory(HistoryEntry entry, GaussianStatisticalAnalysisParameters params) {
        boolean isTtest = ((GaussianStatisticalAnalysisParameters.Statistic) params.statistic.get()).equals(GaussianStatisticalAnalysisParameters.Statistic.TTEST);
        boolean isAllPair = ((Comparisons) params.comparisons.get()).equals(Comparisons.ALLPAIRS);
        String refName = (String) params.referenceName.get();
        String dataName = ((SampleData) params.valuesToAnalyze.get()).longDisplayName;
        entry.addParameterEntry("Type", isTtest ? "Two-group" : "Multi-group");
        entry.addParameterEntry(" - test statistics undefined as all groups have just one sample");
        if (isTtest) {
            entry.addParameterEntry("Comparisons", isAllPair ? "All pairs" : "Against " + refName);
        }
        // Pairing is recorded as non-applicable here whatever the pairing setting, since no test
        // statistic was written.
        entry.addParameterEntry("Use pairing", "non-applicable");
        entry.addParameterEntry("Data to analyze", dataName);
        entry.addParameterEntry(" - p-values are undefined as test statistics are undefined");
        return entry;
    }

}
