package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

/**
 * Tracklet of alignments against a single reference sequence.
 */
public interface MatchTracklet extends Tracklet<ScatteredLocalAlignment> {

	/**
	 * Gets the reference sequence for this tracklet.
	 */
	public SymbolSource getReferenceSequence();
	
	/**
	 * Narrowed so the owning track is typed as a MatchTrack.
	 */
	@Override
	public MatchTrack getTrack();
	
	/**
	 * Returns the matches of this tracklet as a match list.
	 */
	public MatchList asMatchList();

}
