/*
 * Runs a differential expression comparison between two groups of expression samples. The input
 * objects form the case group and the controlGroup parameter supplies the control group.
 * Validation puts both groups into one list, so the checker sees every sample. The calculation
 * builds a two-group factor structure and maps each sample to its group. It then compares the
 * control group with the other groups, records history on each result, and posts all results to
 * one output channel, which is chosen by the type of the results.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForTwoGroupsParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalizationStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.rnaseq.FactorComparisonAnalysis;
import com.zalvevio.plugins.rnaseq.algo.ExpressionTrackValidatorTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Declares one input channel and two output channels, but a run posts only to the output channel
 * that matches the type of its comparisons.
 */
public final class DifferentialExpressionTwoGroups extends Algo {

	/** Class key of this algorithm. */
	public static final String CLASS_KEY = "differential_expression_two_groups";
	public static final double VERSION = 1.1;
	public static final String NAME = "Differential Expression in Two Groups";
	public static long serialVersionUID = 7093645477186553739L;

	public static final ChannelDescription<ExpressionData> EXPRESSION_INPUT = new ChannelDescription<>(
			"Expression Track", "Expression track with associated metadata",
			ExpressionData.class, "input-expression-with-metadata");
	public static final ChannelDescription<StatisticalComparisonTrack> COMPARISON_TRACKS_OUTPUT = new ChannelDescription<>(
			"Statistical Comparison Tracks",
			"A number of statistical comparison tracks",
			StatisticalComparisonTrack.class, "output-comparisons");

	public static final ChannelDescription<StatisticalComparisonTable> COMPARISON_TABLES_OUTPUT = new ChannelDescription<>(
			"Statistical Comparison Tables",
			"A number of statistical comparison tables",
			StatisticalComparisonTable.class, "output-comparison-table");

	/**
	 * TMM normalization is handed to every FactorComparisonAnalysis; nothing in this class
	 * reassigns it.
	 */
	private NormalizationStrategy normalizationStrategy = TmmNormalizationStrategy.INSTANCE;

	public DifferentialExpressionTwoGroups(ApplicationContext ctx) {
		super(ctx);
		addInputChannel(EXPRESSION_INPUT.createDefaultInputChannel());
		addOutputChannel(COMPARISON_TRACKS_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(COMPARISON_TABLES_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public void checkParametersAndInput(Target<String> target) {
		setCurrentActivity("Validating");
		setProgress(0.01);
		super.checkParametersAndInput(target);
		StatisticalAnalysisForTwoGroupsParameters parameters = new StatisticalAnalysisForTwoGroupsParameters(
				getParameters());
		KnownEndIteratorProvider allInputObjects = getInputObjectsIteratorProvider();
		List<ClcObject> inputExpressionDatas = new ArrayList<>();
		Iterator<?> inputIterator = allInputObjects.iterator();
		while (inputIterator.hasNext()) {
			inputExpressionDatas.add((ClcObject) inputIterator.next());
		}
		// Controls are added after the cases, so the validator checks both groups as one list.
		inputExpressionDatas.addAll(parameters.controlGroup
				.getClcObjects(getApplicationContext()));
		List<String> errors = new ArrayList<>();
		ExpressionTrackValidatorTools.verifyInput(inputExpressionDatas, errors, 2);
		// When the list is empty, the target receives nothing and validation passes.
		if (errors.size() > 0) {
			for (String error : errors) {
				target.put(error);
			}
		}
		setProgress(0.3);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor executor)
			throws AlgoException, InterruptedException {
		setCurrentActivity("Initializing");
		// Get the input and settings.
		StatisticalAnalysisForTwoGroupsParameters parameters = new StatisticalAnalysisForTwoGroupsParameters(
				getParameters());
		// Every input object is cast to TagProviderObject, so any other input type fails here with
		// a ClassCastException.
		List<TagProvider> casesTagProviders = new ArrayList<>();
		Iterator<?> inputObjects = getInputObjectsIterator();
		while (inputObjects.hasNext()) {
			casesTagProviders.add(((TagProviderObject) inputObjects.next())
					.asTagProvider());
		}
		List<TagProvider> controlTagProviders = new ArrayList<>();
		for (ClcObject controlClcObject : parameters.controlGroup
				.getClcObjects(getApplicationContext())) {
			controlTagProviders
					.add(((TagProviderObject) controlClcObject).asTagProvider());
		}
		List<TagProvider> allTagProviders = new ArrayList<>();
		// Controls come first, so baseTagProvider below is the first control sample whenever the
		// control group is not empty.
		allTagProviders.addAll(controlTagProviders);
		allTagProviders.addAll(casesTagProviders);
		// Create factors and find the factor 'Group' which should split the
		// samples into two disjoint groups.
		FactorGroupStructure factorGroupStructure = FactorGroupStructure
				.createForTwoGroups(casesTagProviders, controlTagProviders);
		List<Factor> factors = factorGroupStructure.getFactors();
		Factor groupsFactor = StatisticalAnalysisGlmTools.findReferenceFactor(
				"Group", factors);
		// Maps each sample to its group in the "Group" factor; this is a raw Map as returned by
		// the GLM tools.
		Map factorGroupBySample = StatisticalAnalysisGlmTools
				.getGroupsOfFactorBySample(groupsFactor, allTagProviders);
		// Create gene results for all samples.
		List allGeneResults = StatisticalAnalysisGlmTools
				.createGeneResults(allTagProviders);
		List<StatisticalComparison> statisticalComparisons = new ArrayList<>();
		TagProvider baseTagProvider = allTagProviders.get(0);
		// Set up activities.
		setProgress(0.6);
		Activity st = getActivity().getChildActivity(0.4);
		// Define the structure of the analysis.
		FactorComparisonAnalysis analysis = new FactorComparisonAnalysis(
				groupsFactor, factors, allTagProviders, baseTagProvider,
				factorGroupBySample, allGeneResults, normalizationStrategy,
				(Integer) parameters.availableThreadsKey.get(), st, handler, this);
		String controlGroupName = FactorGroupStructure.TwoGroupStructure.CONTROL_GROUP
				.getName();
		// Only the first group whose name equals the control group name is used as the reference.
		// If no group matches, no comparisons are produced.
		for (Group reference : groupsFactor.getGroups()) {
			if (reference.getName().equals(controlGroupName)) {
				List<StatisticalComparison> comparisons = analysis
						.compareGroupToOthers(reference);
				statisticalComparisons.addAll(comparisons);
				break;
			}
		}
		// History goes onto each result before it is posted.
		for (StatisticalComparison comparison : statisticalComparisons) {
			recordHistory(comparison);
		}
		st.setProgress(1.0);
		// The runtime type of the first comparison picks the channel for the whole list; for
		// example, a list of tables goes entirely to COMPARISON_TABLES_OUTPUT.
		if (statisticalComparisons.get(0) instanceof StatisticalComparisonTrack) {
			post(COMPARISON_TRACKS_OUTPUT, handler,
					CollectionTools.downCastList(statisticalComparisons));
			return;
		}
		if (statisticalComparisons.get(0) instanceof StatisticalComparisonTable) {
			post(COMPARISON_TABLES_OUTPUT, handler,
					CollectionTools.downCastList(statisticalComparisons));
			return;
		}
		throw new IllegalStateException(
				"Only statistical comparison tracks and statistical comparison tables are supported.");
	}

	/**
	 * Wraps the history change in a no-undo block, so the added entry cannot be undone separately
	 * from the result. Only the input-channel objects are passed as referred inputs, not the
	 * control group objects.
	 */
	private void recordHistory(ClcObject result) {
		result.startNoUndoBlock();
		HistoryEntry e = AlgoHistoryTools
				.createAlgoHistoryEntryWithReferredObjects(result, this);
		wrapParameters(getParameters())
				.enrichHistoryEntryWithRelevantParameters(
						e,
						getApplicationContext(),
						(ClcObject[]) CreateList.from(getInputObjectsIterator()).toArray(
								new ClcObject[getInputObjectsCount()]));
		result.addHistory(e);
		result.endNoUndoBlock();
	}

	/**
	 * Used by recordHistory and getInterpreter, so history and parameter interpretation read the
	 * same typed view of the parameters.
	 */
	protected StatisticalAnalysisForTwoGroupsParameters wrapParameters(
			AlgoParameters parameters) {
		return new StatisticalAnalysisForTwoGroupsParameters(parameters);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return wrapParameters(parameters);
	}

}
