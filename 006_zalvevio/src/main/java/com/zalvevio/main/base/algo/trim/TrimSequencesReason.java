/*
 * Names the three reasons a read region can be trimmed, each with a display phrase; getAll returns
 * them in declaration order as a fixed-size list.
 */
package com.zalvevio.main.base.algo.trim;

import java.util.Arrays;
import java.util.Collection;

public enum TrimSequencesReason {

	LOW_QUALITY("Low quality"),
	AMBIGUOUS_RESIDUES("Ambiguous residues"),
	VECTOR_MATCH("Vector match");
	
	private final String prose;

	private TrimSequencesReason(String prose) {
		this.prose = prose;
	}

	public String getProse() {
		return prose;
	}

	public static Collection<TrimSequencesReason> getAll() {
		return Arrays.asList(values());
	}
	
}
