/*
 * Variant-calling parameters for a fixed ploidy model, adding a ploidy, a required variant
 * probability and a report switch to the inherited keys. Instance fields are initialised after
 * super() returns but before the rest of the constructor runs, so the key fields are already set
 * when they are registered. The groups are declared above the keys because field initialisers run
 * in textual order.
 */
package com.zalvevio.api.genomics.base.algo.combinedvariantcaller;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

public class FixedPloidyVariantParameters extends CombinedVariantParameters {
	
	private final ParameterGroup fixedTopGroup = ParameterGroup.topLevel("fixed", "Fixed ploidy variant parameters");
	
	private final ParameterGroup fixedGroup = ParameterGroup.childOf(fixedTopGroup, "Fixed ploidy variant parameters");

	public FixedPloidyVariantParameters(AlgoParameters parameters) {
		super(parameters);
		// The two model keys go through addKeysFirst, while the report flag goes through the plain
		// addKeys.
		keys.addKeysFirst(fixedPloidy, fixedVariantProbability);
		keys.addKeys(createReport);
	}

	/**
	 * Stored under "probabilisticPloidy" with option "probabilistic-ploidy". It accepts 1 to 4 and
	 * defaults to 2.
	 */
	public final IntegerKey fixedPloidy = Keys.newIntegerKey(this, "probabilisticPloidy").defaultsTo(2).withOptionKey("probabilistic-ploidy").minMax(1, 4).//
			labelled("Ploidy").//
					describedAs("The maximum number of different alleles expected.").//
					mandatory().inGroup(fixedGroup).done();

	/**
	 * A percentage that defaults to 90.0 and is bounded by 0 and 100.
	 */
	public final DoubleKey fixedVariantProbability = Keys.newDoubleKey(this, "variantProbability").defaultsTo(90.0).withOptionKey("fixed-variant-probability").//
			labelled("Required variant probability (%)").//
					describedAs("The required minimum probability that the variant is different from the reference sequence. Lowering this number will increase the number of variants called.").//
					minMax(0, true, 100, true).inGroup(fixedGroup).done();

	/**
	 * Placed in the shared output options group rather than the fixed ploidy group.
	 */
	public final BooleanKey createReport = Keys.newBooleanKey(this, "createReport").defaultsTo(true).withOptionKey("create-report").//
			labelled("Create report").//
					describedAs("Create a report of information from the variant calling process").//
					inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

	public String getClassKey() {
		return "FixedPloidyVariantParameters";
	}

}
