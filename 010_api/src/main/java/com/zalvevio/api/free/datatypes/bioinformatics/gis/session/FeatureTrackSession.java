/*
 * Track session whose fetched data is an iterator over Feature objects.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;

public interface FeatureTrackSession extends TrackSession<Iterator<Feature>> {
}
