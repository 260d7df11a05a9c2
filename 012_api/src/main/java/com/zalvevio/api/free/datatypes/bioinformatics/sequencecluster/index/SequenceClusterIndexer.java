/*
 * Presents a sequence cluster as an alignment indexer. Questions about the main sequence and the
 * consensus are answered here from the global alignment and the consensus local alignment, and
 * every other sequence is passed to a MatchListIndexer built over the same cluster. Sequences are
 * also addressed by integer index: -2 is main and -1 is consensus, or -1 is main when there is no
 * consensus. Regular matches are 0 to matchCount-1, and matchCount marks the end, so locator
 * ranges can be iterated as integer ranges. The consensus position iterator and the lazily cached
 * offset correction are mutable, so each thread needs its own instance from getConcurrentInstance.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultSingleIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A ConsensusIndexer based on a SequenceCluster object.
 * Each thread should use an instance of its own (see getConcurrentInstance()).
 */
public final class SequenceClusterIndexer implements ConsensusIndexer
{
	/** The cluster */
	private final SequenceCluster cluster;
	
	/** An indexer for the matches in the cluster */
	private final MatchListIndexer matchListIndexer;
	
	/**
	 * Alignment used for main-sequence positions, starts and ends, and for placing the consensus
	 * in alignment columns.
	 */
	private final GlobalAlignment globalAlignment;
	
	/**
	 * Match count cached at construction. It bounds the regular indices and doubles as the end
	 * marker in indexOf and locatorFor.
	 */
	private final int matchCount;
	
	/**
	 * False when the alignment is a DefaultSequenceClusterGlobalAlignment; getAlignmentPosition
	 * then throws for every locator.
	 */
	private final boolean knowsAlignmentPositions;
	
	/**
	 * Passed to every main-sequence query on the global alignment and to the MatchListIndexer, so
	 * all sequences agree on whether unaligned ends count.
	 */
	private final boolean includeEnds;
	
	/**
	 * Null when the cluster has no consensus; the consensus branches of position, end and
	 * separator lookups assume it is set.
	 */
	private final LocalAlignment consensus;
	
	/**
	 * Single iterator reused by every consensus position lookup; each lookup repositions it, which
	 * is why instances must not be shared between threads.
	 */
	private final MovableIntegerIterator consensusMatchPositionIterator;
	
	/**
	 * Alignment column where the consensus begins, or 0 when there is no consensus.
	 */
	private final int consensusSequenceAlignmentStart;
	
	/** Lazily computed offset correction for the consensus; -1 means not yet computed */
	private int offsetCorrection = -1;
	
	/**
	 * Create an indexer for a cluster.
	 * @param cluster The cluster.
	 */
	public SequenceClusterIndexer(final SequenceCluster cluster, final boolean includeEnds)
	{
		// Uses the cluster's own global alignment.
		this(cluster, cluster.getGlobalAlignment(), includeEnds);
	}
	
	/**
	 * Create an indexer for a cluster using a specified alignment.
	 * @param cluster The cluster.
	 */
	public SequenceClusterIndexer(final SequenceCluster cluster, final GlobalAlignment globalAlignment, final boolean includeEnds)
	{
		this.cluster = cluster;
		this.globalAlignment = globalAlignment;
		matchListIndexer = new MatchListIndexer(cluster, globalAlignment, includeEnds);
		matchCount = cluster.getMatchCount();
		// Only this one alignment type disables reverse lookups from sequence position to
		// alignment column.
		knowsAlignmentPositions = !(this.globalAlignment instanceof DefaultSequenceClusterGlobalAlignment);
		this.includeEnds = includeEnds;
		if (cluster.getConsensus() != null)
		{
			consensus = cluster.getConsensus().getLocalAlignment();
			consensusMatchPositionIterator = consensus.getMatchSequencePositionIterator();
			// Computed once here, since every consensus start, end and position query is offset by
			// it.
			consensusSequenceAlignmentStart = BasicLocalAlignmentTools.getGlobalStartPosition(globalAlignment, consensus);
		}
		else
		{
			consensus = null;
			consensusMatchPositionIterator = null;
			consensusSequenceAlignmentStart = 0;
		}  
	}

	@Override
	public GlobalAlignment getGlobalAlignment()
	{
		return matchListIndexer.getGlobalAlignment();
	}

	@Override
	public SequenceClusterIndexer getConcurrentInstance()
	{
		// The new instance has its own iterator and offset cache and is built from the cluster's
		// own global alignment via the two-argument constructor.
		return new SequenceClusterIndexer(cluster, includeEnds);
	}
	
	/**
	 * Get an iterator over the sequence entries for a given position in the alignment.
	 * @param alignmentPosition The position in the alignment.
	 * @return An iterator over the entries at the alignment position.
	 */
	@Override
	public Iterator<AlignmentColumnEntry> getAlignmentColumn(final int alignmentPosition)
	{
		return matchListIndexer.getAlignmentColumn(alignmentPosition);
	}

	@Override
	public Alphabet getAlphabet()
	{
		return matchListIndexer.getAlphabet();
	}

	/**
	 * Get an indexible sequence corresponding to a sequence.
	 * @param locator The sequence.
	 * @return An indexible sequence object.
	 */
	@Override
	public BasicSequence getBasicSequence(final SequenceLocator locator)
	{
		// Special locators are singletons compared by identity; anything else is treated as a
		// regular match.
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return cluster.getConsensus().getSequence();
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return cluster.getMainSequence();
		}
		return matchListIndexer.getBasicSequence(locator);
	}

	@Override
	public int getLength()
	{
		return matchListIndexer.getLength();
	}
	
	@Override
	public SequenceCluster getObject()
	{
		return cluster;
	}

	@Override
	public BasicIndexer getMainIndexer()
	{
		return new DefaultBasicIndexer(this, ClusterSpecialLocator.MAIN, 0);
	}

	@Override
	public SequenceLocator getMainLocator()
	{
		return ClusterSpecialLocator.MAIN;
	}
	
	@Override
	public BasicIndexer getConsensusIndexer()
	{
		if (consensus == null)
		{
			// Fails early here rather than later when a consensus part is resolved through the
			// returned indexer.
			throw new IllegalStateException("Cluster has no consensus sequence");
		}
		return new DefaultBasicIndexer(this, ClusterSpecialLocator.CONSENSUS, 0);
	}

	@Override
	public SequenceLocator getConsensusLocator()
	{
		// Returns null instead of throwing, so callers can test whether a consensus exists.
		return (consensus == null) ? null : ClusterSpecialLocator.CONSENSUS;
	}

	@Override
	public Region getSelection(final SequenceLocator locator)
	{
		// The selection is stored in sequence coordinates; a null region means nothing is selected
		// and is returned as is.
		Region region = getSequence(locator).getSelection().getRegion();
		if (region == null)
		{
			return null;
		}
		// A single-sequence indexer over this object maps the region's sequence coordinates into
		// alignment columns.
		return RegionTools.convertToAlignmentCoordinates(region, new DefaultSingleIndexer(this, locator));
	}

	@Override
	public Sequence getSequence(final SequenceLocator locator)
	{
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return cluster.getConsensus().getSequence();
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return cluster.getMainSequence();
		}
		return matchListIndexer.getSequence(locator);
	}

	@Override
	public int getSequenceChildCount(final SequenceLocator locator)
	{
		// Main and consensus are never split, so each has exactly one child.
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return 1;
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return 1;
		}
		return matchListIndexer.getSequenceChildCount(locator);
	}

	@Override
	public int getSequenceChildSeparator(final SequenceLocator locator, final int childIndex)
	{
		// The first separator is always 0; for a special sequence, any other child index returns
		// the full sequence length, giving separators 0 and length.
		if (childIndex == 0)
		{
			return 0;
		}
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return consensus.getSequence().getLength();
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return cluster.getMainSequence().getLength();
		}
		return matchListIndexer.getSequenceChildSeparator(locator, childIndex);
	}

	@Override
	public int getSequenceChildIndex(final SequenceLocator locator, final int sequencePosition)
	{
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return 0;
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return 0;
		}
		return matchListIndexer.getSequenceChildIndex(locator, sequencePosition);
	}
	
	/**
	 * Get the number of sequences, optionally including the special (main and consensus) sequences.
	 * @return The number of sequences.
	 */
	@Override
	public int getSequenceCount(final boolean includeSpecial, final boolean includeRegular)
	{
		int matchCount = matchListIndexer.getSequenceCount(includeSpecial, includeRegular);
		// Adds one for main, plus one for the consensus if present, to the count reported by the
		// MatchListIndexer.
		if (includeSpecial)
		{
			if (cluster.getConsensus() == null)
			{
				return matchCount + 1;
			}
			return matchCount + 2;
		}
		return matchCount;
	}
	
	/**
	 * Computed on first use and cached in offsetCorrection. A match start offset of 0 gives 0;
	 * otherwise the correction is offset minus 1, so an offset of 3 gives 2.
	 */
	private int consensusOffsetCorrection()
	{
		if (offsetCorrection == -1)
		{
			final int matchStartOffset = consensus.getMatchStartOffset();
			if (matchStartOffset == 0)
			{
				offsetCorrection = 0;
			} else
			{
				offsetCorrection = matchStartOffset - 1;
			}
		}
		return offsetCorrection;
	}
	
	@Override
	public SequenceLocator getSequenceLocator(final BasicSequence sequence)
	{
		// Identity comparison: only the cluster's own main and consensus objects map to special
		// locators, so equal-content copies fall through to the match list.
		if (sequence == cluster.getMainSequence())
		{
			return ClusterSpecialLocator.MAIN;
		}
		if (cluster.getConsensus() != null && sequence == cluster.getConsensus().getSequence())
		{
			return ClusterSpecialLocator.CONSENSUS;
		}
		return matchListIndexer.getSequenceLocator(sequence);
	}
	
	@Override
	public Iterator<SequenceLocator> getSequenceLocators(final boolean includeSpecial, final boolean includeRegular)
	{
		// Special sequences occupy the negative indices. With a consensus, includeSpecial true and
		// includeRegular false give the range -2 to 0, yielding MAIN then CONSENSUS.
		final int start = (includeSpecial ? (consensus == null ? -1 : -2) : 0);
		final int end = includeRegular ? matchCount : 0;
		return getSequenceLocators(start, end);
	}

	@Override
	public Iterator<SequenceLocator> getSequenceLocators(final SequenceLocator startLocator, final SequenceLocator endLocator)
	{
		// A null end locator maps to matchCount, so the iteration runs to the last match.
		int start = indexOf(startLocator);
		int end = indexOf(endLocator);
		return getSequenceLocators(start, end);
	}
	
	private int indexOf(final SequenceLocator locator)
	{
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return (consensus == null) ? -1 : -2;
		}
		else if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			return -1;
		}
		else if (locator == null)
		{
			return matchCount;
		}
		else
		{
			// Any locator that is neither special nor null must be an IndexSequenceLocator, or
			// this cast throws ClassCastException.
			return ((IndexSequenceLocator) locator).getIndex();
		}
	}
	
	private SequenceLocator locatorFor(final int index)
	{
		// Without a consensus, -1 is the main sequence, matching the start chosen in
		// getSequenceLocators and indexOf.
		if (index == -2 || (index == -1 && consensus == null))
		{
			return ClusterSpecialLocator.MAIN;
		}
		else if (index == -1)
		{
			return ClusterSpecialLocator.CONSENSUS;
		}
		else if (index == this.matchCount)
		{
			return null;
		}
		else
		{
			return IndexSequenceLocator.valueOf(index);
		}
	}
	
	private Iterator<SequenceLocator> getSequenceLocators(final int start, final int end)
	{
		// Equal start and end give an empty iterator; a start past the end is rejected.
		if (end >= start)
		{
			return new Iterator<SequenceLocator>()
				{
					private int index = start;
					@Override
					public boolean hasNext()
					{
						return index < end;
					}
					
					@Override
					public SequenceLocator next()
					{
						// Stepping past the end throws, as the Iterator contract requires.
						if (index == end)
						{
							throw new NoSuchElementException();
						}
						return locatorFor(index++);
					}
					
					@Override
					public void remove()
					{
						throw new UnsupportedOperationException();
					}
				};
		}
		else
		{
			throw new IllegalArgumentException("end less than start");
		}
	}
	
	/** Get the position, local to the specified sequence, corresponding to the specified position in the alignment.
	 * @param locator Identifies the sequence.
	 * @param childIndex The index of a child.
	 * @param alignmentPosition The position in the alignment.
	 * @return the zero-based position in the sequence.
	 */	
	@Override
	public int getSequencePosition(final SequenceLocator locator, final int childIndex, final int alignmentPosition)
	{
		return getSequencePosition(SequencePart.valueOf(locator, childIndex), alignmentPosition);
	}
	
	@Override
	public int getSequencePosition(final SequencePart part, final int alignmentPosition)
	{
		if (part == SequencePart.CONSENSUS)
		{
			// Turns the alignment column into an offset within the consensus match before moving
			// the shared iterator. With start 10, correction 2 and column 15, it moves to 7 and
			// returns the sequence position found there.
			consensusMatchPositionIterator.moveTo(alignmentPosition - consensusSequenceAlignmentStart + consensusOffsetCorrection());
			return consensusMatchPositionIterator.next();
		}
		if (part == SequencePart.MAIN)
		{
			// The main sequence's position comes straight from the global alignment under the
			// current includeEnds setting.
			return globalAlignment.getMainPosition(includeEnds, alignmentPosition);
		}
		return matchListIndexer.getSequencePosition(part, alignmentPosition);
	}
	
	/** 
	 * Get the start of the (simple) region occupied by a sequence in the alignment measured in alignment coordinates.
	 * @param locator Identifies the sequence.
	 * @return The zero-based start of the region.
	 */
	@Override
	public int getSequenceStart(final SequenceLocator locator)
	{
		// The single-argument SequencePart form stands for the whole sequence, not one child.
		return getSequenceStart(SequencePart.valueOf(locator));
	}
	
	/** 
	 * Get the start of the (simple) region occupied by a sequence in the alignment measured in alignment coordinates.
	 * @param part Identifies part of a sequence.
	 * @return The zero-based start of the region.
	 */
	@Override
	public int getSequenceStart(SequencePart part)
	{
		if (part == SequencePart.CONSENSUS)
		{
			// Fixed at construction; the consensus start does not depend on includeEnds.
			return consensusSequenceAlignmentStart;
		}
		if (part == SequencePart.MAIN)
		{
			return globalAlignment.getMainStart(includeEnds);
		}
		return matchListIndexer.getSequenceStart(part);
	}
	
	/** 
	 * Get the start of the (simple) region occupied by a sequence in the alignment measured in alignment coordinates.
	 * @param locator Identifies the sequence.
	 * @param childIndex Identifies part of the sequence.
	 * @return The zero-based start of the region.
	 */
	@Override
	public int getSequenceStart(final SequenceLocator locator, final int childIndex)
	{
		return getSequenceStart(SequencePart.valueOf(locator, childIndex));
	}
	
	@Override
	public int getSequenceEnd(SequenceLocator locator)
	{
		return getSequenceEnd(SequencePart.valueOf(locator));
	}
	
	@Override
	public int getSequenceEnd(SequenceLocator locator, int childIndex)
	{
		return getSequenceEnd(SequencePart.valueOf(locator, childIndex));
	}
	
	@Override
	public int getSequenceEnd(SequencePart part)
	{
		if (part == SequencePart.CONSENSUS)
		{
			// End is the start plus the match length minus the same correction used for positions.
			// A start of 10, length 50 and correction 2 give 58.
			return consensusSequenceAlignmentStart + consensus.getMatchLength() - consensusOffsetCorrection();
		}
		if (part == SequencePart.MAIN)
		{
			return globalAlignment.getMainEnd(includeEnds);
		}
		return matchListIndexer.getSequenceEnd(part);
	}

	@Override
	public int getAlignmentPosition(final SequenceLocator locator, final int sequencePosition, final boolean isFirst)
	{
		// Reverse lookup is unsupported for the consensus and for alignments that cannot provide
		// it; knowsAlignmentPositions reports the same condition.
		if (!knowsAlignmentPositions || locator == ClusterSpecialLocator.CONSENSUS)
		{
			throw new UnsupportedOperationException();
		}
		
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return globalAlignment.getAlignmentPositionMain(includeEnds, sequencePosition, isFirst);
		}
		return matchListIndexer.getAlignmentPosition(locator, sequencePosition, isFirst);
	}

	@Override
	public boolean isCircular()
	{
		return matchListIndexer.isCircular();
	}

	@Override
	public int getStep(final SequenceLocator locator)
	{
		if (locator == ClusterSpecialLocator.CONSENSUS)
		{
			// Consensus step comes from its local alignment; the main sequence always advances one
			// position per step.
			return cluster.getConsensus().getLocalAlignment().getStep();
		}
		if (locator == ClusterSpecialLocator.MAIN)
		{
			return 1;
		}
		return matchListIndexer.getStep(locator);
	}

	@Override
	public int getMinimumChildDistance(final SequenceLocator locator)
	{
		// Special sequences have a single child, so the distance between children is reported as
		// the maximum int.
		if (locator.isSpecial())
		{
			return Integer.MAX_VALUE;
		}
		return matchListIndexer.getMinimumChildDistance(locator);
	}

	@Override
	public boolean isCovering(final SequenceLocator locator, final int alignmentPosition)
	{
		return isCovering(SequencePart.valueOf(locator), alignmentPosition);
	}
	
	@Override
	public boolean isCovering(final SequenceLocator locator, final int childIndex, final int alignmentPosition)
	{
		return isCovering(SequencePart.valueOf(locator, childIndex), alignmentPosition);
	}
	
	@Override
	public boolean isCovering(final SequencePart part, final int alignmentPosition)
	{
		// Coverage uses the half-open range start to end, so the end column itself is not covered.
		if (alignmentPosition < getSequenceStart(part) || getSequenceEnd(part) <= alignmentPosition)
		{
			return false;
		}
		// Special parts cover every column within their range; regular parts get a further check
		// from the MatchListIndexer.
		if (part == SequencePart.CONSENSUS || part == SequencePart.MAIN)
		{
			return true;
		}
		return matchListIndexer.isCovering(part, alignmentPosition);
	}

	@Override
	public boolean knowsAlignmentPositions(final SequenceLocator locator)
	{
		return knowsAlignmentPositions && locator != ClusterSpecialLocator.CONSENSUS;
	}

	@Override
	public boolean isIncludingUnalignedEnds()
	{
		return this.includeEnds;
	}
	
	@Override
	public ConsensusIndexer getExcludeEndsIndexer()
	{
		// Returns this when ends are already excluded; otherwise a new indexer over the same
		// alignment with includeEnds false.
		return includeEnds ? new SequenceClusterIndexer(cluster, globalAlignment, false) : this;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("SequenceClusterIndexer[");
		sb.append(cluster.getName());
		// Full alignment strings are drawn only for small clusters: a main sequence under 100 long
		// and fewer than 10 matches.
		if (cluster.getMainSequence().getLength() < 100 && matchCount < 10)
		{
			sb.append(",\n");
			String[] strings = SequenceClusterTools.getStrings(cluster, includeEnds);
			for (int i = 0; i < strings.length; i++)
			{
				sb.append("\n");
				sb.append(strings[i]);
			}
		}
		// Matches are listed one per line only when there are fewer than 10.
		if (matchCount < 10)
		{
			sb.append(",\n");
			for (int i = 0; i < matchCount; i++)
			{
				sb.append(cluster.getMatch(i));
				sb.append("\n");
			}
		}
		sb.append("]");
		return sb.toString();
	}
}
