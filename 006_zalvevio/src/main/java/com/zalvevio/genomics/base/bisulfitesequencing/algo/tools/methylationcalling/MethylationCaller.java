/*
 * Calls methylation per reference position and strand from bisulfite read alignments, streaming
 * the reference ("main") sequence through fixed-size ring buffers. calculate merges the match
 * lists and passes each match to initMatch, which checks it against the filter and splits it into
 * one or two read compounds with hard and soft clip bounds. shiftMainStart then reports and drops
 * buffered positions ahead of the match, shiftMainEnd loads reference symbols up to its end and
 * marks context-positive positions, and processCompound adds coverage counts. The buffered range
 * [mainStart, mainEnd) is shared state that only moves forward and must stay in step with the
 * symbol iterator. For circular sequences, a pre-pass first counts the parts of matches that wrap
 * past the sequence end at positions from zero.
 */
package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcalling;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContext;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.MatchListMergeIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.PeekableIterator;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.PeekableTrackCursor;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MainSymbolAccessible;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.Matcher;
import com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.methylationcontext.MethylationContextSpecification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;

public class MethylationCaller {

  /**
   * Ring buffer size, 131072 positions. It must be a power of two because getMainOffset maps a
   * position to a slot by masking with BUFFER_CAPACITY_MINUS_ONE.
   */
  private static final int BUFFER_CAPACITY = 1 << 17;
  /**
   * Extra positions kept before a new start and loaded past a new end, so that context matching
   * near the edges of a match has neighbouring symbols.
   */
  private static final int BUFFER_MARGIN = 8;
  private static final int BUFFER_CAPACITY_MINUS_ONE = BUFFER_CAPACITY - 1;

  /**
   * Strand indices into the first dimension of the matcher and buffer arrays. getStrandFromInt
   * reports FORWARD as PLUS and REVERSE as MINUS.
   */
  private static final int FORWARD = 0;
  private static final int REVERSE = 1;
  
  /**
   * HEAD_ONLY keeps the part of a wrapped match below mainLength and TAIL_ONLY keeps the part at
   * or past it. calculate switches between them for the circular pre-pass and the main pass.
   */
  private enum WrappedMatchMode { HEAD_ONLY, TAIL_ONLY };

  private final Activity activity;

  /**
   * Sequential reader over the reference. checkBoundaries requires its position to equal mainEnd
   * after every shift.
   */
  private final BulkByteIterator mainSymbolIterator;
  private final MainSymbolAccessor mainSymbolAcessor;
  private final int mainLength;
  private final boolean isMainCircular;
  
  private final List<MatchList> matchLists;
  private final MatchListFilter matchListFilter;
  private final int read1SoftClip;
  private final int read2SoftClip;

  /**
   * Optional window features. When it is null, every loaded position counts as inside a window.
   * windows holds intervals taken from it that may still touch positions loaded later.
   */
  private final PeekableTrackCursor<Feature> windowTrackCursor;
  private final List<Interval> windows;

  /**
   * Context order follows the SortedMap passed to the constructor. The index into this array is
   * shared by the matcher, callback, statistic and buffer arrays.
   */
  private final MethylationContext[] methylationContexts;

  private final MethylationCallerCallback[] contextCallbacks;
  private final MethylationStatistic[] contextStatistics;

  /**
   * Indexed [strand][context]. mainMatchers find contexts in the reference. readMatchers confirm a
   * context in the read, or are the EXHAUSTIVE matchers when confirmation is off.
   */
  private final Matcher[][] mainMatchers;
  private final Matcher[][] readMatchers;

  /**
   * The per-position buffers below are indexed by getMainOffset(position). A slot is reset when
   * shiftMainEnd loads its position and read when shiftMainStart reports it.
   */
  private final byte       mainSymbolBuffer       []    = new byte          [BUFFER_CAPACITY   ];
  private final boolean    isMainInWindowBuffer   []    = new boolean       [BUFFER_CAPACITY   ];
  /**
   * Indexed [strand][context][offset]. It is true where the reference matches the context on that
   * strand, and only such positions collect context coverage.
   */
  private final boolean[][][]isMainContextPositiveBuffer;
  /**
   * Indexed [strand][offset]. It counts read bases that cover a windowed position, whatever the
   * context.
   */
  private final int   [][]  strandCoverageBuffer;
  private final int   [][][]contextCoverageBuffer;
  private final int   [][][]methylatedCoverageBuffer;

  /**
   * Buffered range: positions in [mainStart, mainEnd) are loaded and not yet reported. mainStart
   * never decreases.
   */
  private int mainStart;
  private int mainEnd;

  /**
   * Alignment currently being processed, set by initMatch. processCompound reads its bases through
   * matchSymbols.
   */
  private ScatteredLocalAlignment        match;
  /**
   * Left and right read compounds of the current match, reused for every match. For a single-end
   * match only the left is filled and the right is cleared.
   */
  private final Pair<MatchCompound, MatchCompound> matchCompounds = Pair.<MatchCompound, MatchCompound>of(new MatchCompound(), new MatchCompound());
  /**
   * Bases of the current match's basic sequence, indexed by match position. It grows to a power of
   * two when a longer sequence arrives.
   */
  private byte[]                                   matchSymbols;

  private WrappedMatchMode wrappedMatchMode;

  /**
   * The matchers and statistic for each context are prepared here. All ring buffers are allocated
   * at full capacity for both strands and every context, so memory grows with the number of
   * contexts.
   */
  public MethylationCaller(final Activity activity, final SymbolSource mainSequence, final List<MatchList> matchLists, final MatchListFilter matchListFilter, final int read1SoftClip, final int read2SoftClip, final boolean confirmMethylationContextsInReads ,final TrackCursor<Feature> windowTrackCursor, final SortedMap<MethylationContext, ? extends MethylationCallerCallback> methylationContexts) {
    this.activity = activity;

    this.mainSymbolIterator = mainSequence.getSymbolIterator();
    this.mainSymbolAcessor  = new MainSymbolAccessor();
    this.mainLength         = mainSequence.getLength();
    this.isMainCircular     = ! mainSequence.isLinear();

    this.matchLists        = matchLists;
    this.matchListFilter   = matchListFilter;
    this.read1SoftClip     = read1SoftClip;
    this.read2SoftClip     = read2SoftClip;
    
    // Without a window cursor both window fields stay null, and shiftMainEnd marks every loaded
    // position as in-window.
    this.windowTrackCursor = ((windowTrackCursor == null) ? null : new PeekableTrackCursor<Feature>(windowTrackCursor));
    this.windows           = ((windowTrackCursor == null) ? null : new LinkedList<Interval>() );

    final int methylationContextCount = methylationContexts.size();

    this.methylationContexts = new MethylationContext[methylationContextCount];
    this.mainMatchers        = new Matcher           [2][methylationContextCount];
    this.readMatchers        = new Matcher           [2][methylationContextCount];
    this.contextCallbacks    = new MethylationCallerCallback    [methylationContextCount];
    this.contextStatistics   = new MethylationStatistic[methylationContextCount];

    int mci = 0;
    for (final Map.Entry<MethylationContext, ? extends MethylationCallerCallback> entry : methylationContexts.entrySet()) {
      final MethylationContext context = entry.getKey();
      this.methylationContexts[mci] = context;
      final MethylationContextSpecification specification = MethylationContextSpecification.forContext(context);
      this.mainMatchers[FORWARD][mci] = specification.getForwardMatcher();
      this.mainMatchers[REVERSE][mci] = specification.getReverseMatcher();
      // When read confirmation is off, the reference still decides context positives, and the
      // EXHAUSTIVE read matchers are used for the read side.
      if (confirmMethylationContextsInReads) {
        this.readMatchers[FORWARD][mci] = specification.getForwardMatcher();
        this.readMatchers[REVERSE][mci] = specification.getReverseMatcher();
      }
      else {
        this.readMatchers[FORWARD][mci] = MethylationContextSpecification.EXHAUSTIVE.getForwardMatcher();
        this.readMatchers[REVERSE][mci] = MethylationContextSpecification.EXHAUSTIVE.getReverseMatcher();
      }
      this.contextCallbacks [mci] = entry.getValue();
      this.contextStatistics[mci] = new MethylationStatistic();
      mci++;
    }

    this.isMainContextPositiveBuffer = new boolean[2][methylationContextCount][BUFFER_CAPACITY];
    this.strandCoverageBuffer        = new int    [2]                           [BUFFER_CAPACITY];
    this.contextCoverageBuffer       = new int    [2][methylationContextCount][BUFFER_CAPACITY];
    this.methylatedCoverageBuffer    = new int    [2][methylationContextCount][BUFFER_CAPACITY];

    // The buffer starts empty at position 0, matching the symbol iterator's starting position as
    // checkBoundaries expects.
    this.mainStart = 0;
    this.mainEnd   = 0;

    this.match = null;
    this.wrappedMatchMode = WrappedMatchMode.HEAD_ONLY;
    // Initial read-symbol buffer of 1024 bytes. initMatch replaces it when a longer sequence
    // arrives.
    this.matchSymbols = new byte[1 << 10];
  }

  // Accessors
  public MethylationStatistic getMethylationStatistic(final MethylationContext methylationContext) {
    // Linear search by equals over the configured contexts. An unknown context throws
    // NoSuchElementException rather than returning null.
    for (int i = 0; i < this.methylationContexts.length; i++) {
      if (this.methylationContexts[i].equals(methylationContext))
        return this.contextStatistics[i];
    }
    throw new NoSuchElementException();
  }
  
  // Algorithm
  public void calculate() throws InterruptedException {
    // Each match list gets its own peekable iterator so that MatchListMergeIterator can choose
    // which list supplies the next match. totalProgress sums match counts for progress reporting.
    final List< PeekableIterator<ScatteredLocalAlignment> > matchListIterators = new ArrayList<PeekableIterator<ScatteredLocalAlignment>>();
    final List< List<ReadGroup> > matchListReadGroups = new ArrayList<List<ReadGroup>>();
    int totalProgress = 0;

    for (final MatchList matchList : matchLists) {
      matchListIterators.add(new PeekableIterator<ScatteredLocalAlignment>(matchList.iterator()));
      totalProgress += matchList.getMatchCount();
      final List<ReadGroup> readGroups = new ArrayList<ReadGroup>();
      // Index 0 maps to null, so a match's read-group index k resolves to the list's k-th read
      // group (k-1 in getReadGroups) and index 0 to no read group.
      readGroups.add(null);
      readGroups.addAll(matchList.getReadGroups());
      matchListReadGroups.add(readGroups);
    }

    // Check Circularity
    if (this.isMainCircular) {
      // Pre-pass for circular sequences: only matches that wrap past the end are processed, and
      // only their tails, counted at positions from 0.
      this.shiftMainStart(0);
      wrappedMatchMode = WrappedMatchMode.TAIL_ONLY;
      for (int matchListIndex = 0; matchListIndex < matchLists.size(); matchListIndex++) {
        final MatchList matchList = matchLists.get(matchListIndex);
        final List<ReadGroup> readGroups = matchListReadGroups.get(matchListIndex);
        // Candidate wrapped matches are taken from the global alignment as an inclusive index
        // range n1..n2. Only those whose end exceeds mainLength are processed.
        final DoubleInt wrappedMatchesRange = matchList.getGlobalAlignment().getWrappedMatches(false);
        for (int matchIndex = wrappedMatchesRange.n1; matchIndex <= wrappedMatchesRange.n2; matchIndex++) {
          final ScatteredLocalAlignment match = matchList.getMatch(matchIndex);
          final int mainEndPosition = match.getMainEndPosition();
          if (mainEndPosition > mainLength) {
            if (this.initMatch(match, readGroups.get(match.getReadGroupIndex()))) {
              // Loads the buffer up to the wrapped end. For example, with mainLength 1000 and an
              // end of 1030, positions 0 to 37 are loaded, including the margin.
              this.shiftMainEnd(match.getMainEndPosition() - mainLength);
              this.processMatch();
            }
          }
        }
      }
      // The same wrapped matches come again in the main pass, so statistics recorded during the
      // pre-pass are discarded to avoid counting them twice.
      matchListFilter.getMatchListStatistic().clear();
    }

    wrappedMatchMode = WrappedMatchMode.HEAD_ONLY;
    
    // Do Main
    final MatchListMergeIterator mergeIterator = new MatchListMergeIterator(matchListIterators);
    int progress = 0;

    while (mergeIterator.hasNext()) {
      // Progress is reported and a stop request checked once every 1024 matches. progress & 0x3FF
      // is zero when progress is 1024, 2048 and so on.
      if (0 == (++progress & 0x3FF)) {
        activity.setProgress((double) progress / totalProgress);
        activity.checkStop();
      }

      // The merge iterator returns which list to draw from, and the match itself is then taken
      // from that list's iterator.
      final int matchListIndex = mergeIterator.next();
      final ScatteredLocalAlignment  match     = matchListIterators.get(matchListIndex).next();
      final ReadGroup readGroup = matchListReadGroups.get(matchListIndex).get(match.getReadGroupIndex());

      if (initMatch(match, readGroup)) {
        // The start is taken modulo mainLength for starts past the end. Positions before it, less
        // the margin, are reported and dropped. A later match reaching a reported position would
        // fail checkIsInRange in processCompound.
        this.shiftMainStart(match.getMainStartPosition() % mainLength);
        // The end is clamped to mainLength, because the wrapped remainder was already handled in
        // the pre-pass.
        this.shiftMainEnd  (Math.min(mainLength, match.getMainEndPosition()));
        this.processMatch();
      }
    }
    
    // Passing mainLength skips the margin, so every position still buffered is reported before
    // returning.
    this.shiftMainStart(mainLength);
  }

  /**
   * A compound may be cleared because the match was single-end or because the circular adjustment
   * removed it.
   */
  private void processMatch() {
    for (final MatchCompound matchCompound : leftRightCompounds()) {
      if (! matchCompound.isClear())
        processCompound(matchCompound);
    }
  }

  /**
   * Adds the read's evidence to the buffers of one strand, chosen by whether the reference side is
   * C-to-T converted. The context and methylation totals are also added to each context's
   * statistic, by read position and by first or second read.
   */
  private void processCompound(final MatchCompound matchCompound) {
    final int hardClipStart = matchCompound.getHardClipStart();
    final int softClipStart = matchCompound.getSoftClipStart();
    final int hardClipEnd   = matchCompound.getHardClipEnd();
    final int softClipEnd   = matchCompound.getSoftClipEnd();
    final boolean isFirst = matchCompound.isFirst();
    final int strand = (matchCompound.isMainCtConverted() ? FORWARD : REVERSE);
    final Matcher[] readMatchers = this.readMatchers[strand];
    final boolean[][] isMainContextPositiveBuffer = this.isMainContextPositiveBuffer[strand];
    final int[] strandCoverageBuffer              = this.strandCoverageBuffer       [strand];
    final int[][] contextCoverageBuffer           = this.contextCoverageBuffer      [strand];
    final int[][] methylatedCoverageBuffer        = this.methylatedCoverageBuffer   [strand];
    for (int blaIndex = 0; blaIndex < matchCompound.getBlaCount(); blaIndex++) {
      final BasicLocalAlignment bla = matchCompound.getCla().getChildLocalAlignment(blaIndex);
      final int blaLength = bla.getMatchLength();
      final int[] mainPositions  = matchCompound.getBlaMainPositions (blaIndex);
      final int[] matchPositions = matchCompound.getBlaMatchPositions(blaIndex);
      for (int blaOffset = 0; blaOffset < blaLength; blaOffset++) {
        final int mainPosition  = mainPositions [blaOffset];
        final int matchPosition = matchPositions[blaOffset];
        // Negative entries are skipped. Only match positions inside the soft clip range
        // [softClipStart, softClipEnd) count, so clipped bases and overlap trimmed by initMatch
        // add nothing.
        if (mainPosition >= 0 && matchPosition >= 0 && matchPosition >= softClipStart && softClipEnd > matchPosition) {
          // Both checks throw if the reference position is outside the sequence or outside the
          // buffered range. This catches a match whose bases were not loaded or were already
          // reported.
          checkIsInMainRange(mainPosition);
          checkIsInRange(mainPosition);
          final int mainOffset = getMainOffset(mainPosition);
          if (isMainInWindowBuffer[mainOffset]) {
            // Distance from the start of the read in its own orientation. For example, with hard
            // clips [100, 250), a forward base at 100 gives 0, and a reverse base at 249 also
            // gives 0.
            final int readPosition = (matchCompound.isForward() ? (matchPosition - hardClipStart) : (hardClipEnd - 1 - matchPosition));
            // Increment strand converage
            strandCoverageBuffer[mainOffset]++;
            // Increment context coverage and methylation coverage
            for (int contextIndex = 0; contextIndex < readMatchers.length; contextIndex++) {
              // Read confirmation is tried only where the reference is context-positive. Each step
              // short-circuits, so isMethylated runs only after a successful isMatch, and
              // methylated coverage never exceeds context coverage.
              if (isMainContextPositiveBuffer[contextIndex][mainOffset]) {
                final Matcher matcher = readMatchers[contextIndex];
                final boolean canMatch     = matcher.canMatch(matchPosition, hardClipStart, hardClipEnd);
                final boolean isMatch      = (canMatch     ) && (matcher.isMatch     (matchPosition, matchSymbols, hardClipStart, hardClipEnd));
                final boolean isMethylated = (isMatch      ) && (matcher.isMethylated(matchPosition, matchSymbols));
                if (isMatch) {
                  contextCoverageBuffer[contextIndex][mainOffset]++;
                  contextStatistics[contextIndex].incrementTotalContextCoverage();
                  contextStatistics[contextIndex].getMethylationBias(isFirst).incrementTotalCoverage(readPosition);
                }
                if (isMethylated) {
                  methylatedCoverageBuffer[contextIndex][mainOffset]++;
                  contextStatistics[contextIndex].incrementTotalMethylatedCoverage();
                  contextStatistics[contextIndex].getMethylationBias(isFirst).incrementMethylatedCoverage(readPosition);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns false when the filter rejects the match, leaving the buffers untouched. Otherwise it
   * sets match, fills the compounds with clip bounds, applies the overlap and circular trimming,
   * loads matchSymbols and records match list statistics.
   */
  private boolean initMatch(final ScatteredLocalAlignment sla, final ReadGroup readGroup) {
    if (sla instanceof PairedEndLocalAlignment) {
      if (! matchListFilter.isGoodPairedMatch(sla)) return false;
      match = sla;
      initMatchCompoundsFromPairedEndLocalAlignment();

      final int leftMainEnd    = matchCompounds.left ().getCla().getMainEndPosition();
      final int rightMainStart = matchCompounds.right().getCla().getMainStartPosition();

      // When the mates overlap on the reference, the overlap is split at its center so each
      // reference position is counted from one read. For example, a left end at 200 and a right
      // start at 150 give a center of 175.
      if (rightMainStart < leftMainEnd) {
        final int overlapMainCenter = rightMainStart + (leftMainEnd - rightMainStart) / 2;
        final MatchCompound matchCompound = matchCompounds.left();

        int newSoftClipEnd = matchCompound.getSoftClipEnd();
        for (int blaIndex = 0; blaIndex < matchCompound.getBlaCount(); blaIndex++) {
          final int blaLength = matchCompound.getCla().getChildLocalAlignment(blaIndex).getMatchLength();
          final int[] mainPositions  = matchCompound.getBlaMainPositions (blaIndex);
          final int[] matchPositions = matchCompound.getBlaMatchPositions(blaIndex);
          for (int blaOffset = 0; blaOffset < blaLength; blaOffset++) {
            // getNonNegPos is applied so that negative entries still compare by their complemented
            // value. The left read's soft clip end drops to the first match position lying at or
            // past the center.
            if (overlapMainCenter <= getNonNegPos(mainPositions[blaOffset])) {
              newSoftClipEnd = Math.min(newSoftClipEnd, getNonNegPos(matchPositions[blaOffset]));
            }
          }

        }
        matchCompound.setSoftClipEnd(newSoftClipEnd);

        final MatchCompound matchCompound1 = matchCompounds.right();
        int newSoftClipStart = matchCompound1.getSoftClipStart();
        for (int blaIndex = 0; blaIndex < matchCompound1.getBlaCount(); blaIndex++) {
          final int blaLength = matchCompound1.getCla().getChildLocalAlignment(blaIndex).getMatchLength();
          final int[] mainPositions  = matchCompound1.getBlaMainPositions (blaIndex);
          final int[] matchPositions = matchCompound1.getBlaMatchPositions(blaIndex);
          for (int blaOffset = 0; blaOffset < blaLength; blaOffset++) {
            // The right read's soft clip start rises to the last match position lying at or before
            // the center, so its counting begins there.
            if (getNonNegPos(mainPositions[blaOffset]) <= overlapMainCenter) {
              newSoftClipStart = Math.max(newSoftClipStart, getNonNegPos(matchPositions[blaOffset]));
            }
          }

        }
        matchCompound1.setSoftClipStart(newSoftClipStart);
      }
    }
    else {
      if (! matchListFilter.isGoodMatch(sla)) return false;
      match = sla;
      initMatchCompoundFromSingleRead(sla, matchCompounds.left());
      // Clearing the right compound makes processMatch and the statistics see a single read.
      matchCompounds.right().clear();
    }

    // Check ordered
    for (final MatchCompound matchCompound : leftRightCompounds()) {
      if (! matchCompound.isClear()) {
        for (int blaIndex = 1; blaIndex < matchCompound.getBlaCount(); blaIndex++) {
          final BasicLocalAlignment currentBla = matchCompound.getCla().getChildLocalAlignment(blaIndex);
          final BasicLocalAlignment previousBla = matchCompound.getCla().getChildLocalAlignment(blaIndex - 1);
          if (currentBla.getMainStartPosition() < previousBla.getMainStartPosition()) {
            throw new RuntimeException();
          }
        }
      }
    }
    
    
    // Do circularity adjustments
    if (isMainCircular && match.getMainEndPosition() >= mainLength) {
      // In TAIL_ONLY mode, compounds ending at or before mainLength are dropped. In HEAD_ONLY
      // mode, compounds starting at or past it are dropped. A compound straddling the end is
      // trimmed by soft clips instead.
      for (final MatchCompound matchCompound : leftRightCompounds()) {
        if (! matchCompound.isClear()) {
          if (matchCompound.getCla().getMainEndPosition() <= mainLength && wrappedMatchMode.equals(WrappedMatchMode.TAIL_ONLY)) {
            matchCompound.clear();
          }
          else if (matchCompound.getCla().getMainStartPosition() >= mainLength && wrappedMatchMode.equals(WrappedMatchMode.HEAD_ONLY)) {
            matchCompound.clear();
          }
          else {
            for (int blaIndex = 0; blaIndex < matchCompound.getBlaCount(); blaIndex++) {
              final int blaLength = matchCompound.getCla().getChildLocalAlignment(blaIndex).getMatchLength();
              final int[] mainPositions  = matchCompound.getBlaMainPositions (blaIndex);
              final int[] matchPositions = matchCompound.getBlaMatchPositions(blaIndex);
              // Head part: the soft clip end drops to the first match position at or past
              // mainLength, so only bases before the sequence end count.
              if (wrappedMatchMode.equals(WrappedMatchMode.HEAD_ONLY)) {
                int newSoftClipEnd = matchCompound.getSoftClipEnd();
                for (int blaOffset = 0; blaOffset < blaLength; blaOffset++) {
                  if (mainLength <= getNonNegPos(mainPositions[blaOffset])) {
                    newSoftClipEnd = Math.min(newSoftClipEnd, getNonNegPos(matchPositions[blaOffset]));
                  }
                }
                matchCompound.setSoftClipEnd(newSoftClipEnd);
              }
              else {
                // Tail part: the soft clip start rises to the last match position at or before
                // mainLength. mainPositions is then folded modulo mainLength in place, so later
                // reads of that array see the folded values.
                int newSoftClipStart = matchCompound.getSoftClipStart();
                for (int blaOffset = 0; blaOffset < blaLength; blaOffset++) {
                  if (getNonNegPos(mainPositions[blaOffset]) <= mainLength)
                    newSoftClipStart = Math.max(newSoftClipStart, getNonNegPos(matchPositions[blaOffset]));
                  // For example, with mainLength 1000, position 1005 becomes 5. A negative entry
                  // keeps its sign under Java's %, so processCompound still skips it.
                  mainPositions[blaOffset] %= mainLength;
                }
                matchCompound.setSoftClipStart(newSoftClipStart);
              }
                              
            }
          }
        }
      }
    }
    
    
    // Get Symbols
    final int matchSequenceLength = match.getBasicSequence().getLength();
    // getNextPowerOf2 doubles the highest set bit, so a length of 1500 gives a buffer of 2048. The
    // whole basic sequence is then copied from index 0, covering both mates of a pair.
    if (matchSymbols.length < matchSequenceLength)
      matchSymbols = new byte[getNextPowerOf2(matchSequenceLength)];
    match.getBasicSequence().fillSymbols(0, matchSymbols);
    
    final MatchCompound[] compounds = leftRightCompounds();
    
    // Do Match List Statistics
    for (final MatchCompound matchCompound : compounds) {
      if (! matchCompound.isClear()) {
        // Each compound that is kept is counted once, by whether read 1 is reversed, whether the
        // reference side is C-to-T converted and whether the read side is C-to-T converted.
        if (isRead1Reversed(compounds)) {
          if (matchCompound.isMainCtConverted())
            if (matchCompound.isReadCtConverted())
              matchListFilter.getMatchListStatistic().incrementReverseReadsCTCT();
            else
              matchListFilter.getMatchListStatistic().incrementReverseReadsCTGA();
          else
            if (matchCompound.isReadCtConverted())
              matchListFilter.getMatchListStatistic().incrementReverseReadsGACT();
            else
              matchListFilter.getMatchListStatistic().incrementReverseReadsGAGA();
        }
        else {
          if (matchCompound.isMainCtConverted())
            if (matchCompound.isReadCtConverted())
              matchListFilter.getMatchListStatistic().incrementForwardReadsCTCT();
            else
              matchListFilter.getMatchListStatistic().incrementForwardReadsCTGA();
          else
            if (matchCompound.isReadCtConverted())
              matchListFilter.getMatchListStatistic().incrementForwardReadsGACT();
            else
              matchListFilter.getMatchListStatistic().incrementForwardReadsGAGA();
        }
      }
    }

    // A pair is counted only when both mates survive trimming, by the conversion of the left
    // mate's reference side.
    if ((! matchCompounds.left().isClear()) && (! matchCompounds.right().isClear())) {
      if (matchCompounds.left().isMainCtConverted())
        matchListFilter.getMatchListStatistic().incrementPairsCT();
      else
        matchListFilter.getMatchListStatistic().incrementPairsGA();
    }
    
    return true;
  }

  /**
   * True when whichever compound is read 1 aligns in reverse.
   */
  private static boolean isRead1Reversed(final MatchCompound[] matchCompounds) {
    return (matchCompounds[0].isFirst() && ! matchCompounds[0].isForward()) || (matchCompounds[1].isFirst() && ! matchCompounds[1].isForward());
  }

  /**
   * A new two-element array on each call, left first, so callers can loop over both compounds.
   */
  private MatchCompound[] leftRightCompounds() {
    return new MatchCompound[] {matchCompounds.left(), matchCompounds.right()};
  }

  /**
   * Hard clips span the whole sequence, and read1SoftClip bases are removed from the read's start
   * in its orientation. For example, with length 100 and a clip of 5, a forward read keeps [5,
   * 100) and a reverse read keeps [0, 95).
   */
  private void initMatchCompoundFromSingleRead(final ScatteredLocalAlignment sla, final MatchCompound matchCompound) {
    matchCompound.init(sla);
    matchCompound.setHardClipStart(0);
    matchCompound.setHardClipEnd(sla.getBasicSequence().getLength());
    final int softClipVal = read1SoftClip;
    if (matchCompound.isForward()) {
      matchCompound.setSoftClipStart(matchCompound.getHardClipStart() + softClipVal);
      matchCompound.setSoftClipEnd(matchCompound.getHardClipEnd());
    }
    else {
      matchCompound.setSoftClipStart(matchCompound.getHardClipStart());
      matchCompound.setSoftClipEnd(matchCompound.getHardClipEnd() - softClipVal);
    }
  }

  /**
   * Both mates share one basic sequence: the left occupies [0, leftLength) and the right
   * [leftLength, leftLength + rightLength). Each mate's soft clip is read1SoftClip or
   * read2SoftClip depending on whether it is the first read.
   */
  private void initMatchCompoundsFromPairedEndLocalAlignment() {
    final PairedEndLocalAlignment pla = (PairedEndLocalAlignment) match;
    final MatchCompound matchCompound = this.matchCompounds.left();
    matchCompound.init(pla.getLeftLocalAlignment());
    initHardAndSoftClips(matchCompound, 0, pla.getLeftSequenceLength(), (matchCompound.isFirst() ? read1SoftClip : read2SoftClip));
    final MatchCompound right = this.matchCompounds.right();
    right.init(pla.getRightLocalAlignment());
    initHardAndSoftClips(right, pla.getLeftSequenceLength(), pla.getLeftSequenceLength() + pla.getRightSequenceLength(), (right.isFirst() ? read1SoftClip : read2SoftClip));
  }

  /**
   * The soft clip is taken from the hard clip start for forward compounds and from the hard clip
   * end for reverse ones, matching the start of the read in sequencing order.
   */
  private static final void initHardAndSoftClips(final MatchCompound matchCompound, final int hardClipStart, final int hardClipEnd, final int softClipVal) {
    matchCompound.setHardClipStart(hardClipStart);
    matchCompound.setHardClipEnd  (hardClipEnd  );
    if (matchCompound.isForward()) {
      matchCompound.setSoftClipStart(matchCompound.getHardClipStart() + softClipVal);
      matchCompound.setSoftClipEnd  (matchCompound.getHardClipEnd  ());
    }
    else {
      matchCompound.setSoftClipStart(matchCompound.getHardClipStart());
      matchCompound.setSoftClipEnd  (matchCompound.getHardClipEnd  () - softClipVal);
    }
  }

  /**
   * Maps PLUS to 0 and MINUS to 1, matching the FORWARD and REVERSE indices. Any other strand
   * throws.
   */
  private static int getStrandAsInt(final Region.Strand strand) {
    switch (strand) {
      case PLUS: return 0;
      case MINUS: return 1;
      default: throw new IllegalArgumentException();
    }
  }

  /**
   * Inverse of getStrandAsInt, used when reporting calls to the callbacks.
   */
  private static Region.Strand getStrandFromInt(final int strand) {
    switch (strand) {
      case 0: return Region.Strand.PLUS;
      case 1: return Region.Strand.MINUS;
      default: throw new IllegalArgumentException();
    }
  }

  /**
   * Negative entries are bitwise complements. For example, ~(-6) is 5, so getNonNegPos recovers
   * the non-negative value for comparisons.
   */
  private static int getNonNegPos(final int position) {
    return (position < 0 ? ~position : position);
  }

  /**
   * Returns the power of two above the highest set bit. For example, 1024 gives 2048, and 0 gives
   * 0.
   */
  private static int getNextPowerOf2(final int value) {
    return Integer.highestOneBit(value) << 1;
  }

  /**
   * Reports and drops buffered positions below the new start. It never moves backward, and it is a
   * no-op when the margin-adjusted start is not ahead of mainStart.
   */
  private void shiftMainStart(int newMainStart) {
    checkIsInMainRange(newMainStart);
    // Keeps BUFFER_MARGIN positions before the new start unreported. For example, 300 becomes 292.
    // mainLength itself is not reduced, so the final call empties the buffer.
    if (newMainStart != mainLength) {
      newMainStart = Math.max(0, newMainStart - BUFFER_MARGIN);
    }
    if (newMainStart <= mainStart) return;
    // Only loaded positions can be reported, so reporting stops at mainEnd even if the new start
    // lies beyond it.
    final int shiftTo = Math.min(newMainStart, Math.min(mainEnd, mainLength));
    while (mainStart < shiftTo) {
      this.callMethylation(mainStart, FORWARD);
      this.callMethylation(mainStart, REVERSE);
      mainStart++;
    }
    // When the buffer has emptied, both ends jump to the new start and the iterator is moved
    // there. Positions skipped this way are never loaded or reported. For example, with the range
    // [100, 150) and a new start of 292, positions 100 to 149 are reported and 150 to 291 are
    // skipped.
    if (mainStart == mainEnd) {
      mainStart = mainEnd = Math.min(newMainStart, mainLength);
      mainSymbolIterator.moveTo(mainEnd);
    }
    checkBoundaries();
  }

  /**
   * Reports one position and strand to every context that has a callback. Contexts mapped to null
   * receive nothing, but their buffers are still kept.
   */
  private void callMethylation(final int mainPosition, final int strand) {
    final int mainOffset = getMainOffset(mainPosition);
    // Total coverage sums both strands, while the remaining counts belong to the given strand and
    // context.
    final int totalCoverage = strandCoverageBuffer[FORWARD][mainOffset] + strandCoverageBuffer[REVERSE][mainOffset];
    final int strandCoverage = strandCoverageBuffer[strand][mainOffset];
    for (int mci = 0; mci < methylationContexts.length; mci++) {
      final MethylationContext context = methylationContexts[mci];
      final boolean isMainContextPositive = isMainContextPositiveBuffer[strand][mci][mainOffset];
      final int contextCoverage = contextCoverageBuffer[strand][mci][mainOffset];
      final int methylatedCoverage = methylatedCoverageBuffer[strand][mci][mainOffset];
      if (contextCallbacks[mci] != null) {
        contextCallbacks[mci].callback(context, mainPosition, getStrandFromInt(strand), isMainContextPositive, totalCoverage, strandCoverage, contextCoverage, methylatedCoverage);
      }
    }
  }

  /**
   * Loads reference symbols up to the new end plus the margin, clamped to mainLength. Each new
   * slot is reset, window intervals are applied, and context positives are searched for.
   */
  private void shiftMainEnd(int newMainEnd) {
    checkIsInMainRange(newMainEnd);
    // For example, an end of 500 on a 1000-long sequence loads through 507. An end of 995 is
    // clamped to 1000.
    newMainEnd = Math.min(newMainEnd + BUFFER_MARGIN, mainLength);
    if (newMainEnd <= mainEnd) return;
    final int shiftTo = Math.min(newMainEnd, mainLength);
    final int oldMainEnd = mainEnd;
    // Each new slot is overwritten and its counters zeroed, because the ring slot may still hold
    // values from a position BUFFER_CAPACITY earlier.
    while (mainEnd < shiftTo) {
      final int mainOffset = getMainOffset(mainEnd);
      mainSymbolBuffer[mainOffset] = mainSymbolIterator.next();
      // With no window cursor every position is in-window. Otherwise a position starts as false
      // and is set below if an interval covers it.
      isMainInWindowBuffer[mainOffset] = (windowTrackCursor == null);
      strandCoverageBuffer[FORWARD][mainOffset] = 0;
      strandCoverageBuffer[REVERSE][mainOffset] = 0;
      for (int mci = 0; mci < methylationContexts.length; mci++) {
        isMainContextPositiveBuffer[FORWARD][mci][mainOffset] = false;
        isMainContextPositiveBuffer[REVERSE][mci][mainOffset] = false;
        contextCoverageBuffer[FORWARD][mci][mainOffset] = 0;
        contextCoverageBuffer[REVERSE][mci][mainOffset] = 0;
        methylatedCoverageBuffer[FORWARD][mci][mainOffset] = 0;
        methylatedCoverageBuffer[REVERSE][mci][mainOffset] = 0;
      }
      mainEnd++;
    }

    checkBoundaries();

    // Update the windows
    if (windowTrackCursor != null) {
      // The cursor is consumed in order. Features ending before mainStart are discarded, the first
      // feature starting at or past mainEnd stops the scan, and overlapping ones add their
      // intervals to windows.
      while (windowTrackCursor.hasNext()) {
        final Region region = windowTrackCursor.peek().get().getRegion();
        if (region.getLastPos().getMax() < mainStart) {
          windowTrackCursor.next();
        }
        else if (mainEnd <= region.getFirstPos().getMin()) {
          break;
        }
        else {
          windowTrackCursor.next();
          for (final Interval i : region) {
            windows.add(i);
          }
        }
      }
      // Marks the part of each interval inside the buffered range. Intervals ending before mainEnd
      // are removed, and the rest stay for later loads.
      final Iterator<Interval> windowIter = windows.iterator();
      while (windowIter.hasNext()) {
        final Interval interval = windowIter.next();
        final int from = Math.max(mainStart, interval.getFirstPos().getMin());
        final int to   = Math.min(mainEnd  , interval.getLastPos().getMax());
        for (int mainPosition = from; mainPosition < to; mainPosition++)
          isMainInWindowBuffer[getMainOffset(mainPosition)] = true;
        if (interval.getLastPos().getMax() < mainEnd) {
          windowIter.remove();
        }
      }
    }

    // Find context matches in buffer
    for (int mainPosition = Math.max(mainStart, oldMainEnd - BUFFER_MARGIN); mainPosition < mainEnd; mainPosition++) {
      // The scan starts BUFFER_MARGIN positions before the old end. canMatch is bounded by the
      // buffered range, so positions near the old end may only become matchable once the following
      // symbols are loaded.
      final int mainOffset = getMainOffset(mainPosition);
      if (isMainInWindowBuffer[mainOffset]) {
        for (int strand = 0; strand < 2; strand++) {
          for (int mci = 0; mci < methylationContexts.length; mci++) {
            // Both strands and all contexts are tested, but only at in-window positions.
            if ((mainMatchers[strand][mci].canMatch(mainPosition, mainStart, mainEnd)) && (mainMatchers[strand][mci].isMatch(mainPosition, mainSymbolAcessor, mainStart, mainEnd))) {
              if (! isMainContextPositiveBuffer[strand][mci][mainOffset])
                contextStatistics[mci].incrementTotalMainContextPositives();
              // The flag is checked before it is set, so a position re-examined in the margin
              // overlap is counted only once in the main context positives.
              isMainContextPositiveBuffer[strand][mci][mainOffset] = true;
            }
          }
        }
      }
    }
  }

  /**
   * Adapter that lets the main matchers read reference symbols from the ring buffer by absolute
   * position.
   */
  private class MainSymbolAccessor implements MainSymbolAccessible {
    @Override
    public byte getMainSymbol(final int mainPosition) {
      return MethylationCaller.this.getMainSymbol(mainPosition);
    }
  }

  /**
   * Throws IndexOutOfBoundsException for any position outside [mainStart, mainEnd), so matchers
   * can only see loaded symbols.
   */
  public byte getMainSymbol(final int mainPosition) {
    checkIsInRange(mainPosition);
    final int mainOffset = getMainOffset(mainPosition);
    return mainSymbolBuffer[mainOffset];
  }

  private int getLength() {
    return mainEnd - mainStart;
  }

  /**
   * Masks the position to a ring slot. For example, 131075 maps to 3. checkBoundaries keeps the
   * buffered span within capacity so that no two live positions share a slot.
   */
  private int getMainOffset(final int mainPosition) {
    return mainPosition & BUFFER_CAPACITY_MINUS_ONE;
  }

  /**
   * Half-open range of positions currently loaded and not yet reported.
   */
  private boolean isInRange(final int mainPosition) {
    return mainStart <= mainPosition && mainPosition < mainEnd;
  }

  /**
   * Inclusive of mainLength, because start and end arguments may equal the sequence length.
   */
  private boolean isInMainRange(final int mainPosition) {
    return 0 <= mainPosition && mainPosition <= mainLength;
  }

  private void checkIsInRange(final int mainPosition) {
    if (! isInRange(mainPosition))
      throw new IndexOutOfBoundsException(String.format("mainPosition [%d] out of range [mainStart=%d, mainEnd=%d]", mainPosition, mainStart, mainEnd));
  }

  /**
   * Enforces the buffer invariants after each shift: start not past end, span not above capacity,
   * and iterator position equal to mainEnd.
   */
  private void checkBoundaries() {
    if (mainEnd < mainStart)
      throw new IndexOutOfBoundsException(String.format("mainStart=%d exceeds mainEnd=%d", mainStart, mainEnd));
    if (BUFFER_CAPACITY < getLength())
      throw new IndexOutOfBoundsException(String.format("boundary violation! mainStart=%d, mainEnd=%d, requiredCapacity=%d, availableCapacity=%d", mainStart, mainEnd, getLength(), BUFFER_CAPACITY));
    if (mainSymbolIterator.getPosition() != mainEnd)
      throw new IllegalStateException(String.format("mainSymbolIterator out of sync (%d!=%d)!", mainSymbolIterator.getPosition(), mainEnd));
  }

  /**
   * Guards the arguments of both shift methods and the positions of read bases, so a position
   * outside the sequence throws before any buffer is touched.
   */
  private void checkIsInMainRange(final int mainPosition) {
    if (! isInMainRange(mainPosition))
      throw new IndexOutOfBoundsException(String.format("mainPosition [%d] out of range [mainLength=%d]", mainPosition, mainLength));
  }
}
