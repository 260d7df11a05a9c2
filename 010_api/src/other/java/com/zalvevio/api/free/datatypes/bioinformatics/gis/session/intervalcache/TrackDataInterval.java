package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;

/**
 * An interval of track data, holding either its result part or the handler fetching it.
 */
public class TrackDataInterval<D> {

    private final int start;
    private final int end;
    private ResultPart<D> res;
    private IntervalCacheDataHandler<D> handler;

    public TrackDataInterval(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public TrackDataInterval(int start, int end, ResultPart<D> res) {
        this.start = start;
        this.end = end;
        this.res = res;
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
        return res;
    }

    public IntervalCacheDataHandler<D> getHandler() {
        return handler;
    }

    /**
     * True iff the data has neither been fetched nor is being fetched
     *
     * @return whether the data is missing
     */
    public boolean isMissing() {
        if (res == null && handler == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True iff a handler is fetching the data, but no result part is present yet
     *
     * @return Whether this is pending
     */
    public boolean isPending() {
        if (res == null && handler != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True iff this contains a result part
     *
     * @return Whether this has a result part
     */
    public boolean isComplete() {
        return (res != null);
    }
}
