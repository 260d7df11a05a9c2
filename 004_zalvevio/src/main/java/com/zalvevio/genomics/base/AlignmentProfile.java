/*
 * Lays out profile columns over a reference window, with insert columns placed before each
 * reference position. It fills one row of symbols per read and per mate as reads are fed in, and
 * collapses each group of rows into per-column consensus symbols and mean qualities. For each read
 * the caller runs beginRead, then recordPair for each covered column, then recordFlag. A change in
 * the index passed to recordFlag closes the previous group, and isRecorded on the last column
 * closes the final group, calls finishColumn and ends a pass. Qualities are stored only from the
 * second pass on, and subclasses receive each group's result through emitConsensus.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class AlignmentProfile implements MappedSite {

  // Marks a column that has no symbol for the read
  public static final byte MISSING = -3;


  protected int start;
  protected int end;
  /**
   * Length of every row and of consensus, fixed by the constructor.
   */
  protected int columnCount;

  // Buffer used for the current read
  private byte[] readSymbols;
  private byte[] mateSymbols;
  private int[] qualities;

  // Current column in the alignment
  private int cursor;

  // Rows collected for the current profile slice
  private List<byte[]> readRows;
  private List<byte[]> mateRows;
  private List<int[]> qualityRows;

  // Mapping between profile columns and their alignment coordinates
  protected List<Integer> refPositions;
  /**
   * -1 marks a reference column; values from 0 up count the insert columns placed before that
   * position.
   */
  private List<Integer> offsets;

  // Number of completed passes; qualities are only tracked after the first one
  private int iterations;

  /**
   * Index passed to the previous recordFlag, or -1 when no group is open; a different index closes
   * the open group.
   */
  private int lastKey;
  /**
   * Set by beginRead and used by recordFlag as the strand count slot, so it must lie in 0..4.
   */
  private int currentIndex;

  /**
   * Holds the reference residue of each reference column and -1 for each insert column;
   * computeConsensus builds its own local array and leaves this one untouched.
   */
  protected byte[] consensus;

  protected List<Integer> firstCoords;
  protected List<Integer> secondCoords;

  protected boolean hasReverse;
  protected boolean hasForward;

  protected int readCount;

  /**
   * One slot per read index for each strand, cleared with every group.
   */
  protected int[] reverseCounts;
  protected int[] forwardCounts;

  public AlignmentProfile(int start, int end, SymbolSource source, GlobalAlignment alignment, int maxInsertSize) {

    this.start = start;
    this.end = end;

    readSymbols = new byte[0];
    mateSymbols = new byte[0];

    refPositions = new ArrayList<>();
    offsets = new ArrayList<>();

    List<Byte> refSymbols = new ArrayList<>();
    readRows = new ArrayList<>();
    mateRows = new ArrayList<>();
    qualityRows = new ArrayList<>();

    lastKey = -1;

    firstCoords = new ArrayList<>();
    secondCoords = new ArrayList<>();

    reverseCounts = new int[5];
    forwardCounts = new int[5];

    final ByteIterator symbols = source.getResidueIterator(start, end);

    // Insert columns of a position come before its reference column: for start=10, end=12, with
    // width 2 at 11 and 0 elsewhere, the columns are (10,-1), (11,0), (11,1), (11,-1), giving
    // columnCount 4.
    for(int i = start; i <= end; i++) {
      int rep = alignmentWidth(alignment, i);
      for(int n = 0; n < rep; n++) {
        // At end only insert columns are added, at most maxInsertSize+1 of them, and no residue is
        // read for end.
        if(i < end || n <= maxInsertSize) {
          refPositions.add(i);
          offsets.add(n);
          refSymbols.add((byte) -1);
        }
      }

      if(i < end) {
        refPositions.add(i);
        offsets.add(-1);
        refSymbols.add(symbols.next());
      }
    }

    columnCount = refPositions.size();

    consensus = new byte[columnCount];
    for(int i = 0; i < consensus.length; i++)
      consensus[i] = refSymbols.get(i);

    // Opens the first group with empty lists and zeroed counts.
    resetState();
  }

  /**
   * Difference of the two alignment positions reported for pos; the constructor uses it as the
   * number of insert columns for pos.
   */
  private int alignmentWidth(GlobalAlignment alignment, int pos) {
    return alignment.getAlignmentPositionMain(false, pos, true) - alignment.getAlignmentPositionMain(false, pos, false);
  }

  @Override
  public final int getStart3() {
    return start;
  }

  @Override
  public final int getEnd3() {
    return end;
  }

  @Override
  public final void beginRead(int position, int offset, int index) {

    currentIndex = index;

    // Fresh arrays for each read, because recordFlag stores these arrays in the row lists and
    // reusing them would overwrite earlier rows.
    readSymbols = new byte[columnCount];
    mateSymbols = new byte[columnCount];

    if(iterations > 0) {
      qualities = new int[columnCount];
    }

    // The (position, offset) pair must name an existing column, since the loop below stops only on
    // a match.
    cursor = 0;

    // Mark the columns before the read start as missing
    while(!(refPositions.get(cursor) == position && offsets.get(cursor) == offset)) {
      readSymbols[cursor] = MISSING;
      mateSymbols[cursor] = MISSING;
      if(iterations > 0)
        qualities[cursor] = -1;
      cursor++;
    }
  }

  @Override
  public final boolean covers(int position, int offset) {
    for(int i = 0; i < refPositions.size(); i++) {
      if(refPositions.get(i) == position && offsets.get(i) == offset)
        return true;
    }
    return false;
  }

  @Override
  public final void recordPair(byte symbol, byte mateSymbol, int quality, int offset) {

    // A reference column reached while the cursor still sits on insert columns means the read has
    // no insertion there; those columns get -1, which consensus counts as a symbol, rather than
    // MISSING.
    if(offset == -1) {
      // Fill the remaining insert columns before this reference column with -1, for both the read and mate
      while(offsets.get(cursor) > -1) {
        readSymbols[cursor] = -1;
        mateSymbols[cursor] = -1;
        if(iterations > 0)
          qualities[cursor] = -1;
        cursor++;
      }
    }

    // Map N and unknown symbols to missing
    if(symbol == 4 || symbol == -2) symbol = MISSING;
    if(mateSymbol == 4 || mateSymbol == -2) mateSymbol = MISSING;

    // Writes at the cursor, so calls must follow column order starting from the column where
    // beginRead stopped.
    readSymbols[cursor] = symbol;
    mateSymbols[cursor] = mateSymbol;

    if(iterations > 0)
      qualities[cursor] = quality;

    cursor++;
  }

  /**
   * Receives one group's consensus symbols, the mean qualities (-1 where there is none) and the
   * two mate coverage masks.
   */
  protected abstract void emitConsensus(byte[] consensus, int[] consensusQualities, boolean[] mnpFirst, boolean[] mnpSecond);

  protected abstract void finishColumn();

  /**
   * Clears per-group state; the coordinates and strand counts restart with each group.
   */
  private void resetState() {

    readCount = 0;

    hasReverse = false;
    hasForward = false;

    readRows.clear();
    mateRows.clear();
    qualityRows.clear();

    for(int i = 0; i < reverseCounts.length; i++) {
      reverseCounts[i] = 0;
      forwardCounts[i] = 0;
    }

    firstCoords.clear();
    secondCoords.clear();
  }

  @Override
  public final void recordFlag(boolean forward, int start, int end, int index) {

    // Runs before this read is added, so the closing group holds only rows with the earlier index.
    if(lastKey != -1 && index != lastKey) {
      // compute consensus for individual profile slice
      computeConsensus();
    }

    lastKey = index;

    if(forward)
      forwardCounts[currentIndex]++;
    else
      reverseCounts[currentIndex]++;

    // Mark any trailing positions as missing
    while(cursor < columnCount) {
      readSymbols[cursor] = MISSING;
      mateSymbols[cursor] = MISSING;
      if(iterations > 0)
        qualities[cursor] = -1;
      cursor++;
    }

    // Add current rows
    readRows.add(readSymbols);
    mateRows.add(mateSymbols);

    if(iterations > 0)
      qualityRows.add(qualities);

    readCount++;

    hasReverse |= !forward;
    hasForward |= forward;

    firstCoords.add(start);
    secondCoords.add(end);
  }

  private void computeConsensus() {

    // Generate the consensus of the collected rows
    byte[] consensus = new byte[columnCount];
    int[] consensusQualities = new int[columnCount];

    // Runs first because it may rewrite the second-to-last read row, which the vote below reads.
    resolveAmbiguous(consensus);

    // mnpFirst marks the columns where the second-to-last mate row has a symbol, and mnpSecond
    // does the same for the last mate row; with too few rows a mask stays all false.
    boolean[] mnpFirst = coverageMask(2, mateRows, columnCount);
    boolean[] mnpSecond = coverageMask(1, mateRows, columnCount);

    // Loop over columns of the profile
    for(int i = 0; i < consensus.length; i++) {

      int totalQuality = 0;
      int qualityCount = 0;

      byte cons = MISSING;
      boolean conflict = false;

      Iterator<int[]> qualities = qualityRows.iterator();

      // Check consensus based on first strand
      for(byte[] row : readRows) {

        byte symbol = row[i];
        int quality = -1;

        if(iterations > 0)
          quality = qualities.next()[i];

        // The quality was read before this skip, which keeps the quality iterator aligned with the
        // rows.
        if(symbol == MISSING)
          continue;

        if(cons == MISSING) {
          // first symbol: use
          cons = symbol;
        } else if(cons != symbol) {
          // Any disagreement empties the column: reads A and C give MISSING with quality -1, and
          // the mates are not consulted.
          cons = MISSING;
          totalQuality = 0;
          qualityCount = 0;
          conflict = true;
          break;
        }

        if(quality != -1) {
          totalQuality += quality;
          qualityCount++;
        }
      }

      if(cons == MISSING && !conflict) {

        // A fresh iterator, because the mate rows pair with the same quality rows as the read
        // rows.
        qualities = qualityRows.iterator();

        // If the first strand gives no symbol and no conflict, check consensus on the second strand
        for(byte[] row : mateRows) {

          byte symbol = row[i];
          int quality = -1;

          if(iterations > 0)
            quality = qualities.next()[i];

          if(symbol == MISSING)
            continue;

          if(cons == MISSING) {
            // first symbol: use
            cons = symbol;
          } else if(cons != symbol) {
            cons = MISSING;
            totalQuality = 0;
            qualityCount = 0;
            conflict = true;
            break;
          }

          if(quality != -1) {
            totalQuality += quality;
            qualityCount++;
          }
        }
      }

      // Compute average quality
      if(qualityCount == 0) {
        consensusQualities[i] = -1;
      }
      else {
        // Integer mean over agreeing rows that have a quality: A at 30 and A at 20 give 25.
        consensusQualities[i] = totalQuality / qualityCount;
      }

      // Store consensus for this position
      consensus[i] = cons;
    }

    emitConsensus(consensus, consensusQualities, mnpFirst, mnpSecond);

    // Clearing here opens the next group.
    resetState();
  }

  private void resolveAmbiguous(byte[] consensus) {

    // with more than one row, let the resolved votes fill in the second-to-last read row
    if(readRows.size() > 1) {

      for(int i = 0; i < consensus.length; i++) {

        // Builds votes from every row for column i; PileupVariantBuilder.resolveEnds processes the
        // list before one entry is read back.
        List<PositionInfoValue> profile = buildVotes(i, mateRows, readRows);

        PileupVariantBuilder.resolveEnds(profile);

        // Votes are in row order, so entry size-2 matches the second-to-last read row; a result of
        // -2 from getAlt2 leaves that row unchanged.
        int index = readRows.size()-2;

        byte symbol = profile.get(index).getAlt2();

        if(symbol != -2) {
          readRows.get(index)[i] = symbol;
        }
      }
    }
  }

  // Mark the columns covered by the mate row `level` places from the end
  private boolean[] coverageMask(int level, List<byte[]> mateRows, int size) {

    boolean[] isSingleStrand = new boolean[size];

    for(int i = 0; i < isSingleStrand.length; i++) {

      // With fewer than level rows, id is negative and the column stays false.
      int id = mateRows.size() - level;

      if(id >= 0)
        isSingleStrand[i] = (mateRows.get(id)[i] != MISSING);
    }

    return isSingleStrand;

  }

  private List<PositionInfoValue> buildVotes(int i, List<byte[]> mateRows, List<byte[]> readRows) {

    List<PositionInfoValue> votes = CreateList.of();

    // j runs from the row count down to 1 while index rises from 0, so with three rows the third
    // argument is 3, 2 and 1 for rows 0, 1 and 2.
    for(int j = readRows.size(); j > 0; j--) {

      int index = readRows.size()-j;

      byte symbol1 = mateRows.get(index)[i];
      byte symbol2 = readRows.get(index)[i];

      symbol1 = toUnknown(symbol1);
      symbol2 = toUnknown(symbol2);

      votes.add(new PositionInfoValue(symbol1, symbol2, j));

    }

    return votes;
  }

  private byte toUnknown(byte symbol) {
    // MISSING becomes -2 in votes, the same value resolveAmbiguous skips.
    return symbol == MISSING ? (byte)-2 : symbol;
  }

  @Override
  public final boolean isRecorded(int position, int offset) {
    // Only the last column ends a pass; lastKey is cleared first so the next recordFlag does not
    // close an already emitted group.
    if(position == refPositions.get(columnCount - 1) && offset == offsets.get(columnCount - 1)) {
      lastKey = -1;
      computeConsensus();
      finishColumn();
      // From here on, beginRead and recordFlag also keep quality rows.
      iterations++;
      return true;
    }
    return false;
  }

  @Override
  public final int size() {
    // Returns the number of completed passes, not a count of columns or reads.
    return iterations;
  }

  @Override
  public String toString() {
    return "" + start + " " + end;
  }

  @Override
  public final int compareTo(Integer i) {
    // Compares a position against start: 12 against start 10 gives -1, and 8 gives 1.
    if(i > start) return -1;
    else if(i < start) return 1;
    return 0;
  }

  @Override
  public final boolean equals(Object o) {
    // Equality, like hashCode, depends only on start.
    if(o instanceof AlignmentProfile)
      return compareTo(((AlignmentProfile) o).getStart3()) == 0;

    return false;
  }

  @Override
  public final int hashCode() {
    return start;
  }

}
