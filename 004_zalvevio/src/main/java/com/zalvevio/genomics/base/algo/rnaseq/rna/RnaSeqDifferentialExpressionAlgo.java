/*
 * Runs a differential expression analysis on expression inputs and posts the fitted comparisons as
 * either statistical comparison tracks or tables. checkParametersAndInput reports problems to a
 * Target instead of throwing: input kinds, selected housekeeping genes and sample metadata for the
 * chosen factors and comparisons. calculate then picks the normalization strategy, turns sample
 * metadata into factors and groups, and hands the work to RnaSeqAnalysisTools before adding
 * history to each result. The metadataLookupSource field is shared by both phases, while calculate
 * replaces normalizationStrategy on every run, so a strategy injected earlier through
 * setNormalizationStrategy does not survive into the analysis.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.Normalizer;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForRnaParameters;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForRnaSeqParameters;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisInputValidationTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.GlmComparisons;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalizationStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.rnaseq.HousekeepingGeneNormalization;
import com.zalvevio.base.algo.rnaseq.RnaSeqAnalysisTools;
import com.zalvevio.plugins.rnaseq.algo.ExpressionInputValidator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@Exclusive
public class RnaSeqDifferentialExpressionAlgo extends Algo implements Normalizer, MetadataLookupSettableAlgo {
	/**
	 * Put on the target by checkHousekeepingGenes when every selected housekeeping gene is
	 * filtered out in all inputs.
	 */
	public static final String NO_EXPRESSED_HOUSEKEEPING_MESSAGE = "None of the selected housekeeping genes are expressed, normalization using these housekeeping genes is not possible.";

	public static final String CLASS_KEY = "differential_expression_rna_seq";

	public static final double VERSION = 2.4;

	public static final String NAME = "Differential Expression for RNA-Seq";

	public static long serialVersionUID = 6979475874456139740L;

	/**
	 * Assigned in the static block below; this is the only input channel the constructor
	 * registers.
	 */
	public static final ChannelDescription<ExpressionData> EXPRESSION_DATA_CHANNEL;

	static {
		EXPRESSION_DATA_CHANNEL =
			new ChannelDescription<>("Expression Data", "Expression data with associated metadata", ExpressionData.class, "input-expression-with-metadata");
	}

	/**
	 * calculate posts the whole result list to this channel or to the tables channel, never to
	 * both.
	 */
	public static final ChannelDescription<StatisticalComparisonTrack> STATISTICAL_COMPARISON_TRACKS_CHANNEL =
		new ChannelDescription<>("Statistical Comparison Tracks", "A number of statistical comparison tracks",
			StatisticalComparisonTrack.class, "output-comparisons");

	public static final ChannelDescription<StatisticalComparisonTable> STATISTICAL_COMPARISON_TABLES_CHANNEL = new ChannelDescription<>(
		"Statistical Comparison Tables", "A number of statistical comparison tables", StatisticalComparisonTable.class, "output-comparison-table");

	/**
	 * Starts as TMM normalization; calculate reassigns it before building the analysis tools that
	 * read it.
	 */
	private NormalizationStrategy normalizationStrategy = TmmNormalizationStrategy.INSTANCE;

	/**
	 * Stays null until setMetadataLookupSource is called, and is passed as it stands to
	 * MetadataLookupSettableHelper in both validation and calculation.
	 */
	private MetadataLookupSource metadataLookupSource;

	public RnaSeqDifferentialExpressionAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(EXPRESSION_DATA_CHANNEL.createDefaultInputChannel());
		addOutputChannel(STATISTICAL_COMPARISON_TRACKS_CHANNEL.createDefaultOutputChannel());
		addOutputChannel(STATISTICAL_COMPARISON_TABLES_CHANNEL.createDefaultOutputChannel());
	}

	/**
	 * Single factory for the parameter wrapper, shared by history creation and getInterpreter so
	 * both read parameters the same way.
	 */
	protected StatisticalAnalysisForRnaSeqParameters createParameters(AlgoParameters algoParameters) {
		return new StatisticalAnalysisForRnaSeqParameters(algoParameters);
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
	public void checkParametersAndInput(Target<String> target) {
		setCurrentActivity("Validating");
		StatisticalAnalysisForRnaSeqParameters parameters = new StatisticalAnalysisForRnaSeqParameters(getParameters());
		try {
			setProgress(0.01);
			super.checkParametersAndInput(target);
			// Housekeeping genes are checked only when the technology is targeted RNA-seq or small
			// RNA and the housekeeping method is chosen, the same condition calculate uses to
			// select housekeeping normalization.
			if (parameters.technology.get() == StatisticalAnalysisForRnaParameters.Technology.TARGETED_RNA_SEQ
				|| parameters.technology.get() == StatisticalAnalysisForRnaParameters.Technology.SMALL_RNA) {
				if (parameters.normalizationMethod.get() == StatisticalAnalysisForRnaParameters.Method.HOUSEKEEPING_GENES) {
					checkHousekeepingGenes(target);
				}
			}
			// The inputs are copied into a list because both the count check and the tag provider
			// loop below go over them.
			KnownEndIteratorProvider<ClcObject> emInputs = getInputObjectsIteratorProvider();
			List<ClcObject> inputs = new ArrayList<>();
			for (ClcObject input : emInputs) {
				inputs.add(input);
			}
			List<String> wrongCountError = new ArrayList<>();
			// Errors go into a local list and are forwarded to the target one message at a time on
			// the next line.
			ExpressionInputValidator.validateCount(inputs, wrongCountError, 2);
			wrongCountError.stream().forEach(target::put);

			ApplicationContext context = getApplicationContext();
			MetadataLookup metadataLookup;
			// Without a lookup the metadata checks below cannot run, so a lookup failure becomes a
			// single validation message and validation stops.
			try {
				metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, parameters.metadataKey, context);
			} catch (MetadataLookupException | AlgoWarningException e) {
				target.put(e.getMessage());
				return;
			}

			List<String> factors = parameters.confounders.getAll();
			List<String> referenceFactors = parameters.referenceFactor.getAll();
			String referenceGroup = parameters.controlGroup.get();
			GlmComparisons comparisons = parameters.comparisons.get();

			// The list is reused for the metadata pass; its earlier messages were already
			// forwarded.
			wrongCountError.clear();
			List<TagProvider> countTagProviders = new ArrayList<>();
			for (ClcObject obj : inputs) {
				// A single input that cannot act as a tag provider ends validation with one
				// message, before any metadata check runs.
				if (obj instanceof TagProviderObject) {
					TagProviderObject tagProviderObj = (TagProviderObject)obj;
					countTagProviders.add(tagProviderObj.asTagProvider());
				} else {
					target.put("All inputs must be expression tracks");
					return;
				}
			}
			// Checks the reference factors, confounders, comparison mode and control group against
			// the metadata of each input; the last list argument is created here and never read.
			StatisticalAnalysisInputValidationTools.metadataValidateWhenInputIsAvailable(countTagProviders, referenceFactors, factors, comparisons, referenceGroup,
				metadataLookup, wrongCountError, new ArrayList<>());
			wrongCountError.stream().forEach(target::put);

			setProgress(0.3);
		} catch (MetadataLookupException e) {
			throw rethrowUnchecked(e);
		}
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		setCurrentActivity("Initializing");
		StatisticalAnalysisForRnaSeqParameters parameters = new StatisticalAnalysisForRnaSeqParameters(getParameters());
		// When this condition is false, TMM normalization is set, even if another strategy was
		// injected earlier.
		if ((parameters.technology.get() == StatisticalAnalysisForRnaParameters.Technology.TARGETED_RNA_SEQ
			|| parameters.technology.get() == StatisticalAnalysisForRnaParameters.Technology.SMALL_RNA)
			&& parameters.normalizationMethod.get() == StatisticalAnalysisForRnaParameters.Method.HOUSEKEEPING_GENES) {
			// Copying the configured genes into a set removes duplicates before the normalization
			// is built.
			Set<String> houseKeepingGenes = CreateSet.of();
			houseKeepingGenes.addAll(parameters.getHouseKeepingGenes());
			StatisticalAnalysisForRnaParameters.HouseKeepingGenesSelection houseKeepingGenesSelection = parameters.houseKeepingGenesSelection.get();
			// Status messages from the housekeeping normalization are posted through the output
			// handler with this algorithm as their source.
			normalizationStrategy = new HousekeepingGeneNormalization(houseKeepingGenes, houseKeepingGenesSelection, (String message) -> outputHandler.postStatus(message, this));
			setNormalizationStrategy(normalizationStrategy);
		} else{
			setNormalizationStrategy(TmmNormalizationStrategy.INSTANCE);
		}

		ApplicationContext context = getApplicationContext();
		// Unlike validation, a lookup failure here propagates out of calculate.
		MetadataLookup metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, parameters.metadataKey, context);

		// Prepare metadata:
		List<String> factorNames = new ArrayList<>(parameters.referenceFactor.getAll());
		factorNames.addAll(parameters.confounders.getAll());

		List<TagProvider> tagProviders = new ArrayList<>();
		KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
		while (inputIterator.hasNext()) {
			ClcObject input = inputIterator.next();
			// Each input is cast to ExpressionData only to obtain its tag provider; the index of a
			// provider in this list is the sample index used below.
			ExpressionData track = (ExpressionData)input;
			tagProviders.add(track.asTagProvider());
		}
		List<FactorGroupStructure.Factor> factors = FactorGroupStructure.createFromTagProviders(tagProviders, metadataLookup, factorNames).getFactors();

		// The reference factor is matched by the parameter's name, and its groups are then mapped
		// to the sample indices that belong to them.
		FactorGroupStructure.Factor referenceFactor = StatisticalAnalysisGlmTools.findReferenceFactor(parameters.referenceFactor.get(), factors);
		Map<FactorGroupStructure.Group, List<Integer>> factorGroupsBySample = StatisticalAnalysisGlmTools.getGroupsOfFactorBySample(referenceFactor, tagProviders);

		List<TagSpecificInfoContainer> geneInfoContainers = StatisticalAnalysisGlmTools.createGeneResults(tagProviders);

		List<StatisticalComparison> comparisons = new ArrayList<>();
		GlmComparisons glmComparisons = parameters.comparisons.get();
		// The first input's tag provider is the one the analysis tools receive for treatments, so
		// at least one input is needed here.
		TagProvider tagProviderForTreatments = tagProviders.get(0);

		setProgress(0.6);
		// Progress is at 0.6, and the child activity covers the remaining 0.4 while the analysis
		// runs.
		Activity subActivity = getActivity().getChildActivity(0.4);
		RnaSeqAnalysisTools glmAlgos = new RnaSeqAnalysisTools(referenceFactor, factors, tagProviders, tagProviderForTreatments, factorGroupsBySample,
			geneInfoContainers, normalizationStrategy, parameters.downweightOutliers.get(), parameters.automaticallyFilterByExpression.get(),
			parameters.availableThreadsKey.get(), subActivity, outputHandler, this);
		// The comparison mode decides which analysis runs: every pair of groups, each group
		// against the control group, or one log-likelihood analysis.
		switch (glmComparisons) {
			case ALLPAIRS:
				comparisons.addAll(glmAlgos.performAnalysisAllPairs());
				break;
			case AGAINSTREFERENCE:
				// Only the first group whose name equals the control group parameter is used; with
				// no match, this case adds no comparisons.
				String referenceGroupName = parameters.controlGroup.get();
				for (FactorGroupStructure.Group group : referenceFactor.getGroups()) {
					if (group.getName().equals(referenceGroupName)) {
						comparisons.addAll(glmAlgos.performAnalysisAgainstReference(group));
						break;
					}
				}
				break;
			case ANOVALIKE:
				comparisons.addAll(glmAlgos.performLogLikelihoodAnalysis());
				break;
			default:
				throw new IllegalStateException("Unknown option: " + glmComparisons.getName());
		}
		// History is attached to each comparison before anything is posted.
		comparisons.forEach(this::addAlgoHistory);
		subActivity.setProgress(1);

		// The type of the first comparison decides the channel for the whole list, which is then
		// downcast to that element type.
		if (comparisons.get(0) instanceof StatisticalComparisonTrack) {
			post(STATISTICAL_COMPARISON_TRACKS_CHANNEL, outputHandler, CollectionTools.downCastList(comparisons));
		} else if(comparisons.get(0) instanceof StatisticalComparisonTable) {
			post(STATISTICAL_COMPARISON_TABLES_CHANNEL, outputHandler, CollectionTools.downCastList(comparisons));
		} else{
			throw new IllegalStateException("Only statistical comparison tracks and statistical comparison tables are supported.");
		}
	}

	/**
	 * Builds a history entry that refers to this algorithm, adds the relevant parameters and the
	 * current inputs, and attaches it inside a no-undo block so the change is not recorded as an
	 * undoable edit.
	 */
	private void addAlgoHistory(ClcObject result) {
		result.startNoUndoBlock();
		HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(result, this);
		StatisticalAnalysisForRnaSeqParameters parameters = createParameters(getParameters());
		// The inputs are read again from a fresh iterator, and the array is sized from the
		// reported input count.
		ClcObject[] inputs = CreateList.from(getInputObjectsIterator()).toArray(new ClcObject[getInputObjectsCount()]);
		parameters.enrichHistoryEntryWithRelevantParameters(historyEntry, getApplicationContext(),inputs);
		result.addHistory(historyEntry);
		result.endNoUndoBlock();
	}

	@Override
	public void setNormalizationStrategy(NormalizationStrategy normalizationStrategy) {
		this.normalizationStrategy = normalizationStrategy;
	}

	@Override
	public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
		this.metadataLookupSource = metadataLookupSource;
	}

	/**
	 * Two checks run in order: every selected gene must name a tag in the first input, and then at
	 * least one of them must survive the expression filter.
	 */
	private void checkHousekeepingGenes(Target<String> target) throws MetadataLookupException {
		StatisticalAnalysisForRnaSeqParameters parameters = new StatisticalAnalysisForRnaSeqParameters(getParameters());
		// The cast assumes that every input object is expression data.
		KnownEndIterator<ExpressionData> iterator = (KnownEndIterator<ExpressionData>) getInputObjectsIterator();
		if (!iterator.hasNext()) {
			target.put("No input recieved");
			return;
		}

		Set<String> selectedHousekeeping = CreateSet.from(parameters.getHouseKeepingGenes());

		List<TagProvider> tagProviders = new ArrayList<>();
		while (iterator.hasNext()) {
			ExpressionData next = iterator.next();
			tagProviders.add(next.asTagProvider());
		}

		// do a fast check to make sure the gene identifiers are at least valid tag names
		List<String> expressionIds = tagProviders.get(0).getNames().stream().map(String::toLowerCase).collect(Collectors.toList());
		Set<String> unrecognized = new HashSet<>();
		for (String selected : selectedHousekeeping) {
			String lowerCase = selected.toLowerCase();
			if (!expressionIds.contains(lowerCase)) {
				unrecognized.add(selected);
			}
		}
		if (!unrecognized.isEmpty()) {
			// All unrecognized genes are reported together in one message, and the expression
			// check is then skipped.
			target.put(String.format("Unrecognized housekeeping %s: %s", StringTools.getCountedForm(unrecognized.size(), "gene"), String.join(", ", unrecognized)));
			return;
		}

		// make sure at least one of them is not filtered:
		long passingIds = StatisticalAnalysisGlmTools.createGeneResults(tagProviders).stream()
			.filter(r -> selectedHousekeeping.contains(r.getName())).filter(r -> !r.isFilteredOut()).count();
		if (passingIds == 0) {
			target.put(NO_EXPRESSED_HOUSEKEEPING_MESSAGE);
		}
	}

	/**
	 * Parameters are read through the same wrapper createParameters builds, so the interpreter and
	 * history see the same fields.
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}

	// Rethrows a checked exception unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At the call site T is inferred as an unchecked type, so callers need no throws clause;
		// the method never returns, and its return type only lets callers write throw in front of
		// the call.
		throw (T) thrown;
	}

}
