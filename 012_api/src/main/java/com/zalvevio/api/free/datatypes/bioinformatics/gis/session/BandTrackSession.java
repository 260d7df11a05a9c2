package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;

import java.util.Iterator;

/**
 * Track session providing cytobands.
 * 
 */

public interface BandTrackSession extends TrackSession<Iterator<Cytoband>> {

}
