/*
 * Finds parts of a sequence that match entries of a reference database and returns the longest
 * stretch left clear of those matches. The constructor builds word lists of the database once, for
 * forward and reverse complement use. Each trim call picks candidate entries by word matching, and
 * compare aligns each one locally around its fix points and marks matched query positions in the
 * shared suspect array. A match strong enough on its own is masked out and compare runs again, so
 * trim can then look for the longest unmarked run.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.base.algo.alignment.pairwise.Aligner;
import com.zalvevio.base.algo.alignment.pairwise.LocalAligner;
import com.zalvevio.base.algo.alignment.pairwise.local.FastFixPointLocalAffineGapAligner;
import com.zalvevio.base.algo.alignment.pairwise.matcher.Matcher;
import com.zalvevio.base.algo.alignment.pairwise.matcher.SequenceMatcher;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.datatypes.bioinformatics.alignment.FixPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Trim sequences comparing them to a database. */

public class DatabaseTrimmer extends AbstractProgressMeasurable implements Trimmer
{
	/**
	 * Categories are ordered so they can be compared with categoryLimit; CATEGORY_NO ranks below
	 * all of them, and CATEGORY_NAMES is indexed by the values 0 to 2.
	 */
	public static final int CATEGORY_STRONG = 2;

	public static final int CATEGORY_MODERATE = 1;

	public static final int CATEGORY_WEAK = 0;

	static private final int CATEGORY_NO = -1;

	static private final String[] CATEGORY_NAMES = {"weak", "moderate", "strong"};

	/**
	 * Matches at most this far from the nearer query end get the lower score thresholds in
	 * getCategory; the value also sets the minimum length of a stretch that trim returns.
	 */
	static private final int SUPECT_DISTANCE = 50;

	/**
	 * Extra positions kept on both sides of the outermost fix points when cutting subsequences,
	 * clipped to the sequence bounds.
	 */
	static private final int EXTRA_SEQUENCE = 50;

	private List<Sequence> database;

	private WordMatcher wordMatcher;

	private FastFixPointLocalAffineGapAligner lowLevelAligner;

	private Aligner aligner;

	private List<DoubleInt>[] wordLists;

	private List<DoubleInt>[] wordListsReverse;

	/**
	 * Per-position marks on the query, filled by compare and read by trim; null means no match
	 * reached categoryLimit.
	 */
	private boolean[] suspect = null;

	private int categoryLimit;

	public DatabaseTrimmer(List<Sequence> database, int categoryLimit)
	{
		this(database, categoryLimit, null);
	}

	public DatabaseTrimmer(List<Sequence> database, int categoryLimit, Activity progressMeasurer)
	{
		this.database = database;

		this.categoryLimit = categoryLimit;

		wordMatcher = new WordMatcher(AlphabetTools.getDnaAlphabet(), 7, 0.1);

		if (progressMeasurer != null)
			wordMatcher.setActivity(progressMeasurer.getChildActivity(0.5));

		wordLists = wordMatcher.getWordLists(database, false);

		if (progressMeasurer != null && progressMeasurer.shouldStop())
			return;

		if (progressMeasurer != null)
			wordMatcher.setActivity(progressMeasurer.getChildActivity(0.5));

		wordListsReverse = wordMatcher.getWordLists(database, true);

		if (progressMeasurer != null && progressMeasurer.shouldStop())
			return;

		int[][] scores =
		{
			{  1, -5, -5, -5, -5 },
			{ -5,  1, -5, -5, -5 },
			{ -5, -5,  1, -5, -5 },
			{ -5, -5, -5,  1, -5 },
			{ -5, -5, -5, -5, -5 },
		};

		Matcher matcher = new SequenceMatcher(scores);

		lowLevelAligner = new FastFixPointLocalAffineGapAligner(matcher, -6, -3);

		aligner = new LocalAligner(lowLevelAligner);
	}

	public DoubleInt trim(Sequence seq)
	{
		return trim(seq, new DoubleInt(0, seq.getLength()));
	}

	public DoubleInt trim(Sequence seq, DoubleInt previouslyTrimmed)
	{
		suspect = null;

		List<Sequence> seqList = new ArrayList<Sequence>(); seqList.add(seq);

		double progressStart = 0.1, progressEnd = 0.5;
		// Candidate database entries that share words with the query; n3 of each match is the
		// database index.
		Set<TripleInt> matches = wordMatcher.getMatchPairs(wordLists, database.size(), seqList, 1, true);
		int matchIndex = 0;
        for( Iterator<TripleInt> itMatches = matches.iterator(); itMatches.hasNext(); )
		{
			setProgress(progressStart + (progressEnd - progressStart) * matchIndex / matches.size());
			matchIndex++;

			TripleInt ti = itMatches.next();
			Sequence seq1 = database.get(ti.n3);
			compare(seq1, seq, true);
		}

		setProgress(progressEnd);

		progressStart = 0.6; progressEnd = 1.0;

		matches = wordMatcher.getMatchPairs(wordListsReverse, database.size(), seqList, 1, true);
		matchIndex = 0;
        for( Iterator<TripleInt> itMatches = matches.iterator(); itMatches.hasNext(); )
		{
			matchIndex++;

			setProgress(progressStart + (progressEnd - progressStart) * matchIndex / matches.size());
			TripleInt ti = itMatches.next();

			Sequence seq1 = database.get(ti.n3);
			// The reverse pass compares the reverse complement of each candidate, with its trace
			// data removed, against the unchanged query.
			Sequence seq1rev = SequenceTools.getReverseComplement(seq1);
			TraceDataTools.removeTraceData(seq1rev);

			compare(seq1rev, seq, true);

			seq1rev.increaseUsage();
			seq1rev.decreaseUsage();
        }

		setProgress(progressEnd);

		if (suspect == null)
		{
			return null;
		}

		int bestStart = 0;
		int bestEnd = 0;
		// Starting at SUPECT_DISTANCE - 1 means only a clear stretch of at least SUPECT_DISTANCE
		// positions replaces the (0, 0) default.
		int bestLength = SUPECT_DISTANCE - 1;

		int lastSuspectPosition = 0;
        // Treating n2 as suspect closes the last stretch. Example: for length 300 with 0..39
        // suspect, lastSuspectPosition is 40 after pos 39, and pos 300 gives length 260, so (40,
        // 300).
        for (int pos = previouslyTrimmed.n1; pos <= previouslyTrimmed.n2; pos++)
		{
			if (pos == previouslyTrimmed.n2 || suspect[pos])
			{
				if (bestLength < pos - lastSuspectPosition)
				{
					bestLength = pos - lastSuspectPosition;
					bestStart = lastSuspectPosition;
					bestEnd = pos;
				}

				lastSuspectPosition = pos + 1;
			}
		}

		return new DoubleInt(bestStart, bestEnd) ;
	}

	private void compare(Sequence seq1orig, Sequence seq2orig, boolean deep)
	{
		Sequence seq1 = seq1orig, seq2 = seq2orig;

		List<FixPoint> fpList = null;
        fpList = wordMatcher.getFixPoints(seq1, seq2);

		// First and last fix points bound the region to align, so at least two are needed.
		if (fpList.size() < 2)return;

		FixPoint first = fpList.get(0);
		FixPoint last  = fpList.get(fpList.size() - 1);

		int pos1a = first.minPosition1 - EXTRA_SEQUENCE; 
		if (pos1a < 0)pos1a = 0;
		int pos1b = last.maxPosition1  + EXTRA_SEQUENCE; 
		if (pos1b > seq1.getLength())pos1b = seq1.getLength();

		int pos2a = first.minPosition2 - EXTRA_SEQUENCE; 
		if (pos2a < 0)pos2a = 0;
		int pos2b = last.maxPosition2  + EXTRA_SEQUENCE; 
		if (pos2b > seq2.getLength())pos2b = seq2.getLength();

		seq1 = seq1.getSubsequence(new Region(pos1a, pos1b));
		seq1.startNoUndoBlock();
		TraceDataTools.removeTraceData(seq1);
		seq1.endNoUndoBlock();

		seq2 = seq2.getSubsequence(new Region(pos2a, pos2b));
		seq2.startNoUndoBlock();
		TraceDataTools.removeTraceData(seq2);
		seq2.endNoUndoBlock();

		aligner.setSequenceOne(seq1);
    	aligner.setSequenceTwo(seq2);

		// Fix points are shifted in place into the coordinates of the cut subsequences before the
		// aligner gets them.
		for (Iterator<FixPoint> it = fpList.iterator(); it.hasNext(); )
		{
			FixPoint fp = it.next();
			fp.minPosition1 -= pos1a;
			fp.maxPosition1 -= pos1a;
			fp.minPosition2 -= pos2a;
			fp.maxPosition2 -= pos2a;
		}

    	lowLevelAligner.setFixPoints(fpList);

		int score = aligner.getScore();

		int[][] indices = aligner.getAlignmentIndices();

		if (indices.length == 0)return;

		// Column 1 of the alignment indices is the seq2 position; adding pos2a maps it back to
		// seq2orig, and trimSuffix is exclusive.
		int trimPrefix = indices[0][1] + pos2a;
		int trimSuffix = indices[indices.length - 1][1] + 1 + pos2a;

		// distToEnd is the smaller gap before or after the match. Example: length 500, match
		// 20..120 gives min(380, 20) = 20.
		int distToEnd = seq2orig.getLength() - trimSuffix;
		if (distToEnd > trimPrefix)distToEnd = trimPrefix;

		// Example: score 20 is moderate at distToEnd 20 but no category at distToEnd 100.
		if (getCategory(distToEnd, score) >= categoryLimit)
		{
			if (suspect == null)
			{
				suspect = new boolean[seq2orig.getLength()];

				Arrays.fill(suspect, false);
			}

            for (int pos = trimPrefix; pos < trimSuffix; pos++)
			{
				suspect[pos] = true;
			}
		}

		// Distance 0 applies the lenient thresholds; if met, the matched range of a sequence from
		// seq2orig.createObject() is filled with the value alphabet size and compared again, so
		// further matches elsewhere in the query can be marked.
		if (getCategory(0, score) >= categoryLimit)
		{
			Sequence newSeq2 = (Sequence)seq2orig.createObject();

			newSeq2.startNoUndoBlock();
			TraceDataTools.removeTraceData(newSeq2);

			byte[] symbols = new byte[trimSuffix - trimPrefix];
			Arrays.fill(symbols, newSeq2.getAlphabet().size());

			newSeq2.replaceSymbols(symbols, trimPrefix, trimSuffix);
			newSeq2.endNoUndoBlock();

			compare(seq1orig, newSeq2, false);

			newSeq2.increaseUsage();
			newSeq2.decreaseUsage();
		}

		if (seq1 != seq1orig)
		{
			seq1.increaseUsage();
			seq1.decreaseUsage();
		}

		if (seq2 != seq2orig)
		{
			seq2.increaseUsage();
			seq2.decreaseUsage();
		}
    }

	/**
	 * Near an end the strong, moderate and weak thresholds are 24, 19 and 16; elsewhere 30, 25 and
	 * 23.
	 */
	private int getCategory(int distToEnd, int score)
	{
		if (distToEnd <= SUPECT_DISTANCE)
		{
			if (score >= 24)return CATEGORY_STRONG;
			if (score >= 19)return CATEGORY_MODERATE;
			if (score >= 16)return CATEGORY_WEAK;
		}
		else
		{
			if (score >= 30)return CATEGORY_STRONG;
			if (score >= 25)return CATEGORY_MODERATE;
			if (score >= 23)return CATEGORY_WEAK;
		}

		return CATEGORY_NO;
	}

	public static String[] getCategoryNames()
	{
		return CATEGORY_NAMES;
	}
}
