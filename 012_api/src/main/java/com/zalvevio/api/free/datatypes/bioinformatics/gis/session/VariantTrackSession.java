/*
 * A track session whose data is an Iterator of Variant, adding no members of its own.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.Iterator;

public interface VariantTrackSession extends TrackSession<Iterator<Variant>> {

}
