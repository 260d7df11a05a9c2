/*
 * Track session whose data type is left as plain Object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

public interface UnresolvedTrackSession extends TrackSession<Object> {
}
