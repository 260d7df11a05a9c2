/*
 * A SymbolSource of a fixed length whose every position holds the same fill symbol. It reports no
 * name, counts as linear, and throws on residue iteration.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

public class ConstantSymbolSource implements SymbolSource{

  private final int length;

  private final byte fillSymbol;

  private final Alphabet alphabet;

  public ConstantSymbolSource(int length, byte fillSymbol, Alphabet alphabet){
    this.length = length;
    this.fillSymbol = fillSymbol;
    this.alphabet = alphabet;
  }

  @Override
  public String getName() {
    return null;
  }

  @Override
  public int getLength() {
    return length;
  }

  @Override
  public boolean isLinear() {
    return true;
  }

  @Override
  public Alphabet getAlphabet() {
    return alphabet;
  }

  @Override
  public BulkByteIterator getSymbolIterator() {
    return getSymbolIterator(0, length);
  }

  @Override
  public BulkByteIterator getSymbolIterator(int fStart, int fEnd) {
    return new BulkByteIterator() {
      int position = 0;
      // Positions are relative to fStart. The iterator yields fEnd - fStart symbols, capped at
      // length; for example, a source of length 5 asked for 2..10 yields 5.
      int end = Math.min(length, fEnd-fStart);
      @Override
      public void moveTo(int position) {
        // Moves are clamped to end, so hasNext and fill see no symbols past it.
        this.position = Math.min(position, end);
      }

      @Override
      public int getPosition() {
        return position;
      }

      @Override
      public byte next() {
        // Past the end it returns -1 instead of throwing.
        if(position < end){
          position++;
          return fillSymbol;
        } else {
          return -1;
        }
      }

      @Override
      public boolean hasNext() {
        return position < end;
      }

      @Override
      public int fill(byte[] buffer) {
        return fill(buffer, 0, buffer.length);
      }

      @Override
      public int fill(byte[] buffer, int offset, int length) {
        // An offset at or past the buffer end copies nothing.
        if(offset > buffer.length-1) return 0;

        // Copies no more than the space after offset, the requested length and the symbols left
        // before end, then advances position by that many.
        int fillCount = Math.min(Math.min(buffer.length - offset, length), end-position);
        Arrays.fill(buffer, offset, offset + fillCount, fillSymbol);
        position += fillCount;
        return fillCount;
      }
    };
  }

  @Override
  public BulkByteIterator getResidueIterator() {
    throw new UnsupportedOperationException();
  }

  @Override
  public BulkByteIterator getResidueIterator(int fStart, int fEnd) {
    throw new UnsupportedOperationException();
  }
}
