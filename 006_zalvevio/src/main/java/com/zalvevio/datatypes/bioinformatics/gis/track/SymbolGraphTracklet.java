/*
 * Exposes a numeric graph derived from a symbol tracklet by applying a SequenceGraph to that
 * tracklet's SymbolSource, so values are computed on demand rather than stored. Precomputed
 * statistics sit behind a DoubleStatsDataReference, reported as the only lazy child, and
 * createTrackSession uses them for coarse granularities when their own granularity is fine enough.
 * Persistence writes one of two value classes, chosen by whether the statistics reference is eager
 * (statistics embedded) or lazy (identifiers only). restoreState accepts either class, and
 * RESOLVABLE and RESOLVABLE2 supply the empty instances for the two formats.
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
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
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

class SymbolGraphTracklet 
extends AbstractClcObjectTracklet<DoubleSource> 
implements GraphTracklet, Replaceable, LazyReferenceUser {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Maps symbols to values, and also supplies any fixed minimum and maximum for the display
     * range.
     */
    private SequenceGraph graph;
    
    private DoubleStatsDataReference statsDataReference;

    SymbolGraphTracklet(SymbolTracklet tracklet, SequenceGraph graph, DoubleStatsData statsData) {
        super(tracklet.getChromosome(), tracklet, true);
        this.graph = graph;
        // The reference is created bound to this tracklet before the statistics are attached;
        // createTrackSession copes with getData returning null.
        statsDataReference = (DoubleStatsDataReference)DoubleStatsDataReference.createLazy(this);
        statsDataReference.setData(statsData);
    }
    
    @Override
    public List<LazyReference<?>> getLazyChildren() {
        return Collections.singletonList((LazyReference<?>)statsDataReference);
    }
    
    @Override
    public DoubleSource asDoubleSource() {
        // The referenced object is the symbol tracklet passed to the constructor's super call, and
        // this cast relies on that.
        SymbolTracklet tracklet = (SymbolTracklet)getReferencedObject();
        return SequenceGraphTools.asDoubleSource(tracklet.asSymbolSource(), graph);
    }
    
    @Override
    public GraphTrack getTrack() {
        return (GraphTrack)getContainerObject();
    }
    
    @Override
    protected SymbolGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
        // The clone shares the graph and the statistics object but gets its own reference, created
        // for and bound to the clone.
        SymbolGraphTracklet clone = new SymbolGraphTracklet();
        clone.graph = graph;
        clone.statsDataReference = (DoubleStatsDataReference)DoubleStatsDataReference.createLazy(clone);
        clone.statsDataReference.setData(statsDataReference.getData());
        super.copyFields(clone);
        return clone;
    }

    @Override
    protected boolean sameContentsAsInner(AbstractClcObject o) {
        SymbolGraphTracklet other = (SymbolGraphTracklet)o;
        if (!super.sameContentsAsInner(other)) return false;
        // Null.equals compares the two statistics objects, either of which may be null.
        if (!Null.equals(statsDataReference.getData(), other.statsDataReference.getData())) return false;
        return true;
    }
    
    @Override
    public TrackSession<?> createTrackSession(Executor executor, Granularity g) {
        SymbolTracklet tracklet = (SymbolTracklet)getReferencedObject();
        Double min = graph.getMinIfFixed(), max = graph.getMaxIfFixed();
        // A fixed range is used only when the graph reports both bounds; a minimum of 0 with no
        // maximum gives null.
        DoubleDouble minMax = min!=null && max!=null ? new DoubleDouble(min, max) : null;
        BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, 
                SequenceGraphTools.asDoubleSource(tracklet.asSymbolSource(), graph), minMax, this);
        // Single-base granularity needs no aggregation, so the base session is returned as is.
        if (Granularity.ONE==g) return (TrackSession<?>)base;
        DoubleStatsData stats = statsDataReference.getData();
        // Stored statistics can only serve a granularity at least as coarse as their own
        // (compareTo >= 0); a finer request, or missing statistics, falls back to
        // DefaultStatsGraphTrackSession aggregating from the base session.
        if (stats!=null && g.compareTo(stats.getGranularity())>=0) {
            return new FastAccessStatsGraphTrackSession(executor, base, stats, g);
        }
        return new DefaultStatsGraphTrackSession(executor, base, g);
    }
    
    @Override
    public String getClassKey() {
        return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
    }
    
    

    
    private SymbolGraphTracklet() {
        
    }
    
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
     * Pairs the lazy format, SymbolGraphTrackletValue2, with an empty instance; RESOLVABLE does
     * the same for the eager format.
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
    
    @Override
    public void restoreState(Object o) throws ObjectStreamException {
        // The lazy format carries only identifiers, so the reference is rebuilt with
        // deserializeLazy; the eager format carries the statistics object itself. In both branches
        // the reference and graph are set before the base state is restored.
        if (o instanceof SymbolGraphTrackletValue2) {
            SymbolGraphTrackletValue2 value = (SymbolGraphTrackletValue2)o;
            this.statsDataReference = (DoubleStatsDataReference)DoubleStatsDataReference.deserializeLazy(this, value.statsDataUniqueId, value.statsDataId);
            this.graph = (SequenceGraph)value.graph;
            super.restoreStateAbstractClcObjectTracklet(value);
        } else {
            SymbolGraphTrackletValue value = (SymbolGraphTrackletValue)o;
            this.statsDataReference = (DoubleStatsDataReference)DoubleStatsDataReference.deserializeEager(this, (DoubleStatsData)value.statsData);
            this.graph = (SequenceGraph)value.graph;
            super.restoreStateAbstractClcObjectTracklet(value);
        }
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Mirrors restoreState: an eager reference embeds the statistics, and a lazy one writes
        // only its unique id and id.
        if (statsDataReference.isEager()) {
            SymbolGraphTrackletValue value = new SymbolGraphTrackletValue();
            super.writeReplaceAbstractClcObjectTracklet(value);
            value.graph = graph;
            value.statsData = (DoubleStatsData)statsDataReference.getData();
            return value;
        } else {
            SymbolGraphTrackletValue2 value = new SymbolGraphTrackletValue2();
            super.writeReplaceAbstractClcObjectTracklet(value);
            value.graph = graph;
            value.statsDataUniqueId = statsDataReference.getUniqueId();
            value.statsDataId = statsDataReference.getId();
            return value;
        }
    }

    @Override
    public TrackCursor<DoubleSource> getCursor() {
        // A single item covering the whole chromosome; each get() builds a fresh DoubleSource from
        // the referenced tracklet.
        return TrackCursorTools.singleton(new TrackItem<DoubleSource>() {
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
