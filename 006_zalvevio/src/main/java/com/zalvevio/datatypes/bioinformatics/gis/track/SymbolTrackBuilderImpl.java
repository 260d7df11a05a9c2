/*
 * Builds a symbol track: the constructor creates an empty SymbolTrackImpl for the given genome and
 * alphabet and hands it, with the name, to the shared builder base. Both finish variants derive
 * the track type from that track's alphabet and then delegate the rest of the work to the base
 * class.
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
 * A builder for creating symbol tracks
 */
public class SymbolTrackBuilderImpl extends AbstractTrackBuilder<SymbolSource, SymbolTrack, SymbolTracklet> implements SymbolTrackBuilder {

    SymbolTrackBuilderImpl(String name, Genome genome, Alphabet alphabet) {
        super(name, new SymbolTrackImpl(genome, alphabet));
    }
    
    @Override
    public SymbolTrack finish() {
        // The inherited track field holds the SymbolTrackImpl made in the constructor, so the cast
        // holds, and AlphabetTrackType.of turns its alphabet into the type passed to the base
        // finish.
        return (SymbolTrack) super.finish((TrackType) AlphabetTrackType.of(((SymbolTrack) track).getAlphabet()));
    }
    
    @Override
    public SymbolTrack finish(String genomeName) {
        // Same type derivation as the no-argument finish; the genome name is passed through to the
        // base class unchanged.
        return (SymbolTrack) super.finish((TrackType) AlphabetTrackType.of(((SymbolTrack) track).getAlphabet()), genomeName);
    }
}
