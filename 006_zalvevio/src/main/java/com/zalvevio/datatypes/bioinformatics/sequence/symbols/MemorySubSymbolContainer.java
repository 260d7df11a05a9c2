package com.zalvevio.datatypes.bioinformatics.sequence.symbols;

import com.zalvevio.api.base.util.iterator.AbstractMappedByteArrayIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteArrayIterator;
import com.zalvevio.api.base.util.iterator.ReverseByteArrayIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

/**
 * A subsymbol container implementation which uses fast access symbol containers
 * to store symbols.
 * <br><br>
 * This implementation is an ephemeral implementation which does never persist.
 */
public class MemorySubSymbolContainer extends AbstractSubSymbolContainer {

  /**
   * The symbol array
   */
  private byte[] symbolArray;


  /**
   * Creates an empty sub symbol container.
   */
  public MemorySubSymbolContainer() {
    symbolArray = new byte[0];
  }

  /**
   * Creates a sub symbol container with a given array of symbols.
   * @param symbols the symbols
   */
  public MemorySubSymbolContainer(byte[] symbols) {
    // The caller's array is stored, not copied, so later changes to it show up here.
    symbolArray = symbols;
  }

  @Override
  public int getLength() {
    return symbolArray.length;
  }

  @Override
  public BulkByteIterator getSymbolIterator() {
    return new ByteArrayIterator(symbolArray);
  }

  @Override
  public BulkByteIterator getResidueIterator(final Alphabet alphabet) {
    return new AbstractMappedByteArrayIterator(symbolArray) {
      protected byte map(byte original) {
        return alphabet.getResidueIndex(original);
      }
    };
  }

  @Override
  public void replaceSymbols(int start, int end, byte[] symbols, int symbolsStart, int symbolsEnd) {
    // Requires 0 <= start <= end <= length. Example: length 10, replacing 2..5 with 4 symbols
    // gives diff 1 and a new array of 11.
    int diff = -(end - start) + (symbolsEnd - symbolsStart);
    int newLength = symbolArray.length + diff;
    byte[] newSymbols = new byte[newLength]; //Resize array
    System.arraycopy(symbolArray, 0, newSymbols, 0, start);
    System.arraycopy(symbolArray, end, newSymbols, end + diff, symbolArray.length - end);
    System.arraycopy(symbols, symbolsStart, newSymbols, start, symbolsEnd - symbolsStart);
    // A new array replaces the old one, so arrays returned earlier by getSymbols keep their old
    // content.
    symbolArray = newSymbols;
  }


  @Override
  public void delete() {
    // After delete the array is null, so length, iterator and getSymbols calls no longer work.
    symbolArray = null;
  }

  @Override
  public BulkByteIterator getReverseSymbolIterator() {
    return new ReverseByteArrayIterator(symbolArray);
  }

  @Override
  public byte[] getSymbols() {
    // Returns the internal array itself; writes to it change this container.
    return symbolArray;
  }

  @Override
  public void fillSymbols(int startPos, int endPos, byte[] destination, int offset) {
    throw new UnsupportedOperationException();
  }
}
