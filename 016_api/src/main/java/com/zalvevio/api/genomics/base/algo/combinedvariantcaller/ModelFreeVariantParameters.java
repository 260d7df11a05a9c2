/*
 * Parameters for variant calling without a ploidy model. They add one ploidy key ahead of the
 * inherited keys and lower the inherited minimum frequency default. The group fields come before
 * the key field so that modelFreeGroup exists when the key is built.
 */
package com.zalvevio.api.genomics.base.algo.combinedvariantcaller;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public class ModelFreeVariantParameters extends CombinedVariantParameters {
	
	private final ParameterGroup modelFreeTopGroup = ParameterGroup.topLevel("none", "Basic Variant Parameters");
	
	private final ParameterGroup modelFreeGroup = ParameterGroup.childOf(modelFreeTopGroup, "Basic Variant Parameters");

	public ModelFreeVariantParameters(AlgoParameters parameters) {
		super(parameters);
		keys.addKeysFirst(modelFreePloidy);
	}


	/**
	 * Accepts 0 to 8 and defaults to 2. A value of 0 means no limit on the number of alleles.
	 */
	public final IntegerKey modelFreePloidy = Keys.newIntegerKey(this, "modelFreePloidy").
			defaultsTo(2).
			withOptionKey("model-free-ploidy").minMax(0, 8).//
			labelled("Ploidy").//
					describedAs("The maximum number of different alleles expected, zero for no limit.").//
					mandatory().inGroup(modelFreeGroup).done();
	
	
	@Override
	protected double getMinFrequencyDefault() {
		return 35.0;
	}


	public String getClassKey() {
		return "ModelFreeVariantParameters";
	}

}
