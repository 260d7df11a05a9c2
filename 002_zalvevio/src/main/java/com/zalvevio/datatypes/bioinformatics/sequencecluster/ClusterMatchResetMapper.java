package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Mapper;

/**
 * Maps entries to their local alignments, re-adopting them into the cluster
 * and clearing the selections of their sequences.
 */
class ClusterMatchResetMapper
implements Mapper<LazySequenceCluster.MatchEntry, MutableScatteredLocalAlignment>
{
	final LazySequenceCluster.MatchAdopter owner;

	ClusterMatchResetMapper( LazySequenceCluster.MatchAdopter saRow )
	{
		super();
		owner = saRow;
	}

	@Override
	public MutableScatteredLocalAlignment getMappingOf( LazySequenceCluster.MatchEntry source )
	{
		// This re-parents the alignment to the owner's cluster. Mapping therefore has side effects
		// and runs as each entry is fetched from the iterator.
		source.alignment.setContainerObject( owner.cluster, false );
		// Any selection left on the sequence is cleared.
		source.alignment.getSequence().getSelection().clear();
		return source.alignment;
	}
}
