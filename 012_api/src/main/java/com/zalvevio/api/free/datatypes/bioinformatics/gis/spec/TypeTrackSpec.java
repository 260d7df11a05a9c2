/*
 * Matches either a track or a holder of a stored object against a track interface and, optionally,
 * a list of track types. With only a class, any instance of that interface matches. With types,
 * the interface is taken from the first type. Tracks are compared by track type name. Holders are
 * compared by their subtype against the names of feature track types only.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.datatypes.lazyreference.ClcObjectHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TypeTrackSpec extends AbstractTrackSpec {

	private final Class<? extends Track<?>> clazz;
	private final List<TrackType<?>> types;

	public TypeTrackSpec(final String description, final Class<? extends Track<?>> clazz) {
		super(description);
		this.clazz = clazz;
		this.types = Collections.emptyList();
	}

	public TypeTrackSpec(final String description, final TrackType<?> type) {
		super(description);
		this.clazz = type.getTrackInterface();
		this.types = Collections.<TrackType<?>>singletonList(type);
	}

	public TypeTrackSpec(final String description, final TrackType<?>... types) {
		super(description);
		// An empty array is rejected because the interface is read from `types[0]`.
		if(types.length == 0) {
			throw new IllegalArgumentException("Must contain at least one type");
		} else {
			this.clazz = types[0].getTrackInterface();
			this.types = Arrays.asList(types);
		}
	}

	public boolean hasTrackTypes() {
		return !this.types.isEmpty();
	}

	public List<TrackType<?>> getTrackTypes() {
		return Collections.unmodifiableList(this.types);
	}

	public Class<? extends Track<?>> getTypeClass() {
		return this.clazz;
	}

	@Override
	public boolean isSatisfied(final Track<?> track) {
		// Example: with types [X, Y], a track of the right interface whose type name is "Y"
		// matches, while one named "Z" does not.
		return this.clazz.isInstance(track) && (!this.hasTrackTypes() || this.types.stream().anyMatch(t -> t.getName().equals(track.getTrackType().getName())));
	}

	public boolean isSatisfied(final ClcObjectHolder holder) {
		final Class<?> holderClass = holder.getType();
		if(!this.clazz.isAssignableFrom(holderClass)) {
			return false;
		}
		// A holder without a subtype passes on class alone.
		if(this.hasTrackTypes() && holder.getSubType() != null) {
			boolean atLeastOneFeatureTrackType = false;
			for(final TrackType<?> type : this.types) {
				if(type instanceof FeatureTrackType) {
					atLeastOneFeatureTrackType = true;
					if(holder.getSubType().equals(type.getName())) {
						return true;
					}
				}
			}
			// If the listed types contain no feature track type, any subtype passes. For example,
			// types [non-feature T] and subtype "s" give true.
			if(atLeastOneFeatureTrackType) {
				return false;
			}
		}
		return true;
	}

}
