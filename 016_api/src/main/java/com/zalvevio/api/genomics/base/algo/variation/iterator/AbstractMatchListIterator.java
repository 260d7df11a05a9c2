/*
 * Walks the read alignments of a match list across a main-sequence range and sends each aligned
 * column to position handlers that subclasses create. While a handler runs, the instance itself
 * describes the current read, segment and column through its PositionInfo and AlignmentInfo
 * getters. iterate takes matches in main-start order, one index cursor per round, with later
 * rounds trailing earlier ones. setCurrentEnd grows the circular handler arrays and initialises
 * handlers, and setCurrentStart calls done on handlers a round has moved past. For each match,
 * processMatch resets per-read state, marks repeats or counts overlapping child columns, then
 * hands each child alignment to processAlignment, which steps main and read positions together.
 * iterateFromCollector instead replays positions from a collector, sharing pooled handlers between
 * rounds through a map.
 */
package com.zalvevio.api.genomics.base.algo.variation.iterator;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.CircularBulkByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.base.util.iterator.MovableIntegerIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.combinedvariantcaller.IllegalMatchException;
import com.zalvevio.api.genomics.base.algo.variation.PairedReversalObserver;

import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Subclasses supply createPositionHandler and may override the three ignore hooks. Handlers
 * receive this instance, so every getter answers for the column being handled at the moment of the
 * callback.
 */
public abstract class AbstractMatchListIterator implements SingleMatchListIterator, PositionInfo, AlignmentInfo {
	// Local constants

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo,
			"AbstractMatchListIterator");

	// Protected fields

	protected MatchList matchList;

	// Private fields

	/** The list of matches */
	private final List<ScatteredLocalAlignment> matches;

	/** The main symbol source */
	protected SymbolSource symbolSource;

	/**
	 * Created on first use by getMainResidueIterator and kept for later calls.
	 */
	private BulkByteIterator mainResidueIterator;

	/** The parameters for the iteration */
	private MatchListIteratorParameters parameters;

	/** The residues of the main sequence */
	private byte[] mainSymbols;

	/** Whether insert positions should require at least one gap */
	private boolean requireOneGap;

	/** Handlers for each match position */
	private PositionHandler[] matchHandlers;

	/**
	 * Handlers for each insert position. The first index is the main position
	 * and the second is the insert position
	 */
	private PositionHandler[][] insertHandlers;

	/**
	 * matchIsRepeat[i] is true if i is a repeat and is not part of any valid
	 * contig
	 */
	private boolean[] matchIsRepeat;

	/**
	 * insertIsRepeat[i] is true if i (insert that starts before position i) is
	 * repeat and is not part of any valid contig
	 */
	private boolean[] insertIsRepeat;

	/** The number of rounds requested for the iteration */
	private final int roundCount;

	/**
	 * True when the parameters give a repeat minimum length other than -1. Round 0 is then an
	 * extra leading round that only marks repeats, and every handler call uses round - 1.
	 */
	boolean skipRepeatRegions;

	/**
	 * The current start position for each round. Always within bounds of the
	 * iteration
	 */
	private int[] currentStarts;

	/** The current end position for each round. Bounded by next start position */
	private int[] currentEnds;

	/** The start bound for this iteration */
	protected int start;

	/** The end bound for this iteration */
	protected int end;

	/**
	 * Last main position whose insert columns are still handled: end - 1 when the trailing insert
	 * is skipped, otherwise end.
	 */
	private int insertEnd;

	/** The global alignment */
	protected GlobalAlignment globalAlignment;

	/**
	 * Records the left and right reversal of each paired read in resetForMatch; subclasses read it
	 * through getPairedReversalObserver.
	 */
	private PairedReversalObserver pairedReversalObserver = new PairedReversalObserver();

	// Private attributes for current match

	private static class IndexCursor {

		/**
		 * Walks match indices [startMatch, endMatch). For a circular sequence it first walks the
		 * wrapped range [startWrappedMatch, endWrappedMatch) and then jumps to startMatch. The
		 * wrapped bounds stay -1 when no wrapped range is used.
		 */
		private final int startWrappedMatch;
		private final int endWrappedMatch;
		private final int startMatch;
		private final int endMatch;
		private boolean wrapped;
		private int currentMatch;

		/**
		 * Plain cursor: starts at startMatch and never enters the wrapped state.
		 */
		public IndexCursor(final int startMatch, final int endMatch) {
			this.startMatch = startMatch;
			this.endMatch = endMatch;
			this.startWrappedMatch = -1;
			this.endWrappedMatch = -1;
			this.wrapped = false;
			this.currentMatch = startMatch;
		}

		/**
		 * Wrapped cursor: starts inside the wrapped range, so matches that run past the end of the
		 * sequence come first.
		 */
		public IndexCursor(final int startMatch, final int endMatch,
				final int startWrappedMatch, final int endWrappedMatch) {
			this.startMatch = startMatch;
			this.endMatch = endMatch;
			this.startWrappedMatch = startWrappedMatch;
			this.endWrappedMatch = endWrappedMatch;
			this.wrapped = true;
			this.currentMatch = startWrappedMatch;
		}

		public boolean insideIndex() {
			// While wrapped, the bound is the end of the wrapped range; after the jump it is
			// endMatch.
			return wrapped ? currentMatch < endWrappedMatch : currentMatch < endMatch;
		}

		public int get() {
			return currentMatch;
		}

		public void advance() {
			// Leaving the last wrapped index jumps to startMatch and clears wrapped. Example:
			// wrapped range 5..7 (end 8) and plain range 0..3 visit 5, 6, 7, 0, 1, 2, 3.
			if (wrapped && currentMatch == endWrappedMatch - 1) {
				currentMatch = startMatch;
				wrapped = false;
			} else {
				++currentMatch;
			}
		}

		@Override
		public String toString() {
			return "IndexCursor [wrapped=" + wrapped + ", startWrappedMatch="
					+ startWrappedMatch + ", endWrappedMatch=" + endWrappedMatch
					+ ", startMatch=" + startMatch + ", endMatch=" + endMatch
					+ ", currentMatch=" + currentMatch + "], insideIndex = "
					+ insideIndex();
		}

		public boolean isWrapped() {
			return wrapped;
		}
	}

	/**
	 * Match being processed; getQualities reads the quality scores of its base sequence.
	 */
	private ScatteredLocalAlignment match;

	/** The read residues */
	private byte[] readSymbols;

	/** The read qualities */
	private byte[] qualities;

	/**
	 * Sentinel stored in qualities when the sequence has no scores, so the lookup is not repeated;
	 * getQualities turns it back into null.
	 */
	private static final byte[] NO_QUALITIES = new byte[] {};

	/**
	 * Set per match by resetForMatch. It selects the per-segment handling in
	 * reverseComplementAsMatch, reverseAsMatch and processMatch.
	 */
	private boolean isPaired;

	/** True if this is not a paired read, but it stems from a broken pair */
	private boolean isFromBrokenPair;

	/** True if this locAli is a local alignment in a set of multiple matches */
	private boolean isFromNonSpecificMatch;

	/** Is the left segment reversed? */
	private boolean leftReversed;

	/** Is the right segment reversed? */
	private boolean rightReversed;

	/** The index of the first right child alignment */
	private int firstRightChildIndex;

	/**
	 * Flags of the left child alignment of a pair. processMatch uses them to set isFirstSegment
	 * and isLastSegment for children of the left segment.
	 */
	private Set<AlignmentFlag> leftAlignmentFlags;

	/**
	 * The same for children from firstRightChildIndex onward.
	 */
	private Set<AlignmentFlag> rightAlignmentFlags;

	/** Is the current segment the first segment of a pair? */
	private boolean isFirstSegment;

	/** Is the current segment the last segment of a pair? */
	private boolean isLastSegment;

	/** The length of the left segment */
	private int leftLength;

	/**
	 * Stays NO_OVERLAP unless processOverlaps found a column covered more than once by children of
	 * the current match; then it is tempOverlap.
	 */
	private OverlapInformation overlaps = OverlapInformation.NO_OVERLAP;

	/**
	 * Reused for every match so the table is not allocated again; clear() resets it.
	 */
	private Overlaps tempOverlap = new Overlaps();

	/**
	 * The current read position, in reverse orientation if matching in reverse.
	 * A reverse position is represented by the complement of the position (~pos)
	 */
	private int readPos;

	/**
	 * The current main sequence position. A position in an insert is represented
	 * by the complementary position, that is, if the main position is the same
	 * but the row is in an insert after that position, then the main position is
	 * the complement of the real position (~pos).
	 */
	private int mainPos;

	/**
	 * The vertical alignment position. 0 = leftmost column, no matter the
	 * orientation
	 */
	private int currentAlignmentPos;

	/** The minimum position to iterate over inside the alignment */
	private int alignmentMinPos;

	/** The maximum iteration position inside the alignment */
	private int alignmentMaxPos;

	/** Is the current mapping reversed? */
	private boolean reverse;

	/**
	 * Main start of the current child when part of the read lies before it, unaligned; null
	 * otherwise.
	 */
	private Integer firstUnalignedEndMainPosition;

	/**
	 * Main end of the current child when part of the read lies after it, taken modulo the main
	 * length when it runs past the end; null otherwise.
	 */
	private Integer lastUnalignedEndMainPosition;

	/**
	 * The un-cropped start position. This corresponds to the 0 position in the
	 * segment orientation
	 */
	private int alignmentStartPosition;

	/**
	 * The un-cropped end position. This is the position after the last position
	 * in the segment orientation
	 */
	private int alignmentEndPosition;

	/**
	 * Whether overlapping children of this match disagree at the current column, as read from
	 * overlaps.
	 */
	private boolean conflict;

	/**
	 * How many columns of this match, including the current one, are still to be handled at the
	 * current cell.
	 */
	private int remainingAlignmentsAtPosition;

	/**
	 * True at the column where the child's unaligned start begins.
	 */
	private boolean isUnalignedEndBeforePosition;

	/**
	 * True at the column just before the child's unaligned end.
	 */
	private boolean isUnalignedEndAfterPosition;

	/**
	 * Reused lookup key for the current column: subPos -1 for a match column, otherwise the insert
	 * index.
	 */
	private AbstractMatchListIterator.PosAndSubPos posAndSubPos = new PosAndSubPos();

	/**
	 * Lag between rounds in iterate. A round handles its next alignment only if that alignment
	 * ends more than delay positions before the start of the round in front of it.
	 */
	private int delay = 1;

	/**
	 * Set through setGenerateAlignStart. It makes iterateFromCollector call basicAlignmentEnd and
	 * basicAlignmentStart whenever positions stop moving forward.
	 */
	private boolean generateAlignStart;

	/**
	 * Last position handled in iterateFromCollector; shouldGenerateAlignStart compares the next
	 * column against it.
	 */
	private int lastPosition;

	/**
	 * Sub position paired with lastPosition, -1 for a match column.
	 */
	private int lastSubPosition;

	/**
	 * setupInfo sets both alternatives to the forward symbol before each handler call; a handler
	 * may then change the second one.
	 */
	private byte alternativeSymbol1;

	private byte alternativeSymbol2;

	/**
	 * Child alignment currently in processAlignment; null during iterateFromCollector.
	 */
	private BasicLocalAlignment basicLocalAlignment;

	/**
	 * Match currently in processMatch; null during iterateFromCollector.
	 */
	private ScatteredLocalAlignment scatteredLocalAlignment;

	/**
	 * Whether the current match is being handled in its wrapped part at the start of a circular
	 * sequence.
	 */
	private boolean isWrapped;

	// Constructors

	/**
	 * Create a new single match list iterator
	 * 
	 * @param matchList
	 * @param symbolSource
	 * @param roundCount
	 * @param requireOneGap
	 * @param parameters
	 */
	public AbstractMatchListIterator(final MatchList matchList,
			final SymbolSource symbolSource, int roundCount,
			final boolean requireOneGap, final MatchListIteratorParameters parameters) {
		// -1 disables repeat skipping. Any other value adds one leading round before roundCount is
		// stored, so every per-round array also has a slot for the repeat round.
		if (parameters.getSkipRepeatRegionMinimumLength() != -1) {
			skipRepeatRegions = true;
			roundCount++;
		}
		this.matchList = matchList;
		this.matches = matchList.getMatches();
		this.symbolSource = symbolSource;
		this.roundCount = roundCount;
		this.requireOneGap = requireOneGap;
		this.parameters = parameters;
		this.globalAlignment = matchList.getGlobalAlignment();
		// The handler and repeat arrays start empty and are used as circular buffers indexed by
		// position modulo their length. Only setCurrentEnd in round 0 grows them, so that must run
		// before a match handler is looked up. insertHandlers starts with length 1 so that the
		// insert lookup at the start position is valid from the beginning.
		matchHandlers = new PositionHandler[0];
		insertHandlers = new PositionHandler[1][];
		matchIsRepeat = new boolean[0];
		insertIsRepeat = new boolean[1];
		insertHandlers[0] = createInsertHandlerArray();
		currentStarts = new int[roundCount];
		currentEnds = new int[roundCount];
	}

	/**
	 * Subclasses set the round lag that iterate uses.
	 */
	protected void setDelay(final int delay) {
		this.delay = delay;
	}

	// Public methods

	public void setGenerateAlignStart() {
		// Enables the alignment start and end callbacks in iterateFromCollector; this cannot be
		// turned off again.
		this.generateAlignStart = true;
	}

	private void initIterate(final int start, final int end,
			final boolean skipLastInsert, final boolean setInsertHandlers) {

		// Need to fill all at once, as some implementations use temporary
		// buffers which may be reused...

		mainSymbols = new byte[end - start];
		// mainSymbols holds residues [start, end), indexed by position - start.
		symbolSource.getResidueIterator(start, end).fill(mainSymbols);
		this.start = start;
		this.end = end;
		// The last insert is from the previous position
		insertEnd = end - 1;
		if (!skipLastInsert) {
			insertEnd++;
		}
		// Only allocate the first part of the handler array. Expand it when > 0
		// and handlers are required - in processMatch
		if (setInsertHandlers) {
			// Only the insert columns at start are prepared here; setCurrentEnd prepares the rest
			// as matches extend the range.
			setInsertHandlerArray(start);
		}
		// Seeding lastPosition with end makes any earlier position count as a jump back, so the
		// first column handled starts a new alignment.
		setLastPosition(end, -1);
	}

	/**
	 * Every match fetched by index is checked, so an invalid one stops the iteration with an
	 * IllegalMatchException.
	 */
	private ScatteredLocalAlignment getMatch(final int index) {
		final ScatteredLocalAlignment match = matches.get(index);
		checkMatch(match);
		return match;
	}

	private static void checkMatch(final ScatteredLocalAlignment match) {
		if (!ScatteredLocalAlignmentTools.isValid(match, LOGGER)) {
			throw new IllegalMatchException("Illegal match encountered: " + match);
		}
	}

	/**
	 * Merges all rounds over the sorted matches that touch [start, end]. The loop always advances
	 * exactly one round: the deepest round whose next alignment ends clear of the round in front
	 * of it.
	 */
	@Override
	public void iterate(final int start, final int end,
			final boolean skipLastInsert, final Activity activity) {
		final boolean skipDuplicates = parameters.getSkipDuplicates();
		initIterate(start, end, skipLastInsert, true);
		// Matches are found through the alignment columns of start and end. The returned index
		// range is inclusive, which is why 1 is added to its end.
		final DoubleInt matchRange = globalAlignment.getIntersectingMatches(false,
				globalAlignment.getAlignmentPositionMain(false, start, true),
				globalAlignment.getAlignmentPositionMain(false, end, true));
		final int startMatch = matchRange.n1;
		int endMatch = matchRange.n2 + 1;
		// At the end of the main sequence, every remaining match is included up to the match
		// count.
		if (end == matchList.getMainSequenceLength()) {
			endMatch = matchList.getMatchCount();
		}
		int currentStartPos = 0;
		final IndexCursor[] matchIndices = new IndexCursor[roundCount];
		final ScatteredLocalAlignment[] nextAlignments = new ScatteredLocalAlignment[roundCount];
		for (int i = 0; i < roundCount; i++) {
			currentStarts[i] = start;
			currentEnds[i] = start;

			// For a circular sequence iterated from 0, matches that run past the end are visited
			// first, as a wrapped part that starts at 0.
			if (start == 0 && matchList.isCircular()) {
				final DoubleInt wrappedMatchRange = globalAlignment
						.getWrappedMatches(false);
				final int startWrappedRange = wrappedMatchRange.n1;
				final int endWrappedRange = wrappedMatchRange.n2;
				// An empty wrapped range (start after end) falls back to the plain cursor below.
				if (startWrappedRange <= endWrappedRange) {
					matchIndices[i] = new IndexCursor(startMatch, endMatch,
							startWrappedRange, endWrappedRange + 1);
				}
			}
			if (matchIndices[i] == null) {
				matchIndices[i] = new IndexCursor(startMatch, endMatch);
			}
			// Primes each round with its first alignment and moves the round's start to it.
			if (matchIndices[i].insideIndex()) {
				nextAlignments[i] = getMatch(matchIndices[i].get());
				setCurrentStart(i,
						getMainStartPosition(nextAlignments[i], matchIndices[i].isWrapped()),
						true);
			}
		}
		// Main start of round 0, used to check that matches are sorted.
		if (nextAlignments[0] != null) {
			currentStartPos = getMainStartPosition(nextAlignments[0],
					matchIndices[0].isWrapped());
		}
		// Runs until the last round is exhausted. A round whose predecessor is exhausted no longer
		// has to wait for it.
		while (nextAlignments[roundCount - 1] != null) {
			int i = roundCount - 1;
			// Example with delay 1: a round-1 alignment ending at 100 is handled only once round 0
			// has started at 102 or later, because 100 must be less than the round-0 start minus
			// 1.
			while (i > 0 && nextAlignments[i - 1] != null
					&& getMainEndPosition(nextAlignments[i], matchIndices[i].isWrapped()) >= currentStarts[i
							- 1]
							- delay) {
				i--;
			}
			final int mainStart = getMainStartPosition(nextAlignments[i],
					matchIndices[i].isWrapped());
			final int mainEnd = getMainEndPosition(nextAlignments[i], matchIndices[i].isWrapped());
			// Only alignments that touch [start, end] reach the handlers; the others just move the
			// cursor.
			if (start <= mainEnd && mainStart <= end) {
				processMatch(i, nextAlignments[i], matchIndices[i].isWrapped());
			}
			matchIndices[i].advance();
			// Following alignments with the same main start, main end and reverse type count as
			// duplicates and are passed over without processing.
			if (skipDuplicates) {
				final int reverseType = getReverseType(nextAlignments[i]);
				while (matchIndices[i].insideIndex()
						&& getMainStartPosition(getMatch(matchIndices[i].get()),
								matchIndices[i].isWrapped()) == mainStart
						&& getMainEndPosition(getMatch(matchIndices[i].get()),
								matchIndices[i].isWrapped()) == mainEnd
						&& reverseType == getReverseType(getMatch(matchIndices[i].get()))) {
					matchIndices[i].advance();
				}
			}
			// An exhausted round gets a null next alignment and done flushes its remaining
			// handlers.
			if (matchIndices[i].insideIndex()) {
				nextAlignments[i] = getMatch(matchIndices[i].get());
				setCurrentStart(i,
						getMainStartPosition(nextAlignments[i], matchIndices[i].isWrapped()),
						true);
			} else {
				nextAlignments[i] = null;
				done(i);
			}
			// Round 0 sees every match first, so a main start lower than the previous one means
			// unsorted input and fails the iteration.
			if (i == 0 && nextAlignments[0] != null) {
				final int newStartPos = getMainStartPosition(nextAlignments[0],
						matchIndices[i].isWrapped());
				if (newStartPos < currentStartPos) {
					throw new IllegalStateException("The reads must be sorted");
				}
				currentStartPos = newStartPos;
			}
		}
	}

	/**
	 * Records the last handled column for shouldGenerateAlignStart.
	 */
	protected void setLastPosition(final int position, final int subPosition) {
		lastPosition = position;
		lastSubPosition = subPosition;
	}

	/**
	 * Within one position, insert columns come before the match column: (p,0), (p,1), …, (p,-1).
	 * The method returns true when the new column is not after the last one in that order, meaning
	 * a new alignment has begun. Example: after (10,2), (10,-1) returns false; after (10,-1),
	 * (10,0) returns true.
	 */
	protected boolean shouldGenerateAlignStart(final int position,
			final int subPosition) {
		if (lastPosition < position) {
			return false;
		}
		if (position < lastPosition) {
			return true;
		}
		// Same position
		if (lastSubPosition == subPosition) {
			return true;
		}
		// Last sub pos is match
		if (lastSubPosition == -1) {
			return true;
		}
		// Sub pos should not be a match if last is insert, as we are at the same
		// position
		if (subPosition == -1) {
			return false;
		}
		// Insert sub pos is smaller, and therefore first
		return subPosition < lastSubPosition;
	}

	/**
	 * Replays positions from the collector's per-round iterators instead of reading matches. The
	 * repeat round is not counted here. Rounds share one handler per (position, subPosition)
	 * through handlerMap, and the handler goes back to a pool after the last round is finished
	 * with it.
	 */
	@Override
	public void iterateFromCollector(final PositionInfoCollector collector,
			final Activity activity) {
		int localRoundCount = roundCount;
		if (skipRepeatRegions) {
			localRoundCount--;
		}
		final boolean[] isFirst = new boolean[localRoundCount];
		Arrays.fill(isFirst, true);
		initIterate(collector.getStart(), collector.getEnd(),
				collector.skipLastInsert(), false);
		isWrapped = false;
		basicLocalAlignment = null;
		scatteredLocalAlignment = null;
		final PositionInfoIterator[] iterators = new PositionInfoIterator[localRoundCount];
		final int[] lastNotReadyPos = new int[localRoundCount];
		final int[] lastNotReadySubPos = new int[localRoundCount];
		final Map<DoubleInt, Pair<Integer, PositionHandler>> handlerMap = new HashMap<DoubleInt, Pair<Integer, PositionHandler>>();
		final Deque<PositionHandler> unusedHandlers = new LinkedList<PositionHandler>();
		for (int i = 0; i < iterators.length; i++) {
			iterators[i] = collector.createIterator(i);
		}

		// Mutable lookup key. It is copied on put because a key stored in the map must not change
		// afterwards.
		final DoubleInt fullPosition = new DoubleInt(-1, -1);

		// Each pass lets round 0 take one step. Every later round then consumes positions below
		// the last position completed by the round before it.
		while (iterators[0].hasNext()) {
			int lastDonePos = 0;
			for (int i = 0; i < localRoundCount; i++) {
				boolean firstInRound = (i == 0);
				while (iterators[i].hasNext()
						&& (firstInRound || iterators[i].getNextPosition() < lastDonePos)) {
					firstInRound = false;
					final PositionInfoIterator iterator = iterators[i];
					int position = -1;
					int subPosition = -1;
					PositionHandler handler = null;

					// Alignment start markers carry no position and no handler; they only trigger
					// the subclass callbacks.
					if (iterator.isScatteredAlignmentStart()) {
						if (this instanceof RegionMatchListIterator) {
							((RegionMatchListIterator) this).scatteredAlignmentStart(this, i);
						}
					} else {
						if (iterator.isBasicAlignmentStart()) {
							if (this instanceof RegionMatchListIterator) {
								// isFirst suppresses basicAlignmentEnd before the first
								// basicAlignmentStart of a round.
								if (isFirst[i]) {
									isFirst[i] = false;
								} else {
									((RegionMatchListIterator) this).basicAlignmentEnd(this, i);
								}
								((RegionMatchListIterator) this).basicAlignmentStart(this, i);
							}
						} else {
							position = iterator.getNextPosition();
							subPosition = iterator.getNextSubPosition();
							// Handle position
							fullPosition.n1 = position;
							fullPosition.n2 = subPosition;
							Pair<Integer, PositionHandler> pair = handlerMap.get(fullPosition);
							// The first round to reach a column creates or reuses a handler for
							// it; later rounds find the same pair in the map.
							if (pair == null) {
								// Create handler
								if (unusedHandlers.size() > 0) {
									handler = unusedHandlers.removeLast();
								} else {
									handler = createPositionHandler();
								}
								// Insert column count from the global alignment, at least 1 when
								// requireOneGap is set.
								final int trueMaxInsert = getGapCount(position);
								int maxInsert = trueMaxInsert;
								if (requireOneGap && maxInsert == 0) {
									maxInsert = 1;
								}
								// Only match columns have a main residue; insert columns pass -1.
								byte mainSymbol = -1;
								if (subPosition == -1) {
									mainSymbol = mainSymbols[position - start];
								}
								// A handler is initialised only for a column that exists in the
								// global alignment, unless requireOneGap is set. The extra-gap
								// flag marks insert column 0 when the alignment has no real gap
								// there.
								if (requireOneGap || subPosition == -1
										|| subPosition < trueMaxInsert) {
									if (handler instanceof ExtraGapInterestedPositionHandler) {
										((ExtraGapInterestedPositionHandler) handler)
												.setIsExtraGap(subPosition == 0 && trueMaxInsert == 0);
									}
									handler.init(position, subPosition, maxInsert, mainSymbol);
								}
								// maxInsert is stored with the handler so that later rounds apply
								// the same limits.
								pair = Pair.of(maxInsert, handler);
								handlerMap.put(new DoubleInt(fullPosition), pair);
							}
							final int maxInsert = pair.left();
							// Now handle the position
							handler = null;
							if (subPosition == -1) {
								if (!ignoreMatch(position, maxInsert)) {
									handler = pair.right();
								}
							} else {
								// Ignored or nonexistent insert columns leave handler null, and
								// handleNext then receives null.
								if (ignoreAllInserts(position, maxInsert)
										|| ignoreInsert(position, subPosition, maxInsert)
										|| (!requireOneGap && subPosition != -1 && subPosition >= maxInsert)) {
									// Do nothing
								} else {
									handler = pair.right();
								}
							}

							// After the last round finishes with a column, its handler goes to the
							// pool. The pool is used last in, first out through removeLast.
							if (i == localRoundCount - 1 && iterator.isDone()) {
								// Remove the pair
								unusedHandlers.addLast(handlerMap.remove(fullPosition).right());
							}
						}
					}

					// When the column does not follow the previous one, the current basic
					// alignment is ended and a new one is started; alignment start markers reset
					// the tracking.
					if (generateAlignStart) {
						if (iterator.isBasicAlignmentStart()) {
							setLastPosition(-1, -1);
						} else {
							if (!(iterator.isDone())) {
								if (shouldGenerateAlignStart(position, subPosition)) {
									if (isFirst[i]) {
										isFirst[i] = false;
									} else {
										((RegionMatchListIterator) this).basicAlignmentEnd(this, i);
									}
									((RegionMatchListIterator) this).basicAlignmentStart(this, i);
								}
							}
						}
					}
					// Handle the info if it is a position (start and end does
					// not have an associated handler)
					if (handler instanceof DelayPositionHandler
							&& !((DelayPositionHandler) handler).isReadyForRound(i)) {
						lastNotReadyPos[i] = position;
						lastNotReadySubPos[i] = subPosition;
						break;
					}
					// handleNext receives null for start markers and for ignored columns.
					iterator.handleNext(handler);
					if (generateAlignStart) {
						if (!(iterator.isBasicAlignmentStart())) {
							setLastPosition(position, subPosition);
						}
					}
				}
				// The next round may only handle positions below this one.
				lastDonePos = iterators[i].getLastDonePosition();
				if (!iterators[i].hasNext()) {
					if ((this instanceof RegionMatchListIterator) && !isFirst[i]) {
						((RegionMatchListIterator) this).basicAlignmentEnd(this, i);
					}
					// Once a round is exhausted, the next round may also handle its last completed
					// position itself.
					lastDonePos++;
				}
			}
		}
		// Reaching this point with positions left in a round means that round never got past a
		// handler that was not ready.
		for (int j = 0; j < iterators.length; j++) {
			if (iterators[j].hasNext()) {
				throw new IllegalStateException("Iteration error around position "
						+ lastNotReadyPos[j] + " (" + lastNotReadySubPos[j] + ")");
			}
		}

	}

	// Private methods

	private int getMainStartPosition(final ScatteredLocalAlignment match,
			final boolean wrapped) {
		// The wrapped part of a match always starts at position 0.
		return wrapped ? 0 : match.getMainStartPosition();
	}

	private int getMainEndPosition(final ScatteredLocalAlignment match,
			final boolean wrapped) {
		// The wrapped part ends where the match runs past the sequence end, for example at 30 for
		// a match ending at 1030 on a sequence of length 1000. A match that does not pass the end
		// gives 0.
		if (wrapped) {
			if (match.getMainEndPosition() > matchList.getMainSequenceLength()) {
				return match.getMainEndPosition() - matchList.getMainSequenceLength();
			}
			return 0;
		} else {
			// The unwrapped part is clamped to the sequence length, so the same match gives 1000.
			return Math.min(match.getMainEndPosition(), matchList.getMainSequenceLength());
		}

	}

	/**
	 * Codes used to compare duplicates: a single read gives 0 when reversed and 1 otherwise; a
	 * pair gives 2, plus 4 for a reversed left segment, plus 8 for a reversed right segment.
	 * Paired codes (2, 6, 10, 14) therefore never equal single-read codes.
	 */
	private int getReverseType(final ScatteredLocalAlignment match) {
		if (match instanceof PairedEndLocalAlignment) {
			int result = 2;
			final PairedEndLocalAlignment pe = (PairedEndLocalAlignment) match;
			result += ReverseTools.isLeftReversed(pe) ? 4 : 0;
			result += ReverseTools.isRightReversed(pe) ? 8 : 0;
			return result;
		} else {
			return ReverseTools.isReversed(match.getBasicSequence()) ? 0 : 1;
		}
	}

	private PositionHandler[] createInsertHandlerArray() {
		// Empty array; setInsertHandlerArray later resizes it to the position's insert count.
		return new PositionHandler[0];
	}

	/**
	 * Resizes the insert handler array of a position to its insert column count, at least 1 with
	 * requireOneGap. It creates missing handlers, initialises every column that is not ignored
	 * with its index and the total count, and clears the repeat mark for the position. With
	 * requireOneGap and no real gap, the single column is flagged as an extra gap.
	 */
	private void setInsertHandlerArray(final int position) {
		PositionHandler[] ih = insertHandlers[position % insertHandlers.length];
		if (!ignoreAllInserts(position, ih.length)) {
			// Example this:  AAAAAAAGGGG
			//                DDDDDDDCCZZ
			// The global alignment
			// Global alignment insert from main position is given by:
			// glob(pos+1) - glob(pos)
			// That is, $\gl(i+1) - \gl(i)$
			//            $\gl(i) - i$
			final int trueGapCount = getGapCount(position);
			int gapCount = trueGapCount;
			if (requireOneGap && gapCount == 0) {
				gapCount = 1;
			}
			insertHandlers[position % insertHandlers.length] = (PositionHandler[]) ArrayTools
					.newLength(insertHandlers[position % insertHandlers.length], gapCount);
			ih = insertHandlers[position % insertHandlers.length];
			for (int i = 0; i < ih.length; i++) {
				if (!ignoreInsert(position, i, ih.length)) {
					if (ih[i] == null) {
						ih[i] = createPositionHandler();
					}
					if (ih[i] instanceof ExtraGapInterestedPositionHandler) {
						((ExtraGapInterestedPositionHandler) ih[i])
								.setIsExtraGap(trueGapCount == 0);
					}
					ih[i].init(position, i, ih.length, (byte) -1);
					insertIsRepeat[position % insertHandlers.length] = false;
				}
			}
		}
	}

	/**
	 * Number of insert columns attached to a position, taken from the global alignment. The end of
	 * the sequence is measured against the alignment length.
	 */
	private int getGapCount(final int position) {
		final int gapCount;
		if (position == matchList.getMainSequenceLength()) {
			// Special fix for circular. As the gap count is defined by
			// pos_p1_offset - pos_offset, it will always yield 0 for
			// circular positions.
			gapCount = globalAlignment.getLength(false)
					- globalAlignment.getAlignmentPositionMain(false, position, false);
		} else {
			gapCount = globalAlignment.getAlignmentPositionMain(false, position, true)
					- globalAlignment.getAlignmentPositionMain(false, position, false);
		}
		return gapCount;
	}

	/**
	 * Loads the per-read state of a match. Paired reads get their per-segment bounds and
	 * orientation later, per child, in processMatch. A single read uses the whole read as one
	 * segment.
	 */
	private void resetForMatch(final int round, final ScatteredLocalAlignment match) {
		this.match = match;
		final BasicSequence sequence = match.getBasicSequence();
		if (match instanceof PairedEndLocalAlignment) {
			isPaired = true;
			isFromBrokenPair = false;
			final PairedEndLocalAlignment pe = (PairedEndLocalAlignment) match;
			leftLength = pe.getLeftSequenceLength();
			leftReversed = ReverseTools.isLeftReversed(pe);
			rightReversed = ReverseTools.isRightReversed(pe);
			leftAlignmentFlags = pe.getLeftLocalAlignment().getFlags();
			rightAlignmentFlags = pe.getRightLocalAlignment().getFlags();
			pairedReversalObserver.observe(leftReversed, rightReversed);
			firstRightChildIndex = pe.getRightAlignmentIndex();
		} else {
			isPaired = false;
			isFromBrokenPair = PairedEndInfoTools.hasPairedEndAnnotation(match);
			reverse = ReverseTools.isReversed(match.getBasicSequence());
			alignmentMinPos = 0;
			alignmentMaxPos = sequence.getLength();
		}
		isFirstSegment = false;
		isLastSegment = false;
		// First reverse the residues and save them
		readSymbols = sequence.getSymbols(); // Includes all gaps

		// After the synonyms are resolved and any reversed parts are flipped, readSymbols is
		// indexed in the same orientation as the alignment.
		sequence.getAlphabet().resolveSynonyms(readSymbols);
		reverseComplementAsMatch(readSymbols);
		// Convert all non-ACGT to N
		for (int j = 0; j < readSymbols.length; j++) {
			if (readSymbols[j] >= 4) {
				readSymbols[j] = 4;
			}
		}
		// Clearing the cache makes getQualities load the scores of this match on first use.
		qualities = null;
	}

	/**
	 * Works in place: a single read is reverse-complemented as a whole when reversed. Each segment
	 * of a pair, [0, leftLength) and [leftLength, length), is handled on its own.
	 */
	private void reverseComplementAsMatch(final byte[] symbols) {
		final BasicSequence sequence = match.getBasicSequence();
		final Alphabet alphabet = sequence.getAlphabet();
		if (!isPaired) {
			if (reverse) {
				AlphabetTools.reverseComplement(symbols, alphabet);
			}
		} else {
			final PairedEndLocalAlignment pe = (PairedEndLocalAlignment) match;
			final int leftLength = pe.getLeftSequenceLength();
			if (leftReversed) {
				reverseComplement(symbols, alphabet, 0, leftLength);
			}
			if (rightReversed) {
				reverseComplement(symbols, alphabet, leftLength,
						sequence.getLength() - leftLength);
			}
		}
	}

	/**
	 * Puts the quality bytes in the same layout as readSymbols. A single read's scores are
	 * reversed only when their orientation differs from the sequence's. A pair's scores are first
	 * brought to forward order, then each reversed segment is reversed.
	 */
	private void reverseAsMatch(final QualityScores q, final byte[] bytes) {
		if (!isPaired) {
			if (q.isReverse() != ReverseTools.isReversed(match.getBasicSequence())) {
				ArrayTools.reverse(bytes);
			}
		} else {
			if (q.isReverse()) {
				ArrayTools.reverse(bytes);
			}
			final BasicSequence sequence = match.getBasicSequence();
			if (leftReversed) {
				reverse(bytes, 0, leftLength);
			}
			if (rightReversed) {
				reverse(bytes, leftLength, sequence.getLength() - leftLength);
			}
		}
	}

	/**
	 * Complements the range, then reverses it, in place.
	 */
	protected static final void reverseComplement(final byte[] readSymbols,
			final Alphabet alphabet, final int offset, final int count) {
		alphabet.complement(readSymbols, offset, count);
		reverse(readSymbols, offset, count);
	}

	/**
	 * Swaps pairs of bytes from both ends inward; a count of 0 or 1 changes nothing.
	 */
	protected static final void reverse(final byte[] bytes, final int offset,
			final int count) {
		int j = offset + count - 1;
		for (int i = offset; i < j; i++, j--) {
			final byte tmp = bytes[i];
			bytes[i] = bytes[j];
			bytes[j] = tmp;
		}
	}

	/**
	 * Process a match for a certain round
	 * 
	 * @param round
	 * @param match
	 * @param wrapped
	 */
	private void processMatch(final int round, final ScatteredLocalAlignment match,
			final boolean wrapped) {
		// State is reset before anything else, so an UnfilteredMatchReceiver sees this read's
		// values even for matches that are then filtered out.
		resetForMatch(round, match);

		this.isWrapped = wrapped;
		this.scatteredLocalAlignment = match;
		if (this instanceof UnfilteredMatchReceiver) {
			((UnfilteredMatchReceiver) this).unfilteredMatch(match);
		}

		// Now, process the new match

		if (parameters.getPairedMode() == PairedMode.IGNORE_BROKEN_PAIRS && isFromBrokenPair) {
			// Broken pairs are dropped before setCurrentEnd, so they do not extend the handled
			// range.
			return;
		}
		// The round's end must be advanced before any handler at these positions is used, because
		// round 0 grows and initialises the handlers here.
		setCurrentEnd(round, getMainEndPosition(match, wrapped));

		isFromNonSpecificMatch = match.getMultiMatchCount() > 1;

		// Non-specific matches never reach the handlers when repeats are skipped. In the repeat
		// round, positions are marked as repeats only if every child spans at least the minimum
		// length. Example: with a minimum of 50, children of length 60 and 40 stop at the second
		// child and nothing is marked.
		if (parameters.getSkipRepeats() && isFromNonSpecificMatch) {
			if (skipRepeatRegions && round == 0) {
				final int alignCount = match.getChildLocalAlignmentCount();
				int i = 0;
				while (i < alignCount) {
					final BasicLocalAlignment childLocalAlignment = match
							.getChildLocalAlignment(i);
					if (childLocalAlignment.getMainEndPosition()
							- childLocalAlignment.getMainStartPosition() < parameters
							.getSkipRepeatRegionMinimumLength()) {
						break;
					}
					i++;
				}
				if (i == alignCount) {
					// All child alignments are long enough, mark their positions as repeats
					for (i = 0; i < alignCount; i++) {
						final BasicLocalAlignment childLocalAlignment = match
								.getChildLocalAlignment(i);
						final int start = childLocalAlignment.getMainStartPosition();
						final int end = childLocalAlignment.getMainEndPosition();
						// Inserts are marked from start + 1 only, because the insert columns of
						// start come before the child's first match column.
						matchIsRepeat[start % matchIsRepeat.length] = true;
						for (int j = start + 1; j < end; j++) {
							matchIsRepeat[j % matchIsRepeat.length] = true;
							insertIsRepeat[j % insertIsRepeat.length] = true;
						}
					}
				}
			}
		} else {
			// Overlap counts are built only in rounds that call handlers, so the decreases in
			// processAlignment have counts to balance.
			if (!skipRepeatRegions || round > 0) {
				processOverlaps(match, wrapped);
			}
			final int alignCount = match.getChildLocalAlignmentCount();
			// Region subclasses are told about the match in the caller's numbering of rounds.
			if (this instanceof RegionMatchListIterator) {
				if (skipRepeatRegions) {
					if (round > 0) {
						((RegionMatchListIterator) this).scatteredAlignmentStart(this, round - 1);
					}
				} else {
					((RegionMatchListIterator) this).scatteredAlignmentStart(this, round);
				}
			}
			for (int j = 0; j < alignCount; j++) {
				// Children before firstRightChildIndex belong to the left segment [0, leftLength)
				// and the rest to the right segment. Each child sets the segment bounds, the
				// orientation and the first or last segment flags before it is processed.
				if (isPaired) {
					if (j < firstRightChildIndex) {
						alignmentMinPos = 0;
						alignmentMaxPos = leftLength;
						reverse = leftReversed;
						isFirstSegment = leftAlignmentFlags
								.contains(AlignmentFlag.FIRST_SEGMENT);
						isLastSegment = leftAlignmentFlags
								.contains(AlignmentFlag.LAST_SEGMENT);
					} else {
						alignmentMinPos = leftLength;
						alignmentMaxPos = match.getBasicSequence().getLength();
						reverse = rightReversed;
						isFirstSegment = rightAlignmentFlags
								.contains(AlignmentFlag.FIRST_SEGMENT);
						isLastSegment = rightAlignmentFlags
								.contains(AlignmentFlag.LAST_SEGMENT);
					}
				}
				
				final int childLocalAlignmentStartSeparator = match.getChildLocalAlignmentSeparator(j);
				final int childLocalAlignmentEndSeparator = match.getChildLocalAlignmentSeparator(j + 1);
				final BasicLocalAlignment childLocalAlignment = match
						.getChildLocalAlignment(j);
				// A child whose read start differs from its separator leaves read bases before it
				// unaligned.
				if (childLocalAlignment.getMatchStartPosition() != childLocalAlignmentStartSeparator) {
					firstUnalignedEndMainPosition = childLocalAlignment
							.getMainStartPosition();
				} else {
					firstUnalignedEndMainPosition = null;
				}
				if (childLocalAlignment.getMatchEndPosition() != childLocalAlignmentEndSeparator) {
					// Ends past the sequence length are taken modulo the length so they match
					// positions in the wrapped part.
					if (childLocalAlignment.getMainEndPosition() > matchList
							.getMainSequenceLength()) {
						lastUnalignedEndMainPosition = childLocalAlignment
								.getMainEndPosition()
								% matchList.getMainSequenceLength();
					} else {
						lastUnalignedEndMainPosition = childLocalAlignment
								.getMainEndPosition();
					}
				} else {
					lastUnalignedEndMainPosition = null;
				}
				// Extrapolates main positions to the segment's ends. Example: main start 100,
				// segment start 0, read start 5 gives 95; main end 200, segment end 150, read end
				// 140 gives 210.
				alignmentStartPosition = childLocalAlignment.getMainStartPosition()
						+ alignmentMinPos - childLocalAlignment.getMatchStartPosition();
				alignmentEndPosition = childLocalAlignment.getMainEndPosition()
						+ (alignmentMaxPos - childLocalAlignment.getMatchEndPosition());
				if (skipRepeatRegions) {
					if (round > 0) {
						processAlignment(round - 1, childLocalAlignment, wrapped, j);
					}
				} else {
					processAlignment(round, childLocalAlignment, wrapped, j);
				}
			}
			// Every cell counted by processOverlaps must have been decreased by processAlignment;
			// otherwise checkEmpty throws.
			if (!skipRepeatRegions || round > 0) {
				checkOverlaps();
			}
		}
	}

	/**
	 * Mutable key for overlap cells; equals and hashCode compare pos and subPos by value.
	 */
	private static class PosAndSubPos {

		int pos = -1;

		int subPos;

		public PosAndSubPos() {
		}

		public void set(final int pos, final int subPos) {
			this.pos = pos;
			this.subPos = subPos;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + pos;
			result = prime * result + subPos;
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final PosAndSubPos other = (PosAndSubPos) obj;
			if (pos != other.pos) {
				return false;
			}
			if (subPos != other.subPos) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "PosAndSubPos [pos=" + pos + ", subPos=" + subPos + "]";
		}
	}

	/**
	 * Returns true as soon as a child's bounding region intersects the union of the regions of the
	 * children before it. A match with one child cannot overlap itself.
	 */
	private boolean canMatchOverlap(final ScatteredLocalAlignment match) {
		final int alignCount = match.getChildLocalAlignmentCount();
		if (alignCount == 1) {
			return false;
		}
		Region r = getBoundingRegion(match.getChildLocalAlignment(0));
		for (int i = 1; i < alignCount; i++) {
			final Region current = getBoundingRegion(match.getChildLocalAlignment(i));
			if (r.getIntersection(current) != null) {
				return true;
			}
			r = r.getUnion(current);
		}
		return false;
	}

	/**
	 * Runs the same walk and filters as processAlignment but only records residues in tempOverlap,
	 * so columns hit by several children of one match get counts and conflict marks before the
	 * handlers run. The local mainPos and readPos shadow the fields, so the values handlers see
	 * are not changed.
	 */
	private void processOverlaps(final ScatteredLocalAlignment match,
			final boolean wrapped) {
		if (!canMatchOverlap(match)) {
			overlaps = OverlapInformation.NO_OVERLAP;
			return;
		}
		final int alignCount = match.getChildLocalAlignmentCount();
		final Overlaps overlapsForMatch = tempOverlap;
		overlapsForMatch.clear();
		// Cell positions are counted from the match's main start; in the wrapped case they
		// continue past the sequence length.
		overlapsForMatch.init(match.getMainStartPosition(), wrapped, symbolSource.getLength());
		final BasicSequence sequence = match.getBasicSequence();
		final byte[] sequenceSymbols = sequence.getSymbols();
		sequence.getAlphabet().resolveSynonyms(sequenceSymbols);
		for (int j = 0; j < alignCount; j++) {
			final BasicLocalAlignment alignment = match.getChildLocalAlignment(j);
			final MovableIntegerIterator mainSequencePositionIterator = alignment
					.getMainSequencePositionIterator();
			final MovableIntegerIterator matchSequencePositionIterator = alignment
					.getMatchSequencePositionIterator();

			int mainPos;
			int readPos;

			int insertPos = 0;
			boolean isFirst = true;
			currentAlignmentPos = 0;

			while (((IntegerIterator) mainSequencePositionIterator).hasNext()) {
				mainPos = ((IntegerIterator) mainSequencePositionIterator).next();
				readPos = ((IntegerIterator) matchSequencePositionIterator).next();
				by_position: {
					// Crop position
					if (wrapped) {
						// In a wrapped match only the part past the sequence end is used, mapped
						// back by the remainder. Example with length 1000: 1005 becomes 5, and the
						// insert after 1005, ~1005, becomes -6, which is ~5. Positions inside the
						// sequence are skipped, because the unwrapped pass covers them.
						if ((mainPos < 0 && ~mainPos <= symbolSource.getLength())
								|| (mainPos >= 0 && mainPos < symbolSource.getLength())) {
							break by_position;
						}
						// position is > symbolSource.getLength or
						//				      ~pos > symbolSource.getLength && pos < 0
						mainPos = mainPos % symbolSource.getLength();
					}

					if (isFirst && mainPos < 0 && readPos < 0) {
						// Insert before first main position, ignore for first
						// main position in process as it is handled by the
						// previous insert already (but we have to increase
						// insertPos above).
						insertPos++;
					} else {
						int mainIndex = mainPos;
						if (mainIndex < 0) {
							mainIndex = ~mainIndex;
						}
						// Make sure to hit start and end
						final PositionHandler[] ih = insertHandlers[mainIndex
								% insertHandlers.length];
						// A match column counts when it lies in [start, end); an insert column
						// counts when its position lies in [start, insertEnd].
						if ((mainPos >= start && mainPos < end)
								|| (~mainPos >= start && ~mainPos <= insertEnd)) {
							byte residue;

							// As circular sequences can overlap, make sure to
							// add all overlaps. This means that within the same
							// position, we add the inserts before the match, but
							// reset the insert counter.
							if (mainPos >= 0) {
								// Position handling
								// Handle extra inserts for the previous
								// position
								if (!isFirst) {
									handleExtraInsertsForOverlaps(overlapsForMatch, insertPos,
											mainPos, ih);
								}
								if (ignoreMatch(mainPos, ih.length)) {
									isFirst = false;
									insertPos = 0;
								} else {
									insertPos = 0;
									// A negative read position is a deletion and is recorded as
									// residue -1.
									residue = (readPos < 0 ? (byte) -1 : sequenceSymbols[readPos]);
									overlapsForMatch.residueAtPos(mainPos, -1, residue);
									isFirst = false;
								}
							} else {
								// Skip all inserts
								if (ignoreAllInserts(~mainPos, ih.length)) {
									insertPos++;
									isFirst = false;
									// Skip insert
								} else {
									// Skip specific insert
									if (ignoreInsert(~mainPos, insertPos, ih.length)) {
										insertPos++;
										isFirst = false;
									} else {
										residue = (readPos < 0 ? (byte) -1
												: sequenceSymbols[readPos]);
										overlapsForMatch.residueAtPos(~mainPos, insertPos,
												residue);
										insertPos++;
										isFirst = false;
									}
								}
							}
						} else {
							// At end the pending insert columns are still recorded, then the walk
							// stops because the rest of the alignment is outside the range.
							if (mainPos == end) {
								// Position just after last iterated position,
								// but still in main alignment. Handle inserts
								// which would not be handled before the for loop
								// in processAlignment
								if (!isFirst) {
									handleExtraInsertsForOverlaps(overlapsForMatch, insertPos,
											mainPos, ih);
								}
								break;
							} else {
								// Inside alignment but outside region being
								// handled. Roundwrap true, i.e. both in and outside
								// region in same alignment
								isFirst = false;
								insertPos = 0;
							}
						}
					}
				} // end if alignment with wrapping
				currentAlignmentPos++;
			}
		}
		// Without any cell seen twice, the cheaper NO_OVERLAP is used and the counts in
		// tempOverlap are cleared on the next use.
		if (overlapsForMatch.hasOverlaps()) {
			overlaps = overlapsForMatch;
		} else {
			overlaps = OverlapInformation.NO_OVERLAP;
		}
	}

	/**
	 * Records the insert columns from insertPos onward that the read did not fill, as deletions
	 * (-1), in the same way as handleExtraInserts. Example: 3 insert columns with 1 filled by the
	 * read records columns 1 and 2.
	 */
	private void handleExtraInsertsForOverlaps(final Overlaps overlapsForMatch,
			int insertPos, final int mainPos, final PositionHandler[] ih) {
		if (mainPos <= insertEnd && insertPos < ih.length
				&& !ignoreAllInserts(mainPos, ih.length)) {
			int i = insertPos;
			while (i < ih.length) {
				if (!ignoreInsert(mainPos, i, ih.length)) {
					overlapsForMatch.residueAtPos(mainPos, i, (byte) -1);
				}
				i++;
			}
		}
	}

	/**
	 * The read covers this position but has fewer insert residues than the global alignment has
	 * insert columns, so each remaining column is handed to its handler as a deletion. The caller
	 * passes only match columns, so mainIndex equals mainPos.
	 */
	private void handleExtraInserts(final int round, int insertPos,
			final int mainIndex, final PositionHandler[] ih) {
		if (mainIndex <= insertEnd && insertPos < ih.length
				&& !ignoreAllInserts(mainPos, ih.length)) {
			final int oldReadPos = readPos;
			if (readPos >= 0) {
				// Complementing readPos makes isDelete true while getReadPosition still returns
				// the same index; it is restored afterwards.
				readPos = ~readPos;
			}
			int i = insertPos;
			while (i < ih.length) {
				if (!ignoreInsert(mainPos, i, ih.length)) {
					posAndSubPos.set(mainPos, i);
					setConflictAndRemainingAlignments(posAndSubPos);
					setupInfo();
					// Repeat positions skip the handler but still decrease the overlap count, so
					// the counts stay balanced.
					if (!insertIsRepeat[mainIndex % insertHandlers.length]) {
						ih[i].handleDelete(this, round);
					}
					if (overlaps != null) {
						overlaps.decrease(posAndSubPos);
					}
				}
				i++;
			}
			readPos = oldReadPos;
		}
	}

	/**
	 * Process a basic local alignment for a certain round
	 * 
	 * @param round
	 * @param alignment
	 * @param wrapped
	 */
	private void processAlignment(final int round, final BasicLocalAlignment alignment,
			final boolean wrapped, final int childIndex) {

		final MovableIntegerIterator mainSequencePositionIterator = alignment
				.getMainSequencePositionIterator();
		final MovableIntegerIterator matchSequencePositionIterator = alignment
				.getMatchSequencePositionIterator();

		int insertPos = 0;
		boolean isFirst = true;
		// Set before basicAlignmentStart so the subclass callback sees the alignment it is about
		// to receive.
		this.isWrapped = wrapped;
		this.basicLocalAlignment = alignment;
		if (this instanceof RegionMatchListIterator) {
			((RegionMatchListIterator) this).basicAlignmentStart(this, round);
		}
		currentAlignmentPos = 0;
		while (((IntegerIterator) mainSequencePositionIterator).hasNext()) {
			// The fields are updated so that every getter reflects this column during the handler
			// call.
			mainPos = ((IntegerIterator) mainSequencePositionIterator).next();
			readPos = ((IntegerIterator) matchSequencePositionIterator).next();
			by_position: {
				// Crop position
				if (wrapped) {
					if ((mainPos < 0 && ~mainPos <= symbolSource.getLength())
							|| (mainPos >= 0 && mainPos < symbolSource.getLength())) {
						break by_position;
					}
					// position is > symbolSource.getLength or
					//				      ~pos > symbolSource.getLength && pos < 0
					mainPos = mainPos % symbolSource.getLength();
				}

				if (isFirst && mainPos < 0 && readPos < 0) {
					// Insert before first main position, ignore for first
					// main position in process as it is handled by the
					// previous insert already (but we have to increase
					// insertPos above).
					insertPos++;
				} else {
					int mainIndex = mainPos;
					if (mainIndex < 0) {
						mainIndex = ~mainIndex;
					}
					// Make sure to hit start and end
					final PositionHandler[] ih = insertHandlers[mainIndex
							% insertHandlers.length];
					if ((mainPos >= start && mainPos < end)
							|| (~mainPos >= start && ~mainPos <= insertEnd)) {
						// The flags follow the unaligned ends: the start flag at the child's first
						// main position or its insert columns, the end flag at the column just
						// before the child's end.
						if (firstUnalignedEndMainPosition != null
								&& (firstUnalignedEndMainPosition == mainPos || firstUnalignedEndMainPosition == ~mainPos)) {
							isUnalignedEndBeforePosition = true;
						} else {
							isUnalignedEndBeforePosition = false;
						}
						if (lastUnalignedEndMainPosition != null
								&& (lastUnalignedEndMainPosition == mainPos + 1 || lastUnalignedEndMainPosition == ~mainPos + 1)) {
							isUnalignedEndAfterPosition = true;
						} else {
							isUnalignedEndAfterPosition = false;
						}

						boolean isRepeat = false;
						PositionHandler handler;

						if (mainPos >= 0) {
							// Position handling
							// Handle extra inserts for the previous position
							if (!isFirst) {
								// The remaining insert columns of this position come before its
								// match column, so they are flushed as deletions first.
								handleExtraInserts(round, insertPos, mainIndex, ih);
							}
							// Ignored match columns get no handler and no overlap decrease, in the
							// same way processOverlaps records nothing for them.
							if (ignoreMatch(mainPos, ih.length)) {
								isFirst = false;
								insertPos = 0;
								break by_position;
							}
							posAndSubPos.set(mainPos, -1);
							setConflictAndRemainingAlignments(posAndSubPos);
							// Handlers and repeat flags share the circular index; the two arrays
							// always have the same length.
							handler = matchHandlers[mainPos % matchHandlers.length];
							isRepeat = matchIsRepeat[mainPos % matchHandlers.length];
							insertPos = 0;
						} else {
							// Skip all inserts or this specific insert
							if (ignoreAllInserts(~mainPos, ih.length)
									|| ignoreInsert(~mainPos, insertPos, ih.length)) {
								insertPos++;
								isFirst = false;
								break by_position;
							}
							posAndSubPos.set(~mainPos, insertPos);
							setConflictAndRemainingAlignments(posAndSubPos);
							handler = insertHandlers[~mainPos % insertHandlers.length][insertPos];
							isRepeat = insertIsRepeat[~mainPos % insertHandlers.length];
							insertPos++;
						}
						// setupInfo must run before the handler so that the alternative symbols
						// describe this column.
						if (!isRepeat) {
							setupInfo();
							if (readPos >= 0) {
								handler.handleMatch(this, round);
							} else {
								handler.handleDelete(this, round);
							}
						}
						// Each handled column decreases its overlap cell; with NO_OVERLAP this
						// does nothing.
						if (overlaps != null) {
							overlaps.decrease(posAndSubPos);
						}
						isFirst = false;
					} else {
						// At end only the pending insert columns are handled, then the alignment
						// is left because nothing further lies in range.
						if (mainPos == end) {
							// Position just after last iterated position, but
							// still in main alignment. Handle inserts which
							// would not be handled before the for loop
							// in processAlignment
							if (!isFirst) {
								handleExtraInserts(round, insertPos, mainIndex, ih);
							}
							break;
						} else {
							// Inside alignment but outside region being
							// handled. Roundwrap true, i.e. both in and outside
							// region in same alignment
							isFirst = false;
							insertPos = 0;
						}
					}
				}
			} // end if alignment with wrapping
			currentAlignmentPos++;
		}
		// Every basicAlignmentStart in this method is paired with this end call, including when
		// the walk stops early at end.
		if (this instanceof RegionMatchListIterator) {
			((RegionMatchListIterator) this).basicAlignmentEnd(this, round);
		}
	}

	/**
	 * Widens the child's main span by one at each end where it has an unaligned offset, so
	 * canMatchOverlap also catches children that meet there.
	 */
	private Region getBoundingRegion(final BasicLocalAlignment alignment) {
		final int start = alignment.getMainStartPosition()
				- (alignment.getMatchStartOffset() != 0 ? 1 : 0);
		final int end = alignment.getMainEndPosition()
				+ (alignment.getMatchEndOffset() != 0 ? 1 : 0);
		final Region r = new Region(start, end);
		return r;
	}

	/**
	 * Throws if any counted cell of the current match was left unhandled.
	 */
	private void checkOverlaps() {
		overlaps.checkEmpty();
	}

	/**
	 * Sets the current end position for a certain round. If it is first round and
	 * beyond capacity, automatically resize arrays
	 * 
	 * @param round
	 * @param position
	 */
	private void setCurrentEnd(final int round, int position) {
		boolean skipped = false;
		if (position > end) {
			position = end;
		}
		// Also handle inserts ending here but not at next round
		final int insPosition = position + 1;
		// A round whose start has moved past its end is treated as restarting there, so the insert
		// handlers at the old end are rebuilt below.
		if (currentEnds[round] < currentStarts[round]) {
			skipped = true;
			currentEnds[round] = currentStarts[round];
		}

		// Ends only move forward; a shorter match leaves the end unchanged.
		if (position >= currentEnds[round]) {
			if (round == 0) {
				// The arrays must span from the start of the slowest round, the last one, up to
				// the new position.
				final int currentStart = currentStarts[roundCount - 1];
				final int currentEnd = currentEnds[0];
				// Grow the circular handler arrays when the span exceeds their capacity
				if (position - currentStart > matchHandlers.length) {
					final PositionHandler[] newMatchHandlers = new PositionHandler[position
							- currentStart];
					final PositionHandler[][] newInsertHandlers = new PositionHandler[insPosition
							- currentStart][];
					final boolean[] newMatchIsRepeat = new boolean[position - currentStart];
					final boolean[] newInsertIsRepeat = new boolean[insPosition - currentStart];
					int i;
					// Contents are re-indexed by position modulo the new length. Example:
					// last-round start 100, new position 150 and old lengths 32 and 33 give
					// lengths 50 and 51; positions 100..131 are copied and 132..149 get new
					// handlers.
					for (i = currentStart; i < currentStart + matchHandlers.length; i++) {
						newMatchHandlers[i % newMatchHandlers.length] = matchHandlers[i
								% matchHandlers.length];
						newMatchIsRepeat[i
								% newMatchIsRepeat.length] = matchIsRepeat[i
								% matchIsRepeat.length];
					}
					for (; i < position; i++) {
						newMatchHandlers[i % newMatchHandlers.length] = createPositionHandler();
					}
					for (i = currentStart; i < currentStart + insertHandlers.length; i++) {
						newInsertHandlers[i % newInsertHandlers.length] = insertHandlers[i
								% insertHandlers.length];
						newInsertIsRepeat[i
								% newInsertIsRepeat.length] = insertIsRepeat[i
								% insertIsRepeat.length];

					}
					for (; i < insPosition; i++) {
						newInsertHandlers[i
								% newInsertHandlers.length] = createInsertHandlerArray();
					}
					matchHandlers = newMatchHandlers;
					insertHandlers = newInsertHandlers;
					matchIsRepeat = newMatchIsRepeat;
					insertIsRepeat = newInsertIsRepeat;
				}
				// Current end is position of this current match
				if (skipped) {
					// If end before start, lets re-create insert handlers
					setInsertHandlerArray(currentEnd);
				}
				// Now check inserts from previous end, not including end
				// Note that inserts from other rounds but shorter, when not hit
				// this round, will never be handled as we never go backwards.
				for (int i = currentEnd + 1; i < insPosition; i++) {
					setInsertHandlerArray(i);
				}
				// Now we can safely create all match handlers from the previous
				// end to this end
				for (int i = currentEnd; i < position; i++) {
					final PositionHandler[] ih = insertHandlers[i % insertHandlers.length];
					if (!ignoreMatch(i, ih.length)) {
						final PositionHandler mh = matchHandlers[i % matchHandlers.length];
						if (mh instanceof ExtraGapInterestedPositionHandler) {
							((ExtraGapInterestedPositionHandler) mh).setIsExtraGap(false);
						}
						// The insert column count of the position becomes the handler's maxInsert,
						// and the repeat mark is cleared.
						mh.init(i, -1, ih.length, mainSymbols[i - start]);
						matchIsRepeat[i % matchHandlers.length] = false;
					}
				}
			}
			// Recorded for every round, including rounds that do not initialise handlers.
			currentEnds[round] = position;
		}
	}

	/**
	 * Both alternatives default to the symbol in forward orientation.
	 */
	private void setupInfo() {
		setAlternativeSymbol12(getForwardSymbol());
	}

	/**
	 * With NO_OVERLAP, every column reports no conflict and a count of 1.
	 */
	private void setConflictAndRemainingAlignments(
			final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
		this.conflict = overlaps.isConflict(posAndSubPos);
		this.remainingAlignmentsAtPosition = overlaps.getCount(posAndSubPos);
	}

	/**
	 * Updates and optionally the done status for a certain round for all
	 * positions lower than the new start for that round
	 * 
	 * @param round
	 * @param position
	 * @param callDone
	 */
	private void setCurrentStart(final int round, int position,
			final boolean callDone) {
		if (position < currentStarts[round]) {
			return;
		}
		if (position > end) {
			position = end;
		}
		if (callDone) {
			for (int i = currentStarts[round]; i < position && i < currentEnds[round]; i++) {
				final PositionHandler[] ih = insertHandlers[i % insertHandlers.length];
				// Finish up all done inserts
				finishInsert(round, i);
				if (!ignoreMatch(i, ih.length)) {
					if (skipRepeatRegions) {
						if (round > 0) {
							matchHandlers[i % matchHandlers.length].done(round - 1);
						}
					} else {
						matchHandlers[i % matchHandlers.length].done(round);
					}
				}
			}
			// Also finish currentEnds still open position inserts (this is
			// done when all inserts are added)
			if (position > currentEnds[round] && currentEnds[round] >= currentStarts[round]) {
				finishInsert(round, currentEnds[round]);
			}
		}
		currentStarts[round] = position;
	}

	/**
	 * Calls done for the round on every insert column of the position that is not ignored.
	 */
	private void finishInsert(final int round, final int position) {
		final PositionHandler[] ih = insertHandlers[position % insertHandlers.length];
		if (!ignoreAllInserts(position, ih.length)) {
			for (int j = 0; j < ih.length; j++) {
				if (!ignoreInsert(position, j, ih.length)) {
					if (skipRepeatRegions) {
						if (round > 0) {
							ih[j].done(round - 1);
						}
					} else {
						ih[j].done(round);
					}
				}
			}
		}
	}

	/**
	 * Call done, must be same position as currentEnd[round]
	 * 
	 * @param round
	 */
	private void done(final int round) {
		setCurrentStart(round, currentEnds[round], true);
		if (insertEnd == end || currentEnds[round] < end) {
			finishInsert(round, currentEnds[round]);
		}
	}

	protected abstract PositionHandler createPositionHandler();

	/**
	 * No column is ignored by default. Overrides must return the same answer for the same
	 * arguments, because the same hooks decide both the overlap counts and their decreases.
	 */
	protected boolean ignoreMatch(final int position, final int maxInsert) {
		return false;
	}

	protected boolean ignoreAllInserts(final int position, final int maxInsert) {
		return false;
	}

	protected boolean ignoreInsert(final int position, final int insertPosition,
			final int maxInsert) {
		return false;
	}

	@Override
	public int getReadPosition() {
		// Deletions store the complemented position; for example ~7 gives 7.
		if (readPos >= 0) {
			return readPos;
		}
		return ~readPos;
	}

	/**
	 * @return the readLength
	 */
	@Override
	public int getReadLength() {
		// The length counts both segments of a pair, together with any gaps in the stored symbols.
		return readSymbols.length;
	}

	@Override
	public int getSegmentPosition() {
		// Position inside the current segment, counted in the read's own orientation.
		return getReadOrientedPosition() - alignmentMinPos;
	}

	@Override
	public int getSegmentStart() {
		return alignmentMinPos;
	}

	@Override
	public int getSegmentEnd() {
		return alignmentMaxPos;
	}

	/**
	 * @return the currentAlignmentPos
	 */
	@Override
	public int getAlignmentPosition() {
		return currentAlignmentPos;
	}

	/**
	 * @return the symbol
	 */
	@Override
	public byte getSymbol() {
		if (isDelete()) {
			return -1;
		} else {
			// readSymbols was brought to alignment orientation, so the lookup uses the position
			// mirrored back.
			final int readPos = getReadOrientedPosition();
			return readSymbols[readPos];
		}
	}

	@Override
	public void setAlternativeSymbol12(final byte symbol) {
		this.alternativeSymbol1 = symbol;
		this.alternativeSymbol2 = symbol;
	}

	@Override
	public byte getAlternativeSymbol1() {
		return alternativeSymbol1;
	}

	@Override
	public void setAlternativeSymbol2(final byte symbol) {
		this.alternativeSymbol2 = symbol;
	}

	@Override
	public byte getAlternativeSymbol2() {
		return alternativeSymbol2;
	}

	@Override
	public int getReadOrientedPosition() {
		// For reversed segments the position is mirrored inside the segment. Example: segment
		// [100, 250) and read position 110 gives 239.
		int readPos = getReadPosition();
		if (isReverse()) {
			// Last position is length-1
			readPos = alignmentMaxPos - 1 - readPos + alignmentMinPos;
		}
		return readPos;
	}

	@Override
	public byte getForwardSymbol() {
		// XOR with 3 swaps codes 0 and 3 and codes 1 and 2; code 4 and gaps (-1) pass unchanged.
		byte symbol = getSymbol();
		if (isReverse() && symbol >= 0 && symbol <= 3) {
			symbol = (byte) (symbol ^ 3);
		}
		return symbol;
	}

	@Override
	public int getQuality() {
		// For a deletion the quality is the lower of the two flanking base qualities inside the
		// segment; for example 30 and 20 give 20. When neither flank is inside the segment the
		// result is 256. Reversed reads shift by one because mirroring moves the position to the
		// other flank.
		final byte[] qualities = getQualities();
		if (qualities == null) {
			return -1;
		}
		int readPos = getReadOrientedPosition();
		if (isReverse() && isDelete()) {
			readPos++;
		}
		if (isDelete()) {
			int q = 256;
			if (readPos < alignmentMaxPos) {
				q = qualities[readPos];
			}
			if (readPos > alignmentMinPos && qualities[readPos - 1] < q) {
				q = qualities[readPos - 1];
			}
			return q;
		} else {
			return qualities[readPos];
		}
	}

	/**
	 * @return the symbols
	 */
	@Override
	public byte[] getReadSymbols() {
		return readSymbols;
	}

	/**
	 * @return the qualities
	 */
	@Override
	public byte[] getQualities() {
		// Loaded once per match. The copy keeps the reversal from changing the sequence's own
		// score array.
		if (qualities == null) {
			final QualityScores q = TraceDataTools.getQualityScores(match
					.getBasicSequence());
			if (q != null) {
				qualities = q.getConfidence();
			}
			if (qualities == null) {
				qualities = NO_QUALITIES;
			} else {
				qualities = qualities.clone();
				reverseAsMatch(q, qualities);
			}
		}
		if (qualities == NO_QUALITIES) {
			return null;
		}
		return qualities;
	}

	@Override
	public boolean isReverse() {
		return reverse;
	}

	@Override
	public boolean isPaired() {
		return isPaired;
	}

	@Override
	public boolean isFromBrokenPair() {
		return isFromBrokenPair;
	}

	@Override
	public boolean isFirstSegment() {
		return isFirstSegment;
	}

	@Override
	public boolean isLastSegment() {
		return isLastSegment;
	}

	@Override
	public boolean isFromNonSpecificMatch() {
		return isFromNonSpecificMatch;
	}

	@Override
	public boolean isDelete() {
		// Negative positions are complemented read positions and mark a deletion or a missing
		// insert residue.
		return readPos < 0;
	}

	@Override
	public byte getReadOrientedSymbol(byte symbol) {
		// Applies the same complement as getForwardSymbol to any symbol the caller passes.
		if (isReverse() && symbol >= 0 && symbol <= 3) {
			symbol = (byte) (symbol ^ 3);
		}
		return symbol;
	}

	/**
	 * @return the conflict
	 */
	@Override
	public boolean isConflict() {
		return conflict;
	}

	/**
	 * @return the remainingAlignmentsAtPosition
	 */
	@Override
	public int getRemainingAlignmentsAtPosition() {
		return remainingAlignmentsAtPosition;
	}

	@Override
	public boolean isUnalignedEndBeforePosition() {
		return isUnalignedEndBeforePosition;
	}

	@Override
	public boolean isUnalignedEndAfterPosition() {
		return isUnalignedEndAfterPosition;
	}

	@Override
	public boolean hasUnalignedStart() {
		return firstUnalignedEndMainPosition != null;
	}

	@Override
	public boolean hasUnalignedEnd() {
		return lastUnalignedEndMainPosition != null;
	}

	/**
	 * @return the alignmentStartPosition
	 */
	@Override
	public int getAlignmentStartPosition() {
		return alignmentStartPosition;
	}

	/**
	 * @return the alignmentEndPosition
	 */
	@Override
	public int getAlignmentEndPosition() {
		return alignmentEndPosition;
	}

	/**
	 * @return the wrapped
	 */
	@Override
	public boolean isWrapped() {
		return isWrapped;
	}

	/**
	 * @return the basicLocalAlignment
	 */
	@Override
	public BasicLocalAlignment getBasicLocalAlignment() {
		return basicLocalAlignment;
	}

	/**
	 * @return the scatteredLocalAlignment
	 */
	@Override
	public ScatteredLocalAlignment getScatteredLocalAlignment() {
		return scatteredLocalAlignment;
	}

	@Override
	public byte getReadSymbol(final int position) {
		return readSymbols[position];
	}

	@Override
	public byte getMainSymbol(final int position) {
		// Inside the iterated range the cached slice is used; outside it, a single residue is
		// fetched from the source.
		if (start <= position && position < end) {
			return mainSymbols[position - start];
		} else {
			return symbolSource.getResidueIterator(position, position + 1).next();
		}
	}

	protected PairedReversalObserver getPairedReversalObserver() {
		return pairedReversalObserver;
	}

	/**
	 * @return the mainResidueIterator
	 */
	protected final BulkByteIterator getMainResidueIterator() {
		// Non-linear sources are wrapped so that reading past the end continues from the start.
		if (mainResidueIterator == null) {
			mainResidueIterator = symbolSource.getResidueIterator();
			if (!symbolSource.isLinear()) {
				mainResidueIterator = new CircularBulkByteIterator(mainResidueIterator,
						symbolSource.getLength());
			}
		}
		return mainResidueIterator;
	}

	/**
	 * Per-match record of columns shared by several children, read through the current
	 * PosAndSubPos.
	 */
	private interface OverlapInformation {

		public abstract boolean hasOverlaps();

		public abstract void decrease(
				AbstractMatchListIterator.PosAndSubPos posAndSubPos);

		public abstract boolean isConflict(
				AbstractMatchListIterator.PosAndSubPos posAndSubPos);

		public abstract int getCount(
				AbstractMatchListIterator.PosAndSubPos posAndSubPos);

		public abstract void checkEmpty();

		/**
		 * Used when a match has no overlaps: every column has count 1 and no conflict, and the
		 * updates do nothing.
		 */
		static OverlapInformation NO_OVERLAP = new OverlapInformation() {

			@Override
			public boolean hasOverlaps() {
				return false;
			}

			@Override
			public boolean isConflict(
					final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
				return false;
			}

			@Override
			public int getCount(
					final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
				return 1;
			}

			@Override
			public void checkEmpty() {
			}

			@Override
			public void decrease(
					final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
			}

		};
	}

	/**
	 * Table of cells indexed by position relative to the match start and by sub position: cell 0
	 * for the match column, cell i + 1 for insert column i. Each cell holds the residue seen, or a
	 * conflict mark, and a count. totalCounts tracks the cells still to be decreased.
	 */
	private static class Overlaps implements OverlapInformation {

		/**
		 * Marks an empty cell. It differs from the deletion value -1 and the conflict mark -2, and
		 * residue codes are never negative.
		 */
		private static final byte NO_RESIDUE = -3;

		private static final byte CONFLICT_MARKER = -2;

		private static final int INITIAL_POS_COUNT = 512;

		private static final int INITIAL_SUB_POS_COUNT = 16;

		private int posOffset;

		private int mainLength;

		private boolean wrapped;

		private boolean hasOverlaps;

		private int totalCounts;

		private byte[][] residues = new byte[INITIAL_POS_COUNT][INITIAL_SUB_POS_COUNT];

		private int[][] counts = new int[INITIAL_POS_COUNT][INITIAL_SUB_POS_COUNT];

		Overlaps() {
			// Starting at -1 forces the first clear to fill the new arrays, which start at 0
			// rather than NO_RESIDUE.
			this.totalCounts = -1;
			clear();
		}

		public void init(final int posOffset, final boolean wrapped,
				final int mainLength) {
			this.posOffset = posOffset;
			this.mainLength = mainLength;
			this.wrapped = wrapped;
		}

		/**
		 * Wrapped positions below the offset lie past the sequence end. Example: length 1000 and
		 * offset 990 put position 5 at index 15.
		 */
		private int getPosIndex(final int pos) {
			if (wrapped && pos < posOffset) {
				return (pos + mainLength) - posOffset;
			} else {
				return pos - posOffset;
			}
		}

		private int getSubPosIndex(final int subPos) {
			// Sub position -1 maps to 0 and insert i to i + 1; anything below -1 also maps to 0.
			return Math.max(0, subPos + 1);
		}

		/**
		 * Lookups only read, so an index out of range fails here instead of growing the table.
		 */
		private void checkCapacity(final int posIndex, final int subPosIndex) {
			if (posIndex < 0 || !(residues.length > posIndex)) {
				throw new IllegalStateException(
						String.format("posIndex %d out of range [0, %d]", posIndex,
								residues.length));
			}
			if (subPosIndex < 0 || !(residues[posIndex].length > subPosIndex)) {
				throw new IllegalStateException(
						String.format("subPosIndex %d out of range [0, %d]", subPosIndex,
								residues[posIndex].length));
			}
		}

		/**
		 * Doubles the row count, then the row width, until the index fits, filling new cells as
		 * empty.
		 */
		private void ensureCapacity(final int posIndex, final int subPosIndex) {
			while (residues.length <= posIndex) {
				final int oldLen = residues.length;
				final int newLen = oldLen * 2;

				residues = Arrays.copyOf(residues, newLen);
				counts = Arrays.copyOf(counts, newLen);

				for (int i = oldLen; i < newLen; i++) {
					residues[i] = new byte[INITIAL_SUB_POS_COUNT];
					Arrays.fill(residues[i], (byte) NO_RESIDUE);
					counts[i] = new int[INITIAL_SUB_POS_COUNT];
					Arrays.fill(counts[i], 0);
				}
			}
			while (residues[posIndex].length <= subPosIndex) {
				final int oldLen = residues[posIndex].length;
				final int newLen = oldLen * 2;

				residues[posIndex] = Arrays.copyOf(residues[posIndex], newLen);
				Arrays.fill(residues[posIndex], oldLen, newLen, (byte) NO_RESIDUE);
				counts[posIndex] = Arrays.copyOf(counts[posIndex], newLen);
				Arrays.fill(counts[posIndex], oldLen, newLen, 0);
			}
		}

		/**
		 * A second visit sets hasOverlaps, and a differing residue sets the conflict mark, which
		 * stays because no residue equals it. Example: 2 then 2 gives count 2 and no conflict; a
		 * following 1 gives count 3 with a conflict.
		 */
		public void residueAtPos(final int pos, final int subPos,
				final byte residue) {
			final int posIndex = getPosIndex(pos);
			final int subPosIndex = getSubPosIndex(subPos);
			ensureCapacity(posIndex, subPosIndex);
			final byte previouslySeenResidue = residues[posIndex][subPosIndex];
			if (previouslySeenResidue == NO_RESIDUE) {
				// first time seeing it
				residues[posIndex][subPosIndex] = residue;
				counts[posIndex][subPosIndex] = 1;
			} else {
				hasOverlaps = true;
				if (residue != previouslySeenResidue) {
					residues[posIndex][subPosIndex] = CONFLICT_MARKER;
				}
				counts[posIndex][subPosIndex]++;
			}
			totalCounts++;
		}

		/**
		 * A zero total means every cell was decreased back to empty, so the full refill can be
		 * skipped.
		 */
		public void clear() {
			if (totalCounts == 0) {
				posOffset = -1;
				hasOverlaps = false;
				return;
			}
			for (int i = 0; i < residues.length; i++) {
				Arrays.fill(residues[i], (byte) NO_RESIDUE);
				Arrays.fill(counts[i], 0);
			}
			posOffset = -1;
			hasOverlaps = false;
			totalCounts = 0;
		}

		@Override
		public void checkEmpty() {
			// Any cell still counted means a recorded column was never handled.
			if (totalCounts > 0) {
				throw new IllegalStateException("All positions should have been processed");
			}
		}

		@Override
		public boolean hasOverlaps() {
			return hasOverlaps;
		}

		@Override
		public boolean isConflict(
				final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
			final int posIndex = getPosIndex(posAndSubPos.pos);
			final int subPosIndex = getSubPosIndex(posAndSubPos.subPos);
			checkCapacity(posIndex, subPosIndex);
			return residues[posIndex][subPosIndex] == CONFLICT_MARKER;
		}

		@Override
		public int getCount(final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
			final int posIndex = getPosIndex(posAndSubPos.pos);
			final int subPosIndex = getSubPosIndex(posAndSubPos.subPos);
			checkCapacity(posIndex, subPosIndex);
			return counts[posIndex][subPosIndex];
		}

		@Override
		public void decrease(final AbstractMatchListIterator.PosAndSubPos posAndSubPos) {
			final int posIndex = getPosIndex(posAndSubPos.pos);
			final int subPosIndex = getSubPosIndex(posAndSubPos.subPos);
			checkCapacity(posIndex, subPosIndex);
			// Decreasing below zero throws; a cell that reaches zero is emptied again.
			if (counts[posIndex][subPosIndex] == 0) {
				throw new IllegalStateException("Cannot decrease count for '" + posAndSubPos
						+ "' as it is 0 (zero)");
			}
			counts[posIndex][subPosIndex]--;
			if (counts[posIndex][subPosIndex] == 0) {
				residues[posIndex][subPosIndex] = NO_RESIDUE;
			}
			totalCounts--;
		}
	}

}
