/*
 * Shows the features of one sequence as a feature tracklet and persists itself through a value
 * object. RESOLVABLE builds a blank instance that restoreState fills from a
 * SequenceFeatureTrackletValue, and writeReplace writes the same base fields back out. Sessions
 * first check the sequence length against the cached length, then use a per-feature session at
 * single-nucleotide granularity or a feature-count session otherwise. Feature types come from the
 * containing track when there is one, else from the sequence, except for the cursor, which
 * requires a track.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.implementation.FeatureSourceTrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackletTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureIterable;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceFeatureTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * {@link FeatureTracklet} implementation on top of a {@link Sequence}.
 */
final class SequenceFeatureTracklet
        extends AbstractClcObjectTracklet<Feature>
        implements Replaceable, FeatureTracklet {

    private static final long serialVersionUID = 1L;

    /**
     * Pairs a blank instance with the value type that restoreState expects, so a stored value can
     * be turned back into a tracklet.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new SequenceFeatureTracklet();
        }

        public Class<?> getValueObjectClass() {
            return SequenceFeatureTrackletValue.class;
        }

    };

    public String getSizeDescription() {
        return TrackletTools.getDefaultSizeDescription(this);
    }

    public FeatureTrack getTrack() {
        return (FeatureTrack)getContainerObject();
    }

    @Override
    protected SequenceFeatureTracklet createObjectInner(Activity activity) throws InterruptedException {
        SequenceFeatureTracklet clone = new SequenceFeatureTracklet();
        super.copyFields(clone);
        return clone;
    }

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        final Sequence sequence = (Sequence)getReferencedObject();
        /* Check that sequence length fits to cached values. */
        if(sequence.getLength() != getLength()) {
            // A mismatch means the sequence changed after its length was cached; no session is
            // built in that case.
            throw TrackDataAccessException.lengthChanged(sequence);
        }
        if(Granularity.ONE==granularity) {//Nucleotide granularity
            return new FeatureTrackSession(executor,sequence,getTrackFeatureTypes(),this);
        } else {
            // Any granularity other than ONE gets a FeatureCountSession, which is also handed the
            // granularity.
            return new FeatureCountSession(executor,sequence,getTrackFeatureTypes(),this,granularity);
        }
    }

    /** Feature types of the containing track, or of the sequence when not in a track. */
    private Set<String> getTrackFeatureTypes() {
        FeatureTrack t = getTrack();
        // A null track means the tracklet stands alone; all feature types of the sequence are then
        // used.
        if(null==t) {
            return ((Sequence)getReferencedObject()).getFeatureTypes();
        } else {
            return t.getFeatureTypes();
        }
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceFeatureTrack";
    }

    private SequenceFeatureTracklet() {
    }

    public void restoreState(Object o) throws ObjectStreamException {
        // All state lives in the base fields; a value of any other type fails the cast with
        // ClassCastException.
        super.restoreStateAbstractClcObjectTracklet((SequenceFeatureTrackletValue)o);
    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceFeatureTrackletValue v = new SequenceFeatureTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);
        return v;
    }

    public TrackCursor<Feature> getCursor() {
        FeatureTrack t=getTrack();
        // Unlike getTrackFeatureTypes, the cursor has no fallback to the sequence's own types, so
        // a tracklet outside a track cannot be iterated.
        if(null==t) {
            throw new IllegalStateException("Tracklet not contained in any Track");
        }
        FeatureSource referencedObject = (FeatureSource)getReferencedObject();
        // The raw cast adapts the cursor to the tracklet's Feature item type.
        return (TrackCursor)new FeatureSourceTrackCursor(referencedObject,t.getFeatureTypes(),this);
    }

    public FeatureIterable asFeatureIterable() {
        // Hands out the sequence itself, so this view is not limited to the track's feature types.
        return (Sequence)getReferencedObject();
    }

    @Override
    public Integer getFeatureCountIfKnown() {
        // Counts features of the shown types from position 0 to the chromosome length, i.e. the
        // whole chromosome; for a chromosome of length 5000 the range is 0 to 5000.
        return ((Sequence)getReferencedObject()).getFeatureCount(getTrackFeatureTypes(), 0, getChromosome().getLength());
    }

}
