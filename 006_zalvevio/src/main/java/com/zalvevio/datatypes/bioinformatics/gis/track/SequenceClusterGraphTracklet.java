/*
 * Exposes a graph computed over a sequence cluster as a graph tracklet of double values.
 * asDoubleSource combines the referenced cluster with the stored graph, but first checks that the
 * cluster's main sequence still has the tracklet's length; the cursor and the sessions both get
 * their data through it. createTrackSession builds a base graph session and wraps it in a
 * statistics session unless the granularity is ONE. The graph is the only extra state: clones
 * share it, and writeReplace and restoreState carry it in the value object alongside the fields
 * the superclass handles.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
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

public class SequenceClusterGraphTracklet extends 
	AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

	private static final long serialVersionUID = 1L;

	SequenceClusterGraphTracklet( Chromosome chromosome, SequenceCluster sequenceCluster, SequenceClusterGraph sequenceClusterGraph ) {
		super( chromosome, sequenceCluster, false );
		// The graph is stored as given; it is not checked for null here.
		this.graph = sequenceClusterGraph;
	}
	
	@Override
	public GraphTrack getTrack() {
		return (GraphTrack) getContainerObject();
	}

	@Override
	public DoubleSource asDoubleSource() {
		SequenceCluster sc = (SequenceCluster)getReferencedObject();
		// For example, a tracklet of length 1000 over a main sequence of length 990 throws
		// lengthChanged instead of returning values.
		if ( this.getLength() != sc.getMainSequenceLength() ) {
			throw TrackDataAccessException.lengthChanged( sc.getMainSequence() );
		}
		return SequenceClusterGraphTools.asDoubleSource( sc, this.graph, true );
	}

	@Override
	protected SequenceClusterGraphTracklet createObjectInner(Activity activity)
	throws InterruptedException {
		SequenceClusterGraphTracklet clone = new SequenceClusterGraphTracklet();
		super.copyFields( clone );
		// Only the graph reference is copied, so the clone and the original share one graph
		// object.
		clone.graph = this.graph;
		return clone;
	}
	
	@Override
	public TrackSession<?> createTrackSession(Executor executor,
			Granularity granularity) {
		// Fixed bounds are passed only when both min and max are known; if either is null, the
		// session receives null.
		DoubleDouble sfMinMax = null;
		{
			Double min = this.graph.getMinIfFixed();
			Double max = this.graph.getMaxIfFixed();
			if ( min != null && max != null ) {
				sfMinMax = new DoubleDouble( min, max );
			}
		}
		// asDoubleSource runs here, so a length mismatch throws while the session is being
		// created.
		BaseGraphTrackSession base = new DefaultBaseGraphTrackSession(executor, asDoubleSource(), sfMinMax, this);
		// At granularity ONE the base session is returned directly; any other level wraps it in a
		// DefaultStatsGraphTrackSession at that granularity.
		if ( Granularity.ONE == granularity ) {
			return (TrackSession<?>) base;
		} else {
			return new DefaultStatsGraphTrackSession( executor, base, granularity );
		}
	}

	@Override
	public String getClassKey() {
		// The key is a fixed string ending in Track rather than this class's name, so renaming the
		// class does not change it.
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SequenceClusterGraphTrack";
	}

	
	private SequenceClusterGraphTracklet() {}
	
	/**
	 * Supplies an empty instance and the value class; the graph stays null until restoreState sets
	 * it.
	 */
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


	private SequenceClusterGraph graph;

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		SequenceClusterGraphTrackletValue value = (SequenceClusterGraphTrackletValue) state;
		super.restoreStateAbstractClcObjectTracklet( value );
		// The stored graph is cast back, so a value that holds another type fails with a
		// ClassCastException.
		this.graph = (SequenceClusterGraph) value.graph;
	}
	@Override
	public Object writeReplace() throws ObjectStreamException {
		SequenceClusterGraphTrackletValue value = new SequenceClusterGraphTrackletValue(); 
		super.writeReplaceAbstractClcObjectTracklet( value );
		value.graph = this.graph;		
		return value;
	}

	@Override
	public TrackCursor<DoubleSource> getCursor() {
		// A single item spans the whole tracklet, from 0 to getLength().
		return TrackCursorTools.singleton( new TrackItem<DoubleSource>() {
			@Override
			public DoubleSource get() {
				// The data is fetched on every get call, so the length check runs again each time.
				return asDoubleSource();
			}

			@Override
			public int getStart() {
				return 0;
			}

			@Override
			public int getEnd() {
				return SequenceClusterGraphTracklet.this.getLength();
			}

			@Override
			public Tracklet<DoubleSource> getTracklet() {
				return SequenceClusterGraphTracklet.this;
			}
		} );
	}
	
}
