package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.EagerResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.LineTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

/**
 * The default line track session implementation.
 */
public class DefaultLineTrackSession extends AbstractTrackSession<Void> implements LineTrackSession {

	/**
	 * Create a new instance.
	 * @param tracklet the tracklet this is a session for
	 * @param maximumGranularity maximum granularity
	 * @param executor the executor used...
	 */
	public DefaultLineTrackSession(Tracklet<?> tracklet, Granularity maximumGranularity, Executor executor) {
		super((Tracklet) tracklet, maximumGranularity, executor);
	}

	// implementing abstract
	public void close() { 
		// nothing to close
	}
	
	/**
	 * A line track carries no data per position, so there is nothing to fetch.
	 */
	public Void getData(int start, int end, Activity activity) throws InterruptedException {
		return null;
	}
	
	protected void getData(final int start, final int end, Activity activity, TrackSessionDataHandler<Void> handler, Executor executor) {
		// Reports the requested range straight away as complete, with no data.
		handler.handleResult(new EagerResultPart<Void>(null, start, end, true));
	}

}
