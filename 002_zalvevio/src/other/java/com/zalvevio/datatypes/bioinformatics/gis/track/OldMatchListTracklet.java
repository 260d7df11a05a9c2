/*
 * Exposes a MatchList, held as the referenced object, as a match tracklet. Its cursor yields one
 * item per ScatteredLocalAlignment, spanning that alignment's main start and end positions. The
 * reference sequence comes from a ReferenceGetterStrategy and is checked against the tracklet
 * length on each request. Persistence goes through MatchListTrackletValue: RESOLVABLE supplies an
 * empty instance, restoreState fills it, and writeReplace builds the value object from superclass
 * state plus the strategy. Track sessions are not supported, so items are read through the cursor
 * or asMatchList.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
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

class OldMatchListTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    private ReferenceGetterStrategy referenceGetterStrategy;
    /**
     * Compared in sameContentsAsInner and carried over by createObjectInner.
     */
    private IntStatsData coverageStatsData;
    
    /**
     * The resolvable (singleton) instance for this ClcObject, which converts between this ClcObject
     * and its value object.
     * @see Resolvable
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        // Returns a blank instance for restoreState to fill; the private constructor leaves both
        // fields of this class null.
        public Replaceable getReplaceable() {
            return new OldMatchListTracklet();
        }

        public Class<?> getValueObjectClass() {
            return MatchListTrackletValue.class;
        }
    };

    public String getSizeDescription() {
        return asMatchList().getSizeDescription();
    }

    public MatchTrack getTrack() {
        return (MatchTrack) getContainerObject();
    }

    public MatchList asMatchList() {
        return (MatchList) getReferencedObject();
    }

    /**
     * Throws IllegalStateException when the sequence's length no longer equals getLength. The
     * sequence is fetched anew from the strategy on every call.
     */
    public SymbolSource getReferenceSequence() {
        final SymbolSource referenceSequence = referenceGetterStrategy.get();
        final int refLength = referenceSequence.getLength();
        final boolean refLengthsDiffer = refLength != getLength();
        if (refLengthsDiffer)
            throw new IllegalStateException(
                    "Length changed on referred sequence");
        return referenceSequence;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject object) {
        // Superclass state is compared first; only when it matches are the two fields of this
        // class compared.
        if (!super.sameContentsAsInner(object)) {
            return false;
        }
        final OldMatchListTracklet other = (OldMatchListTracklet) object;
        // The strategy's equals is called on this object's strategy, so a null strategy here
        // throws NullPointerException.
        return Null.equals(coverageStatsData, other.coverageStatsData)
                && referenceGetterStrategy.equals(other.referenceGetterStrategy);
    }

    /**
     * The copy shares the strategy and statistics objects with this tracklet, and copyFields adds
     * the superclass state.
     */
    protected OldMatchListTracklet createObjectInner(Activity activity) throws InterruptedException {
        final OldMatchListTracklet tracklet = new OldMatchListTracklet();
        tracklet.referenceGetterStrategy = this.referenceGetterStrategy;
        tracklet.coverageStatsData = this.coverageStatsData;
        super.copyFields(tracklet);
        return tracklet;
    }

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        // Sessions are not offered for this tracklet; every call throws.
        throw new UnsupportedOperationException();
    }

    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        return new TrackCursor<ScatteredLocalAlignment>() {

            // Initialised when the cursor is built, so each cursor walks the match list from its
            // start in the list's own iteration order.
            final Iterator<ScatteredLocalAlignment> iterator = asMatchList().iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public TrackItem<ScatteredLocalAlignment> next() {
                final ScatteredLocalAlignment scatteredLocalAlignment = iterator.next();
                return new TrackItem<ScatteredLocalAlignment>() {

                    public ScatteredLocalAlignment get() {
                        return scatteredLocalAlignment;
                    }

                    // Start and end come from the alignment's main-sequence positions.
                    public int getStart() {
                        return scatteredLocalAlignment.getMainStartPosition();
                    }

                    public int getEnd() {
                        return scatteredLocalAlignment.getMainEndPosition();
                    }

                    public Tracklet<ScatteredLocalAlignment> getTracklet() {
                        return OldMatchListTracklet.this;
                    }
                };
            }

            // Nothing is held open, so closing does nothing.
            public void close() {
            }
        };
    }

    /**
     * Fixed key string; it names a MatchListTrack class rather than this class.
     */
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.MatchListTrack";
    }

    private OldMatchListTracklet() {
    }

    /**
     * Superclass state is restored first, then the strategy is cast back from the value object. A
     * value object of another class fails the first cast with ClassCastException.
     */
    public void restoreState(Object valueObject) throws ObjectStreamException {
        MatchListTrackletValue v = (MatchListTrackletValue) valueObject;
        super.restoreStateAbstractClcObjectTracklet(v);
        referenceGetterStrategy = (ReferenceGetterStrategy)v.referenceGetterStrategy;
    }

    /**
     * The reverse of restoreState: superclass state plus the strategy go into a new
     * MatchListTrackletValue.
     */
    public Object writeReplace() throws ObjectStreamException {
        MatchListTrackletValue v = new MatchListTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);
        v.referenceGetterStrategy= this.referenceGetterStrategy;
        return v;
    }
}
