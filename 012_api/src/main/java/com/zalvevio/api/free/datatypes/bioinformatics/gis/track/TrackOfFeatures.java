/*
 * A track whose items are features, adding no members of its own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface TrackOfFeatures extends Track<Feature>  {
	
	
}
