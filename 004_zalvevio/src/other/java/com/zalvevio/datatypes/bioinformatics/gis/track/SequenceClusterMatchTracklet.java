/*
 * Shows the matches of a sequence cluster as track items, each spanning one alignment's start and
 * end on the main sequence. The same referenced object is read as a SequenceCluster for the
 * reference sequence and session data, and as a MatchList for the matches, the size text and the
 * cursor, so it has to pass both casts. Every call to createTrackSession returns a
 * DirectMatchTrackSession, whatever granularity is asked for. That session is fed through an
 * AlignmentSource that reads the cluster each time it is asked. The class keeps no fields beyond
 * the base class state.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Matches in a SequenceCluster
 * 
 * A tracklet displays a set of matches contained within a SequenceCluster.
 * 
 * To access the underlying match data, use the
 * asMatchList() method.
 *
 */
public class
SequenceClusterMatchTracklet
    extends AbstractClcObjectTracklet<ScatteredLocalAlignment>
    implements MatchTracklet
{
    //  main constructor
    //
    
    SequenceClusterMatchTracklet(Chromosome chromosome, SequenceCluster cluster)
    {
        // Hands the chromosome and cluster to the base class with the flag set to false.
        super(chromosome, cluster, false);
    }
    
    /**
     * Used by createObjectInner, which then fills the instance through copyFields.
     */
    private
    SequenceClusterMatchTracklet()
    {}

    //  from AbstractClcObjectTracklet
    
    @Override
    protected SequenceClusterMatchTracklet
    createObjectInner(Activity activity)
        throws InterruptedException
    {
        SequenceClusterMatchTracklet result = new SequenceClusterMatchTracklet();
        copyFields(result);
        return result;
    }
    
    //  general behavior
    
    @Override
    public String
    getClassKey()
    {
        // Fixed key literal, returned unchanged.
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterMatchTracklet";
    }

    /**
     * {@inheritDoc}
     * 
     * Uses the size description of the match list, without the leading sequence part.
     * 
     * @return The size description
     */
    @Override
    public String
    getSizeDescription()
    {
        // Starts from the match list's own description and trims the leading sequence part.
        String result = asMatchList().getSizeDescription();
        //  keep only what follows " sequence, "
        int start = result.indexOf(" sequence, ");
        // indexOf finds only the first occurrence and returns -1 when there is none, leaving the
        // text unchanged; for "2 sequence, 40 matches" the marker starts at 1, and 1 + 11 gives
        // 12, which leaves "40 matches".
        if (0 <= start) {
            result = result.substring(start + " sequence, ".length());
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public MatchTrack
    getTrack()
    {
        // The cast throws when the container is not a MatchTrack, and a null container gives null.
        return (MatchTrack)getContainerObject();
    }

    @Override
    public SymbolSource
    getReferenceSequence()
    {
        // The cluster's main sequence serves as the reference for all matches.
        return ((SequenceCluster)getReferencedObject()).getMainSequence();
    }
    
    /**
     * @return A simple representation of the matches in this tracklet
     */
    @Override
    public MatchList
    asMatchList()
    {
        // Returns the referenced object itself through a cast, not a copy of its matches.
        return (MatchList)getReferencedObject();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TrackCursor<ScatteredLocalAlignment>
    getCursor()
    {
        return new TrackCursor<ScatteredLocalAlignment>() {
            // The iterator is taken once, when the cursor is built, so each cursor walks the list
            // a single time.
            final Iterator<ScatteredLocalAlignment> iterator = SequenceClusterMatchTracklet.this.asMatchList().iterator();
            @Override
            public boolean hasNext() { return iterator.hasNext(); }
            @Override
            public TrackItem<ScatteredLocalAlignment> next() {
                // Calling past the end throws whatever the underlying iterator throws.
                final ScatteredLocalAlignment sla = iterator.next();
                return new TrackItem<ScatteredLocalAlignment>() {
                    @Override
                    public ScatteredLocalAlignment get() { return sla; }
                    @Override
                    public int getStart() { return sla.getMainStartPosition(); }
                    @Override
                    public int getEnd() { return sla.getMainEndPosition(); }
                    @Override
                    public Tracklet<ScatteredLocalAlignment> getTracklet() { return SequenceClusterMatchTracklet.this; }
                };
            }
            // The cursor holds nothing to release, so close does nothing.
            @Override
            public void close() {}
        };
    }
    
    /**
     * The granularity argument is not read, so every call builds a direct match session.
     */
    public TrackSession<?>
    createTrackSession(Executor executor, Granularity granularity)
    {
        // Captured by the anonymous source below, whose methods read the cluster when they are
        // called rather than when the session is built.
        SequenceCluster cluster = (SequenceCluster)getReferencedObject();
        return new DirectMatchTrackSession(
            this,
            new AlignmentSource() {
                @Override
                public GlobalAlignment
                getGlobalAlignment()
                {
                    return cluster.getGlobalAlignment();
                }
                @Override
                public List<ScatteredLocalAlignment>
                getScatteredAlignments()
                {
                    // The cluster's matches pass through CollectionTools.upcastUnmodifiableList to
                    // fit the List<ScatteredLocalAlignment> return type.
                    return CollectionTools.upcastUnmodifiableList(cluster.getMatches());
                }
                @Override
                public SymbolSource
                getSymbolSource()
                {
                    // Gives the session the same main sequence that getReferenceSequence returns.
                    return cluster.getMainSequence();
                }
            },
            executor
        );
    }
    
    private static final long serialVersionUID = 1L;
}
