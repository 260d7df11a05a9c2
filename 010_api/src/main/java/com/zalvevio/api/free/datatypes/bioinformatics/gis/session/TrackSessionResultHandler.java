/*
 * Callback that takes either a result of type T or a TrackDataAccessException from a data fetch.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;

public interface TrackSessionResultHandler<T> {

    void handleResult(T result);

    void handleException(TrackDataAccessException exception);

}
