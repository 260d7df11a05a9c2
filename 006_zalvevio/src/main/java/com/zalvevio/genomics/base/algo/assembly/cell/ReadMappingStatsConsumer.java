/*
 * Collects read- and reference-length distributions from a stream of mapping results. The
 * constructor records each chromosome length once. Each put with one or two reads sorts them into
 * unmapped, single, broken or paired. Each read's length then goes into the overall distribution,
 * into its category and, when mapped, into the mapped total. Paired matches also add their pair
 * distance. The getters return the live distributions, so values read before the last put are
 * partial.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingStats;
import com.zalvevio.genomics.base.algo.pairdist.PairDistanceCalculator;

public class ReadMappingStatsConsumer implements ReadMappingStats, Target<CasMatchResult> {
	private final FrequencyDistribution reads = new FrequencyDistribution();
	private final FrequencyDistribution references;
	private final FrequencyDistribution single;
	private final FrequencyDistribution broken;
	private final FrequencyDistribution pairs;
	private final FrequencyDistribution unmapped;
	private final FrequencyDistribution pairDistance;
	private final FrequencyDistribution mapped = new FrequencyDistribution();

	public ReadMappingStatsConsumer(Genome genome) {
		this.references = new FrequencyDistribution();
		this.single = new FrequencyDistribution();
		this.broken = new FrequencyDistribution();
		this.pairs = new FrequencyDistribution();
		this.unmapped = new FrequencyDistribution();
		this.pairDistance = new FrequencyDistribution();
		for (Chromosome c : genome) {
			references.add(c.getLength());
		}
	}

	/**
	 *
	 * @return the number of reads that were not able to be mapped
	 */
	public long getUnmappedReadCount() {
		// Counts unmapped reads, not matches, so a pair with both mates unmapped adds two.
		return unmapped.getCummulativeCount();
	}

	public long getMappedReadCount() {
		// Sums reads rather than matches, so a mapped pair contributes two.
		return single.getCummulativeCount() + broken.getCummulativeCount() + pairs.getCummulativeCount();
	}

	@Override
	public void put(CasMatchResult match) {
		// Matches with any child count other than one or two are ignored entirely.
		if (match.getChildCount() == 1) {
			// Putting 1 read (unmapped or single)
			if (match.getMatchInfo(0) == null) {
				addUnmapped(match.getReadClone(0));
			} else {
				addSingle(match.getReadClone(0));
			}
		} else if (match.getChildCount() == 2) {
			CasBuilder.MatchInfo info0 = match.getMatchInfo(0), info1 = match.getMatchInfo(1);
			if (info0 != null && info1 != null) {
				// Only the first mate's info decides whether two mapped reads count as a pair; if
				// it does not, both count as broken.
				if (info0.isPaired()) {
					int pairedDist = PairDistanceCalculator.calculatePairDist(match);
					addPair(match.getReadClone(0), match.getReadClone(1), pairedDist);
				} else {
					addBroken(match.getReadClone(0));
					addBroken(match.getReadClone(1));
				}
			} else if (info0 != null) {
				addBroken(match.getReadClone(0));
				addUnmapped(match.getReadClone(1));
			} else if (info1 != null) {
				addUnmapped(match.getReadClone(0));
				addBroken(match.getReadClone(1));
			} else {
				addUnmapped(match.getReadClone(0));
				addUnmapped(match.getReadClone(1));
			}

		}
	}

	private void addUnmapped(BasicSequence read) {
		reads.add(read.getLength());
		unmapped.add(read.getLength());
	}

	private void addSingle(BasicSequence read) {
		reads.add(read.getLength());
		mapped.add(read.getLength());
		single.add(read.getLength());
	}

	private void addBroken(BasicSequence read) {
		reads.add(read.getLength());
		mapped.add(read.getLength());
		broken.add(read.getLength());
	}

	private void addPair(BasicSequence left, BasicSequence right, int distance) {
		// A pair adds two read lengths but only one distance, so pairDistance holds half as many
		// entries as pairs.
		reads.add(left.getLength());
		reads.add(right.getLength());
		mapped.add(left.getLength());
		mapped.add(right.getLength());
		pairs.add(left.getLength());
		pairs.add(right.getLength());
		pairDistance.add(distance);
	}

	@Override
	public FrequencyDistribution getReadLengths() {
		return reads;
	}

	@Override
	public FrequencyDistribution getReferenceLengths() {
		return references;
	}

	public FrequencyDistribution getMappedSingleReadLengths() {
		return single;
	}

	@Override
	public FrequencyDistribution getMappedBrokenReadLengths() {
		return broken;
	}

	@Override
	public FrequencyDistribution getMappedPairedReadLengths() {
		return pairs;
	}

	@Override
	public FrequencyDistribution getTotalMappedLengths() {
		return mapped;
	}

	@Override
	public FrequencyDistribution getUnmappedReadLengths() {
		return unmapped;
	}

	@Override
	public FrequencyDistribution getPairedDistances() {
		return pairDistance;
	}
}
