/*
 * Track session typed on Void, so its fetched data can only be null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

public interface LineTrackSession extends TrackSession<Void> {
}
