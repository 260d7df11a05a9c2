/*
 * Presents a MatchTracklet's match list and global alignment as a graph of doubles, with values
 * derived through a SequenceClusterGraph, on the same chromosome as the referenced tracklet. The
 * only state this class adds is the graph; the match data is read from the referenced object each
 * time asDoubleSource is called. createTrackSession, the single-item cursor and the track session
 * all draw on that source. For serialization, writeReplace emits a MatchGraphTrackletValue. On
 * reading, RESOLVABLE supplies an empty instance and restoreState refills it, superclass fields
 * first and the graph second.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.graph.SequenceClusterGraphTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.MatchGraphTrackletValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.concurrent.Executor;

/**
 * Graph based on a single match list (alignment) between a single reference in
 * a source cluster shown against a source query sequence.
 */
public class MatchGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by reference with copies and the value object, and null on an instance made by the
     * no-argument constructor until restoreState or copying fills it.
     */
    private SequenceClusterGraph graph;

    MatchGraphTracklet(MatchTracklet tracklet, SequenceClusterGraph graph) {
        // using the same chromosome
        super(tracklet.getChromosome(), tracklet, false);
        this.graph = graph;
    }

    /**
     * @return Double source view on the data, based on the host object and the graph.
     */
    @Override
    public DoubleSource asDoubleSource() {
        // The cast holds because the constructor passes a MatchTracklet as the referenced object.
        final MatchTracklet tracklet = (MatchTracklet) getReferencedObject();
        final MatchList matchList = tracklet.asMatchList();
        // A new source is built on every call, so it follows the referenced tracklet's current
        // match list.
        return SequenceClusterGraphTools.asDoubleSource(matchList, matchList.getGlobalAlignment(), tracklet.getReferenceSequence(), graph, true);
    }

    @Override
    public GraphTrack getTrack() {
        return (GraphTrack) getContainerObject();
    }

    @Override
    protected MatchGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        final MatchGraphTracklet copy = new MatchGraphTracklet();
        super.copyFields(copy);
        // The copy shares this graph instance rather than duplicating it.
        copy.graph = graph;
        return copy;
    }

    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity preferredGranularity) {
        final Double minIfFixed = graph.getMinIfFixed();
        final Double maxIfFixed = graph.getMaxIfFixed();
        // Only when both bounds are non-null is a fixed range passed, for example min 0.0 and max
        // 1.0; if either bound is null, minMax is null and the base session gets no fixed range.
        final DoubleDouble minMax = (minIfFixed == null || maxIfFixed == null) ? null : new DoubleDouble(minIfFixed, maxIfFixed);
        final BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, asDoubleSource(), minMax, this);
        // At Granularity.ONE the base session is returned as is; any other granularity wraps the
        // base in a stats session at that granularity.
        return (Granularity.ONE == preferredGranularity) ? base : new DefaultStatsGraphTrackSession(executor, base, preferredGranularity);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
    }

    /**
     * Leaves every field unset, so callers must follow it with copyFields or restoreState before
     * use.
     */
    private MatchGraphTracklet() {
        // used for copies and by the replaceable mechanism
    }

    /**
     * Lets the persistence layer pair the value class with an empty instance, which then receives
     * restoreState.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {

        @Override
        public Replaceable getReplaceable() {
            return new MatchGraphTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return MatchGraphTrackletValue.class;
        }
    };

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        final MatchGraphTrackletValue vo = (MatchGraphTrackletValue) value;
        super.restoreStateAbstractClcObjectTracklet(vo);
        // Superclass state is restored before the graph, mirroring the order in writeReplace.
        graph = (SequenceClusterGraph) vo.graph;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final MatchGraphTrackletValue vo = new MatchGraphTrackletValue();
        super.writeReplaceAbstractClcObjectTracklet(vo);
        vo.graph = graph;
        return vo;
    }

    // always returns a single item
    @Override
    public TrackCursor<DoubleSource> getCursor() {
        // The one item spans from 0 to getLength() and calls asDoubleSource on each get, so it
        // never caches a stale source.
        return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
            @Override
            public DoubleSource get() {
                return MatchGraphTracklet.this.asDoubleSource();
            }

            @Override
            public int getStart() {
                return 0;
            }

            @Override
            public int getEnd() {
                return MatchGraphTracklet.this.getLength();
            }

            @Override
            public Tracklet<DoubleSource> getTracklet() {
                return MatchGraphTracklet.this;
            }
        });
    }

}
