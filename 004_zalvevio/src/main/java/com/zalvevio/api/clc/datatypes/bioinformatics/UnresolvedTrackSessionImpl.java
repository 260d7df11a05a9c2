/*
 * Supplies a track session for unresolved tracklets that never loads data. Every range request is
 * answered at once, on the calling thread, with a single complete result part that spans exactly
 * the requested range and carries a null result. Closing the session does nothing.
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
	public UnresolvedTrackSessionImpl(UnresolvedTracklet tracklet, Granularity granularity, Executor executor) {
		// The tracklet is cast to Tracklet so it can be passed to the generic session base class.
		super((Tracklet) tracklet, granularity, executor);
	}

	@Override
	protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Object> handler, Executor executor) {
		handler.handleResult(new ResultPart<Object>() {
			@Override
			public boolean isComplete() { return true; }
			@Override
			public int getStart() {	return start; }
			@Override
			public int getEnd() { return end; }
			@Override
			public Object getResult() { return null; }
		});
	}

	@Override
	public void close() {
		// Nop
	}

}
