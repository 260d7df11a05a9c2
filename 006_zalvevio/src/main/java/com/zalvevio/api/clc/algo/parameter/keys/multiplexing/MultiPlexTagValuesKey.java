/*
 * String parameter key that also carries references to four related keys set on its builder: the
 * tag structure keys for the read and its mate, and boolean keys for both-strand search and
 * mismatch tolerance. It only stores and returns these keys; nothing here reads their values or
 * validates this key against them.
 */
package com.zalvevio.api.clc.algo.parameter.keys.multiplexing;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractStringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;

/**
 * Key holding a multiplex tag structure,
 * optionally stored with mate with search strands and mismatch tolerence options.
 */
public class MultiPlexTagValuesKey extends AbstractStringKey {
	private final MultiPlexTagStructureKey structureKey;
	private final MultiPlexTagStructureKey mateStructureKey;
	private final BooleanKey searchBothStrandsKey;
	private final BooleanKey mismatchTolerantKey;

	public MultiPlexTagValuesKey(MultiPlexTagValuesKeyBuilder builder) {
		super(builder);
		this.structureKey = builder.structureKey;
		this.mateStructureKey = builder.mateStructureKey;
		this.searchBothStrandsKey = builder.searchBothStrandsKey;
		this.mismatchTolerantKey = builder.mismatchTolerantKey;
	}

	public MultiPlexTagStructureKey getStructureKey() {
		return structureKey;
	}

	public MultiPlexTagStructureKey getMateStructureKey() {
		return mateStructureKey;
	}

	public BooleanKey getSearchBothStrandsKey() {
		return searchBothStrandsKey;
	}

	public BooleanKey getMismatchTolerantKey() {
		return mismatchTolerantKey;
	}
}
