/*
 * Defines three parameter keys for ExonNumberAnnotateAlgo: a mandatory overlap track restricted to
 * mRNA, mRNA-like or CDS feature tracks, a one-transcript-per-gene flag that defaults to false,
 * and a thread count. All three are registered in one KeyContainer, which backs getKeys,
 * setToDefault and getKeyObjects. The algorithm builds a fresh instance from its AlgoParameters
 * whenever it reads a value.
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
import java.util.HashSet;
import java.util.Set;

/**
 * Parameters for ExonNumberAnnotateAlgo
 */
public class ExonNumberAnnotateParameters extends AlgoParametersInterpreter
{
    /**
     * A top-level settings group with two child groups: the track key goes in trackGroup and the
     * flag in settingsGroup.
     */
    private final ParameterGroup group = ParameterGroup.topLevel("exonNumberGroup", "Settings");
    private final ParameterGroup trackGroup = ParameterGroup.childOf(group, "mRNA or CDS track");
    private final ParameterGroup settingsGroup = ParameterGroup.childOf(group, "Overlap settings");

	/**
	 * Key container
	 */
	private final KeyContainer keys = new KeyContainer();

	/**
	 * Input to the algorithm
	 */
	public final ClcObjectKey parameterTrack;
    /**
     * Read in processItem; when true, addExonNumber keeps one transcript per named gene using the
     * order given in the flag's description.
     */
    public final BooleanKey oneTranscriptPerGene;
    public final IntegerKey threadCount;


	/**
	 * Construct the parameters for ExonNumberAnnotateAlgo
	 * @param parameters the parameters to interpret
	 */
	public ExonNumberAnnotateParameters( final AlgoParameters parameters )
	{
        super( parameters );

		// "track" is used both as the key name and as its option key; selection is limited by the
		// SAME_GENOME and SINGLE_ELEMENT constraints.
		this.parameterTrack = Keys.newTrackKey(
				new TypeTrackSpec( "mRNA track", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE, FeatureTrackType.CDS ), this, "track" )
                .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                .allowAddWhen(SelectionAddConstraint.SINGLE_ELEMENT)
                .withOptionKey("track")
                .labelled("mRNA or CDS track")
                .describedAs("mRNA track or CDS track")
                .mandatory()
                .inGroup(this.trackGroup)
                .done();
		
		this.oneTranscriptPerGene = Keys.newBooleanKey(
								this, "one-transcript-per-gene")
								.labelled("One transcript per gene")
								.describedAs("For each input item, only add exon numbers from a single transcript per gene. The transcript chosen is the one with the lowest priority number, then, if priority numbers are the same or not present, the transcript with most exons overlapping the item, then the longest transcript, and finally the lexicographically largest transcript id.")
								.defaultsTo(false)
								.inGroup(settingsGroup)
								.done();

    	// Created by AvailableThreadsParameters and not placed in either group here.
    	this.threadCount = AvailableThreadsParameters.newAvailableThreadsKey( this );
		
		// Only keys added here are seen by getKeys, setToDefault and getKeyObjects, so any new key
		// must be added to this call as well.
		this.keys.addKeys( this.parameterTrack, this.oneTranscriptPerGene, this.threadCount );
	}
	
	/**
     * Returns the key identifying this parameter class.
     * @return the class key
     */
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.refiners.ExonNumberAnnotateParameters";
	}
	
	public final Set<String> getKeys()
	{
		// Returns a new set, so callers can change it without touching the container.
		return new HashSet<>( keys.getKeySet() );
	}
	
	
	public void setToDefault()
	{
		this.keys.setToDefault();
	}
	
	@Override
	public Collection<Key<?>> getKeyObjects()
	{
		return this.keys.getKeys();
	}


}
