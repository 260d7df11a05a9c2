/*
 * Writes assembled contigs to ACE text in two passes. The first pass counts, for every cluster,
 * how many read entries will be written and whether any read name repeats; it also builds the AS
 * header from those counts. The second pass writes each cluster. Because the CO line needs the
 * number of base segments, which is only known once every read has been visited, the AF, BS and RD
 * sections are first buffered in a TempFileManager. They are then copied out after the CO,
 * consensus and BQ sections. BaseSegmentInfo tracks which consensus columns have already been
 * assigned to a read.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.util.primitive.bools.BooleanCollections;
import com.zalvevio.api.base.util.primitive.bools.BooleanList;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.DefaultBasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.IndexSequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.ConsensusIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.GlobalViewIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.baseimplementation.importplugins.AceTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Utility class for writing assemblies to ACE format.
 */
public final class AceWriter {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "AceWriter");
  /**
   * Number of distinct read names held in a HashSet before scanReads switches to a sorted IoList
   * to look for duplicates.
   */
  private static final int NAME_BUFFER_SIZE = 100000;
  /**
   * Number of characters per line for sequence rows and number of quality values per BQ row.
   */
  private static final int LINE_WIDTH = 60;
  private static final String YMD_FORMAT_STRING = "yyMMdd";
  private static final String TIME_DATE_FORMAT_STRING = "EEE MMM d HH:mm:ss yyyy";

  /**
   * Set up in the constructor to format with exactly two decimals, so an average coverage of 12.5
   * is written as "12.50".
   */
  private final NumberFormat coverageFormat;
  private final String ymd, dateTime;
  private final String programName;

  /**
   * One entry per cluster, appended by scanReads in the order that write later visits the
   * clusters; holds the number of read entries that will be written for that cluster.
   */
  private final IntegerList readCounts = IntegerCollections.mutableListOf();
  /**
   * Parallel to readCounts; true when a cluster has a repeated read name (or the check was
   * abandoned), which makes every read name in that cluster get its index appended.
   */
  private final BooleanList duplicateReadNames = BooleanCollections.mutableListOf();

  /**
   * Tracks, per consensus alignment column, whether some BS line already covers it, and counts the
   * BS lines written for one contig.
   */
  private static final class BaseSegmentInfo {
    /**
     * Indexed by consensus alignment position; true means either covered by an earlier base
     * segment or a gap in the consensus that needs no segment.
     */
    private final IoArray.Session.Boolean coverage;
    private final int length;
    /**
     * Lowest alignment position not yet covered, or length once every column is covered; it lets
     * writeBaseSegments skip reads that end before it.
     */
    private int firstNotCovered;
    private int baseSegmentCount;

    BaseSegmentInfo(BasicIndexer consensusIndexer) {
      length = consensusIndexer.getLength();
      coverage = IoArrayFactory.createBooleanArray(length).createSession();
      firstNotCovered = 0;
      for (int i = 0; i < length; i++) {
        // Consensus gap columns are marked as covered up front, so no read is asked to supply a
        // base segment for them.
        if (consensusIndexer.getSequencePosition(i) < 0) {
          coverage.set(i, true);
          // firstNotCovered only advances across a run of gaps at the very start, e.g. gaps at 0
          // and 1 give 2, but gaps at 0 and 3 give 1.
          if (i == firstNotCovered) {
            firstNotCovered++;
          }
        }
      }
    }

    boolean isCovered(int alignPos) {
      return coverage.get(alignPos);
    }

    boolean isDone() {
      return firstNotCovered == length;
    }

    /**
     * Marks one column as covered and, when that column was the first uncovered one, moves
     * firstNotCovered past every following column already covered; columns covered out of order
     * are picked up here later.
     */
    void startOrExtendCovering(int alignPos) {
      coverage.set(alignPos, true);
      if (firstNotCovered == alignPos) {
        while (firstNotCovered < length && coverage.get(firstNotCovered)) {
          firstNotCovered++;
        }
      }
    }

    /**
     * Only counts the finished segment; the end position is not used.
     */
    void endCovering(int alignPos) {
      baseSegmentCount++;
    }

    int getBaseSegmentCount() {
      return baseSegmentCount;
    }

    /**
     * Must be called once the contig is written to release the coverage array.
     */
    void dispose() {
      coverage.getIoArray().cleanup();
    }
  }

  /**
   * Buffers one section of a contig, either in a StringWriter when the contig is small or in a
   * temporary file otherwise, so it can be emitted after data that is computed later.
   */
  private static final class TempFileManager {

    private final File file;
    private String inMemoryFile;
    private Writer writer;

    public TempFileManager(boolean small, String name) throws IOException {
      if (small) {
        file = null;
      } else {
        // The file is created empty at once; deleteOnExit is a backstop in case dispose is never
        // reached.
        file = File.createTempFile(name, "tmp");
        file.deleteOnExit();
      }
    }

    /**
     * The writer is created lazily on first use and the same instance is returned afterwards.
     */
    Writer getWriter() throws IOException {
      if (writer == null) {
        if (file == null) {
          writer = new StringWriter();
        } else {
          writer = new FileWriter(file);
        }
      }
      return writer;
    }

    /**
     * Closing first flushes file data and captures the in-memory text. File content is copied line
     * by line with each line ending in '\n', whatever line endings it held.
     */
    void copyTo(Writer w) throws IOException {
      closeWriter();
      if (file == null) {
        w.write(inMemoryFile);
      } else {
        BufferedReader r = new BufferedReader(new FileReader(file));
        String line = null;
        while ((line = r.readLine()) != null) {
          w.write(line);
          w.write('\n');
        }
        r.close();
      }
    }

    /**
     * Safe to call more than once. A close failure is logged, not thrown, so copying continues
     * with what was written.
     */
    void closeWriter() {
      if (writer != null) {
        try {
          writer.close();
          if (file == null) {
            // The in-memory text is captured only here, so copyTo must run after closeWriter.
            inMemoryFile = writer.toString();
          }
        } catch (IOException e) {
          LOGGER.error("", e);
        }
      }
    }

    /**
     * Closes the writer and removes any temporary file; called from the finally block in
     * writeCluster.
     */
    void dispose() {
      closeWriter();
      if (file != null) {
        file.delete();
      }
    }
  }

  /**
   * Creates a writer with the given program name and date.
   * @param programName the program name written in comment tags
   * @param date the date written in comment tags and read descriptions
   */
  public AceWriter(String programName, Date date) {
    // US locale keeps the decimal separator a dot regardless of the default locale.
    coverageFormat = NumberFormat.getNumberInstance(Locale.US);
    if (coverageFormat instanceof DecimalFormat) {
      ((DecimalFormat) coverageFormat).setMinimumFractionDigits(2);
      ((DecimalFormat) coverageFormat).setMaximumFractionDigits(2);
    }
    DateFormat ymdFormat = new SimpleDateFormat(YMD_FORMAT_STRING, Locale.US);
    DateFormat dateTimeFormat = new SimpleDateFormat(TIME_DATE_FORMAT_STRING, Locale.US);
    // Both dates are formatted once here. ymd goes into CT tags, e.g. "yyMMdd" gives six digits,
    // and dateTime goes into every DS line.
    ymd = ymdFormat.format(date);
    dateTime = dateTimeFormat.format(date);
    // Stored with spaces replaced, as it becomes one space-separated field of the CT line.
    this.programName = getWritableName(programName);
  }


  /**
   * Writes the given clusters, originating from the given {@link AssemblySequenceClusterSource}s,
   * to the ACE format stream <code>writer</code>.
   * @param writer The stream to write to
   * @param sources The clusters to write
   */
  public void write(Writer writer, Iterable<? extends AssemblySequenceClusterSource> sources) throws IOException {
    // Must run before writeAS and before the cluster loop, since both read readCounts and
    // duplicateReadNames by cluster position.
    scanReads(sources);
    writeAS(writer, sources);
    int written = 0;
    // readCounts.get(written) only lines up if iterating sources and getClusters here yields the
    // clusters in the same order as in scanReads and writeAS.
    for (AssemblySequenceClusterSource source : sources) {
      for (AssemblySequenceCluster cluster : source.getClusters()) {
        // Puts a blank line between the AS header or the previous contig and the next CO record.
        writer.write('\n');
        try {
          writeCluster(writer, cluster, readCounts.get(written), duplicateReadNames.get(written));
          written++;
        } catch (RuntimeException e) {
          // The cluster number in the message is 1-based; the cause is kept as the wrapped
          // exception.
          throw new RuntimeException("Ace exporter failed at cluster #" + (written + 1) +
                                         ", " + cluster.getName() + " " + cluster.getSizeDescription(), e);
        }
      }
    }
    writer.flush();
  }

  /**
   * Writes one contig: an optional reference pseudo read, then every read part, into three
   * buffers, followed by the contig header, the consensus, the BQ row, the buffers in order and a
   * closing CT comment.
   */
  private void writeCluster(Writer writer, AssemblySequenceCluster cluster,
                            int readCount, boolean forceUniqueNames) throws IOException {
    ConsensusIndexer multiIndexer = new SequenceClusterIndexer(cluster, true);

    int alignmentLength = multiIndexer.getLength();
    // A non-de-novo cluster is treated as a reference assembly; its main sequence is also written
    // as a read, which adds one to the CO read count.
    boolean isReferenceAssembly = !cluster.isDeNovoResult();

    Sequence mainSequence = cluster.getMainSequence();
    String mainSequenceName = getWritableName(mainSequence.getName());
    BasicIndexer mainIndexer = multiIndexer.getMainIndexer();

    // Small contigs (under 1000 read entries and under 100000 main-sequence symbols) are buffered
    // in memory; anything else goes through temporary files.
    boolean small = readCount < 1000 && mainSequence.getLength() < 100000;
    TempFileManager afManager = new TempFileManager(small, "ace_af");
    TempFileManager bsManager = new TempFileManager(small, "ace_bs");
    TempFileManager rdManager = new TempFileManager(small, "ace_rd");

    // Built from the main indexer, so consensus gap columns start out covered.
    BaseSegmentInfo bsInfo = new BaseSegmentInfo(mainIndexer);

    try {
      // The pseudo read is written first, so it claims base segments ahead of every real read.
      if (isReferenceAssembly) {
        writeMainAsPseudoMatch(afManager.getWriter(), bsManager.getWriter(), rdManager.getWriter(),
                               cluster, multiIndexer, bsInfo);
      }

      Iterator<SequenceLocator> locators = multiIndexer.getSequenceLocators(false, true);
      while (locators.hasNext()) {
        SequenceLocator locator = locators.next();
        int matchIndex = matchIndexOf(locator);
        ScatteredLocalAlignment match = cluster.getMatch(matchIndex);
        int jmax = match.getChildLocalAlignmentCount();
        for (int j = 0; j < jmax; j++) {
          int matchStart = multiIndexer.getSequenceStart(locator, j);
          int matchEnd = multiIndexer.getSequenceEnd(locator, j);
          // A part that starts before alignmentLength and ends after it crosses the end of the
          // alignment. It is written twice, as head and tail, with the wrap in the name; partCount
          // counts such a part as 2 for the same reason.
          if (matchStart < alignmentLength && alignmentLength < matchEnd) {
            writeAllMatchInfo(afManager.getWriter(), bsManager.getWriter(), rdManager.getWriter(),
                              cluster, multiIndexer, SequencePart.headOf(locator, j),
                              jmax, bsInfo, true, forceUniqueNames);
            writeAllMatchInfo(afManager.getWriter(), bsManager.getWriter(), rdManager.getWriter(),
                              cluster, multiIndexer, SequencePart.tailOf(locator, j),
                              jmax, bsInfo, true, forceUniqueNames);
          } else if (alignmentLength < matchEnd) {
            // A part lying entirely past alignmentLength is written only as its tail, without a
            // wrap suffix.
            writeAllMatchInfo(afManager.getWriter(), bsManager.getWriter(), rdManager.getWriter(),
                              cluster, multiIndexer, SequencePart.tailOf(locator, j),
                              jmax, bsInfo, false, forceUniqueNames);
          } else {
            writeAllMatchInfo(afManager.getWriter(), bsManager.getWriter(), rdManager.getWriter(),
                              cluster, multiIndexer, SequencePart.valueOf(locator, j),
                              jmax, bsInfo, false, forceUniqueNames);
          }
        }
      }

      // Closing before copyTo flushes file buffers and captures in-memory text.
      afManager.closeWriter();
      bsManager.closeWriter();
      rdManager.closeWriter();

      // CO needs the base segment count, which is final only after every read has gone through
      // writeBaseSegments above.
      writeCO(writer, mainSequenceName, mainIndexer.getLength(), readCount + (isReferenceAssembly ? 1 : 0), bsInfo.getBaseSegmentCount());

      // The consensus is written with '*' for gap columns, followed by the blank line that ends
      // the sequence block.
      writeAlignedSymbols(writer, mainIndexer);
      writer.write('\n');

      writer.write('\n');

      // BQ covers the unpadded main sequence length, not the alignment length.
      writeBQ(writer, mainSequence.getLength());
      writer.write('\n');

      // AF lines come first and BS lines follow directly; a blank line then separates them from
      // the RD blocks.
      afManager.copyTo(writer);
      bsManager.copyTo(writer);

      writer.write('\n');

      rdManager.copyTo(writer);

      // A single CT tag spans the whole contig, from 1 to the alignment length, and records the
      // average coverage with two decimals.
      writeCTcomment(writer, mainSequenceName, 0, multiIndexer.getLength(),
                     false, new String[]{"Average coverage: "+
                     coverageFormat.format(cluster.getGlobalAlignment().getAverageCoverage())});
    } finally {
      // Runs even when writing fails, releasing the coverage array and any temporary files.
      if (bsInfo != null) {
        bsInfo.dispose();
      }
      if (afManager != null) {
        afManager.dispose();
      }
      if (bsManager != null) {
        bsManager.dispose();
      }
      if (rdManager != null) {
        rdManager.dispose();
      }
    }
  }

  /**
   * Writes the aligned form of the indexer's sequence, LINE_WIDTH characters per line, with '*' at
   * alignment positions where the sequence has a gap. No newline follows the last line; callers
   * add it.
   */
  private void writeAlignedSymbols(Writer writer, BasicIndexer indexer) throws IOException {
    BasicSequence bs = indexer.getBasicSequence();
    Alphabet alphabet = bs.getAlphabet();
    char[] cBuffer = new char[LINE_WIDTH];
    byte[] sBuffer = new byte[LINE_WIDTH];
    int alignPos = 0, alignEnd = indexer.getLength();
    while (alignPos < alignEnd) {
      // The last line is shorter. For an alignment length of 130, the lines hold 60, 60 and then
      // 10 characters.
      if (alignEnd - alignPos < cBuffer.length) {
        cBuffer = new char[alignEnd - alignPos];
      }
      // Converting both window ends to sequence coordinates gives the number of real symbols in
      // the window; the difference from the window width is the number of gaps.
      int seqStart = RegionTools.convertFromAlignmentCoordinates(alignPos, indexer),
          seqEnd = RegionTools.convertFromAlignmentCoordinates(alignPos + cBuffer.length, indexer),
          symbolCount = seqEnd - seqStart;
      bs.fillSymbols(seqStart, sBuffer);

      // No gaps in the window, so symbols map to characters one to one.
      if (symbolCount == cBuffer.length) {
        alphabet.fillCharNames(sBuffer, 0, cBuffer, 0, cBuffer.length);
      } else if (symbolCount == 0) {
        Arrays.fill(cBuffer, '*');
      } else {
        // Mixed window: for example, 60 columns with 3 gaps give symbolCount 57. The 57 characters
        // fill the non-gap columns in order and the 3 gap columns get '*'.
        char[] charNames = alphabet.getCharNames(sBuffer, 0, symbolCount);
        int i = 0;
        for (int j = 0; j < cBuffer.length; j++) {
          if (indexer.getSequencePosition(alignPos + j) < 0) {
            cBuffer[j] = '*';
          } else {
            cBuffer[j] = charNames[i++];
          }
        }
      }
      writer.write(cBuffer);
      alignPos += cBuffer.length;
      // A newline only between lines, never after the last one.
      if (alignPos < alignEnd) {
        writer.write('\n');
      }
    }
  }


  /**
   * Writes the AF line, any BS lines and the RD block for one part of one read. A part is one
   * child alignment of a match, or the head or tail of a child that crosses the alignment end.
   */
  private void writeAllMatchInfo(Writer afWriter, Writer bsWriter, Writer rdWriter, SequenceCluster cluster,
                                  ConsensusIndexer multiIndexer, SequencePart sequencePart,
                                  int childCount, BaseSegmentInfo bsInfo,
                                  boolean includeWrapInName, boolean forceUniqueNames)
    throws IOException {

    // Used for a circular alignment to find where matching starts and ends without the unmatched
    // ends of the read.
    MultiIndexer excludeEndsIndexer = multiIndexer.getExcludeEndsIndexer();
    int childIndex = sequencePart.childIndex();
    ScatteredLocalAlignment match = cluster.getMatch(matchIndexOf(sequencePart.locator()));
    BasicSequence bs = match.getBasicSequence();
    boolean isReversed = ReverseTools.isReversedAtChild(match, childIndex);

    String matchName = getMatchName(match, sequencePart, includeWrapInName, forceUniqueNames);
    BasicLocalAlignment childMatch = match.getChildLocalAlignment(childIndex);

    BasicIndexer matchIndexer = new DefaultBasicIndexer(multiIndexer, sequencePart);
    BasicIndexer excludeEndsMatchIndexer =
      new DefaultBasicIndexer(excludeEndsIndexer, sequencePart);

    int childStart, childEnd;
    int childMatchStart, childMatchEnd;
    // For a circular alignment the child range and the matched range are derived from the
    // alignment bounds 0 and length through the part's own indexers. Otherwise they come from the
    // indexer and the child alignment directly.
    if (multiIndexer.isCircular()) {
      childStart = RegionTools.convertFromAlignmentCoordinates(0, matchIndexer);
      childEnd = RegionTools.convertFromAlignmentCoordinates(multiIndexer.getLength(), matchIndexer);
      childMatchStart = RegionTools.convertFromAlignmentCoordinates(0, excludeEndsMatchIndexer);
      childMatchEnd = RegionTools.convertFromAlignmentCoordinates(multiIndexer.getLength(), excludeEndsMatchIndexer);
    } else {
      childStart = matchIndexer.getChildStart();
      childEnd = matchIndexer.getChildEnd();
      childMatchStart = childMatch.getMatchStartPosition();
      childMatchEnd = childMatch.getMatchEndPosition();
    }

    int alignStart;

    if (childMatchStart < childStart || childEnd < childMatchEnd) { // Matched region not within the child bounds
      alignStart = RegionTools.convertFirstPositionBounded(childStart, matchIndexer);
    } else {
      // The read is placed so that its unaligned leading bases sit left of the first matched base.
      // If childStart is 0, childMatchStart is 5 and that base is at alignment position 100,
      // alignStart is 95 and AF writes 96. The result can go below zero.
      int unalignedPrefixLength = childMatchStart - childStart;
      alignStart = RegionTools.convertFirstPositionBounded(childMatchStart, matchIndexer);
      alignStart -= unalignedPrefixLength;
    }

    // Reverse orientation is taken per child, so the parts of one read can differ in orientation.
    writeAF(afWriter, matchName, isReversed, alignStart);

    // Once every consensus column is covered, later reads write no BS lines at all.
    if (!bsInfo.isDone()) {
      writeBaseSegments(bsWriter, matchName, matchIndexer, bsInfo);
    }

    // Each read's own aligned view, from childStart to childEnd, is what RD prints, so its gaps
    // come from the contig alignment.
    writeMatch(rdWriter, matchName, bs,
               childStart, childEnd, childMatchStart, childMatchEnd,
               new GlobalViewIndexer(childMatch, childStart, childEnd, matchIndexer));
  }

  /**
   * Assumes every locator here is an IndexSequenceLocator whose index is the match index in the
   * cluster.
   */
  private int matchIndexOf(SequenceLocator locator) {
    return ((IndexSequenceLocator) locator).getIndex();
  }

  /**
   * Writes a reference's main sequence as a read: uncomplemented, placed at position 1 and matched
   * over its full length.
   */
  private void writeMainAsPseudoMatch(Writer afWriter, Writer bsWriter, Writer rdWriter,
                                      SequenceCluster cluster,
                                      MultiIndexer multiIndexer, BaseSegmentInfo bsInfo)
    throws IOException {

    Sequence mainSequence = cluster.getMainSequence();
    // The read name comes from AceTools so it differs from the contig name written on the CO line.
    String mainSequenceName =
      AceTools.getPseudoReadName(getWritableName(mainSequence.getName()));
    BasicIndexer mainIndexer = multiIndexer.getMainIndexer();

    writeAF(afWriter, mainSequenceName, false, 0);

    if (!bsInfo.isDone()) {
      writeBaseSegments(bsWriter, mainSequenceName, mainIndexer, bsInfo);
    }
    writeMatch(rdWriter, mainSequenceName, mainSequence,
               0, mainSequence.getLength(), 0, mainSequence.getLength(),
               new GlobalViewIndexer(mainIndexer, mainSequence.getLength()));
  }


  /**
   * Emits BS lines for the runs of this read's columns that still lack a base segment, so each
   * consensus column is assigned to the first read, in writing order, that has a base there.
   */
  private void writeBaseSegments(Writer writer, String matchName, BasicIndexer matchIndexer,
                                 BaseSegmentInfo bsInfo) throws IOException {

    int matchEnd = matchIndexer.getSequenceEnd();
    if (matchEnd <= bsInfo.firstNotCovered) { // No need for base segments?
      return;
    }

    int matchStart = matchIndexer.getSequenceStart();
    int coverageBlockStart = -1, coverageBlockEnd = -1;

    // The scan stops early once every column is covered; a block still open then is closed after
    // the loop.
    for (int alignPos = matchStart; alignPos < matchEnd && !bsInfo.isDone(); alignPos++) {

      // A column extends the current block only if this read has a base there and no earlier
      // segment covers it. A gap in the read or an already covered column ends the block.
      if (0 <= matchIndexer.getSequencePosition(alignPos) && !bsInfo.isCovered(alignPos)) {
        if (coverageBlockStart == -1) {
          coverageBlockStart = alignPos;
        }
        coverageBlockEnd = alignPos + 1;
        bsInfo.startOrExtendCovering(alignPos);

      } else {
        // A block [start, end) is written 1-based and inclusive, so columns 10 to 14 become "BS 11
        // 15".
        if (coverageBlockStart != -1) {
          bsInfo.endCovering(coverageBlockEnd);
          // The main sequence is 1-based in ace format.
          writeBS(writer, matchName, coverageBlockStart, coverageBlockEnd);
          coverageBlockStart = coverageBlockEnd = -1;
        }
      }
    }
    if (coverageBlockStart != -1) {
      bsInfo.endCovering(coverageBlockEnd);
      // The main sequence is 1-based in ace format.
      writeBS(writer, matchName, coverageBlockStart, coverageBlockEnd);
    }

  }

  /**
   * Writes an RD block (header, aligned symbols, blank line), then a QA line for the clipping
   * ranges and a DS line. Coordinates are in the read's local aligned view.
   */
  private void writeMatch(Writer writer, String name, BasicSequence bs,
                          int childStart, int childEnd,
                          int matchStart, int matchEnd,
                          BasicIndexer localIndexer) throws IOException {
    writeRD(writer, name, localIndexer.getLength());
    writeAlignedSymbols(writer, localIndexer);
    writer.write('\n');
    writer.write('\n');

    // The quality clip is the sequence's trimmed good region mapped to aligned positions.
    Region goodSeqRegion = TrimTools.getGoodRegion(bs);
    Region goodAlignRegion = RegionTools.convertToAlignmentCoordinates(goodSeqRegion, localIndexer);
    // The alignment clip drops the unmatched prefix and suffix. With local length 120, child range
    // 0 to 100 and match 10 to 90, the bounds are 10 and 110, written as "11 110".
    writeQA(writer, goodAlignRegion.getFirstPos().getMin(), goodAlignRegion.getLastPos().getMax(),
            matchStart - childStart, localIndexer.getLength() - (childEnd - matchEnd));

    writeDS(writer);
    writer.write('\n');
  }

  /**
   * First pass over every cluster, appending one entry to readCounts and duplicateReadNames per
   * cluster in iteration order.
   */
  private void scanReads(Iterable<? extends AssemblySequenceClusterSource> sources) throws IOException {
    for (AssemblySequenceClusterSource source : sources) {
      List<AssemblySequenceCluster> clusters = source.getClusters();
      for (AssemblySequenceCluster cluster : clusters) {
        scanReads(cluster);
      }
    }
  }

  /**
   * Counts the read entries a cluster will produce and decides whether its read names repeat. Up
   * to NAME_BUFFER_SIZE names are checked in a HashSet; past that, names go into an IoListBuffer
   * that is sorted and scanned for equal neighbours.
   */
  private void scanReads(AssemblySequenceCluster cluster) {
    GlobalAlignment ga = cluster.getGlobalAlignment();
    int alignmentLength = ga.getLength(false);
    int readCount = 0;

    Set<String> names = new HashSet<String>();
    Iterator<ScatteredLocalAlignment> matches = cluster.getMatches().iterator();
    int matchIndex = 0;
    // Once a duplicate sets names to null, the condition stays true and this loop just counts the
    // remaining matches.
    while (matches.hasNext() && (names == null || names.size() < NAME_BUFFER_SIZE)) {
      ScatteredLocalAlignment match = matches.next();
      readCount += partCount(ga, alignmentLength, matchIndex++);
      // HashSet.add returns false for a name already present, which marks the cluster as having
      // duplicates.
      if (names != null && !names.add(match.getBasicSequence().getName())) {
        names = null;
      }
    }

    // Reached only when the set filled up before the matches ran out.
    if (matches.hasNext()) {
      IoListBuffer<String> nameBuffer;
      if (names != null) {
        nameBuffer = new IoListBuffer<String>(new DefaultIoList<String>(NAME_BUFFER_SIZE));
        for (String name : names) {
          nameBuffer.add(name);
        }
      } else {
        nameBuffer = null;
      }
      while (matches.hasNext()) {
        ScatteredLocalAlignment match = matches.next();
        readCount += partCount(ga, alignmentLength, matchIndex++);
        if (names != null) {
          String name = match.getBasicSequence().getName();
          // New names are checked only against the full set from the first phase. Repeats among
          // the later names are found by the sort below.
          if (names.contains(name)) {
            names = null;
            nameBuffer.getList().clear();
            nameBuffer = null;
            continue; // Duplicate found, stop collecting names
          }
          // The buffered list holds every name: the first-phase set plus all later names.
          nameBuffer.add(name);
        }
      }
      if (names != null) {
        IoList<String> nameList = nameBuffer.flush().getList();
        try {
          // After sorting, equal names sit next to each other, so one linear scan comparing with
          // the previous name finds any duplicate.
          nameList.sort(null, null);
          String prev = null;
          for (String s : nameList) {
            if (s.equals(prev)) {
              names = null;
              nameList.clear();
              nameList = null;
              break;
            }
            prev = s;
          }
        } catch (InterruptedException e) {
        } finally {
          // The list is cleared in every case once checked, to release its contents.
          if (nameList != null) {
            nameList.clear();
          }
        }
      }
    }
    // Both lists grow by exactly one entry per cluster, keeping them aligned with the cluster
    // order used by write.
    readCounts.add(readCount);
    duplicateReadNames.add(names == null);
  }

  /**
   * Returns how many read entries writeCluster will emit for one match. An unwrapped match gives
   * one per child. In a wrapped match, a child crossing alignmentLength gives 2 (head and tail)
   * and every other child gives 1.
   */
  private int partCount(GlobalAlignment ga, int alignmentLength, int matchIndex) {
    if (!ga.isMatchWrapped(true, matchIndex)) {
      return ga.getMatchChildCount(matchIndex);
    } else {
      int count = 0;
      int childCount = ga.getMatchChildCount(matchIndex);
      for (int child = 0; child < childCount; child++) {
        int matchStart = ga.getMatchStart(true, matchIndex, child);
        int matchEnd = ga.getMatchEnd(true, matchIndex, child);
        if (matchStart < alignmentLength && alignmentLength < matchEnd) {
          count += 2;
        } else {
          ++count;
        }
      }
      return count;
    }
  }

  /**
   * Writes "AS contigs reads". The second number is the total of readCounts over all clusters plus
   * one pseudo read per cluster of a reference source; for example 2 clusters with 10 and 5
   * entries from one reference source give "AS 2 17".
   */
  private void writeAS(Writer writer, Iterable<? extends AssemblySequenceClusterSource> sources)
    throws IOException {
    int numContigs = 0;
    long numBasePairsInContigs = 0;
    int clusterIndex = 0;
    for (AssemblySequenceClusterSource source : sources) {
      List<AssemblySequenceCluster> clusters = source.getClusters();
      int clustersInSource = clusters.size();
      numContigs += clustersInSource;

      for (int i = 0; i < clustersInSource; i++) {
        // clusterIndex runs across all sources in the same order scanReads used.
        numBasePairsInContigs += readCounts.get(clusterIndex++);
      }
      
      if (!source.isDeNovoResult()) { // Each reference contains its own pseudo read.
        numBasePairsInContigs += clustersInSource;
      }
    }
    writer.write("AS " + numContigs + " " + numBasePairsInContigs + "\n");
  }

  /**
   * The trailing "U" marks the contig as uncomplemented.
   */
  private void writeCO(Writer writer, String name,
                       int alignLength, int matchCount, int baseSegmentCount) throws IOException {
    writer.write("CO " + name + " " + alignLength + " " + matchCount + " " +
                   baseSegmentCount + " U\n");
  }

  /**
   * Writes a constant quality of 50 for every consensus base, LINE_WIDTH values per line. A length
   * of 0 writes only the "BQ" line.
   */
  private void writeBQ(Writer writer, int consensusLength) throws IOException {
    writer.write("BQ\n");
    // One full row: " 50" repeated LINE_WIDTH times (180 characters) plus a newline, built once
    // and reused.
    char[] line = new char[LINE_WIDTH * 3 + 1];
    for (int i = 0; i < LINE_WIDTH; i++) {
      line[3 * i] = ' ';
      line[3 * i + 1] = '5';
      line[3 * i + 2] = '0';
    }
    line[line.length - 1] = '\n';
    int lines = consensusLength / LINE_WIDTH;
    
    for (int i = 0; i < lines; i++) {
      writer.write(line);
    }
    // The remainder reuses the start of the row. For a length of 130, two full rows are written,
    // then 10 values (30 characters) and a newline.
    int missing = consensusLength - lines * LINE_WIDTH;
    if (missing > 0) {
      writer.write(new String(line, 0, missing * 3));
      writer.write('\n');
    }
  }

  /**
   * "C" for a complemented read, "U" otherwise; the 0-based start becomes 1-based.
   */
  private void writeAF(Writer writer, String name, boolean isReversed, int alignStart)
    throws IOException {
    writer.write("AF " + name + " " + (isReversed ? "C" : "U") + " " + (alignStart + 1) + "\n");
  }

  /**
   * start is 0-based inclusive and end is exclusive, which equals the 1-based inclusive end.
   */
  private void writeBS(Writer writer, String name, int start, int end) throws IOException {
    writer.write("BS " + (start + 1) + " " + end + " " + name + "\n");
  }

  /**
   * The length is the padded (aligned) length of the read.
   */
  private void writeRD(Writer writer, String name, int fullMatchLength) throws IOException {
    writer.write("RD " + name);
    writer.write(" " + fullMatchLength);
    // The two zeros declare no whole-read info items and no read tags.
    writer.write(" 0 0\n");

  }

  /**
   * Takes 0-based, end-exclusive ranges and writes them 1-based and inclusive; an empty quality
   * range or alignment range is written as -1 -1.
   */
  private void writeQA(Writer writer, int qStart, int qEnd, int aStart, int aEnd)
    throws IOException {

    writer.write("QA " + (qStart == qEnd ? -1 : qStart + 1));
    writer.write(" " + (qStart == qEnd ? -1 : qEnd));
    writer.write(" " + (aStart < aEnd ? aStart + 1 : -1));
    writer.write(" " + (aStart < aEnd ? aEnd : -1) + "\n");
  }

  /**
   * Every read gets the same TIME value, formatted once in the constructor.
   */
  private void writeDS(Writer writer) throws IOException {
    writer.write("DS VERSION: 1 TIME: " + dateTime + "\n");
  }

  /**
   * Writes a CT tag block of type "comment" with the program name and date. Each entry of comments
   * becomes one line inside the braces.
   */
  private void writeCTcomment(Writer writer, String contigName,
                              int start, int end, boolean transferableOnReassemble,
                              String[] comments) throws IOException {

    writer.write("CT{\n");
    writer.write(contigName);

    writer.write(" comment ");
    writer.write(programName);

    // The coordinates for start and end are always written 1-based in
    // Ace format.
    writer.write(" " + (start + 1) + " " + end + " ");
    writer.write(ymd);
    // NoTrans is written when the tag is not to be carried over on reassembly.
    if (!transferableOnReassemble) {
      writer.write(" NoTrans");
    }
    writer.write("\n");
    for (String s : comments) {
      writer.write(s);
      writer.write("\n");
    }
    writer.write("}\n");
  }

  /**
   * Builds the read name used on the AF, BS and RD lines. The sequence name gets a suffix per
   * child: "/1" or "/2" for paired ends, "_spliced_2_of_3" or "_scattered_2_of_3" for other
   * multi-child matches, and nothing for a single child.
   */
  private String getMatchName(ScatteredLocalAlignment match, SequencePart part,
                              boolean includeWrapInName, boolean forceUniqueNames) {
    BasicSequence bs = match.getBasicSequence();
    int matchIndex = matchIndexOf(part.locator());
    int childIndex = part.childIndex();
    String childSuffix;
    int childCount = match.getChildLocalAlignmentCount();
    if (childCount == 1) {
      childSuffix = "";
    } else if (childCount == 2 && match instanceof PairedEndLocalAlignment) {
      childSuffix = "/" + (childIndex + 1);
    } else if (match instanceof SplicedLocalAlignment) {
      childSuffix = "_spliced_" + (childIndex + 1) + "_of_" + childCount;
    } else {
      childSuffix = "_scattered_" + (childIndex + 1) + "_of_" + childCount;
    }
    // Parts that cross the alignment end add "/" and the lower-cased name of their wrap value, so
    // the head and tail of one child get different names.
    if (includeWrapInName) {
      childSuffix += "/" + part.wrap().name().toLowerCase();
    }

    // Read names may repeat within an assembly, so the read index is appended
    // when unique names are required.
    return getWritableName(bs.getName()) + (forceUniqueNames ? "_" + (matchIndex + 1) : "") +
      childSuffix;
  }

  /**
   * Every record written here separates fields with spaces, so spaces inside a name become
   * underscores to keep it a single field.
   */
  private String getWritableName(String name) {
    return name.replace(' ', '_');
  }

}
