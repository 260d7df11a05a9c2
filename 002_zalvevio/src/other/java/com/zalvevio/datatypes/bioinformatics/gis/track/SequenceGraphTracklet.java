/*
 * Presents one numeric graph over a sequence as a graph tracklet whose values come as a double
 * source. Besides the base fields, it keeps the SequenceGraph it was made for, and copying,
 * writeReplace and restoreState all carry that graph along. Both asDoubleSource and
 * createTrackSession compare the sequence length to the cached length and throw when they differ,
 * then build the double source from sequence and graph. Sessions are per position at
 * single-nucleotide granularity and wrapped in a granularity session otherwise; the cursor yields
 * one item covering the whole length.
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
 * {@link Tracklet} implementation on top of a {@link SequenceGraph}.
 */
public class SequenceGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Set by restoreState or by copying; an instance from RESOLVABLE has no graph until
     * restoreState runs.
     */
    private SequenceGraph graph;

    public static final Resolvable RESOLVABLE = new Resolvable() {

        public Replaceable getReplaceable() {
            return new SequenceGraphTracklet();
        }

        public Class<?> getValueObjectClass() {
            return SequenceGraphTrackletValue.class;
        }

    };

    public GraphTrack getTrack() {
        return (GraphTrack)getContainerObject();
    }

    public DoubleSource asDoubleSource() {
        Sequence ref=(Sequence)getReferencedObject();
        if(ref.getLength()!=getLength()) {
            throw TrackDataAccessException.lengthChanged(ref);
        }
        // Built anew on every call; nothing is cached between calls.
        DoubleSource ds = SequenceGraphTools.asDoubleSource(ref, graph);
        return ds;
    }

    @Override
    protected SequenceGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        SequenceGraphTracklet clone = new SequenceGraphTracklet();
        super.copyFields(clone);
        // The clone shares the same graph object as the original, since only the reference is
        // assigned.
        clone.graph = this.graph;
        return clone;
    }

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        final Sequence ref=(Sequence)getReferencedObject();
        if(ref.getLength()!=getLength()) {
            throw TrackDataAccessException.lengthChanged(ref);
        }
        DoubleSource ds = SequenceGraphTools.asDoubleSource(ref, graph);
        Double miF = graph.getMinIfFixed();
        Double maF = graph.getMaxIfFixed();
        // A fixed range is set only when both bounds exist: min 0.0 and max 1.0 give the pair
        // (0.0, 1.0); if either is null, the session gets null.
        DoubleDouble fixed = miF!=null&&maF!=null ? new DoubleDouble(miF,maF) : null;
        DoubleSourceTrackSession doubleSourceSession = new DoubleSourceTrackSession(executor,ds,fixed,this);
        if(Granularity.ONE==granularity) {//nucleotide granularity
            return doubleSourceSession;
        } else {
            // The per-position session is still built and becomes the input of the granular one,
            // so the fixed range reaches every granularity.
            return new GranularityTrackSession(executor,doubleSourceSession,granularity);
        }
    }

    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceGraphTrack";
    }

    private SequenceGraphTracklet() {
    }

    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        SequenceGraphTrackletValue v = (SequenceGraphTrackletValue)o;
        super.restoreStateAbstractClcObjectTracklet(v);
        // The value holds the graph as a more general type, hence the cast back to SequenceGraph.
        this.graph = (SequenceGraph)v.graph;
    }

    public Object writeReplace() throws ObjectStreamException {
        SequenceGraphTrackletValue v = new SequenceGraphTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);
        // Stored next to the base fields so restoreState can recover the graph.
        v.graph=graph;
        return v;
    }

    public TrackCursor<DoubleSource> getCursor() {
        return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {           
            public DoubleSource get() {
                // asDoubleSource runs on each get, so the length check happens when the item is
                // read, not when the cursor is made; a changed sequence surfaces as an exception
                // from get.
                return asDoubleSource();
            }           
            public int getStart() {
                // With a cached length of 1000, the single item spans 0 to 1000.
                return 0;
            }           
            public int getEnd() {
                return getLength();
            }           
            public Tracklet<DoubleSource> getTracklet() {
                return SequenceGraphTracklet.this;
            }
        });
    }

}
