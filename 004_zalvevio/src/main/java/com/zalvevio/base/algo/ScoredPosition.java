/*
 * Immutable, serializable pair of a start position and a double score, used in the score lists
 * passed to LineCallback.handleRange.
 */
package com.zalvevio.base.algo;

import java.io.Serializable;

//----------------------------------------------------------------------------------------------------------------------
// A position paired with a score.
//----------------------------------------------------------------------------------------------------------------------

public class ScoredPosition implements Serializable{
	/**
	 * Fixed id keeps serialized forms compatible while the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;
	
	public final int start;
	public final double score;
	
	public ScoredPosition(int start, double score)
	{
		this.start = start;
		this.score = score;
	}
	
//----------------------------------------------------------------------------------------------------------------------	
}
