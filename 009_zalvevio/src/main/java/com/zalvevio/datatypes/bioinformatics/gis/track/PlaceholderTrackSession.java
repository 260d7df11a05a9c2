/*
 * Session for an unresolved tracklet: every request is answered at once with one complete part
 * that spans the requested region and holds a null result.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.UnresolvedTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.UnresolvedTracklet;

import java.util.concurrent.Executor;

public class PlaceholderTrackSession extends AbstractTrackSession<Object> implements UnresolvedTrackSession {
    public PlaceholderTrackSession(UnresolvedTracklet tracklet, Granularity granularity, Executor executor) {
        super(tracklet, granularity, executor);
    }

    @Override
    protected void getData(int regionStart, int regionEnd, Activity activity, TrackSessionDataHandler<Object> handler, Executor executor) {
        // No progress is set on activity here; the handler receives the part directly.
        handler.handleResult(new ResultPart<Object>() {
            public boolean isComplete() {
                return true;
            }

            public int getStart() {
                return regionStart;
            }

            public int getEnd() {
                return regionEnd;
            }

            public Object getResult() {
                return null;
            }
        });
    }

    /**
     * Holds no resources, so closing has no effect.
     */
    public void close() {
    }
}
