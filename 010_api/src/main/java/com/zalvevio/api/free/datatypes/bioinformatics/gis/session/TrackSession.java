/*
 * Fetches data D for a start to end range, either by a blocking call or through a handler that
 * receives result parts and errors; also gives the tracklet, length and granularity, and can be
 * closed.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

/**
 * A session enabling fetching of track data.
 */
public interface TrackSession<D> {

    Tracklet<?> getTracklet();

    int getLength();

    Granularity getGranularity();

    D getData(int start, int end, Activity activity) throws InterruptedException;

    void getData(int start, int end, Activity activity, TrackSessionDataHandler<D> dataHandler);

    void close();

}
