/*
 * A spec that is satisfied only when every given spec is satisfied, checking them in order and
 * stopping at the first failure; an empty set is always satisfied.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public final class AndTrackSpec extends AbstractTrackSpec {

	private final TrackSpec[] specs;

	public AndTrackSpec(final String description, final TrackSpec... specs) {
		super(description);
		this.specs = specs.clone();
	}

	@Override
	public boolean isSatisfied(final Track<?> track) {
		for(final TrackSpec spec : this.specs) {
			if(!spec.isSatisfied(track)) {
				return false;
			}
		}
		return true;
	}

}
