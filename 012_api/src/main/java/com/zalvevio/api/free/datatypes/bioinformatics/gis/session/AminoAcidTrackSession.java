/*
 * Declares the track session type whose data is an iterator over amino acid sequences.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;

import java.util.Iterator;

public interface AminoAcidTrackSession extends TrackSession<Iterator<AminoAcidSequence>> {

}
