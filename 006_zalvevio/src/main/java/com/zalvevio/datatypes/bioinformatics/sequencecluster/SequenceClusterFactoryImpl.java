/*
 * Builds sequence clusters, match lists and local alignments, and converts a compact text layout
 * of an alignment into those objects and back. The layout has a main line and one string per read.
 * In the main line '-' marks a gap column and a trailing '~' marks a circular main sequence. In a
 * read string, lowercase letters are unaligned read ends, uppercase letters and '-' are aligned
 * columns, and suffix characters carry orientation, pair, multi-match and read-group markers.
 * createSequenceCluster and createMatchList strip the markers with extractReadGroupIds and
 * extractMultiMatch, then cut each read into children through the static createLocalAlignment and
 * createBasicLocalAlignment; getCreationStrings renders a MatchList back through getMatchLine and
 * insertChild.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.clc.datatypes.bioinformatics.alignment.JumboPackedData;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.MutableScatteredLocalAlignment;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigStatistics;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.table.MultiContigTableRecord;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotationBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.AssemblySequenceClusterIoListStatisticsValue;
import com.zalvevio.data.bioinformatics.sequencecluster.BasicLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.DefaultSequenceClusterStatisticsValue;
import com.zalvevio.data.bioinformatics.sequencecluster.DefaultSequenceClusterStatisticsValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.JumboPackedDataValue;
import com.zalvevio.data.bioinformatics.sequencecluster.LazySequenceClusterGlobalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.LazySequenceClusterValue;
import com.zalvevio.data.bioinformatics.sequencecluster.LeanGlobalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListGlobalAlignmentPackedValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListGlobalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MatchListValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableRecordValue;
import com.zalvevio.data.bioinformatics.sequencecluster.MultiContigTableValue;
import com.zalvevio.data.bioinformatics.sequencecluster.NullGlobalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndLocalAlignmentValue3;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedPairedEndSplicedLocalAlignmentImplValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PackedSplicedLocalAlignmentImplValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue3;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue4;
import com.zalvevio.data.bioinformatics.sequencecluster.PairedEndAnnotationImplValue5;
import com.zalvevio.data.bioinformatics.sequencecluster.ScatteredLocalAlignmentImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.ScatteredLocalAlignmentImplValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.SequenceClusterValue;
import com.zalvevio.data.bioinformatics.sequencecluster.SequenceReferenceValue;
import com.zalvevio.data.bioinformatics.sequencecluster.table.ClusterDigestValue;
import com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigStatisticsValue;
import com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue2;
import com.zalvevio.data.bioinformatics.sequencecluster.table.SequenceClusterListImplValue;
import com.zalvevio.data.bioinformatics.sequencecluster.table.SequenceClusterListStatisticsImplValue;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.datatypes.bioinformatics.sequence.SequenceFactoryImpl;
import com.zalvevio.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance fields; the only shared state is the static sequence factory and the compiled
 * patterns below, so every call builds fresh objects.
 */
public final class SequenceClusterFactoryImpl implements SequenceClusterFactory {

  /**
   * Ends a main line to mark it circular, and inside a read string separates a row from its
   * wrapped continuation; getCreationStrings writes it and the parsers read it back.
   */
  public static final char WRAP_CHAR = '~';
  /**
   * Orientation suffix characters after a read; the parser hands them out one per child in order,
   * with '<' meaning reversed and '>' forward.
   */
  public static final char FORWARD_CHAR = '>';
  public static final char REVERSE_CHAR = '<';
  /**
   * The same character appears literally as the final '#' in BROKEN_READ_ORIENTATION_PATTERN; a
   * read ending in it gets the broken-pair annotation on its sequences.
   */
  public static final char BROKEN_PAIR_CHAR = '#';
  /**
   * A read ending in this character is parsed with its pair flagged as swapped; getCreationStrings
   * never writes it.
   */
  private static final char SWAP_CHAR = '=';
  private static final SequenceFactory SEQUENCE_FACTORY = new SequenceFactoryImpl();
  /**
   * Splits a read at its first '?': group 1 cannot contain '?', so it is everything before the
   * first one and group 2 is the rest.
   */
  private static final Pattern MULTI_MATCH_PATTERN = Pattern.compile("^([^?]*)\\?(.*)$");
  /**
   * Group 2 is the trailing run of digits, read as the read group index; group 1 must hold no
   * digit at all, so a read with digits anywhere else does not match and keeps index 0.
   */
  private static final Pattern READ_GROUP_PATTERN = Pattern.compile("^([^0-9]*)([0-9]+)$");
  /**
   * First run of uppercase letters or '-' in a child, which is its aligned part; the lowercase
   * text around it is the unaligned read ends.
   */
  private static final Pattern ALIGNED_PATTERN = Pattern.compile("[A-Z\\-]+");
  /**
   * One child: an optional lowercase prefix, an aligned run that may contain '~' where the row
   * wraps, and an optional lowercase suffix. Spaces are in none of these classes, so spaces split
   * one child from the next.
   */
  private static final Pattern MATCH_CHILD_PATTERN = Pattern.compile("[a-z~]*[A-Z\\-~]+[a-z~]*");
  /**
   * A read ending in '#', with optional orientation characters before it; group 1 may contain no
   * '<' or '>'.
   */
  private static final Pattern BROKEN_READ_ORIENTATION_PATTERN = Pattern.compile("^([^<>]*)([<>]*)#$");
  /**
   * A read ending in at least one orientation character; tried only after the broken form has
   * failed.
   */
  private static final Pattern READ_ORIENTATION_PATTERN = Pattern.compile("^([^<>]*)([<>]+)$");

  /**
   * Each builder made without an indexer argument gets its own new ReadGroupIndexerImpl.
   */
  public SequenceClusterBuilder createBuilder(int mainSequenceLength, boolean isCircular) {
    return new LazySequenceClusterBuilder(mainSequenceLength, isCircular, new ReadGroupIndexerImpl());
  }

  public SequenceClusterBuilder createBuilder(int mainSequenceLength, boolean isCircular,
      ReadGroupIndexer indexer) {
    return new LazySequenceClusterBuilder(mainSequenceLength, isCircular, indexer);
  }

  public SequenceClusterBuilder createBuilder(Sequence mainSequence) {
    return new LazySequenceClusterBuilder(mainSequence, new ReadGroupIndexerImpl());
  }

  public SequenceClusterListBuilder createListBuilder() {
    return new SequenceClusterListBuilderImpl();
  }

  public SequenceClusterList createDeNovoListWith(ClcObject... clusters) {
    return build(true, clusters);
  }

  public SequenceClusterList createReadMappingListWith(ClcObject... clusters) {
    return build(false, clusters);
  }

  /**
   * Each object is either added as a ready cluster or cast to Sequence and added as a single
   * sequence marked de novo or read mapping; any other type fails the cast with
   * ClassCastException.
   */
  private SequenceClusterList build(boolean isDeNovo, ClcObject... clusters) {
    SequenceClusterListBuilder builder = createListBuilder();
    for (ClcObject o : clusters){
      if(o instanceof AssemblySequenceCluster){
        builder.add((AssemblySequenceCluster)o);
      }
      else{
        builder.add((Sequence)o, isDeNovo);
      }
    }
    return builder.finish();
  }

  public MatchConsumer createDisposingMatchConsumer() {
    return new DisposingMatchConsumer();
  }

  public SequenceClusterBuildManager createBuildManager() {
    return new LazySequenceClusterBuildManager();
  }

  public AssemblySequenceCluster createSequenceCluster() {
    return new LazySequenceCluster();
  }

  /**
   * Parses the text layout into a cluster whose consensus is the main line with its gap columns
   * removed. Example: main "AC-GT" gives consensus "ACGT" and column residue flags {T,T,F,T,T}.
   */
  public AssemblySequenceCluster createSequenceCluster(String mainSeq, String[] matches) {
    // The extractors below rewrite entries of this array in place, so working on a copy leaves the
    // caller's strings unchanged.
    matches = matches.clone();
    boolean isCircular;
    String trimmedMainSeq;
    StartAndEndSpaceCount startAndEndSpaceCount;

    int rawMainLength = mainSeq.length();
    // A trailing '~' makes the main sequence circular; only that one character is dropped, and no
    // padding spaces are counted in this case.
    if (0 < rawMainLength && WRAP_CHAR == mainSeq.charAt(rawMainLength - 1)) {
      isCircular = true;
      trimmedMainSeq = mainSeq.substring(0, rawMainLength - 1);
      startAndEndSpaceCount = StartAndEndSpaceCount.NO_SPACES;
    }
    else {
      isCircular = false;
      trimmedMainSeq = mainSeq.trim();
      // Linear layouts may pad the main line with spaces so that reads can hang over its ends; the
      // counts later shift read columns back onto main columns.
      startAndEndSpaceCount = StartAndEndSpaceCount.createStartAndEndSpaceCount(mainSeq);
    }

    int mainLength = trimmedMainSeq.length();
    StringBuilder mainSeqSymbols = new StringBuilder(mainLength);
    // One flag per alignment column, true where the main line has a residue; every read column is
    // mapped through this array.
    boolean[] allMainSeqResidues = new boolean[mainLength];
    for (int i = 0; i < mainLength; i++) {
      if (trimmedMainSeq.charAt(i) != '-') {
        mainSeqSymbols.append(trimmedMainSeq.charAt(i));
        allMainSeqResidues[i] = true;
      }
    }

    // The consensus holds only main residues, so main positions built later count residues, not
    // columns.
    Sequence main = SEQUENCE_FACTORY.createSequence("Consensus", mainSeqSymbols.toString(), AlphabetTools.DNATYPE);
    if(isCircular){
      main.startNoUndoBlock();
      main.setLinear(false);
      main.endNoUndoBlock();
    }
    SequenceClusterBuilder clusterBuilder = createBuilder(main);
    // Read group digits are stripped before the '?' marker is looked for, so the digits must come
    // last. Example: "acGT<?2" becomes "acGT<?" with group 2, then "acGT<" flagged as multi-match.
    Map<Integer, ReadGroup> readsReadGroups = extractReadGroupIds(matches);
    boolean[] multiMatches = extractMultiMatch(matches);
    ReadGroupIndexer indexer = clusterBuilder.getReadGroupIndexer();
    for (int i = 0; i < matches.length; i++) {
      // Each read becomes one alignment; a read with '?' gets multi-match count 2, otherwise 1,
      // and its read group index comes from the builder's indexer.
      ScatteredLocalAlignment la = createLocalAlignment(allMainSeqResidues, matches[i], startAndEndSpaceCount, indexer.indexOf(readsReadGroups.get(i)), multiMatches[i] ? 2 : 1);
      clusterBuilder.addCloneOf(la, readsReadGroups.get(i));
      if (la.hasSequence()) {
        la.getSequence().increaseUsage(); // Increase usage count and immediately decrease
        la.getSequence().decreaseUsage();
      }
    }

    return clusterBuilder.createUnsortedCluster("");
  }

  /**
   * Same parsing as createSequenceCluster, except that only the number of main residues is needed,
   * because the builder takes a length instead of a main sequence.
   */
  public MatchList createMatchList(String mainSeq, String[] matches) {
    matches = matches.clone();
    boolean isCircular;
    String trimmedMainSeq;
    StartAndEndSpaceCount startAndEndSpaceCount;

    int rawMainLength = mainSeq.length();
    if (0 < rawMainLength && WRAP_CHAR == mainSeq.charAt(rawMainLength - 1)) {
      isCircular = true;
      trimmedMainSeq = mainSeq.substring(0, rawMainLength - 1);
      startAndEndSpaceCount = StartAndEndSpaceCount.NO_SPACES;
    }
    else {
      isCircular = false;
      trimmedMainSeq = mainSeq.trim();
      startAndEndSpaceCount = StartAndEndSpaceCount.createStartAndEndSpaceCount(mainSeq);
    }
    int mainLength = trimmedMainSeq.length();
    boolean[] allMainSeqResidues = new boolean[mainLength];
    // Counts main residues, which becomes the match list's main length; gap columns are not
    // counted.
    int mainSeqLength = 0;
    for (int i = 0; i < trimmedMainSeq.length(); i++) {
      if (trimmedMainSeq.charAt(i) != '-') {
        allMainSeqResidues[i] = true;
        ++mainSeqLength;
      }
    }

    MatchListBuilder builder = createMatchListBuilder(mainSeqLength, isCircular);
    Map<Integer, ReadGroup> refsReadGroups = extractReadGroupIds(matches);
    boolean[] multiMatches = extractMultiMatch(matches);
    ReadGroupIndexer indexer = builder.getReadGroupIndexer();
    for (int i = 0; i < matches.length; i++) {
      ScatteredLocalAlignment la = createLocalAlignment(allMainSeqResidues, matches[i], startAndEndSpaceCount, indexer.indexOf(refsReadGroups.get(i)), multiMatches[i] ? 2 : 1);
      builder.addCloneOf(la, refsReadGroups.get(i));
      if (la.hasSequence()) {
        la.getSequence().increaseUsage(); // Increase usage count and immediately decrease
        la.getSequence().decreaseUsage();
      }
    }
    try {
      // An interruption is rethrown as an AssertionError, so callers see no checked exception.
      return builder.finishUnsorted(NullActivity.INSTANCE);
    }
    catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Inverse of createMatchList. Element 0 is the main line and element i+1 is the text of match i,
   * each carrying the markers the parsers read back: orientation characters, '?' and read group
   * digits. Pair swap and broken-pair markers are not written.
   */
  public String[] getCreationStrings(MatchList matchList) {
    String[] result = new String[1 + matchList.getMatchCount()];
    // Only a cluster has real main symbols; for a plain match list every main residue is written
    // as 'A', repeated to the main length.
    String mainString = matchList instanceof AssemblySequenceCluster ? ((AssemblySequenceCluster)matchList).getMainSequence().getString() : StringTools.createStringOf(matchList.getMainSequenceLength(), 'A');
    boolean isCircular = matchList.isCircular();
    List<ScatteredLocalAlignment> matches =
        matchList.getMatches();
    GlobalAlignment ga = matchList.getGlobalAlignment();
    int alignLength = ga.getLength(false);

    // For linear lists these track how far reads, including their lowercase ends, reach before
    // main position 0 and past the main end. minAlignPos stays at or below 0 and maxAlignPos at or
    // above 0. A circular list gets no padding because its reads wrap instead.
    int minAlignPos = 0;
    int maxAlignPos = 0;
    if (!isCircular) {
      for (ScatteredLocalAlignment sla : matches) {
        int childCount = sla.getChildLocalAlignmentCount();
        for (int childIndex = 0; childIndex < childCount; ++childIndex) {
          DoubleInt unalignedExtensions = getUnalignedExtensions(sla, childIndex);
          BasicLocalAlignment bla = sla.getChildLocalAlignment(childIndex);
          minAlignPos = Math.min(minAlignPos, bla.getMainStartPosition() - unalignedExtensions.n1);
          // Example: a main of length 20 and a child whose getMainEndPosition is 19, followed by 3
          // unaligned bases, give 19 + 3 - 20 = 2 columns of right padding.
          maxAlignPos = Math.max(maxAlignPos, bla.getMainEndPosition() + unalignedExtensions.n2 - mainString.length());
        }
      }
    }

    // Row width is left padding plus alignment columns plus right padding; the '~' of a circular
    // line is appended after lineLength is taken, so match rows do not include it.
    StringBuilder sb = new StringBuilder(-minAlignPos + alignLength + maxAlignPos);
    for (int alignPos = minAlignPos; alignPos < 0; ++alignPos) {
      sb.append(' ');
    }
    for (int alignPos = 0; alignPos < alignLength; ++alignPos) {
      // A negative main position marks a gap column in the main sequence, written as '-'.
      int mainPos = ga.getMainPosition(true, alignPos);
      sb.append(mainPos < 0 ? '-' : mainString.charAt(mainPos));
    }
    for (int alignPos = alignLength; alignPos < alignLength + maxAlignPos; ++alignPos) {
      sb.append(' ');
    }
    int lineLength = sb.length();
    if (isCircular) {
      sb.append(WRAP_CHAR);
    }
    result[0] = sb.toString();

    int n = matches.size();
    // Each match row has the same width and is shifted right by the left padding, so that
    // alignment column 0 lines up under the main line.
    for (int i = 0; i < n; i++) {
      result[1 + i] = getMatchLine(ga, lineLength, -minAlignPos, matches, i);
    }
    return result;
  }

  /**
   * Returns the lengths of the read's lowercase ends around one child: from the preceding child
   * separator to the start of the child's alignment, and from its end to the next separator.
   * Example: separators 0 and 12 with match start 2 and match end 10 give (2, 2).
   */
  private DoubleInt getUnalignedExtensions(ScatteredLocalAlignment sla, int childIndex) {
    BasicLocalAlignment bla = sla.getChildLocalAlignment(childIndex);
    int sepBefore = sla.getChildLocalAlignmentSeparator(childIndex);
    int sepAfter = sla.getChildLocalAlignmentSeparator(childIndex + 1);
    int unalignedPrefixLength = bla.getMatchStartPosition() - sepBefore;
    int unalignedSuffixLength = sepAfter - bla.getMatchEndPosition();
    return new DoubleInt(unalignedPrefixLength, unalignedSuffixLength);
  }

  /**
   * Builds the text for one match, rows of width lineLength. A child that would collide with the
   * previous one is moved to a new blank row appended to the same string, so the result may hold
   * several stacked rows plus wrapped continuations.
   */
  private String getMatchLine(GlobalAlignment ga, int lineLength, int lineOffset,
      List<ScatteredLocalAlignment> matches, int matchIndex) {
    ScatteredLocalAlignment sla = matches.get(matchIndex);
    int childCount = sla.getChildLocalAlignmentCount();
    String emptyLine = StringTools.createStringOf(lineLength, ' ');
    StringBuilder sb = new StringBuilder(emptyLine);
    SingleInt dstOffset = new SingleInt(lineOffset);
    // A single child goes on the first row at the left padding offset.
    if (childCount == 1) {
      insertChild(ga, lineLength, sla, matchIndex, 0, sb, dstOffset);
    }
    else {
      // Alignment end of the last child placed; starting at -1 puts the first child on the first
      // row.
      int alignPosOccupied = -1;
      for (int childIndex : getChildIndices(sla)) {
        int matchStart = ga.getMatchStart(true, matchIndex, childIndex);
        int matchEnd = ga.getMatchEnd(true, matchIndex, childIndex);
        // A child that starts at or before that end would overwrite it, so a blank row is appended
        // and the offset moves to that row's start plus the left padding.
        if (matchStart <= alignPosOccupied) {
          sb.append(emptyLine);
          dstOffset.n = sb.length() - emptyLine.length() + lineOffset;
        }
        insertChild(ga, lineLength, sla, matchIndex, childIndex, sb, dstOffset);
        alignPosOccupied = matchEnd;
      }
    }

    // Paired reads get two orientation characters, first segment first, but only if at least one
    // mate is reversed; a pair with both mates forward gets none, which the parser reads back as
    // forward.
    if (sla instanceof PairedEndLocalAlignment) {
      PairedEndLocalAlignment pla = (PairedEndLocalAlignment)sla;
      // When the right mate carries FIRST_SEGMENT it is written first, matching the child order
      // chosen by getChildIndices.
      boolean reversePaired = pla.getRightLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT);
      boolean firstReversed = reversePaired ? ReverseTools.isRightReversed(pla) : ReverseTools.isLeftReversed(pla);
      boolean secondReversed = reversePaired ? ReverseTools.isLeftReversed(pla) : ReverseTools.isRightReversed(pla);

      if (firstReversed || secondReversed) {
        sb.append(firstReversed ? REVERSE_CHAR : FORWARD_CHAR);
        sb.append(secondReversed ? REVERSE_CHAR : FORWARD_CHAR);
      }
    }
    else if (ReverseTools.isReversed(sla.getBasicSequence())) {
      sb.append(REVERSE_CHAR);
    }
    // Any count above 1 is written as a single '?', which the parsers turn back into a count of 2.
    if (1 < sla.getMultiMatchCount()) {
      sb.append("?");
    }
    int readGroupIndex = sla.getReadGroupIndex();
    // Index 0 writes no digits, which the parser reads back as index 0.
    if (0 < readGroupIndex) {
      sb.append(readGroupIndex);
    }
    return sb.toString();
  }

  /**
   * Orders child indices so that the first segment of a pair comes first. The right mate's
   * children lead when its FIRST_SEGMENT flag is set, and each mate's children are offset by that
   * mate's alignment index. Any other alignment keeps the order 0, 1, 2 and so on.
   */
  private int[] getChildIndices(ScatteredLocalAlignment sla) {
    int[] indices = new int[sla.getChildLocalAlignmentCount()];
    if (sla instanceof PairedEndLocalAlignment) {
      PairedEndLocalAlignment pela = (PairedEndLocalAlignment)sla;
      boolean startsWithRightAlignment = pela.getRightLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT);
      int counter = 0;
      if (startsWithRightAlignment) {
        for (int i = 0; i < pela.getRightLocalAlignment().getChildLocalAlignmentCount(); i++) {
          indices[counter] = i + pela.getRightAlignmentIndex();
          ++counter;
        }
      }
      for (int i = 0; i < pela.getLeftLocalAlignment().getChildLocalAlignmentCount(); i++) {
        indices[counter] = i + pela.getLeftAlignmentIndex();
        ++counter;
      }
      if (!startsWithRightAlignment) {
        for (int i = 0; i < pela.getRightLocalAlignment().getChildLocalAlignmentCount(); i++) {
          indices[counter] = i + pela.getRightAlignmentIndex();
          ++counter;
        }
      }
    }
    else {
      for (int i = 0; i < indices.length; i++) {
        indices[i] = i;
      }
    }
    return indices;
  }

  /**
   * Writes one child into dst, starting at its alignment position less the unaligned prefix,
   * shifted by dstOffset. Columns outside the aligned span take lowercase read symbols; aligned
   * columns take the next read symbol, or '-' where the read has a gap.
   */
  private void insertChild(GlobalAlignment ga, int lineLength, ScatteredLocalAlignment sla, int matchIndex,
      int childIndex, StringBuilder dst, SingleInt dstOffset) {
    String matchString = sla.getBasicSequence().getString();
    DoubleInt unalignedExtensions = getUnalignedExtensions(sla, childIndex);
    int matchStart = ga.getMatchStart(false, matchIndex, childIndex);
    int matchEnd = ga.getMatchEnd(false, matchIndex, childIndex);
    // Read symbols are consumed from the child separator onward, which is where the unaligned
    // prefix begins.
    int matchPos = sla.getChildLocalAlignmentSeparator(childIndex);
    for (int alignPos = matchStart - unalignedExtensions.n1; alignPos < matchEnd + unalignedExtensions.n2; alignPos++) {
      // Past the end of the current row the child wraps: a '~' and a blank row are appended, and
      // the offset grows by one for the '~'. Example: width 10, offset 0 and column 10 append '~',
      // making the length 21, and the symbol is written at index 11.
      if (dst.length() <= alignPos + dstOffset.n) {
        dst.append(WRAP_CHAR);
        dst.append(StringTools.createStringOf(lineLength, ' '));
        ++dstOffset.n;
      }
      char c;
      // Columns outside the aligned span belong to the unaligned ends and are lowercased, as the
      // parser expects.
      if (alignPos < matchStart || matchEnd <= alignPos) {
        c = Character.toLowerCase(matchString.charAt(matchPos++));
      }
      else {
        // A negative match position means the read has no residue in this column.
        if (0 <= ga.getMatchPosition(false, matchIndex, childIndex, alignPos)) {
          c = matchString.charAt(matchPos++);
        }
        else {
          c = '-';
        }
      }
      dst.setCharAt(alignPos + dstOffset.n, c);
    }
  }

  /**
   * Marks each read that contains '?' and rewrites it in place without its first '?'; e.g. "acGT?"
   * becomes "acGT" with flag true.
   */
  private boolean[] extractMultiMatch(String[] reads) {
    boolean[] result = new boolean[reads.length];
    for (int i = 0; i < reads.length; i++) {
      Matcher matcher = MULTI_MATCH_PATTERN.matcher(reads[i]);
      if (matcher.matches()) {
        result[i] = true;
        reads[i] = StringTools.concatenate(matcher.group(1), matcher.group(2));
      }
    }
    return result;
  }

  /**
   * Strips trailing read group digits in place and maps each read's position in the array to a
   * ReadGroup. Groups are built with ids "1" up to the group count, all with the same sample and
   * platform. Slot 0 of the array is never filled, so reads with index 0 map to null.
   */
  private Map<Integer, ReadGroup> extractReadGroupIds(String[] reads) {
    // Seeded with position 0, so the union covers 0 even when no read has index 0; together with
    // the hole check below, the indices must run without gaps from 0 upward or
    // IllegalArgumentException is thrown.
    Region region = new Region(0, 1);
    int[] readIndices = new int[reads.length];
    for (int i = 0; i < reads.length; i++) {
      Pair<String, Integer> readAndIndex = extractReadGroupIndex(reads[i]);
      reads[i] = readAndIndex.left();
      readIndices[i] = readAndIndex.right();
    }
    for (int i = 0; i < readIndices.length; i++) {
      region = region.getUnion(new Region(readIndices[i], readIndices[i] + 1));
    }
    Region totalRegion = RegionTools.getOrderedRegionWithoutOverlaps(region);
    Region holes = RegionTools.getHolesAsRegion(totalRegion);
    if (holes != null && holes.getSize() != 0) {
      throw new IllegalArgumentException("The read group indices do not form a range");
    }
    int readGroupCount = totalRegion.getLastPos().getMax() - 1;
    ReadGroup[] readGroups = new ReadGroup[readGroupCount + 1];
    ReadGroupBuilder readGroupBuilder = FactoryManager.getInstance().getReadGroupFactory().createReadGroupBuilder();
    for (int i = 1; i <= readGroupCount; i++) {
      readGroupBuilder.setId(Integer.toString(i));
      readGroupBuilder.setSample("sample");
      readGroupBuilder.setPlatform(ReadGroupPlatform.CAPILLARY);
      ReadGroup readGroup = readGroupBuilder.finish();
      readGroups[i] = readGroup;
    }
    Map<Integer, ReadGroup> result = new HashMap<Integer, ReadGroup>();
    for (int i = 0; i < readIndices.length; i++) {
      result.put(i, readGroups[readIndices[i]]);
    }
    return result;
  }

  private Pair<String, Integer> extractReadGroupIndex(String match) {
    Matcher matcher = READ_GROUP_PATTERN.matcher(match);
    // A read without trailing digits keeps its text and gets index 0; Integer.valueOf throws
    // NumberFormatException for digits beyond int range.
    if (!matcher.matches()) { return Pair.of(match, 0); }
    return Pair.of(matcher.group(1), Integer.valueOf(matcher.group(2)));
  }

  public MatchListBuilder createMatchListBuilder(int mainSequenceLength, boolean isCircular) {
    return new MatchListImpl.MatchListBuilderImpl(mainSequenceLength, isCircular, new ReadGroupIndexerImpl());
  }

  public MatchListBuilder createMatchListBuilder(int mainSequenceLength, boolean isCircular,
      ReadGroupIndexer readGroupIndexer) {
    return new MatchListImpl.MatchListBuilderImpl(mainSequenceLength, isCircular, readGroupIndexer);
  }

  /**
   * Parses a single read against a main line, using the same main-line rules as
   * createSequenceCluster. Read group digits and '?' are not stripped here; the read group index
   * is 0 and the multi-match count 1.
   */
  public ScatteredLocalAlignment createLocalAlignment(String mainSeq, String match) {
    String trimmedMainSeq;
    StartAndEndSpaceCount startAndEndSpaceCount;
    int rawMainLength = mainSeq.length();
    if (0 < rawMainLength && WRAP_CHAR == mainSeq.charAt(rawMainLength - 1)) {
      trimmedMainSeq = mainSeq.substring(0, rawMainLength - 1);
      startAndEndSpaceCount = StartAndEndSpaceCount.NO_SPACES;
    }
    else {
      trimmedMainSeq = mainSeq.trim();
      startAndEndSpaceCount = StartAndEndSpaceCount.createStartAndEndSpaceCount(mainSeq);
    }
    int mainLength = trimmedMainSeq.length();
    boolean[] allMainSeqResidues = new boolean[mainLength];
    for (int i = 0; i < trimmedMainSeq.length(); i++) {
      if (trimmedMainSeq.charAt(i) != '-') {
        allMainSeqResidues[i] = true;
      }
    }
    return createLocalAlignment(allMainSeqResidues, match, startAndEndSpaceCount, 0, 1);
  }

  /**
   * Turns one child string into its read symbols and a BasicLocalAlignment. The string's first
   * character sits at alignment column alignOffset. Its lowercase prefix and suffix become
   * unaligned read ends, uppercased, and the first uppercase or '-' run is the aligned part.
   */
  private static Pair<String, BasicLocalAlignment> createBasicLocalAlignment(boolean[] allMainSeqResidues,
      int alignOffset, String s) {
    Matcher m = ALIGNED_PATTERN.matcher(s);
    //noinspection ResultOfMethodCallIgnored
    m.find();
    int firstAlignStart = m.start();
    int firstAlignEnd = m.end();
    String leftEnd = s.substring(0, firstAlignStart).toUpperCase();
    // matchStart is the read position where the alignment begins, equal to the length of the
    // lowercase prefix.
    int matchStart = leftEnd.length();
    // The column is reduced modulo the main width so that reads on a circular main can run past
    // its end. Example: width 10, offset 8 and prefix 3 give column 11 % 10 = 1.
    int matchStartInGlobalAlignment = (alignOffset + matchStart) % allMainSeqResidues.length;

    String alignedMatch = s.substring(firstAlignStart, firstAlignEnd);
    String rightEnd = s.substring(firstAlignEnd).toUpperCase();

    StringBuilder matchSymbolsBuffer = new StringBuilder();
    matchSymbolsBuffer.append(leftEnd);
    // Counts the main gap columns directly before the start column. They are added as leading
    // columns where neither side has a residue, and the filter below decides whether to keep them.
    int gapsAtFront = 0;
    while (0 <= matchStartInGlobalAlignment - gapsAtFront - 1 && !allMainSeqResidues[matchStartInGlobalAlignment - gapsAtFront - 1]) {
      ++gapsAtFront;
    }
    // Columns are the gap lead-in plus the aligned run; a '-' in the read leaves its flag false
    // and adds no symbol.
    boolean[] matchResidues = new boolean[alignedMatch.length() + gapsAtFront];
    for (int j = 0; j < alignedMatch.length(); j++) {
      if (alignedMatch.charAt(j) != '-') {
        matchSymbolsBuffer.append(alignedMatch.charAt(j));
        matchResidues[j + gapsAtFront] = true;
      }
    }
    matchSymbolsBuffer.append(rightEnd);

    boolean[] mainResidues = new boolean[matchResidues.length];
    // If the span runs past the main end, the main flags are copied in two pieces, the second from
    // column 0. Example: width 10, start 8 and span 4 copy columns 8 and 9, then 0 and 1.
    if (allMainSeqResidues.length < mainResidues.length - gapsAtFront + matchStartInGlobalAlignment) {
      int firstCopyCount = allMainSeqResidues.length - matchStartInGlobalAlignment;
      System.arraycopy(allMainSeqResidues, matchStartInGlobalAlignment, mainResidues, gapsAtFront, firstCopyCount);
      System.arraycopy(allMainSeqResidues, 0, mainResidues, gapsAtFront + firstCopyCount, mainResidues.length - gapsAtFront - firstCopyCount);
    }
    else {
      System.arraycopy(allMainSeqResidues, matchStartInGlobalAlignment, mainResidues, gapsAtFront, mainResidues.length - gapsAtFront);
    }

    // Scanning from the right, a column with a residue on either side is kept. A column empty on
    // both sides is kept only when the nearest non-empty column to its right has a read residue
    // against a main gap; any other empty column is dropped.
    BooleanList filteredMainResidues = BooleanCollections.mutableListOf();
    BooleanList filteredMatchResidues = BooleanCollections.mutableListOf();
    boolean insidegap = false;
    for (int j = mainResidues.length - 1; j >= 0; --j) {
      if (insidegap || mainResidues[j] || matchResidues[j]) {
        filteredMainResidues.add(mainResidues[j]);
        filteredMatchResidues.add(matchResidues[j]);
      }
      insidegap = insidegap && !mainResidues[j] && !matchResidues[j] || !mainResidues[j] && matchResidues[j];
    }
    boolean[] filteredMainResiduesArray = (boolean[])filteredMainResidues.toArray();
    boolean[] filteredMatchResiduesArray = (boolean[])filteredMatchResidues.toArray();

    // The lists were filled right to left, so reversing restores left-to-right column order.
    ArrayTools.reverse(filteredMainResiduesArray);
    ArrayTools.reverse(filteredMatchResiduesArray);

    // The main start is the number of main residues before the start column; e.g. flags {T,F,T,T}
    // and column 3 give 2.
    int mainStart = alignToMain(allMainSeqResidues, matchStartInGlobalAlignment);
    // Example: width 10 with 8 residues, and an unwrapped column 11 that wraps to column 1 with no
    // gap before it, give 1 + 8 = 9.
    if (allMainSeqResidues.length <= alignOffset + matchStart) {
      mainStart += alignToMain(allMainSeqResidues, allMainSeqResidues.length); // Want to measure absolute main start position
    }

    return Pair.of(matchSymbolsBuffer.toString(), new BasicLocalAlignmentImpl(mainStart, filteredMainResiduesArray, matchStart, filteredMatchResiduesArray));
  }

  /**
   * Parses one read string. Trailing markers are removed in turn: first a '=', then orientation
   * characters with an optional '#'. The rest is cut into rows of the padded main width, and each
   * row into children. One child gives a single read, two give a paired read, and more give one
   * read split into several aligned pieces.
   */
  private static ScatteredLocalAlignment createLocalAlignment(boolean[] allMainSeqResidues, String match,
      StartAndEndSpaceCount mainStartAndEndSpaceCount, int readGroupIndex, int multiMatchCount) {
    // The '=' must be the last character once the group digits and '?' have been removed, and it
    // is stripped before the orientation suffix is read.
    final boolean bReadIsR1 = match.endsWith(String.valueOf(SWAP_CHAR));
    if(bReadIsR1){
      match = match.substring(0, match.length() - 1);
    }
    Triple<String, Iterator<Boolean>, Boolean> extractedReadOrientationInfo = extractReadOrientation(match);
    match = extractedReadOrientationInfo.left();
    Iterator<Boolean> reverseIterator = extractedReadOrientationInfo.middle();
    boolean isBroken = extractedReadOrientationInfo.right();
    // Row width equals the raw main line width, padding spaces included.
    int lenIncludingSpaces = allMainSeqResidues.length + mainStartAndEndSpaceCount.getLength();
    int startSpaces = mainStartAndEndSpaceCount.startSpaces;
    List<Pair<String, BasicLocalAlignment>> children = new ArrayList<Pair<String, BasicLocalAlignment>>();
    int lineStart = 0;
    int lineEnd;
    while (lineStart < match.length()) {
      // A '~' right after a full row means the row wraps and the next stretch of the same width
      // continues it, so this row spans 2 * width + 1 characters.
      boolean isWrapped = lineStart + lenIncludingSpaces < match.length() && match.charAt(lineStart + lenIncludingSpaces) == WRAP_CHAR;
      lineEnd = lineStart + lenIncludingSpaces + (isWrapped ? 1 + lenIncludingSpaces : 0);

      // Extract local alignments as substrings. Substrings start or end with a residue, and the span covers the gaps in between.
      Matcher matcher = MATCH_CHILD_PATTERN.matcher(match.substring(lineStart, lineEnd));
      // Subtracting the leading space count turns an index in the row into an alignment column.
      int offset = startSpaces;
      while (matcher.find()) {
        String found = matcher.group();
        // A child that crosses the wrap loses its '~' and keeps its first column;
        // createBasicLocalAlignment folds later columns back with the modulo. Example: width 10
        // and a child "GT~AC" found at 8 give "GTAC" at column 8, covering columns 8, 9, 0 and 1.
        if (0 <= found.indexOf(WRAP_CHAR)) {
          // A '~' matched on its own holds no read symbol and is skipped.
          if (1 < found.length()) {
            children.add(createBasicLocalAlignment(allMainSeqResidues, matcher.start() - offset, StringTools.removeOccurrences(found, WRAP_CHAR)));
          }
          ++offset; // Adjust offset for wrap
        }
        else {
          children.add(createBasicLocalAlignment(allMainSeqResidues, matcher.start() - offset, found));
        }
      }
      lineStart = lineEnd;
    }

    // Each child draws the next orientation from the iterator; without orientation markers every
    // draw is false, that is, forward.
    if (children.size() == 1) {
      String seq = children.get(0).left();
      BasicLocalAlignment bla = children.get(0).right();
      return new PackedLocalAlignment(aDnaSequence("Read", seq, readGroupIndex, reverseIterator.next(), isBroken), multiMatchCount, bla);
    }
    // Two children form a pair in row order, left then right, and the '=' flag is passed as the
    // swapped flag.
    if (children.size() == 2) {
      String leftSeq = children.get(0).left();
      BasicLocalAlignment leftBla = children.get(0).right();
      String rightSeq = children.get(1).left();
      BasicLocalAlignment rightBla = children.get(1).right();
      Sequence left = aDnaSequence("Left", leftSeq, readGroupIndex, reverseIterator.next(), isBroken);
      Sequence right = aDnaSequence("Right", rightSeq, readGroupIndex, reverseIterator.next(), isBroken);
      LocalAlignment la = new PackedPairedEndLocalAlignment(multiMatchCount, left, leftBla, right, rightBla, bReadIsR1);
      left.increaseUsage();
      left.decreaseUsage();
      right.increaseUsage();
      right.decreaseUsage();
      return la;
    }

    // Create new combined read
    StringBuilder sb = new StringBuilder();
    // Three or more children are joined into one read. Each child's match start is shifted by the
    // number of symbols before it, and seps records the read length after every child but the
    // last. Example: pieces of 5, 7 and 4 symbols give seps {5, 12}.
    BasicLocalAlignment[] blas = new BasicLocalAlignment[children.size()];
    int[] seps = new int[blas.length - 1];
    int i = 0;
    for (Pair<String, BasicLocalAlignment> child : children) {
      blas[i] = new BasicLocalAlignmentImpl(child.right(), child.right().getMainStartPosition(), child.right().getMatchStartPosition() + sb.length());
      sb.append(child.left());
      if (i < seps.length) {
        seps[i] = sb.length();
      }
      ++i;
    }
    return new PackedScatteredLocalAlignment(aDnaSequence("Read", sb, readGroupIndex, reverseIterator.next()), multiMatchCount, blas, seps);
  }

  /**
   * Returns the read without its orientation suffix, an iterator of reversed flags in suffix
   * order, and whether the read ended in '#'. Without a suffix, the iterator yields false up to
   * Integer.MAX_VALUE times.
   */
  private static Triple<String, Iterator<Boolean>, Boolean> extractReadOrientation(String match) {
    final Matcher readOrientationMatcher = READ_ORIENTATION_PATTERN.matcher(match);
    final Matcher brokenMatcher = BROKEN_READ_ORIENTATION_PATTERN.matcher(match);
    // The broken form is tried first: a read such as "acGT<#" would not match the plain pattern,
    // which needs the read to end in an orientation character.
    if(brokenMatcher.matches()){
      final String orientations = brokenMatcher.group(2);
      if(orientations.isEmpty()){
        return Triple.of(brokenMatcher.group(1), IteratorTools.getConstantIterator(false, Integer.MAX_VALUE), true);
      }else {
        return Triple.of(brokenMatcher.group(1), getReadOrientations(orientations), true);
      }
    }
    else if(readOrientationMatcher.matches()){
      return Triple.of(readOrientationMatcher.group(1), getReadOrientations(readOrientationMatcher.group(2)), false);
    }else{
      return Triple.of(match, IteratorTools.getConstantIterator(false, Integer.MAX_VALUE), false);
    }
  }

  /**
   * Lazily maps each suffix character to true for '<' and false otherwise; e.g. "><" yields false,
   * then true.
   */
  private static Iterator<Boolean> getReadOrientations(final String readOrientationsString) {
    return IteratorTools.getMappedIterator(IteratorTools.getCharArrayIterator(readOrientationsString.toCharArray()),
        orientation -> orientation.equals(REVERSE_CHAR));
  }

  /**
   * Builds a DNA read, sets its reversed state and stores the read group index under the "_RGI_"
   * annotation, all between the sequence's no-undo block calls.
   */
  private static Sequence aDnaSequence(String name, CharSequence symbols, int readGroupIndex, boolean reversed) {
    Sequence seq = SEQUENCE_FACTORY.createSequence(name, symbols, AlphabetTools.DNATYPE);
    seq.startNoUndoBlock();
    ReverseTools.setReversed(seq, reversed);
    seq.addAnnotation("_RGI_", readGroupIndex);
    seq.endNoUndoBlock();
    return seq;
  }
  
  /**
   * When isBroken is set, adds the broken-pair annotation with a null value; this code only
   * records that the annotation is present.
   */
  private static Sequence aDnaSequence(String name, CharSequence symbols, int readGroupIndex, boolean reversed, boolean isBroken){
    Sequence seq = aDnaSequence(name, symbols, readGroupIndex, reversed);
    if(isBroken){
      seq.addAnnotation("assembly_paired_end_info", null);
    }
    return seq;
  }

  /**
   * Counts the residue columns before alignPos, turning an alignment column into a main sequence
   * position; alignPos may not exceed the array length.
   */
  private static int alignToMain(boolean[] allMainResidues, int alignPos) {
    int gapCount = 0;
    for (int i = 0; i < alignPos; i++) {
      if (!allMainResidues[i]) {
        ++gapCount;
      }
    }
    return alignPos - gapCount;
  }

  /**
   * Returns a mutable alignment built by the matching Packed type's createObject; any other
   * implementation is passed to the PackedScatteredLocalAlignment constructor. The three methods
   * below change this returned object instead of calling setters on their argument.
   */
  public MutableScatteredLocalAlignment createLocalAlignment(ScatteredLocalAlignment localAlignment) {
    if (localAlignment instanceof PackedLocalAlignment) {
      return ((PackedLocalAlignment)localAlignment).createObject();
    }
    if (localAlignment instanceof PackedPairedEndLocalAlignment) {
      return ((PackedPairedEndLocalAlignment)localAlignment).createObject();
    }
    if (localAlignment instanceof PackedSplicedLocalAlignment) {
      return ((PackedSplicedLocalAlignment)localAlignment).createObject();
    }
    if (localAlignment instanceof PackedPairedEndSplicedLocalAlignment) {
      return ((PackedPairedEndSplicedLocalAlignment)localAlignment).createObject();
    }
    if (localAlignment instanceof PackedScatteredLocalAlignment) {
      return ((PackedScatteredLocalAlignment)localAlignment).createObject();
    }
    return new PackedScatteredLocalAlignment(localAlignment);
  }

  /**
   * Shifts the alignment along the main sequence by mainOffset; e.g. start 100 with offset -40
   * gives 60.
   */
  public ScatteredLocalAlignment createLocalAlignment(ScatteredLocalAlignment localAlignment, int mainOffset) {
    MutableScatteredLocalAlignment pla = createLocalAlignment(localAlignment);
    pla.setMainStartPosition(localAlignment.getMainStartPosition() + mainOffset);
    return pla;
  }

  public ScatteredLocalAlignment createLocalAlignment(ScatteredLocalAlignment localAlignment,
      BasicLocalAlignment[] realignedChildren) {
    MutableScatteredLocalAlignment pla = createLocalAlignment(localAlignment);
    return pla.withRealigned(realignedChildren);
  }

  /**
   * Only the multi-match count is set on the result; everything else comes from
   * createLocalAlignment.
   */
  public ScatteredLocalAlignment createMultiMatchedLocalAlignment(ScatteredLocalAlignment localAlignment,
      int multiMatchCount) {
    MutableScatteredLocalAlignment pla = createLocalAlignment(localAlignment);
    pla.setMultiMatchCount(multiMatchCount);
    return pla;
  }

  public PairedEndAnnotationBuilder createPairedEndAnnotationBuilder() {
    return new PairedEndAnnotationBuilderImpl();
  }

  /**
   * Single reads built by this and the next factory method get multi-match count 1.
   */
  public LocalAlignment createLocalAlignment(BasicSequence sequence, int mainStart, boolean[] mainResidues,
      int matchStart, boolean[] matchResidues) {
    return new PackedLocalAlignment(sequence, 1, mainStart, mainResidues, matchStart, matchResidues);
  }

  public LocalAlignment createLocalAlignment(BasicSequence sequence, BasicLocalAlignment basicLocalAlignment) {
    return new PackedLocalAlignment(sequence, 1, basicLocalAlignment);
  }

  public LocalAlignment createLocalAlignment(BasicSequence sequence, int matchCount,
      BasicLocalAlignment basicLocalAlignment) {
    return new PackedLocalAlignment(sequence, matchCount, basicLocalAlignment);
  }

  public PairedEndLocalAlignment createPairedEndLocalAlignment(BasicSequence sequenceA,
      BasicLocalAlignment alignmentA, BasicSequence sequenceB, BasicLocalAlignment alignmentB, boolean swapped) {
    return new PackedPairedEndLocalAlignment(1, sequenceA, alignmentA, sequenceB, alignmentB, swapped);
  }

  public LocalAlignment createLocalAlignment(int length, BasicSequence sequence, int mainStart,
      Iterable<boolean[]> mainResidues, int matchStart, Iterable<boolean[]> matchResidues) {
    return new PackedLocalAlignment(length, sequence, mainStart, mainResidues, matchStart, matchResidues);
  }

  public LocalAlignment createLocalAlignment(BasicSequence sequence, int multiMatchCount, int mainStart,
      boolean[] mainResidues, int matchStart, boolean[] matchResidues) {
    return new PackedLocalAlignment(sequence, multiMatchCount, mainStart, mainResidues, matchStart, matchResidues);
  }

  public LocalAlignment createLocalAlignment(BasicSequence sequence, int mainStart, boolean[] mainResidues,
      int matchStart, boolean[] matchResidues, int step) {
    return new PackedLocalAlignment(sequence, 1, mainStart, mainResidues, matchStart, matchResidues, step);
  }

  public LocalAlignment createLocalAlignment(BasicSequence sequence, int[] reference) {
    return new PackedLocalAlignment(sequence, reference);
  }

  public BasicLocalAlignment createBasicLocalAlignment(int mainStart, boolean[] mainResidues, int matchStart,
      boolean[] matchResidues) {
    return new BasicLocalAlignmentImpl(mainStart, mainResidues, matchStart, matchResidues);
  }
  
  /**
   * Reads the source's main and match residue flags, both over the range 0 to its match length,
   * and places them at the new starts.
   */
  public BasicLocalAlignment createMovedBasicLocalAlignment(BasicLocalAlignment source, int mainStart, int matchStart){
    return new BasicLocalAlignmentImpl(mainStart, source.getMainResidues(0, source.getMatchLength()), matchStart, source.getMatchResidues(0, source.getMatchLength()));
  }

  public ScatteredLocalAlignment createScatteredLocalAlignment(BasicSequence sequence, int multiMatchCount,
      BasicLocalAlignment[] children, int[] childSeparators) {
    return new PackedScatteredLocalAlignment(sequence, multiMatchCount, children, childSeparators);
  }

  public SplicedLocalAlignment createSplicedLocalAlignment(BasicSequence sequence, int multiMatchCount, int mainStart,
      boolean[] mainRes, int matchStart, boolean[] matchRes, int[] gapPositions, int[] gapSizes) {
    return new PackedSplicedLocalAlignment(sequence, multiMatchCount, mainStart, mainRes, matchStart, matchRes,
        gapPositions, gapSizes);
  }

  /**
   * With a single child on each mate, the plain paired form is enough; otherwise the spliced
   * paired form keeps each mate's children and separators.
   */
  public PairedEndLocalAlignment createPairedEndLocalAlignment(int multiMatchCount, BasicSequence sequenceA,
      BasicLocalAlignment[] alignmentsA, int[] separatorsA, BasicSequence sequenceB,
      BasicLocalAlignment[] alignmentsB, int[] separatorsB, boolean swapped) {
    if (alignmentsA.length == 1 && alignmentsB.length == 1) {
      return new PackedPairedEndLocalAlignment(multiMatchCount, sequenceA, alignmentsA[0], sequenceB, alignmentsB[0],
          swapped);
    }
    return new PackedPairedEndSplicedLocalAlignment(multiMatchCount, sequenceA, alignmentsA, separatorsA, sequenceB,
        alignmentsB, separatorsB, swapped);
  }

  public ScatteredLocalAlignment createSpliceLocalAlignment(BasicSequence sequence, int multiMatchCount,
      BasicLocalAlignment[] children, int[] childSeparators) {
    return new PackedSplicedLocalAlignment(sequence, multiMatchCount, children, childSeparators);
  }

  /**
   * Registers, for each stored value class, a factory for a blank object that loading then fills
   * in; several value versions map to the same implementation class.
   */
  public static Collection<Resolvable> getResolvables() {
    return CreateList.<Resolvable>with(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return LazySequenceClusterGlobalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new LazySequenceClusterGlobalAlignment();
        }

      }).and(new Resolvable() {

        public Replaceable getReplaceable() {
          return new AssemblySequenceClusterIoListStatistics();
        }

        public Class<?> getValueObjectClass() {
          return AssemblySequenceClusterIoListStatisticsValue.class;
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return LeanGlobalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new LazySequenceClusterGlobalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return LazySequenceClusterValue.class;
        }

        public Replaceable getReplaceable() {
          return new LazySequenceCluster();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return JumboPackedDataValue.class;
        }

        public Replaceable getReplaceable() {
          return new JumboPackedData();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedLocalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedLocalAlignmentValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PackedLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedPairedEndLocalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedPairedEndLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedPairedEndLocalAlignmentValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PackedPairedEndLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedPairedEndLocalAlignmentValue3.class;
        }

        public Replaceable getReplaceable() {
          return new PackedPairedEndLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return SequenceClusterValue.class;
        }

        public Replaceable getReplaceable() {
          return new LazySequenceCluster();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return SequenceReferenceValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedLocalAlignment();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return DefaultSequenceClusterStatisticsValue.class;
        }

        public Replaceable getReplaceable() {
          return new DefaultSequenceClusterStatistics();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return DefaultSequenceClusterStatisticsValue2.class;
        }

        public Replaceable getReplaceable() {
          return new DefaultSequenceClusterStatistics();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return NullGlobalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new NullGlobalAlignment();
        }
      }).and(new Resolvable() {

        // This MultiContigTableValue is from the table package; the one registered further down is
        // the imported class from the sequencecluster package, and both resolve to
        // MultiContigTable.
        public Class<?> getValueObjectClass() {
          return com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableValue.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigTable();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MultiContigTableValue2.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigTable();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return com.zalvevio.data.bioinformatics.sequencecluster.table.MultiContigTableRecordValue.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigTableRecord();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MultiContigStatisticsValue.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigStatistics();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MultiContigTableValue.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigTable();
        }
      }).and(new Resolvable() {

        // The imported record value from the sequencecluster package, distinct from the table
        // package class registered above; both give MultiContigTableRecord.
        public Class<?> getValueObjectClass() {
          return MultiContigTableRecordValue.class;
        }

        public Replaceable getReplaceable() {
          return new MultiContigTableRecord();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return SequenceClusterListImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new SequenceClusterListImpl();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return SequenceClusterListStatisticsImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new SequenceClusterListStatisticsImpl();
        }
      }).and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return ClusterDigestValue.class;
        }

        public Replaceable getReplaceable() {
          return new ClusterDigest();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PairedEndAnnotationImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new PairedEndAnnotationImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PairedEndAnnotationImplValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PairedEndAnnotationImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PairedEndAnnotationImplValue3.class;
        }

        public Replaceable getReplaceable() {
          return new PairedEndAnnotationImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PairedEndAnnotationImplValue4.class;
        }

        public Replaceable getReplaceable() {
          return new PairedEndAnnotationImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PairedEndAnnotationImplValue5.class;
        }

        public Replaceable getReplaceable() {
          return new PairedEndAnnotationImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return BasicLocalAlignmentImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new BasicLocalAlignmentImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return ScatteredLocalAlignmentImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedScatteredLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return ScatteredLocalAlignmentImplValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PackedScatteredLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedSplicedLocalAlignmentImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedSplicedLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedSplicedLocalAlignmentImplValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PackedSplicedLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedPairedEndSplicedLocalAlignmentImplValue.class;
        }

        public Replaceable getReplaceable() {
          return new PackedPairedEndSplicedLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return PackedPairedEndSplicedLocalAlignmentImplValue2.class;
        }

        public Replaceable getReplaceable() {
          return new PackedPairedEndSplicedLocalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MatchListValue.class;
        }

        public Replaceable getReplaceable() {
          return new MatchListImpl();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MatchListGlobalAlignmentValue.class;
        }

        public Replaceable getReplaceable() {
          return new MatchListGlobalAlignment();
        }
      })
      .and(new Resolvable() {

        public Class<?> getValueObjectClass() {
          return MatchListGlobalAlignmentPackedValue.class;
        }

        public Replaceable getReplaceable() {
          return new MatchListGlobalAlignment();
        }
      }).done();
  }

  /**
   * Number of spaces padding the raw main line at its start and end; the static parser subtracts
   * startSpaces from row indices and uses the sum to find the row width.
   */
  private static class StartAndEndSpaceCount {

    public static final StartAndEndSpaceCount NO_SPACES = new StartAndEndSpaceCount(0, 0);
    private static final Pattern START_SPACES_PATTERN = Pattern.compile("^[ ]+");
    private static final Pattern END_SPACES_PATTERN = Pattern.compile("[ ]+$");

    private final int startSpaces;
    private final int endSpaces;

    private StartAndEndSpaceCount(int startSpaces, int endSpaces) {
      this.startSpaces = startSpaces;
      this.endSpaces = endSpaces;
    }

    /**
     * Counts leading and trailing spaces with separate patterns; e.g. "  ACGT " gives 2 and 1.
     */
    public static StartAndEndSpaceCount createStartAndEndSpaceCount(String mainSeq) {
      Matcher startMatcher = START_SPACES_PATTERN.matcher(mainSeq);
      Matcher endMatcher = END_SPACES_PATTERN.matcher(mainSeq);
      return new StartAndEndSpaceCount(getMatchLength(startMatcher), getMatchLength(endMatcher));
    }

    int getLength() {
      return startSpaces + endSpaces;
    }

    /**
     * Returns the length of the first run found, or 0 when the line has no such spaces.
     */
    private static int getMatchLength(Matcher matcher) {
      if (!matcher.find()) { return 0; }
      return matcher.end() - matcher.start();
    }
  }
}
