/*
 * Fixed pair of a sequence and a feature, with equals and hashCode overridden so the pair can
 * serve as a key in hash-based collections.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public final class FeatureOnSequence {
	public final Sequence sequence;
	public final Feature feature;

	public FeatureOnSequence(Sequence sequence, Feature feature) {
		this.sequence = sequence;
		this.feature = feature;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof FeatureOnSequence)) {
			return false;
		}
		FeatureOnSequence other = (FeatureOnSequence) obj;
		// Both parts are compared by identity, not by their own equals, so two pairs match only
		// when they hold the very same objects.
		return sequence == other.sequence && feature == other.feature;
	}

	@Override
	public int hashCode() {
		int result = 19;
		// Both parts must be non-null here, or this throws NullPointerException.
		result = 31*result + sequence.hashCode();
		result = 31*result + feature.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "FeatureOnSequence[" + sequence + ", " + feature + "]";
	}
}
