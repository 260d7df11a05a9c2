/*
 * Maps each read type to a frequency distribution and provides the merging, filtering and
 * flattening used by the QC results. Instances normally hold an entry for every read type.
 * getNonEmpty is the one operation that removes entries, and the methods reading a single type
 * treat a missing entry as empty or zero. Base coverage per position is also derived here from a
 * read length distribution.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class DistributionPerReadType {

	private final Map<ReadType, FrequencyDistribution> distribution;
	
	{
		distribution = new EnumMap<>(ReadType.class);
	}
	
	/**
	 * Private; other classes reach it through the varargs constructor called with no arguments,
	 * which gives an empty distribution for every read type.
	 */
	private DistributionPerReadType() {
		
		for (ReadType type : ReadType.values()) {
			this.distribution.put(type, new FrequencyDistribution());
		}
	}
	
	/**
	 * Starts from empty distributions and merges each argument in, so the result is the per-type
	 * union; with no arguments every type is empty.
	 */
	DistributionPerReadType(DistributionPerReadType ... distributions) {
	
		this();
		for (DistributionPerReadType distribution : distributions) {
			addAll(distribution);
		}
	}
	
	/**
	 * Stores the three given distributions as they are, without the empty defaults.
	 */
	DistributionPerReadType(FrequencyDistribution unpaired, FrequencyDistribution r1, FrequencyDistribution r2) {
		
		this.distribution.put(ReadType.UNPAIRED, unpaired);
		this.distribution.put(ReadType.R1, r1);
		this.distribution.put(ReadType.R2, r2);
	}
	
	/**
	 * Records each counter index together with its count, for every read type.
	 */
	DistributionPerReadType(CountersPerReadType counter) {
		
		this();
		
		for (ReadType type : ReadType.values()) {
			for (int i = 0; i < counter.length(type); i++) {
				this.distribution.get(type).add(i, counter.getCount(i, type));
			}
		}
	}
	
	public long getCumulativeCount() {
		
		return Arrays.stream(ReadType.values())
		.mapToLong(type -> getCumulativeCount(type))
		.sum();
	}
	
	public CountersPerReadType getCumulativeCounts() {
		return new CountersPerReadType(getCumulativeCount(ReadType.UNPAIRED), getCumulativeCount(ReadType.R1), getCumulativeCount(ReadType.R2));
	}
	
	
	/**
	 * Absent entries, as left by getNonEmpty, count as zero.
	 */
	private long getCumulativeCount(ReadType type) {
		return this.distribution.get(type) == null ? 0 : this.distribution.get(type).getCummulativeCount();
	}
	

	
	public DistributionPerReadType getNonEmpty() {
		
		// Works on a merged copy so that this instance keeps all its read types.
		DistributionPerReadType distribution = new DistributionPerReadType(this);
		
		for (ReadType type : distribution.keySet()) {
			if (distribution.get(type).isEmpty()) {
				distribution.distribution.remove(type);
			}
		}
		
		return distribution;
	}
	
	public FrequencyDistribution asFrequencyDistribution() {
		return asFrequencyDistribution(Set.of(ReadType.values()));
	}
	
	FrequencyDistribution asFrequencyDistribution(Set<ReadType> types) {
		
		FrequencyDistribution distribution = new FrequencyDistribution();
		
		// Merges the chosen non-empty distributions in the order ReadType.getOrdered gives.
		for (ReadType type : ReadType.getOrdered(types)) {
			if (this.distribution.get(type) != null && !this.distribution.get(type).isEmpty()) {
				distribution.addAll(this.distribution.get(type));
			}
		}
		
		return distribution;
	}
	
	public IndexedCounts asIndexedCounts() {
		return IndexedCountsTools.getIndexedCountsFor(asFrequencyDistribution());
	}
	
	
	public Set<ReadType> keySet() {
		return ReadType.getOrdered(this.distribution.keySet());
	}
	
	/**
	 * For a missing type this returns a new empty distribution that is not stored, so adding to it
	 * changes nothing here.
	 */
	public FrequencyDistribution get(ReadType type) {
		FrequencyDistribution fD = this.distribution.get(type);
		return fD == null ? new FrequencyDistribution() : fD;
	}
	
	public Collection<FrequencyDistribution> values() {
		return this.distribution.values();
	}
	
	public int size() {
		return this.distribution.size();
	}
	
	void add(ReadType type, long element) {
		this.distribution.get(type).add(element);
	}
	
	/**
	 * Expects both instances to hold an entry for every read type, as the private constructor sets
	 * up.
	 */
	void addAll(DistributionPerReadType distribution) {
		for (ReadType type : ReadType.values()) {
			this.distribution.get(type).addAll(distribution.distribution.get(type));
		}
	}
	
	/**
	 * For each read type, adds element weighted by the cumulative count of the same read type in
	 * the argument.
	 */
	void addCumulativeCounts(long element, DistributionPerReadType distribution) {
		for (ReadType type : ReadType.values()) {
			this.distribution.get(type).add(
					element, 
					distribution.distribution.get(type).getCummulativeCount()
			);
		}
	}

	
	static DistributionPerReadType getBaseCoverageDistribution(DistributionPerReadType seqLengthDistribution) {
		
		return new DistributionPerReadType(
				getBaseCoverageDistribution(seqLengthDistribution.distribution.get(ReadType.UNPAIRED)),
				getBaseCoverageDistribution(seqLengthDistribution.distribution.get(ReadType.R1)),
				getBaseCoverageDistribution(seqLengthDistribution.distribution.get(ReadType.R2))
		);
	}
	
	/**
	 * Position i gets the read count minus the count cumulated at length i. With lengths 2, 3 and
	 * 3, the global count is 3 and iMax is 3, so positions 0 to 2 are filled.
	 */
	private static FrequencyDistribution getBaseCoverageDistribution(FrequencyDistribution seqLengthDistribution) {
		
		//Determine base coverage by subtracting reversed cumulative distributions from global count
		long globalCumCount = seqLengthDistribution.getCummulativeCount();
		// An empty distribution yields iMax 0 and so an empty coverage distribution, and getMax is
		// never called on it.
		long iMax = seqLengthDistribution.isEmpty() ? 0 : seqLengthDistribution.getMax().longValue();
		
		
		FrequencyDistribution baseCoverageDistribution = new FrequencyDistribution();
		for (long i = 0; i < iMax; i++) {
			long localCumCount = seqLengthDistribution.getCummulativeCount(i);
			baseCoverageDistribution.add(i, globalCumCount - localCumCount);
		}
		
		return baseCoverageDistribution;
	}

	
	/**
	 * Hash and equality depend only on the map, so two instances are equal when the same read
	 * types are present and each maps to an equal distribution.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (this.distribution == null ? 0 : this.distribution.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DistributionPerReadType other = (DistributionPerReadType) obj;
		if (this.distribution == null) {
			if (other.distribution != null) {
				return false;
			}
		}
		else if (!this.distribution.equals(other.distribution)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return this.distribution.toString();
	}
}
