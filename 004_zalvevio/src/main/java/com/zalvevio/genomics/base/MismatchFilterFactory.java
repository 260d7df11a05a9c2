/*
 * Creates collectors that run only when no target symbol is set. Each one counts, per symbol, how
 * many reads support it as the alternative and how many as reference, then flags symbols whose
 * error share is too high. On later positions it clears the alternative on reads that support a
 * flagged symbol. supportsSymbol judges support by walking the symbol runs before the read
 * position in descending cyclic order.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

public class MismatchFilterFactory implements PositionCountSource {

  private int     minCount;
  private byte[]  symbols;

  /**
   * Maps a symbol code to its position in symbols; the array holds 4 entries, so codes must be
   * 0..3.
   */
  private byte[] symbolIndex;


  private double maxErrorRate;

  public MismatchFilterFactory(int depth, byte[] symbols, double errorRate) {
    minCount = depth;
    this.symbols = symbols;
    maxErrorRate = errorRate;
    symbolIndex = new byte[4];

    for(byte i = 0; i < symbols.length; i++) {
      symbolIndex[symbols[i]] = i;
    }

  }

  @Override
  public ListenerChain getNext() {
    return this;
  }

  @Override
  public int getPositionCount() {
    return 1;
  }

  @Override
  public PositionCountHandler getSink() {
    // Returns a new collector on each call, each with its own counts and flags.
    return new MismatchCollector();
  }

  private class MismatchCollector implements PositionCountHandler {

    private int[]  referenceSupport = new int[4];
    private int[]  alternativeSupport = new int[4];

    private int target;

    /**
     * Set only in done, so onPosition acts on the flags left by the latest done.
     */
    private boolean[] flagged = new boolean[4];

    public MismatchCollector() {}

    @Override
    public void init(int start, int end, int contigLength, byte symbol) {
      target = symbol;
      for(int i = 0; i < referenceSupport.length; i++) {
        referenceSupport[i] = 0;
        alternativeSupport[i] = 0;
      }
    }

    @Override
    public void onPosition(PositionInfo info) {

      byte symbol = info.getAlternativeSymbol2();

      if(target == -1 && symbol >= 0 && symbol <= 3) {
        // drop an alternative flagged with an excessive error rate when this read supports it
        if(flagged[symbol]) {
          if(supportsSymbol(info, symbol)) {
            // Clearing the alternative drops this read's call for a flagged symbol.
            info.setAlternativeSymbol12((byte) -1);
          }
        }
      }
    }

    private boolean supportsSymbol(PositionInfo info, byte s) {

      byte symbol = info.getReadOrientedSymbol(s);

      byte next = -1;

      int index = info.getReadPosition();
      byte[] sequence = info.getReadSymbols();

      // convert the position to read orientation
      if(info.isReverse()) {
        // Reverse reads are indexed from the other end.
        index = sequence.length - index - 1;
        if(info.getSymbol() == -1)
          index++; // include the deleted symbol if the position is a deletion
      }

      int nprev = index + 1;
      int npos = index - 1;

      // skip the run of the symbol after the position
      while(nprev < sequence.length && sequence[nprev] == symbol) {
        nprev++;
      }

      // next becomes the first symbol after that run, or stays -1 when the run reaches the end of
      // the read.
      if(nprev < sequence.length) {
        next = sequence[nprev];
      }

      // Examine the preceding bases
      int count = 0;
      boolean forward = true;

      byte start = symbolIndex[symbol];
      byte alt = start;

      // Each pass counts a run of symbols[alt] going backwards from npos, then steps alt down
      // cyclically; once every symbol has been visited, the return happens on the starting
      // symbol's run.
      while(true) {

        count = 0;

        while (npos >= 0 && sequence[npos] == symbols[alt]) {
          count++;
          npos--;
        }

        // on the first pass, check the symbols before and after the runs against the alphabet order
        if (forward && npos >= 0 && next != -1) {

          if (sequence[npos] == 4 || next == 4)
            return false;

          // Map alphabet symbols to integers according to rotation starting from start
          int prev = symbolIndex[sequence[npos]];
          // next is reused here as an alphabet position.
          next = symbolIndex[next];

          if(prev > start) {
            prev -= symbolIndex.length;
            next -= symbolIndex.length;
          }

          if(next < prev)
            next += symbolIndex.length;

          // After rotation, a next position below start rejects the read.
          if(start > next)
            return false;
        }

        if(alt == start && !forward) {
          // back at the starting symbol: supported if its run is long enough
          return count >= minCount;
        }

        forward = false;

        if(--alt < 0)
          alt += symbols.length;
      }

    }

    private void countSupport(PositionInfo info) {

      byte symbol = info.getAlternativeSymbol2();

      if (target != -1 || symbol > 3)
        return;

      // Alternative -1 adds reference support to every symbol the read supports.
      if(symbol == -1) {
        for(int i = 0; i < referenceSupport.length; i++) {
          if(supportsSymbol(info, (byte)i)) {
            referenceSupport[i]++;
          }
        }
      }
      else if (supportsSymbol(info, symbol)) {
        alternativeSupport[symbol]++;
      }

    }

    @Override
    public void handleMatch(PositionInfo info, int reads) {
      countSupport(info);
    }

    @Override
    public void handleDelete(PositionInfo info, int reads) {
      countSupport(info);
    }

    @Override
    public void done(int count) {

      for(int i = 0; i < alternativeSupport.length; i++) {

        flagged[i] = false;

        if(alternativeSupport[i] > 0) {

          // Alternative support 3 with reference support 9 gives error 1 - 3/12 = 0.75, which is
          // flagged when maxErrorRate is 0.5.
          double error = 1.0 - ((double)alternativeSupport[i]) / (alternativeSupport[i] + referenceSupport[i]);

          // The 1e-6 margin leaves an error exactly at maxErrorRate unflagged.
          if(error >= (maxErrorRate + 1e-6))
            flagged[i] = true;

        }
      }
    }

    @Override
    public int getCount() {
      return getPositionCount();
    }
  }
}
