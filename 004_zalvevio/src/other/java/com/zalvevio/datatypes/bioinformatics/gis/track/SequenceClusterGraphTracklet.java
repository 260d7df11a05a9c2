/*
 * Exposes a sequence cluster's graph as a track element whose data is a DoubleSource over the
 * cluster's main sequence. asDoubleSource checks that the tracklet's stored length still equals
 * the main sequence length before it builds the source. Both createTrackSession and the cursor's
 * item go through asDoubleSource, so a length change shows up as an exception at those points. The
 * graph field is the only state beyond what AbstractClcObjectTracklet holds. Copies made by
 * createObjectInner share the same graph object, and writeReplace and restoreState carry it
 * through a SequenceClusterGraphTrackletValue alongside the base state.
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SequenceClusterGraphTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

/**
 * Holds a graph linked to the SequenceCluster's reference sequence
 * 
 * To access the underlying graph data, use the asDoubleSource() method.
 *
 */

public class
SequenceClusterGraphTracklet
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
    
    private SequenceClusterGraph graph;
    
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
        // The container is cast to GraphTrack, so a container of any other type throws
        // ClassCastException here, and a null container gives null.
        return (GraphTrack)getContainerObject();
    }
    
    //  from GraphTracklet
    
    @Override
    public DoubleSource
    asDoubleSource()
    {
        // The referenced object must be a SequenceCluster, or this cast throws.
        SequenceCluster cluster = (SequenceCluster)getReferencedObject();
        // Compares the length stored in the tracklet with the cluster's current main sequence
        // length; for example, a tracklet of length 1000 over a main sequence now 1002 long throws
        // instead of returning a source.
        if (getLength() != cluster.getMainSequenceLength()) {
            throw TrackDataAccessException.lengthChanged(cluster.getMainSequence());
        }
        // The cluster, the stored graph and the true flag are handed to SequenceClusterGraphTools
        // unchanged.
        return SequenceClusterGraphTools.asDoubleSource(cluster, graph, true);
    }
    
    //  from AbstractClcObjectTracklet
    
    @Override
    protected SequenceClusterGraphTracklet
    createObjectInner(Activity activity)
        throws InterruptedException
    {
        // The private constructor leaves the graph null, so it is set explicitly after the base
        // fields are copied.
        SequenceClusterGraphTracklet result = new SequenceClusterGraphTracklet();
        copyFields(result);
        // The copy gets the same graph reference, not a duplicate, so both tracklets read one
        // graph object.
        result.graph = graph;
        return result;
    }
    
    /**
     * Has no length check of its own; the check runs inside asDoubleSource below, so a changed
     * length throws before any session exists.
     */
    public TrackSession<?>
    createTrackSession(Executor executor, Granularity granularity)
    {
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
            new DoubleArrayTrackSession(executor, asDoubleSource(), range, this);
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
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterGraphTrack";
    }
    
/*
    -------------------------------------------------------------------------------------------------------------------
    main constructor
    -------------------------------------------------------------------------------------------------------------------
*/    
    
    private
    SequenceClusterGraphTracklet()
    {}
    
/*
    -------------------------------------------------------------------------------------------------------------------
    Resolvable implementation
    -------------------------------------------------------------------------------------------------------------------
*/  

    static final public Resolvable RESOLVABLE = new Resolvable() {
        // Builds an empty instance whose base fields and graph stay unset until restoreState is
        // called with the value object.
        @Override
        public Replaceable
        getReplaceable()
        {
            //  no argument constructor needed, will be filled out from value object
            //
            return new SequenceClusterGraphTracklet();
        }
        // Names the value class that writeReplace produces and restoreState expects.
        @Override
        public Class<?>
        getValueObjectClass()
        {
            return SequenceClusterGraphTrackletValue.class;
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
        SequenceClusterGraphTrackletValue value = (SequenceClusterGraphTrackletValue)valueObject;
        // Base state is restored first, then the graph, in the same order writeReplace stores
        // them.
        super.restoreStateAbstractClcObjectTracklet(value);
        // The stored graph is cast back to SequenceClusterGraph; a value holding another graph
        // type fails here.
        this.graph = (SequenceClusterGraph)value.graph;
    }
    
    @Override
    public Object
    writeReplace()
        throws ObjectStreamException
    {
        // The returned value object holds the base state plus the graph reference, the two parts
        // restoreState reads back.
        SequenceClusterGraphTrackletValue result = new SequenceClusterGraphTrackletValue();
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
                public DoubleSource get() { return SequenceClusterGraphTracklet.this.asDoubleSource(); }
                @Override
                public int getStart() { return 0; }
                @Override
                public int getEnd() { return SequenceClusterGraphTracklet.this.getLength(); }
                @Override
                public Tracklet<DoubleSource> getTracklet() { return SequenceClusterGraphTracklet.this; }
            }
        );
    }
    
    /**
     * Fixed serialization version for this class.
     */
    private static final long serialVersionUID = 1L;
}
