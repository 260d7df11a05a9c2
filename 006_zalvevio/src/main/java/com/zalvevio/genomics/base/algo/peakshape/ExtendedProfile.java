package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * Class holding a profile and the feature it belongs to together, so they can
 * be ordered by the profile value but kept connected to the correct feature.
 * Profiles can also be compared for peak overlap.
 * 
 * @see Comparable
 */
public class ExtendedProfile implements Comparable<ExtendedProfile> {
	/**
	 * Equality and hash use only the feature, while ordering also uses the value, so two profiles
	 * can compare unequal yet be equal.
	 */
	private final double[] profile;
	private final Feature feature;
	private final double value;
	private final Chromosome chr;

	/** Create an extended profile holding a connected profile, feature, and value. */
	public ExtendedProfile(double[] profile, Feature feature, Chromosome chr, double value) {
		super();
		this.profile = profile;
		this.feature = feature;
		this.value = value;
		this.chr = chr;
	}

	/** Get chromosome of the profile */
	public Chromosome getChromosome() {
		return chr;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((feature == null) ? 0 : feature.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ExtendedProfile other = (ExtendedProfile) obj;
		if (feature == null) {
			if (other.feature != null)
				return false;
		} else if (!feature.equals(other.feature))
			return false;
		return true;
	}

	/** Get connected profiles */
	public double[] getProfile() {
		return profile;
	}

	/** Get connected feature */
	public Feature getFeature() {
		return feature;
	}

	/** Get the value of the connected profile */
	public double getValue() {
		return value;
	}

	/** Check if this profile overlaps another profile. */
	public boolean overlaps(ExtendedProfile other) {
		// A null other gives false, so a caller can pass an unset overlap checker, as at the start
		// of each chromosome.
		if (other == null)
			return false;
		int thisStart = feature.getRegion().getFirstPos().getMin();
		int thisEnd = feature.getRegion().getLastPos().getMax();
		int otherStart = other.getFeature().getRegion().getFirstPos().getMin();
		int otherEnd = other.getFeature().getRegion().getLastPos().getMax();
		// Strict bounds: regions that only touch, such as 100..200 and 200..300, do not overlap.
		// Chromosomes are not compared.
		if (otherStart < thisEnd && thisStart < otherEnd)
			return true;
		else
			return false;
	}

	/**
	 * Get the start position of the profile, ie. the start position of the connected
	 * feature
	 */
	public int getStart() {
		return feature.getRegion().getFirstPos().getMin();
	}

	/**
	 * Get the end position of the profile, ie. the end position of the connected
	 * feature
	 */
	public int getEnd() {
		return feature.getRegion().getLastPos().getMax();
	}

	/** Compare primarily based on value, but secondarily based on start positions. */
	@Override
	public int compareTo(ExtendedProfile p) {
		// Ties on value sort by start with the arguments reversed, so the later start comes first,
		// then by the reversed name hash.
		int pvalueCompare = Double.compare(getValue(), p.getValue());
		if (pvalueCompare != 0)
			return pvalueCompare;
		int regionCompare = Region.ASCENDING_START_COMPARATOR.compare(p.getFeature().getRegion(), getFeature().getRegion());
		// Equal value, start and name hash compare as 0, so a sorted set keeps only one of them.
		if (regionCompare == 0)
			return Integer.compare(p.getFeature().getName().hashCode(), getFeature().getName().hashCode());
		else
			return regionCompare;
	}

}
