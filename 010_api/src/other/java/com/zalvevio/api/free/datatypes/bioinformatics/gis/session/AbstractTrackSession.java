/*
 * Base for track sessions that keeps the tracklet, granularity and a default executor, and builds
 * both fetch styles on one abstract handler-based getData. The public handler call passes the
 * stored executor; the blocking call runs the same method with a shared synchronous executor and
 * collects what the handler receives. Length comes from the tracklet. Static setup fills the
 * synchronous executor and the message used when a blocking fetch yields nothing.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.SynchronousExecutor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;

import java.util.concurrent.Executor;

public abstract class AbstractTrackSession<D> implements TrackSession<D> {

    private final Tracklet<?> tracklet;
    private final Granularity granularity;
    /**
     * Executor that the public four-argument getData passes to the abstract getData for every
     * handler-style request.
     */
    private final Executor executor;
    private static final Executor synchronousExecutor;
    private static final String assertionMessage;

    public AbstractTrackSession(Tracklet<?> tracklet, Granularity granularity, Executor executor) {
        this.tracklet = tracklet;
        this.granularity = granularity;
        this.executor = executor;
    }

    @Override
    public final void getData(int start, int end, Activity activity, TrackSessionDataHandler<D> dataHandler) {
        getData(start, end, activity, dataHandler, executor);
    }

    /**
     * Implementations fetch start to end and report parts and errors to dataHandler through
     * dataExecutor, which is either the session executor or the shared synchronous one.
     */
    protected abstract void getData(int start, int end, Activity activity, TrackSessionDataHandler<D> dataHandler, Executor dataExecutor);

    /**
     * Blocking fetch: runs getData with the synchronous executor and a local handler, then
     * inspects what was captured once the call returns. A complete part takes precedence over an
     * error; if neither arrived, an AssertionError is raised.
     */
    protected final ResultPart<D> getResultPart(int start, int end, Activity activity) throws InterruptedException {
        final SingleReference<ResultPart<D>> resultReceiver = new SingleReference<ResultPart<D>>(null);
        final SingleReference<TrackDataAccessException> errorReceiver = new SingleReference<TrackDataAccessException>(null);
        TrackSessionDataHandler<D> handler = new TrackSessionDataHandler<D>() {
            @Override
            public void handleResult(ResultPart<D> result) {
                // Partial parts are dropped, so only a complete one can be returned; if several
                // complete parts arrive, the last one is kept.
                if (result.isComplete()) {
                    resultReceiver.r = result;
                }
            }

            @Override
            public void handleException(TrackDataAccessException exception) {
                errorReceiver.r = exception;
            }
        };
        // The checks below only see callbacks made before this call returns.
        getData(start, end, activity, handler, synchronousExecutor);
        if (resultReceiver.r != null) {
            return resultReceiver.r;
        }
        if (errorReceiver.r != null) {
            // The method declares only InterruptedException, so TrackDataAccessException
            // propagates here as an unchecked exception.
            throw errorReceiver.r;
        }
        throw new AssertionError(assertionMessage);
    }

    @Override
    public D getData(int start, int end, Activity activity) throws InterruptedException {
        // Not final, unlike the handler-style getData; by default it unwraps the complete part
        // that getResultPart returns.
        ResultPart<D> resultPart = getResultPart(start, end, activity);
        return resultPart.getResult();
    }

    @Override
    public final Tracklet<?> getTracklet() {
        return tracklet;
    }

    @Override
    public final Granularity getGranularity() {
        return granularity;
    }

    @Override
    public final int getLength() {
        // Delegates to the tracklet, so the length follows whatever the tracklet reports.
        return tracklet.getLength();
    }

    static {
        // Decodes the assertion message with a repeating five-value XOR key
        char[] cs = "".toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 68;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 114;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        assertionMessage = new String(cs).intern();
        // Assigned during class initialization, so it is set before any instance can call
        // getResultPart.
        synchronousExecutor = SynchronousExecutor.INSTANCE;
    }
}
