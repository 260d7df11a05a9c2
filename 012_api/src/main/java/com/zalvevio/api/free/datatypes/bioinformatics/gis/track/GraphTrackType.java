/*
 * Single shared track type for graph tracks, named "Graph", whose typeChecks accepts any
 * DoubleSource. It serializes to an empty GraphTrackTypeValue, and the resolvable maps that value
 * class back to INSTANCE.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.util.sources.DoubleSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphTrackType extends AbstractTrackType<DoubleSource> implements Replaceable {

	/**
	 * INSTANCE is read at call time, so its later declaration still yields the singleton.
	 */
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return INSTANCE;
		}

		@Override
		public Class<?> getValueObjectClass() {
			return GraphTrackTypeValue.class;
		}

	};

	public static final GraphTrackType INSTANCE = new GraphTrackType();

	private GraphTrackType() {
		super("Graph");
	}

	@Override
	public Class<GraphTrack> getTrackInterface() {
		return GraphTrack.class;
	}

	@Override
	public boolean typeChecks(DoubleSource trackItem) {
		return true;
	}

	/**
	 * Empty because the singleton has no state to restore.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new GraphTrackTypeValue();
	}

}
