package com.zalvevio.progene.base.workflow.control.split;

/** <p>How strict a splitting algorithm should be with validating data to be split</p>*/
public enum SplitStrictness {
	/** Accepts data that is suspect but could possibly work. */
	LENIENT,
	/** The default. */
	STRICT;
	
	/**
	 * Used when a caller states no mode.
	 */
	public static SplitStrictness defaultMode() {
		return STRICT;
	}
}
