/*
 * Graph tracklet that turns the match list of its referenced match tracklet into a double source,
 * computed against a sequence cluster graph. The graph is the only field added here, and
 * createObjectInner, writeReplace and restoreState each carry it along with the base fields that
 * the superclass handles. Track sessions wrap that double source, with a fixed range when the
 * graph reports both bounds, and add a granularity layer unless the finest level is one. The
 * cursor yields a single item spanning the whole length.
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

public class MatchGraphTracklet extends AbstractClcObjectTracklet<DoubleSource> implements GraphTracklet, Replaceable {

	/**
	 * Default constructor to enable object replacement to work.
	 */
	private MatchGraphTracklet() {
	}


	private static final long serialVersionUID = 1L;

	private SequenceClusterGraph graph;

	@Override
	public DoubleSource asDoubleSource() {
		// The referenced object must be a MatchTracklet or the cast throws ClassCastException; the
		// double source is rebuilt on every call, with nothing cached.
		MatchTracklet matchTracklet = (MatchTracklet) getReferencedObject();
		MatchList src = matchTracklet.asMatchList();
		return SequenceClusterGraphTools.asDoubleSource(src,
				src.getGlobalAlignment(),
				matchTracklet.getReferenceSequence(), graph, true);
	}

	@Override
	public GraphTrack getTrack() {
		return (GraphTrack) getContainerObject();
	}

	@Override
	protected MatchGraphTracklet createObjectInner(Activity activity) throws InterruptedException {
		MatchGraphTracklet matchGraphTracklet = new MatchGraphTracklet();
		super.copyFields(matchGraphTracklet);
		// Only the reference is copied, so the new tracklet and this one share the same graph
		// object.
		matchGraphTracklet.graph = graph;
		return matchGraphTracklet;
	}

	public TrackSession<?> createTrackSession(Executor executor, Granularity finestLevel) {
		Double min = graph.getMinIfFixed();
		Double max = graph.getMaxIfFixed();
		// A fixed range is passed only when both bounds exist; for example, a minimum of 0 with a
		// null maximum gives null.
		DoubleDouble fixedMinMax = min != null && max != null ? new DoubleDouble(min, max) : null;
		DoubleSourceTrackSession singleResolution = new DoubleSourceTrackSession(executor, asDoubleSource(), fixedMinMax, this);
		// This is a reference comparison against the Granularity.ONE constant; any other finest
		// level wraps the single-resolution session in a GranularityTrackSession.
		if (Granularity.ONE == finestLevel) {
			return singleResolution;
		} else {
			return new GranularityTrackSession(executor, singleResolution, finestLevel);
		}
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.datatypes.bioinformatics.gis.track.SymbolGraphTracklet";
	}

	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		// The state must be the value object that writeReplace produces; the base fields are
		// restored first, then the graph.
		MatchGraphTrackletValue value = (MatchGraphTrackletValue) state;
		super.restoreStateAbstractClcObjectTracklet(value);
		this.graph = (SequenceClusterGraph) value.graph;
}

	public Object writeReplace() throws ObjectStreamException {
		MatchGraphTrackletValue value = new MatchGraphTrackletValue();
		super.writeReplaceAbstractClcObjectTracklet(value);
		value.graph = graph;
		return value;
	}

	/**
	 * Supplies an empty instance through the private constructor, which restoreState then fills
	 * from a MatchGraphTrackletValue.
	 */
	public static final Resolvable RESOLVABLE = new Resolvable() {
		public com.zalvevio.data.Replaceable getReplaceable() {
			return new MatchGraphTracklet();
		}
		public Class<?> getValueObjectClass() {
			return MatchGraphTrackletValue.class;
		}
	};

	public TrackCursor<DoubleSource> getCursor() {
		TrackCursor<DoubleSource> singleResult = TrackCursorTools.singleton(new TrackItem<DoubleSource>() {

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

			public Tracklet<DoubleSource> getTracklet() {
				return MatchGraphTracklet.this;
			}
		});
		return singleResult;
	}
}
