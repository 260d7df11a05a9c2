package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.data.bioinformatics.sequences.symbol.SubSymbolContainerValue;

/**
 * A block of symbols starting at an offset within a symbol container.
 */
public abstract class SubSymbolContainer
    implements SymbolBlock, Comparable<SubSymbolContainer> {

  /**
   * The start position
   */
  private int start;

  @Override
  public int getOffset() {
    return start;
  }

  @Override
  public void setOffset(int position) {
    start = position;
  }

  /**
   * The compareTo() method returns negative, zero, or positive values depending
   * on whether the end position (offset plus length) of this container is less
   * than, equal to, or greater than that of the target.
   * {@inheritDoc}
   */
  @Override
  public int compareTo(SubSymbolContainer o) {
    // Orders by end position only. Start 0 with length 10 and start 5 with length 5 compare equal,
    // so a sorted set keeps just one of them. Changing the offset or length while a container is
    // inside a sorted set misplaces it.
    int last = o.start + o.getLength();
    int first = start + getLength();
    return first - last;
  }

  public BulkByteIterator getSymbolIterator(int beginPosition, int endPosition) {
    throw new UnsupportedOperationException();
  }

  public BulkByteIterator getResidueIterator(Alphabet alphabet,
      final int beginPosition, int endPosition) {
    throw new UnsupportedOperationException();
  }


  public abstract byte[] getSymbols();


  public abstract void delete();

  /**
   * Reads from the last byte toward index 0. moveTo sets the index of the next byte to read.
   */
  protected class BackwardByteIterator implements MovableByteIterator {

    byte[] bytes;

    int position;

    public BackwardByteIterator(byte[] bytes) {
      this.bytes = bytes;
      position = bytes.length - 1;
    }

    public void moveTo(int position) {
      this.position = position;
    }

    public boolean hasNext() {
      // An empty array starts at position -1 and reports no next byte.
      return position >= 0 && bytes.length>0;
    }

    public byte next() {
      // Returns the byte at position and then moves to position - 1. getPosition gives the next
      // index to be read.
      return bytes[position--];
    }
    
    public int getPosition(){
      return position;
    }

  }

  
  /**
   * Only the offset is carried here. Subclasses restore their own fields.
   */
  public void restoreValue(SubSymbolContainerValue data) {
    start = data.start;
  }

  public void writeValue(SubSymbolContainerValue data) {
    data.start = start;
  }

}
