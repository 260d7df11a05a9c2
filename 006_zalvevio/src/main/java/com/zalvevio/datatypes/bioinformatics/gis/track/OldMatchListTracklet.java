/*
 * Implements a per-chromosome tracklet of read alignments that wraps a MatchList, held as its
 * referenced object. It offers that list as a match list and as a forward cursor over its
 * alignments, and provides a reference sequence through a ReferenceGetterStrategy. Its container
 * is expected to be a MatchTrack. For persistence it uses MatchListTrackletValue under the class
 * key "MatchListTrack": writeReplace and restoreState carry the strategy alongside the abstract
 * tracklet state. Track sessions are not supported.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ReferenceGetterStrategy;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchListTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 * A tracklet backed by a {@link MatchList}.
 */
class OldMatchListTracklet
extends AbstractClcObjectTracklet<ScatteredLocalAlignment>
implements MatchTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * This supplies the reference sequence on request; it is compared in sameContentsAsInner and
     * shared by reference with clones.
     */
    private ReferenceGetterStrategy referenceGetterStrategy;
    /**
     * This takes part in content comparison and is copied into clones.
     */
    private IntStatsData coverageStatsData;

    /**
     * The matchListIsChild flag goes straight to the superclass along with the chromosome and the
     * match list.
     */
    OldMatchListTracklet(Chromosome chromosome, MatchList matchList, IntStatsData coverageStatsData, ReferenceGetterStrategy referenceGetterStrategy, boolean matchListIsChild) {
        super(chromosome, matchList, matchListIsChild);
        this.coverageStatsData = coverageStatsData;
        this.referenceGetterStrategy = referenceGetterStrategy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSizeDescription() {
        return asMatchList().getSizeDescription();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchTrack getTrack() {
        // The cast assumes the container is a MatchTrack; any other container throws a
        // ClassCastException.
        return (MatchTrack)getContainerObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchList asMatchList() {
        return (MatchList)getReferencedObject();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SymbolSource getReferenceSequence() {
        // The reference is fetched anew on every call and its length is checked against this
        // tracklet's length. For example, a 4999-symbol reference for a 5000-long tracklet throws
        // an IllegalStateException.
        final SymbolSource source = referenceGetterStrategy.get();
        if (source.getLength() != getLength()) {
            throw new IllegalStateException("Length changed on referred sequence");
        }
        return source;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject object) {
        if (!super.sameContentsAsInner(object)) return false;
        final OldMatchListTracklet other = (OldMatchListTracklet)object;
        // coverageStatsData goes through Null.equals, but equals is called directly on
        // referenceGetterStrategy, so a null strategy here throws a NullPointerException.
        return Null.equals(coverageStatsData, other.coverageStatsData) && referenceGetterStrategy.equals(other.referenceGetterStrategy);
    }

    @Override
    protected OldMatchListTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The clone shares the same strategy and coverage data objects with the original, since
        // only references are copied.
        final OldMatchListTracklet clone = new OldMatchListTracklet();
        clone.referenceGetterStrategy = referenceGetterStrategy;
        clone.coverageStatsData = coverageStatsData;
        super.copyFields(clone);
        return clone;
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        // Always throws; this tracklet can only be read through getCursor.
        throw new UnsupportedOperationException();
    }

    @Override
    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        // The cursor is forward-only and visits alignments in the match list's iteration order.
        // Each item reports the alignment's main start and end positions, and close has nothing to
        // release.
        return new TrackCursor<ScatteredLocalAlignment>() {

            // The iterator is created once, when the cursor is built, and is not reset afterwards.
            final Iterator<ScatteredLocalAlignment> it = asMatchList().iterator();

            public boolean hasNext() {
                return it.hasNext();
            }

            public TrackItem<ScatteredLocalAlignment> next() {
                // Once the iterator is exhausted, this call fails in the same way as the
                // underlying iterator's next.
                final ScatteredLocalAlignment sla = it.next();
                return new TrackItem<ScatteredLocalAlignment>() {

                    public ScatteredLocalAlignment get() {
                        return sla;
                    }

                    public int getStart() {
                        return sla.getMainStartPosition();
                    }

                    public int getEnd() {
                        return sla.getMainEndPosition();
                    }

                    public Tracklet<ScatteredLocalAlignment> getTracklet() {
                        return OldMatchListTracklet.this;
                    }
                };
            }

            public void close() {
            }
        };
    }

    @Override
    public String getClassKey() {
        // The key is a literal naming MatchListTrack rather than this class, so it stays fixed no
        // matter what the class is called.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchListTrack";
    }

    /**
     * A private constructor required by {@link #RESOLVABLE}.
     */
    private OldMatchListTracklet() {
    }

    /**
     * Creates an empty instance whose state is then restored from a {@link MatchListTrackletValue}.
     * <p>
     * Use {@link #restoreState(Object)} to restore the data of the replaceable object
     * after creation.
     */
    public static final Resolvable RESOLVABLE =
            new Resolvable() {

                @Override
                public Replaceable getReplaceable() {
                    // Returns an empty instance that stays incomplete until restoreState is called
                    // with a MatchListTrackletValue.
                    return new OldMatchListTracklet();
                }

                @Override
                public Class<?> getValueObjectClass() {
                    return MatchListTrackletValue.class;
                }

            };

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // The value must be a MatchListTrackletValue; the abstract tracklet state is restored
        // first, then the strategy.
        final MatchListTrackletValue value = (MatchListTrackletValue)o;
        super.restoreStateAbstractClcObjectTracklet(value);
        referenceGetterStrategy = (ReferenceGetterStrategy)value.referenceGetterStrategy;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Stores the abstract tracklet state first and then adds the strategy, mirroring what
        // restoreState reads back.
        MatchListTrackletValue value = new MatchListTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(value);
        value.referenceGetterStrategy = referenceGetterStrategy;
        return value;
    }
}
