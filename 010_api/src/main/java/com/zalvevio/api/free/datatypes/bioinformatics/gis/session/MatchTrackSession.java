/*
 * Track session whose data is a list of ScatteredLocalAlignment objects, which also supplies a
 * main residue iterator and a GlobalAlignment.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.List;

public interface MatchTrackSession extends TrackSession<List<ScatteredLocalAlignment>> {

    BulkByteIterator getMainResidueIterator();

    GlobalAlignment getGlobalAlignment();

}
