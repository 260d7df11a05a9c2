/*
 * Adds createTrack to the per-reference match lookup. It builds a MatchTrack from a
 * chromosome-to-sequence mapper, a name, an element count and an Activity, and may throw
 * AlgoException or be interrupted. The factory creates it from a Genome.
 */
package com.zalvevio.api.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

public interface TrackMatchConsumerIndex extends CasMatchResult.MatchConsumerIndex {
	
	MatchTrack createTrack(Mapper<Chromosome, SymbolSource> sequenceMapper, String name, long elementCount, Activity activity)
			throws AlgoException, InterruptedException;
}
