/*
 * Builds a variant tracklet by accepting variants one at a time through add, then producing the
 * result with finish.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

public interface VariantTrackletBuilder extends Cleanupable {

    void add( Variant variant );

    VariantTracklet finish();
}
