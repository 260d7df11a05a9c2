/*
 * Holds a fixed snapshot of a multi-reference read-mapping summary for a sample report, combining
 * scalar read and position counts with a set of IndexedCounts histograms. The public constructor
 * reads every scalar from a BaseMultiReferenceReadMappingSummary and rebuilds each histogram by
 * filling a fresh IndexedCounter from the StatisticsFactory and keeping the result of finish();
 * the getters then return those stored values. equals and hashCode cover the same fields, and
 * consensusLengths is the only histogram they allow to be null. Java serialization goes through
 * writeReplace, which copies every field into a MultiReadMappingSummaryDataItemValue, and REPLACER
 * maps such a holder back to an instance through the private constructor. A new field therefore
 * has to be carried through both constructors, equals, hashCode and writeReplace.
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
import java.util.Objects;

/**
 * Summary about read mappings.
 */
public class MultiReadMappingSummaryDataItemImpl
	implements MultiReadMappingSummaryDataItem, Replaceable
{
	/**
	 * All scalar fields are final and are assigned exactly once in each of the two constructors,
	 * so a new final field must be set in both of them or the class will not compile.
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
	 * Starts as an empty LinkedHashMap. The public constructor leaves it empty, and the private
	 * constructor replaces it with the holder's map. getContainerIdToNameMap returns this same
	 * instance, so entries callers put into it become part of equals, hashCode and the serialized
	 * state.
	 */
	private Map<String, String> containerIdToNameMap = new LinkedHashMap<>();

	/**
	 * Histogram fields. Each holds the finished result of an IndexedCounter filled from the
	 * summary getter of the same name. Every one except consensusLengths is dereferenced directly
	 * in equals and hashCode, so each must be non-null.
	 */
	private IndexedCounts mismatchCounts;
	private IndexedCounts coverageLevels;
	/**
	 * One coverage histogram per GC-content index, 0 to 100 inclusive. The 101 here must match
	 * gcContentLevelCount in the constructor: a larger loop bound throws
	 * ArrayIndexOutOfBoundsException, and a smaller one leaves trailing slots null, which the
	 * getter then returns.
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
	 * Stays null when the summary has no consensus lengths. It is the one histogram that equals
	 * and hashCode treat as nullable, through Objects.equals and Objects.hashCode.
	 */
	private IndexedCounts consensusLengths;

	/**
	 * Builds the snapshot in two phases. First it reads the scalar counts and flags from summary,
	 * then it rebuilds every histogram, including the 101 per-GC-index ones and the optional
	 * consensus lengths, through counters from statisticsFactory.
	 */
	public MultiReadMappingSummaryDataItemImpl(final BaseMultiReferenceReadMappingSummary summary, final SampleReportFactory factory, final StatisticsFactory statisticsFactory)
	{
		// Each assignment here reads only from summary, so the order of these lines has no effect
		// on the result.
		this.brokenReadsWithMateMappedToNoneCount = summary.getBrokenReadsWithMateMappedToNoneCount();
		this.brokenReadsWithMateMappedToOtherCount = summary.getBrokenReadsWithMateMappedToOtherCount();
		this.brokenReadsWithMateMappedToSameCount = summary.getBrokenReadsWithMateMappedToSameCount();
		this.coveredReferencePositionCount = summary.getCoveredReferencePositionCount();
		this.forwardReadCount = summary.getForwardReadCount();
		this.containsPairedData = summary.containsPairedData();
		this.readsInPairsCount = summary.getReadsInPairsCount();
		this.referenceGcContents = summary.getReferenceGcContents();
		this.reverseReadCount = summary.getReverseReadCount();
		this.unalignedEndPositionsCount = summary.getUnalignedEndPositionsCount();
		this.isDeNovo = summary.isDeNovo();

		// Each histogram follows the same three steps: create a counter, addAll the summary's
		// counts, then finish() to get the IndexedCounts stored in the field. Using a new counter
		// per field keeps the histograms from being summed into one another.
		final IndexedCounter mismatchCountsCounter = statisticsFactory.createIndexedCounter();
		mismatchCountsCounter.addAll(summary.getMismatchCounts());
		this.mismatchCounts = mismatchCountsCounter.finish();

		final IndexedCounter coverageLevelsCounter = statisticsFactory.createIndexedCounter();
		coverageLevelsCounter.addAll(summary.getCoverageLevels());
		this.coverageLevels = coverageLevelsCounter.finish();

		// Walks GC-content indexes 0 through 100 and asks the summary for each index separately.
		// For example, index 42 reads getCoverageLevelsWithGcContents(42), and its finished counts
		// land in slot 42 of the array.
		int gcContentLevelCount = 101;
		for (int gcContent = 0; gcContent < gcContentLevelCount; gcContent++)
		{
			final IndexedCounter gcContentCounter = statisticsFactory.createIndexedCounter();
			gcContentCounter.addAll(summary.getCoverageLevelsWithGcContents(gcContent));
			this.coverageLevelsWithGcContents[gcContent] = gcContentCounter.finish();
		}

		final IndexedCounter multiMatchCountsCounter = statisticsFactory.createIndexedCounter();
		multiMatchCountsCounter.addAll(summary.getMultiMatchCounts());
		this.multiMatchCounts = multiMatchCountsCounter.finish();

		final IndexedCounter nonPerfectReadLengthsCounter = statisticsFactory.createIndexedCounter();
		nonPerfectReadLengthsCounter.addAll(summary.getNonPerfectReadLengths());
		this.nonPerfectReadLengths = nonPerfectReadLengthsCounter.finish();

		final IndexedCounter nonSpecificReadLengthsCounter = statisticsFactory.createIndexedCounter();
		nonSpecificReadLengthsCounter.addAll(summary.getNonSpecificReadLengths());
		this.nonSpecificReadLengths = nonSpecificReadLengthsCounter.finish();

		final IndexedCounter insertionLengthsCounter = statisticsFactory.createIndexedCounter();
		insertionLengthsCounter.addAll(summary.getInsertionLengths());
		this.insertionLengths = insertionLengthsCounter.finish();

		final IndexedCounter deletionLengthsCounter = statisticsFactory.createIndexedCounter();
		deletionLengthsCounter.addAll(summary.getDeletionLengths());
		this.deletionLengths = deletionLengthsCounter.finish();

		final IndexedCounter pairedDistancesCounter = statisticsFactory.createIndexedCounter();
		pairedDistancesCounter.addAll(summary.getPairedDistances());
		this.pairedDistances = pairedDistancesCounter.finish();

		final IndexedCounter brokenPairWithCorrectOrientationDistancesCounter = statisticsFactory.createIndexedCounter();
		brokenPairWithCorrectOrientationDistancesCounter.addAll(summary.getBrokenPairWithCorrectOrientationDistances());
		this.brokenPairWithCorrectOrientationDistances = brokenPairWithCorrectOrientationDistancesCounter.finish();

		final IndexedCounter brokenPairWithIncorrectOrientationDistancesCounter = statisticsFactory.createIndexedCounter();
		brokenPairWithIncorrectOrientationDistancesCounter.addAll(summary.getBrokenPairWithIncorrectOrientationDistances());
		this.brokenPairWithIncorrectOrientationDistances = brokenPairWithIncorrectOrientationDistancesCounter.finish();

		final IndexedCounter readLengthsCounter = statisticsFactory.createIndexedCounter();
		readLengthsCounter.addAll(summary.getReadLengths());
		this.readLengths = readLengthsCounter.finish();

		final IndexedCounter qualitiesForMatchesCounter = statisticsFactory.createIndexedCounter();
		qualitiesForMatchesCounter.addAll(summary.getQualitiesForMatches());
		this.qualitiesForMatches = qualitiesForMatchesCounter.finish();

		final IndexedCounter qualitiesForMismatchesCounter = statisticsFactory.createIndexedCounter();
		qualitiesForMismatchesCounter.addAll(summary.getQualitiesForMismatches());
		this.qualitiesForMismatches = qualitiesForMismatchesCounter.finish();

		final IndexedCounter matchAtReadPositionCountsCounter = statisticsFactory.createIndexedCounter();
		matchAtReadPositionCountsCounter.addAll(summary.getMatchAtReadPositionCounts());
		this.matchAtReadPositionCounts = matchAtReadPositionCountsCounter.finish();

		final IndexedCounter mismatchAtReadPositionCountsCounter = statisticsFactory.createIndexedCounter();
		mismatchAtReadPositionCountsCounter.addAll(summary.getMismatchAtReadPositionCounts());
		this.mismatchAtReadPositionCounts = mismatchAtReadPositionCountsCounter.finish();

		final IndexedCounter oneUnalignedEndForAllReadsLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForAllReadsLengthsCounter.addAll(summary.getOneUnalignedEndForAllReadsLengths());
		this.oneUnalignedEndForAllReadsLengths = oneUnalignedEndForAllReadsLengthsCounter.finish();

		final IndexedCounter twoUnalignedEndsForAllReadsLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForAllReadsLengthsCounter.addAll(summary.getTwoUnalignedEndsForAllReadsLengths());
		this.twoUnalignedEndsForAllReadsLengths = twoUnalignedEndsForAllReadsLengthsCounter.finish();

		final IndexedCounter oneUnalignedEndForSingleReadLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForSingleReadLengthsCounter.addAll(summary.getOneUnalignedEndForSingleReadLengths());
		this.oneUnalignedEndForSingleReadLengths = oneUnalignedEndForSingleReadLengthsCounter.finish();

		final IndexedCounter twoUnalignedEndsForSingleReadLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForSingleReadLengthsCounter.addAll(summary.getTwoUnalignedEndsForSingleReadLengths());
		this.twoUnalignedEndsForSingleReadLengths = twoUnalignedEndsForSingleReadLengthsCounter.finish();

		final IndexedCounter oneUnalignedEndForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		oneUnalignedEndForPairedReadLengthsCounter.addAll(summary.getOneUnalignedEndForPairedReadLengths());
		this.oneUnalignedEndForPairedReadLengths = oneUnalignedEndForPairedReadLengthsCounter.finish();

		final IndexedCounter twoUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		twoUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getTwoUnalignedEndsForPairedReadLengths());
		this.twoUnalignedEndsForPairedReadLengths = twoUnalignedEndsForPairedReadLengthsCounter.finish();

		final IndexedCounter threeUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		threeUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getThreeUnalignedEndsForPairedReadLengths());
		this.threeUnalignedEndsForPairedReadLengths = threeUnalignedEndsForPairedReadLengthsCounter.finish();

		final IndexedCounter fourUnalignedEndsForPairedReadLengthsCounter = statisticsFactory.createIndexedCounter();
		fourUnalignedEndsForPairedReadLengthsCounter.addAll(summary.getFourUnalignedEndsForPairedReadLengths());
		this.fourUnalignedEndsForPairedReadLengths = fourUnalignedEndsForPairedReadLengthsCounter.finish();

		final IndexedCounter referenceLengthsCounter = statisticsFactory.createIndexedCounter();
		referenceLengthsCounter.addAll(summary.getReferenceLengths());
		this.referenceLengths = referenceLengthsCounter.finish();

		final IndexedCounter zeroCoverageRegionLengthsCounter = statisticsFactory.createIndexedCounter();
		zeroCoverageRegionLengthsCounter.addAll(summary.getZeroCoverageRegionLengths());
		this.zeroCoverageRegionLengths = zeroCoverageRegionLengthsCounter.finish();

		// The consensus histogram is optional. When the summary returns null, no counter is
		// created and the field keeps its default of null, which getConsensusLengths passes on.
		// The summary getter is called twice: once for the test and once for addAll.
		if (summary.getConsensusLengths() != null)
		{
			final IndexedCounter consensusLengthsCounter = statisticsFactory.createIndexedCounter();
			consensusLengthsCounter.addAll(summary.getConsensusLengths());
			this.consensusLengths = consensusLengthsCounter.finish();
		}
	}

	// region Getters

	public boolean isDeNovo()
	{
		return isDeNovo;
	}

	/**
	 * Like the other getters in this region, returns the stored value or object itself. The
	 * IndexedCounts returned are the same instances that equals, hashCode and writeReplace use.
	 */
	public boolean containsPairedData()
	{
		return containsPairedData;
	}

	public long getCoveredReferencePositionCount()
	{
		return coveredReferencePositionCount;
	}

	public long getReferenceGcContents()
	{
		return referenceGcContents;
	}

	public long getForwardReadCount()
	{
		return forwardReadCount;
	}

	public long getReverseReadCount()
	{
		return reverseReadCount;
	}

	public long getReadsInPairsCount()
	{
		return readsInPairsCount;
	}

	public long getBrokenReadsWithMateMappedToSameCount()
	{
		return brokenReadsWithMateMappedToSameCount;
	}

	public long getBrokenReadsWithMateMappedToOtherCount()
	{
		return brokenReadsWithMateMappedToOtherCount;
	}

	public long getBrokenReadsWithMateMappedToNoneCount()
	{
		return brokenReadsWithMateMappedToNoneCount;
	}

	public IndexedCounts getReadLengths()
	{
		return readLengths;
	}

	public IndexedCounts getNonSpecificReadLengths()
	{
		return nonSpecificReadLengths;
	}

	public IndexedCounts getNonPerfectReadLengths()
	{
		return nonPerfectReadLengths;
	}

	public IndexedCounts getZeroCoverageRegionLengths()
	{
		return zeroCoverageRegionLengths;
	}

	public IndexedCounts getCoverageLevels()
	{
		return coverageLevels;
	}

	public IndexedCounts getMultiMatchCounts()
	{
		return multiMatchCounts;
	}

	public IndexedCounts getMismatchCounts()
	{
		return mismatchCounts;
	}

	public IndexedCounts getPairedDistances()
	{
		return pairedDistances;
	}

	public IndexedCounts getBrokenPairWithCorrectOrientationDistances()
	{
		return brokenPairWithCorrectOrientationDistances;
	}

	public IndexedCounts getBrokenPairWithIncorrectOrientationDistances()
	{
		return brokenPairWithIncorrectOrientationDistances;
	}

	public IndexedCounts getInsertionLengths()
	{
		return insertionLengths;
	}

	public IndexedCounts getDeletionLengths()
	{
		return deletionLengths;
	}

	/**
	 * Returns the histogram for one GC-content index. For an array built by the public
	 * constructor, valid indexes are 0 to 100, and any index outside the array throws
	 * ArrayIndexOutOfBoundsException instead of returning null.
	 */
	public IndexedCounts getCoverageLevelsWithGcContents(final int index)
	{
		return coverageLevelsWithGcContents[index];
	}

	public IndexedCounts getQualitiesForMatches()
	{
		return qualitiesForMatches;
	}

	public IndexedCounts getQualitiesForMismatches()
	{
		return qualitiesForMismatches;
	}

	public IndexedCounts getMatchAtReadPositionCounts()
	{
		return matchAtReadPositionCounts;
	}

	public IndexedCounts getMismatchAtReadPositionCounts()
	{
		return mismatchAtReadPositionCounts;
	}

	public IndexedCounts getOneUnalignedEndForAllReadsLengths()
	{
		return oneUnalignedEndForAllReadsLengths;
	}

	public IndexedCounts getTwoUnalignedEndsForAllReadsLengths()
	{
		return twoUnalignedEndsForAllReadsLengths;
	}

	public IndexedCounts getOneUnalignedEndForSingleReadLengths()
	{
		return oneUnalignedEndForSingleReadLengths;
	}

	public IndexedCounts getTwoUnalignedEndsForSingleReadLengths()
	{
		return twoUnalignedEndsForSingleReadLengths;
	}

	public IndexedCounts getOneUnalignedEndForPairedReadLengths()
	{
		return oneUnalignedEndForPairedReadLengths;
	}

	public IndexedCounts getTwoUnalignedEndsForPairedReadLengths()
	{
		return twoUnalignedEndsForPairedReadLengths;
	}

	public IndexedCounts getThreeUnalignedEndsForPairedReadLengths()
	{
		return threeUnalignedEndsForPairedReadLengths;
	}

	public IndexedCounts getFourUnalignedEndsForPairedReadLengths()
	{
		return fourUnalignedEndsForPairedReadLengths;
	}


	public long getUnalignedEndPositionsCount()
	{
		return unalignedEndPositionsCount;
	}

	// endregion

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj)
	{
		// The identity test returns early, so comparing an item with itself skips the
		// field-by-field comparison below.
		if (obj == this)
		{
			return true;
		}

		// instanceof also accepts subclasses of this class, and it is false for null, so a null
		// argument yields false here.
		if (obj == null || !(obj instanceof MultiReadMappingSummaryDataItemImpl))
		{
			return false;
		}

		MultiReadMappingSummaryDataItemImpl other = (MultiReadMappingSummaryDataItemImpl) obj;
		// Compares primitives with == and histograms with equals called on other's field, so every
		// histogram except consensusLengths must be non-null in both items. The map is compared
		// with Map.equals, which looks at entries and ignores LinkedHashMap insertion order. The
		// GC array is compared with Arrays.equals, which checks the lengths and then each slot
		// with equals, counting two null slots as equal.
		return other.containsPairedData == this.containsPairedData //
				&& other.isDeNovo == this.isDeNovo //
				&& other.brokenPairWithCorrectOrientationDistances.equals(this.brokenPairWithCorrectOrientationDistances) //
				&& other.brokenPairWithIncorrectOrientationDistances.equals(this.brokenPairWithIncorrectOrientationDistances) //
				&& other.brokenReadsWithMateMappedToNoneCount == this.brokenReadsWithMateMappedToNoneCount //
				&& other.brokenReadsWithMateMappedToOtherCount == this.brokenReadsWithMateMappedToOtherCount //
				&& other.brokenReadsWithMateMappedToSameCount == this.brokenReadsWithMateMappedToSameCount //
				&& Objects.equals(other.consensusLengths, this.consensusLengths) //
				&& other.containerIdToNameMap.equals(this.containerIdToNameMap) //
				&& other.coverageLevels.equals(this.coverageLevels) //
				&& Arrays.equals(other.coverageLevelsWithGcContents, this.coverageLevelsWithGcContents) //
				&& other.coveredReferencePositionCount == this.coveredReferencePositionCount //
				&& other.deletionLengths.equals(this.deletionLengths) //
				&& other.forwardReadCount == this.forwardReadCount //
				&& other.fourUnalignedEndsForPairedReadLengths.equals(this.fourUnalignedEndsForPairedReadLengths) //
				&& other.insertionLengths.equals(this.insertionLengths) //
				&& other.matchAtReadPositionCounts.equals(this.matchAtReadPositionCounts) //
				&& other.mismatchAtReadPositionCounts.equals(this.mismatchAtReadPositionCounts) //
				&& other.mismatchCounts.equals(this.mismatchCounts) //
				&& other.multiMatchCounts.equals(this.multiMatchCounts) //
				&& other.nonPerfectReadLengths.equals(this.nonPerfectReadLengths) //
				&& other.nonSpecificReadLengths.equals(this.nonSpecificReadLengths) //
				&& other.oneUnalignedEndForAllReadsLengths.equals(this.oneUnalignedEndForAllReadsLengths) //
				&& other.oneUnalignedEndForPairedReadLengths.equals(this.oneUnalignedEndForPairedReadLengths) //
				&& other.oneUnalignedEndForSingleReadLengths.equals(this.oneUnalignedEndForSingleReadLengths) //
				&& other.pairedDistances.equals(this.pairedDistances) //
				&& other.qualitiesForMatches.equals(this.qualitiesForMatches) //
				&& other.qualitiesForMismatches.equals(this.qualitiesForMismatches) //
				&& other.readLengths.equals(this.readLengths) //
				&& other.readsInPairsCount == this.readsInPairsCount //
				&& other.referenceGcContents == this.referenceGcContents //
				&& other.referenceLengths.equals(this.referenceLengths) //
				&& other.reverseReadCount == this.reverseReadCount //
				&& other.threeUnalignedEndsForPairedReadLengths.equals(this.threeUnalignedEndsForPairedReadLengths) //
				&& other.twoUnalignedEndsForAllReadsLengths.equals(this.twoUnalignedEndsForAllReadsLengths) //
				&& other.twoUnalignedEndsForPairedReadLengths.equals(this.twoUnalignedEndsForPairedReadLengths) //
				&& other.twoUnalignedEndsForSingleReadLengths.equals(this.twoUnalignedEndsForSingleReadLengths) //
				&& other.unalignedEndPositionsCount == this.unalignedEndPositionsCount //
				&& other.zeroCoverageRegionLengths.equals(this.zeroCoverageRegionLengths); //
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Uses the usual 31-multiplier accumulation over exactly the fields equals compares, so
		// equal items always get equal hash codes. Reordering these lines changes the numbers
		// produced but not that contract.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.brokenPairWithCorrectOrientationDistances.hashCode();
		result = prime * result + this.brokenPairWithIncorrectOrientationDistances.hashCode();
		// Each long is folded to an int as Long.hashCode does: the high 32 bits are XORed into the
		// low 32, and the cast keeps the low half. For example, 0x0000000100000005 XOR 1 gives
		// 0x0000000100000004, and the cast yields 4.
		result = prime * result + (int) (this.brokenReadsWithMateMappedToNoneCount ^ (this.brokenReadsWithMateMappedToNoneCount >>> 32));
		result = prime * result + (int) (this.brokenReadsWithMateMappedToOtherCount ^ (this.brokenReadsWithMateMappedToOtherCount >>> 32));
		result = prime * result + (int) (this.brokenReadsWithMateMappedToSameCount ^ (this.brokenReadsWithMateMappedToSameCount >>> 32));
		// Objects.hashCode gives 0 for a null consensusLengths, which agrees with the
		// Objects.equals test in equals.
		result = prime * result + Objects.hashCode(this.consensusLengths);
		// The map is mutable and part of the hash, so changing its entries after the item is
		// stored in a hash-based collection leaves the item under a stale hash code.
		result = prime * result + containerIdToNameMap.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false, so the two flags
		// add distinct terms.
		result = prime * result + (this.containsPairedData ? 1231 : 1237);
		result = prime * result + this.coverageLevels.hashCode();
		// Arrays.hashCode combines the slot hashes in order with the same multiplier and counts a
		// null slot as 0, matching how Arrays.equals treats null slots above.
		result = prime * result + Arrays.hashCode(this.coverageLevelsWithGcContents);
		result = prime * result + (int) (this.coveredReferencePositionCount ^ (this.coveredReferencePositionCount >>> 32));
		result = prime * result + this.deletionLengths.hashCode();
		result = prime * result + (int) (this.forwardReadCount ^ (this.forwardReadCount >>> 32));
		result = prime * result + this.fourUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + this.insertionLengths.hashCode();
		result = prime * result + (this.isDeNovo ? 1231 : 1237);
		result = prime * result + this.matchAtReadPositionCounts.hashCode();
		result = prime * result + this.mismatchAtReadPositionCounts.hashCode();
		result = prime * result + this.mismatchCounts.hashCode();
		result = prime * result + this.multiMatchCounts.hashCode();
		result = prime * result + this.nonPerfectReadLengths.hashCode();
		result = prime * result + this.nonSpecificReadLengths.hashCode();
		result = prime * result + this.oneUnalignedEndForAllReadsLengths.hashCode();
		result = prime * result + this.oneUnalignedEndForPairedReadLengths.hashCode();
		result = prime * result + this.oneUnalignedEndForSingleReadLengths.hashCode();
		result = prime * result + this.pairedDistances.hashCode();
		result = prime * result + this.qualitiesForMatches.hashCode();
		result = prime * result + this.qualitiesForMismatches.hashCode();
		result = prime * result + this.readLengths.hashCode();
		result = prime * result + (int) (this.readsInPairsCount ^ (this.readsInPairsCount >>> 32));
		result = prime * result + (int) (this.referenceGcContents ^ (this.referenceGcContents >>> 32));
		result = prime * result + this.referenceLengths.hashCode();
		result = prime * result + (int) (this.reverseReadCount ^ (this.reverseReadCount >>> 32));
		result = prime * result + this.threeUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + this.twoUnalignedEndsForAllReadsLengths.hashCode();
		result = prime * result + this.twoUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + this.twoUnalignedEndsForSingleReadLengths.hashCode();
		result = prime * result + (int) (this.unalignedEndPositionsCount ^ (this.unalignedEndPositionsCount >>> 32));
		result = prime * result + this.zeroCoverageRegionLengths.hashCode();
		return result;
	}



	/**
	 * Returns the live map, not a copy. Callers that modify it change this item's equality, its
	 * hash code, and what writeReplace hands to serialization.
	 */
	public Map<String, String> getContainerIdToNameMap()
	{
		return containerIdToNameMap;
	}

	public IndexedCounts getReferenceLengths()
	{
		return referenceLengths;
	}

	/**
	 * Returns null when the source summary had no consensus lengths, and likewise after restoring
	 * from a holder whose consensusLengths was null.
	 */
	public IndexedCounts getConsensusLengths()
	{
		return consensusLengths;
	}

	// region IO

	/**
	 * Serializes this item through a {@link MultiReadMappingSummaryDataItemValue} state holder.
	 */
	public Object writeReplace() throws ObjectStreamException
	{
		// Java serialization calls writeReplace and writes the returned holder in place of this
		// object, so these fields reach the stream only by being copied here. Any field left out
		// would come back from the private constructor as the holder's default value.
		MultiReadMappingSummaryDataItemValue value = new MultiReadMappingSummaryDataItemValue();

		value.brokenPairWithCorrectOrientationDistances = brokenPairWithCorrectOrientationDistances;
		value.brokenPairWithIncorrectOrientationDistances = brokenPairWithIncorrectOrientationDistances;
		value.brokenReadsWithMateMappedToNoneCount = brokenReadsWithMateMappedToNoneCount;
		value.brokenReadsWithMateMappedToOtherCount = brokenReadsWithMateMappedToOtherCount;
		value.brokenReadsWithMateMappedToSameCount = brokenReadsWithMateMappedToSameCount;
		value.consensusLengths = consensusLengths;
		// Hands the map reference itself to the holder, so this item and the holder share one map
		// object.
		value.containerIdToNameMap = containerIdToNameMap;
		value.containsPairedData = containsPairedData;
		value.coverageLevels = coverageLevels;
		// The GC-content array is converted by ArrayTools.upCast using Object.class before being
		// stored. The private constructor reverses this with ArrayTools.downCast and
		// IndexedCounts.class, so the two calls must be changed together.
		value.coverageLevelsWithGcContents = ArrayTools.upCast(coverageLevelsWithGcContents, Object.class);
		value.coveredReferencePositionCount = coveredReferencePositionCount;
		value.deletionLengths = deletionLengths;
		value.forwardReadCount = forwardReadCount;
		value.fourUnalignedEndsForPairedReadLengths = fourUnalignedEndsForPairedReadLengths;
		value.insertionLengths = insertionLengths;
		value.isDeNovo = isDeNovo;
		value.matchAtReadPositionCounts = matchAtReadPositionCounts;
		value.mismatchAtReadPositionCounts = mismatchAtReadPositionCounts;
		value.mismatchCounts = mismatchCounts;
		value.multiMatchCounts = multiMatchCounts;
		value.nonPerfectReadLengths = nonPerfectReadLengths;
		value.nonSpecificReadLengths = nonSpecificReadLengths;
		value.oneUnalignedEndForAllReadsLengths = oneUnalignedEndForAllReadsLengths;
		value.oneUnalignedEndForPairedReadLengths = oneUnalignedEndForPairedReadLengths;
		value.oneUnalignedEndForSingleReadLengths = oneUnalignedEndForSingleReadLengths;
		value.pairedDistances = pairedDistances;
		value.qualitiesForMatches = qualitiesForMatches;
		value.qualitiesForMismatches = qualitiesForMismatches;
		value.readLengths = readLengths;
		value.readsInPairsCount = readsInPairsCount;
		value.referenceGcContents = referenceGcContents;
		value.referenceLengths = referenceLengths;
		value.reverseReadCount = reverseReadCount;
		value.threeUnalignedEndsForPairedReadLengths = threeUnalignedEndsForPairedReadLengths;
		value.twoUnalignedEndsForAllReadsLengths = twoUnalignedEndsForAllReadsLengths;
		value.twoUnalignedEndsForPairedReadLengths = twoUnalignedEndsForPairedReadLengths;
		value.twoUnalignedEndsForSingleReadLengths = twoUnalignedEndsForSingleReadLengths;
		value.unalignedEndPositionsCount = unalignedEndPositionsCount;
		value.zeroCoverageRegionLengths = zeroCoverageRegionLengths;

		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.data.Replaceable#restoreState(java.lang.Object)
	 */
	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		// Calling this throws UnsupportedOperationException. Rebuilding from a
		// MultiReadMappingSummaryDataItemValue goes through REPLACER and the private constructor
		// instead; that route is what lets the scalar fields stay final, since an existing
		// instance could not reassign them.
		throw new UnsupportedOperationException();
	}

	/**
	 * Pairs this class with its holder type through AbstractReplacer. Given a holder,
	 * getReplacementFor returns a new item built by the private constructor, which is the reverse
	 * of writeReplace.
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<MultiReadMappingSummaryDataItemValue>(MultiReadMappingSummaryDataItemImpl.class, MultiReadMappingSummaryDataItemValue.class)
	{
		@Override
		public Replaceable getReplacementFor(MultiReadMappingSummaryDataItemValue from)
		{
			return new MultiReadMappingSummaryDataItemImpl(from);
		}
	};

	/**
	 * Rebuilds an item from a holder, assigning every final field once. Each IndexedCounts cast
	 * throws ClassCastException if the holder field holds another type. A histogram that arrives
	 * as null is acceptable to equals and hashCode only for consensusLengths.
	 */
	private MultiReadMappingSummaryDataItemImpl(MultiReadMappingSummaryDataItemValue value)
	{
		brokenPairWithCorrectOrientationDistances = (IndexedCounts) value.brokenPairWithCorrectOrientationDistances;
		brokenPairWithIncorrectOrientationDistances = (IndexedCounts) value.brokenPairWithIncorrectOrientationDistances;
		brokenReadsWithMateMappedToNoneCount = value.brokenReadsWithMateMappedToNoneCount;
		brokenReadsWithMateMappedToOtherCount = value.brokenReadsWithMateMappedToOtherCount;
		brokenReadsWithMateMappedToSameCount = value.brokenReadsWithMateMappedToSameCount;
		consensusLengths = (IndexedCounts) value.consensusLengths;
		// Field initializers run before this body, so the empty LinkedHashMap created for the
		// field is replaced here by the holder's map, and the restored item shares that map
		// object.
		containerIdToNameMap = value.containerIdToNameMap;
		containsPairedData = value.containsPairedData;
		coverageLevels = (IndexedCounts) value.coverageLevels;
		// The 101-slot array from the field initializer is likewise created first and then
		// replaced. The stored array is the one returned by ArrayTools.downCast, cast to
		// IndexedCounts[].
		coverageLevelsWithGcContents = (IndexedCounts[]) ArrayTools.downCast(value.coverageLevelsWithGcContents, IndexedCounts.class);
		coveredReferencePositionCount = value.coveredReferencePositionCount;
		deletionLengths = (IndexedCounts) value.deletionLengths;
		forwardReadCount = value.forwardReadCount;
		fourUnalignedEndsForPairedReadLengths = (IndexedCounts) value.fourUnalignedEndsForPairedReadLengths;
		insertionLengths = (IndexedCounts) value.insertionLengths;
		isDeNovo = value.isDeNovo;
		matchAtReadPositionCounts = (IndexedCounts) value.matchAtReadPositionCounts;
		mismatchAtReadPositionCounts = (IndexedCounts) value.mismatchAtReadPositionCounts;
		mismatchCounts = (IndexedCounts) value.mismatchCounts;
		multiMatchCounts = (IndexedCounts) value.multiMatchCounts;
		nonPerfectReadLengths = (IndexedCounts) value.nonPerfectReadLengths;
		nonSpecificReadLengths = (IndexedCounts) value.nonSpecificReadLengths;
		oneUnalignedEndForAllReadsLengths = (IndexedCounts) value.oneUnalignedEndForAllReadsLengths;
		oneUnalignedEndForPairedReadLengths = (IndexedCounts) value.oneUnalignedEndForPairedReadLengths;
		oneUnalignedEndForSingleReadLengths = (IndexedCounts) value.oneUnalignedEndForSingleReadLengths;
		pairedDistances = (IndexedCounts) value.pairedDistances;
		qualitiesForMatches = (IndexedCounts) value.qualitiesForMatches;
		qualitiesForMismatches = (IndexedCounts) value.qualitiesForMismatches;
		readLengths = (IndexedCounts) value.readLengths;
		readsInPairsCount = value.readsInPairsCount;
		referenceGcContents = value.referenceGcContents;
		referenceLengths = (IndexedCounts) value.referenceLengths;
		reverseReadCount = value.reverseReadCount;
		threeUnalignedEndsForPairedReadLengths = (IndexedCounts) value.threeUnalignedEndsForPairedReadLengths;
		twoUnalignedEndsForAllReadsLengths = (IndexedCounts) value.twoUnalignedEndsForAllReadsLengths;
		twoUnalignedEndsForPairedReadLengths = (IndexedCounts) value.twoUnalignedEndsForPairedReadLengths;
		twoUnalignedEndsForSingleReadLengths = (IndexedCounts) value.twoUnalignedEndsForSingleReadLengths;
		unalignedEndPositionsCount = value.unalignedEndPositionsCount;
		zeroCoverageRegionLengths = (IndexedCounts) value.zeroCoverageRegionLengths;
	}

	// endregion
}
