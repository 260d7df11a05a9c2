/*
 * Single shared track type for graphlet tracks, named "Graphlets", accepting any Graphlet.
 * writeReplace emits an empty GraphletTrackTypeValue, and the resolvable resolves that value class
 * back to INSTANCE, so deserialization returns the same shared object.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.GraphletTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class GraphletTrackType extends AbstractTrackType<Graphlet> implements Replaceable {

	/**
	 * Reads INSTANCE only when invoked, after class initialization, so declaring it first is
	 * harmless.
	 */
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Replaceable getReplaceable() {
			return INSTANCE;
		}

		@Override
		public Class<?> getValueObjectClass() {
			return GraphletTrackTypeValue.class;
		}
	};

	public static final GraphletTrackType INSTANCE = new GraphletTrackType();

	private GraphletTrackType() {
		super("Graphlets");
	}

	@Override
	public Class<? extends Track<Graphlet>> getTrackInterface() {
		return GraphletTrack.class;
	}

	@Override
	public boolean typeChecks(Graphlet trackItem) {
		return true;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new GraphletTrackTypeValue();
	}

	/**
	 * Nothing to restore, since the value object carries no fields and the singleton has no state.
	 */
	public void restoreState(Object value) throws ObjectStreamException {

	}

}
