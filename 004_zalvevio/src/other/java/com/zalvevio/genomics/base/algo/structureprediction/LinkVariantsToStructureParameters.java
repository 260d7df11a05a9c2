/*
 * Declares the settings the structure linking step reads: a mandatory CDS track and a mandatory
 * sequence track, both of which must come from the same genome, plus a genetic code and a thread
 * count. Each key is attached to a labelled group under one top-level group. The constructor
 * registers all four keys in a KeyContainer, and getKeys, setToDefault and getKeyObjects all
 * answer from that container.
 */
package com.zalvevio.genomics.base.algo.structureprediction;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LinkVariantsToStructureParameters extends AlgoParametersInterpreter {

	/**
	 * The groups are declared before the keys because field initializers run in order, and each
	 * key's inGroup call needs its group to exist already.
	 */
	private ParameterGroup topGroup = ParameterGroup.topLevel("link-variants-to-structure-group", "Parameters");
	
	private ParameterGroup cdsTrackGroup = ParameterGroup.childOf(topGroup , "Select CDS track");
	private ParameterGroup sequenceTrackGroup = ParameterGroup.childOf(topGroup , "Select sequence track");
	private ParameterGroup translationGroup = ParameterGroup.childOf(topGroup, "Translation");
	
	
	/**
	 * This container must be initialized before the constructor body adds the keys to it.
	 */
	private final KeyContainer keys = new KeyContainer();

	
	public final ClcObjectKey cdsTrack = Keys.newTrackKey( 
			new TypeTrackSpec("a CDS track for the genome", FeatureTrackType.CDS),
			this, "CDSTrack")
			.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
			.withOptionKey("cds-track")
			.labelled("CDS track").describedAs("Select CDS track").mandatory().inGroup(cdsTrackGroup).done();
	
	
	public final ClcObjectKey sequenceTrack = Keys.newTrackKey(
			new TypeTrackSpec("a sequence track for the genome", SymbolTrack.class),
			this, "sequenceTrack")
			.allowAddWhen(SelectionAddConstraint.SAME_GENOME)
			.withOptionKey("sequence-track")
			.labelled("Sequence track").describedAs("Select reference sequence track").mandatory().inGroup(sequenceTrackGroup).done();
	
	
	public final GeneticCodeKey geneticCode = Keys.newGeneticCodeKey(this, "geneticCode")
			.withOptionKey("genetic-code")
			.describedAs("Genetic code used when calculating amino acid changes")
			.inGroup(translationGroup)
			.done();

	
	/**
	 * This key is shared with the thread resource settings; it is not assigned to any of the
	 * groups above.
	 */
	public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

	
	
	public LinkVariantsToStructureParameters(AlgoParameters parms) {
		super(parms);
		// A key left out of this call would be missed by getKeys, setToDefault and getKeyObjects.
		keys.addKeys(cdsTrack,sequenceTrack,geneticCode,threadCount);
	}
	

	public String getClassKey() {
		return "LinkToStructureParameters";
	}

	/**
	 * Returns a new HashSet, so a caller that changes the set does not change the container.
	 */
	public final Set<String> getKeys() {
		return new HashSet<String>(keys.getKeySet());
	}

	@Override
	public void setToDefault() {
		keys.setToDefault();
	}

    @Override
    public Collection<Key<?>> getKeyObjects(){
        return keys.getKeys();
    }

	
}
