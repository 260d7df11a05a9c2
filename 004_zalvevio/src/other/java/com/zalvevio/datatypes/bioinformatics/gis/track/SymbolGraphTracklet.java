/*
 * Presents a sequence tracklet as a numeric graph track: a SequenceGraph maps the referenced
 * SymbolTracklet's symbols to doubles, and optional precomputed DoubleStatsData sits behind a lazy
 * reference. createTrackSession builds a per-position session and, at coarser granularity, layers
 * a stats session on top of it, reusing the stored stats when they suit the request. Copying and
 * serialization carry both the graph and the stats reference. Serialization picks one of two value
 * formats depending on whether the stats are held eagerly or only by id.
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
     * The stats reference is created bound to this tracklet before its data is set. If statsData
     * is null, createTrackSession falls back to computing stats on demand.
     */
    SymbolGraphTracklet(SymbolTracklet symbolTracklet, SequenceGraph graph, DoubleStatsData statsData) {
        super(symbolTracklet.getChromosome(), symbolTracklet, true);
        this.graph = graph;
        statsDataReference = DoubleStatsDataReference.createLazy(this);
        statsDataReference.setData(statsData);
    }

    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.<LazyReference<?>>singletonList(statsDataReference);
    }

    @Override
    public DoubleSource asDoubleSource() {
        // Builds a fresh double view on every call from the referenced symbol source and the
        // graph; nothing is cached here.
        return SequenceGraphTools.asDoubleSource(((SymbolTracklet) getReferencedObject()).asSymbolSource(), graph);
    }

    @Override
    public GraphTrack getTrack() {
        return (GraphTrack) getContainerObject();
    }

    @Override
    protected SymbolGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The copy shares the graph object and gets its own stats reference, bound to the copy and
        // carrying the same stats data.
        SymbolGraphTracklet t = new SymbolGraphTracklet();
        t.graph = graph;
        t.statsDataReference = DoubleStatsDataReference.createLazy(t);
        t.statsDataReference.setData(statsDataReference.getData());
        copyFields(t);
        return t;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject other) {
        SymbolGraphTracklet q = (SymbolGraphTracklet) other;
        // Contents match when the superclass parts match and the stats data are equal under
        // Null.equals. The graph is not part of this comparison.
        if(!super.sameContentsAsInner(q))return false;
        return Null.equals(statsDataReference.getData(), q.statsDataReference.getData());
    }

    public TrackSession<?> createTrackSession(Executor executor, Granularity granularity) {
        SymbolTracklet symbolTracklet = (SymbolTracklet) getReferencedObject();
        Double min = graph.getMinIfFixed(), max = graph.getMaxIfFixed();
        // A fixed display range is passed only when the graph fixes both ends. If either end is
        // open, range is null.
        DoubleDouble range = min != null && max != null ? new DoubleDouble(min,max) : null;
        DoubleArrayTrackSession doubleArrayTrackSession = new DoubleArrayTrackSession(executor, SequenceGraphTools.asDoubleSource(symbolTracklet.asSymbolSource(), graph), range, this);
        if(Granularity.ONE == granularity)
            return doubleArrayTrackSession;
        DoubleStatsData statsData = statsDataReference.getData();
        // Stored stats are reused only when they exist and the requested granularity compares at
        // or above the one they were built at. Otherwise a StatsTrackSession is layered over the
        // per-position session.
        return statsData != null && granularity.compareTo(statsData.getGranularity()) >= 0
                ? new EagerStatsTrackSession<DoubleStatsData, StatsAccumulator<DoubleSource>>(executor, doubleArrayTrackSession, statsData, granularity)
                : new StatsTrackSession<DoubleStatsData, StatsAccumulator<DoubleSource>>(executor, doubleArrayTrackSession, granularity);
    }
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
    }
    
    /**
     * Blank instance for the resolvers and createObjectInner. Its fields are filled by
     * restoreState or by the copying code.
     */
    private SymbolGraphTracklet(){}
    /**
     * Resolves the value format that embeds the stats data directly.
     */
    public final static Resolvable RESOLVABLE = new Resolvable() {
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
     * Resolves the value format that stores only the stats ids, so the stats can be loaded lazily.
     */
    public final static Resolvable RESOLVABLE2 = new Resolvable() {
        @Override
        public Replaceable getReplaceable() {
            return new SymbolGraphTracklet();
        }
        @Override
        public Class<?> getValueObjectClass() {
            return SymbolGraphTrackletValue2.class;
        }        
    };
    
    @Override
    public void restoreState(Object value) throws ObjectStreamException {               
        // The value class decides how the stats come back: stored ids give a lazy reference, and
        // embedded data gives an eager one. The graph and superclass state are restored the same
        // way in both branches.
        if(value instanceof SymbolGraphTrackletValue2) {
            SymbolGraphTrackletValue2 v = (SymbolGraphTrackletValue2)value;
            statsDataReference = DoubleStatsDataReference.deserializeLazy(this, v.statsDataUniqueId, v.statsDataId);
            graph = (SequenceGraph)v.graph;
            super.restoreStateAbstractClcObjectTracklet(v);
        } else {
            SymbolGraphTrackletValue v = (SymbolGraphTrackletValue) value;
            statsDataReference = DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData) v.statsData);
            graph = (SequenceGraph)v.graph;
            super.restoreStateAbstractClcObjectTracklet(v);
        }        
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Mirror of restoreState. An eager reference writes the data itself in the first format,
        // while a lazy one writes only its unique id and id.
        if(statsDataReference.isEager()) {
            SymbolGraphTrackletValue v = new SymbolGraphTrackletValue();
            super.writeReplaceAbstractClcObjectTracklet(v);
            v.graph = this.graph;
            v.statsData = (DoubleStatsData) statsDataReference.getData();
            return v;
        } else {
            SymbolGraphTrackletValue2 v = new SymbolGraphTrackletValue2();
            super.writeReplaceAbstractClcObjectTracklet(v);
            v.graph = this.graph;
            v.statsDataUniqueId = statsDataReference.getUniqueId();
            v.statsDataId = statsDataReference.getId();
            return v;
        }        
    }

    @Override
    public TrackCursor<DoubleSource> getCursor() {
        // The cursor yields a single item spanning 0 to getLength(). Each call to its get builds a
        // new double view.
        return TrackCursorTools.<DoubleSource>singleton(new TrackItem<DoubleSource>() {

            @Override
            public DoubleSource get() {
                return asDoubleSource();
            }

            @Override
            public int getStart() {
                return 0;
            }

            @Override
            public int getEnd() {
                return getLength();
            }

            @Override
            public Tracklet<DoubleSource> getTracklet() {
                return SymbolGraphTracklet.this;
            }
        });
    }
}
