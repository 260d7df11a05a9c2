/*
 * Serves alignment matches to a track session as sublist views of one match list that is fetched
 * once from the match source. For a requested range, the subclass's getIntersectingMatches gives
 * an index interval into that list, which is then widened to fixed blocks. For a circular
 * reference whose request starts before the wrap length, a second interval of matches crossing the
 * origin is added and merged with the first where they overlap. getData only queues a job on the
 * executor, and the lookup itself runs when the handler calls getResult on the delivered part. The
 * reference sequence and the global alignment are fetched lazily and cached.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.JoinedCollections;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.AbstractTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSessionDataHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.CircularSymbolSourceHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public abstract class AbstractMatchTrackSession extends AbstractTrackSession<List<ScatteredLocalAlignment>> implements MatchTrackSession {

    /**
     * Block size for match indexes; intervals are widened to multiples of it, e.g. [1234, 2345]
     * becomes n1 = 1234/1000*1000 = 1000 and n2 = min(((2345+1)/1000+1)*1000 = 3000,
     * matches.size()).
     */
    private final static int ALIGNMENT_FIXPOINT_INTERVAL = 1000;

    private final MatchSource matchSource;
    /**
     * Every interval produced below is used as subList indexes into this list, so the list must
     * stay in the order that getIntersectingMatches and getWrappedMatches index.
     */
    private final List<ScatteredLocalAlignment> matches;
    /**
     * Null until the first getReferenceSequence call; a non-linear source is stored wrapped in
     * CircularSymbolSourceHelper.
     */
    private SymbolSource referenceSequence = null;
    private GlobalAlignment globalAlignment = null;
    /**
     * Separate flag so that a null global alignment is cached as well and the source is not asked
     * again.
     */
    private boolean fetchedGlobalAlignment = false;

    public AbstractMatchTrackSession(final Tracklet<?> tracklet, final MatchSource ms, final Executor exec) {
        super(tracklet, Granularity.ONE, exec);
        matchSource = ms;
        matches = matchSource.getMatches();
    }

    /**
     * Synchronized so concurrent jobs build at most one circular wrapper; if the source returns
     * null, the field stays null and the source is asked again on the next call.
     */
    private synchronized SymbolSource getReferenceSequence() {

        if (referenceSequence == null) {
            final SymbolSource ref = matchSource.getReferenceSequence();
            if (ref != null && ! ref.isLinear()) {
                referenceSequence = new CircularSymbolSourceHelper(ref);
            } else {
                referenceSequence = ref;
            }
        }

        return referenceSequence;
    }

    @Override
    public void close() {}

    @Override
    protected void getData(final int start, final int end, final Activity activity, final TrackSessionDataHandler<List<ScatteredLocalAlignment>> handler, final Executor executor) {

        final Runnable job = new Runnable() {

            @Override
            public void run() {
                final ResultPart<List<ScatteredLocalAlignment>> result = new ResultPart<List<ScatteredLocalAlignment>>() {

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
                    public List<ScatteredLocalAlignment> getResult() {
                        DoubleInt normalInterval;
                        DoubleInt wrappedInterval = null;
                        // Lookups that share the global alignment are serialized on it; a stopped
                        // activity yields an empty list before the match list is read.
                        synchronized (getGlobalAlignment()) {
                           if (activity.shouldStop()) {
                               return Collections.emptyList();
                           }
                           normalInterval = getIntersectingMatches(start, end, getGlobalAlignment());
                           // An interval with n2 below n1 means no match intersects; null marks
                           // the normal part as absent.
                           if (normalInterval.n2 < normalInterval.n1) {
                               normalInterval = null;
                           }

                           expandIntervalToFixpoints(normalInterval);

                           final boolean linear = getReferenceSequence().isLinear();

                           // Only circular references add wrapped matches, and only for requests
                           // that start inside the wrap length at the origin.
                           if (! linear && start < getGlobalAlignment().getWrapLength(true)) {
                               wrappedInterval = getGlobalAlignment().getWrappedMatches(true);
                               expandIntervalToFixpoints(wrappedInterval);
                               // Overlapping intervals are merged into one, e.g. normal [0, 3000]
                               // and wrapped [2000, 4000] give [0, 4000] with no wrapped part, so
                               // no match is returned twice.
                               if (normalInterval != null && wrappedInterval != null) {
                                   if (wrappedInterval.n2 < wrappedInterval.n1) {
                                       wrappedInterval = null;
                                   } else if (normalInterval.n1 <= wrappedInterval.n1 && wrappedInterval.n1 <= normalInterval.n2) {
                                       normalInterval = new DoubleInt(normalInterval.n1, Math.max(normalInterval.n2, wrappedInterval.n2));
                                       wrappedInterval = null;
                                   } else if (wrappedInterval.n1 <= normalInterval.n1 && normalInterval.n1 <= wrappedInterval.n2) {
                                       normalInterval = new DoubleInt(wrappedInterval.n1, Math.max(normalInterval.n2, wrappedInterval.n2));
                                       wrappedInterval = null;
                                   }
                               }
                           }
                           // subList gives views, not copies, of the shared match list.
                           final List<ScatteredLocalAlignment> normalAlignments = normalInterval != null ? matches.subList(normalInterval.n1, normalInterval.n2) : null;
                           final List<ScatteredLocalAlignment> wrappedAlignments = wrappedInterval != null ? matches.subList(wrappedInterval.n1, wrappedInterval.n2) : null;
                           final List<ScatteredLocalAlignment> result;
                           if (normalAlignments != null && wrappedAlignments != null) {
                               result = JoinedCollections.joinedList(normalAlignments, wrappedAlignments);
                           } else if (normalAlignments != null) {
                               result = normalAlignments;
                           } else if (wrappedAlignments != null) {
                               result = wrappedAlignments;
                           } else {
                               result = Collections.emptyList();
                           }

                           // Made unmodifiable so a handler cannot change the shared match list
                           // through the view.
                           return CollectionTools.upcastUnmodifiableList(result);
                        }
                    }

                    // Changes the given interval in place: n1 is rounded down to a block start,
                    // and n2 is moved past n2 + 1 to the next block end, capped at the list size;
                    // null is ignored.
                    private void expandIntervalToFixpoints(final DoubleInt range) {
                        if (range == null) {
                            return;
                        }
                        range.n1 = range.n1 / ALIGNMENT_FIXPOINT_INTERVAL * ALIGNMENT_FIXPOINT_INTERVAL;
                        range.n2 = Math.min(((range.n2 + 1) / ALIGNMENT_FIXPOINT_INTERVAL + 1) * ALIGNMENT_FIXPOINT_INTERVAL, matches.size());
                    }
                };
                handler.handleResult(result);
            }
        };
        executor.execute(job);

    }

    /**
     * The returned object is changed in place by the widening step, so a subclass must return a
     * fresh instance on each call.
     */
    protected abstract DoubleInt getIntersectingMatches(final int start, final int end, final GlobalAlignment ga);

    @Override
    public BulkByteIterator getMainResidueIterator() {
        // For a circular reference this iterates through the CircularSymbolSourceHelper wrapper.
        return getReferenceSequence().getResidueIterator();
    }

    @Override
    public GlobalAlignment getGlobalAlignment() {
        if (! fetchedGlobalAlignment) {
            globalAlignment = matchSource.getGlobalAlignment();
            fetchedGlobalAlignment = true;
        }
        return globalAlignment;
    }
}
