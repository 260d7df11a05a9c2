/*
 * Parameters for low-frequency variant calling. They put a significance level ahead of the
 * inherited keys and append a report flag and a hidden forced-positions track. The minimum
 * frequency default is overridden to 1. Field initialisers run before the constructor body, so all
 * three keys exist by the time they are registered.
 */
package com.zalvevio.api.genomics.base.algo.combinedvariantcaller;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

public class RareVariantParameters extends CombinedVariantParameters {
	
	private final ParameterGroup rareTopGroup = ParameterGroup.topLevel("rare", "Low frequency variant parameters");
	
	private final ParameterGroup rareGroup = ParameterGroup.childOf(rareTopGroup, "Low frequency variant parameters");

	public RareVariantParameters(AlgoParameters parameters) {
		super(parameters);
		keys.addKeysFirst(rareSignificance);
		keys.addKeys(createReport);
		keys.addKeys(forcedVariantPositions);
	}

	/**
	 * A percentage with default 1.0, bounded by 0 and 100. The flags passed to minMax here are
	 * false, where the fixed ploidy probability passes true.
	 */
	public final DoubleKey rareSignificance = Keys.newDoubleKey(this, "rareSignificance").defaultsTo(1.0).withOptionKey("rare-significance").//
			labelled("Required significance (%)").//
					describedAs("The required significance level for low frequency variant calls. Lowering this number will decrease the number of variants called.").//
					minMax(0, false, 100, false).inGroup(rareGroup).done();

	/**
	 * Optional and null by default. It only takes a FeatureTrack and sits in the hidden group, so
	 * it has a command-line option but no visible label.
	 */
	public final ClcObjectKey forcedVariantPositions = Keys.newClcObjectKey(this, "forcedVariantPositions").withOptionKey("forced-variant-positions").optional().defaultsToNull().//
			allowedTypes(FeatureTrack.class). //
			inGroup(ParameterGroup.HIDDEN).done();
	
	/**
	 * Declared the same way as the report flag in the fixed ploidy parameters.
	 */
	public final BooleanKey createReport = Keys.newBooleanKey(this, "createReport").defaultsTo(true).withOptionKey("create-report").//
			labelled("Create report").//
					describedAs("Create a report of information from the variant calling process").//
					inGroup(ParameterGroup.OUTPUT_OPTIONS).done();

	@Override
	protected double getMinFrequencyDefault() {
		return 1;
	}


	public String getClassKey() {
		return "RareVariantParameters";
	}

}
