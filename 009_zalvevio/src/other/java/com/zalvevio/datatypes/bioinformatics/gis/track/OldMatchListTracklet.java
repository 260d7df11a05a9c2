/*
 * Wraps a per-chromosome MatchList, stored as the tracklet's referenced object, as a
 * MatchTracklet. getCursor walks the match list in its iterator order and turns each alignment
 * into a track item spanning its main start and end positions. The reference sequence comes from a
 * ReferenceGetterStrategy and is checked against the tracklet's length. writeReplace stores the
 * inherited tracklet state plus the strategy in a MatchListTrackletValue, and restoreState reads
 * the same two parts back; coverageStatsData is copied and compared but is not part of that value
 * object.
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

    public MatchTrack getTrack(){
        return (MatchTrack)getContainerObject();
    }

    public MatchList asMatchList() {
        return (MatchList)getReferencedObject();
    }

    public SymbolSource getReferenceSequence() {
        // The reference must be exactly as long as the tracklet. A 5,000-symbol reference on a
        // 4,990-long tracklet throws IllegalStateException.
        SymbolSource symbolSource = referenceGetterStrategy.get();
        if (symbolSource.getLength()!=getLength())
            throw new IllegalStateException(lookupStrings[1]);
        return symbolSource;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other) {
        // The superclass comparison runs first. Coverage data is then compared with Null.equals,
        // which tolerates null, but the strategy comparison calls equals on this side, so this
        // tracklet's strategy must be non-null.
        if (!super.sameContentsAsInner(other))
            return false;
        OldMatchListTracklet otherMatchListTracklet = (OldMatchListTracklet)other;

        return
                Null.equals(coverageStatsData, otherMatchListTracklet.coverageStatsData) &&
                referenceGetterStrategy.equals(otherMatchListTracklet.referenceGetterStrategy);
    }

    private OldMatchListTracklet() {
    }

    /**
     * Restoration hook: it supplies a blank instance through the private constructor and names the
     * value class for restoreState.
     */
    public static final Resolvable resolvable = new Resolvable() {
        public Replaceable getReplaceable() {
            return new OldMatchListTracklet();
        }

        public Class<?> getValueObjectClass() {
            return MatchListTrackletValue.class;
        }
    };

    @Override
    protected OldMatchListTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the same strategy and coverage data references; it does not duplicate
        // them.
        OldMatchListTracklet matchListTracklet = new OldMatchListTracklet();
        matchListTracklet.referenceGetterStrategy = referenceGetterStrategy;
        matchListTracklet.coverageStatsData = coverageStatsData;
        super.copyFields(matchListTracklet);
        return matchListTracklet;
    }

    public String getSizeDescription() {
        return asMatchList().getSizeDescription();
    }

    public TrackSession<?> createTrackSession(Executor backgroundExecutor, Granularity initialGranularity) {
        // Sessions are not supported for this tracklet, and any caller asking for one gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        return new TrackCursor<ScatteredLocalAlignment>()
        {
            // The iterator is created when the cursor is built, so each getCursor call makes an
            // independent pass over the match list.
            final Iterator<ScatteredLocalAlignment> iterator = asMatchList().iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }
            public TrackItem<ScatteredLocalAlignment> next() {
                // The item captures the alignment, and its start and end are read from that
                // alignment each time they are asked for.
                final ScatteredLocalAlignment sla = iterator.next();
                return new TrackItem<ScatteredLocalAlignment>()
                {
                    public ScatteredLocalAlignment get() { return sla; }
                    public int getStart()                { return sla.getMainStartPosition(); }
                    public int getEnd()                  { return sla.getMainEndPosition(); }
                    public Tracklet<ScatteredLocalAlignment> getTracklet() { return OldMatchListTracklet.this; }
                };
            }
            // Nothing needs releasing; the cursor holds only the match-list iterator.
            public void close() {
            }
        };
    }

    public String getClassKey() {
        // Entry 0 serves as the class key, and entry 1 is the message for a reference-length
        // mismatch.
        return lookupStrings[0];
    }
    private IntStatsData coverageStatsData;
    private ReferenceGetterStrategy referenceGetterStrategy;

    @SuppressWarnings("UnusedDeclaration")
    public void restoreState(Object valueObject1) throws ObjectStreamException {
        MatchListTrackletValue valueObject = (MatchListTrackletValue)valueObject1;
        super.restoreStateAbstractClcObjectTracklet(valueObject);
        // The strategy is restored after the inherited state. coverageStatsData is not set here,
        // so it stays null after restoration.
        referenceGetterStrategy = (ReferenceGetterStrategy)((MatchListTrackletValue)valueObject).referenceGetterStrategy;
    }

    @SuppressWarnings("UnusedDeclaration")
    public Object writeReplace() throws ObjectStreamException {
        MatchListTrackletValue state = new MatchListTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(state);
        state.referenceGetterStrategy = referenceGetterStrategy;
        return state;
    }

    /**
     * Built once at class load: each character is XORed with decodingKeys1[i % 5] and the result
     * is interned.
     */
    private static final String[] lookupStrings; static {
        String[] encodedStrings = {"", ""};
        int[] decodingKeys1 = {78, 126, 70, 118, 102};
        lookupStrings = new String[encodedStrings.length];
        for (int s = 0; s < encodedStrings.length; s++) {
            char[] chars = encodedStrings[s].toCharArray();
            for (int i = 0, len = chars.length;
                i < len; i++) {
                chars[i] ^= decodingKeys1[i % 5];
            }
            lookupStrings[s] = new String(chars).intern();
        }
    }
}
