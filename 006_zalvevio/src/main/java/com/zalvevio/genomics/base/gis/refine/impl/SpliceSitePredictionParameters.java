/*
 * Declares the settings for splice site prediction: an mRNA track, a window size, a filter switch
 * and a thread count. Each setting is built as a typed key bound to these parameters and placed in
 * one of two child groups under a top-level "Settings" group. The constructor registers the keys
 * in a single KeyContainer. setToDefault, getKeys and getKeyObjects all delegate to that
 * container, so they see only the keys registered there.
 */
package com.zalvevio.genomics.base.gis.refine.impl;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;

import java.util.Collection;
import java.util.Set;

/**
 * Parameters for the Splice site prediction algorithm.
 */
public class SpliceSitePredictionParameters extends AlgoParametersInterpreter {

	private final ParameterGroup topGroup = ParameterGroup.topLevel( "splice-site-group", "Settings" );
	/**
	 * Both child groups are nested under topGroup; the track and window size go into this group,
	 * the filter switch into the next one.
	 */
	private final ParameterGroup spliceSiteDefinitionsGroup = ParameterGroup.childOf( topGroup, "Splice site definitions" );
	private final ParameterGroup filterOptionsGroup = ParameterGroup.childOf( topGroup, "Filter options" );

	/**
	 * Field initializers run in textual order before the constructor body, so every key declared
	 * below is already non-null when addKeys is called.
	 */
	private final KeyContainer keys = new KeyContainer();
	/**
	 * Off by default and mandatory, so it always carries a value, and false leaves variants in
	 * place regardless of their splice site effect.
	 */
	public final BooleanKey filter = Keys.newBooleanKey( this, "filter" ).withOptionKey( "filter" )
		.defaultsTo( false )
		.labelled( "Discard variants without effect on splice site" )
		.describedAs( "Discard variants without effect on splice site" )
		.mandatory()
		.inGroup( filterOptionsGroup )
		.done();

	/**
	 * Accepts only mRNA or mRNA-like feature tracks, and further tracks may be added only when
	 * SAME_GENOME holds.
	 */
	public final ClcObjectKey parameterTrack = Keys.newTrackKey(
			new TypeTrackSpec(
				"Select mRNA track",
				FeatureTrackType.MRNA,
				FeatureTrackType.MRNA_LIKE
			),
			this, "track"
		).withOptionKey( "track" )
		.labelled( "mRNA track" )
		.describedAs( "Select mRNA track" )
		.mandatory()
		.allowAddWhen( SelectionAddConstraint.SAME_GENOME )
		.inGroup( spliceSiteDefinitionsGroup )
		.done();

	/**
	 * Defaults to 2 base pairs and is limited to 1..50, so 0 or 51 lies outside the allowed range.
	 */
	public final IntegerKey spliceWindowSize = Keys.newIntegerKey( this, "splice-window-size" )
		.labelled( "Splice site window size" )
		.describedAs( "The number of base pairs around an intron-exon boundary where variants should be annotated as causing possible splice site disruption events" )
		.defaultsTo( 2 )
		.minMax( 1, 50 )
		.inGroup( spliceSiteDefinitionsGroup )
		.done();

	/**
	 * The thread count key comes from the shared available-threads helper rather than being built
	 * here.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey( this );

	public SpliceSitePredictionParameters( AlgoParameters _params ) {
		super( _params );
		// All four public keys must be listed here, or defaults and key listing through the
		// container will not include them.
		keys.addKeys( parameterTrack, filter, spliceWindowSize, threadCount );
	}

	/**
	 * The returned identifier names a different package than this class, so it is a fixed string
	 * rather than the class name.
	 */
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.refiners.SpliceSitePredictionParameters";
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

	public Set<String> getKeys() {
		return keys.getKeySet();
	}

	@Override
	public Collection<Key<?>> getKeyObjects() {
		return keys.getKeys();
	}
}
