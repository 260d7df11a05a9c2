/*
 * Records one start-to-end span of cached track data, along with either its finished ResultPart or
 * the IntervalCacheDataHandler that is still producing it; the three state checks below depend
 * only on which of those two fields is non-null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;

public class TrackDataInterval<D> {

	private final int start;

	private final int end;

	private ResultPart<D> resultPart;

	private IntervalCacheDataHandler<D> handler;

	public TrackDataInterval(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public TrackDataInterval(int start, int end, ResultPart<D> resultPart) {
		this.start = start;
		this.end = end;
		this.resultPart = resultPart;
	}

	public TrackDataInterval(int start, int end, IntervalCacheDataHandler<D> handler) {
		this.start = start;
		this.end = end;
		this.handler = handler;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public ResultPart<D> getResultPart() {
		return resultPart;
	}

	public IntervalCacheDataHandler<D> getHandler() {
		return handler;
	}

	public boolean isMissing() {
		return resultPart == null && handler == null;
	}

	public boolean isPending() {
		return resultPart == null && handler != null;
	}

	/**
	 * A set result part counts as complete even when a handler is also present.
	 */
	public boolean isComplete() {
		return resultPart != null;
	}
}
