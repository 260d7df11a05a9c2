/*
 * Exposes a sequence's graph as a track element whose data is a DoubleSource over that sequence.
 * Both asDoubleSource and createTrackSession check that the stored length still matches the
 * sequence, then build the source from the sequence and the graph field with SequenceGraphTools.
 * The graph is the only state beyond the base class. Copies share the same graph object, and
 * writeReplace and restoreState carry it through a SequenceGraphTrackletValue. A session is a
 * direct DoubleArrayTrackSession at granularity ONE and a StatsTrackSession over that session at
 * any other granularity.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceGraphTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

/**
 * Holds a graph linked to a sequence
 * 
 * To access the underlying graph data, use the asDoubleSource() method.
 *
 */

public class
SequenceGraphTracklet
    extends AbstractClcObjectTracklet<DoubleSource>
    implements GraphTracklet, Replaceable
{
/*
    -------------------------------------------------------------------------------------------------------------------
    fields and related methods
    -------------------------------------------------------------------------------------------------------------------
*/    
    
    /**
     * The graph holding the data for this tracklet
     */
    
    private SequenceGraph graph;
    
/*
    -------------------------------------------------------------------------------------------------------------------
    abstract methods, overridden
    -------------------------------------------------------------------------------------------------------------------
*/

    //  from Tracklet
    
    /**
     * Gets the track this item belongs to, if any
     * 
     * Note that a tracklet may belong to no track, for instance if
     * it has been created but not yet added to a Track
     * 
     * @return  the track, null if none
     */
    
    @Override
    public GraphTrack
    getTrack()
    {
        // The container is cast to GraphTrack; a container of another type throws, and a null
        // container gives null.
        return (GraphTrack)getContainerObject();
    }
    
    //  from GraphTracklet
    
    @Override
    public DoubleSource
    asDoubleSource()
    {
        // The referenced object must be a Sequence, or this cast throws.
        Sequence sequence = (Sequence)getReferencedObject();
        // A tracklet stored at length 1000 over a sequence now 1002 long throws instead of
        // returning a source.
        if (sequence.getLength() != getLength()) {
            throw TrackDataAccessException.lengthChanged(sequence);
        }
        // Builds a fresh source from the current sequence and the stored graph on each call.
        return SequenceGraphTools.asDoubleSource(sequence, graph);
    }
    
    //  from AbstractClcObjectTracklet
    
    @Override
    protected SequenceGraphTracklet
    createObjectInner(Activity activity)
        throws InterruptedException
    {
        // The private constructor leaves the graph null, so it is set after the base fields are
        // copied.
        SequenceGraphTracklet result = new SequenceGraphTracklet();
        copyFields(result);
        // The copy shares the same graph reference, not a duplicate.
        result.graph = graph;
        return result;
    }
    
    /**
     * Repeats the length check from asDoubleSource, then builds the source itself with
     * SequenceGraphTools rather than calling asDoubleSource.
     */
    public TrackSession<?>
    createTrackSession(Executor executor, Granularity granularity)
    {
        //  make sure length has not been modified
        //
        Sequence sequence = (Sequence)getReferencedObject();
        // Throws before any session or range is built when the lengths differ.
        if (sequence.getLength() != getLength()) {
            throw TrackDataAccessException.lengthChanged(sequence);
        }
        //  use the graph's fixed range, if it has one
        //
        Double min = graph.getMinIfFixed();
        Double max = graph.getMaxIfFixed();
        // A range is passed only when both bounds are fixed; min 0.0 with no fixed max gives null,
        // while min 0.0 and max 1.0 give the pair (0.0, 1.0).
        DoubleDouble range = (min == null || max == null) ? null :
            new DoubleDouble(min, max);
        //  create the underlying direct session
        //
        DoubleArrayTrackSession directSession =
            new DoubleArrayTrackSession(executor, SequenceGraphTools.asDoubleSource(sequence, graph), range, this);
        //  if granularity is 1, we return the direct session
        //
        if (Granularity.ONE == granularity) {
            // Only the ONE granularity constant, compared by reference, gets the direct session
            // unwrapped.
            return directSession;
        }
        // Any other granularity wraps the direct session, so the stats session reads its values
        // through it.
        return new StatsTrackSession(executor, directSession, granularity);
    }
    
    @Override
    public String
    getClassKey()
    {
        // The key is a fixed literal, so renaming the class does not change it.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceGraphTrack";
    }
    
/*
    -------------------------------------------------------------------------------------------------------------------
    main constructor
    -------------------------------------------------------------------------------------------------------------------
*/    
    
    private
    SequenceGraphTracklet()
    {}
    
/*
    -------------------------------------------------------------------------------------------------------------------
    Resolvable implementation
    -------------------------------------------------------------------------------------------------------------------
*/  

    static final public Resolvable RESOLVABLE = new Resolvable() {
        // Empty instance whose base fields and graph stay unset until restoreState runs.
        @Override
        public Replaceable
        getReplaceable()
        {
            //  no argument constructor needed, will be filled out from value object
            //
            return new SequenceGraphTracklet();
        }
        // Names the value class that writeReplace produces and restoreState expects.
        @Override
        public Class<?>
        getValueObjectClass()
        {
            return SequenceGraphTrackletValue.class;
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
        SequenceGraphTrackletValue value = (SequenceGraphTrackletValue)valueObject;
        // Base state comes first, then the graph, in the same order writeReplace stores them.
        super.restoreStateAbstractClcObjectTracklet(value);
        // The stored graph is cast back to SequenceGraph; a value holding another graph type fails
        // here.
        this.graph = (SequenceGraph)value.graph;
    }
    
    @Override
    public Object
    writeReplace()
        throws ObjectStreamException
    {
        // The value object holds the base state plus the graph reference, the two parts
        // restoreState reads back.
        SequenceGraphTrackletValue result = new SequenceGraphTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(result);
        result.graph = this.graph;
        return result;
    }
    
    @Override
    public TrackCursor<DoubleSource>
    getCursor()
    {
        // Yields one item covering positions 0 to getLength(); its get() calls asDoubleSource on
        // each call, so the length check runs when the data is read, not when the cursor is made.
        return TrackCursorTools.singleton(
            new TrackItem<DoubleSource>() {
                @Override
                public DoubleSource get() { return SequenceGraphTracklet.this.asDoubleSource(); }
                @Override
                public int getStart() { return 0; }
                @Override
                public int getEnd() { return SequenceGraphTracklet.this.getLength(); }
                @Override
                public Tracklet<DoubleSource> getTracklet() { return SequenceGraphTracklet.this; }
            }
        );
    }
    
    /**
     * Fixed serialization version for this class.
     */
    private static final long serialVersionUID = 1L;
}
