package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * A tracklet of symbols.
 */
public interface SymbolTracklet extends Tracklet<SymbolSource> {
	
	/**
	 * Narrowed so the owning track is typed as a SymbolTrack.
	 */
	@Override
	public SymbolTrack getTrack();
	
	/**
	 * Gets the symbols of this tracklet as a symbol source.
	 */
	public SymbolSource asSymbolSource();


}
