/*
 * Exposes the matches of a sequence cluster against its main sequence as a match tracklet on a
 * chromosome. The referenced object is cast to a sequence cluster for sessions and the reference
 * sequence, and to a match list for the cursor and size description, so it must be both. Track
 * sessions read the global alignment, the matches and the main sequence through an anonymous
 * adapter. The cursor walks the match list and wraps each local alignment as a track item spanning
 * its main start and end positions.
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
 * {@link Tracklet} implementation on top of a {@link SequenceCluster}.
 */
public class SequenceClusterMatchTracklet extends AbstractClcObjectTracklet<ScatteredLocalAlignment> implements MatchTracklet {

    private static final long serialVersionUID = 1L;

    SequenceClusterMatchTracklet(Chromosome chromosome, SequenceCluster sequenceCluster) {
        super(chromosome,sequenceCluster,false);
    }

    @Override
    protected SequenceClusterMatchTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The copy is built through the private no-argument constructor and filled by the base
        // copyFields; this class has no fields of its own, so nothing else needs copying.
        SequenceClusterMatchTracklet clone = new SequenceClusterMatchTracklet();
        super.copyFields(clone);
        return clone;
    }

    private SequenceClusterMatchTracklet() {
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        // Held in a final local so the anonymous adapter can read it; each adapter call asks the
        // cluster again rather than keeping values taken here.
        final SequenceCluster match=(SequenceCluster)getReferencedObject();
        return new ClusterTrackSession(this,new AlignmentData() {
            
            @Override
            public GlobalAlignment getGlobalAlignment() {
                return match.getGlobalAlignment();
            }
            @Override
            public List<ScatteredLocalAlignment> getLocalAlignments() {
                // Presents the cluster's matches as a list typed as scattered local alignments
                // through the collection helper.
                return CollectionTools.upcastUnmodifiableList(match.getMatches());
            }
            public SymbolSource getSymbolSource() {
                return match.getMainSequence();
            }
        },executor);
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterMatchTracklet";
    }

    /**
     * Strips away the part up to and including " sequence, " to get a more
     * compact description.
     */
    public String getSizeDescription() {
        // Example: for "2 sequence, 40 matches", indexOf returns 1, the marker " sequence, " is 11
        // characters long, and substring(12) yields "40 matches".
        String s = asMatchList().getSizeDescription();
        int i = s.indexOf(" sequence, ");
        // Only the first occurrence of the marker is used; when it is absent, indexOf gives -1 and
        // the text is returned unchanged.
        if(0<= i) {
            return s.substring(i+" sequence, ".length());
        } else {
            return s;
        }
    }

    public MatchTrack getTrack() {
        // The cast assumes the container object is a match track.
        return (MatchTrack)getContainerObject();
    }

    @Override
    public SymbolSource getReferenceSequence() {
        return ((SequenceCluster)getReferencedObject()).getMainSequence();
    }

    @Override
    public MatchList asMatchList() {
        return (MatchList)getReferencedObject();
    }

    public TrackCursor<ScatteredLocalAlignment> getCursor() {
        return new TrackCursor<ScatteredLocalAlignment>() {
            
            // The iterator is created once, when the cursor is made, so the cursor is single-pass;
            // calling next after the end fails as the iterator does.
            final Iterator<ScatteredLocalAlignment> a=asMatchList().iterator();

            public boolean hasNext() {
                return a.hasNext();
            }   

            public TrackItem<ScatteredLocalAlignment> next() {
                // Kept in a final local so each returned item holds its own alignment after the
                // iterator moves on.
                final ScatteredLocalAlignment sla = a.next();
                return new TrackItem<ScatteredLocalAlignment>() {
                    
                    public ScatteredLocalAlignment get() {
                        return sla;
                    }
                    public int getStart() {
                        // Start and end are positions on the cluster's main sequence, which is
                        // also what getReferenceSequence returns.
                        return sla.getMainStartPosition();
                    }
                    public int getEnd() {
                        return sla.getMainEndPosition();
                    }
                    public Tracklet<ScatteredLocalAlignment> getTracklet() {
                        return SequenceClusterMatchTracklet.this;
                    }                    
                };
            }

            // Does nothing, so abandoning the cursor early needs no cleanup here.
            public void close() {}
            
        };
    }

}
