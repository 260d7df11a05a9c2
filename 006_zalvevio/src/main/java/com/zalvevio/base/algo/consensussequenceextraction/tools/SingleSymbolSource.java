/*
 * A read-only SymbolSource made of n copies of one symbol byte, with no name, linear topology and
 * no residue iteration. Its symbol iterators count positions from 0 within the requested range,
 * capped at n, and fill buffers in bulk with the symbol.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Arrays;

public class SingleSymbolSource implements SymbolSource
{
    private final int n;
    private final byte symbol;
    private final Alphabet alphabet;
  
    public SingleSymbolSource(int n, byte symbol, Alphabet alphabet)
    {
      this.n = n;
      this.symbol = symbol;
      this.alphabet = alphabet;
    }

    public String getName()
    {
      return null;
    }

    public int getLength()
    {
      return n;
    }

    public boolean isLinear()
    {
      return true;
    }

    public Alphabet getAlphabet()
    {
      return alphabet;
    }

    public BulkByteIterator getSymbolIterator()
    {
      return getSymbolIterator(0, n);
    }

    public BulkByteIterator getSymbolIterator(final int fStart, final int fEnd)
    {
      return new BulkByteIterator()
      {
        int position = 0;
        // Positions are relative to the range: with n = 10 and range 3 to 7 the iterator yields 4
        // symbols, at positions 0 to 3.
        int myN = Math.min(n,fEnd - fStart);
        
        public void moveTo(int position)
        {
          // Moves beyond the end are clamped to the end, so hasNext becomes false.
          this.position = Math.min(position, myN);
        }

        public int getPosition()
        {
          return position;
        }

        public byte next()
        {
          if (position < myN)
          {
            position++;
            return symbol;
          }
          else
          {
            // Once exhausted, next returns -1 and leaves the position unchanged.
            return -1;
          }
        }

        public boolean hasNext()
        {
          return position < myN;
        }

        public int fill(byte[] buffer)
        {
          return fill(buffer,0,buffer.length);
        }

        public int fill(byte[] buffer, int offset, int count)
        {
          // An offset past the last buffer index fills nothing and returns 0.
          if (offset > buffer.length-1)
          {
            return 0;
          }
          else
          {
            // Writes the smallest of buffer room, count and symbols left: buffer 8, offset 2,
            // count 10, 3 left fills indices 2 to 4 and returns 3.
            final int tofill = Math.min(Math.min(buffer.length-offset, count), myN - position);
            Arrays.fill(buffer, offset, offset + tofill, symbol);
            position += tofill;
            return tofill;
          }
        }
      };
    }

    public BulkByteIterator getResidueIterator()
    {      
      throw new UnsupportedOperationException();
    }

    public BulkByteIterator getResidueIterator(int start, int end)
    {
      throw new UnsupportedOperationException();
    }
  
}
