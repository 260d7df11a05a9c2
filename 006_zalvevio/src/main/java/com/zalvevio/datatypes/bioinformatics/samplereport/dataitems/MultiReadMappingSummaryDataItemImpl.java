/*
 * Captures a read-mapping summary as a self-contained report item. Scalar counts and flags are
 * copied from a BaseMultiReferenceReadMappingSummary, and each histogram is rebuilt through a
 * fresh IndexedCounter from the given StatisticsFactory. Getters hand back the stored values, and
 * equals and hashCode cover every field, including the 101 per-GC-slot coverage histograms and the
 * container-id map. For storage, writeReplace packs all fields into a
 * MultiReadMappingSummaryDataItemValue. The static REPLACER turns such a value back into a new
 * instance through the private constructor, which casts each field back to IndexedCounts;
 * restoreState refuses in-place restoration.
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
 * No method here reassigns a field after construction; the only way to change an item later is
 * through the map returned by getContainerIdToNameMap.
 */
public class MultiReadMappingSummaryDataItemImpl implements MultiReadMappingSummaryDataItem, Replaceable
{
	/**
	 * Scalar totals and flags are copied once, from the summary or from a stored value, and are
	 * never recomputed.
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
	 * Starts as an empty LinkedHashMap, which keeps insertion order. The summary constructor never
	 * fills it, so any entries must arrive through the map returned by getContainerIdToNameMap.
	 * The value-based constructor replaces it with the stored map.
	 */
	private Map<String,String> containerIdToNameMap = new LinkedHashMap<>();

	/**
	 * The summary constructor assigns each histogram below from its own finished IndexedCounter;
	 * consensusLengths is the only one it may leave null.
	 */
	private IndexedCounts mismatchCounts;
	private IndexedCounts coverageLevels;
	/**
	 * One histogram per slot, indices 0 through 100. The length also bounds the constructor loop,
	 * so changing it changes how many histograms are requested from the summary.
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
	 * Left null when the summary has no consensus lengths, which is why equals and hashCode reach
	 * this field through Objects helpers instead of calling its methods.
	 */
	private IndexedCounts consensusLengths;
	
	/**
	 * Copies the scalar fields first, then builds each histogram: a new counter is made, filled
	 * with addAll from the matching summary getter, and finished into IndexedCounts. summary and
	 * sf are dereferenced unconditionally, so both must be non-null.
	 */
	public MultiReadMappingSummaryDataItemImpl(BaseMultiReferenceReadMappingSummary summary,
																		 SampleReportFactory srf, StatisticsFactory sf)
	{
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

		// This create, addAll, finish pattern repeats for every histogram. The variable gets a new
		// counter each time instead of adding into the one already finished, so no counts from one
		// histogram reach another.
		IndexedCounter counter = sf.createIndexedCounter();
		counter.addAll(summary.getMismatchCounts());
		this.mismatchCounts = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getCoverageLevels());
		coverageLevels = counter.finish();

		// Requests one histogram per GC slot. With the array length of 101, i runs from 0 to 100,
		// so the summary must answer getCoverageLevelsWithGcContents for each of those 101 values.
		int n = coverageLevelsWithGcContents.length;
		for(int i = 0; i < n; ++i)
		{
			counter = sf.createIndexedCounter();
			counter.addAll(summary.getCoverageLevelsWithGcContents(i));
			coverageLevelsWithGcContents[i] = counter.finish();
		}

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getMultiMatchCounts());
		multiMatchCounts = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getNonPerfectReadLengths());
		nonPerfectReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getNonSpecificReadLengths());
		nonSpecificReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getInsertionLengths());
		insertionLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getDeletionLengths());
		deletionLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getPairedDistances());
		pairedDistances = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getBrokenPairWithCorrectOrientationDistances());
		brokenPairWithCorrectOrientationDistances = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getBrokenPairWithIncorrectOrientationDistances());
		brokenPairWithIncorrectOrientationDistances = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getReadLengths());
		readLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getQualitiesForMatches());
		qualitiesForMatches = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getQualitiesForMismatches());
		qualitiesForMismatches = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getMatchAtReadPositionCounts());
		matchAtReadPositionCounts = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getMismatchAtReadPositionCounts());
		mismatchAtReadPositionCounts = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getOneUnalignedEndForAllReadsLengths());
		oneUnalignedEndForAllReadsLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getTwoUnalignedEndsForAllReadsLengths());
		twoUnalignedEndsForAllReadsLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getOneUnalignedEndForSingleReadLengths());
		oneUnalignedEndForSingleReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getTwoUnalignedEndsForSingleReadLengths());
		twoUnalignedEndsForSingleReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getOneUnalignedEndForPairedReadLengths());
		oneUnalignedEndForPairedReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getTwoUnalignedEndsForPairedReadLengths());
		twoUnalignedEndsForPairedReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getThreeUnalignedEndsForPairedReadLengths());
		threeUnalignedEndsForPairedReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getFourUnalignedEndsForPairedReadLengths());
		fourUnalignedEndsForPairedReadLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getReferenceLengths());
		referenceLengths = counter.finish();

		counter = sf.createIndexedCounter();
		counter.addAll(summary.getZeroCoverageRegionLengths());
		zeroCoverageRegionLengths = counter.finish();

		// The only histogram the summary may omit. When getConsensusLengths returns null, no
		// counter is made, the field stays null, and this item's getConsensusLengths returns null
		// too.
		if (summary.getConsensusLengths() != null)
		{
			counter = sf.createIndexedCounter();
			counter.addAll(summary.getConsensusLengths());
			consensusLengths = counter.finish();
		}
	}

	@Override
	public boolean isDeNovo()
	{
		return isDeNovo;
	}

	@Override
	public boolean containsPairedData()
	{
		return containsPairedData;
	}

	@Override
	public long getCoveredReferencePositionCount()
	{
		return coveredReferencePositionCount;
	}

	@Override
	public long getReferenceGcContents()
	{
		return referenceGcContents;
	}

	@Override
	public long getForwardReadCount()
	{
		return forwardReadCount;
	}

	@Override
	public long getReverseReadCount()
	{
		return reverseReadCount;
	}

	@Override
	public long getReadsInPairsCount()
	{
		return readsInPairsCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToSameCount()
	{
		return brokenReadsWithMateMappedToSameCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToOtherCount()
	{
		return brokenReadsWithMateMappedToOtherCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToNoneCount()
	{
		return brokenReadsWithMateMappedToNoneCount;
	}

	@Override
	public IndexedCounts getReadLengths()
	{
		return readLengths;
	}

	@Override
	public IndexedCounts getNonSpecificReadLengths()
	{
		return nonSpecificReadLengths;
	}

	@Override
	public IndexedCounts getNonPerfectReadLengths()
	{
		return nonPerfectReadLengths;
	}

	@Override
	public IndexedCounts getZeroCoverageRegionLengths()
	{
		return zeroCoverageRegionLengths;
	}

	@Override
	public IndexedCounts getCoverageLevels()
	{
		return coverageLevels;
	}

	@Override
	public IndexedCounts getMultiMatchCounts()
	{
		return multiMatchCounts;
	}

	@Override
	public IndexedCounts getMismatchCounts()
	{
		return mismatchCounts;
	}

	@Override
	public IndexedCounts getPairedDistances()
	{
		return pairedDistances;
	}

	@Override
	public IndexedCounts getBrokenPairWithCorrectOrientationDistances()
	{
		return brokenPairWithCorrectOrientationDistances;
	}

	@Override
	public IndexedCounts getBrokenPairWithIncorrectOrientationDistances()
	{
		return brokenPairWithIncorrectOrientationDistances;
	}

	@Override
	public IndexedCounts getInsertionLengths()
	{
		return insertionLengths;
	}

	@Override
	public IndexedCounts getDeletionLengths()
	{
		return deletionLengths;
	}

	/**
	 * The argument is used unchanged as the array index. With the 101-slot array from the summary
	 * constructor, percent 37 returns the histogram built from
	 * summary.getCoverageLevelsWithGcContents(37), while 101 or a negative value throws
	 * ArrayIndexOutOfBoundsException rather than returning null.
	 */
	@Override
	public IndexedCounts getCoverageLevelsWithGcContents(int percent)
	{
		return coverageLevelsWithGcContents[percent];
	}

	@Override
	public IndexedCounts getQualitiesForMatches()
	{
		return qualitiesForMatches;
	}

	@Override
	public IndexedCounts getQualitiesForMismatches()
	{
		return qualitiesForMismatches;
	}

	@Override
	public IndexedCounts getMatchAtReadPositionCounts()
	{
		return matchAtReadPositionCounts;
	}

	@Override
	public IndexedCounts getMismatchAtReadPositionCounts()
	{
		return mismatchAtReadPositionCounts;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForAllReadsLengths()
	{
		return oneUnalignedEndForAllReadsLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForAllReadsLengths()
	{
		return twoUnalignedEndsForAllReadsLengths;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForSingleReadLengths()
	{
		return oneUnalignedEndForSingleReadLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForSingleReadLengths()
	{
		return twoUnalignedEndsForSingleReadLengths;
	}

	@Override
	public IndexedCounts getOneUnalignedEndForPairedReadLengths()
	{
		return oneUnalignedEndForPairedReadLengths;
	}

	@Override
	public IndexedCounts getTwoUnalignedEndsForPairedReadLengths()
	{
		return twoUnalignedEndsForPairedReadLengths;
	}

	@Override
	public IndexedCounts getThreeUnalignedEndsForPairedReadLengths()
	{
		return threeUnalignedEndsForPairedReadLengths;
	}

	@Override
	public IndexedCounts getFourUnalignedEndsForPairedReadLengths()
	{
		return fourUnalignedEndsForPairedReadLengths;
	}

	@Override
	public long getUnalignedEndPositionsCount()
	{
		return unalignedEndPositionsCount;
	}

	/**
	 * Compares every field: primitives by value, histograms by their own equals. The && chain
	 * stops at the first difference. Every histogram except consensusLengths is dereferenced on
	 * the other object directly, so equality relies on those fields being non-null.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		// Checks the type before the cast below, so a foreign object returns false instead of
		// throwing ClassCastException.
		if (!(other instanceof MultiReadMappingSummaryDataItemImpl))
		{
			return false;
		}
		final MultiReadMappingSummaryDataItemImpl o = (MultiReadMappingSummaryDataItemImpl) other;
		// Arrays.equals compares the GC-slot histograms pair by pair in index order, so the items
		// match there only if every slot matches. Objects.equals lets two null consensusLengths
		// compare equal.
		return o.containsPairedData == this.containsPairedData && o.isDeNovo == this.isDeNovo
		       && o.brokenPairWithCorrectOrientationDistances.equals(this.brokenPairWithCorrectOrientationDistances)
		       && o.brokenPairWithIncorrectOrientationDistances.equals(this.brokenPairWithIncorrectOrientationDistances)
		       && o.brokenReadsWithMateMappedToNoneCount == this.brokenReadsWithMateMappedToNoneCount
		       && o.brokenReadsWithMateMappedToOtherCount == this.brokenReadsWithMateMappedToOtherCount
		       && o.brokenReadsWithMateMappedToSameCount == this.brokenReadsWithMateMappedToSameCount
		       && Objects.equals(o.consensusLengths, this.consensusLengths) && o.containerIdToNameMap.equals(this.containerIdToNameMap)
		       && o.coverageLevels.equals(this.coverageLevels)
		       && Arrays.equals(o.coverageLevelsWithGcContents, this.coverageLevelsWithGcContents)
		       && o.coveredReferencePositionCount == this.coveredReferencePositionCount && o.deletionLengths.equals(this.deletionLengths)
		       && o.forwardReadCount == this.forwardReadCount
		       && o.fourUnalignedEndsForPairedReadLengths.equals(this.fourUnalignedEndsForPairedReadLengths)
		       && o.insertionLengths.equals(this.insertionLengths)
		       && o.matchAtReadPositionCounts.equals(this.matchAtReadPositionCounts)
		       && o.mismatchAtReadPositionCounts.equals(this.mismatchAtReadPositionCounts)
		       && o.mismatchCounts.equals(this.mismatchCounts) && o.multiMatchCounts.equals(this.multiMatchCounts)
		       && o.nonPerfectReadLengths.equals(this.nonPerfectReadLengths)
		       && o.nonSpecificReadLengths.equals(this.nonSpecificReadLengths)
		       && o.oneUnalignedEndForAllReadsLengths.equals(this.oneUnalignedEndForAllReadsLengths)
		       && o.oneUnalignedEndForPairedReadLengths.equals(this.oneUnalignedEndForPairedReadLengths)
		       && o.oneUnalignedEndForSingleReadLengths.equals(this.oneUnalignedEndForSingleReadLengths)
		       && o.pairedDistances.equals(this.pairedDistances) && o.qualitiesForMatches.equals(this.qualitiesForMatches)
		       && o.qualitiesForMismatches.equals(this.qualitiesForMismatches) && o.readLengths.equals(this.readLengths)
		       && o.readsInPairsCount == this.readsInPairsCount && o.referenceGcContents == this.referenceGcContents
		       && o.referenceLengths.equals(this.referenceLengths) && o.reverseReadCount == this.reverseReadCount
		       && o.threeUnalignedEndsForPairedReadLengths.equals(this.threeUnalignedEndsForPairedReadLengths)
		       && o.twoUnalignedEndsForAllReadsLengths.equals(this.twoUnalignedEndsForAllReadsLengths)
		       && o.twoUnalignedEndsForPairedReadLengths.equals(this.twoUnalignedEndsForPairedReadLengths)
		       && o.twoUnalignedEndsForSingleReadLengths.equals(this.twoUnalignedEndsForSingleReadLengths)
		       && o.unalignedEndPositionsCount == this.unalignedEndPositionsCount
		       && o.zeroCoverageRegionLengths.equals(this.zeroCoverageRegionLengths);
	}

	/**
	 * Folds each field into result with the multiply-by-31 scheme over exactly the fields equals
	 * compares, so equal items hash alike. Reordering these lines changes the hash value but keeps
	 * it consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + brokenPairWithCorrectOrientationDistances.hashCode();
		result = prime * result + brokenPairWithIncorrectOrientationDistances.hashCode();
		// Long fields are folded as the value XOR its upper 32 bits (>>> binds tighter than ^),
		// then truncated to int, as Long.hashCode does. For example 5 gives 5, and 4294967296 (1
		// shifted left 32) gives 0x100000001, truncated to 1.
		result = prime * result + (int) (brokenReadsWithMateMappedToNoneCount ^ brokenReadsWithMateMappedToNoneCount >>> 32);
		result = prime * result + (int) (brokenReadsWithMateMappedToOtherCount ^ brokenReadsWithMateMappedToOtherCount >>> 32);
		result = prime * result + (int) (brokenReadsWithMateMappedToSameCount ^ brokenReadsWithMateMappedToSameCount >>> 32);
		// Objects.hashCode yields 0 for a null consensusLengths, so items without consensus data
		// still hash without throwing.
		result = prime * result + Objects.hashCode(consensusLengths);
		result = prime * result + containerIdToNameMap.hashCode();
		// Booleans contribute 1231 for true and 1237 for false, the same constants
		// Boolean.hashCode uses.
		result = prime * result + (containsPairedData ? 1231 : 1237);
		result = prime * result + coverageLevels.hashCode();
		// Arrays.hashCode combines the slot hashes in index order, matching the element-wise
		// Arrays.equals used in equals.
		result = prime * result + Arrays.hashCode(coverageLevelsWithGcContents);
		result = prime * result + (int) (coveredReferencePositionCount ^ coveredReferencePositionCount >>> 32);
		result = prime * result + deletionLengths.hashCode();
		result = prime * result + (int) (forwardReadCount ^ forwardReadCount >>> 32);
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
		result = prime * result + (int) (readsInPairsCount ^ readsInPairsCount >>> 32);
		result = prime * result + (int) (referenceGcContents ^ referenceGcContents >>> 32);
		result = prime * result + referenceLengths.hashCode();
		result = prime * result + (int) (reverseReadCount ^ reverseReadCount >>> 32);
		result = prime * result + threeUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + twoUnalignedEndsForAllReadsLengths.hashCode();
		result = prime * result + twoUnalignedEndsForPairedReadLengths.hashCode();
		result = prime * result + twoUnalignedEndsForSingleReadLengths.hashCode();
		result = prime * result + (int) (unalignedEndPositionsCount ^ unalignedEndPositionsCount >>> 32);
		result = prime * result + zeroCoverageRegionLengths.hashCode();
		return result;
	}

	/**
	 * Returns the stored map itself, not a copy, so entries put into it change this item's equals
	 * and hashCode. An item held as a hash key should not have its map changed afterwards.
	 */
	@Override
	public Map<String, String> getContainerIdToNameMap()
	{
		return containerIdToNameMap;
	}

	@Override
	public IndexedCounts getReferenceLengths()
	{
		return referenceLengths;
	}

	/**
	 * May return null; see the consensus check in the summary constructor.
	 */
	@Override
	public IndexedCounts getConsensusLengths()
	{
		return consensusLengths;
	}

	/**
	 * Builds the object written in place of this item when stored. Each field is assigned by
	 * reference, so the value shares the histograms and the map with this item. A field added to
	 * this class must be copied here and read back in the private constructor, or it is lost on
	 * the round trip.
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		MultiReadMappingSummaryDataItemValue value = new MultiReadMappingSummaryDataItemValue();
		value.brokenPairWithCorrectOrientationDistances = brokenPairWithCorrectOrientationDistances;
		value.brokenPairWithIncorrectOrientationDistances = brokenPairWithIncorrectOrientationDistances;
		value.brokenReadsWithMateMappedToNoneCount = brokenReadsWithMateMappedToNoneCount;
		value.brokenReadsWithMateMappedToOtherCount = brokenReadsWithMateMappedToOtherCount;
		value.brokenReadsWithMateMappedToSameCount = brokenReadsWithMateMappedToSameCount;
		value.consensusLengths = consensusLengths;
		value.containerIdToNameMap = containerIdToNameMap;
		value.containsPairedData = containsPairedData;
		value.coverageLevels = coverageLevels;
		// The GC array goes through ArrayTools.upCast to an Object element type, matching the
		// untyped storage that the private constructor converts back with downCast.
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

	/**
	 * Always throws UnsupportedOperationException. A stored value is never loaded into an existing
	 * item; REPLACER builds a new one instead.
	 */
	@Override
	public void restoreState(Object value) throws ObjectStreamException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Rebuilds an item from a stored value, casting each untyped field back to IndexedCounts. A
	 * field holding any other type fails here with ClassCastException, while a null passes the
	 * cast unchanged. Unlike the summary constructor, it takes the map and the GC array as the
	 * value holds them, so the array length follows the stored array. Being private, it is reached
	 * here only from REPLACER.
	 */
	private MultiReadMappingSummaryDataItemImpl(MultiReadMappingSummaryDataItemValue value)
	{
		brokenPairWithCorrectOrientationDistances = (IndexedCounts)value.brokenPairWithCorrectOrientationDistances;
		brokenPairWithIncorrectOrientationDistances = (IndexedCounts)value.brokenPairWithIncorrectOrientationDistances;
		brokenReadsWithMateMappedToNoneCount = value.brokenReadsWithMateMappedToNoneCount;
		brokenReadsWithMateMappedToOtherCount = value.brokenReadsWithMateMappedToOtherCount;
		brokenReadsWithMateMappedToSameCount = value.brokenReadsWithMateMappedToSameCount;
		consensusLengths = (IndexedCounts)value.consensusLengths;
		containerIdToNameMap = value.containerIdToNameMap;
		containsPairedData = value.containsPairedData;
		coverageLevels = (IndexedCounts)value.coverageLevels;
		// Converts the stored Object array back to IndexedCounts[] so
		// getCoverageLevelsWithGcContents can return elements without casting.
		coverageLevelsWithGcContents = ArrayTools.downCast(value.coverageLevelsWithGcContents, IndexedCounts.class);
		coveredReferencePositionCount = value.coveredReferencePositionCount;
		deletionLengths = (IndexedCounts)value.deletionLengths;
		forwardReadCount = value.forwardReadCount;
		fourUnalignedEndsForPairedReadLengths = (IndexedCounts)value.fourUnalignedEndsForPairedReadLengths;
		insertionLengths = (IndexedCounts)value.insertionLengths;
		isDeNovo = value.isDeNovo;
		matchAtReadPositionCounts = (IndexedCounts)value.matchAtReadPositionCounts;
		mismatchAtReadPositionCounts = (IndexedCounts)value.mismatchAtReadPositionCounts;
		mismatchCounts = (IndexedCounts)value.mismatchCounts;
		multiMatchCounts = (IndexedCounts)value.multiMatchCounts;
		nonPerfectReadLengths = (IndexedCounts)value.nonPerfectReadLengths;
		nonSpecificReadLengths = (IndexedCounts)value.nonSpecificReadLengths;
		oneUnalignedEndForAllReadsLengths = (IndexedCounts)value.oneUnalignedEndForAllReadsLengths;
		oneUnalignedEndForPairedReadLengths = (IndexedCounts)value.oneUnalignedEndForPairedReadLengths;
		oneUnalignedEndForSingleReadLengths = (IndexedCounts)value.oneUnalignedEndForSingleReadLengths;
		pairedDistances = (IndexedCounts)value.pairedDistances;
		qualitiesForMatches = (IndexedCounts)value.qualitiesForMatches;
		qualitiesForMismatches = (IndexedCounts)value.qualitiesForMismatches;
		readLengths = (IndexedCounts)value.readLengths;
		readsInPairsCount = value.readsInPairsCount;
		referenceGcContents = value.referenceGcContents;
		referenceLengths = (IndexedCounts)value.referenceLengths;
		reverseReadCount = value.reverseReadCount;
		threeUnalignedEndsForPairedReadLengths = (IndexedCounts)value.threeUnalignedEndsForPairedReadLengths;
		twoUnalignedEndsForAllReadsLengths = (IndexedCounts)value.twoUnalignedEndsForAllReadsLengths;
		twoUnalignedEndsForPairedReadLengths = (IndexedCounts)value.twoUnalignedEndsForPairedReadLengths;
		twoUnalignedEndsForSingleReadLengths = (IndexedCounts)value.twoUnalignedEndsForSingleReadLengths;
		unalignedEndPositionsCount = value.unalignedEndPositionsCount;
		zeroCoverageRegionLengths = (IndexedCounts)value.zeroCoverageRegionLengths;
	}

	/**
	 * Pairs this class with its value class in an AbstractReplacer. getReplacementFor turns each
	 * MultiReadMappingSummaryDataItemValue into a fresh item through the private constructor,
	 * completing the round trip started by writeReplace.
	 */
	public static final Replacer<?> REPLACER = new AbstractReplacer<MultiReadMappingSummaryDataItemValue>(MultiReadMappingSummaryDataItemImpl.class,
																																																			MultiReadMappingSummaryDataItemValue.class)
	{
		@Override
		public Replaceable getReplacementFor(MultiReadMappingSummaryDataItemValue value)
		{
			return new MultiReadMappingSummaryDataItemImpl(value);
		}
	};
}
