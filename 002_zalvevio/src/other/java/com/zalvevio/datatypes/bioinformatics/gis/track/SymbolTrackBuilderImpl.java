/*
 * Builds a symbol track for one genome and alphabet by handing a new SymbolTrackImpl to
 * AbstractTrackBuilder. Both finish methods derive the track type from the track's own alphabet,
 * so callers never pass one in.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AbstractTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.AlphabetTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

/**
 * A simple builder for creating symbol tracks.
 * 
 */
public class SymbolTrackBuilderImpl extends AbstractTrackBuilder<SymbolSource, SymbolTrack, SymbolTracklet>
        implements SymbolTrackBuilder {

    SymbolTrackBuilderImpl(String genomeName, Genome genome, Alphabet alphabet) {
        super(genomeName, new SymbolTrackImpl(genome, alphabet));
    }

    /**
     * Finish with the standard track type for the alphabet.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public SymbolTrack finish() {
        // The raw cast bridges the generic type from AlphabetTrackType.of to the parameter the
        // superclass finish method expects.
        return super.finish((TrackType) AlphabetTrackType.of(track.getAlphabet()));
    }


    /**
     * Finish with the standard track type for the alphabet.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public SymbolTrack finish(String name) {
        // Same as finish() but also passes the given name on to the superclass.
        return super.finish((TrackType) AlphabetTrackType.of(track.getAlphabet()),name);
    }

}
