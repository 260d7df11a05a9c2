/*
 * Key that pairs a read index with the strand of its unaligned end, so that two keys are equal
 * exactly when both the index and the strand match, and they hash the same in that case.
 */
package com.zalvevio.genomics.base.algo.fusion.fusion;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class CountedUnalignedKey {

	/**
	 * An integer that serves to index read alignment boundaries.
	 */
	private final int readIndex;
	/**
	 * Compared and hashed through the strand's own equals and hashCode, together with readIndex.
	 */
	private final Region.Strand unalignedStrand;

	public CountedUnalignedKey(int readIndex, Region.Strand unalignedStrand) {
		this.readIndex = readIndex;
		this.unalignedStrand = unalignedStrand;
	}

	/**
	 * Built from the same two fields as equals, so keys that are equal always give the same hash,
	 * as hash-based collections require.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().
				append(readIndex).
				append(unalignedStrand).
				toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// A null argument fails this instanceof test, so equals(null) returns false instead of
		// throwing.
		if (obj instanceof CountedUnalignedKey) {
			CountedUnalignedKey that = (CountedUnalignedKey)obj;
			return new EqualsBuilder().
					append(this.readIndex, that.readIndex).
					append(this.unalignedStrand, that.unalignedStrand).
					isEquals();
		} else {
			return false;
		}
	}
}
