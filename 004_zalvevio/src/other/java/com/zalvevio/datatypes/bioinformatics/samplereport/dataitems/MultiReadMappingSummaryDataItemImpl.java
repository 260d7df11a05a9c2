/*
 * Holds a read-mapping statistics snapshot for a sample report, copied from a multi-reference
 * read-mapping summary. The public constructor reads each scalar count and flag directly from the
 * summary. It rebuilds every distribution by feeding the summary's data through a fresh counter
 * from the statistics factory and keeping the finished result. After that the getters only hand
 * back stored values, and equals and hashCode compare the same full field set. For serialization,
 * writeReplace swaps the object for a flat value object, and REPLACER turns such a value object
 * back into an instance through the private constructor.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport.dataitems;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.samplereport.BaseMultiReferenceReadMappingSummary;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.dataitems.MultiReadMappingSummaryDataItem;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounter;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.StatisticsFactory;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each field is set once, either by the public constructor from a live summary or by the private
 * constructor from a deserialized value object, and nothing after that reassigns them. The final
 * scalar fields must be assigned on both construction paths, or the class will not compile.
 */
public class MultiReadMappingSummaryDataItemImpl implements MultiReadMappingSummaryDataItem, Replaceable {

	/**
	 * Scalar totals and flags are copied one by one from the summary. Their meaning is whatever
	 * the summary's matching getter reports.
	 */
	private final boolean isDeNovo;
	private final long brokenReadsWithMateMappedToNoneCount;
	private final long brokenReadsWithMateMappedToOtherCount;
	private final long brokenReadsWithMateMappedToSameCount;
	private final long coveredReferencePositionCount;
	private final long forwardReadCount;
	private final boolean containsPairedData;
	private final long readsInPairsCount;
	private final long referenceGcContents;
	private final long reverseReadCount;
	private final long unalignedEndPositionsCount;
	/**
	 * The map starts empty, and neither construction path from a summary adds entries to it. Its
	 * contents still take part in equals and hashCode. The deserializing constructor replaces it
	 * with the map carried by the value object.
	 */
	private Map<String, String> containerIdToNameMap = new LinkedHashMap<String, String>();
	private IndexedCounts mismatchCounts;
	private IndexedCounts coverageLevels;
	/**
	 * There is one slot for each GC percentage, 0 to 100 inclusive, so the array length is 101.
	 * The public constructor fills every slot, and getCoverageLevelsWithGcContents indexes the
	 * array directly.
	 */
	private IndexedCounts[] coverageLevelsWithGcContents = new IndexedCounts[101];
	private IndexedCounts multiMatchCounts;
	private IndexedCounts nonPerfectReadLengths;
	private IndexedCounts nonSpecificReadLengths;
	private IndexedCounts insertionLengths;
	private IndexedCounts deletionLengths;
	private IndexedCounts pairedDistances;
	private IndexedCounts brokenPairWithCorrectOrientationDistances;
	private IndexedCounts brokenPairWithIncorrectOrientationDistances;
	private IndexedCounts readLengths;
	private IndexedCounts qualitiesForMatches;
	private IndexedCounts qualitiesForMismatches;
	private IndexedCounts matchAtReadPositionCounts;
	private IndexedCounts mismatchAtReadPositionCounts;
	private IndexedCounts oneUnalignedEndForAllReadsLengths;
	private IndexedCounts twoUnalignedEndsForAllReadsLengths;
	private IndexedCounts oneUnalignedEndForSingleReadLengths;
	private IndexedCounts twoUnalignedEndsForSingleReadLengths;
	private IndexedCounts oneUnalignedEndForPairedReadLengths;
	private IndexedCounts twoUnalignedEndsForPairedReadLengths;
	private IndexedCounts threeUnalignedEndsForPairedReadLengths;
	private IndexedCounts fourUnalignedEndsForPairedReadLengths;
	private IndexedCounts referenceLengths;
	private IndexedCounts zeroCoverageRegionLengths;
	/**
	 * This is the only distribution that may stay null: the public constructor fills it only when
	 * the summary supplies consensus lengths.
	 */
	private IndexedCounts consensusLengths;

	/**
	 * The snapshot is built in two phases. First every primitive total and flag is copied. Then
	 * each distribution is rebuilt through its own counter. The factory passed as the second
	 * argument is not read here. Any getter on the summary that throws aborts construction. Apart
	 * from consensus lengths, a null distribution is passed straight to addAll, so how that case
	 * behaves depends on the counter implementation.
	 */
	public MultiReadMappingSummaryDataItemImpl(BaseMultiReferenceReadMappingSummary summary, SampleReportFactory factory, StatisticsFactory statisticsFactory) {
		brokenReadsWithMateMappedToNoneCount = summary.getBrokenReadsWithMateMappedToNoneCount();
		brokenReadsWithMateMappedToOtherCount = summary.getBrokenReadsWithMateMappedToOtherCount();
		brokenReadsWithMateMappedToSameCount = summary.getBrokenReadsWithMateMappedToSameCount();
		coveredReferencePositionCount = summary.getCoveredReferencePositionCount();
		forwardReadCount = summary.getForwardReadCount();
		containsPairedData = summary.containsPairedData();
		readsInPairsCount = summary.getReadsInPairsCount();
		referenceGcContents = summary.getReferenceGcContents();
		reverseReadCount = summary.getReverseReadCount();
		unalignedEndPositionsCount = summary.getUnalignedEndPositionsCount();
		isDeNovo = summary.isDeNovo();

		// Each distribution uses the same three steps: create a new counter, add all of the
		// summary's counts, then call finish to get the IndexedCounts that is stored. Every
		// counter is used for exactly one distribution and is then dropped, so counts from
		// different distributions never mix.
		IndexedCounter mismatchCounter = statisticsFactory.createIndexedCounter();
		mismatchCounter.addAll(summary.getMismatchCounts());
		mismatchCounts = mismatchCounter.finish();
		IndexedCounter coverageLevelsCounter = statisticsFactory.createIndexedCounter();
		coverageLevelsCounter.addAll(summary.getCoverageLevels());
		coverageLevels = coverageLevelsCounter.finish();
		// One coverage distribution per GC content percentage (0..100)
		int gcLevelCount = 101;
		// The loop bound matches the array length of 101. For example, gcLevel 37 asks the summary
		// for the coverage distribution at 37 percent GC and stores the finished counts in slot
		// 37.
		for (int gcLevel = 0; gcLevel < gcLevelCount; gcLevel++) {
			IndexedCounter gcCoverageCounter = statisticsFactory.createIndexedCounter();
			gcCoverageCounter.addAll(summary.getCoverageLevelsWithGcContents(gcLevel));
			coverageLevelsWithGcContents[gcLevel] = gcCoverageCounter.finish();
		}
		IndexedCounter multiMatchCounter = statisticsFactory.createIndexedCounter();
		multiMatchCounter.addAll(summary.getMultiMatchCounts());
		multiMatchCounts = multiMatchCounter.finish();
		IndexedCounter nonPerfectReadLengthsCounter = statisticsFactory.createIndexedCounter();
		nonPerfectReadLengthsCounter.addAll(summary.getNonPerfectReadLengths());
		nonPerfectReadLengths = nonPerfectReadLengthsCounter.finish();
		IndexedCounter nonSpecificReadLengthsCounter = statisticsFactory.createIndexedCounter();
		nonSpecificReadLengthsCounter.addAll(summary.getNonSpecificReadLengths());
		nonSpecificReadLengths = nonSpecificReadLengthsCounter.finish();
		IndexedCounter insertionLengthsCounter = statisticsFactory.createIndexedCounter();
		insertionLengthsCounter.addAll(summary.getInsertionLengths());
		insertionLengths = insertionLengthsCounter.finish();
		IndexedCounter deletionLengthsCounter = statisticsFactory.createIndexedCounter();
		deletionLengthsCounter.addAll(summary.getDeletionLengths());
		deletionLengths = deletionLengthsCounter.finish();
		IndexedCounter pairedDistancesCounter = statisticsFactory.createIndexedCounter();
		pairedDistancesCounter.addAll(summary.getPairedDistances());
		pairedDistances = pairedDistancesCounter.finish();
		IndexedCounter brokenPairWithCorrectOrientationDistancesCounter = statisticsFactory.createIndexedCounter();
		brokenPairWithCorrectOrientationDistancesCounter.addAll(summary.getBrokenPairWithCorrectOrientationDistances());
		brokenPairWithCorrectOrientationDistances = brokenPairWithCorrectOrientationDistancesCounter.finish();
		IndexedCounter brokenPairWithIncorrectOrientationDistancesCounter = statisticsFactory.createIndexedCounter();
		brokenPairWithIncorrectOrientationDistancesCounter.addAll(summary.getBrokenPairWithIncorrectOrientationDistances());
		brokenPairWithIncorrectOrientationDistances = brokenPairWithIncorrectOrientationDistancesCounter.finish();
		IndexedCounter readLengthsCounter = statisticsFactory.createIndexedCounter();
		readLengthsCounter.addAll(summary.getReadLengths());
		readLengths = readLengthsCounter.finish();
		IndexedCounter qualitiesForMatchesCounter = statisticsFactory.createIndexedCounter();
		qualitiesForMatchesCounter.addAll(summary.getQualitiesForMatches());
		qualitiesForMatches = qualitiesForMatchesCounter.finish();
		IndexedCounter qualitiesForMismatchesCounter = statisticsFactory.createIndexedCounter();
		qualitiesForMismatchesCounter.addAll(summary.getQualitiesForMismatches());
		qualitiesForMismatches = qualitiesForMismatchesCounter.finish();
		IndexedCounter matchAtReadPositionCountsCounter = statisticsFactory.createIndexedCounter();
		matchAtReadPositionCountsCounter.addAll(summary.getMatchAtReadPositionCounts());
		matchAtReadPositionCounts = matchAtReadPositionCountsCounter.finish();
		IndexedCounter mismatchAtReadPositionCountsCounter = statisticsFactory.createIndexedCounter();
		mismatchAtReadPositionCountsCounter.addAll(summary.getMismatchAtReadPositionCounts());
		mismatchAtReadPositionCounts = mismatchAtReadPositionCountsCounter.finish();

		// This block fills the unaligned-end length distributions in the same create, addAll,
		// finish pattern. The "all reads" and "single read" groups have one-end and two-end
		// variants. The "paired read" group has one- to four-end variants.
		IndexedCounter oneUnalignedEndForAllReadsLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForAllReadsLengthsCounter.addAll(summary.getOneUnalignedEndForAllReadsLengths());
		oneUnalignedEndForAllReadsLengths = oneUnalignedEndForAllReadsLengthsCounter.finish();
		IndexedCounter twoUnalignedEndsForAllReadsLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForAllReadsLengthsCounter.addAll(summary.getTwoUnalignedEndsForAllReadsLengths());
		twoUnalignedEndsForAllReadsLengths = twoUnalignedEndsForAllReadsLengthsCounter.finish();
		IndexedCounter oneUnalignedEndForSingleReadLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForSingleReadLengthsCounter.addAll(summary.getOneUnalignedEndForSingleReadLengths());
		oneUnalignedEndForSingleReadLengths = oneUnalignedEndForSingleReadLengthsCounter.finish();
		IndexedCounter twoUnalignedEndsForSingleReadLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForSingleReadLengthsCounter.addAll(summary.getTwoUnalignedEndsForSingleReadLengths());
		twoUnalignedEndsForSingleReadLengths = twoUnalignedEndsForSingleReadLengthsCounter.finish();
		IndexedCounter oneUnalignedEndForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForPairedReadLengthsCounter.addAll(summary.getOneUnalignedEndForPairedReadLengths());
		oneUnalignedEndForPairedReadLengths = oneUnalignedEndForPairedReadLengthsCounter.finish();
		IndexedCounter twoUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getTwoUnalignedEndsForPairedReadLengths());
		twoUnalignedEndsForPairedReadLengths = twoUnalignedEndsForPairedReadLengthsCounter.finish();
		IndexedCounter threeUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		threeUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getThreeUnalignedEndsForPairedReadLengths());
		threeUnalignedEndsForPairedReadLengths = threeUnalignedEndsForPairedReadLengthsCounter.finish();
		IndexedCounter fourUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		fourUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getFourUnalignedEndsForPairedReadLengths());
		fourUnalignedEndsForPairedReadLengths = fourUnalignedEndsForPairedReadLengthsCounter.finish();
		IndexedCounter referenceLengthsCounter = statisticsFactory.createIndexedCounter();
		referenceLengthsCounter.addAll(summary.getReferenceLengths());
		referenceLengths = referenceLengthsCounter.finish();
		IndexedCounter zeroCoverageRegionLengthsCounter = statisticsFactory.createIndexedCounter();
		zeroCoverageRegionLengthsCounter.addAll(summary.getZeroCoverageRegionLengths());
		zeroCoverageRegionLengths = zeroCoverageRegionLengthsCounter.finish();

		// When this check fails, consensusLengths stays null, so getConsensusLengths returns null.
		// That null is why equals and hashCode treat this field separately.
		if(summary.getConsensusLengths() != null) {
			IndexedCounter consensusLengthsCounter = statisticsFactory.createIndexedCounter();
			consensusLengthsCounter.addAll(summary.getConsensusLengths());
			consensusLengths = consensusLengthsCounter.finish();
		}

	}

	@Override
	public boolean isDeNovo() {
		return isDeNovo;
	}

	@Override
	public boolean containsPairedData() {
		return containsPairedData;
	}

	@Override
	public long getCoveredReferencePositionCount() {
		return coveredReferencePositionCount;
	}

	@Override
	public long getReferenceGcContents() {
		return referenceGcContents;
	}

	@Override
	public long getForwardReadCount() {
		return forwardReadCount;
	}

	@Override
	public long getReverseReadCount() {
		return reverseReadCount;
	}

	@Override
	public long getReadsInPairsCount() {
		return readsInPairsCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToSameCount() {
		return brokenReadsWithMateMappedToSameCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToOtherCount() {
		return brokenReadsWithMateMappedToOtherCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToNoneCount() {
		return brokenReadsWithMateMappedToNoneCount;
	}

	/**
	 * The distribution getters return the stored IndexedCounts objects themselves, not copies, so
	 * every caller shares the same instances.
	 */
	@Override
	public IndexedCounts getReadLengths() {
		return readLengths;
	}

	@Override
	public IndexedCounts getNonSpecificReadLengths() {
		return nonSpecificReadLengths;
	}

	@Override
	public IndexedCounts getNonPerfectReadLengths() {
		return nonPerfectReadLengths;
	}

	@Override
	public IndexedCounts getZeroCoverageRegionLengths() {
		return zeroCoverageRegionLengths;
	}

	@Override
	public IndexedCounts getCoverageLevels() {
		return coverageLevels;
	}

	@Override
	public IndexedCounts getMultiMatchCounts() {
		return multiMatchCounts;
	}

	@Override
	public IndexedCounts getMismatchCounts() {
		return mismatchCounts;
	}

	@Override
	public IndexedCounts getPairedDistances() {
		return pairedDistances;
	}

	@Override
	public IndexedCounts getBrokenPairWithCorrectOrientationDistances() {
		return brokenPairWithCorrectOrientationDistances;
	}

	@Override
	public IndexedCounts getBrokenPairWithIncorrectOrientationDistances() {
		return brokenPairWithIncorrectOrientationDistances;
	}

	@Override
	public IndexedCounts getInsertionLengths() {
		return insertionLengths;
	}

	@Override
	public IndexedCounts getDeletionLengths() {
		return deletionLengths;
	}

	/**
	 * The argument is used directly as an array index. Values 0 to 100 return that percentage's
	 * coverage distribution, and any other value throws ArrayIndexOutOfBoundsException. For
	 * example, 100 returns the last slot and 101 throws.
	 */
	@Override
	public IndexedCounts getCoverageLevelsWithGcContents(int gcContents) {
		return coverageLevelsWithGcContents[gcContents];
	}

	@Override
	public IndexedCounts getQualitiesForMatches() {
		return qualitiesForMatches;
	}

	@Override
	public IndexedCounts getQualitiesForMismatches() {
		return qualitiesForMismatches;
	}

	@Override
	public IndexedCounts getMatchAtReadPositionCounts() {
		return matchAtReadPositionCounts;
	}

	@Override
	public IndexedCounts getMismatchAtReadPositionCounts() {
		return mismatchAtReadPositionCounts;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForAllReadsLengths() {
		return oneUnalignedEndForAllReadsLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForAllReadsLengths() {
		return twoUnalignedEndsForAllReadsLengths;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForSingleReadLengths() {
		return oneUnalignedEndForSingleReadLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForSingleReadLengths() {
		return twoUnalignedEndsForSingleReadLengths;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForPairedReadLengths() {
		return oneUnalignedEndForPairedReadLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForPairedReadLengths() {
		return twoUnalignedEndsForPairedReadLengths;
	}

	@Override
	public IndexedCounts getThreeUnalignedEndsForPairedReadLengths() {
		return threeUnalignedEndsForPairedReadLengths;
	}

	@Override
	public IndexedCounts getFourUnalignedEndsForPairedReadLengths() {
		return fourUnalignedEndsForPairedReadLengths;
	}

	@Override
	public long getUnalignedEndPositionsCount() {
		return unalignedEndPositionsCount;
	}

	/**
	 * Two items are equal only when they are the same class (or a subclass) and every field
	 * matches. Primitives are compared with != and distributions with their own equals. Except for
	 * consensusLengths, each distribution field is dereferenced without a null check, so both
	 * objects must have those fields set. The cheap boolean flags are checked before any
	 * distribution comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		if (!(obj instanceof MultiReadMappingSummaryDataItemImpl)) {
			return false;
		}

		final MultiReadMappingSummaryDataItemImpl that = (MultiReadMappingSummaryDataItemImpl) obj;

		// These flags are compared first because they cost almost nothing and can reject a
		// mismatch before any distribution is compared.
		if (that.containsPairedData != this.containsPairedData)
			return false;
		if (that.isDeNovo != this.isDeNovo)
			return false;
		// This dereferences that's field directly, so a null distribution on the other object
		// throws NullPointerException instead of returning false.
		if (!that.brokenPairWithCorrectOrientationDistances.equals(this.brokenPairWithCorrectOrientationDistances))
			return false;
		if (!that.brokenPairWithIncorrectOrientationDistances.equals(this.brokenPairWithIncorrectOrientationDistances))
			return false;
		if (that.brokenReadsWithMateMappedToNoneCount != this.brokenReadsWithMateMappedToNoneCount)
			return false;
		if (that.brokenReadsWithMateMappedToOtherCount != this.brokenReadsWithMateMappedToOtherCount)
			return false;
		if (that.brokenReadsWithMateMappedToSameCount != this.brokenReadsWithMateMappedToSameCount)
			return false;
		// consensusLengths is only set when the summary has consensus lengths
		if (that.consensusLengths == null ? this.consensusLengths != null : !that.consensusLengths.equals(this.consensusLengths))
			return false;
		// Map equality compares entries, not insertion order. Two items whose name maps hold the
		// same pairs in different order still pass this check.
		if (!that.containerIdToNameMap.equals(this.containerIdToNameMap))
			return false;
		if (!that.coverageLevels.equals(this.coverageLevels))
			return false;
		// Arrays.equals compares the two arrays slot by slot with each element's equals. Arrays of
		// different lengths are unequal, and two null elements in the same slot count as equal.
		if (!Arrays.equals(that.coverageLevelsWithGcContents, this.coverageLevelsWithGcContents))
			return false;
		if (that.coveredReferencePositionCount != this.coveredReferencePositionCount)
			return false;
		if (!that.deletionLengths.equals(this.deletionLengths))
			return false;
		if (that.forwardReadCount != this.forwardReadCount)
			return false;
		if (!that.fourUnalignedEndsForPairedReadLengths.equals(this.fourUnalignedEndsForPairedReadLengths))
			return false;
		if (!that.insertionLengths.equals(this.insertionLengths))
			return false;
		if (!that.matchAtReadPositionCounts.equals(this.matchAtReadPositionCounts))
			return false;
		if (!that.mismatchAtReadPositionCounts.equals(this.mismatchAtReadPositionCounts))
			return false;
		if (!that.mismatchCounts.equals(this.mismatchCounts))
			return false;
		if (!that.multiMatchCounts.equals(this.multiMatchCounts))
			return false;
		if (!that.nonPerfectReadLengths.equals(this.nonPerfectReadLengths))
			return false;
		if (!that.nonSpecificReadLengths.equals(this.nonSpecificReadLengths))
			return false;
		if (!that.oneUnalignedEndForAllReadsLengths.equals(this.oneUnalignedEndForAllReadsLengths))
			return false;
		if (!that.oneUnalignedEndForPairedReadLengths.equals(this.oneUnalignedEndForPairedReadLengths))
			return false;
		if (!that.oneUnalignedEndForSingleReadLengths.equals(this.oneUnalignedEndForSingleReadLengths))
			return false;
		if (!that.pairedDistances.equals(this.pairedDistances))
			return false;
		if (!that.qualitiesForMatches.equals(this.qualitiesForMatches))
			return false;
		if (!that.qualitiesForMismatches.equals(this.qualitiesForMismatches))
			return false;
		if (!that.readLengths.equals(this.readLengths))
			return false;
		if (that.readsInPairsCount != this.readsInPairsCount)
			return false;
		if (that.referenceGcContents != this.referenceGcContents)
			return false;
		if (!that.referenceLengths.equals(this.referenceLengths))
			return false;
		if (that.reverseReadCount != this.reverseReadCount)
			return false;
		if (!that.threeUnalignedEndsForPairedReadLengths.equals(this.threeUnalignedEndsForPairedReadLengths))
			return false;
		if (!that.twoUnalignedEndsForAllReadsLengths.equals(this.twoUnalignedEndsForAllReadsLengths))
			return false;
		if (!that.twoUnalignedEndsForPairedReadLengths.equals(this.twoUnalignedEndsForPairedReadLengths))
			return false;
		if (!that.twoUnalignedEndsForSingleReadLengths.equals(this.twoUnalignedEndsForSingleReadLengths))
			return false;
		if (that.unalignedEndPositionsCount != this.unalignedEndPositionsCount)
			return false;
		if (!that.zeroCoverageRegionLengths.equals(this.zeroCoverageRegionLengths))
			return false;
		// The method reaches this line only after every field has matched.
		return true;
	}

	/**
	 * This hash mixes the same set of fields that equals compares, so equal items always produce
	 * equal hashes. It uses the usual running formula result = 31 * result + fieldHash, starting
	 * from 1. A change in any one field therefore usually, though not always, changes the result.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + brokenPairWithCorrectOrientationDistances.hashCode();
		result = prime * result + brokenPairWithIncorrectOrientationDistances.hashCode();
		// The long is folded to an int by XOR-ing its high 32 bits into its low 32 bits, which
		// gives the same value as Long.hashCode. For example, 0x0000000100000002 becomes
		// 0x0000000100000002 ^ 0x1 = 0x0000000100000003, which truncates to 3.
		result = prime * result + (int) (brokenReadsWithMateMappedToNoneCount ^ (brokenReadsWithMateMappedToNoneCount >>> 32));
		result = prime * result + (int) (brokenReadsWithMateMappedToOtherCount ^ (brokenReadsWithMateMappedToOtherCount >>> 32));
		result = prime * result + (int) (brokenReadsWithMateMappedToSameCount ^ (brokenReadsWithMateMappedToSameCount >>> 32));
		// A missing consensus distribution contributes 0. This matches equals, which treats two
		// nulls as equal.
		result = prime * result + (consensusLengths == null ? 0 : consensusLengths.hashCode());
		// The map's hash is the sum of its entry hashes, so it depends only on which pairs are
		// present, not on their order. This matches the order-insensitive map check in equals.
		result = prime * result + containerIdToNameMap.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (containsPairedData ? 1231 : 1237);
		result = prime * result + coverageLevels.hashCode();
		// Arrays.hashCode combines the element hashes in slot order, using 0 for a null slot. This
		// matches the slot-by-slot comparison done by Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(coverageLevelsWithGcContents);
		result = prime * result + (int) (coveredReferencePositionCount ^ (coveredReferencePositionCount >>> 32));
		result = prime * result + deletionLengths.hashCode();
		result = prime * result + (int) (forwardReadCount ^ (forwardReadCount >>> 32));
		result = prime * result + fourUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + insertionLengths.hashCode();
		result = prime * result + (isDeNovo ? 1231 : 1237);
		result = prime * result + matchAtReadPositionCounts.hashCode();
		result = prime * result + mismatchAtReadPositionCounts.hashCode();
		result = prime * result + mismatchCounts.hashCode();
		result = prime * result + multiMatchCounts.hashCode();
		result = prime * result + nonPerfectReadLengths.hashCode();
		result = prime * result + nonSpecificReadLengths.hashCode();
		result = prime * result + oneUnalignedEndForAllReadsLengths.hashCode();
		result = prime * result + oneUnalignedEndForPairedReadLengths.hashCode();
		result = prime * result + oneUnalignedEndForSingleReadLengths.hashCode();
		result = prime * result + pairedDistances.hashCode();
		result = prime * result + qualitiesForMatches.hashCode();
		result = prime * result + qualitiesForMismatches.hashCode();
		result = prime * result + readLengths.hashCode();
		result = prime * result + (int) (readsInPairsCount ^ (readsInPairsCount >>> 32));
		result = prime * result + (int) (referenceGcContents ^ (referenceGcContents >>> 32));
		result = prime * result + referenceLengths.hashCode();
		result = prime * result + (int) (reverseReadCount ^ (reverseReadCount >>> 32));
		result = prime * result + threeUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + twoUnalignedEndsForAllReadsLengths.hashCode();
		result = prime * result + twoUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + twoUnalignedEndsForSingleReadLengths.hashCode();
		result = prime * result + (int) (unalignedEndPositionsCount ^ (unalignedEndPositionsCount >>> 32));
		result = prime * result + zeroCoverageRegionLengths.hashCode();
		return result;
	}


	/**
	 * This returns the stored map instance itself. Any entries a caller adds become part of this
	 * item's equals and hashCode and are written out by writeReplace.
	 */
	public Map<String, String> getContainerIdToNameMap() {
		return containerIdToNameMap;
	}

	/**
	 * The reference-length distribution is always filled by the public constructor, unlike
	 * consensus lengths.
	 */
	public IndexedCounts getReferenceLengths() {
		return referenceLengths;
	}

	/**
	 * This returns null when the source summary had no consensus lengths, so callers must check
	 * before use.
	 */
	@Override
	public IndexedCounts getConsensusLengths() {
		return consensusLengths;
	}

	/**
	 * Java serialization calls this hook and writes the returned value object in place of this
	 * item. Every field is copied across, including the container name map and a possibly null
	 * consensus distribution. Field references are assigned directly, so the value object shares
	 * the same distribution and map instances as this item. Reading the value back goes through
	 * REPLACER and the private constructor, not through restoreState.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		MultiReadMappingSummaryDataItemValue res = new MultiReadMappingSummaryDataItemValue();
		res.brokenPairWithCorrectOrientationDistances = this.brokenPairWithCorrectOrientationDistances;
		res.brokenPairWithIncorrectOrientationDistances = this.brokenPairWithIncorrectOrientationDistances;
		res.brokenReadsWithMateMappedToNoneCount = this.brokenReadsWithMateMappedToNoneCount;
		res.brokenReadsWithMateMappedToOtherCount = this.brokenReadsWithMateMappedToOtherCount;
		res.brokenReadsWithMateMappedToSameCount = this.brokenReadsWithMateMappedToSameCount;
		res.consensusLengths = this.consensusLengths;
		res.containerIdToNameMap = this.containerIdToNameMap;
		res.containsPairedData = this.containsPairedData;
		res.coverageLevels = this.coverageLevels;
		// The GC array is converted to an Object array before it is stored in the value object.
		// The private constructor reverses this with downCast.
		res.coverageLevelsWithGcContents = ArrayTools.upCast(coverageLevelsWithGcContents, Object.class);
		res.coveredReferencePositionCount = this.coveredReferencePositionCount;
		res.deletionLengths = this.deletionLengths;
		res.forwardReadCount = this.forwardReadCount;
		res.fourUnalignedEndsForPairedReadLengths = this.fourUnalignedEndsForPairedReadLengths;
		res.insertionLengths = this.insertionLengths;
		res.isDeNovo = this.isDeNovo;
		res.matchAtReadPositionCounts = this.matchAtReadPositionCounts;
		res.mismatchAtReadPositionCounts = this.mismatchAtReadPositionCounts;
		res.mismatchCounts = this.mismatchCounts;
		res.multiMatchCounts = this.multiMatchCounts;
		res.nonPerfectReadLengths = this.nonPerfectReadLengths;
		res.nonSpecificReadLengths = this.nonSpecificReadLengths;
		res.oneUnalignedEndForAllReadsLengths = this.oneUnalignedEndForAllReadsLengths;
		res.oneUnalignedEndForPairedReadLengths = this.oneUnalignedEndForPairedReadLengths;
		res.oneUnalignedEndForSingleReadLengths = this.oneUnalignedEndForSingleReadLengths;
		res.pairedDistances = this.pairedDistances;
		res.qualitiesForMatches = this.qualitiesForMatches;
		res.qualitiesForMismatches = this.qualitiesForMismatches;
		res.readLengths = this.readLengths;
		res.readsInPairsCount = this.readsInPairsCount;
		res.referenceGcContents = this.referenceGcContents;
		res.referenceLengths = this.referenceLengths;
		res.reverseReadCount = this.reverseReadCount;
		res.threeUnalignedEndsForPairedReadLengths = this.threeUnalignedEndsForPairedReadLengths;
		res.twoUnalignedEndsForAllReadsLengths = this.twoUnalignedEndsForAllReadsLengths;
		res.twoUnalignedEndsForPairedReadLengths = this.twoUnalignedEndsForPairedReadLengths;
		res.twoUnalignedEndsForSingleReadLengths = this.twoUnalignedEndsForSingleReadLengths;
		res.unalignedEndPositionsCount = this.unalignedEndPositionsCount;
		res.zeroCoverageRegionLengths = this.zeroCoverageRegionLengths;

		// The returned value object is what actually gets serialized in place of this item.
		return res;
	}

	/**
	 * In-place restoration is not supported and always throws. Deserialized state is turned back
	 * into an item only by building a new instance through REPLACER.
	 */
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		throw new UnsupportedOperationException();
	}

	/**
	 * This mirrors writeReplace field for field, so a field added to one side must also be added
	 * to the other. It also needs to be added to equals and hashCode. Each distribution is cast
	 * from the value object's field back to IndexedCounts. A value of any other non-null type
	 * throws ClassCastException, and a null passes through unchanged. The array length is not
	 * checked here.
	 */
	private MultiReadMappingSummaryDataItemImpl(MultiReadMappingSummaryDataItemValue state) {
		// A cast of a null reference succeeds, so a null written for any distribution comes back
		// as null. Only consensusLengths is handled as nullable by equals and hashCode.
		this.brokenPairWithCorrectOrientationDistances = (IndexedCounts) state.brokenPairWithCorrectOrientationDistances;
		this.brokenPairWithIncorrectOrientationDistances = (IndexedCounts) state.brokenPairWithIncorrectOrientationDistances;
		this.brokenReadsWithMateMappedToNoneCount = state.brokenReadsWithMateMappedToNoneCount;
		this.brokenReadsWithMateMappedToOtherCount = state.brokenReadsWithMateMappedToOtherCount;
		this.brokenReadsWithMateMappedToSameCount = state.brokenReadsWithMateMappedToSameCount;
		this.consensusLengths = (IndexedCounts) state.consensusLengths;
		// The deserialized map is adopted as is, replacing the empty map set up by the field
		// initializer.
		this.containerIdToNameMap = state.containerIdToNameMap;
		this.containsPairedData = state.containsPairedData;
		this.coverageLevels = (IndexedCounts) state.coverageLevels;
		// This undoes the Object-array upcast done in writeReplace, so the result again has
		// IndexedCounts as its element type. Getters and equals then work the same as on an item
		// built from a summary.
		this.coverageLevelsWithGcContents = (IndexedCounts[]) ArrayTools.downCast(state.coverageLevelsWithGcContents, IndexedCounts.class);
		this.coveredReferencePositionCount = state.coveredReferencePositionCount;
		this.deletionLengths = (IndexedCounts) state.deletionLengths;
		this.forwardReadCount = state.forwardReadCount;
		this.fourUnalignedEndsForPairedReadLengths = (IndexedCounts) state.fourUnalignedEndsForPairedReadLengths;
		this.insertionLengths = (IndexedCounts) state.insertionLengths;
		this.isDeNovo = state.isDeNovo;
		this.matchAtReadPositionCounts = (IndexedCounts) state.matchAtReadPositionCounts;
		this.mismatchAtReadPositionCounts = (IndexedCounts) state.mismatchAtReadPositionCounts;
		this.mismatchCounts = (IndexedCounts) state.mismatchCounts;
		this.multiMatchCounts = (IndexedCounts) state.multiMatchCounts;
		this.nonPerfectReadLengths =(IndexedCounts) state. nonPerfectReadLengths;
		this.nonSpecificReadLengths = (IndexedCounts) state.nonSpecificReadLengths;
		this.oneUnalignedEndForAllReadsLengths = (IndexedCounts) state.oneUnalignedEndForAllReadsLengths;
		this.oneUnalignedEndForPairedReadLengths = (IndexedCounts) state.oneUnalignedEndForPairedReadLengths;
		this.oneUnalignedEndForSingleReadLengths = (IndexedCounts) state.oneUnalignedEndForSingleReadLengths;
		this.pairedDistances = (IndexedCounts) state.pairedDistances;
		this.qualitiesForMatches = (IndexedCounts) state.qualitiesForMatches;
		this.qualitiesForMismatches = (IndexedCounts) state.qualitiesForMismatches;
		this.readLengths = (IndexedCounts) state.readLengths;
		this.readsInPairsCount = state.readsInPairsCount;
		this.referenceGcContents = state.referenceGcContents;
		this.referenceLengths = (IndexedCounts) state.referenceLengths;
		this.reverseReadCount = state.reverseReadCount;
		this.threeUnalignedEndsForPairedReadLengths = (IndexedCounts) state.threeUnalignedEndsForPairedReadLengths;
		this.twoUnalignedEndsForAllReadsLengths = (IndexedCounts) state.twoUnalignedEndsForAllReadsLengths;
		this.twoUnalignedEndsForPairedReadLengths = (IndexedCounts) state.twoUnalignedEndsForPairedReadLengths;
		this.twoUnalignedEndsForSingleReadLengths = (IndexedCounts) state.twoUnalignedEndsForSingleReadLengths;
		// These scalar fields are final, so they can be set only here and in the public
		// constructor. That is why restoreState cannot reassign them and throws instead.
		this.unalignedEndPositionsCount = state.unalignedEndPositionsCount;
		this.zeroCoverageRegionLengths = (IndexedCounts) state.zeroCoverageRegionLengths;
	}

	/**
	 * This links the item class to its value class for the replacement mechanism. When a
	 * MultiReadMappingSummaryDataItemValue is read back, it is replaced by a new item built from
	 * it. REPLACER is public and static, so it can be reached without any instance.
	 */
	public final static Replacer<?> REPLACER = new AbstractReplacer<MultiReadMappingSummaryDataItemValue>(MultiReadMappingSummaryDataItemImpl.class, MultiReadMappingSummaryDataItemValue.class) {
		@Override
		public Replaceable getReplacementFor(MultiReadMappingSummaryDataItemValue toReplace) {
			// The private constructor can be called here because this anonymous class is nested
			// inside MultiReadMappingSummaryDataItemImpl. A new item is created on every
			// replacement, and the value object itself is not kept.
			return new MultiReadMappingSummaryDataItemImpl(toReplace);
		}
	};
}
