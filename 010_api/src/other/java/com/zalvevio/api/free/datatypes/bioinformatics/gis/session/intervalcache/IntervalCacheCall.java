/*
 * Tracks one request for start to end. Incoming parts are trimmed to that range, merged with what
 * was sent before and passed to the handler as a growing result. This goes on until a complete
 * part covers the whole range, after which further parts are ignored.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session.intervalcache;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;

import java.util.concurrent.Executor;

class IntervalCacheCall<D> {

    private final int start;
    private final int end;
    private final TrackSessionDataHandler<D> handler;
    private final Executor executor;
    /**
     * Most recent value sent to the handler, built by joining each accepted part onto the one
     * before; null until the first part arrives.
     */
    private ResultPart<D> lastReturned;

    public IntervalCacheCall(int start, int end, TrackSessionDataHandler<D> handler, Executor executor) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.executor = executor;
    }

    public Executor getExecutor() {
        return this.executor;
    }

    /**
     * Done only once the last sent part is complete and reaches from start or earlier to end or
     * later.
     */
    public synchronized boolean isDone() {
        if (lastReturned == null
                || !lastReturned.isComplete()
                || lastReturned.getStart() > start
                || lastReturned.getEnd() < end) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Synchronized with isDone, so handler calls for one request are not interleaved and
     * lastReturned stays consistent with what the handler last saw.
     */
    public synchronized void addPart(ResultPart<D> part, IntervalCacheSupport<D> support) {
        if (isDone()) {
            return;
        } else {
            ResultPart<D> returned = part;
            // Example: a request for 100–200 gets part 50–150, which is sliced to 100–150 and
            // sent; then part 150–250 is sliced to 150–200 and joined into 100–200. If that result
            // is complete, later parts are ignored.
            if (returned.getEnd() > end || returned.getStart() < start) {
                returned = support.slice(returned, Math.max(start, returned.getStart()), Math.min(end, returned.getEnd()));
            }
            if (lastReturned != null) {
                // Joining onto the previous value means the handler always gets the whole range
                // received so far, not just the newest piece.
                returned = support.join(lastReturned, returned);
            }
            handler.handleResult(returned);
            lastReturned = returned;
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public TrackSessionDataHandler<D> getHandler() {
        return handler;
    }

}
