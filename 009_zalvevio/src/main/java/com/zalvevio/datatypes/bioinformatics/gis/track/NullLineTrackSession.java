/*
 * Line track session that carries no data: both getData forms give a null result for any region,
 * and close does nothing.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.LineTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

public class NullLineTrackSession extends AbstractTrackSession<Void> implements LineTrackSession {

    public NullLineTrackSession(Tracklet<?> tracklet, Granularity granularity, Executor executor) {
        super(tracklet, granularity, executor);
    }

    @Override
    protected void getData(int regionStart, int regionEnd, Activity activity, TrackSessionDataHandler<Void> handler, Executor executor) {
        // One EagerResultPart spanning exactly the requested region with a null payload and true
        // as its last flag, handed over at once.
        handler.handleResult(new EagerResultPart<Void>(null, regionStart, regionEnd, true));
    }

    @Override
    public void close() {
    }

    @Override
    public Void getData(int regionStart, int regionEnd, Activity activity) throws InterruptedException {
        return null;
    }
}
