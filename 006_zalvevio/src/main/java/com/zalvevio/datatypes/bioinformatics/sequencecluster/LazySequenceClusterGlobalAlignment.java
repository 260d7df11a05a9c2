/*
 * Maps between alignment columns, main-sequence positions and match-sequence positions for one
 * sequence cluster whose matches are scattered local alignments against a main sequence. A sorting
 * visitor builds it in two passes. The unsorted pass collects, per main position, the largest gap
 * run any match opens there. The middle step turns these into the sorted gaps array of alignment
 * columns. The sorted pass records, per compacted column bucket, the first and last match index
 * worth scanning, plus coverage, paired-end and consensus data. Queries use gaps for main mapping
 * and a per-object cache of per-child column-to-position rows for match mapping; setCluster
 * rebinds what serialization drops.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.ModulusTools;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IllegalArgumentExceptions;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConsensusCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.DefaultSlidingIntArray;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.sliding.SlidingIntArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListTools;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReference;
import com.zalvevio.api.free.datatypes.lazyreference.LazyReferenceUser;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.LazySequenceClusterGlobalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.LeanGlobalAlignmentValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Encodings used throughout: a non-negative value is a position holding a residue, and a negative
 * value ~p marks a gap lying just before position p. On a circular main sequence, columns from
 * alignmentLength up to alignmentLength plus the wrap length belong to a second lap of the main
 * sequence.
 */
final class LazySequenceClusterGlobalAlignment implements GlobalAlignment, LazyReferenceUser, Replaceable, SizeEstimateable {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "LazySequenceClusterGlobalAlignment");

  /**
   * Alignments of length 2^compactThreshold or more get their match index arrays compacted.
   */
  static int compactThreshold = 20;

  private static final long serialVersionUID = -4858781609844442705L;

  /**
   * Accumulates per-column coverage during the sorted pass: setAlignmentLength once in visitMid,
   * then startMatch once per match followed by collectChildCoverage for each child's global span,
   * and getMin or getMax only after all matches.
   */
  private interface CoverageCollector {
    void setAlignmentLength(int alignmentLength);

    void startMatch(int matchStart);

    void collectChildCoverage(int start, int end);

    int getMin();

    int getMax();
  }

  @Override
  public int getEstimatedSizeInBytes() {
    // Rough in-memory size: one object header, nine references, six ints plus one int per gap
    // column, and the two double averages.
    return
        SizeEstimateable.SizeUnit.OBJECTS.toBytes(1) +
            SizeEstimateable.SizeUnit.REFERENCES.toBytes(9) +
            SizeEstimateable.SizeUnit.INTS.toBytes(6 + gaps.length) +
            SizeEstimateable.SizeUnit.DOUBLES.toBytes(2)
        ;
  }

  /**
   * Makes a query view that shares matches, gaps and the two bucket arrays with this object. It
   * has its own match cache, its own alignToMain cursor and its own bucket-array sessions, which
   * stay null until the first intersection query opens them. The cache gets one slot per match up
   * to MAX_MATCH_CACHE_SIZE, so 50000 matches get 20000 slots.
   */
  GlobalAlignment createSession() {
    final LazySequenceClusterGlobalAlignment result = new LazySequenceClusterGlobalAlignment();

    result.matches = matches;
    result.matchCache = new MatchCacheValue[Math.min(matches.size(), MAX_MATCH_CACHE_SIZE)][];
    result.mainSequenceLength = mainSequenceLength;
    result.isCircular = isCircular;
    result.gaps = gaps;
    result.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
    result.wrapLengthIncludeEnds = wrapLengthIncludeEnds;
    result.alignmentLength = alignmentLength;
    result.compactFactor = compactFactor;

    result.firstMatchToConsiderOpening = firstMatchToConsiderOpening;
    result.lastMatchToConsiderClosing = lastMatchToConsiderClosing;

    result.minCoverage = minCoverage;
    result.maxCoverage = maxCoverage;
    result.averageCoverage = averageCoverage;

    result.minPairedEndDistance = minPairedEndDistance;
    result.maxPairedEndDistance = maxPairedEndDistance;
    result.averagePairedEndDistance = averagePairedEndDistance;

    result.lazyReferenceParent = lazyReferenceParent;

    return result;
  }

  /**
   * createSession and createObject start from this; fields stay at their defaults until copied in
   * or restored.
   */
  LazySequenceClusterGlobalAlignment() {
  }

  /**
   * Copies the persistent state into a new object tied to the given lazy-reference parent. gaps is
   * cloned, and both bucket arrays are copied element by element into new int arrays registered
   * under that parent. Matches, lengths and the match cache are not copied, so setCluster has to
   * run on the copy before it answers position queries; the copied arrays keep their length, so
   * setCluster infers the same compact factor.
   */
  LazySequenceClusterGlobalAlignment createObject(final LazyReference<?> lazyReferenceParent) {
    final LazySequenceClusterGlobalAlignment clone = new LazySequenceClusterGlobalAlignment();

    clone.gaps = gaps.clone();
    clone.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
    clone.wrapLengthIncludeEnds = wrapLengthIncludeEnds;

    final int ioArrayLength = firstMatchToConsiderOpening.length();

    clone.compactFactor = compactFactor;
    clone.firstMatchToConsiderOpening = IoArrayFactory.createIntArray(ioArrayLength);
    ((LazyReferenceUser) clone.firstMatchToConsiderOpening).setLazyReferenceParent(lazyReferenceParent);
    firstMatchToConsiderOpening.arrayCopy(0, clone.firstMatchToConsiderOpening, 0, ioArrayLength);
    clone.lastMatchToConsiderClosing = IoArrayFactory.createIntArray(ioArrayLength);
    ((LazyReferenceUser) clone.lastMatchToConsiderClosing).setLazyReferenceParent(lazyReferenceParent);
    lastMatchToConsiderClosing.arrayCopy(0, clone.lastMatchToConsiderClosing, 0, ioArrayLength);

    clone.minCoverage = minCoverage;
    clone.maxCoverage = maxCoverage;
    clone.averageCoverage = averageCoverage;

    clone.minPairedEndDistance = minPairedEndDistance;
    clone.maxPairedEndDistance = maxPairedEndDistance;
    clone.averagePairedEndDistance = averagePairedEndDistance;

    return clone;
  }

  @Override
  public List<LazyReference<?>> getLazyChildren() {
    // The children are those of both bucket arrays, opening array first; this object adds none of
    // its own.
    List<LazyReference<?>> result = new ArrayList<LazyReference<?>>();
    result.addAll(((LazyReferenceUser)firstMatchToConsiderOpening).getLazyChildren());
    result.addAll(((LazyReferenceUser)lastMatchToConsiderClosing).getLazyChildren());
    return result;
  }

  public LazyReference<?> getLazyReferenceParent() {
    return lazyReferenceParent;
  }

  public void setLazyReferenceParent(LazyReference<?> lazyReferenceParent) {
    // The parent is passed on to both bucket arrays so they hang under the same parent as this
    // object.
    this.lazyReferenceParent = lazyReferenceParent;
    ((LazyReferenceUser)firstMatchToConsiderOpening).setLazyReferenceParent(lazyReferenceParent);
    ((LazyReferenceUser)lastMatchToConsiderClosing).setLazyReferenceParent(lazyReferenceParent);
  }

  void dispose() {
    // Objects made by createSession share these arrays, so disposing one object releases them for
    // all of them.
    firstMatchToConsiderOpening.cleanup();
    lastMatchToConsiderClosing.cleanup();
  }

  /**
   * Rebinds the transient state after restoreState or createObject. Matches, main length and
   * topology come from the cluster, the alignment has one column per main residue plus one per
   * gap, and the compact factor is inferred from the stored bucket array length. Example: main
   * length 1000 with 12 gaps gives 1012 columns, and a stored array of 1013 entries means no
   * compaction.
   */
  public void setCluster(SequenceCluster cluster) {
    final Sequence mainSequence = cluster.getMainSequence();

    this.matches = cluster.getMatches();
    this.mainSequenceLength = mainSequence.getLength();
    this.isCircular = ! mainSequence.isLinear();
    this.alignmentLength = mainSequenceLength + gaps.length;

    compactFactor = compactFactor(firstMatchToConsiderOpening.length(), alignmentLength);
  }

  /**
   * includeEnds has no effect here; main positions map the same either way.
   */
  @Override
  public int getAlignmentPositionMain(boolean includeEnds, int mainPos, boolean isFirst) {
    return getAlignmentPositionMain(mainPos, isFirst);
  }

  /**
   * Cursor for alignToMain: the last column asked for and its binarySearch result on gaps, a gap
   * index when non-negative or ~insertionPoint otherwise, so sequential walks need no new search.
   */
  private transient int lastAlignPos = Integer.MIN_VALUE;
  private transient int lastInsertionIndex;

  /**
   * Maps an alignment column to the main position it holds, or to ~p when the column is a gap in
   * front of main position p. Example with gaps {3, 4}: column 2 gives 2, columns 3 and 4 give ~3,
   * column 5 gives 3. A column one past the previous one updates the cursor in constant time; any
   * other column searches again.
   */
  private int alignToMain(final int alignPos) {
    if (gaps.length == 0) {
      return alignPos;
    } else if (alignPos != lastAlignPos) {
      // Stepping to the next column after a main column: this column is a gap only if it equals
      // the gap at the stored insertion point, and flipping with ~ turns that insertion point into
      // the gap's index.
      if (alignPos == lastAlignPos + 1) {
        if (lastInsertionIndex < 0) {
          if (~lastInsertionIndex < gaps.length && alignPos == gaps[~lastInsertionIndex]) {
            lastInsertionIndex ^= 0xffffffff;
          }
        }
        else {
          // The previous column was gap g. gaps is strictly increasing, so the next column is
          // either gap g+1 or, when the gaps end or gap g+1 lies further on, a main column whose
          // insertion point is g+1.
          lastInsertionIndex++;
          if (lastInsertionIndex == gaps.length || alignPos < gaps[lastInsertionIndex]) {
            lastInsertionIndex ^= 0xffffffff;
          }
        }
      }
      else {
        lastInsertionIndex = Arrays.binarySearch(gaps, alignPos);
      }
    }

    lastAlignPos = alignPos;
    // For a main column the insertion point counts the gaps before it, so subtracting gives the
    // main position; for gap g there are g gaps before it, so alignPos - g is the main position
    // its run precedes.
    return lastInsertionIndex < 0
        ? alignPos - ~lastInsertionIndex
        : ~(alignPos - lastInsertionIndex);
  }

  /**
   * On a circular main, positions beyond the main length belong to the second lap and map one
   * alignment length further on; a position equal to the main length still maps in the first lap.
   */
  private int getAlignmentPositionMain(final int mainPos, final boolean isFirst) {
    if (isCircular && mainSequenceLength < mainPos) {
      return alignmentLength + mainToAlign(mainPos - mainSequenceLength, isFirst);
    }
    else {
      return mainToAlign(mainPos, isFirst);
    }
  }

  /**
   * Maps a main position to a column by counting the gaps in front of it. gaps[k] - k is the main
   * position gap k precedes and never decreases with k, so it can be binary searched. When gaps
   * precede mainPos, isFirst picks the residue's own column after the run, otherwise the run's
   * first gap column. Example with gaps {3, 4}: mainPos 3 gives 5 with isFirst and 3 without;
   * mainPos 4 gives 6 either way.
   */
  private int mainToAlign(final int mainPos, final boolean isFirst) {
    int low = 0;
    int high = gaps.length;

    while (low < high) {
      final int mid = ( low + high ) >>> 1;
      final int seqPositionsBeforeGap = gaps[mid] - mid;

      if (seqPositionsBeforeGap == mainPos) {
        low = mid;
        break;
      }

      if (mainPos < seqPositionsBeforeGap) {
        high = mid;
      }
      else if (seqPositionsBeforeGap < mainPos) {
        low = mid + 1;
      }
    }

    // No gap sits directly in front of mainPos, and low counts the gaps that lie before it.
    if (low == high) {
      return mainPos + low;
    }
    else if (isFirst) {
      // Skip every gap of the run; the do loop advances at least once because low names a gap of
      // that run.
      do {
        low++;
      }
      while (low < gaps.length && gaps[low] - low == mainPos);
    }
    else {
      // Walk back to the run's first gap, since the search can land anywhere inside the run.
      while (0 < low && gaps[low - 1] - (low - 1) == mainPos) {
        low--;
      }
    }

    return mainPos + low;
  }

  /**
   * Visits every child of a scattered match. extraPositions maps a main position to the largest
   * gap run seen in front of it, and extraPositionCount holds the sum of those maxima.
   */
  private static void findExtraPositionsInMain(
      final int mainLength,
      final boolean isCircular,
      final ScatteredLocalAlignment match,
      final Map<Integer, Integer> extraPositions,
      final SingleInt extraPositionCount
  ) {
    final int n = match.getChildLocalAlignmentCount();

    for (int i = 0; i < n; i++) {
      findExtraPositionsInMain(mainLength, isCircular, match.getChildLocalAlignment(i), extraPositions, extraPositionCount);
    }
  }

  /**
   * Records the gap runs this child opens in the main sequence. Non-negative iterator values
   * advance mainPos by that many residues; a negative value is a gap run credited to the current
   * mainPos. Only the amount by which a run exceeds the largest run already stored there is added
   * to the count. Example: one child opens 2 gaps at position 10 and another opens 3: the count
   * grows by 2, then by 1, and the map holds 3.
   */
  private static void findExtraPositionsInMain(
      final int mainLength,
      final boolean isCircular,
      final BasicLocalAlignment match,
      final Map<Integer, Integer> extraPositions,
      final SingleInt extraPositionCount
  ) {
    // A child whose main residue count equals its match length is skipped here, as it adds no gap
    // columns.
    if (match.getMainResidueCount() == match.getMatchLength()) {
      return;
    }

    int mainPos = match.getMainStartPosition();

    // On a circular main a start past the main length is folded back into the first lap, as is
    // each advanced position below.
    if (isCircular && mainLength < mainPos) {
      mainPos -= mainLength;
    }

    final IntegerIterator it = match.getMainAlternatingResidueGapCountIterator();
    Integer gapsElsewhereInteger;
    int gapsElsewhere;

    while (it.hasNext()) {
      final int next = it.next();

      if (next < 0) {
        final int gaps = -next;

        gapsElsewhereInteger = extraPositions.get(mainPos);
        gapsElsewhere = gapsElsewhereInteger == null ? 0 : gapsElsewhereInteger;
        if (gapsElsewhere < gaps) {
          extraPositionCount.n += gaps - gapsElsewhere;
          extraPositions.put(mainPos, gaps);
        }
      }
      else {
        mainPos += next;

        if (isCircular && mainLength < mainPos) {
          mainPos -= mainLength;
        }
      }
    }
  }

  /**
   * The cluster's matches, shared with createSession copies and indexed by the same indices the
   * bucket arrays store.
   */
  private transient List<ScatteredLocalAlignment> matches;
  /**
   * Direct-mapped cache: slot = matchIndex modulo the array length, holding the row of one match
   * at a time.
   */
  private transient MatchCacheValue[][] matchCache;

  /**
   * Precomputed view of one child of a match: for each column from startPosition, the
   * match-sequence position in that column, or ~p for a gap before position p. The array spans the
   * prefix (positions of the child's range before its aligned part), the infix (aligned columns)
   * and the suffix (positions after it); matchRangeStart and matchRangeEnd bound the part of the
   * match sequence the child owns.
   */
  private static final class MatchCacheValue {
    int startPosition;
    int prefixLength;
    int suffixLength;
    int[] sequencePositions;
    int matchIndex;
    int childIndex;
    int matchRangeStart;
    int matchRangeEnd;

    MatchCacheValue(
        final int matchIndex,
        final int childIndex,
        final int matchRangeStart,
        final int matchRangeEnd,
        final int startPosition,
        final int prefixLength,
        final int suffixLength,
        final int[] sequencePositions
    ) {
      this.matchIndex = matchIndex;
      this.childIndex = childIndex;
      this.matchRangeStart = matchRangeStart;
      this.matchRangeEnd = matchRangeEnd;
      this.startPosition = startPosition;
      this.prefixLength = prefixLength;
      this.suffixLength = suffixLength;
      this.sequencePositions = sequencePositions;
    }

    /**
     * Excluding ends skips the prefix; startPosition 40 with prefix 3 gives 43.
     */
    int startPosition(final boolean includeEnds) {
      return startPosition + (includeEnds ? 0 : prefixLength);
    }

    /**
     * Exclusive end; excluding ends drops the suffix. Example: startPosition 40, 20 positions and
     * suffix 2 give 60, or 58 without ends.
     */
    int endPosition(final boolean includeEnds) {
      return startPosition + sequencePositions.length - (includeEnds ? 0 : suffixLength);
    }

    public String toString() {
      return "MachCacheValue["
          + this.matchIndex
          + ", "
          + this.childIndex
          + ", "
          + this.matchRangeEnd
          + ", "
          + this.startPosition
          + ", "
          + this.prefixLength
          + ", "
          + this.suffixLength
          + ", "
          + Arrays.toString(sequencePositions)
          + "]"
      ;
    }
  }

  /**
   * Upper bound on cache slots, however many matches there are.
   */
  private static final int MAX_MATCH_CACHE_SIZE = 20000;

  private MatchCacheValue getFromCache(final int matchIndex, final int childIndex) {
    return getRowFromCache(matchIndex)[childIndex];
  }

  /**
   * Rebuilds the slot when it is empty or holds another match, overwriting that match's row;
   * row[0] identifies the occupant.
   */
  private MatchCacheValue[] getRowFromCache(final int matchIndex) {
    final int cacheIndex = matchIndex % matchCache.length;
    MatchCacheValue[] row = matchCache[cacheIndex];

    if (row == null || row[0].matchIndex != matchIndex) {
      row = createCacheRow(matchIndex);
      matchCache[cacheIndex] = row;
    }

    return row;
  }

  /**
   * Builds one MatchCacheValue per child. The prefix is capped by the child's global start, so it
   * never reaches before column 0, and by the positions between the child's range start and its
   * aligned start. On a linear main the suffix is also capped at the alignment end; on a circular
   * main it may run past alignmentLength into the second lap. Example: local start 5, range start
   * 0 and global start 3 give prefix 3, start column 0 and prefix positions 2, 3, 4.
   */
  private MatchCacheValue[] createCacheRow(final int matchIndex) {
    final ScatteredLocalAlignment mainMatch = matches.get(matchIndex);
    final int childCount = mainMatch.getChildLocalAlignmentCount();
    final MatchCacheValue[] row = new MatchCacheValue[mainMatch.getChildLocalAlignmentCount()];

    for (int childIndex = 0; childIndex < childCount; childIndex++) {
      final BasicLocalAlignment childMatch = mainMatch.getChildLocalAlignment(childIndex);
      final int matchRangeStart = mainMatch.getChildLocalAlignmentSeparator(childIndex);
      final int matchRangeEnd = mainMatch.getChildLocalAlignmentSeparator(childIndex + 1);
      final int matchStartPosLocal = childMatch.getMatchStartPosition();
      final int matchEndPosLocal = childMatch.getMatchEndPosition();
      final int matchStartPosGlobal = getMatchStartPosGlobal(childMatch);
      final int matchEndPosGlobal = getMatchEndPosGlobal(childMatch);

      final int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal - matchRangeStart);
      final int infixLength = matchEndPosGlobal - matchStartPosGlobal;
      final int suffixLength;

      if (isCircular) {
        suffixLength = matchRangeEnd - matchEndPosLocal;
      }
      else {
        suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchRangeEnd - matchEndPosLocal);
      }

      // These checks stop a row with a negative part from being built; the message names the whole
      // match.
      if (prefixLength < 0) {
        throw new AssertionError("Negative prefix length for " + mainMatch);
      }

      if (suffixLength < 0) {
        throw new AssertionError("Negative suffix length for " + mainMatch);
      }

      if (infixLength < 0) {
        throw new AssertionError("Negative infix length for " + mainMatch);
      }

      // Column at which the prefix begins; sequencePositions index 0 refers to it.
      final int start = matchStartPosGlobal - prefixLength;
      final int[] sequencePositions = new int[prefixLength + infixLength + suffixLength];

      for (int j = 0; j < prefixLength; j++) {
        sequencePositions[j] = matchStartPosLocal - prefixLength + j;
      }

      // Infix columns come from the child's local alignment merged with the global gap columns.
      fillInfix(childMatch, sequencePositions, start, prefixLength, suffixLength);

      // Suffix positions continue upward from the child's match end position.
      for (int j = 0; j < suffixLength; j++) {
        sequencePositions[prefixLength + infixLength + j] = matchEndPosLocal + j;
      }

      row[childIndex] = new MatchCacheValue(matchIndex, childIndex, matchRangeStart, matchRangeEnd, start, prefixLength, suffixLength, sequencePositions);
    }

    return row;
  }

  private int getMatchStartPosGlobal(final BasicLocalAlignment match) {
    return BasicLocalAlignmentTools.getGlobalStartPosition(this, match);
  }

  private int getMatchEndPosGlobal(final BasicLocalAlignment match) {
    return BasicLocalAlignmentTools.getGlobalEndPosition(this, match);
  }

  /**
   * A scattered match starts at the smallest global start among its children and, below, ends at
   * the largest global end, whatever the child order.
   */
  private int getMatchStartPosGlobal(final ScatteredLocalAlignment match) {
    int matchStartPosGlobal = getMatchStartPosGlobal(match.getChildLocalAlignment(0));

    for (int i = 1; i < match.getChildLocalAlignmentCount(); i++) {
      final int currentMatchStartPosGlobal = getMatchStartPosGlobal(match.getChildLocalAlignment(i));

      if (currentMatchStartPosGlobal < matchStartPosGlobal) {
        matchStartPosGlobal = currentMatchStartPosGlobal;
      }
    }

    return matchStartPosGlobal;
  }

  private int getMatchEndPosGlobal(final ScatteredLocalAlignment match) {
    int matchEndPosGlobal = getMatchEndPosGlobal(match.getChildLocalAlignment(0));

    for (int i = 1; i < match.getChildLocalAlignmentCount(); i++) {
      final int currentMatchEndPosGlobal = getMatchEndPosGlobal(match.getChildLocalAlignment(i));

      if (currentMatchEndPosGlobal > matchEndPosGlobal) {
        matchEndPosGlobal = currentMatchEndPosGlobal;
      }
    }

    return matchEndPosGlobal;
  }

  /**
   * Fills alignToMatch from prefixLength up to length - suffixLength by walking alignment columns
   * and the child's local alignment side by side. mainRes and matchRes say, per local column,
   * whether the main and the match sequence have a residue there. A column that is not a global
   * gap consumes one local column. A global gap column is a gap in the match, unless the local
   * column is also a main gap, in which case that local column is consumed there.
   */
  private void fillInfix(final BasicLocalAlignment match, final int[] alignToMatch, final int start, final int prefixLength, final int suffixLength) {
    final int matchLength = match.getMatchLength();
    final boolean[] mainRes = match.getMainResidues(0, matchLength);
    final boolean[] matchRes = match.getMatchResidues(0, matchLength);

    int nextGapIndex;
    int localAlignPos;
    int mainPos = match.getMainStartPosition();

    if (isCircular && mainSequenceLength < mainPos) {
      mainPos -= mainSequenceLength;
    }

    // The child begins with a main gap, so it starts inside a gap run whose first column lies one
    // past the column of main position mainPos - 1; both the gap index and the local column are
    // then advanced by getMatchStartOffset() - 1.
    if (! mainRes[0]) {
      final int skipAlignmentPositions = match.getMatchStartOffset() - 1;
      final int alignPosForMainPos = getAlignmentPositionMain(mainPos - 1, true) + 1;

      nextGapIndex = Arrays.binarySearch(gaps, alignPosForMainPos) + skipAlignmentPositions;
      localAlignPos = skipAlignmentPositions;
    }
    else {
      // Otherwise start at the column of residue mainPos; it is not a gap, so binarySearch returns
      // ~insertionPoint and its complement indexes the next gap column.
      final int alignPosForMainPos = getAlignmentPositionMain(mainPos, true);

      nextGapIndex = ~Arrays.binarySearch(gaps, alignPosForMainPos);
      localAlignPos = 0;
    }

    int matchPos = match.getMatchStartPosition();

    // Column k of the array is alignment column start + k; matchPos is the next match-sequence
    // position to assign.
    for (int k = prefixLength; k < alignToMatch.length - suffixLength; k++) {
      int alignmentColumn = k + start;

      // Columns past the end belong to the second lap of a circular main: they are folded back,
      // and the gap scan restarts at the first gap when the wrap point is crossed.
      if (alignmentLength <= alignmentColumn) {
        if (alignmentLength == alignmentColumn) {
          nextGapIndex = 0;
        }

        alignmentColumn -= alignmentLength;
      }

      // Not a global gap column: the local column is consumed, giving matchPos, or ~matchPos when
      // the match has a gap there.
      if (nextGapIndex == gaps.length || gaps[nextGapIndex] != alignmentColumn) {
        if (matchRes[localAlignPos]) {
          alignToMatch[k] = matchPos;
          matchPos++;
        }
        else {
          alignToMatch[k] = ~matchPos;
        }

        localAlignPos++;
      }
      else {
        // A main residue here means the local alignment has no column for this global gap, so the
        // match gets a gap and nothing is consumed.
        if (mainRes[localAlignPos]) {
          alignToMatch[k] = ~matchPos;
        }
        else if (matchRes[localAlignPos]) {
          alignToMatch[k] = matchPos;
          matchPos++;
          localAlignPos++;
        }
        else {
          alignToMatch[k] = ~matchPos;
          localAlignPos++;
        }

        nextGapIndex++;
      }
    }
  }

  /**
   * Main length plus gap count; set in visitMid or setCluster.
   */
  private transient int alignmentLength;

  private transient int mainSequenceLength;

  private transient boolean isCircular;

  @Override
  public int getLength(final boolean includeEnds) {
    return alignmentLength;
  }

  @Override
  public int getWrapLength(final boolean includeEnds) {
    return includeEnds ? wrapLengthIncludeEnds : wrapLengthExcludeEnds;
  }

  @Override
  public int[] getGaps() {
    return gaps;
  }

  @Override
  public int getMainStart(final boolean includeEnds) {
    return 0;
  }

  @Override
  public int getMainEnd(final boolean includeEnds) {
    return alignmentLength;
  }

  @Override
  public int getMainPosition(final boolean includeEnds, final int alignPos) {
    if (isCircular) {
      if (alignmentLength <= alignPos) {
        final int result = alignToMain(alignPos - alignmentLength);

        if (0 <= result) {
          return mainSequenceLength + result;
        }
        else {
          return ~(mainSequenceLength + ~result);
        }
      }
    }
    else if (alignmentLength <= alignPos) {
      int result = alignToMain(alignmentLength - 1);

      if (0 <= result) {
        result = -result - 2;
      }

      return result;
    }

    return alignToMain(alignPos);
  }

  @Override
  public int getMatchChildCount(final int index) {
    return getRowFromCache(index).length;
  }

  /**
   * Smallest distance from one child's end to the next child's start, in child order; negative
   * when children overlap and Integer.MAX_VALUE with a single child.
   */
  public int getMinimumChildDistance(final boolean includeEnds, final int index) {
    final MatchCacheValue[] row = getRowFromCache(index);
    int min = Integer.MAX_VALUE;

    for (int i = 1; i < row.length; i++) {
      final MatchCacheValue prev = row[i - 1];
      final MatchCacheValue next = row[i];
      final int nextStart = next.startPosition(includeEnds);
      final int prevEnd = prev.endPosition(includeEnds);

      min = Math.min(min, nextStart - prevEnd);
    }

    return min;
  }

  /**
   * Returns the child covering the alignment position, or null when the children overlap.
   */
  private MatchCacheValue getUniqueMatchCacheValueFor(final boolean includeEnds, final int index, final int alignmentPos) {
    final MatchCacheValue[] row = getRowFromCache(index);

    // A single child is unique even if the position lies outside it.
    if (row.length == 1) {
      return row[0];
    }

    MatchCacheValue result = null;

    // Positions before the first child resolve to the first child, positions between children to
    // the child starting at or before them, and positions from the last start on to the last
    // child.
    if (alignmentPos < row[0].startPosition(includeEnds)) {
      result = row[0];
    }

    for (int i = 1; i < row.length; i++) {
      final MatchCacheValue prev = row[i - 1];
      final MatchCacheValue next = row[i];
      final int nextStart = next.startPosition(includeEnds);
      final int prevEnd = prev.endPosition(includeEnds);

      // Any overlap between neighbours makes the mapping ambiguous, so null comes back even if a
      // result was already found.
      if (nextStart < prevEnd) {
        return null;
      }

      if (prev.startPosition(includeEnds) <= alignmentPos && alignmentPos < next.startPosition(includeEnds)) {
        result = prev;
      }
    }

    if (row[row.length - 1].startPosition(includeEnds) <= alignmentPos) {
      result = row[row.length - 1];
    }

    return result;
  }

  @Override
  public int getMatchStart(final boolean includeEnds, final int index) {
    final MatchCacheValue[] row = getRowFromCache(index);

    if (row.length == 1) {
      return row[0].startPosition(includeEnds);
    }

    int minStart = Integer.MAX_VALUE;

    for (int i = 0; i < row.length; i++) {
      minStart = Math.min(minStart, row[i].startPosition(includeEnds));
    }

    return minStart;
  }

  /**
   * Gives the same start as getMatchStart without reading or filling the match cache, so scans
   * over many matches leave cached rows in place.
   */
  private int getMatchStartAvoidCache(final boolean includeEnds, final int index) {
    final ScatteredLocalAlignment match = matches.get(index);
    final int childCount = match.getChildLocalAlignmentCount();

    if (childCount == 1) {
      return getStartPosition(match, includeEnds, 0);
    }

    int minStart = Integer.MAX_VALUE;

    for (int i = 0; i < childCount; i++) {
      minStart = Math.min(minStart, getStartPosition(match, includeEnds, i));
    }

    return minStart;
  }

  /**
   * Repeats the prefix computation of createCacheRow for one child.
   */
  private int getStartPosition(final ScatteredLocalAlignment match, final boolean includeEnds, final int childIndex) {
    final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
    final int matchRangeStart = match.getChildLocalAlignmentSeparator(childIndex);
    final int matchStartPosLocal = child.getMatchStartPosition();
    final int matchStartPosGlobal = getMatchStartPosGlobal(child);
    final int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal - matchRangeStart);

    if (includeEnds) {
      return matchStartPosGlobal - prefixLength;
    }
    else {
      return matchStartPosGlobal;
    }
  }

  @Override
  public int getMatchStart(final boolean includeEnds, final int index, final int childIndex) {
    return getFromCache(index, childIndex).startPosition(includeEnds);
  }

  @Override
  public int getMatchEnd(final boolean includeEnds, final int index) {
    final MatchCacheValue[] row = getRowFromCache(index);

    if (row.length == 1) {
      return row[0].endPosition(includeEnds);
    }

    int maxEnd = Integer.MIN_VALUE;

    for (int i = 0; i < row.length; i++) {
      maxEnd = Math.max(maxEnd, row[i].endPosition(includeEnds));
    }

    return maxEnd;
  }

  private int getMatchEndAvoidCache(final boolean includeEnds, final int index) {
    final ScatteredLocalAlignment match = matches.get(index);
    final int childCount = match.getChildLocalAlignmentCount();

    if (childCount == 1) {
      return getEndPosition(match, includeEnds, 0);
    }

    int maxEnd = Integer.MIN_VALUE;

    for (int i = 0; i < childCount; i++) {
      maxEnd = Math.max(maxEnd, getEndPosition(match, includeEnds, i));
    }

    return maxEnd;
  }

  /**
   * Repeats the suffix computation of createCacheRow, giving the child's end column with or
   * without the suffix.
   */
  private int getEndPosition(final ScatteredLocalAlignment match, final boolean includeEnds, final int childIndex) {
    final BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
    final int matchRangeEnd = match.getChildLocalAlignmentSeparator(childIndex + 1);
    final int matchEndPosLocal = child.getMatchEndPosition();
    final int matchStartPosGlobal = getMatchStartPosGlobal(child);
    final int matchEndPosGlobal = getMatchEndPosGlobal(child);
    final int infixLength = matchEndPosGlobal - matchStartPosGlobal;
    final int suffixLength;

    if (isCircular) {
      suffixLength = matchRangeEnd - matchEndPosLocal;
    }
    else {
      suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchRangeEnd - matchEndPosLocal);
    }

    if (includeEnds) {
      return matchStartPosGlobal + infixLength + suffixLength;
    }
    else {
      return matchStartPosGlobal + infixLength;
    }
  }

  @Override
  public boolean isMatchWrapped(final boolean includeEnds, final int index) {
    return isCircular && alignmentLength < getMatchEnd(includeEnds, index);
  }

  public boolean isMatchWrapped(final boolean includeEnds, final int index, final int child) {
    return isCircular && alignmentLength < getMatchEnd(includeEnds, index, child);
  }

  @Override
  public int getMatchEnd(final boolean includeEnds, final int index, final int childIndex) {
    return getFromCache(index, childIndex).endPosition(includeEnds);
  }

  @Override
  public int getMatchPosition(final boolean includeEnds, final int index, final int alignmentPos) {
    final MatchCacheValue mcv = getUniqueMatchCacheValueFor(includeEnds, index, alignmentPos);

    if (mcv == null) {
      throw new IllegalStateException(
          "Sequence position is not unique due to out-of-main-order match children for match="
              + index + ", alignpos=" + alignmentPos
      );
    }

    return alignToMatch(includeEnds, mcv, alignmentPos);
  }

  @Override
  public int getMatchPosition(final boolean includeEnds, final int index, final int child, final int alignPos) {
    final MatchCacheValue mcv = getFromCache(index, child);

    return alignToMatch(includeEnds, mcv, alignPos);
  }

  @Override
  public int[] getMatchPositions(final boolean includeEnds, final int index, final int child) {
    final MatchCacheValue mcv = getFromCache(index, child);
    final int[] result = new int[mcv.sequencePositions.length - (includeEnds ? 0 : mcv.prefixLength + mcv.suffixLength)];

    System.arraycopy(mcv.sequencePositions, includeEnds ? 0 : mcv.prefixLength, result, 0, result.length);

    return result;
  }

  /**
   * Merges all children into one array covering the whole match. Columns between two children get
   * the complement of the next child's first value, so a residue p there becomes the gap ~p.
   * Example: children cover offsets 0 to 4 and from 7 with first value 20, so offsets 4, 5 and 6
   * hold -21.
   */
  public int[] getMatchPositions(final boolean includeEnds, final int index) {
    final MatchCacheValue[] row = getRowFromCache(index);
    final int matchStart = getMatchStart(includeEnds, index);
    final int[] result = new int[getMatchEnd(includeEnds, index) - matchStart];
    int prev = 0;

    for (int i = 0; i < row.length; i++) {
      // Offsets relative to the start of the whole match
      final int start = row[i].startPosition(includeEnds) - matchStart;
      final int end = row[i].endPosition(includeEnds) - matchStart;

      System.arraycopy(row[i].sequencePositions, includeEnds ? 0 : row[i].prefixLength, result, start, end - start);

      if (prev < start) {
        Arrays.fill(result, prev, start, ~result[start]);
      }
      else if (start < prev) {
        // A child starting before the previous one ends overlaps it, and such columns would need
        // two answers.
        throw new IllegalStateException(
            "Alignment position to sequence position mapping is undefined for match "
                + index + " due to out-of-main-order match children"
        );
      }

      prev = end;
    }

    return result;
  }

  /**
   * Columns before the child's start map to a gap before the first position: a residue p becomes
   * ~p, so 5 gives -6. Columns at or after the end map to a gap after the last position: a residue
   * p becomes ~(p + 1), so 9 gives -11. A gap value at the boundary comes back unchanged.
   */
  private int alignToMatch(final boolean includeEnds, final MatchCacheValue mcv, final int alignPos) {
    final int start = mcv.startPosition(includeEnds);

    // start - startPosition is 0 with ends and the prefix length without them.
    if (alignPos < start) {
      final int pos = mcv.sequencePositions[start - mcv.startPosition];

      if (pos < 0) {
        return pos;
      }
      else {
        return -pos - 1;
      }
    }

    final int end = mcv.endPosition(includeEnds);

    if (end <= alignPos) {
      final int pos = mcv.sequencePositions[end - 1 - mcv.startPosition];

      if (pos < 0) {
        return pos;
      }
      else {
        return -pos - 2;
      }
    }

    return mcv.sequencePositions[alignPos - mcv.startPosition];
  }

  /**
   * Picks the child whose match-sequence range holds the position and maps it with matchToAlign.
   * For a start (isFirst) children are searched from the last one, for an end from the first one.
   */
  public int getAlignmentPositionMatch(final boolean includeEnds, final int matchIndex, final int sequencePosition, final boolean isFirst) {
    final MatchCacheValue[] row = getRowFromCache(matchIndex);

    if (isFirst) {
      for (int i = row.length - 1; i >= 0; i--) {
        final MatchCacheValue mcv = row[i];

        if (mcv.matchRangeStart <= sequencePosition) {
          return matchToAlign(includeEnds, mcv, sequencePosition, isFirst);
        }

        // Excluding ends, a position less than the previous child's suffix length below this
        // child's range start is clamped to that range start.
        if (! includeEnds && 0 < i && mcv.matchRangeStart - row[i - 1].suffixLength <= sequencePosition) {
          return matchToAlign(includeEnds, mcv, mcv.matchRangeStart, isFirst);
        }
      }
    }
    else {
      for (int i = 0; i < row.length; i++) {
        final MatchCacheValue mcv = row[i];

        if (sequencePosition <= mcv.matchRangeEnd) {
          return matchToAlign(includeEnds, mcv, sequencePosition, isFirst);
        }

        // The same for ends: a position within the next child's prefix length above this range end
        // is clamped to the range end.
        if (! includeEnds && i < row.length - 1 && sequencePosition <= mcv.matchRangeEnd + row[i + 1].prefixLength) {
          return matchToAlign(includeEnds, mcv, mcv.matchRangeEnd, isFirst);
        }
      }
    }

    // No child range reaches the position.
    throw new IndexOutOfBoundsException("sequencePosition: " + sequencePosition + " is out of bounds");
  }

  /**
   * Binary search for the alignment position of a sequence position. Positions are scaled by four so that
   * gap columns sort between the residues around them.
   */
  private int matchToAlign(final boolean includeEnds, final MatchCacheValue mcv, final int sequencePosition, final boolean isFirst) {
    // Scaling by four maps residue p to 4p and, through getSequencePosition, a gap before p to 4p
    // - 2 and a gap after p to 4p + 2; the long keeps the shift from overflowing.
    long pos = sequencePosition;

    pos <<= 2;

    // The target is odd, so it never equals a column value. 4s - 1 lies just below residue s and
    // finds its own column; 4s - 3 lies below the gaps before s and finds the first gap of that
    // run. Example: columns 10, 11, 12 holding residue 4, a gap before 5 and residue 5 score 16,
    // 18, 20, so a start for s = 5 (target 19) gives 12 and an end (target 17) gives 11.
    if (isFirst) {
      pos -= 1L;
    }
    else {
      pos -= 3L;
    }

    // Starts are searched from the child's start column, ends from column 0; a target below the
    // value there returns that column.
    int minPos = isFirst ? mcv.startPosition(includeEnds) : 0;

    if (pos < getSequencePosition(includeEnds, mcv, minPos)) {
      return minPos;
    }

    final int endPos = mcv.endPosition(includeEnds);
    // Upper bound: for starts it comes from ModulusTools applied to alignmentLength and the end,
    // for ends it is the child's last column. A target above the value there returns one past the
    // bound.
    int maxPos = (isFirst ? ModulusTools.roundUpToNearestMultipleOf(alignmentLength, endPos) : endPos) - 1;

    if (getSequencePosition(includeEnds, mcv, maxPos) < pos) {
      return maxPos + 1;
    }

    // Bisection keeps value(minPos) below the target and value(maxPos) above it, relying on values
    // not decreasing across columns; once adjacent, maxPos is the first column above the target.
    while (maxPos - minPos != 1) {
      final int newPos = (minPos + maxPos) >>> 1;

      if (pos < getSequencePosition(includeEnds, mcv, newPos)) {
        maxPos = newPos;
      }
      else {
        minPos = newPos;
      }
    }

    return maxPos;
  }

  private long getSequencePosition(final boolean includeEnds, final MatchCacheValue mcv, final int alignmentPosition) {
    // Scaled value of a column: residue p gives 4p, and a gap ~p gives -((~p) * 4 + 6) = 4p - 2.
    // Example: ~5 is -6, times four -24, giving 18.
    long index = (long) alignToMatch(includeEnds, mcv, alignmentPosition) << 2;

    if (index < 0L) {
      index = -(index + 6L);
    }

    return index;
  }

  /**
   * Returns match indices low to high, inclusive, that can intersect [alignStartPos, alignEndPos).
   * The bucket arrays give a first and last index; the loops drop matches at the low end that
   * finish by the start and at the high end that begin at or after the end, using the cache-free
   * extents. Matches strictly inside the range are not checked. An unfilled bucket
   * (Integer.MAX_VALUE low or Integer.MIN_VALUE high) yields low greater than high.
   */
  @Override
  public DoubleInt getIntersectingMatches(final boolean includeEnds, final int alignStartPos, final int alignEndPos) {
    IllegalArgumentExceptions.checkIsRange(alignStartPos, alignEndPos);
    IndexOutOfBoundsExceptions.checkIndexInclusive(alignEndPos, 0, alignmentLength);

    // Sessions are opened lazily because createSession copies start without them; each object then
    // keeps its own.
    if (firstMatchToConsiderOpeningSession == null) {
      firstMatchToConsiderOpeningSession = firstMatchToConsiderOpening.createSession();
    }

    if (lastMatchToConsiderClosingSession == null) {
      lastMatchToConsiderClosingSession = lastMatchToConsiderClosing.createSession();
    }

    // Shifting by compactFactor turns a column into its bucket index.
    int low = firstMatchToConsiderOpeningSession.get(alignStartPos >>> compactFactor);
    int high = lastMatchToConsiderClosingSession.get(alignEndPos >>> compactFactor);

    if (0 <= low && 0 <= high) {
      while (low <= high && getMatchEndAvoidCache(includeEnds, low) <= alignStartPos) {
        low++;
      }

      while (low <= high && alignEndPos <= getMatchStartAvoidCache(includeEnds, high)) {
        high--;
      }
    }

    return new DoubleInt(low, high);
  }

  @Override
  public DoubleInt getWrappedMatches(final boolean includeEnds) {
    if (firstMatchToConsiderOpeningSession == null) {
      firstMatchToConsiderOpeningSession = firstMatchToConsiderOpening.createSession();
    }

    if (lastMatchToConsiderClosingSession == null) {
      lastMatchToConsiderClosingSession = lastMatchToConsiderClosing.createSession();
    }

    int low = firstMatchToConsiderOpeningSession.get(alignmentLength >>> compactFactor);
    final int high = lastMatchToConsiderClosingSession.get(alignmentLength >>> compactFactor);

    if (0 <= low && 0 <= high) {
      while (low <= high && getMatchEndAvoidCache(includeEnds, low) <= alignmentLength) {
        low++;
      }
    }

    return new DoubleInt(low, high);
  }

  @Override
  public boolean isCircular() {
    return isCircular;
  }

  @Override
  public boolean isIntersecting(final boolean includeEnds, final int index, final int alignmentStartPos, final int alignmentEndPos) {
    return alignmentStartPos < getMatchEnd(includeEnds, index)
        && getMatchStart(includeEnds, index) < alignmentEndPos;
  }

  @Override
  public int findIntersectingChild(final boolean includeEnds, final int index, final int alignmentStartPos, final int alignmentEndPos, final int childOffset) {
    final int n = getMatchChildCount(index);

    for (int i = childOffset; i < n; i++) {
      if (alignmentStartPos < getMatchEnd(includeEnds, index, i)
          && getMatchStart(includeEnds, index, i) < alignmentEndPos) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public int findCoveringChild(final boolean includeEnds, final int index, final int alignmentStartPos, final int alignmentEndPos, final int childOffset) {
    final int n = getMatchChildCount(index);

    for (int i = childOffset; i < n; i++) {
      if (getMatchStart(includeEnds, index, i) <= alignmentStartPos
          && alignmentEndPos <= getMatchEnd(includeEnds, index, i)) {
        return i;
      }
    }

    return -1;
  }

  public int getMinCoverage() {
    return minCoverage;
  }

  @Override
  public int getMaxCoverage() {
    return maxCoverage;
  }

  @Override
  public double getAverageCoverage() {
    return averageCoverage;
  }

  public int getMinPairedEndDistance() {
    return minPairedEndDistance;
  }

  @Override
  public int getMaxPairedEndDistance() {
    return maxPairedEndDistance;
  }

  public double getAveragePairedEndDistance() {
    return averagePairedEndDistance;
  }

  private transient LazyReference<?> lazyReferenceParent;
  /**
   * Sorted, strictly increasing alignment columns that hold a gap in the main sequence;
   * serialized.
   */
  private int[] gaps;
  private int wrapLengthExcludeEnds;
  private int wrapLengthIncludeEnds;
  /**
   * Per column bucket, the index of the first match whose end reaches into it, or
   * Integer.MAX_VALUE if none; compactedLength entries covering columns 0 to alignmentLength.
   */
  private IoArray.Int firstMatchToConsiderOpening;
  /**
   * Per column bucket, the index of the last match that began before it, or Integer.MIN_VALUE if
   * none; compaction makes both arrays coarser, which getIntersectingMatches trims.
   */
  private IoArray.Int lastMatchToConsiderClosing;
  /**
   * log2 of the bucket width, 0 meaning one bucket per column; recomputed rather than serialized.
   */
  private transient int compactFactor;
  /**
   * Sessions on the bucket arrays: opened in visitMid for building, closed in visitEnd, reopened
   * lazily by queries.
   */
  private transient IoArray.Session.Int firstMatchToConsiderOpeningSession;
  private transient IoArray.Session.Int lastMatchToConsiderClosingSession;
  /**
   * Statistics filled in visitEnd; minima, maxima and averages fall back to 0 when nothing was
   * measured.
   */
  private int minCoverage;
  private int maxCoverage;
  private double averageCoverage;
  private int minPairedEndDistance;
  private int maxPairedEndDistance;
  private double averagePairedEndDistance;

  /**
   * Prepares the alignment for the cluster; the visitor that fills it in is handed out through sortingVisitor.
   *
   * @param cluster               The sequence cluster
   * @param lazyReferenceParent
   * @param sortingVisitor        To be set
   * @param consensusCollector
   * @param slidingCollectionPossible
   */
  LazySequenceClusterGlobalAlignment(
      final SequenceCluster cluster,
      final LazyReference<?> lazyReferenceParent,
      final AtomicReference<IoList.SortingVisitor<ScatteredLocalAlignment>> sortingVisitor,
      final ConsensusCollector consensusCollector,
      final boolean slidingCollectionPossible
  ) {
    // The caller drives the visitor, which fills this object. The sliding collector keeps counts
    // only for a window of columns, the other one for every column.
    sortingVisitor.set(
        createSortingVisitor(
            cluster,
            lazyReferenceParent,
            slidingCollectionPossible ? new SlidingCoverageCollector() : new IoArrayCoverageCollector(),
            consensusCollector
        )
    );
  }

  /**
   * Creates the visitor that fills every persistent field. Its callbacks need a fixed order:
   * visitStart, visitUnsorted for each match, visitMid, visitSorted for each match with its index,
   * then visitEnd. Global columns only exist once the gaps are known, so everything in global
   * coordinates waits until visitMid has built the gaps array.
   */
  private IoList.SortingVisitor<ScatteredLocalAlignment> createSortingVisitor(
      final SequenceCluster cluster,
      final LazyReference<?> lazyReferenceParent,
      final CoverageCollector coverageCollector,
      final ConsensusCollector consensusCollector
  ) {
    final boolean debug = ApplicationContext.DEBUGMODE;
    final Sequence mainSequence = cluster.getMainSequence();

    // The transient cluster state is set at once, since visitUnsorted already needs the main
    // length and topology.
    this.matches = cluster.getMatches();
    this.mainSequenceLength = mainSequence.getLength();
    this.isCircular = ! mainSequence.isLinear();

    return new IoList.SortingVisitor<ScatteredLocalAlignment>() {
      // Whether the cluster's matches carry weights, read once for the whole pass.
      final boolean weighted = MatchWeightAnnotation.getMatchesHaveWeights(cluster);
      SingleInt extraPositionCount;
      SingleLong totalMainCoverage = new SingleLong(0);
      Map<Integer, Integer> extraPositions;
      // Fill frontiers: the next column to fill in each bucket array, and the index to write next
      // into lastMatchToConsiderClosing.
      int fmcoNextIndexToFill = 0;
      int lmccNextIndexToFill = 0;
      int lmccNextValueToFill = Integer.MIN_VALUE;
      int minPairedDistance = Integer.MAX_VALUE;
      int maxPairedDistance = Integer.MIN_VALUE;
      long pairedDistanceSum = 0;
      int pairedCount = 0;
      // Largest match ends without and with ends, used for the wrap lengths.
      int maxMatchExcludeEnd = 0;
      int maxMatchIncludeEnd = 0;

      public void visitStart() {
        extraPositionCount = new SingleInt(0);
        extraPositions = new TreeMap<Integer, Integer>();
      }

      // First pass: only gap runs in the main are gathered, so matches may come in any order.
      public void visitUnsorted(final ScatteredLocalAlignment match) {
        findExtraPositionsInMain(mainSequenceLength, isCircular, match, extraPositions, extraPositionCount);
      }

      // Between the passes: turns the gap map into columns, fixes the alignment length and compact
      // factor, and creates the bucket arrays.
      @SuppressWarnings("NestedAssignment")
      public void visitMid() {
        if (debug && 10000 < extraPositionCount.n) {
          LOGGER.debug("Gaps in main: " + extraPositionCount.n);
        }

        // The TreeMap yields ascending main positions, and each gap is shifted by the gaps already
        // placed. Example: {3: 2, 7: 1} gives {3, 4, 9}.
        gaps = new int[extraPositionCount.n];

        int p = 0;

        for (final Map.Entry<Integer, Integer> entry : extraPositions.entrySet()) {
          final int mainPos = entry.getKey();
          final int gapsBefore = p;
          final int n = entry.getValue();

          for (int j = 0; j < n; j++) {
            gaps[p++] = gapsBefore + mainPos + j;
          }
        }

        alignmentLength = extraPositionCount.n + mainSequenceLength;
        compactFactor = compactFactor(alignmentLength);

        coverageCollector.setAlignmentLength(alignmentLength);

        // The consensus collector receives this alignment, so it is initialised only once the gaps
        // are final.
        if (null != consensusCollector) {
          consensusCollector.init(mainSequence, LazySequenceClusterGlobalAlignment.this);
        }

        extraPositions = null;
        // Bucket arrays start filled with sentinels, so buckets no match reaches can be
        // recognised.
        firstMatchToConsiderOpening = IoArrayFactory.createFilled(compactedLength(compactFactor, alignmentLength), Integer.MAX_VALUE);
        ((LazyReferenceUser) firstMatchToConsiderOpening).setLazyReferenceParent(lazyReferenceParent);
        firstMatchToConsiderOpeningSession = firstMatchToConsiderOpening.createSession();
        lastMatchToConsiderClosing = IoArrayFactory.createFilled(compactedLength(compactFactor, alignmentLength), Integer.MIN_VALUE);
        ((LazyReferenceUser) lastMatchToConsiderClosing).setLazyReferenceParent(lazyReferenceParent);
        lastMatchToConsiderClosingSession = lastMatchToConsiderClosing.createSession();
      }

      // Second pass, with each match's index i. Whole-match extents use the full match sequence to
      // limit prefix and suffix, unlike the child rows, which use child ranges.
      public void visitSorted(final int i, final ScatteredLocalAlignment match) {
        final int matchSequenceLength = match.getBasicSequence().getLength();
        final int childCount = match.getChildLocalAlignmentCount();
        final int matchStartPosLocal = match.getMatchStartPosition();
        final int matchEndPosLocal = match.getMatchEndPosition();
        final int matchStartPosGlobal = getMatchStartPosGlobal(match);
        final int matchEndPosGlobal = getMatchEndPosGlobal(match);

        final int prefixLength = Math.min(matchStartPosGlobal, matchStartPosLocal);
        final int infixLength = matchEndPosGlobal - matchStartPosGlobal;
        final int suffixLength;

        if (isCircular) {
          suffixLength = matchSequenceLength - matchEndPosLocal;
        }
        else {
          suffixLength = Math.min(alignmentLength - matchEndPosGlobal, matchSequenceLength - matchEndPosLocal);
        }

        // matchEnd includes the suffix; both kinds of end feed the wrap lengths.
        final int matchEnd = matchStartPosGlobal + infixLength + suffixLength;

        if (maxMatchIncludeEnd < matchEnd) {
          maxMatchIncludeEnd = matchEnd;
        }

        if (maxMatchExcludeEnd < matchStartPosGlobal + infixLength) {
          maxMatchExcludeEnd = matchStartPosGlobal + infixLength;
        }

        // Mark this match as the first to consider for every not yet set compacted position up to its end
        int cappedMatchEnd = Math.min(alignmentLength + 1, matchEnd);
        final int compactStep = 1 << compactFactor;

        // The fill resumes at the bucket holding fmcoNextIndexToFill, which may already name an
        // earlier match that the sentinel check keeps. Capping at alignmentLength + 1 keeps the
        // bucket index inside the array.
        for (int j = fmcoNextIndexToFill >>> compactFactor, k = j << compactFactor; k < cappedMatchEnd; k += compactStep) {
          if (firstMatchToConsiderOpeningSession.get(j) == Integer.MAX_VALUE) {
            firstMatchToConsiderOpeningSession.set(j, i);
          }

          j++;
        }

        // The frontier never moves back, so filled buckets keep the earliest match reaching them.
        if (fmcoNextIndexToFill < cappedMatchEnd) {
          fmcoNextIndexToFill = cappedMatchEnd;
        }

        // Buckets from the frontier up to this match's start with ends get the previous match
        // index, the last match that began before them; the first match writes Integer.MIN_VALUE.
        // Example: matches starting at 0 and 5 with one column per bucket leave column 0 at
        // Integer.MIN_VALUE and give columns 1 to 5 index 0.
        int cappedMatchStart = Math.min(alignmentLength - 1, matchStartPosGlobal - prefixLength);

        for (int j = lmccNextIndexToFill >>> compactFactor, k = j << compactFactor; k <= cappedMatchStart; k += compactStep) {
          lastMatchToConsiderClosingSession.set(j, lmccNextValueToFill);
          j++;
        }

        lmccNextIndexToFill = cappedMatchStart + 1;
        lmccNextValueToFill = i;

        // The sliding collector flushes columns before this start; the array collector ignores it.
        coverageCollector.startMatch(matchStartPosGlobal);

        // For paired-end matches the main span counts as the pair distance.
        if (match instanceof PairedEndLocalAlignment) {
          final int dist = match.getMainSpanSize();

          if (dist < minPairedDistance) {
            minPairedDistance = dist;
          }

          if (maxPairedDistance < dist) {
            maxPairedDistance = dist;
          }

          pairedCount++;
          pairedDistanceSum += dist;
        }

        final byte[] residues;
        byte[] quality = ConsensusCollector.NO_QUALITY_SCORES;
        final int weight;

        // Symbols, quality scores and weight are prepared only when a consensus is collected; a
        // sequence without quality scores gets the default quality for the read.
        if (null != consensusCollector) {
          consensusCollector.startMatch(matchStartPosGlobal);
          final BasicSequence bs = match.getBasicSequence();
          residues = bs.getSymbols();
          bs.getAlphabet().resolveSynonyms(residues);

          if (consensusCollector.usesQualityScores()) {
            if (TraceDataTools.hasQualityScores(bs)) {
              quality = TraceDataTools.getAllQualityScores(bs);
            }
            else {
              quality = SequenceClusterConsensusTools.getDefaultQualityForRead(bs);
            }
          }

          weight = weighted ? MatchWeightAnnotation.getWeight(bs) : 1;
        }
        else {
          residues = null;
          weight = 1;
        }

        for (int child = 0; child < childCount; child++) {
          visitSorted(match, residues, weight, child, quality);
        }
      }

      // Per child: adds its main span to the coverage sum, gives its global column span to the
      // coverage collector and, with a consensus, maps each aligned column to match-sequence
      // positions through fillInfix with no prefix or suffix.
      private void visitSorted(
          final ScatteredLocalAlignment parent,
          final byte[] residues,
          final int weight,
          final int childIndex,
          final byte[] quality
      ) {
        final BasicLocalAlignment match = parent.getChildLocalAlignment(childIndex);
        final int mainEnd = match.getMainEndPosition();

        totalMainCoverage.n += (mainEnd - match.getMainStartPosition());

        final int matchStartPosGlobal = getMatchStartPosGlobal(match);
        final int matchEndPosGlobal = getMatchEndPosGlobal(match);

        coverageCollector.collectChildCoverage(matchStartPosGlobal, matchEndPosGlobal);

        if (null != consensusCollector) {
          final int infixLength = matchEndPosGlobal - matchStartPosGlobal;
          final int[] sequencePositions = new int[infixLength];

          fillInfix(match, sequencePositions, matchStartPosGlobal, 0, 0);
          consensusCollector.collectChildConsensus(residues, matchStartPosGlobal, sequencePositions, weight, quality);
        }
      }

      public void visitEnd() {
        // Fill the remaining compacted positions with the last match index
        final int compactStep = 1 << compactFactor;

        // Buckets up to column alignmentLength that no later match start reached get the last
        // match index.
        for (int fillIndex = lmccNextIndexToFill >>> compactFactor, k = fillIndex << compactFactor; k <= alignmentLength; k += compactStep) {
          lastMatchToConsiderClosingSession.set(fillIndex, lmccNextValueToFill);
          fillIndex++;
        }

        // Without paired-end matches all three distances are 0.
        averagePairedEndDistance = pairedCount == 0 ? 0 : (1.0 * pairedDistanceSum) / pairedCount;
        minPairedEndDistance = minPairedDistance == Integer.MAX_VALUE ? 0 : minPairedDistance;
        maxPairedEndDistance = maxPairedDistance == Integer.MIN_VALUE ? 0 : maxPairedDistance;
        minCoverage = coverageCollector.getMin();
        maxCoverage = coverageCollector.getMax();
        // Average coverage is the main residues covered by all children divided by the main
        // length.
        averageCoverage = (1.0 * totalMainCoverage.n) / mainSequenceLength;

        // Closing ends the building sessions; queries open their own later.
        firstMatchToConsiderOpeningSession.close();
        lastMatchToConsiderClosingSession.close();

        // How far the farthest ends pass alignmentLength, never negative.
        wrapLengthExcludeEnds = Math.max(0, maxMatchExcludeEnd - alignmentLength);
        wrapLengthIncludeEnds = Math.max(0, maxMatchIncludeEnd - alignmentLength);
      }
    };
  }

  /**
   * Builds the alignment by visiting all matches of the cluster.
   *
   * @param cluster The sequence cluster
   */
  LazySequenceClusterGlobalAlignment(final SequenceCluster cluster, final LazyReference<?> lazyReferenceParent, final Activity activity) throws InterruptedException {
    // Builds everything in one go with an array coverage collector and no consensus.
    final IoList.SortingVisitor<ScatteredLocalAlignment> sortingVisitor =
        createSortingVisitor(cluster, lazyReferenceParent, new IoArrayCoverageCollector(), null);

    IoListTools.visitSortingVisitor(cluster.getMatches(), sortingVisitor, activity);
  }

  /**
   * Keeps one count per column; spans reaching past the end are folded back onto the start.
   */
  private static final class IoArrayCoverageCollector implements CoverageCollector {
    private IoArray.Session.Int coverage;
    private int alignmentLength;
    private int max = 0;
    private int min = Integer.MAX_VALUE;

    public void setAlignmentLength(final int alignmentLength) {
      this.coverage = IoArrayFactory.createIntArray(alignmentLength).createSession();
      this.alignmentLength = alignmentLength;
    }

    public void startMatch(final int start) {
    }

    public void collectChildCoverage(final int start, final int end) {
      // Only spans reaching the end need the folding loop.
      if (alignmentLength <= end) {
        for (int pos = start, offset = 0; pos < end; pos++) {
          // Once pos + offset reaches alignmentLength the offset drops by one alignment length.
          // Example: length 100 and span 98 to 103 count columns 98, 99, 0, 1 and 2.
          if (alignmentLength <= pos + offset) {
            offset -= alignmentLength;
          }

          coverage.add(pos + offset, 1);
        }
      }
      else {
        for (int pos = start; pos < end; pos++) {
          coverage.add(pos, 1);
        }
      }
    }

    public int getMax() {
      finish();
      return max;
    }

    public int getMin() {
      finish();
      return min;
    }

    /**
     * Scans the counts once, then releases the array and sets it to null, so later calls return
     * the stored extremes; an empty alignment leaves min at the sentinel, reported as 0.
     */
    private void finish() {
      if (null != coverage) {
        final int n = coverage.length();

        for (int i = 0; i < n; i++) {
          final int c = coverage.get(i);

          if (max < c) {
            max = c;
          }

          if (c < min) {
            min = c;
          }
        }

        coverage.getIoArray().cleanup();
        coverage = null;

        if (min == Integer.MAX_VALUE) {
          min = 0;
        }
      }
    }
  }

  /**
   * Keeps counts only for a window of columns and folds released columns into min and max once
   * matches start beyond them. A released column cannot receive more coverage, so startMatch has
   * to get non-decreasing starts.
   */
  private static final class SlidingCoverageCollector implements CoverageCollector {
    /**
     * A release happens only once the start is at least this many columns past the last release.
     */
    private static final int CHUNK_SIZE = 1024;
    private final SlidingIntArray slider = new DefaultSlidingIntArray();
    private final SingleInt skipCountReceiver = new SingleInt(0);
    private int alignmentLength;
    private int max = 0;
    private int min = Integer.MAX_VALUE;

    public void setAlignmentLength(final int alignmentLength) {
      this.alignmentLength = alignmentLength;
    }

    public void startMatch(final int matchStart) {
      dropUntil(matchStart, false);
    }

    public void collectChildCoverage(final int start, final int end) {
      for (int pos = start; pos < end; pos++) {
        slider.add(pos, 1);
      }
    }

    public int getMax() {
      finish();
      return max;
    }

    public int getMin() {
      finish();
      return min;
    }

    /**
     * Releases every remaining column up to alignmentLength.
     */
    private void finish() {
      dropUntil(alignmentLength, true);

      if (min == Integer.MAX_VALUE) {
        min = 0;
      }
    }

    /**
     * Releases columns below pos and folds their counts into min and max; without force it waits
     * for a full chunk. A positive skip count from the slider sets min to 0.
     */
    private void dropUntil(final int pos, final boolean force) {
      if (force || slider.dropped() + CHUNK_SIZE <= pos) {
        final int[] dropped = (int[]) slider.dropUntil(pos, skipCountReceiver);

        for (int c : dropped) {
          if (max < c) {
            max = c;
          }

          if (c < min) {
            min = c;
          }
        }

        if (0 < min && 0 < skipCountReceiver.n) {
          min = 0;
        }
      }
    }
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    final LeanGlobalAlignmentValue value = new LeanGlobalAlignmentValue();

    value.gaps = gaps;
    value.firstMatchToConsiderOpening = firstMatchToConsiderOpening;
    value.lastMatchToConsiderClosing = lastMatchToConsiderClosing;
    value.minCoverage = minCoverage;
    value.maxCoverage = maxCoverage;
    value.averageCoverage = averageCoverage;
    value.minPairedEndDistance = minPairedEndDistance;
    value.maxPairedEndDistance = maxPairedEndDistance;
    value.averagePairedEndDistance = averagePairedEndDistance;
    value.wrapLengthExcludeEnds = wrapLengthExcludeEnds;
    value.wrapLengthIncludeEnds = wrapLengthIncludeEnds;

    return value;
  }

  /**
   * Accepts a lean value or a LazySequenceClusterGlobalAlignmentValue, converting the latter
   * first; setCluster must follow to restore lengths and the compact factor.
   */
  public void restoreState(final Object obj) throws ObjectStreamException {
    LeanGlobalAlignmentValue value;

    if (obj instanceof LazySequenceClusterGlobalAlignmentValue) {
      value = convertValue((LazySequenceClusterGlobalAlignmentValue) obj);
    }
    else {
      value = (LeanGlobalAlignmentValue) obj;
    }

    gaps = value.gaps;
    firstMatchToConsiderOpening = (IoArray.Int) value.firstMatchToConsiderOpening;
    lastMatchToConsiderClosing = (IoArray.Int) value.lastMatchToConsiderClosing;
    minCoverage = value.minCoverage;
    maxCoverage = value.maxCoverage;
    averageCoverage = value.averageCoverage;
    minPairedEndDistance = value.minPairedEndDistance;
    maxPairedEndDistance = value.maxPairedEndDistance;
    averagePairedEndDistance = value.averagePairedEndDistance;
    wrapLengthExcludeEnds = value.wrapLengthExcludeEnds;
    wrapLengthIncludeEnds = value.wrapLengthIncludeEnds;
  }

  /**
   * Converts a value holding a column-to-main array: its negative entries are the gap columns,
   * found in two passes, one counting and one filling in ascending order. Minima become 0 and
   * averages half the maximum.
   */
  private LeanGlobalAlignmentValue convertValue(final LazySequenceClusterGlobalAlignmentValue value) {
    final LeanGlobalAlignmentValue result = new LeanGlobalAlignmentValue();
    final int[] alignToMain = (int[]) value.alignToMain;
    int gapCount = 0;

    for (int i = 0; i < alignToMain.length; i++) {
      if (alignToMain[i] < 0) {
        gapCount++;
      }
    }

    final int[] gaps = new int[gapCount];

    gapCount = 0;

    for (int i = 0; i < alignToMain.length; i++) {
      if (alignToMain[i] < 0) {
        gaps[gapCount++] = i;
      }
    }

    result.gaps = gaps;
    result.firstMatchToConsiderOpening = toIoArray(value.firstMatchToConsiderOpening);
    result.lastMatchToConsiderClosing = toIoArray(value.lastMatchToConsiderClosing);
    result.minCoverage = 0;
    result.maxCoverage = value.maxCoverage;
    result.averageCoverage = value.maxCoverage / 2.0;
    result.minPairedEndDistance = 0;
    result.maxPairedEndDistance = value.maxPairendDistance;
    result.averagePairedEndDistance = value.maxPairendDistance / 2.0;

    return result;
  }

  /**
   * Plain int arrays are copied into an IoArray; anything else is cast to one.
   */
  private IoArray.Int toIoArray(final Object o) {
    if (o instanceof int[]) {
      final int[] array = (int[]) o;

      return IoArrayFactory.createCopy(array, 0, array.length);
    }
    else {
      return (IoArray.Int) o;
    }
  }

  /**
   * Number of buckets for columns 0 to alignmentLength, rounding up. Example: alignmentLength
   * 3000000 with factor 2 has 3000001 positions, 750000 full buckets and a remainder of 1, so
   * 750001.
   */
  private int compactedLength(final int compactFactor, final int alignmentLength) {
    if(compactFactor == 0) {
      return alignmentLength + 1;
    }

    final int q = (alignmentLength + 1) >>> compactFactor;
    final int r = (alignmentLength + 1) & ((1 << compactFactor) - 1);
    final int result = r == 0 ? q : q + 1;
    
    return result;
  }

  /**
   * Bit length of alignmentLength minus compactThreshold, at least 0. Example: 3000000 has 22
   * bits, so with threshold 20 the factor is 2 and each bucket spans 4 columns.
   */
  private int compactFactor(final int alignmentLength) {
    return Math.max(0, 32 - Integer.numberOfLeadingZeros(alignmentLength) - LazySequenceClusterGlobalAlignment.compactThreshold);
  }

  /**
   * Infers the factor from a stored array: alignmentLength + 1 entries means one bucket per
   * column; otherwise the factor is recomputed from the current compactThreshold.
   */
  private int compactFactor(final int compactedLength, final int alignmentLength) {
    if (compactedLength == alignmentLength + 1) {
      return 0;
    }
    else {
      return compactFactor(alignmentLength);
    }
  }

}
