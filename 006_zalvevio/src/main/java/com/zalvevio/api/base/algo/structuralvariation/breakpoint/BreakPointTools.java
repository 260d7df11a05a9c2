/*
 * Turns point-like breakpoint signatures into read evidence and structural-variant calls.
 * getMainSequence cuts a 400-symbol window from the chromosome with the breakpoint at index 200.
 * getLeftUnalignedEnd and getRightUnalignedEnd walk the reads crossing that point, collect their
 * unaligned tails with quality scores, and reduce them to one consensus. mapSelfMappedBreakpoint
 * and mapCloseBreakpoint align sequences built around one or two breakpoints back onto the main
 * window, then fill a VariantBuilder with region, reference and variant sequence, repeat and type.
 * The helpers that shift between window and chromosome coordinates all assume a breakpoint's
 * stored main sequence has its position at index 200.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.AlignmentCoordinates;
import com.zalvevio.api.base.algo.structuralvariation.RepeatFinder;
import com.zalvevio.api.base.algo.structuralvariation.StructuralVariantConstants;
import com.zalvevio.api.base.algo.structuralvariation.UnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.VariantBuilder;
import com.zalvevio.api.base.algo.structuralvariation.signature.Signature;
import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.UnalignedEndFinder;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.persistence.file.ContainerUtils;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignmentTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndSplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Static methods to find both sides of a breakpoint
 *
 */
public class BreakPointTools {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, BreakPointTools.class);
  /**
   * While this is false, createMatchTrackSingleChromosome returns the no-op builder, so
   * getUnalignedEnd writes no match track files.
   */
  private static final boolean DEBUG_CREATE_BREAKPOINT_MATCHTRACKS = false;

  private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();
  /**
   * The most ambiguous DNA symbol pads windows that run past either chromosome end, and it fills
   * SPACER.
   */
  private static final byte N = DNA.getMostAmbiguousSymbolIndex();
  /**
   * Five ambiguous symbols that getMainSequenceBetween puts between the two flanks when they are
   * too short to cover the distance between the breakpoints.
   */
  private static final byte[] SPACER = {N, N, N, N, N};
  public static final DoubleInt MULTI_MATCH = new DoubleInt(-1, -1);

  protected BreakPointTools() {
  }

  /**
   * Maps a unalignedEnd to itself
   *
   * @param unalignedEnd
   * @param mainSequence
   * @return
   */
  public static AlignmentCoordinates mapTotItSelf(byte[] unalignedEnd, byte[] mainSequence) {
    // With no feature type, the aligner uses a fixed score fraction of 0.7, and no left or right
    // breakpoint check runs.
    return mapTotItSelf(unalignedEnd, null, mainSequence);
  }

  public static AlignmentCoordinates mapTotItSelf(byte[] unalignedEnd, StructuralVariantFeatureTypes type, byte[] mainSequence) {
    // The default breakpoint index of 200 matches the centre of the windows made by
    // getMainSequence.
    return mapTotItSelf(unalignedEnd, type, mainSequence, 200);
  }

  /**
   * Returns coordinates of the end's hit relative to breakpointMainIndex, plus the breakpoint
   * position inside the end; returns MULTI_MATCH for an ambiguous hit, or null for no hit or a
   * failed check.
   */
  static AlignmentCoordinates mapTotItSelf(byte[] unalignedEnd, StructuralVariantFeatureTypes type, byte[] mainSequence, int breakpointMainIndex) {

    // Ends shorter than 9 symbols are rejected before any alignment is tried.
    if(unalignedEnd == null || mainSequence == null || unalignedEnd.length < 9) {
      return null;
    }

    // With a type, the required score fraction comes from StructuralVariantConstants and depends
    // on the end's length; without one it is fixed at 0.7.
    BreakPointAligner aligner = (type != null) ? new BreakPointAligner(unalignedEnd, type, StructuralVariantConstants.getScoreFractionBreakPoints(unalignedEnd.length)) : new BreakPointAligner(unalignedEnd, 0.7);
    DoubleInt mappedCoordinates = null;
    Integer breakpointPosition = null;

    if(aligner.isUniqueMatch(mainSequence, mainSequence.length / 2)) {
      DoubleInt pos = aligner.getUniqueAlignmentPositionMainIncludeUnalignedEnds(mainSequence, mainSequence.length / 2);
      breakpointPosition = aligner.getUniqueUnalignedBreakPointPosition(mainSequence, mainSequence.length / 2);
      // Hit positions become offsets from the breakpoint: a hit at (230, 245) with index 200 gives
      // (30, 45).
      mappedCoordinates = new DoubleInt(pos.n1 - breakpointMainIndex, pos.n2 - breakpointMainIndex);
    } else if(aligner.isMultiMatch(mainSequence, mainSequence.length / 2)) {
      // Retries on the middle half of the window: for 400 symbols, start is 100 and len is 200, so
      // symbols [100, 300) are kept.
      int start = mainSequence.length / 4;
      int len = 2 * start;
      mainSequence = ArrayTools.getSubArray(mainSequence, start, start + len);
      if(aligner.isUniqueMatch(mainSequence, len / 2)) {
        DoubleInt pos = aligner.getUniqueAlignmentPositionMainIncludeUnalignedEnds(mainSequence, len / 2);
        breakpointPosition = aligner.getUniqueUnalignedBreakPointPosition(mainSequence, len / 2);
        // The old index is reset to the centre of the trimmed window. For the default 200 on a
        // 400-long window, original index 200 lands at 100, so the offsets still refer to the same
        // breakpoint.
        breakpointMainIndex = len / 2;
        mappedCoordinates = new DoubleInt(pos.n1 - breakpointMainIndex, pos.n2 - breakpointMainIndex);

      } else {
        // Still ambiguous in the narrower window, so the sentinel is returned with no breakpoint
        // position.
        mappedCoordinates = MULTI_MATCH;
        breakpointPosition = null;
      }
    }

    // Only real coordinates are validated, and only for left or right breakpoint types; null or
    // other types skip the check. mainSequence and breakpointMainIndex may be the trimmed pair
    // here.
    if(mappedCoordinates != null && mappedCoordinates != MULTI_MATCH) {
      if(type == StructuralVariantFeatureTypes.LEFT_BREAKPOINT) {
        if(!BreakPointAligner.isValidSelfmappedInsertionOrDeletionLeftBreakpoint(mappedCoordinates, mainSequence, breakpointMainIndex, unalignedEnd)) {
          return null;
        }
      } else if(type == StructuralVariantFeatureTypes.RIGHT_BREAKPOINT) {
        if(!BreakPointAligner.isValidSelfmappedInsertionOrDeletionRightBreakpoint(mappedCoordinates, mainSequence, breakpointMainIndex, unalignedEnd)) {
          return null;
        }
      }
    }
    // Both stay null only when the first unique and multi-match tests both fail; MULTI_MATCH is
    // still wrapped with a null breakpoint position.
    if(mappedCoordinates == null && breakpointPosition == null) {
      return null;
    }
    return new AlignmentCoordinates(mappedCoordinates, breakpointPosition);
  }

  /**
   * A breakpoint is a point-like signature. This function converts a position in the main-sequence from this signature
   * into the position on the chromosome (or chromosome-like data structure)
   *
   * @param breakpoint
   * @return
   */
  public static int convertToMainPosition(SignatureUnalignedEnd breakpoint, int signaturePos) {
    // The stored window puts the signature position at index 200, so window index 230 maps to
    // position + 30, and index 150 maps to position − 50.
    int offset = signaturePos - 200;
    return breakpoint.getRegion().getFirstPos().getMin() + offset;
  }

  /**
   * Retrieves the main sequence around this signature. The signature must be a point like signature (not a region-like
   * signature)
   *
   * @param signature
   * @param mainIterator main provider on the chromosome/referencestorage
   * @param mainLength   length of the chromosome/referencestorage
   * @return a main-sequence of size 400 with position 200 exactly at the breakpoint position
   */
  public static byte[] getMainSequence(Signature signature, BulkByteIterator mainIterator, int mainLength) {
    byte[] symbols = new byte[400];
    // Near the chromosome start, for example at position 50: mainStart is −150, so offset becomes
    // 150, the first 150 symbols stay N, and copying starts at chromosome position 0.
    int mainStart = signature.getRegion().getFirstPos().getMin() - 200;
    int offset = 0;
    boolean fillUpWithNs = false;
    if(mainStart < 0) {
      offset = 0 - mainStart;
      mainStart = 0;
      fillUpWithNs = true;
    }
    int mainEnd = signature.getRegion().getFirstPos().getMin() + 200;
    // Near the chromosome end the copy is cut at mainLength, and the tail of the array stays N.
    if(mainEnd > mainLength) {
      mainEnd = mainLength;
      fillUpWithNs = true;
    }
    // Padding is written only for a partial copy; otherwise all 400 symbols are overwritten by the
    // fill below.
    if(fillUpWithNs) {
      Arrays.fill(symbols, N);
    }
    mainIterator.moveTo(mainStart);
    // Copies mainEnd − mainStart symbols starting at offset; that is all 400 when neither edge is
    // clamped.
    mainIterator.fill(symbols, offset, mainEnd - mainStart);
    return symbols;
  }


  /**
   * @param signature          the left breakpoint signature
   * @param matches            matchlist for the bam-file
   * @param main               main sequence provider
   * @param minConsensusCoverage
   * @param minQScore          accepted q-score for the consensus alignment
   * @param finder             the used signaturefinder for checks on the breakpoints
   * @return a BreakPointInfo or null
   */
  public static BreakPointInfo getLeftUnalignedEnd(Signature signature, MatchListSession matches, BulkByteIterator main, int mainLength, int maxExtend, double minConsensusCoverage, byte minQScore, UnalignedEndFinder finder) {
    // leftEnd=true collects unaligned prefixes (5' tails) of reads that end exactly at the
    // breakpoint.
    return getUnalignedEnd(signature, matches, main, mainLength, maxExtend, minConsensusCoverage, minQScore, finder, true);
  }

  /**
   * Counts each overlapping read as ignored, perfect or non-perfect, and collects one unaligned
   * tail per read whose tail begins at the breakpoint. Returns null when no tail is found.
   */
  private static BreakPointInfo getUnalignedEnd(Signature signature, MatchListSession matches, BulkByteIterator main, int mainLength, int maxExtend, double minConsensusCoverage, byte minQScore, UnalignedEndFinder finder, boolean leftEnd) {
    List<UnalignedEnd> listUnaligned = new ArrayList<UnalignedEnd>();
    int longestUnalignedEnd = 0;
    Region rMain = signature.getRegion();
    // Only point-like signatures are accepted; any region whose first min differs from its last
    // max throws.
    if(rMain.getFirstPos().getMin() != rMain.getLastPos().getMax()) {
      throw new IllegalArgumentException((leftEnd ? "Left" : "Right") + "breakpoint does not have a point-like signature: " + rMain.getFirstPos().getMin() + ", " + rMain.getLastPos().getMax());
    }
    int breakpointPosition = rMain.getFirstPos().getMin();
    int numberOfNonPerfectMappedChilds = 0;
    int numberOfPerfectMappedChilds = 0;
    int numberOfIgnoredMappedChilds = 0;
    // Matches added here are exported only when the debug flag builds the real builder.
    MatchTrackSingleChromosomeBuilder breakpointMatchTrackBuilder = createMatchTrackSingleChromosome(matches.mainSequence);

    // Queries matches overlapping breakpointPosition ± 1, with unaligned ends included, so reads
    // whose aligned part stops at the breakpoint are still found.
    MatchIntersection intersection = MatchListIntersections.mainRange(matches, breakpointPosition - 1, breakpointPosition + 1);
    while(intersection.findMatch(UnalignedEnds.INCLUDE)) {
      ScatteredLocalAlignment match = intersection.currentMatch();
      // Only children whose span, extended by their unaligned bases, covers both neighbours of the
      // breakpoint are examined.
      List<Integer> spanningChildrenIndex = checkSpan(match, breakpointPosition);
      OverlapReadType readType = null;
      for(int childIndex : spanningChildrenIndex) {
        // The pre-check depends only on the match, so either every child of a match is ignored or
        // none is.
        if(!finder.preCheckMatchIsValid(match)) {
          readType = OverlapReadType.IGNORED_MAPPED_READ;
          continue;
        }
        BasicLocalAlignment child = match.getChildLocalAlignment(childIndex);
        // Once a child is non-perfect, a later perfect child of the same match cannot downgrade
        // the match back to perfect.
        if(hasUnalignedEnd(match, child, childIndex) || hasInsertionDeletion(child)) {
          readType = OverlapReadType.NON_PERFECT_MAPPED_READ;
        } else {
          if(readType != OverlapReadType.NON_PERFECT_MAPPED_READ) {
            readType = OverlapReadType.PERFECT_MAPPED_READ;
          }
        }

        // n1 is the tail length, n2 the read index where the tail meets the aligned part, and n3
        // the main position where the mismatch starts; a tail counts only if n3 equals the
        // breakpoint.
        TripleInt positions = leftEnd ? unalignedStartPosition(main, mainLength, match, childIndex, maxExtend) : unalignedEndPosition(main, mainLength, match, childIndex, maxExtend);
        // check if unaligned properties span over breakpoint
        if(positions != null && positions.n3 == breakpointPosition) {
          longestUnalignedEnd = Math.max(longestUnalignedEnd, positions.n1);
          // A left tail is read forward from n2 (n2 = 5, n1 = 20 gives [5, 25)); a right tail is
          // read backward ending at n2 ([n2 − 20, n2)).
          byte[] symbols = leftEnd ? match.getBasicSequence().getSymbols(positions.n2, positions.n2 + positions.n1) : match.getBasicSequence().getSymbols(positions.n2 - positions.n1, positions.n2);
          byte[] allQualityScores = TraceDataTools.getAllQualityScores(match.getBasicSequence());
          byte[] qScores = new byte[symbols.length];
          if(allQualityScores != null) {
            qScores = leftEnd ? Arrays.copyOfRange(allQualityScores, positions.n2, positions.n2 + positions.n1) : Arrays.copyOfRange(allQualityScores, positions.n2 - positions.n1, positions.n2);
          } else {
            // set to Sanger if qscores are missing
            Arrays.fill(qScores, (byte) 64);
          }
          listUnaligned.add(UnalignedEnd.newInstance(symbols, qScores));
          breakpointMatchTrackBuilder.addMatch(match);
          // At most one tail is taken per read, even when several children span the breakpoint.
          break;
        }
      }
      // Each match is counted once; a match with no spanning children leaves readType null and is
      // not counted.
      if(readType == OverlapReadType.IGNORED_MAPPED_READ) {
        numberOfIgnoredMappedChilds++;
      } else if(readType == OverlapReadType.PERFECT_MAPPED_READ) {
        numberOfPerfectMappedChilds++;
      } else if(readType == OverlapReadType.NON_PERFECT_MAPPED_READ) {
        numberOfNonPerfectMappedChilds++;
      }
    }
    // With no tails, null is returned before the match track is built or saved.
    if(listUnaligned.isEmpty()) {
      return null;
    }
    breakpointMatchTrackBuilder.buildAndSave();

    // Left tails all end where the read meets the breakpoint, and right tails all start there;
    // each is passed to the consensus call named for that side, with the coverage and quality
    // thresholds.
    byte[] unalignedSequence = leftEnd ? ConsensusCalculator.alignRight(listUnaligned, minConsensusCoverage, minQScore) : ConsensusCalculator.alignLeft(listUnaligned, minConsensusCoverage, minQScore);

    return new BreakPointInfoImpl(unalignedSequence, numberOfPerfectMappedChilds, numberOfNonPerfectMappedChilds, numberOfIgnoredMappedChilds);
  }

  /**
   * Checks "read" has an unaligned end, which means that it's matchStart is larger than mainStart or its matchEnd is
   * smaller than the mainEnd.
   *
   * @param match the match to check
   * @param child the subset of the match which string to the breakpoint read
   * @return true if the read has an unaligned end
   */
  protected static boolean hasUnalignedEnd(ScatteredLocalAlignment match, BasicLocalAlignment child, int index) {
    // Extend 5' of child local alignment
    int matchStart = match.getChildLocalAlignmentSeparator(index);
    // The separator is where this child's segment starts in the read; read bases between it and
    // the child's match start lie outside the alignment.
    if(child.getMatchStartPosition() - matchStart > 0) {
      return true;
    }
    // Extend 3' of child local alignment
    int matchEnd = (index < match.getChildLocalAlignmentCount() - 1) ? match.getChildLocalAlignmentSeparator(index + 1) : match.getBasicSequence().getLength();
    return matchEnd - child.getMatchEndPosition() > 0;
  }

  /**
   * Determine if a BasicLocalAlignment has an insert/delete compared to the main sequence It does that simply by
   * comparing the main length of the BasicLocalAlignment with the match length. If different, there is an insert or
   * delete
   *
   * @param child the BasicLocalAlignment to test
   * @return true if there is an insert/delete
   */
  protected static boolean hasInsertionDeletion(BasicLocalAlignment child) {
    // Compares read residues with main residues, so 50 read versus 47 main residues means an
    // indel, while a pure mismatch run does not.
    return child.getMatchResidueCount() != child.getMainResidueCount();
  }

  /**
   * checks if there is a child localAlignment of "match" that spans the current position and it return a indexlist of
   * the localAlignments that can be used for further consideration
   *
   * @param position
   * @param match
   * @return index list for the spanningMatches
   */
  protected static List<Integer> checkSpan(ScatteredLocalAlignment match, int position) {
    List<Integer> spanningChildrenIndex = new ArrayList<Integer>();

    for(int i = 0; i < match.getChildLocalAlignmentCount(); i++) {
      // Stretches the child's main span by the read bases of its segment that lie before and after
      // the aligned part. With main start 1000, match start 12 and separator 10, startSpan is 998.
      int startSpan = match.getChildLocalAlignment(i).getMainStartPosition() - (match.getChildLocalAlignment(i).getMatchStartPosition() - match.getChildLocalAlignmentSeparator(i));
      int endSpan = match.getChildLocalAlignment(i).getMainEndPosition() + (match.getChildLocalAlignmentSeparator(i + 1) - match.getChildLocalAlignment(i).getMatchEndPosition());

      // In paired-end matches, inner child boundaries of each mate are widened by one. Excluded
      // are the first child of each mate (index 0 and the right-alignment index) and the last
      // child of each mate.
      if(match instanceof PairedEndSplicedLocalAlignment) {
        PairedEndSplicedLocalAlignment pela = (PairedEndSplicedLocalAlignment) match;
        if(i != 0 && i != pela.getRightAlignmentIndex()) {
          startSpan -= 1;
        }
        if(i != pela.getRightAlignmentIndex() - 1 && i != pela.getChildLocalAlignmentCount() - 1) {
          endSpan += 1;
        }
      } else if(match instanceof SplicedLocalAlignment) {
        // For spliced reads, every inner splice boundary is widened by one symbol, but not the
        // outer ends of the read.
        if(i != 0) {
          startSpan -= 1;
        }
        if(i != match.getChildLocalAlignmentCount() - 1) {
          endSpan += 1;
        }
      }
      // The child must cover both neighbours of the position: for position 1000, startSpan ≤ 999
      // and endSpan ≥ 1001.
      if(startSpan <= position - 1 && endSpan >= position + 1) {
        spanningChildrenIndex.add(i);
      }
    }
    return spanningChildrenIndex;

  }

  /**
   * @param signature          the breakpoint signature
   * @param matches            matchlist for the bam-file
   * @param main               main sequence provider
   * @param minConsensusCoverage
   * @param minQScore          accepted q-score for the consensus alignment
   * @param finder             the used signaturefinder for checks on the breakpoints
   * @return a BreakPointInfo or null
   */
  public static BreakPointInfo getRightUnalignedEnd(Signature signature, MatchListSession matches, BulkByteIterator main, int mainLength, int maxExtend, double minConsensusCoverage, byte minQScore, UnalignedEndFinder finder) {
    // leftEnd=false collects unaligned suffixes (3' tails) of reads whose alignment stops at the
    // breakpoint.
    return getUnalignedEnd(signature, matches, main, mainLength, maxExtend, minConsensusCoverage, minQScore, finder, false);
  }

  /**
   * Joins the main sequence on the aligned side with the unaligned consensus, giving len + 200
   * symbols; this assumes the stored main window holds at least 400 symbols with the breakpoint at
   * 200.
   */
  public static byte[] getSequenceAroundBreakPoint(SignatureUnalignedEnd breakpoint) {
    int len = breakpoint.getUnalignedLength();
    byte[] seq = new byte[len + 200];
    if(breakpoint.isRightBreakPoint()) {
      // A right breakpoint keeps the 200 main symbols before the breakpoint, followed by the
      // unaligned tail.
      System.arraycopy(breakpoint.getMainSequence(), 0, seq, 0, 200);
      if(len > 0) {
        System.arraycopy(breakpoint.getUnaligned(), 0, seq, 200, len);
      }
    } else {
      if(len > 0) {
        System.arraycopy(breakpoint.getUnaligned(), 0, seq, 0, len);
      }
      // A left breakpoint puts the tail first, then the 200 main symbols from the breakpoint
      // onward.
      System.arraycopy(breakpoint.getMainSequence(), 200, seq, len, 200);
    }
    return seq;
  }

  /**
   * Aligns the sequence around the self-mapped breakpoint to its main sequence and extracts a deletion and/or an
   * insertion. The insert/deletion pair must have nearby coordinates inside the main-sequence
   *
   * @param selfmapped
   * @param builder
   * @return false if no alignment was found, true otherwise
   */
  public static boolean mapSelfMappedBreakpoint(SignatureUnalignedEnd selfmapped, VariantBuilder builder) {

    // the sequence around the whole breakpoint if you want
    byte[] seq = getSequenceAroundBreakPoint(selfmapped);

    byte[] main = selfmapped.getMainSequence();

    // The left interval is the differing stretch in the main window and the right one is the
    // differing stretch in seq; null means no alignment was found.
    Pair<DoubleInt, DoubleInt> result = BreakPointConsensusAligner.findMismatchRegions(main, seq, StructuralVariantConstants.DEFAULT_ALIGNMODE);
    if(result == null) {
      LOGGER.debug("Could not align consensus sequence to main");
      LOGGER.debug("cons: {}", AlphabetTools.convertToString(seq, AlphabetTools.getDnaAlphabet()));
      LOGGER.debug("main: {}", AlphabetTools.convertToString(main, AlphabetTools.getDnaAlphabet()));
      LOGGER.debug("{}", selfmapped);
      return false;
    }
    DoubleInt mainPos = result.left();
    DoubleInt selfMappedPos = result.right();

    // Window indices become chromosome positions through the index-200 convention of
    // convertToMainPosition.
    int mainPosStart = convertToMainPosition(selfmapped, mainPos.n1);
    int mainPosEnd = convertToMainPosition(selfmapped, mainPos.n2);

    byte[] ref;
    boolean deletion;
    // A non-empty main interval means reference bases are missing from the read sequence: the
    // variant gets that reference, its region and a repeat search around it.
    if(mainPos.n1 != mainPos.n2) {
      ref = ArrayTools.getSubArray(main, mainPos.n1, mainPos.n2);
      builder.setReferenceSequence(ref);
      Region r = new Region(mainPosStart, mainPosEnd);
      builder.setRegion(r);
      builder.setRepeat(searchForRepeat(selfmapped, r));
      deletion = true;
    } else {
      ref = null;
      // With no reference bases removed, the variant is placed at a zero-length point between
      // bases.
      builder.setRegion(createSimpleBetweenInterval(mainPosStart));
      deletion = false;
    }
    byte[] cons;
    boolean insertion;
    // A non-empty interval in seq holds bases absent from the main sequence; they become the
    // variant sequence.
    if(selfMappedPos.n1 != selfMappedPos.n2) {
      cons = ArrayTools.getSubArray(seq, selfMappedPos.n1, selfMappedPos.n2);
      builder.setVariantSequence(cons);
      insertion = true;
    } else {
      cons = null;
      insertion = false;
    }

    if(deletion && insertion) {
      boolean inversion = false;
      if(cons != null && ref != null) {
        // Matching first or last symbols mean the replacement carries shared flanks, and these are
        // trimmed. Example: cons ACGTT, ref AGGTT gives startOffset 1 and endOffset 3, leaving C
        // for G, with the region shrunk by 1 on the left and 3 on the right.
        if(cons[0] == ref[0] || cons[cons.length - 1] == ref[ref.length - 1]) {
          // more optimal alignment seems possible, lets call that at a region with an insertion and a deletion
          // better to use all indels
          int len = Math.min(cons.length, ref.length);
          int startOffset = 0;
          int endOffsetCons = cons.length - 1;
          int endOffsetRef = ref.length - 1;
          int endOffset = 0;

          // determine how different the start of the sequence is
          for(; startOffset < len; startOffset++) {
            if(cons[startOffset] != ref[startOffset]) {
              break;
            }
          }
          // determine how different the end of the sequence is
          while(endOffsetCons > 0) {
            if(cons[endOffsetCons] == ref[endOffsetRef]) {
              endOffsetCons--;
              endOffsetRef--;
              endOffset++;
            } else {
              break;
            }
          }

          Region r = new Region(mainPosStart + startOffset, mainPosEnd - endOffset);
          builder.setRegion(r);

          byte[] newcons = ArrayTools.getSubArray(cons, startOffset, endOffsetCons + 1);
          byte[] newref = ArrayTools.getSubArray(ref, startOffset, endOffsetRef + 1);
          // An empty trimmed side leaves the untrimmed sequence set above in place.
          if(newcons.length > 0) {
            builder.setVariantSequence(newcons);
          }
          if(newref.length > 0) {
            builder.setReferenceSequence(newref);
          }
        }
        // The inversion test uses the untrimmed cons and ref, which must have equal length and at
        // least 8 symbols. Their reverse complement is compared under the DNA alphabet.
        if(cons.length == ref.length && cons.length >= 8) {
          // check for inversion
          byte[] consRev = cons.clone();
          AlphabetTools.reverseComplement(consRev, DNA);
          inversion = AlphabetTools.couldBeIdentical(consRev, ref, DNA);
        }

      }

      // A replacement becomes an inversion only when the test above passed; a lone deletion or
      // lone insertion gets its own self-mapped type.
      if(inversion) {
        builder.ofType(StructuralVariantFeatureTypes.REPLACEMENT_INVERSION_SELFMAPPED);
      } else {
        builder.ofType(StructuralVariantFeatureTypes.REPLACEMENT_SELFMAPPED);
      }
    } else if(deletion) {
      builder.ofType(StructuralVariantFeatureTypes.DELETION_SELF_MAPPED);
    } else {
      builder.ofType(StructuralVariantFeatureTypes.INSERTION_SELF_MAPPED);
    }
    return true;
  }

  public static boolean mapCloseBreakpoint(SignatureUnalignedEnd first, SignatureUnalignedEnd second, VariantBuilder builder) {
    // Needs one left and one right breakpoint; two of the same kind throw.
    if(first.isLeftBreakPoint() == second.isLeftBreakPoint()) {
      throw new IllegalArgumentException("Can't map two breakpoints of the same type");
    }
    if(first.isLeftBreakPoint()) {
      // swap pairs to have right breakpoint, then left breakpoint
      return mapCloseBreakpoint(second, first, builder);
    }
    byte[] seqRightBreakPoint = getSequenceAroundBreakPoint(first);
    byte[] seqLeftBreakPoint = getSequenceAroundBreakPoint(second);
    BreakPointOverlappingBreakPointAligner aligner = new BreakPointOverlappingBreakPointAligner(1, -2, -3, 2, 4);
    // Joins the sequences from both breakpoints into one consensus; null means they could not be
    // joined.
    byte[] consensus = aligner.align(seqRightBreakPoint, seqLeftBreakPoint);
    if(consensus == null) {
      return false;
    }

    // The combined window starts at the breakpoint with the smaller position, so it is null when
    // the two breakpoints are too far apart to share a window.
    byte[] main = getMainSequence(first, second);
    if(main == null) {
      LOGGER.debug("Could create main sequences from two breakpoints: {}", first);
      return false;
    }

    Pair<DoubleInt, DoubleInt> result = BreakPointConsensusAligner.findMismatchRegions(main, consensus, StructuralVariantConstants.DEFAULT_ALIGNMODE);
    if(result == null) {
      return false;
    }
    DoubleInt mainPos = result.left();
    DoubleInt consPos = result.right();

    int mainPosStart;
    int mainPosEnd;
    // Window indices count from the leftmost breakpoint's window, so that breakpoint's index-200
    // offset turns them into chromosome positions.
    if(first.getRegion().getFirstPos().getMin() < second.getRegion().getFirstPos().getMin()) {
      mainPosStart = convertToMainPosition(first, mainPos.n1);
      mainPosEnd = convertToMainPosition(first, mainPos.n2);
    } else {
      mainPosStart = convertToMainPosition(second, mainPos.n1);
      mainPosEnd = convertToMainPosition(second, mainPos.n2);
    }

    byte[] ref;
    boolean deletion;
    if(mainPos.n1 != mainPos.n2) {

      //FIXME why does this happen?
      if(mainPos.n2 == -1) {
        LOGGER.debug("main:" + AlphabetTools.convertToString(main, AlphabetTools.getDnaAlphabet()));
        LOGGER.debug("cons:" + AlphabetTools.convertToString(consensus, AlphabetTools.getDnaAlphabet()));
      }

      ref = ArrayTools.getSubArray(main, mainPos.n1, mainPos.n2);
      builder.setReferenceSequence(ref);
      Region r = new Region(mainPosStart, mainPosEnd);
      builder.setRegion(r);
      // The repeat is searched in the first (right) breakpoint's window; searchForRepeat returns
      // null if the region reaches past that window.
      builder.setRepeat(searchForRepeat(first, r));
      deletion = true;
    } else {
      ref = null;

      builder.setRegion(createSimpleBetweenInterval(mainPosStart));
      deletion = false;
    }
    byte[] cons;
    boolean insertion;
    if(consPos.n1 != consPos.n2) {
      cons = ArrayTools.getSubArray(consensus, consPos.n1, consPos.n2);
      builder.setVariantSequence(cons);
      insertion = true;
    } else {
      cons = null;
      insertion = false;
    }

    if(deletion && insertion) {
      boolean inversion = false;
      if(cons != null && ref != null) {
        // Unlike the self-mapped case, shared flanks are not trimmed here; they are only logged.
        if(cons[0] == ref[0] || cons[cons.length - 1] == ref[ref.length - 1]) {
          // more optimal alignment seems possible, lets call that at a region with an insertion and a deletion
          // fixme switch to using all indels if available and just shorten the variant by N bases??
          LOGGER.debug("we did not find best alignment for: {} and {}", first, second);
        }
        // The same inversion test as for self-mapped breakpoints: equal lengths, at least 8
        // symbols, reverse complement compared with the reference.
        if(cons.length == ref.length && cons.length >= 8) {
          // check for inversion
          byte[] consRev = cons.clone();
          AlphabetTools.reverseComplement(consRev, DNA);
          inversion = AlphabetTools.couldBeIdentical(consRev, ref, DNA);
        }

      }

      // The type depends on which of deletion and insertion were found, using the
      // paired-breakpoint variants.
      if(inversion) {
        builder.ofType(StructuralVariantFeatureTypes.REPLACEMENT_INVERSION);
      } else {
        builder.ofType(StructuralVariantFeatureTypes.REPLACEMENT_BREAKPOINTS);
      }
    } else if(deletion) {
      builder.ofType(StructuralVariantFeatureTypes.DELETION_PAIRED_BREAKPOINTS);
    } else {
      builder.ofType(StructuralVariantFeatureTypes.INSERTION_PAIRED_BREAKPOINTS);
    }
    return true;
  }

  /**
   * Cuts the chromosome range pos out of the breakpoint's window. With the breakpoint at 5000 and
   * pos (4950, 5020), it returns window indices [150, 220); it gives null if either end lies more
   * than 200 away.
   */
  public static byte[] getMainSequence(SignatureUnalignedEnd breakpoint, DoubleInt pos) {
    int matchStart = pos.n1 - breakpoint.getRegion().getFirstPos().getMin();
    int matchEnd = pos.n2 - breakpoint.getRegion().getLastPos().getMax();
    if(Math.abs(matchStart) > 200 || Math.abs(matchEnd) > 200) {
      return null;
    }
    return ArrayTools.getSubArray(breakpoint.getMainSequence(), matchStart + 200, matchEnd + 200);
  }

  public static byte[] getMainSequence(SignatureUnalignedEnd breakpoint, Region r) {
    // Uses the region's outer bounds as the range to cut.
    DoubleInt pos = new DoubleInt(r.getFirstPos().getMin(), r.getLastPos().getMax());
    return getMainSequence(breakpoint, pos);
  }

  /**
   * Builds one window covering both breakpoints: the left breakpoint's window followed by the
   * symbols of the right breakpoint's window that extend beyond it.
   */
  public static byte[] getMainSequence(SignatureUnalignedEnd first, SignatureUnalignedEnd second) {
    int firstStart = first.getRegion().getFirstPos().getMin();
    int secondStart = second.getRegion().getFirstPos().getMin();
    if(firstStart > secondStart) {
      return getMainSequence(second, first);
    }
    if(firstStart == secondStart) {// much faster than doing the array copy
      return first.getMainSequence();
    }

    // For starts 1000 and 1030 with 400-long windows, the first covers 800–1199 and the second
    // 830–1229, so its last 30 symbols are appended, giving 430.
    int additinalBases = secondStart - firstStart;
    byte[] firstmain = first.getMainSequence();
    byte[] secondmain = second.getMainSequence();
    int len = first.getMainSequence().length;
    // If the distance exceeds the window length, the windows leave a gap and no continuous
    // sequence exists.
    if(additinalBases > len) {
      return null;
    }
    byte[] result = new byte[len + additinalBases];
    System.arraycopy(firstmain, 0, result, 0, len);
    System.arraycopy(secondmain, len - additinalBases, result, len, additinalBases);
    return result;
  }

  /**
   * Returns the reference between the two breakpoint positions, built from the half of each window
   * that faces the other breakpoint.
   */
  public static byte[] getMainSequenceBetween(SignatureUnalignedEnd first, SignatureUnalignedEnd second) {
    int firstStart = first.getRegion().getFirstPos().getMin();
    int secondStart = second.getRegion().getFirstPos().getMin();
    if(firstStart > secondStart) {
      return getMainSequenceBetween(second, first);
    }

    if(firstStart == secondStart) {
      return new byte[0];
    }

    int lenDeletion = secondStart - firstStart;

    // The first window from its breakpoint onward and the second window up to its breakpoint,
    // normally 200 symbols each.
    byte[] firstMain = ArrayTools.getSubArray(first.getMainSequence(), 200, first.getMainSequence().length);
    byte[] secondMain = ArrayTools.getSubArray(second.getMainSequence(), 0, 200);

    // With halves of 200 and a distance of 1000, the halves cannot meet, so they are joined with
    // the 5-symbol N spacer into a 405-symbol sequence.
    if(firstMain.length + secondMain.length < lenDeletion) {
      // it looks like the deletion could not be spanned by the main sequence from the two breakpoints
      byte[] result = new byte[firstMain.length + secondMain.length + SPACER.length];
      int destpos = 0;
      System.arraycopy(firstMain, 0, result, destpos, firstMain.length);
      destpos += firstMain.length;
      System.arraycopy(SPACER, 0, result, destpos, SPACER.length);
      destpos += SPACER.length;
      System.arraycopy(secondMain, 0, result, destpos, secondMain.length);
      return result;
    }

    // A short distance, for example 50, fits in the first half, so its first 50 symbols are
    // returned.
    if(lenDeletion < firstMain.length) {
      // new sequence is simply the leftmost part of the left main sequence
      return ArrayTools.getSubArray(firstMain, 0, lenDeletion);
    }

    // Otherwise the first half is followed by the tail of the second half: a distance of 300 takes
    // all 200 first symbols plus the last 100 of the second.
    byte[] result = new byte[lenDeletion];
    System.arraycopy(firstMain, 0, result, 0, firstMain.length);
    int lenLB = lenDeletion - firstMain.length;
    System.arraycopy(secondMain, secondMain.length - lenLB, result, firstMain.length, lenLB);
    return result;
  }

  /**
   * Returns (breakpoint index, reverse-complemented) pairs that tie for the best alignment score
   * against the query's unaligned sequence; queries with fewer than 15 unaligned symbols get an
   * empty list.
   */
  public static List<Pair<Integer, Boolean>> getBestHits(BreakPointMapper mapper, List<SignatureUnalignedEnd> breakpoints, int index) {
    List<Pair<Integer, Boolean>> bestHitsBreakpoints = CreateList.of();
    SignatureUnalignedEnd query = breakpoints.get(index);
    if(query.getUnalignedLength() >= 15) {
      int[] besthits = mapper.getBestHits(query);
      BreakPointAligner aligner = new BreakPointAligner(query.getUnaligned(), 0.7);
      // This loop only writes debug logs for every breakpoint, the query included; the returned
      // list comes from the mapper's hits below.
      for(int i = 0; i < breakpoints.size(); i++) {
        SignatureUnalignedEnd hitBreakpoint = breakpoints.get(i);
        byte[] symbols = hitBreakpoint.getMappedMainSequence();
        int score = aligner.getScore(symbols);
        if(score > 0) {
          LOGGER.debug("Found hit for breakpoint : " + index + " and " + i);
        } else {
          AlphabetTools.reverseComplement(symbols, AlphabetTools.getDnaAlphabet());
          score = aligner.getScore(symbols);
          if(score > 0) {
            LOGGER.debug("Found hit for breakpoint (REVERSED): " + index + " and " + i);
          } else {
            LOGGER.debug("Found no hit for breakpoint: " + index + " and " + i);
          }
        }
      }

      if(besthits.length > 0) {
        int maxScore = 0;
        for(int i : besthits) {
          // The mapper's hit values encode a breakpoint index and whether its mapped main sequence
          // must be reverse-complemented before scoring.
          Pair<Integer, Boolean> hit = BreakPointMapper.convertIndex(i);
          SignatureUnalignedEnd hitBreakpoint = breakpoints.get(hit.left());
          byte[] symbols = hitBreakpoint.getMappedMainSequence();
          if(hit.right()) {
            AlphabetTools.reverseComplement(symbols, AlphabetTools.getDnaAlphabet());
          }
          int score = aligner.getScore(symbols);
          // All hits sharing the top score are kept. Because maxScore starts at 0, hits scoring 0
          // stay until a positive score appears, and negative scores are never kept.
          if(score > maxScore) {
            bestHitsBreakpoints.clear();
            maxScore = score;
          }
          if(maxScore == score) {
            bestHitsBreakpoints.add(hit);
          }
        }
      }
    }
    return bestHitsBreakpoints;
  }

  public static RepeatFinder.Repeat searchForRepeat(SignatureUnalignedEnd breakpoint, Region r) {
    // Uses the region start as the variant position and the bounding interval's maximum length as
    // the expected size.
    return searchForRepeat(breakpoint, r.getFirstPos().getMin(), r.getBoundingInterval().getMaxLength());
  }

  public static RepeatFinder.Repeat searchForRepeat(SignatureUnalignedEnd breakpoint, int mainStartVariant, int expectedSize) {
    // Searches from 1.5 sizes before to 2.5 sizes after the variant start; size 10 at position
    // 5000 gives 4985 to 5025.
    int start = mainStartVariant - (int) (expectedSize * 1.5);
    int end = mainStartVariant + (int) (expectedSize * 2.5);
    byte[] main = getMainSequence(breakpoint, new DoubleInt(start, end));
    // The search window must fall within 200 of the breakpoint on both sides, otherwise no repeat
    // is reported.
    if(main == null) {
      return null;
    }
    RepeatFinder.Repeat result = RepeatFinder.findRepeat(main, 2 * expectedSize);
    // Repeats shorter than the variant are rejected.
    if(result == null || result.repeatSize() < expectedSize) {
      return null;
    }
    // The repeat's window-relative start and end are shifted back to chromosome positions, and the
    // repeat must cover the variant start.
    if(start + result.startPos() > mainStartVariant || start + result.endPos() < mainStartVariant) {
      // insertion/deletion is not really in repeat
      return null;
    }
    return result;
  }

  /**
   * A zero-length interval between bases, used where no reference bases are removed.
   */
  private static Region createSimpleBetweenInterval(int mainPos) {
    BetweenInterval interval = new BetweenInterval(mainPos, mainPos);
    return new Region(interval);
  }

  /**
   * For non-breakpoint folders. Guesses is there is an unaligned 5' end to the readgroup And how long it is.
   *
   * @param main
   * @param mainlength
   * @param match
   * @param childIndex
   * @return a TripleInt, or null if there is no unaligned 5 prime end. n1 is the length of the unaligned fragment (if
   * any) n2 is the trim value (if any) n3 is the position of the first non-matching bp in consensus (without spaces
   * due to indels)
   */
  public static TripleInt unalignedStartPosition(BulkByteIterator main, int mainlength, ScatteredLocalAlignment match, int childIndex, int maxExtend) {

    // Walks from the unaligned prefix forward. Each mismatch or non-residue pair resets the run
    // count and records the position, so the tail ends at the last difference before maxExtend
    // matches in a row.
    LocalCursor cursor = BasicLocalAlignmentTools.createLocalCursor(main, mainlength, match, childIndex, UnalignedEnds.INCLUDE);

    int matchStart = cursor.matchStart();
    int niceAligned = 0;
    int matchPos = Integer.MIN_VALUE;
    int mainPos = cursor.mainPosition();
    boolean hasUnalignedEnd = cursor.alignType() == BasicLocalAlignmentCursor.AlignType.UNALIGNED_PREFIX;
    // Reads that begin aligned have no 5' tail.
    if(!hasUnalignedEnd) {
      return null;
    }
    boolean hasTrim = cursor.matchTrimmed();
    // Starts the trim counter just before the first read position, so each trimmed symbol seen
    // below moves it one step forward.
    int trimEnd = cursor.matchPosition() - 1;
    do {
      // With maxExtend 3, if prefix 0–9 is followed by matches at 10 and 11, a mismatch at 12 and
      // matches at 13–15, the walk stops after 15 and the recorded position is 12.
      if((cursor.alignType() == BasicLocalAlignmentCursor.AlignType.RES_RES) && cursor.matchSymbol() == cursor.mainSymbol()) {
        niceAligned++;
      } else {
        niceAligned = 0;
        matchPos = cursor.matchPosition();
        mainPos = cursor.mainPosition();
      }

      if(hasTrim && cursor.matchTrimmed()) {
        trimEnd++;
      }
    } while((cursor.alignType() == BasicLocalAlignmentCursor.AlignType.UNALIGNED_PREFIX || niceAligned < maxExtend) && cursor.next() && (cursor.alignType() != BasicLocalAlignmentCursor.AlignType.UNALIGNED_SUFFIX));

    // The first step is always in the prefix, so matchPos is always set before use; negative
    // cursor positions are converted with the bitwise complement first.
    int unalignedLen = matchPos < 0 ? ~(matchPos + 1) - matchStart : matchPos - matchStart;
    int mainPosUnaligned = mainPos < 0 ? ~(mainPos + 1) : mainPos;
    // Trimmed symbols are not part of the tail; if nothing untrimmed remains, there is no usable
    // tail.
    if(hasTrim) {
      unalignedLen -= trimEnd;
      if(unalignedLen < 1) {
        return null;
      }
    }
    return new TripleInt(unalignedLen + 1, trimEnd + 1, mainPosUnaligned + 1); //note: all positions are 0 based (like subtring, not like position of -1, 0)
  }

  /**
   * For non breakpoint folders. Measures how much unaligned is at the end (3' part) Is used to check for the length and
   * not much of the actual implementation.
   *
   * @param main
   * @param mainlength
   * @param match
   * @param childIndex
   * @return
   */
  public static TripleInt unalignedEndPosition(BulkByteIterator main, int mainlength, ScatteredLocalAlignment match, int childIndex, int maxExtend) {
    // Mirrors unalignedStartPosition but walks backward from the read's last symbol; it returns
    // the tail length, the end index of the untrimmed tail and the main position of the first
    // differing base.
    LocalCursor cursor = BasicLocalAlignmentTools.createLocalCursor(main, mainlength, match, childIndex, UnalignedEnds.INCLUDE);

    int matchEnd = cursor.matchEnd();
    // An empty match range has no tail.
    if(cursor.matchStart() == matchEnd) {
      return null;
    }
    cursor.moveToMatch(matchEnd - 1);

    int niceAligned = 0;
    // The walk always starts inside the suffix, so matchPos and mainPos are replaced on the first
    // step.
    int matchPos = Integer.MAX_VALUE;
    int mainPos = cursor.mainPosition();
    boolean hasUnalignedEnd = cursor.alignType() == BasicLocalAlignmentCursor.AlignType.UNALIGNED_SUFFIX;
    if(!hasUnalignedEnd) {
      return null;
    }
    boolean hasTrim = cursor.matchTrimmed();
    // Starts at the match end; each trimmed symbol seen while walking back moves it one step left.
    int trimStart = cursor.matchEnd();

    do {
      if((cursor.alignType() == BasicLocalAlignmentCursor.AlignType.RES_RES) && cursor.matchSymbol() == cursor.mainSymbol()) {
        niceAligned++;
      } else {
        niceAligned = 0;
        matchPos = cursor.matchPosition();
        mainPos = cursor.mainPosition();
      }
      if(hasTrim && cursor.matchTrimmed()) {
        trimStart--;
      }
    } while((cursor.alignType() == BasicLocalAlignmentCursor.AlignType.UNALIGNED_SUFFIX || niceAligned < maxExtend) && (cursor.prev() && cursor.alignType() != BasicLocalAlignmentCursor.AlignType.UNALIGNED_PREFIX));

    // The tail runs from the last recorded difference to matchEnd: matchEnd 100 and difference at
    // 88 give 12.
    int unalignedLen = matchPos < 0 ? matchEnd - ~matchPos : matchEnd - matchPos;
    int mainPosUnaligned = mainPos < 0 ? ~mainPos : mainPos;
    if(hasTrim) {
      // Trimmed symbols at the read's end are removed from the tail length; if nothing is left,
      // the read is skipped.
      int trimLen = matchEnd - trimStart;
      unalignedLen -= trimLen;
      if(unalignedLen < 1) {
        return null;
      }
    }

    // Unlike the prefix case, no +1 is added: n2 is an exclusive end index, and getUnalignedEnd
    // reads [n2 − n1, n2).
    return new TripleInt(unalignedLen, trimStart, mainPosUnaligned);
  }

  /**
   * Chooses the builder with the debug flag; with the flag off, matches are discarded at no cost.
   */
  protected static MatchTrackSingleChromosomeBuilder createMatchTrackSingleChromosome(SymbolSource chromosomeReferenceSequence) {
    if(DEBUG_CREATE_BREAKPOINT_MATCHTRACKS) {
      return new MatchTrackSingleChromosomeBuilderImpl(chromosomeReferenceSequence);
    } else {
      return new MatchTrackSingleChromosomeBuilderDummy();
    }
  }

  /**
   * Builder to construct MatchTrack with only one chromosome/referenceSequence
   */
  public interface MatchTrackSingleChromosomeBuilder {

    /**
     * Add match
     *
     * @param match
     * @return itself for fluent style building
     */
    public MatchTrackSingleChromosomeBuilder addMatch(ScatteredLocalAlignment match);

    /**
     * save the matchTrack to a temporary directory on the disc, for debugging purpose
     */
    public void buildAndSave();

    public MatchTrack build();

  }

  /**
   * Discards every match; build returns null and buildAndSave does nothing, so getUnalignedEnd can
   * call buildAndSave unconditionally.
   */
  private static class MatchTrackSingleChromosomeBuilderDummy implements MatchTrackSingleChromosomeBuilder {

    @Override
    public MatchTrackSingleChromosomeBuilder addMatch(ScatteredLocalAlignment match) {
      return this;
    }

    @Override
    public void buildAndSave() {
    }

    @Override
    public MatchTrack build() {
      return null;
    }

  }

  /**
   * Collects matches on a one-chromosome genome sized to the reference, then exports the finished
   * track for inspection.
   */
  private static class MatchTrackSingleChromosomeBuilderImpl implements MatchTrackSingleChromosomeBuilder {

    /**
     * One temp directory is created for the whole class on first use; an IOException here becomes
     * an IllegalStateException during class initialisation.
     */
    private static File tempDir = newTempDir();
    private final SymbolSource chromosomeReferenceSequence;
    private MatchTrackBuilder trackBuilder;
    private MatchTrackletBuilder trackletBuilder;

    private MatchTrackSingleChromosomeBuilderImpl(SymbolSource chromosomeReferenceSequence) {
      this.chromosomeReferenceSequence = chromosomeReferenceSequence;
      // The single chromosome gets the reference length, so match positions map one to one onto
      // it.
      Genome genome = new Genome("genome", CreateSet.of(new Chromosome("chromosome", chromosomeReferenceSequence.getLength())));
      // A random UUID gives each track a distinct name.
      this.trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder("structuralVariationCandidates " + UUID.randomUUID(), genome);
      this.trackletBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackletBuilder(genome.chromosome(0));
    }

    private static File newTempDir() {
      try {
        return Files.createTempDirectory("structural variation breakpoint reads").toFile();
      } catch(IOException e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public MatchTrackSingleChromosomeBuilder addMatch(ScatteredLocalAlignment match) {
      // Each match is added to the single tracklet as a clone.
      trackletBuilder.addCloneOf(match, null);
      return this;
    }

    @Override
    public MatchTrack build() {
      try {
        // The tracklet must be finished against the reference before the track itself is finished.
        trackBuilder.add(trackletBuilder.finish(chromosomeReferenceSequence, NullActivity.INSTANCE));
      } catch(InterruptedException e) {
        // Ignore. Not used
      }
      return trackBuilder.finish();
    }

    @Override
    public void buildAndSave() {
      // Export failures are logged, not thrown, so breakpoint detection continues.
      MatchTrack matchTrack = build();
      try {
        ContainerUtils.export(matchTrack, tempDir);
        LOGGER.debug("Created matchtrack file for breakpoint to: {}", tempDir.getAbsolutePath());
      } catch(PersistenceException e) {
        LOGGER.error("Problem building match track", e);
      }
    }
  }

  /**
   * Classification of one overlapping read in getUnalignedEnd: pre-check failed, aligned without
   * tails or indels, or carrying a tail or an indel.
   */
  public enum OverlapReadType {
    IGNORED_MAPPED_READ,
    PERFECT_MAPPED_READ,
    NON_PERFECT_MAPPED_READ
  }

}
