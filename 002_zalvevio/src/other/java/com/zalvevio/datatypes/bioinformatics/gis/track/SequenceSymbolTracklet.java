/*
 * Serves the symbols of one sequence as a symbol tracklet, with the sequence itself acting as the
 * symbol source. RESOLVABLE makes a blank instance, and restoreState and writeReplace move only
 * the base fields through a SequenceSymbolTrackletValue. Sessions refuse a sequence whose length
 * no longer equals the cached length, then use a single-item session at single-nucleotide
 * granularity and a granular symbol session otherwise. The cursor yields one item spanning the
 * whole length.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceSymbolTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

/**
 * {@link SymbolTracklet} implementation on top of a {@link Sequence}.
 */
final class SequenceSymbolTracklet
        extends AbstractClcObjectTracklet<SymbolSource>
        implements SymbolTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    public static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new SequenceSymbolTracklet();
        }

        public Class<?> getValueObjectClass() {
            return SequenceSymbolTrackletValue.class;
        }

    };

    public String getSizeDescription() {
        return TrackletTools.getDefaultSizeDescription(this);
    }

    public SymbolTrack getTrack() {
        return (SymbolTrack)getContainerObject();
    }

    public SymbolSource asSymbolSource() {
        // Returns the referenced sequence itself; a referenced object that is not a sequence fails
        // the cast.
        return (Sequence)getReferencedObject();
    }

    @Override
    protected SequenceSymbolTracklet createObjectInner(Activity activity) throws InterruptedException {
        SequenceSymbolTracklet clone = new SequenceSymbolTracklet();
        super.copyFields(clone);
        return clone;
    }

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        final Sequence sequence = (Sequence)getReferencedObject();
        /* Check that sequence length fits to cached values. */
        if(sequence.getLength() != getLength()) {
            // Thrown before any session exists, so neither session kind ever sees a sequence of
            // another length.
            throw TrackDataAccessException.lengthChanged(sequence);
        }
        if(Granularity.ONE==granularity) {//Nucleotide granularity
            // The single-item session is given the sequence directly.
            return new SingleItemTrackSession(executor,sequence,this);
        } else {
            // The granular session receives the tracklet rather than the sequence and the executor
            // comes last, unlike the single-item session.
            return new GranularSymbolTrackSession(this,granularity,executor);
        }
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceSymbolTrack";
    }

    /** Empty constructor for persistence and copying. */
    private SequenceSymbolTracklet() {
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        super.restoreStateAbstractClcObjectTracklet((SequenceSymbolTrackletValue)o);
    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceSymbolTrackletValue v = new SequenceSymbolTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);
        return v;
    }

    public TrackCursor<SymbolSource> getCursor() {
        return TrackCursorTools.singleton(new TrackItem<SymbolSource>() {
            
            public SymbolSource get() {
                // asSymbolSource is called on each get, so the item always returns the currently
                // referenced sequence.
                return asSymbolSource();
            }
            
            public int getStart() {
                return 0;
            }
            
            public int getEnd() {
                // Uses the cached length, so a cached length of 2000 gives an item from 0 to 2000
                // even if the sequence has since changed.
                return getLength();
            }
            
            public Tracklet<SymbolSource> getTracklet() {
                return SequenceSymbolTracklet.this;
            }
        });
    }

}
