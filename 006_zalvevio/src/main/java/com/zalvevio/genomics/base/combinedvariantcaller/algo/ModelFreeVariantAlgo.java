/*
 * Sets up the basic variant caller. It takes the ploidy from the parameters and installs a single
 * column filter that reports variants, with no error-model estimation rounds. Because no model is
 * estimated, getErrorContext always returns null. Unlike the probabilistic callers, it registers
 * no report output channel.
 */
package com.zalvevio.genomics.base.combinedvariantcaller.algo;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.CombinedVariantParameters;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.ModelFreeVariantParameters;
import com.zalvevio.api.genomics.base.algo.variation.iterator.MatchListIteratorParameters;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;
import com.zalvevio.genomics.base.combinedvariantcaller.filters.ReportAllVariantsFilterFactory;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.MultiMatchIterator;
import com.zalvevio.genomics.base.combinedvariantcaller.framework.VariantFilter;

import java.util.List;

public class ModelFreeVariantAlgo extends CombinedVariantAlgo {

	public static long algoVersionUID = 8742245822786612486L;
	private static final double VERSION = 2.6;
	private static final String ID = "basic_variant_detection";

	public ModelFreeVariantAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		return "Basic Variant Detection";
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	protected MatchListIteratorParameters addSpecificFilters(MultiMatchIterator iter, CombinedVariantParameters origPar, List<VariantFilter> variantFilters, List<MappingVariant> variantLists[]) {
		ModelFreeVariantParameters par = (ModelFreeVariantParameters) origPar;
		// The ploidy is set on the base class and also handed to the reporting filter below.
		setPloidy(par.modelFreePloidy.get());

		// This is a single filter with a null description and no round splits, so the whole
		// analysis is one pass.
		iter.addColumnFilter(new ReportAllVariantsFilterFactory(par.modelFreePloidy.get(), variantFilters, variantLists), null);

		// return parameters
		return getDefaultParameters(par);
	}

	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		// Base defaults are created first, and this caller's interpreter then writes its defaults
		// into the same object.
		AlgoParameters params = super.createNewDefaultParameterObject();
		ModelFreeVariantParameters p1 = new ModelFreeVariantParameters(params);
		p1.setToDefault();
		return params;
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new ModelFreeVariantParameters(parameters);
	}

	@Override
	protected ErrorContext getErrorContext() {
		// No probabilistic error model is built by this caller.
		return null;
	}

};
