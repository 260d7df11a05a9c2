/*
 * Maps a sequence's linear or circular state to the same or the opposite constant, and prints each
 * constant by its display name.
 */
package com.zalvevio.api.base.bioinformatics.cloning;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

public enum Linearity {
	LINEAR("Linear"),
	CIRCULAR("Circular");
	
	/**
	 * A linear sequence gives CIRCULAR; any sequence that is not linear gives LINEAR.
	 */
	public static Linearity getOpposite(Sequence s) {
		return s.isLinear() ? CIRCULAR : LINEAR;
	}

	public static Linearity getSame(Sequence s) {
		return s.isLinear() ? LINEAR : CIRCULAR;
	}
	
	public final String uiName;

	Linearity(String uiName) {
		this.uiName = uiName;
	}
	@Override
	public String toString() {
		return uiName;
	}
}
