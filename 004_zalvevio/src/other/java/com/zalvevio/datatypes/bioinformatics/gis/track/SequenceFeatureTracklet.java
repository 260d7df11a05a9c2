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
 * Shows the features of a sequence as a track element and decides how they are read. Feature types
 * come from the containing track when there is one, and from the sequence otherwise.
 * createTrackSession and getFeatureCountIfKnown both use that choice, while getCursor requires a
 * track and takes its types directly. A session is created only after the stored length is checked
 * against the sequence: a direct session at granularity ONE and a counting session at any other
 * granularity. Serialization goes through SequenceFeatureTrackletValue, which carries only base
 * state, since this class adds no fields.
 */
final class
SequenceFeatureTracklet
    extends AbstractClcObjectTracklet<Feature>
    implements Replaceable, FeatureTracklet
{
    @Override
    public String
    getSizeDescription()
    {
        // Uses the shared default description for tracklets instead of building one here.
        return TrackletTools.getDefaultSizeDescription(this);
    }
    
    /**
     * Gets the track this item belongs to, if any
     * 
     * Note that a tracklet may belong to no track, for instance if
     * it has been created but not yet added to a Track
     * 
     * @return  the track, null if none
     */
    
    @Override
    public FeatureTrack
    getTrack()
    {
        // The container is cast to FeatureTrack; a container of another type throws, and a null
        // container gives null.
        return (FeatureTrack)getContainerObject();
    }
    
    //  from AbstractClcObjectTracklet
    
    @Override
    protected SequenceFeatureTracklet
    createObjectInner(Activity activity)
        throws InterruptedException
    {
        // There are no fields of its own, so copying the base fields completes the copy.
        SequenceFeatureTracklet result = new SequenceFeatureTracklet();
        copyFields(result);
        return result;
    }
    
    @Override
    public TrackSession<?>
    createTrackSession(Executor executor, Granularity granularity)
    {
        //  make sure length has not been modified
        //
        Sequence sequence = (Sequence)getReferencedObject();
        // A tracklet stored at length 1000 over a sequence now 1002 long throws here, before any
        // session is built.
        if (sequence.getLength() != getLength()) {
            throw TrackDataAccessException.lengthChanged(sequence);
        }
        //  for granularity 1, use direct access
        //
        if (Granularity.ONE == granularity) {
            // Granularity ONE, compared by reference, reads features directly; every other value
            // falls through to the counting session built with that same granularity.
            return new FeatureTrackSession2(executor, sequence, getFeatureTypes(), this);
        }
        //  for other granularities, use lower granularity count access
        //
        return new FeatureCountTrackSession(executor, sequence, getFeatureTypes(), this, granularity);
    }
    
    //  from FeatureTracklet
    
    @Override
    public Set<String>
    getFeatureTypes()
    {
        // The track is null when the tracklet has not been added to one.
        FeatureTrack track = getTrack();
        // Without a track, the sequence's own types are used, so the result changes once the
        // tracklet is added to a track.
        return track == null ?
            ((Sequence)getReferencedObject()).getFeatureTypes() :
            track.getFeatureTypes();
    }
    
    @Override
    public Integer
    getFeatureCountIfKnown()
    {
        int start = 0;
        // Counts over the whole chromosome, from 0 to its length, rather than over the tracklet's
        // stored length.
        int end = getChromosome().getLength();
        // Uses the same feature-type choice as getFeatureTypes.
        return ((Sequence)getReferencedObject()).getFeatureCount(getFeatureTypes(), start, end);
    }
    
    //  general
    
    @Override
    public String
    getClassKey()
    {
        // Fixed key literal, returned unchanged.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceFeatureTrack";
    }
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        main constructor
        -------------------------------------------------------------------------------------------------------------------
    */
    
    private
    SequenceFeatureTracklet()
    {}
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        Resolvable implementation
        -------------------------------------------------------------------------------------------------------------------
    */
    
    static final public Resolvable RESOLVABLE = new Resolvable() {
        // Empty instance whose base state is set later by restoreState.
        @Override
        public Replaceable
        getReplaceable()
        {
            //  no argument constructor needed, will be filled out from value object
            //
            return new SequenceFeatureTracklet();
        }
        // Names the value class that writeReplace produces and restoreState expects.
        @Override
        public Class<?>
        getValueObjectClass()
        {
            return SequenceFeatureTrackletValue.class;
        }
    };
    
    /*
        -------------------------------------------------------------------------------------------------------------------
        Replaceable implementation
        -------------------------------------------------------------------------------------------------------------------
    */
    
    @Override
    public void
    restoreState(Object valueObject)
        throws ObjectStreamException
    {
        // A value object of any other type throws ClassCastException here.
        SequenceFeatureTrackletValue value = (SequenceFeatureTrackletValue)valueObject;
        // Only base state is restored, because this class adds no fields.
        super.restoreStateAbstractClcObjectTracklet(value);
    }
    
    @Override
    public Object
    writeReplace()
        throws ObjectStreamException
    {
        SequenceFeatureTrackletValue result = new SequenceFeatureTrackletValue();
        // The value object holds only the base state.
        super.writeReplaceAbstractClcObjectTracklet(result);
        return result;
    }
    
    @Override
    public TrackCursor<Feature>
    getCursor()
    {
        FeatureTrack track = getTrack();
        // Unlike getFeatureTypes, there is no fallback to the sequence's types, so a tracklet
        // outside any track cannot give a cursor.
        if (track == null) {
            throw new IllegalStateException("Tracklet not contained in any Track");
        }
        // The referenced object is read as a FeatureSource here and as a Sequence elsewhere, so it
        // must pass both casts.
        FeatureSource source = (FeatureSource)getReferencedObject();
        // The raw cast makes the cursor fit the TrackCursor<Feature> return type.
        return (TrackCursor)new FeatureSourceTrackCursor(source, track.getFeatureTypes(), this);
    }
    
    @Override
    public FeatureIterable
    asFeatureIterable()
    {
        // Returns the referenced sequence itself as the iterable.
        return (Sequence)getReferencedObject();
    }
    
    /**
     * Fixed serialization version for this class.
     */
    private static final long serialVersionUID = 1L;
}
