package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * Builder for creating a {@code SymbolTrack} or used to access underlying
 * {@code SymbolTracklet}s before the track is assembled.
 *
 */
public interface SymbolTrackBuilder extends TrackBuilder<SymbolSource, SymbolTrack, SymbolTracklet> {

    SymbolTrack finish();

    SymbolTrack finish(String name);

}
