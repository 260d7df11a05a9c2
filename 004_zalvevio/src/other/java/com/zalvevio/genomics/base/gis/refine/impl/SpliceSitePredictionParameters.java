/*
 * Defines the parameters for splice site prediction. These are a mandatory mRNA track, a mandatory
 * flag for discarding variants with no effect on a splice site, and the available thread count.
 * The filter flag defaults to false. The two named keys sit in separate child groups under one
 * top-level group. All three keys are registered in a single KeyContainer in the constructor, and
 * that container backs setToDefault, getKeys and getKeyObjects.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.Set;

public class SpliceSitePredictionParameters extends AlgoParametersInterpreter {

	/**
	 * The mRNA group and the filter options group are both children of this group, so they appear
	 * under one section.
	 */
	private final ParameterGroup topGroup = ParameterGroup.topLevel("splice-site-group", "mRNA track");
	private final ParameterGroup mRNATrack = ParameterGroup.childOf(this.topGroup, "mRNA track");
	private final ParameterGroup filterOptionsTrack = ParameterGroup.childOf(this.topGroup, "Filter options");
	private final KeyContainer keys = new KeyContainer();

	public final BooleanKey filter = Keys.newBooleanKey(this, "filter").
			withOptionKey("filter").
			defaultsTo(false).
			labelled("Discard variants without effect on splice site").
			describedAs("Discard variants without effect on splice site").
			mandatory().
			inGroup(this.filterOptionsTrack).
			done();

	/**
	 * The mRNA track.
	 */
	public final ClcObjectKey parameterTrack = Keys.newTrackKey(
			new TypeTrackSpec(
			"Select mRNA track",
			FeatureTrackType.MRNA,
			FeatureTrackType.MRNA_LIKE),
			this,
			"track").withOptionKey("track").
			labelled("mRNA track").
			describedAs("Select mRNA track").
			mandatory().
			allowAddWhen(SelectionAddConstraint.SAME_GENOME).
			inGroup(this.mRNATrack).
			done();

	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	public SpliceSitePredictionParameters(AlgoParameters params) {
		super(params);
		// The field initializers have already built each key by the time this runs. A key that is
		// not added here is left out of the defaults and the key sets.
		this.keys.addKeys(this.parameterTrack, this.filter, this.threadCount);
	}

	public String getClassKey() {
		// The package in this class key differs from the package of this class.
		return "com.zalvevio.datatypes.bioinformatics.gis.refiners.SpliceSitePredictionParameters";
	}


	@Override
	public void setToDefault() {
		this.keys.setToDefault();
	}

	@Override
	public Set<String> getKeys() {
		return this.keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return this.keys.getKeys();
	}
}
