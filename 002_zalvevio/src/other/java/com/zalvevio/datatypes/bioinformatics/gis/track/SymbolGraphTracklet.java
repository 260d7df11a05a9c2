/*
 * Presents a symbol tracklet as a numeric graph tracklet by running its symbol source through a
 * SequenceGraph, and holds optional precomputed DoubleStatsData in a lazy reference. Track
 * sessions are built on the derived double source, and for coarser granularities they either use
 * those statistics or aggregate on the fly. Serialization writes one of two value objects: one
 * embeds the statistics when the reference is eager, and the other stores only the reference's
 * ids. Each resolvable pairs one value class with a fresh instance that restoreState then fills.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraph;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.graph.SequenceGraphTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.SymbolGraphTrackletValue;
import com.zalvevio.data.bioinformatics.gis.track.SymbolGraphTrackletValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

class SymbolGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable, LazyReferenceUser {
    private static final long serialVersionUID = 1;
    private SequenceGraph graph;
    private DoubleStatsDataReference statsDataReference;
    /**
     * Restores from SymbolGraphTrackletValue, the format that embeds the statistics data.
     */
    public static final Resolvable RESOLVABLE = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolGraphTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return SymbolGraphTrackletValue.class;
        }
    };
    /**
     * Restores from SymbolGraphTrackletValue2, the format that stores only the statistics
     * reference's unique id and id.
     */
    public static final Resolvable RESOLVABLE2 = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolGraphTracklet();
        }

        @Override
        public Class<?> getValueObjectClass() {
            return SymbolGraphTrackletValue2.class;
        }
    };

    /**
     * When the statistics data is null, createTrackSession aggregates on the fly for every
     * granularity other than ONE.
     */
    SymbolGraphTracklet(SymbolTracklet tracklet, SequenceGraph graph, DoubleStatsData statsData) {
        super(tracklet.getChromosome(), tracklet, true);
        this.graph = graph;
        this.statsDataReference = DoubleStatsDataReference.createLazy(this);
        this.statsDataReference.setData(statsData);
    }

    /**
     * The statistics reference is this tracklet's single lazy child.
     */
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.singletonList(this.statsDataReference);
    }

    @Override
    public DoubleSource asDoubleSource() {
        // Nothing is cached: each call runs the referenced tracklet's symbol source through the
        // graph again, and the cast requires the referenced object to be a SymbolTracklet.
        return SequenceGraphTools.asDoubleSource(((SymbolTracklet) getReferencedObject()).asSymbolSource(), this.graph);
    }

    @Override
    public GraphTrack getTrack() {
        return (GraphTrack) getContainerObject();
    }

    @Override
    protected SymbolGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the graph object but gets its own lazy reference, owned by the copy and
        // holding the same statistics data; copyFields then copies the superclass state.
        SymbolGraphTracklet tracklet = new SymbolGraphTracklet();
        tracklet.graph = this.graph;
        tracklet.statsDataReference = DoubleStatsDataReference.createLazy(tracklet);
        tracklet.statsDataReference.setData(this.statsDataReference.getData());
        super.copyFields(tracklet);
        return tracklet;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject abstractClcObject) {
        // Equal contents need the superclass check to pass and the statistics data to match under
        // Null.equals.
        SymbolGraphTracklet tracklet = (SymbolGraphTracklet) abstractClcObject;
        if (super.sameContentsAsInner(tracklet)) {
            return true & Null.equals(this.statsDataReference.getData(), tracklet.statsDataReference.getData());
        }
        return false;
    }

    public TrackSession<?> createTrackSession(Executor dispatcher, Granularity granularity) {
        SymbolTracklet symbolTracklet = (SymbolTracklet) getReferencedObject();
        // A fixed overall min and max goes to the session only when the graph reports both;
        // otherwise minmax stays null.
        Double globalMin = this.graph.getMinIfFixed();
        Double globalMax = this.graph.getMaxIfFixed();
        DoubleDouble minmax = null;
        if (globalMin != null && globalMax != null) {
            minmax = new DoubleDouble(globalMin.doubleValue(), globalMax.doubleValue());
        }
        DoubleSourceTrackSession session = new DoubleSourceTrackSession(dispatcher, SequenceGraphTools.asDoubleSource(symbolTracklet.asSymbolSource(), this.graph), minmax, this);
        // Granularity ONE returns the plain session before the statistics are consulted.
        if (Granularity.ONE == granularity) {
            return session;
        }
        DoubleStatsData statsData = this.statsDataReference.getData();
        // precomputed statistics are only usable when they are at least as fine as the requested granularity
        if (statsData == null || granularity.compareTo(statsData.getGranularity()) < 0) {
            return new GranularityTrackSession(dispatcher, session, granularity);
        }
        return new GranularTrackSession(dispatcher, session, statsData, granularity);
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
    }

    /**
     * Used by the resolvables and createObjectInner, which set the fields afterwards.
     */
    private SymbolGraphTracklet() {
    }

    @Override
    public void restoreState(Object valueObject) throws ObjectStreamException {
        // The value class decides how the statistics return: the newer format rebuilds a lazy
        // reference from its ids, while any other value is cast to SymbolGraphTrackletValue and
        // its embedded statistics become an eager reference.
        if (valueObject instanceof SymbolGraphTrackletValue2) {
            SymbolGraphTrackletValue2 value = (SymbolGraphTrackletValue2) valueObject;
            this.statsDataReference = DoubleStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
            this.graph = (SequenceGraph) value.graph;
            super.restoreStateAbstractClcObjectTracklet(value);
            return;
        }
        SymbolGraphTrackletValue value2 = (SymbolGraphTrackletValue) valueObject;
        this.statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData) value2.statsData);
        this.graph = (SequenceGraph) value2.graph;
        super.restoreStateAbstractClcObjectTracklet(value2);
    }

    public Object writeReplace() throws ObjectStreamException {
        // An eager reference is written with its data embedded; otherwise only its unique id and
        // id are written, which matches the branch restoreState takes for each value class.
        if (this.statsDataReference.isEager()) {
            SymbolGraphTrackletValue value = new SymbolGraphTrackletValue();
            super.writeReplaceAbstractClcObjectTracklet(value);
            value.graph = this.graph;
            value.statsData = this.statsDataReference.getData();
            return value;
        }
        SymbolGraphTrackletValue2 value2 = new SymbolGraphTrackletValue2();
        super.writeReplaceAbstractClcObjectTracklet(value2);
        value2.graph = this.graph;
        value2.statsDataUniqueId = this.statsDataReference.getUniqueId();
        value2.statsDataId = this.statsDataReference.getId();
        return value2;
    }

    @Override
    public TrackCursor<DoubleSource> getCursor() {
        // Exposes the whole tracklet as one item spanning 0 to getLength, whose value is the
        // graph-derived double source.
        return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
            @Override
            public DoubleSource get() {
                return SymbolGraphTracklet.this.asDoubleSource();
            }

            @Override
            public int getStart() {
                return 0;
            }

            @Override
            public int getEnd() {
                return SymbolGraphTracklet.this.getLength();
            }

            public Tracklet<DoubleSource> getTracklet() {
                return SymbolGraphTracklet.this;
            }
        });
    }
}
