/*
 * Sets up the low-frequency variant caller. It converts user parameters into a RareParameters
 * object, resolves an optional track of forced variant positions, and configures one
 * data-collection pass followed by four counting rounds. All of these share one
 * QualityErrorContext. Between consecutive rounds the context's probabilities are updated, and
 * done() is called before the last round rather than after it. The RareParameters object, not the
 * default iterator parameters, is what addSpecificFilters returns. The report output channel is
 * registered at construction, and createReport follows its use.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.RareVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PairedMode;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.QualityErrorContext;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RareCountFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RareInitFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.RareParameters;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.MultiMatchIterator;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;
import com.zalvevio.genomics.base.combinedvariantcaller.util.ForcedVariantsUtil;

import java.util.List;
import java.util.Set;

public class RareVariantAlgo extends CombinedVariantAlgo {

	private static final int ERROR_MODEL_ESTIMATION_ROUNDS = 4;
	public static long algoVersionUID = 854132075831376445L;
	private static final double VERSION = 2.6;
	private static final String ID = "low_frequency_variant_detection";
	/**
	 * Replaced on every addSpecificFilters call, and null before the first call.
	 */
	private ErrorContext context;

	public RareVariantAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		return "Low Frequency Variant Detection";
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters params = super.createNewDefaultParameterObject();
		RareVariantParameters rare = new RareVariantParameters(params);
		rare.setToDefault();
		return params;
	}

	@Override
	protected MatchListIteratorParameters addSpecificFilters(MultiMatchIterator iter, CombinedVariantParameters origPar, List<VariantFilter> variantFilters, List<MappingVariant> variantLists[]) {
		RareVariantParameters par = (RareVariantParameters) (Object) origPar;

		context = new QualityErrorContext();

		// set up filters
		boolean skipRepeats = par.ignoreNonSpecificMatches.get() != CombinedVariantParameters.IgnoreNonSpecificType.NONE;
		// Any ignore type other than NONE enables repeat skipping, but only REGION supplies a
		// minimum read length; otherwise the value is -1.
		int skipRepeatRegionMinimumLength = par.ignoreNonSpecificMatches.get() == CombinedVariantParameters.IgnoreNonSpecificType.REGION ? par.minimumIgnoreReadLength.get() : -1;

		PairedMode pairedMode = par.ignoreBrokenPairs.get() ? PairedMode.IGNORE_BROKEN_PAIRS : PairedMode.USE_ALL;

		// Both thresholds are relaxed by a factor of 1.25 for candidate collection. A minimum
		// count of 10 becomes 8, and 9 truncates to 7. A minimum frequency of 2 percent becomes
		// 0.016.
		int minCount = (int) ((1.0 * par.minimumCount.get()) / 1.25);
		double minFrequency = (par.minimumFrequency.get() / 100.0) / 1.25;
		Boolean optimizeWrites = par.optimizeWrites.get();

		// This object feeds the filters and is also the value returned at the end.
		RareParameters rpar = new RareParameters(false, skipRepeats, skipRepeatRegionMinimumLength, pairedMode, minCount, minFrequency, optimizeWrites);
		double sig = par.rareSignificance.get() / 100;

		// With no forced-position track selected, the filters receive the result of
		// createNoForcedPositions instead.
		FeatureTrack forcedVariantsTrack = (FeatureTrack) par.forcedVariantPositions.getClcObject(getApplicationContext());
		ForcedVariantsUtil.ForcedVariantsPositions forcedVariants;
		if(forcedVariantsTrack != null) {
			forcedVariants = ForcedVariantsUtil.createForcedPositionsFromTrack(forcedVariantsTrack);
		}
		else {
			forcedVariants = ForcedVariantsUtil.createNoForcedPositions();
		}

		iter.addColumnFilter(new RareInitFilterFactory(context, rpar.getMinCount(), rpar.getMinFrequency(), variantFilters, variantLists, forcedVariants), "Collecting data for potential variant sites");
		// The split after the collection pass has no callback, so the context is not updated
		// before the first counting round.
		iter.addColumnFilterIterationSplit(null);
		// Only the fourth round is flagged isLast and has no split after it. Updates therefore run
		// after rounds 1, 2 and 3, and done() runs in the third split, where fi equals 3, before
		// the final round.
		for (int i = 0; i < ERROR_MODEL_ESTIMATION_ROUNDS; i++) {
			boolean isLast = i == ERROR_MODEL_ESTIMATION_ROUNDS - 1;
			int fi = i + 1;
			iter.addColumnFilter(new RareCountFilterFactory(context, rpar, variantFilters, variantLists, sig, isLast, forcedVariants), "Estimating error model: Expectation maximization, round " + fi + " of " + ERROR_MODEL_ESTIMATION_ROUNDS);
			if (!isLast) {
				iter.addColumnFilterIterationSplit(() -> {
					context.updateProbs();
					if (fi == ERROR_MODEL_ESTIMATION_ROUNDS - 1) {
						context.done();
					}
				});
			}
		}

		// return parameters
		return rpar;
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		super.alignParametersToChannelUse(usedChannels, alignmentProblems);
		RareVariantParameters p = (RareVariantParameters) getInterpreter(getParameters());
		// createReport is true only when REPORT_OUTPUT is among the used channels.
		p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new RareVariantParameters(parameters);
	}

	@Override
	protected ErrorContext getErrorContext() {
		return context;
	}

};
