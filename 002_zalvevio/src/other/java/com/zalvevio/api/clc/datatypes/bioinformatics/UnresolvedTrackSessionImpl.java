/*
 * Provides a track session for an unresolved tracklet, which has no data, and answers every
 * requested range at once with an empty result that is already complete.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.UnresolvedTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTracklet;

import java.util.concurrent.Executor;

public class UnresolvedTrackSessionImpl extends AbstractTrackSession<Object> implements UnresolvedTrackSession {

    public UnresolvedTrackSessionImpl(UnresolvedTracklet tracklet, Granularity granularity, Executor seederPool) {
        // The superclass constructor takes a Tracklet, so the unresolved tracklet is cast; this
        // assumes that what is passed in also implements Tracklet.
        super((Tracklet) tracklet, granularity, seederPool);
    }
    
    /**
     * There is nothing to release, since no data source is ever opened.
     */
    public void close() {
    }

    @Override
    protected void getData(final int start, final int end, final Activity activity, 
    						TrackSessionDataHandler<Object> handler, Executor seederPool) {
    	
        // The handler gets exactly one part per request, marked complete, that keeps the requested
        // start and end and carries a null result, so callers can stop waiting without any data
        // being loaded.
        handler.handleResult(new ResultPart<Object>() {

            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public int getStart() {
                return start;
            }

            @Override
            public int getEnd() {
                return end;
            }

            @Override
            public Object getResult() {
                return null;
            }
        });
    }
}
