package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;

/**
 * A single amino acid data point in a GIS. May have associated data fields.
 */
public interface AminoAcidTracklet extends Tracklet<AminoAcidSequence> {
    /**
     * This interface contains no new declarations compared to {@code Tracklet}. For details see the documentation
     * of that interface.
     */
}
