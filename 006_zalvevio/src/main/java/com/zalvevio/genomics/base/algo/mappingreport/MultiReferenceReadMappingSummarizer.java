package com.zalvevio.genomics.base.algo.mappingreport;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.MultiReferenceReadMappingSummary;
import com.zalvevio.api.genomics.base.algo.mappingreport.NucleotideMapping;
import com.zalvevio.api.genomics.base.algo.mappingreport.SingletonReadMappingSummary;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object that summarizes a number of {@link ReadMapping} object using a single summary.
 */
public final class MultiReferenceReadMappingSummarizer implements MultiReferenceReadMappingSummary
{

	/**
	 * Constructs a new object by combining all the singleton read mapping summaries of the specified mapping.
	 *
	 * @param mapping a mapping whose singleton summaries should be combined
	 * @param target the target to which singleton summaries created will be handed in the same order as their
	 * corresponding reads are stored in the mapping
	 * @param activity the activity used to monitor progress and determine whether the summary creation would be
	 * canceled
	 * @param availableProcessors the number of processors that can be used when creating the object
	 * @throws InterruptedException if the thread has been interrupted
	 * @throws AlgoException if something went wrong, explained by the {@link AlgoException#getCause()}
	 */
	public MultiReferenceReadMappingSummarizer(final ReadMapping mapping,
											   final Target<SingletonReadMappingSummary> target,
											   final Activity activity, final int availableProcessors)
			throws InterruptedException, AlgoException
	{
		// The GC-content array has 101 slots, one per percentage from 0 to 100. Each slot must
		// hold a distribution before the loop below merges into it.
		super();

		for (int percent = 0; percent < coverageLevelsWithGcContents.length; percent++)
			coverageLevelsWithGcContents[percent] = new FrequencyDistribution();

		mismatchCounts = new FrequencyDistribution();
		multiMatchCounts = new FrequencyDistribution();
		nonPerfectReadLengths = new FrequencyDistribution();
		nonSpecificReadLengths = new FrequencyDistribution();
		pairedDistances = new FrequencyDistribution();
		brokenPairWithCorrectOrientationDistances = new FrequencyDistribution();
		brokenPairWithIncorrectOrientationDistances = new FrequencyDistribution();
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

		// One summarizer is reused for every container. Each call to summarize replaces its
		// values, so everything needed from a container is read before the next iteration.
		final ReadMappingSummarizer rms = new ReadMappingSummarizer();
		this.isDeNovo = mapping.isDeNovo();

		// Scalar totals are summed in locals and copied into the final fields once, after the
		// loop.
		long brokenReadsWithMateMappedToNoneCount = 0;
		long brokenReadsWithMateMappedToOtherCount = 0;
		long brokenReadsWithMateMappedToSameCount = 0;
		FrequencyDistribution consensusLengths = new FrequencyDistribution();
		boolean containsPairedData = false;
		long coveredReferencePositionCount = 0;
		long forwardReadCount = 0;
		long readsInPairsCount = 0;
		long referenceGcContents = 0;
		long reverseReadCount = 0;
		long unalignedEndPositionsCount = 0;

		// An empty mapping skips the loop. All counts stay zero, all distributions stay empty, and
		// the consensus length distribution stays empty but non-null.
		final int totalSummaries = mapping.size();
		for (int i = 0; i < totalSummaries; i++)
		{
			// Checking for a stop request before each container lets a cancel take effect between
			// containers.
			activity.checkStop();
			// Progress is the share of containers already done. For example, with 4 containers the
			// fourth starts at 3 / 4 = 0.75.
			activity.setProgress((double) i / (double) totalSummaries);
			final Activity childActivity;
			// With at most 100 containers, each one gets a child activity for its share of the
			// progress, e.g. 1 / 50 = 0.02 for 50 containers. With more, the child gets a
			// read-only wrapper, and progress moves only through the outer setProgress call.
			if (totalSummaries <= 100)
				childActivity = activity.getChildActivity(1d / totalSummaries);
			else
				childActivity = Activities.getReadOnlyWrapper(activity);

			// The summary of container i is computed here and fills the reused summarizer.
			rms.summarize(mapping, i, childActivity, availableProcessors);

			brokenReadsWithMateMappedToNoneCount += rms.getBrokenReadsWithMateMappedToNoneCount();
			brokenReadsWithMateMappedToOtherCount += rms.getBrokenReadsWithMateMappedToOtherCount();
			brokenReadsWithMateMappedToSameCount += rms.getBrokenReadsWithMateMappedToSameCount();
			// Once any container has no consensus length, the distribution becomes null and stays
			// null for the rest of the loop. A null getter result therefore means at least one
			// container lacks a consensus length.
			final Integer consensusLength = rms.getConsensusLength();
			if (consensusLength != null && consensusLengths != null)
				consensusLengths.add(consensusLength.intValue());
			else
				consensusLengths = null;
			// The linked map keeps the containers in mapping order. A repeated container ID keeps
			// its first position and takes the latest name.
			containerIdToNameMap.put(rms.getContainerId(), rms.getContainerName());
			// This becomes true as soon as any container has paired data.
			containsPairedData = containsPairedData || rms.containsPairedData();
			coverageLevels.addAll(rms.getCoverageLevels());
			for (int percent = 0; percent < coverageLevelsWithGcContents.length; percent++)
				coverageLevelsWithGcContents[percent].addAll(rms.getCoverageLevelsWithGcContents(percent));
			coveredReferencePositionCount += rms.getCoveredReferencePositionCount();
			forwardReadCount += rms.getForwardReadCount();
			mismatchCounts.addAll(rms.getMismatchCounts());
			multiMatchCounts.addAll(rms.getMultiMatchCounts());
			nonPerfectReadLengths.addAll(rms.getNonPerfectReadLengths());
			nonSpecificReadLengths.addAll(rms.getNonSpecificReadLengths());
			insertionLengths.addAll(rms.getInsertionLengths());
			deletionLengths.addAll(rms.getDeletionLengths());
			pairedDistances.addAll(rms.getPairedDistances());
			brokenPairWithCorrectOrientationDistances.addAll(rms.getBrokenPairWithCorrectOrientationDistances());
			brokenPairWithIncorrectOrientationDistances.addAll(rms.getBrokenPairWithIncorrectOrientationDistances());
			readLengths.addAll(rms.getReadLengths());
			qualitiesForMatches.addAll(rms.getQualitiesForMatches());
			qualitiesForMismatches.addAll(rms.getQualitiesForMismatches());
			matchAtReadPositionCounts.addAll(rms.getMatchAtReadPositionCounts());
			mismatchAtReadPositionCounts.addAll(rms.getMismatchAtReadPositionCounts());
			oneUnalignedEndForAllReadsLengths.addAll(rms.getOneUnalignedEndForAllReadsLengths());
			twoUnalignedEndsForAllReadsLengths.addAll(rms.getTwoUnalignedEndsForAllReadsLengths());
			oneUnalignedEndForSingleReadLengths.addAll(rms.getOneUnalignedEndForSingleReadLengths());
			twoUnalignedEndsForSingleReadLengths.addAll(rms.getTwoUnalignedEndsForSingleReadLengths());
			oneUnalignedEndForPairedReadLengths.addAll(rms.getOneUnalignedEndForPairedReadLengths());
			twoUnalignedEndsForPairedReadLengths.addAll(rms.getTwoUnalignedEndsForPairedReadLengths());
			threeUnalignedEndsForPairedReadLengths.addAll(rms.getThreeUnalignedEndsForPairedReadLengths());
			fourUnalignedEndsForPairedReadLengths.addAll(rms.getFourUnalignedEndsForPairedReadLengths());
			// Nucleotide mappings are merged into one mapping across all containers.
			nucleotideMapping.add(rms.getNucleotideMapping());
			readsInPairsCount += rms.getReadsInPairsCount();
			referenceGcContents += rms.getReferenceGcContents();
			// Each container adds exactly one entry, its own reference length, so this
			// distribution holds one value per container.
			referenceLengths.add(rms.getReferenceLength());
			reverseReadCount += rms.getReverseReadCount();
			zeroCoverageRegionLengths.addAll(rms.getZeroCoverageRegionLengths());

			// The target receives the reused summarizer once per container, in mapping order. It
			// must use the values before the next iteration overwrites them.
			target.put(rms);
			unalignedEndPositionsCount += rms.getUnalignedEndPositionsCount();
		}

		// The final fields are assigned only here, after every container has been summed.
		this.brokenReadsWithMateMappedToNoneCount = brokenReadsWithMateMappedToNoneCount;
		this.brokenReadsWithMateMappedToOtherCount = brokenReadsWithMateMappedToOtherCount;
		this.brokenReadsWithMateMappedToSameCount = brokenReadsWithMateMappedToSameCount;
		this.consensusLengths = consensusLengths;
		this.containsPairedData = containsPairedData;
		this.coveredReferencePositionCount = coveredReferencePositionCount;
		this.forwardReadCount = forwardReadCount;
		this.readsInPairsCount = readsInPairsCount;
		this.referenceGcContents = referenceGcContents;
		this.reverseReadCount = reverseReadCount;
		this.unalignedEndPositionsCount = unalignedEndPositionsCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToNoneCount()
	{
		return brokenReadsWithMateMappedToNoneCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToOtherCount()
	{
		return brokenReadsWithMateMappedToOtherCount;
	}

	@Override
	public long getBrokenReadsWithMateMappedToSameCount()
	{
		return brokenReadsWithMateMappedToSameCount;
	}

	/**
	 * This returns null if some container had no consensus length.
	 */
	@Override
	public FrequencyDistribution getConsensusLengths()
	{
		return consensusLengths;
	}

	/**
	 * The map lists the containers in the order they appear in the mapping.
	 */
	@Override
	public Map<String, String> getContainerIdToNameMap()
	{
		return containerIdToNameMap;
	}

	@Override
	public boolean containsPairedData()
	{
		return containsPairedData;
	}

	/**
	 * The getters return the internal objects themselves, so a caller that changes a returned
	 * distribution changes this summary.
	 */
	@Override
	public FrequencyDistribution getCoverageLevels()
	{
		return coverageLevels;
	}

	/**
	 * The percent must be in 0 to 100. Any other value throws an ArrayIndexOutOfBoundsException.
	 */
	@Override
	public FrequencyDistribution getCoverageLevelsWithGcContents(final int percent)
	{
		return coverageLevelsWithGcContents[percent];
	}

	@Override
	public long getCoveredReferencePositionCount()
	{
		return coveredReferencePositionCount;
	}

	@Override
	public long getForwardReadCount()
	{
		return forwardReadCount;
	}

	@Override
	public FrequencyDistribution getMismatchCounts()
	{
		return mismatchCounts;
	}

	@Override
	public FrequencyDistribution getMultiMatchCounts()
	{
		return multiMatchCounts;
	}

	@Override
	public FrequencyDistribution getNonPerfectReadLengths()
	{
		return nonPerfectReadLengths;
	}

	@Override
	public FrequencyDistribution getNonSpecificReadLengths()
	{
		return nonSpecificReadLengths;
	}

	@Override
	public FrequencyDistribution getPairedDistances()
	{
		return pairedDistances;
	}

	@Override
	public FrequencyDistribution getBrokenPairWithCorrectOrientationDistances()
	{
		return brokenPairWithCorrectOrientationDistances;
	}

	@Override
	public FrequencyDistribution getBrokenPairWithIncorrectOrientationDistances()
	{
		return brokenPairWithIncorrectOrientationDistances;
	}

	@Override
	public FrequencyDistribution getReadLengths()
	{
		return readLengths;
	}

	@Override
	public long getReadsInPairsCount()
	{
		return readsInPairsCount;
	}

	@Override
	public long getReferenceGcContents()
	{
		return referenceGcContents;
	}

	@Override
	public FrequencyDistribution getReferenceLengths()
	{
		return referenceLengths;
	}

	@Override
	public long getReverseReadCount()
	{
		return reverseReadCount;
	}

	@Override
	public FrequencyDistribution getZeroCoverageRegionLengths()
	{
		return zeroCoverageRegionLengths;
	}

	@Override
	public FrequencyDistribution getInsertionLengths()
	{
		return insertionLengths;
	}

	@Override
	public FrequencyDistribution getDeletionLengths()
	{
		return deletionLengths;
	}

	@Override
	public boolean isDeNovo()
	{
		return isDeNovo;
	}

	@Override
	public NucleotideMapping getNucleotideMapping()
	{
		return nucleotideMapping;
	}

	@Override
	public FrequencyDistribution getQualitiesForMatches()
	{
		return qualitiesForMatches;
	}

	@Override
	public FrequencyDistribution getQualitiesForMismatches()
	{
		return qualitiesForMismatches;
	}

	@Override
	public FrequencyDistribution getMatchAtReadPositionCounts()
	{
		return matchAtReadPositionCounts;
	}

	@Override
	public FrequencyDistribution getMismatchAtReadPositionCounts()
	{
		return mismatchAtReadPositionCounts;
	}

	@Override
	public FrequencyDistribution getOneUnalignedEndForAllReadsLengths()
	{
		return oneUnalignedEndForAllReadsLengths;
	}

	@Override
	public FrequencyDistribution getTwoUnalignedEndsForAllReadsLengths()
	{
		return twoUnalignedEndsForAllReadsLengths;
	}

	@Override
	public FrequencyDistribution getOneUnalignedEndForSingleReadLengths()
	{
		return oneUnalignedEndForSingleReadLengths;
	}

	@Override
	public FrequencyDistribution getTwoUnalignedEndsForSingleReadLengths()
	{
		return twoUnalignedEndsForSingleReadLengths;
	}

	@Override
	public FrequencyDistribution getOneUnalignedEndForPairedReadLengths()
	{
		return oneUnalignedEndForPairedReadLengths;
	}

	@Override
	public FrequencyDistribution getTwoUnalignedEndsForPairedReadLengths()
	{
		return twoUnalignedEndsForPairedReadLengths;
	}

	@Override
	public FrequencyDistribution getThreeUnalignedEndsForPairedReadLengths()
	{
		return threeUnalignedEndsForPairedReadLengths;
	}

	@Override
	public FrequencyDistribution getFourUnalignedEndsForPairedReadLengths()
	{
		return fourUnalignedEndsForPairedReadLengths;
	}

	@Override
	public long getUnalignedEndPositionsCount()
	{
		return unalignedEndPositionsCount;
	}

	/** The number of broken alignment read whose mate is mapped to no reference sequence container. */
	private final long brokenReadsWithMateMappedToNoneCount;
	/** The number of broken alignment reads whose mate is mapped to another reference sequence container. */
	private final long brokenReadsWithMateMappedToOtherCount;
	/** The number of broken alignment reads whose mate is mapped to the same reference sequence container. */
	private final long brokenReadsWithMateMappedToSameCount;
	/** The distribution of consensus lengths, or {@code null} if some container has no consensus length. */
	private final FrequencyDistribution consensusLengths;
	/**
	 * The map of reference sequence container IDs and their corresponding names.
	 * The key is the reference sequence container ID and the value is the name of the container.
	 */
	private final Map<String, String> containerIdToNameMap = new LinkedHashMap<>();
	/** Flag stating whether some of the reads are part of a pair. */
	private final boolean containsPairedData;
	/** The distribution of coverages for all aligned reference positions in all reference sequence containers. */
	private final FrequencyDistribution coverageLevels = new FrequencyDistribution();
	/** The distributions of coverages for all aligned reference positions, one per GC content percentage. */
	private final FrequencyDistribution[] coverageLevelsWithGcContents = new FrequencyDistribution[101];
	/** The number of aligned reference positions in all reference sequence containers. */
	private final long coveredReferencePositionCount;
	/** The number of forward oriented reads. */
	private final long forwardReadCount;
	/** The distribution of the number of mismatching read bases in the alignment of reads to references. */
	private final FrequencyDistribution mismatchCounts;
	/**
	 * The distribution of the number of alignments found for reads that are mapped to more than one reference
	 * sequence container.
	 */
	private final FrequencyDistribution multiMatchCounts;
	/** The distribution of the lengths of the non-perfect reads. */
	private final FrequencyDistribution nonPerfectReadLengths;
	/** The distribution of the lengths of reads that are not mapped to just one reference sequence container. */
	private final FrequencyDistribution nonSpecificReadLengths;
	/** The distribution of distances between paired reads. */
	private final FrequencyDistribution pairedDistances;
	/**
	 * The distribution of distances between reads in pairs that are broken and mapped with correct pair orientation.
	 */
	private final FrequencyDistribution brokenPairWithCorrectOrientationDistances;
	/**
	 * The distribution of distances between reads in pairs that are broken and mapped with incorrect pair
	 * orientation.
	 */
	private final FrequencyDistribution brokenPairWithIncorrectOrientationDistances;
	/** The distribution of read lengths. */
	private final FrequencyDistribution readLengths;
	/** The number of reads that are part of pairs. */
	private final long readsInPairsCount;
	/**
	 * The number of G and C nucleotides contained in the reference sequence used when aligning sequences to that
	 * reference.
	 */
	private final long referenceGcContents;
	/** The distribution of lengths the reference sequence containers. */
	private final FrequencyDistribution referenceLengths;
	/** The number of reverse oriented reads. */
	private final long reverseReadCount;
	/** The distribution of the lengths of all zero coverage regions in all reference sequence containers. */
	private final FrequencyDistribution zeroCoverageRegionLengths;
	/**
	 * The distribution of insertion lengths in all sequence alignments with respect to the reference sequence
	 * containers.
	 */
	private final FrequencyDistribution insertionLengths = new FrequencyDistribution();
	/**
	 * The distribution of deletion lengths in all sequence alignments with respect to the reference sequence
	 * containers.
	 */
	private final FrequencyDistribution deletionLengths = new FrequencyDistribution();
	/** Flag stating whether this mapping represents a de novo assembly. */
	private final boolean isDeNovo;
	/** The mapping between unique and non-unique nucleotides and their count in the mapping. */
	private NucleotideMapping nucleotideMapping;
	/** The distribution of quality values for reads in areas of the reads that match the reference sequence. */
	private FrequencyDistribution qualitiesForMatches;
	/** The distribution of quality values for reads in areas of the reads that do not match the reference sequence. */
	private FrequencyDistribution qualitiesForMismatches;
	/**
	 * The distribution of counts of nucleotides that match the reference sequence at a given position in all reads.
	 */
	private FrequencyDistribution matchAtReadPositionCounts;
	/**
	 * The distribution of counts of nucleotides that mismatch the reference sequence at a given position in all reads.
	 */
	private FrequencyDistribution mismatchAtReadPositionCounts;
	/** The distribution of read lengths for reads that have one unaligned end in any alignment. */
	private FrequencyDistribution oneUnalignedEndForAllReadsLengths;
	/** The distribution of read lengths for reads that have two unaligned ends in any alignment. */
	private FrequencyDistribution twoUnalignedEndsForAllReadsLengths;
	/** The distribution of read lengths for reads that have one unaligned end in an alignment. */
	private FrequencyDistribution oneUnalignedEndForSingleReadLengths;
	/** The distribution of read lengths for reads that have two unaligned end in an alignment. */
	private FrequencyDistribution twoUnalignedEndsForSingleReadLengths;
	/** The distribution of read lengths for reads that have one unaligned end in a pair of alignments. */
	private FrequencyDistribution oneUnalignedEndForPairedReadLengths;
	/** The distribution of read lengths for reads that have two unaligned ends in a pair of alignments. */
	private FrequencyDistribution twoUnalignedEndsForPairedReadLengths;
	/** The distribution of read lengths for reads that have three unaligned ends in a pair of alignments. */
	private FrequencyDistribution threeUnalignedEndsForPairedReadLengths;
	/** The distribution of read lengths for reads that have four unaligned ends in a pair of alignments. */
	private FrequencyDistribution fourUnalignedEndsForPairedReadLengths;
	/** The number of unaligned end position in all alignments. */
	private final long unalignedEndPositionsCount;

}
