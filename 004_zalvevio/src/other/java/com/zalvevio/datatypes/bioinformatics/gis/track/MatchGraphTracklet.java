/*
 * Presents a graph computed over the matches of a referenced match tracklet as a per-position
 * signal of doubles on a chromosome track. asDoubleSource passes the referenced tracklet's match
 * list, its global alignment and the reference sequence through the stored graph, and both
 * createTrackSession and getCursor build on that source. The graph is the only state this class
 * adds. It is shared by copies and carried through MatchGraphTrackletValue for persistence, so an
 * instance made by RESOLVABLE has no graph until restoreState has run.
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

public class MatchGraphTracklet extends AbstractClcObjectTracklet<DoubleSource>
implements GraphTracklet, Replaceable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set by createObjectInner or restoreState. Copies get this same instance, not a new graph.
	 */
	private SequenceClusterGraph graph;
	
	// ==============================  Interface Implemented  ==============================

	public DoubleSource asDoubleSource() {
		// The referenced object must be a MatchTracklet, or the cast throws ClassCastException.
		// The source is built anew on every call.
		MatchTracklet ref = (MatchTracklet)getReferencedObject();
		MatchList mlist = ref.asMatchList();
		return 	SequenceClusterGraphTools.asDoubleSource(mlist,mlist.getGlobalAlignment(),
				ref.getReferenceSequence(),graph, true);
	}
	
	public GraphTrack getTrack() {
		return (GraphTrack)getContainerObject();
	}
	
	protected MatchGraphTracklet createObjectInner(Activity activity ) throws InterruptedException {
		MatchGraphTracklet rec = new MatchGraphTracklet();
		// Parent fields are copied first. The copy then points at the same graph object as this
		// one.
		super.copyFields(rec);
		rec.graph = graph;
		return rec;
	}
	
	public TrackSession<?> createTrackSession(final Executor executor,Granularity granularity) {
		Double min = graph.getMinIfFixed();
		Double max = graph.getMaxIfFixed();
		// A range is made only when the graph fixes both bounds. For example, min 0.0 and max 1.0
		// give DoubleDouble(0.0, 1.0). If either bound is null, null is passed on.
		DoubleDouble range = (min != null) && (max != null) ? new DoubleDouble(min.doubleValue(),max.doubleValue()) : null;
		DoubleArrayTrackSession ts = new DoubleArrayTrackSession(executor,asDoubleSource(),range,this);
		// Granularity.ONE gets the raw per-position session. Any other granularity wraps that same
		// session in a StatsTrackSession.
		if (Granularity.ONE == granularity) {
			return ts;
		}
		return new StatsTrackSession(executor, ts, granularity);
	}
	
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
	}
	
	// ==============================  Data Persistence  ==============================
	
	private MatchGraphTracklet() {
		// empty
	}
	
	/**
	 * Builds a blank instance through the private constructor for MatchGraphTrackletValue.
	 * restoreState must then fill it before use.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		public Replaceable getReplaceable() { return new MatchGraphTracklet(); }
		public Class<?> getValueObjectClass() { return MatchGraphTrackletValue.class; }
	};
	
	public void restoreState(Object value) throws ObjectStreamException {
		MatchGraphTrackletValue val = (MatchGraphTrackletValue)value;
		// Parent state is restored before the graph, in the same order writeReplace writes them.
		super.restoreStateAbstractClcObjectTracklet(val);
		this.graph = (SequenceClusterGraph)val.graph;
	}

	public Object writeReplace() throws ObjectStreamException {
		MatchGraphTrackletValue result = new MatchGraphTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet(result);
		result.graph = graph;
		return result;
	}

	@Override
	public TrackCursor<DoubleSource> getCursor() {
		// Returns one item that spans positions 0 up to getLength(). Its get() rebuilds the double
		// source on each call.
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
				return MatchGraphTracklet.this;
			}
			
		});
	}
}
