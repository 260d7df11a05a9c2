/*
 * Configures a probabilistic fixed-ploidy SNV caller on the shared multi-match iterator. There is
 * one pass that collects candidate sites, then four expectation-maximization counting passes, then
 * one pass that reports variants against a probability threshold. After each counting pass an
 * iteration-split callback re-normalizes the model's site-type probabilities and updates the error
 * context. The context is created in addSpecificFilters and kept in a field, so getErrorContext
 * returns null until that method has run. The report output channel is registered at construction,
 * and createReport follows whether that channel is used.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.FixedPloidyVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.QualityErrorContext;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SiteType;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.SnpModel;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ProbCountFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ProbInitFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ProbReportFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.MultiMatchIterator;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

public class FixedPloidyVariantAlgo extends CombinedVariantAlgo {
	public static long algoVersionUID = -8964871576005358345L;
	/**
	 * Number of counting passes; it is also the 1-based round number at which updateContext calls
	 * context.done().
	 */
	private static final int ERROR_MODEL_ESTIMATION_ROUNDS = 4;
	private static final double VERSION = 2.6;
	private static final String ID = "fixed_ploidy_variant_detection";
	/**
	 * Replaced on every addSpecificFilters call and shared by the SNP model, the round callback
	 * and getErrorContext.
	 */
	private ErrorContext context;

	public FixedPloidyVariantAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		return "Fixed Ploidy Variant Detection";
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	protected MatchListIteratorParameters addSpecificFilters(MultiMatchIterator iter, CombinedVariantParameters origPar, List<VariantFilter> variantFilters, List<MappingVariant> variantLists[]) {
		FixedPloidyVariantParameters par = (FixedPloidyVariantParameters) origPar;
		setPloidy(par.fixedPloidy.get());

		context = new QualityErrorContext();

		// The model is built on the same context instance that updateContext later updates and
		// finalizes.
		SnpModel snpModel = new SnpModel(par.fixedPloidy.get(), 0.05, context);

		// The M-step runs between rounds. It sums counts over every site type except the first,
		// sets those types' probabilities to count/total, and clears all counts. For example,
		// counts first=90, 6, 4 give total 10 and probabilities 0.6 and 0.4, while the first
		// type's probability is left as it was.
		IntConsumer updateContext = new IntConsumer() {
			@Override
			public void accept(int emRound) {
				double total = 0;
				boolean isFirst = true;
				for (SiteType type : snpModel.siteTypes) {
					if (!isFirst) {
						total += type.getCount();
					}
					isFirst = false;
				}
				isFirst = true;
				for (SiteType type : snpModel.siteTypes) {
					if (!isFirst) {
						type.setProb(type.getCount() / total);
					}
					// Counts are cleared on every type, including the first, so the next counting
					// pass starts from zero.
					type.clearCount();
					isFirst = false;
				}
				context.updateProbs();
				// emRound is the 1-based fi passed from the loop, so done() runs only in the split
				// that follows the fourth round.
				if (emRound == ERROR_MODEL_ESTIMATION_ROUNDS) {
					context.done();
				}
			}
		};

		// The percent parameter is divided by 100 before it reaches the report filter.
		double prob = par.fixedVariantProbability.get() / 100;

		// set up multi-matchiter
		iter.addColumnFilter(new ProbInitFilterFactory(snpModel, variantFilters, variantLists), "Collecting data for potential variant sites");
		iter.addColumnFilterRoundSplit();

		// Each round adds a counting filter and then an iteration split. fi is a fresh
		// per-iteration copy, so each lambda captures its own round number, 1 to 4.
		for (int i = 0; i < ERROR_MODEL_ESTIMATION_ROUNDS; i++) {
			int fi = i + 1;
			String desc = "Estimating error model: Expectation maximization, round " + fi + " of " + ERROR_MODEL_ESTIMATION_ROUNDS;
			iter.addColumnFilter(new ProbCountFilterFactory(snpModel), desc);
			iter.addColumnFilterIterationSplit(() -> updateContext.accept(fi));

		}

		// Added after all counting rounds, so reporting uses the probabilities left by the last
		// update.
		iter.addColumnFilter(new ProbReportFilterFactory(snpModel, variantFilters, variantLists, prob), "Collecting SNVs based on the probabilistic model");

		// return parameters
		return getDefaultParameters(par);
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
		super.alignParametersToChannelUse(usedChannels, alignmentProblems);
		FixedPloidyVariantParameters p = (FixedPloidyVariantParameters) getInterpreter(getParameters());
		// createReport is true only when REPORT_OUTPUT is among the used channels.
		p.createReport.put(usedChannels.contains(REPORT_OUTPUT));
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new FixedPloidyVariantParameters(parameters);
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		// The base defaults are filled first, and then the fixed-ploidy interpreter writes its own
		// defaults into the same parameter object.
		AlgoParameters params = super.createNewDefaultParameterObject();
		FixedPloidyVariantParameters p1 = new FixedPloidyVariantParameters(params);
		p1.setToDefault();
		return params;
	}

	@Override
	protected ErrorContext getErrorContext() {
		return context;
	}

};
