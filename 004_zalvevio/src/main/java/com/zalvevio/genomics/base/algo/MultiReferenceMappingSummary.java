/*
 * Builds a whole-mapping summary by running one ReadMappingSummarizer over each reference index of
 * a ReadMapping, handing each per-reference result to a target and adding its figures into totals
 * held here. All the work happens in the constructor: distributions are filled through addAll or
 * add, long counters and the paired flag build up in locals and are copied into final fields after
 * the loop, and container names are collected in reference order. Progress and stop checks go
 * through the supplied Activity. Once built, the object only answers the interface's getters from
 * the stored values.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.MultiReferenceReadMappingSummary;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;
import com.zalvevio.genomics.base.algo.mappingreport.ReadMappingSummarizer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MultiReferenceMappingSummary implements MultiReferenceReadMappingSummary {

	private final long brokenReadsWithMateMappedToNoneCount;
	private final long brokenReadsWithMateMappedToOtherCount;
	private final long brokenReadsWithMateMappedToSameCount;
	/**
	 * Null when any reference reported no consensus length; otherwise it holds one value per
	 * reference.
	 */
	private final FrequencyDistribution consensusLengths;
	/**
	 * LinkedHashMap keeps container ids in the order the references were summarized; a repeated id
	 * keeps its first position but takes the latest name.
	 */
	private final Map<String, String> containerIdToNameMap = new LinkedHashMap<String, String>(); 
	private final boolean pairedData;
	private final FrequencyDistribution coverageLevels = new FrequencyDistribution();
	private final FrequencyDistribution insertionLengths = new FrequencyDistribution();
	private final FrequencyDistribution deletionLengths = new FrequencyDistribution();
	/**
	 * One distribution per index 0 to 100, each created at the start of the constructor and summed
	 * index by index across references.
	 */
	private final FrequencyDistribution[] coverageLevelsWithGcContents = new FrequencyDistribution[101];
	private final long coveredReferencePositionCount;
	private final long forwardReadCount;
	private final FrequencyDistribution mismatchCounts;
	private final FrequencyDistribution multiMatchCounts;
	private final FrequencyDistribution nonPerfectReadLengths;
	private final FrequencyDistribution nonSpecificReadLengths;
	private final FrequencyDistribution pairedDistances;
	private final FrequencyDistribution brokenPairCorrectOrientationDistances;
	private FrequencyDistribution brokenPairIncorrectOrientationDistances;
	private final FrequencyDistribution readLengths;
	private final long readsInPairsCount;
	private final long referenceGcContents;
	private final FrequencyDistribution referenceLengths;
	private final long reverseReadCount;
	private final FrequencyDistribution zeroCoverageRegionLengths;
	/**
	 * Copied from the mapping once, not derived from the per-reference summaries.
	 */
	private final boolean deNovo;
	private NucleotideMapping nucleotideMapping;
	private FrequencyDistribution qualitiesForMatches;
	private FrequencyDistribution qualitiesForMismatches;
	private FrequencyDistribution matchAtReadPositionCounts;
	private FrequencyDistribution mismatchAtReadPositionCounts;
	private FrequencyDistribution oneUnalignedEndForAllReadsLengths;
	private FrequencyDistribution twoUnalignedEndsForAllReadsLengths;
	private FrequencyDistribution oneUnalignedEndForSingleReadLengths;
	private FrequencyDistribution twoUnalignedEndsForSingleReadLengths;
	private FrequencyDistribution oneUnalignedEndForPairedReadLengths;
	private FrequencyDistribution twoUnalignedEndsForPairedReadLengths;
	private FrequencyDistribution threeUnalignedEndsForPairedReadLengths;
	private FrequencyDistribution fourUnalignedEndsForPairedReadLengths;
	private final long unalignedEndPositionsCount;

	/**
	 * Declares InterruptedException and AlgoException; if either escapes part way through the
	 * loop, the constructor ends and no summary is produced. cpuCount is only passed through to
	 * each summarize call.
	 */
	public MultiReferenceMappingSummary(final ReadMapping mapping, final Target<SingletonReadMappingSummary> target, final Activity activity, int cpuCount) throws InterruptedException, AlgoException {
		
		// A new array holds only nulls, so each slot needs its own distribution before the loop
		// calls addAll on it.
		for (int i = 0; i < coverageLevelsWithGcContents.length; i++) {
			coverageLevelsWithGcContents[i] = new FrequencyDistribution();
		}
		
		mismatchCounts = new FrequencyDistribution();
		multiMatchCounts = new FrequencyDistribution();
		nonPerfectReadLengths = new FrequencyDistribution();
		nonSpecificReadLengths = new FrequencyDistribution();
		pairedDistances = new FrequencyDistribution();
		brokenPairCorrectOrientationDistances = new FrequencyDistribution();
		brokenPairIncorrectOrientationDistances = new FrequencyDistribution();
		readLengths = new FrequencyDistribution();
		referenceLengths = new FrequencyDistribution();
		zeroCoverageRegionLengths = new FrequencyDistribution();
		nucleotideMapping = new NucleotideMapping();
		qualitiesForMatches = new FrequencyDistribution();
		qualitiesForMismatches = new FrequencyDistribution();
		matchAtReadPositionCounts = new FrequencyDistribution();
		mismatchAtReadPositionCounts = new FrequencyDistribution();
		oneUnalignedEndForAllReadsLengths = new FrequencyDistribution();
		twoUnalignedEndsForAllReadsLengths = new FrequencyDistribution();
		oneUnalignedEndForSingleReadLengths = new FrequencyDistribution();
		twoUnalignedEndsForSingleReadLengths = new FrequencyDistribution();
		oneUnalignedEndForPairedReadLengths = new FrequencyDistribution();
		twoUnalignedEndsForPairedReadLengths = new FrequencyDistribution();
		threeUnalignedEndsForPairedReadLengths = new FrequencyDistribution();
		fourUnalignedEndsForPairedReadLengths = new FrequencyDistribution();
		
		// A single summarizer is reused for every reference index; after each summarize call its
		// values are read into the totals before the next index starts.
		ReadMappingSummarizer mappingStats = new ReadMappingSummarizer();
		deNovo = mapping.isDeNovo();
		// Final fields may be assigned only once, so these values build up in locals and are
		// copied into the fields after the loop.
		long brokenReadsWithMateMappedToNoneCount_ = 0;
		long brokenReadsWithMateMappedToOtherCount_ = 0;
		long brokenReadsWithMateMappedToSameCount_ = 0;
		FrequencyDistribution consensusLengths_ = new FrequencyDistribution();
		boolean pairedData_ = false;
		long coveredReferencePositionCount_ = 0;
		long forwardReadCount_ = 0; 
		long readsInPairsCount_ = 0;
		long referenceGcContents_ = 0;
		long reverseReadCount_ = 0;
		long unalignedEndPositionsCount_ = 0;
		// size is read once before the loop; an empty mapping leaves every total at zero or empty
		// and consensusLengths as an empty, non-null distribution.
		for (int i = 0, size = mapping.size(); i < size; i++) {
			activity.checkStop();
			// Progress is set to i/size before each reference, so with 4 references it takes the
			// values 0, 0.25, 0.5 and 0.75; it is never set to 1 here.
			activity.setProgress((double) i / size);
			// With at most 100 references each summarize call gets a child activity worth 1/size
			// of the parent, 0.25 with 4 references; with more references it gets the parent's
			// read-only wrapper instead.
			Activity childActivity = size <= 100 ? activity.getChildActivity(1d / size) : Activities.getReadOnlyWrapper(activity);
			mappingStats.summarize(mapping, i, childActivity, cpuCount);
			brokenReadsWithMateMappedToNoneCount_ += mappingStats.getBrokenReadsWithMateMappedToNoneCount();
			brokenReadsWithMateMappedToOtherCount_ += mappingStats.getBrokenReadsWithMateMappedToOtherCount();
			brokenReadsWithMateMappedToSameCount_ += mappingStats.getBrokenReadsWithMateMappedToSameCount();
			Integer consensusLength = mappingStats.getConsensusLength();
			// Once one reference has no consensus length, the whole distribution becomes null and
			// stays null, because the second condition then skips every later addition: lengths
			// 500, 800 and then null give null, and a later 900 is not added.
			if (consensusLength == null || consensusLengths_ == null) {
				consensusLengths_ = null;
			} else {
				consensusLengths_.add(consensusLength.intValue());
			}
			// Keyed by container id; this is the only place the map is filled.
			containerIdToNameMap.put(mappingStats.getContainerId(), mappingStats.getContainerName());
			// Becomes true as soon as any reference contains paired data, and never returns to
			// false.
			pairedData_ = pairedData_ || mappingStats.containsPairedData();
			// Coverage, mismatch, length and quality distributions are summed by addAll, so each
			// holds all references' counts together with no per-reference separation.
			coverageLevels.addAll(mappingStats.getCoverageLevels());
			// Adds each reference's distribution for index j into summed slot j, for all 101
			// indexes of every reference.
			for (int j = 0; j < coverageLevelsWithGcContents.length; j++) {
				coverageLevelsWithGcContents[j].addAll(mappingStats.getCoverageLevelsWithGcContents(j));
			}
			coveredReferencePositionCount_ += mappingStats.getCoveredReferencePositionCount();
			forwardReadCount_ += mappingStats.getForwardReadCount();
			mismatchCounts.addAll(mappingStats.getMismatchCounts());
			multiMatchCounts.addAll(mappingStats.getMultiMatchCounts());
			nonPerfectReadLengths.addAll(mappingStats.getNonPerfectReadLengths());
			nonSpecificReadLengths.addAll(mappingStats.getNonSpecificReadLengths());
			insertionLengths.addAll(mappingStats.getInsertionLengths());
			deletionLengths.addAll(mappingStats.getDeletionLengths());
			pairedDistances.addAll(mappingStats.getPairedDistances());
			brokenPairCorrectOrientationDistances.addAll(mappingStats.getBrokenPairWithCorrectOrientationDistances());
			brokenPairIncorrectOrientationDistances.addAll(mappingStats.getBrokenPairWithIncorrectOrientationDistances());
			readLengths.addAll(mappingStats.getReadLengths());
			qualitiesForMatches.addAll(mappingStats.getQualitiesForMatches());
			qualitiesForMismatches.addAll(mappingStats.getQualitiesForMismatches());
			matchAtReadPositionCounts.addAll(mappingStats.getMatchAtReadPositionCounts());
			mismatchAtReadPositionCounts.addAll(mappingStats.getMismatchAtReadPositionCounts());
			oneUnalignedEndForAllReadsLengths.addAll(mappingStats.getOneUnalignedEndForAllReadsLengths());
			twoUnalignedEndsForAllReadsLengths.addAll(mappingStats.getTwoUnalignedEndsForAllReadsLengths());
			oneUnalignedEndForSingleReadLengths.addAll(mappingStats.getOneUnalignedEndForSingleReadLengths());
			twoUnalignedEndsForSingleReadLengths.addAll(mappingStats.getTwoUnalignedEndsForSingleReadLengths());
			oneUnalignedEndForPairedReadLengths.addAll(mappingStats.getOneUnalignedEndForPairedReadLengths());
			twoUnalignedEndsForPairedReadLengths.addAll(mappingStats.getTwoUnalignedEndsForPairedReadLengths());
			threeUnalignedEndsForPairedReadLengths.addAll(mappingStats.getThreeUnalignedEndsForPairedReadLengths());
			fourUnalignedEndsForPairedReadLengths.addAll(mappingStats.getFourUnalignedEndsForPairedReadLengths());
			// The nucleotide mapping is combined with its own add rather than addAll.
			nucleotideMapping.add(mappingStats.getNucleotideMapping());
			readsInPairsCount_ += mappingStats.getReadsInPairsCount();
			referenceGcContents_ += mappingStats.getReferenceGcContents();
			// Each reference contributes a single length value through add, rather than a
			// distribution through addAll.
			referenceLengths.add(mappingStats.getReferenceLength());
			reverseReadCount_ += mappingStats.getReadsInPairsCount();
			zeroCoverageRegionLengths.addAll(mappingStats.getZeroCoverageRegionLengths());
			// The summarizer object itself goes to the target, and the next line still reads its
			// unaligned-end count after put returns.
			target.put(mappingStats);
			unalignedEndPositionsCount_ += mappingStats.getUnalignedEndPositionsCount();
		}
		// Assigned only after every reference was processed, so each final field is set exactly
		// once.
		brokenReadsWithMateMappedToNoneCount = brokenReadsWithMateMappedToNoneCount_;
		brokenReadsWithMateMappedToOtherCount = brokenReadsWithMateMappedToOtherCount_;
		brokenReadsWithMateMappedToSameCount = brokenReadsWithMateMappedToSameCount_;
		consensusLengths = consensusLengths_;
		pairedData = pairedData_;
		coveredReferencePositionCount = coveredReferencePositionCount_;
		forwardReadCount = forwardReadCount_;
		readsInPairsCount = readsInPairsCount_;
		referenceGcContents = referenceGcContents_;
		reverseReadCount = reverseReadCount_;
		unalignedEndPositionsCount = unalignedEndPositionsCount_;
	}
	
	/**
	 * Getters return the stored fields directly; distributions, the nucleotide mapping and the map
	 * are the internal objects, not copies, so a caller's changes show up in this summary.
	 */
	@Override
	public long getBrokenReadsWithMateMappedToNoneCount() {
		return brokenReadsWithMateMappedToNoneCount;
	}
	
	@Override
	public long getBrokenReadsWithMateMappedToOtherCount() {
		return brokenReadsWithMateMappedToOtherCount;
	}
	
	@Override
	public long getBrokenReadsWithMateMappedToSameCount() {
		return brokenReadsWithMateMappedToSameCount;
	}
	
	/**
	 * Can return null, following the consensus-length rule in the constructor loop.
	 */
	@Override
	public FrequencyDistribution getConsensusLengths() {
		return consensusLengths;
	}
	
	@Override
	public Map<String, String> getContainerIdToNameMap() {
		return containerIdToNameMap;
	}
	
	@Override
	public boolean containsPairedData() {
		return pairedData;
	}
	
	@Override
	public FrequencyDistribution getCoverageLevels() {
		return coverageLevels;
	}
	
	/**
	 * gcContent indexes the 101-slot array directly, so a value outside 0 to 100 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	public FrequencyDistribution getCoverageLevelsWithGcContents(int gcContent) {
		return coverageLevelsWithGcContents[gcContent];
	}
	
	@Override
	public long getCoveredReferencePositionCount() {
		return coveredReferencePositionCount;
	}
	
	@Override
	public long getForwardReadCount() {
		return forwardReadCount;
	}
	
	@Override
	public FrequencyDistribution getMismatchCounts() {
		return mismatchCounts;
	}
	
	@Override
	public FrequencyDistribution getMultiMatchCounts() {
		return multiMatchCounts;
	}
	
	@Override
	public FrequencyDistribution getNonPerfectReadLengths() {
		return nonPerfectReadLengths;
	}
	
	@Override
	public FrequencyDistribution getNonSpecificReadLengths() {
		return nonSpecificReadLengths;
	}
	
	@Override
	public FrequencyDistribution getPairedDistances() {
		return pairedDistances;
	}
	
	@Override
	public FrequencyDistribution getBrokenPairWithCorrectOrientationDistances() {
		return brokenPairCorrectOrientationDistances;
	}
	
	@Override
	public FrequencyDistribution getBrokenPairWithIncorrectOrientationDistances() {
		return brokenPairIncorrectOrientationDistances;
	}
	
	@Override
	public FrequencyDistribution getReadLengths() {
		return readLengths;
	}
	
	@Override
	public long getReadsInPairsCount() {
		return readsInPairsCount;
	}
	
	@Override
	public long getReferenceGcContents() {
		return referenceGcContents;
	}
	
	@Override
	public FrequencyDistribution getReferenceLengths() {
		// Holds one recorded length per summarized reference.
		return referenceLengths;
	}
	
	@Override
	public long getReverseReadCount() {
		return reverseReadCount;
	}
	
	@Override
	public FrequencyDistribution getZeroCoverageRegionLengths() {
		return zeroCoverageRegionLengths;
	}
	
	@Override
	public FrequencyDistribution getInsertionLengths() {
		return insertionLengths;
	}
	
	@Override
	public FrequencyDistribution getDeletionLengths() {
		return deletionLengths;
	}
	
	@Override
	public boolean isDeNovo() {
		return deNovo;
	}

	@Override
	public NucleotideMapping getNucleotideMapping() {
		return nucleotideMapping;
	}

	@Override
	public FrequencyDistribution getQualitiesForMatches() {
		return qualitiesForMatches;
	}

	@Override
	public FrequencyDistribution getQualitiesForMismatches() {
		return qualitiesForMismatches;
	}

	@Override
	public FrequencyDistribution getMatchAtReadPositionCounts() {
		return matchAtReadPositionCounts;
	}

	@Override
	public FrequencyDistribution getMismatchAtReadPositionCounts() {
		return mismatchAtReadPositionCounts;
	}
	
	@Override
	public FrequencyDistribution getOneUnalignedEndForAllReadsLengths() {
		return oneUnalignedEndForAllReadsLengths;
	}
	
	@Override
	public FrequencyDistribution getTwoUnalignedEndsForAllReadsLengths() {
		return twoUnalignedEndsForAllReadsLengths;
	}
	
	@Override
	public FrequencyDistribution getOneUnalignedEndForSingleReadLengths() {
		return oneUnalignedEndForSingleReadLengths;
	}
	
	@Override
	public FrequencyDistribution getTwoUnalignedEndsForSingleReadLengths() {
		return twoUnalignedEndsForSingleReadLengths;
	}
	
	@Override
	public FrequencyDistribution getOneUnalignedEndForPairedReadLengths() {
		return oneUnalignedEndForPairedReadLengths;
	}
	
	@Override
	public FrequencyDistribution getTwoUnalignedEndsForPairedReadLengths() {
		return twoUnalignedEndsForPairedReadLengths;
	}
	
	@Override
	public FrequencyDistribution getThreeUnalignedEndsForPairedReadLengths() {
		return threeUnalignedEndsForPairedReadLengths;
	}

	@Override
	public FrequencyDistribution getFourUnalignedEndsForPairedReadLengths() {
		return fourUnalignedEndsForPairedReadLengths;
	}
	
	@Override
	public long getUnalignedEndPositionsCount() {
		return unalignedEndPositionsCount;
	}
}
