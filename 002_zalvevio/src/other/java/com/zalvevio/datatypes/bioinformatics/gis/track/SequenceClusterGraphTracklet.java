/*
 * Presents a SequenceClusterGraph, together with the SequenceCluster held as the referenced
 * object, as a graph tracklet whose values are a DoubleSource. asDoubleSource checks the cluster's
 * main sequence length against the tracklet length before building the source. Both the cursor and
 * createTrackSession obtain their data through it. A session gets a fixed value range only when
 * the graph reports both a fixed minimum and a fixed maximum, and it is wrapped for granularities
 * other than ONE. The graph is persisted in SequenceClusterGraphTrackletValue next to the
 * superclass state.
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

public class SequenceClusterGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

    private static final long serialVersionUID = 1L;
    /**
     * Restored from and written to the value object, and shared by copies made in
     * createObjectInner.
     */
    private SequenceClusterGraph graph;

    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SequenceClusterGraphTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return SequenceClusterGraphTrackletValue.class;
        }
    };

    @Override
    public GraphTrack getTrack() {
        return (GraphTrack) getContainerObject();
    }

    /**
     * Throws TrackDataAccessException when the main sequence length no longer equals getLength;
     * otherwise it builds a new source from the cluster and graph on each call.
     */
    @Override
    public DoubleSource asDoubleSource() {
        final SequenceCluster sc = (SequenceCluster) getReferencedObject();
        if (getLength() != sc.getMainSequenceLength()) {
            throw TrackDataAccessException.lengthChanged(sc.getMainSequence());
        }
        return SequenceClusterGraphTools.asDoubleSource(sc, graph, true);
    }

    @Override
    protected SequenceClusterGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        final SequenceClusterGraphTracklet track = new SequenceClusterGraphTracklet();
        super.copyFields(track);
        // The copy refers to the same graph object as this tracklet.
        track.graph = graph;
        return track;
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity preferredGranularity) {
        // Either bound may be null. For example, a fixed minimum of 0 with no fixed maximum leaves
        // range null.
        final Double min = graph.getMinIfFixed();
        final Double max = graph.getMaxIfFixed();
        final DoubleDouble range;
        if (min != null && max != null) {
            range = new DoubleDouble(min, max);
        } else {
            range = null;
        }
        // asDoubleSource runs here, so a length change surfaces as an exception when the session
        // is created.
        final TrackSession<DoubleSource> session = new DoubleSourceTrackSession(executor, asDoubleSource(), range, this);
        // Granularity ONE returns the plain session; any other granularity wraps it in a
        // GranularityTrackSession built on top of it.
        if (Granularity.ONE == preferredGranularity) {
            return session;
        } else {
            return new GranularityTrackSession<DoubleSource>(executor, session, preferredGranularity);
        }
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterGraphTrack";
    }

    private SequenceClusterGraphTracklet() {
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // Superclass state is restored first, then the graph is cast back from the value object.
        final SequenceClusterGraphTrackletValue v = (SequenceClusterGraphTrackletValue) valueObject;
        super.restoreStateAbstractClcObjectTracklet(v);
        this.graph = (SequenceClusterGraph) v.graph;
    }

    /**
     * The reverse of restoreState: superclass state and the graph go into a new
     * SequenceClusterGraphTrackletValue.
     */
    public Object writeReplace() throws ObjectStreamException {
        final SequenceClusterGraphTrackletValue v = new SequenceClusterGraphTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(v);
        v.graph = this.graph;
        return v;
    }

    @Override
    public TrackCursor<DoubleSource> getCursor() {
        // The cursor yields exactly one item, spanning 0 to getLength. Its get calls
        // asDoubleSource each time, so the length check repeats on every read.
        return TrackCursorTools.singleton(
                new TrackItem<DoubleSource>() {

                    public DoubleSource get() {
                        return asDoubleSource();
                    }

                    public int getStart() {
                        return 0;
                    }

                    public int getEnd() {
                        // The end is the full length, e.g. 1000 for a tracklet of length 1000.
                        return getLength();
                    }

                    public Tracklet<DoubleSource> getTracklet() {
                        return SequenceClusterGraphTracklet.this;
                    }
                });
    }
}
