/*
 * A spec that is satisfied as soon as any given spec is satisfied, checking them in order; an
 * empty set is never satisfied.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public class OrTrackSpec extends AbstractTrackSpec {

	private final TrackSpec[] specs;

	public OrTrackSpec(final String description, final TrackSpec... specs) {
		super(description);
		this.specs = specs.clone();
	}

	@Override
	public boolean isSatisfied(final Track<?> track) {
		for(final TrackSpec spec : this.specs) {
			if(spec.isSatisfied(track)) {
				return true;
			}
		}
		return false;
	}

}
