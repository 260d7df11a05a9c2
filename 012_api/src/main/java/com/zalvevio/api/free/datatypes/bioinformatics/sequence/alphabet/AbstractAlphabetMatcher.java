package com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

/**
 * n is the sequence length and m the pattern length. position is -1 until the first match, and
 * done stays set once a search fails.
 */
abstract class AbstractAlphabetMatcher implements AlphabetMatcher {
  
  byte[] buffer;
  int offset, count;
  
  private final AlphabetPattern pattern;
  private final int n, m;
  private final boolean allowWrapping;
  
  private int position = -1; // current match position
  private Region.Strand strand; // current match strand
  private boolean done; // processing is done
  
  AbstractAlphabetMatcher(AlphabetPattern pattern, int size, boolean allowWrapping) {
    this.pattern = pattern;
    n = size;
    m = pattern.length();
    this.allowWrapping = allowWrapping;
  }
  
  // API
  
  public final AlphabetPattern pattern() {
    return this.pattern;
  }
  
  public boolean allowWrapping() {
    return this.allowWrapping;
  }
  
  public int position() {
    return this.position;
  }
  
  public Region.Strand strand() {
    return this.strand;
  }
  
  public String toString() {
    return "AlphabetMatcher[" + this.pattern + ", " + this.allowWrapping + ", " + this.n + ", " + this.position + "]";
  }
  
  // FIND
  
  public final boolean find() {
    if (this.done) return false;
    if (n < m) { // pattern longer than sequence
      this.done = true;
      return false;
    }
    // Starting one past the last match lets matches overlap. Wrapped matches are tried only after
    // no regular match remains, so positions come out in increasing order.
    int start = this.position + 1; // where to start the search
    if (start > n) { // end of sequence
      this.done = true;
      return false;
    }
    Pair<Integer, Region.Strand> result;
    // find on non-wrapping sequence from regular position
    result = find(start);
    if (result != null) {
      this.position = result.left();
      this.strand = result.right();
      return true;
    }
    // find across the wrap-around point
    if (this.allowWrapping && start < n) {
      result = findWrapped(start);
      if (result != null) {
        this.position = result.left();
        this.strand = result.right();
        return true;
      }
    }
    // done
    this.done = true;
    return false;
  }
  
  // HELPERS
  
  private Pair<Integer, Region.Strand> findWrapped(int start) {
    // w is the tail [min, n) followed by the head [0, m - 1), so a match can cross the end by at
    // most m - 1 symbols. With n = 10, m = 4 and start 0, min is 7 and w holds symbols 7, 8, 9, 0,
    // 1, 2; a hit at w index 1 is position 8.
    int min = Math.max(start, n - (m - 1));
    int max = m - 1;
    byte[] w = ArrayTools.concatenate(getSymbols(min, n), getSymbols(0, max));
    Pair<Integer, Region.Strand> result = this.pattern.kmpSearch(w, 0, w.length);
    if (result != null)
      return Pair.of((result.left() < n - min) ? min + result.left() : result.left(), result.right());
    else
      return null;
  }
  
  private Pair<Integer, Region.Strand> find(int start) {
    if ((n - m) < start) return null;
    // An empty pattern matches immediately at start.
    if (m == 0) return Pair.of(start, pattern.strand());
    
    int current = start;
    while (current <= n - m) {
      fillBuffer(current, n, m);
      // kmpSearch indexes into the buffer, so the hit is moved back to sequence coordinates by
      // subtracting offset.
      Pair<Integer, Region.Strand> result = this.pattern.kmpSearch(this.buffer, this.offset, this.offset + this.count);
      if (result != null)
        return Pair.of(current + result.left() - this.offset, result.right());
      // The next window overlaps the last m - 1 symbols, so a match straddling two windows is
      // still seen. With count 100 and m 4 the search moves on by 97.
      current += this.count - m + 1;
    }
    return null;
  }
  
  // get a sequence of symbols buffered (used by findWrapped)
  private byte[] getSymbols(int from, int to) {
    byte[] r = new byte[to - from];
    int current = from;
    while (current < to) {
      // Asks for at least one symbol and copies all count read; this relies on fillBuffer not
      // reading beyond to.
      fillBuffer(current, to, 1);
      System.arraycopy(this.buffer, this.offset, r, current - from, this.count);
      current += this.count;
    }
    return r;
  }
  
  // METHODS
    
  /**
   * \brief Fills the buffer field to contain at least k symbols starting at
   *        index start, reading no further than end.
   *
   * The actual number read is stored in the count field, and the offset into
   * the buffer is stored in offset.
   */
  protected abstract void fillBuffer(int start, int end, int k);

}
