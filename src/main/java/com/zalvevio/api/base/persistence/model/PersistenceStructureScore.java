package com.zalvevio.api.base.persistence.model;

/**
 * A structure found by a search, with the score the search gave it.
 */
public final class PersistenceStructureScore {

	public final PersistenceStructure s;
	public final float score;

	public PersistenceStructureScore(PersistenceStructure s, float score) {
		this.s = s;
		this.score = score;
	}

}
