package com.zalvevio.genomics.base.algo.mergeoverlapping;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MergeOverlappingPairsInterpreter;
import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job used to merge the overlapping read pairs of a portion of a sequence list.
 */
public class MergeOverlappingPairsJob implements Callable<MergeOverlappingPairsJob.MergeOverlappingPairsJobResult>
{
	/**
	 * start is inclusive and end exclusive. Reads are taken two at a time from start, so start
	 * must be the first read of a pair and end - start must be even.
	 */
	private final int start, end;
	private final NucleotideSequenceList sl;
	private final MergeOverlappingPairsAligner aligner;
	private Activity activity;
	// Used to copy the reads of a merged pair before annotating them
	private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
	private static final String FEATURE_TYPE = "Overlap";
	private static final String FEATURE_NAME = "Overlap";

	/**
	 * Construct a job that can merge into a single read pairs that overlap
	 * 
	 * @param sl
	 *            The sequence list which contains the pair of read that will be merged. The sequence list must be
	 *            organized in such a way that odd read will be aligned against an even read.
	 * @param start
	 *            The first read's index in the sequence
	 * @param end
	 *            One after the last read to be merged
	 * @param interpreter
	 *            Algorithm parameter interpreter that will be used to determine the job's parameters
	 * @param activity
	 *            Activity used to report progress and check for cancellation
	 */
	public MergeOverlappingPairsJob(NucleotideSequenceList sl, int start, int end,
			MergeOverlappingPairsInterpreter interpreter, Activity activity)
	{
		// end is exclusive, so it may equal the list size.
		if (end > sl.size())
		{
			throw new IllegalArgumentException("End (" + end + ") larger than sequence lsit size (" + sl.size() + ")");
		}
		this.start = start;
		this.end = end;
		this.sl = sl;
		this.activity = activity;
		// Matches score 1. The interpreter's mismatch and gap costs are negated so they lower the
		// score.
		aligner = new MergeOverlappingPairsAligner(1, -interpreter.misMatchCost.get(), -interpreter.gapCost.get(),
				interpreter.maxUnalignedEnd.get(), interpreter.minScore.get());
	}

	@Override
	public MergeOverlappingPairsJobResult call() throws Exception
	{
		MergeOverlappingPairsJobResult result = new MergeOverlappingPairsJobResult();
		Iterator<BasicSequence> it = sl.asIoListofBasicSequences().subList(start, end).iterator();
		BasicSequence mergedSeq;
		int i = 0;
		while (it.hasNext())
		{
			BasicSequence first = it.next();
			// An odd read count leaves the last read without a partner. The whole job then fails
			// and its partial result is never returned.
			if (!it.hasNext())
			{
				throw new AlgoException("Invalid number of reads in sequence list expected event number of reads");
			}
			BasicSequence second = it.next();
			// Align the pair; the result receives the alignment score and overlap positions
			mergedSeq = aligner.align(first, second, result);
			if (mergedSeq == null)
			{
				// There is no enough match between the sequence
				result.addNonMerged(first, second);
			}
			else
			{
				// Possible merge, annotate the 2 initial sequences and add the merged one
				first = FACTORY.createBasicSequence(first);
				// Must follow align, since the annotation uses the overlap positions the aligner
				// just reported for this pair. The copies get the feature instead of the list's
				// own reads.
				result.annotateFirstSequence(first);
				second = FACTORY.createBasicSequence(second);
				result.annotateSecondSequence(second);
				result.addMerged(first, second, mergedSeq);
			}
			// i counts pairs, not reads.
			i++;
			// True once every 1024 pairs (i = 1024, 2048, ...), so stop checks and progress
			// updates stay infrequent.
			if ((i & 1023) == 0)
			{
				// Cancellation is only noticed here, between batches of pairs.
				activity.checkStop();
				activity.setProgress((double) i / (end - start));
			}
		}
		activity.setProgress(1);
		return result;
	}

	/**
	 * Collects the outcome of one job and receives the aligner's callbacks. lastSeq1Pos and
	 * lastSeq2Pos hold only the latest pair's positions, so annotation must happen before the next
	 * align call.
	 */
	public static class MergeOverlappingPairsJobResult implements MergeOverlappingPairsAligner.AlignScoresReceiver
	{
		private final List<BasicSequence> merged = CreateList.of();
		private final List<BasicSequence> nonMerged = CreateList.of();
		private final FrequencyDistribution score, mergedLength, readLength, overlap;
		private int mergedCount = 0, nonMergedCount = 0, lastSeq1Pos, lastSeq2Pos;

		public MergeOverlappingPairsJobResult()
		{
			score = new FrequencyDistribution();
			mergedLength = new FrequencyDistribution();
			overlap = new FrequencyDistribution();
			readLength = new FrequencyDistribution();
		}

		/**
		 * Counts reads, so one merged pair adds 2. Overlap is the combined length minus the merged
		 * length, e.g. 150 + 150 merged into 250 gives 50.
		 */
		public void addMerged(BasicSequence first, BasicSequence second, BasicSequence mergedSeq)
		{
			merged.add(mergedSeq);
			mergedCount += 2;
			mergedLength.add(mergedSeq.getLength());
			int len = first.getLength() + second.getLength();
			readLength.add(len);
			overlap.add(len - mergedSeq.getLength());
		}

		/**
		 * Both reads are kept unchanged and adjacent, first then second, so the pairing survives.
		 */
		public void addNonMerged(BasicSequence first, BasicSequence second)
		{
			nonMerged.add(first);
			nonMerged.add(second);
			nonMergedCount += 2;
		}

		@Override
		public void addScore(int score)
		{
			this.score.add(score);
		}

		@Override
		public void addSequence1Pos(int pos)
		{
			lastSeq1Pos = pos;
		}

		@Override
		public void addSequence2Pos(int pos)
		{
			lastSeq2Pos = pos;
		}

		public List<BasicSequence> getMerged()
		{
			return merged;
		}

		public List<BasicSequence> getNonMerged()
		{
			return nonMerged;
		}

		/**
		 * Only the sequence lists are emptied. Counters and distributions are kept for the report.
		 */
		public void clear()
		{
			merged.clear();
			nonMerged.clear();
		}

		public FrequencyDistribution getScore()
		{
			return score;
		}

		public FrequencyDistribution getReadLength()
		{
			return readLength;
		}

		public FrequencyDistribution getOverlapLength()
		{
			return overlap;
		}

		public FrequencyDistribution getMergedLength()
		{
			return mergedLength;
		}

		public int getMergedCount()
		{
			return mergedCount;
		}

		public int getNonMergedCount()
		{
			return nonMergedCount;
		}

		public void annotateFirstSequence(BasicSequence seq)
		{
			annotateSequence(seq, lastSeq1Pos);
		}

		public void annotateSecondSequence(BasicSequence seq)
		{
			annotateSequence(seq, lastSeq2Pos);
		}

		private void annotateSequence(BasicSequence seq, int pos)
		{
			// The feature starts at the position the aligner reported for this read.
			Feature f = new Feature(FEATURE_TYPE, new Region(pos, seq.getLength(), Region.Strand.PLUS), FEATURE_NAME);
			// No-undo blocks are only available on ClcObject
			if (seq instanceof ClcObject)
			{
				((ClcObject) seq).startNoUndoBlock();
			}
			seq.addFeature(f);
			if (seq instanceof ClcObject)
			{
				((ClcObject) seq).endNoUndoBlock();
			}
		}
	}
}
