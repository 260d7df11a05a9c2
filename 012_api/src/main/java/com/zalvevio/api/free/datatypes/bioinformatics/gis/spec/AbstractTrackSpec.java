package com.zalvevio.api.free.datatypes.bioinformatics.gis.spec;

/**
 * A base class for track specifications.
 */
public abstract class AbstractTrackSpec implements TrackSpec {

	private final String description;

	/**
	 * Constructs a new object.
	 * @param description provides a description of this specification
	 */
	protected AbstractTrackSpec(String description) {
		// A null description is rejected here, so getDescription never returns null.
		if (description==null)
			throw new NullPointerException();

		this.description = description;
	}

	@Override
	public final String getDescription() {
		return description;
	}

}
