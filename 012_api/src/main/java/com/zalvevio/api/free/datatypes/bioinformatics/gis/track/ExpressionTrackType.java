/*
 * Single shared track type for expression tracks, named "Expression", which accepts every Feature.
 * It serializes to an empty ExpressionTrackTypeValue, and the resolvable maps that value class
 * back to INSTANCE, so reading a stored type yields the shared instance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.ExpressionTrackTypeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/**
 * Track type for expression tracks.
 *
 */
public class ExpressionTrackType extends AbstractTrackType<Feature> implements Replaceable {

	/**
	 * INSTANCE is read when getReplaceable is called, not when this object is created, so
	 * declaring it above INSTANCE still returns the singleton.
	 */
	public static final Resolvable resolvable = new Resolvable() {

		@Override
		public Replaceable getReplaceable() {
			return INSTANCE;
		}

		@Override
		public Class<?> getValueObjectClass() {
			return ExpressionTrackTypeValue.class;
		}
	};

	public static final ExpressionTrackType INSTANCE = new ExpressionTrackType();

	private ExpressionTrackType() {
		super("Expression");
	}

	@Override
	public Class<ExpressionTrack> getTrackInterface() {
		return ExpressionTrack.class;
	}

	@Override
	public boolean typeChecks(Feature trackItem) {
		return true;
	}

	/**
	 * Does nothing because the type has no per-instance state to restore.
	 */
	public void restoreState(Object o) throws ObjectStreamException {
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		return new ExpressionTrackTypeValue();
	}

}
