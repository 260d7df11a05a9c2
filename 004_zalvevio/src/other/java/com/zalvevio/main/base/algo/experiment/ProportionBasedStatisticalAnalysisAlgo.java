/*
 * Runs proportion tests between the groups of the first factor of a single input experiment and
 * stores the results as analysis columns on that experiment. calculate either compares every group
 * with a named reference group or compares all unordered pairs of groups. A parameter picks
 * KalzProportionTest or BaggerleyTest for each comparison. Results are gathered into a list first
 * and then written in one callable through the CallableExecutor, wrapped in an undo and event
 * block together with a history entry of the parameters. checkParametersAndInput produces warnings
 * for the preconditions that calculate assumes.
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
import com.zalvevio.api.main.base.data.experiment.ExperimentalGroup;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.Experiments;
import com.zalvevio.api.main.base.data.experiment.SampleData;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisColumnEnum;
import com.zalvevio.main.base.experiment.BaggerleyTest;
import com.zalvevio.main.base.experiment.GroupStatisticsBase;
import com.zalvevio.main.base.experiment.KalzProportionTest;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;

@NonExclusive(maxThreads = 1, minThreads = 1)
public class ProportionBasedStatisticalAnalysisAlgo extends Algo implements PermissionController {
	public static long serialVersionUID = 35631490572347381L;

	private static final Logger logger = ClcLogger.getLogger
			(
					ClcLogger.Core,
					"ProportionBasedStatisticalAnalysisAlgo"
			);

	public static final String NAME = "Proportion-based Statistical Analysis";

	/**
	 * The same channel is registered as the default input-output channel in the constructor and
	 * receives the modified experiment at the end of calculate.
	 */
	public static final ChannelDescription<Experiment> EXPERIMENT_CHANNEL = new ChannelDescription<Experiment>
			(
					"Experiment",
					"Experiment",
					Experiment.class, "modifying-proportion-based"
			);

	public ProportionBasedStatisticalAnalysisAlgo(ApplicationContext applicationContext){
		super(applicationContext);

		// Add default input-output channels
		addInputOutputChannel(EXPERIMENT_CHANNEL.createDefaultInputOutputChannel());
	}

	@Override
	public void calculate(final OutputHandler outputHandler, CallableExecutor ca) throws AlgoException, InterruptedException {
		// Only the first input object is read and cast; checkParametersAndInput warns unless there
		// is exactly one input and it is an Experiment.
		final Experiment experiment = (Experiment) getInputObjectsIterator().next();
		final ProportionBasedStatisticalAnalysisParameters parameters=new ProportionBasedStatisticalAnalysisParameters(getParameters());
        List<GroupStatisticsBase.Result2> result_ = null;
        // Holds one Result2 per comparison that completed; it is final so the callable below can
        // read it once every test has run.
        final List<GroupStatisticsBase.Result2> infos = new ArrayList<GroupStatisticsBase.Result2>();

        Activity activity = getActivity();

        long t1 = System.nanoTime();

        // Only the first factor is used; checkParametersAndInput warns when an experiment has more
        // than one.
        List<ExperimentalGroup> groups = experiment.getFactors().get(0).getGroups();
		if (parameters.comparisons.get().equals(ComparisonMode.AGAINSTREFERENCE)) {
			// indexOfGroup returns -1 for an unknown name; checkParametersAndInput reports that
			// case as a warning before calculate runs.
			int ref_group_index=indexOfGroup(groups, parameters.referenceName.get());
			ExperimentalGroup g2 = groups.get(ref_group_index);

			for (int i = 0; i < groups.size(); i++) {
				Activity activity1 = activity.getChildActivity(1.0/groups.size());
				if (i != ref_group_index) {
					try {
						// With the KAL statistic an AlgoException from compute is rethrown and
						// ends calculate; the other statistic's failures are handled per
						// comparison below. Group i is passed first and the reference second.
						if(parameters.statistic.get().equals(ProportionBasedStatisticalAnalysisParameters.ProportionStatistic.KAL)){
							infos.add(
                                    (new KalzProportionTest(groups.get(i), g2, parameters.valuesToAnalyze.get(), parameters.bonferroniCorrected.get(), parameters.fDRCorrected.get(), activity1)).compute()
							);
                        } else {
                            // A failing BaggerleyTest only posts a status message, so that
                            // comparison adds no result and the loop moves on to the next group.
                            BaggerleyTest alt2 = new BaggerleyTest(groups.get(i), g2, parameters.valuesToAnalyze.get(), parameters.bonferroniCorrected.get(), parameters.fDRCorrected.get(), activity1);

                            try {
                                infos.add(alt2.compute());
                            } catch (AlgoException e) {
                                outputHandler.postStatus("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.", this);
                            }
                        }
					}
					catch (AlgoException e){
						throw e;
					}
				}
				activity1.setProgress(1.0);
			}
		}
		else{
			// j starts at i + 1, so each unordered pair is tested once, with group j passed first;
			// n groups give n(n-1)/2 tests, e.g. 4 groups give 6.
			for (int i = 0; i < groups.size(); i++) {
				// Checking for a stop request here and inside the pair loop lets a cancel take
				// effect between comparisons.
				activity.checkStop();
				Activity activity1 = activity.getChildActivity(1.0/groups.size());
				for (int j = i + 1; j < groups.size(); j++) {
					activity1.checkStop();
					Activity activity2 = activity1.getChildActivity((groups.size()-i)/(double)groups.size());

					if(parameters.statistic.get().equals(ProportionBasedStatisticalAnalysisParameters.ProportionStatistic.KAL)){
						infos.add(
                                (new KalzProportionTest(groups.get(j), groups.get(i), parameters.valuesToAnalyze.get(), parameters.bonferroniCorrected.get(),parameters.fDRCorrected.get(), activity2)).compute()
						);

					} else {
						BaggerleyTest alt2 = new BaggerleyTest(groups.get(j), groups.get(i), parameters.valuesToAnalyze.get(), parameters.bonferroniCorrected.get(), parameters.fDRCorrected.get(), activity2);

						try {
							infos.add(alt2.compute());
						} catch(AlgoException e){
							outputHandler.postStatus("Satterthwaite approximation gives negative degrees of freedom. Test cannot be performed.", this);
						}
					}

					activity2.setProgress(1.0);
				}
				activity1.setProgress(1.0);
			}
		}

		long t2 = System.nanoTime();
		// The nanoTime difference is converted to seconds, e.g. 2,500,000,000 ns is logged as 2.5
		// seconds.
		logger.info("Time elapsed in calculate: " + ((double) t2-t1)/1e9 + " seconds ");

		// All changes to the experiment are made inside this callable, after every test has
		// finished, so a test that throws leaves the experiment unchanged.
		ca.execute(
				new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						experiment.startUndoAndEventBlock("statistical analysis of proportions");

						for (GroupStatisticsBase.Result2 res : infos){
							// Clearing whatever is stored under the result's key first means a
							// rerun replaces the earlier columns for that comparison.
							experiment.removeAnalysis(res.key);
							// The statistic chooses which column kinds receive the differences and
							// fold changes; the statistics and p-value columns are written the
							// same way for both.
							if((parameters.statistic.get()).equals(ProportionBasedStatisticalAnalysisParameters.ProportionStatistic.KAL)){
								Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_DIFFERENCE, res.differences);
								Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.PROPORTIONS_GROUP_MEAN_FOLD_CHANGE, res.foldChanges);
							} else {
								Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_DIFFERENCE, res.differences);
								Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.WEIGHTED_PROPORTIONS_GROUP_MEAN_FOLD_CHANGE, res.foldChanges);
							}
							// statistics always added
							Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.TEST_STATISTICS, res.statistics);
							Experiments.putAnalysisColumn(experiment, res.key, StatisticalAnalysisColumnEnum.P_VALUE, res.pValues);

							//add extra columns
							for (Map.Entry<CustomColumnEnum, double[]> resExtra : res.extraColumns.entrySet()){
								Experiments.putAnalysisColumn(experiment, res.key, resExtra.getKey(), resExtra.getValue());
							}
						}

						// The groups are read again from the first factor so the recorded
						// reference number matches the same list calculate used.
						HistoryEntry hist=AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(experiment, ProportionBasedStatisticalAnalysisAlgo.this);
						hist=addAnalysisParameters(hist, experiment, parameters, experiment.getFactors().get(0).getGroups());
						experiment.addHistory(hist);

						experiment.endUndoAndEventBlock();

						return null;

					}
				}
				);

		outputHandler.postStatus("Added columns of statistical analysis values", this);
		// The experiment is passed both to the output handler and to EXPERIMENT_CHANNEL.
		outputHandler.postOutputObjects(Collections.singletonList((ClcObject) experiment), this);
		postToChannel(EXPERIMENT_CHANNEL, experiment);
	}

	@Override
	public void checkParametersAndInput(Target<String> warnings) {
		super.checkParametersAndInput(warnings);

		// Returning here skips every per-experiment check when the input count is not exactly one.
		if(getInputObjectsIteratorProvider().size()!=1) {
			warnings.put("Only one experiment can be used as input");
			return;
		}

		Iterator it = getInputObjectsIteratorProvider().iterator();
		while (it.hasNext()) {
			ClcObject element = (ClcObject) it.next();
			String name = element.getName() + ": ";
			if (!(element instanceof Experiment)) {
				warnings.put(name + "Only works on elements of type Experiment");
			} else {
				Experiment exp = (Experiment) element;
				final ProportionBasedStatisticalAnalysisParameters parameters = new ProportionBasedStatisticalAnalysisParameters(getParameters());

				if (exp.getFactors().size() > 1) {
					warnings.put(name + "Experiment should have only one factor");
				}

				// Fewer than two rows is reported because the tests work on proportions across
				// features.
				if(exp.getRowCount()<2){
					warnings.put(name + "Tests use proportions and require > 1 features in the experiment.");
				}

				//check which data
				if (!parameters.valuesToAnalyze.get().equals(SampleData.ORIGINAL)) {
					for (ExperimentalSample sample : exp.getSamples()) {
						if (!sample.getSampleColumnEnums().contains(parameters.valuesToAnalyze.get().columnEnum)) {
							warnings.put(name + "Experimental data do not contain \"" + parameters.valuesToAnalyze.get().longDisplayName + "\"");
							return;
						}
					}
				}

				//check that the reference group exists
				List<ExperimentalGroup> groups = exp.getFactors().get(0).getGroups();
				// The reference name is only validated in against-reference mode; all-pairs
				// ignores it.
				if (parameters.comparisons.get().equals(ComparisonMode.AGAINSTREFERENCE)) {
					int ref_group_index=indexOfGroup(groups, parameters.referenceName.get());
					if(ref_group_index==-1){
						warnings.put(name + "Group with name " + parameters.referenceName.get() + " cannot be found");
					}
				}

				//check that Kal's is not used when >1 sample per group
				if (parameters.statistic.get().equals(ProportionBasedStatisticalAnalysisParameters.ProportionStatistic.KAL)) {
					for (ExperimentalGroup g : exp.getFactors().get(0).getGroups()) {
						if (g.getSamples().size() > 1) {
							warnings.put(name + "Kal's test requires one sample per group");
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Appends label and value pairs describing the test, the comparison mode, the data used and
	 * the two correction flags, then returns the same entry it was given.
	 */
	public HistoryEntry addAnalysisParameters(HistoryEntry entry, ClcObject element, ProportionBasedStatisticalAnalysisParameters params, List<ExperimentalGroup> groups) {
		if(params.statistic.get().equals(ProportionBasedStatisticalAnalysisParameters.ProportionStatistic.KAL)){
			entry.addParameterEntry("Test","Kal's test");
		} else{
			entry.addParameterEntry("Test","Baggerley's test");
		}

		// Any mode other than ALLPAIRS is recorded as a comparison against the reference group.
		if (params.comparisons.get().equals(ComparisonMode.ALLPAIRS)) {
			entry.addParameterEntry("All pairs","yes");
		} else {
			entry.addParameterEntry("Against reference group", "yes");
			entry.addParameterEntry("Reference group name", params.referenceName.get());
			// The stored number is the zero-based position plus one, e.g. the third group is
			// recorded as 3.
			entry.addParameterEntry("Reference group number", NumberFormat.getNumberInstance()
					.format(indexOfGroup(groups, params.referenceName.get())+1)); // add one for human readable group number
		}

		entry.addParameterEntry("Data used", params.valuesToAnalyze.get().longDisplayName);

		if(params.bonferroniCorrected.get()) entry.addParameterEntry("Calculate Bonferroni corrected p-values", "Yes");
		else entry.addParameterEntry("Calculate Bonferroni corrected p-values", "No");

		if(params.fDRCorrected.get()) entry.addParameterEntry("Calculate FDR corrected p-values", "Yes");
		else entry.addParameterEntry("Calculate FDR corrected p-values", "No");

		return entry;
	}

	/**
	 * getInterpreter delegates to this method, so the parameter wrapper is built in one place.
	 */
	protected ProportionBasedStatisticalAnalysisParameters createParameters(AlgoParameters parameters) {
		return new ProportionBasedStatisticalAnalysisParameters(parameters);
	}

	@Override
	public String getName() {
		return "Proportion-based Statistical Analysis";
	}

	@Override
	public Permissions getReservedPermissions(ClcObject object, Object context) {
		return ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION;
	}

	/**
	 * Adding or removing columns and changing column data are denied, while only adding or
	 * removing columns is reserved.
	 */
	public Permissions getDeniedPermissions(ClcObject object, Object context) {
		return Permissions.union(ExperimentalSample.ADD_REMOVE_COLUMNS_PERMISSION, ExperimentalSample.CHANGE_COLUMN_DATA_PERMISSION);
	}

	public Permissions getWarnPermissions(ClcObject object, Object context) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject object, Object context) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "Analyzing experiment with count-based statistics ";
	}

	@Override
	public String getClassKey() {
		return "proportion_statistical_analysis";
	}

	@Override
	public double getVersion() {
		return 1.1;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
		return this.createParameters(params);
	}

	/**
	 * Scans the groups in order and returns the position of the first group whose name equals
	 * groupName exactly, so with duplicate names the earliest one wins; -1 means no match.
	 */
	private static int indexOfGroup(List<ExperimentalGroup> groups, String groupName) {
		int i=0;
		for(ExperimentalGroup group : groups)
		{
			if(group.getName().equals(groupName)) return i;
			i++;
		}
		return -1;
	}
}
