/*
 * A spec that inverts one other spec's result for a track. A null inner spec is rejected at
 * construction.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

public final class NotTrackSpec extends AbstractTrackSpec {

	private final TrackSpec spec;

	public NotTrackSpec(final String description, final TrackSpec spec) {
		super(description);
		if(spec == null) {
			throw new NullPointerException();
		}
		this.spec = spec;
	}

	@Override
	public boolean isSatisfied(final Track<?> track) {
		return !this.spec.isSatisfied(track);
	}

}
