/*
 * Wraps a symbol source so its symbols can be read past the end of the sequence, carrying on from
 * the start as for a circular molecule. Length, alphabet, name and linearity come straight from
 * the wrapped source, and only the iterators differ. The whole-sequence iterators yield the
 * sequence once and then again up to its last symbol. The interval iterators yield positions from
 * start up to end, reaching the wrapped source through position modulo length.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.iterator.AbstractBulkByteIterator;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.NoSuchElementException;

public class CircularSymbolSourceHelper implements SymbolSource
{
	//Hold onto the original symbolsource
	SymbolSource orgSequence;

	public CircularSymbolSourceHelper(SymbolSource sequence)
	{
		this.orgSequence = sequence;
	}

	public boolean isLinear()
	{
		return orgSequence.isLinear();
	}

    public Alphabet getAlphabet()
	{
		return orgSequence.getAlphabet();
	}

	public int getLength()
	{
		return orgSequence.getLength();
	}

	public BulkByteIterator getSymbolIterator()
	{
		// Each call builds a new wrapper whose delivered-position counter starts at 0.
		return new CircularBulkByteIterator(orgSequence, orgSequence.getSymbolIterator());
	}

    public BulkByteIterator getSymbolIterator(int startpos, int endpos)
    {
        // Positions are circular coordinates: startpos and endpos may exceed the length, and
        // endpos itself is never delivered.
        return new CircularBulkByteIntervalIterator(orgSequence, orgSequence.getSymbolIterator(), startpos, endpos);
    }

    public BulkByteIterator getResidueIterator(int startpos, int endpos)
    {
        return new CircularBulkByteIntervalIterator(orgSequence, orgSequence.getResidueIterator(), startpos, endpos);
    }
	/**
	 *  This iterator is simply based on a modulus on the position
	 *  and on looping itself for each newly moved-to object.
	 *
	 */
	private static class CircularBulkByteIterator extends AbstractBulkByteIterator
	{
		private SymbolSource sequence;
		private BulkByteIterator iterator;
		private int nextPosToDeliver = 0;

		public CircularBulkByteIterator(SymbolSource sequence, BulkByteIterator iterator)
		{
			this.sequence = sequence;
			this.iterator = iterator;
		}

		public void moveTo(int position)
		{
			// The wrapped iterator knows only positions below the length, so it is sought modulo
			// length while the requested position is kept for getPosition; e.g. moveTo(7) on
			// length 5 seeks index 2.
			iterator.moveTo(position % sequence.getLength());
			nextPosToDeliver = position;
		}

		public int getPosition()
		{
			return nextPosToDeliver;
		}

		public boolean hasNext()
		{
			//Positions run up to 2 * length - 2, so the iterator wraps around the origin once.
			return nextPosToDeliver < 2 * sequence.getLength() - 1;
		}

		public byte next()
		{
			if(nextPosToDeliver >= 2 * sequence.getLength() - 1)
			{
				throw new NoSuchElementException("Out of bounds! Requested index: " + nextPosToDeliver);
			}
			// At exactly the length the wrapped iterator has run off its end and is rewound to 0;
			// for length 5, positions 0-4 come from indices 0-4 and 5-8 from indices 0-3, 9 bytes
			// in all.
			if(nextPosToDeliver == sequence.getLength())
			{
				iterator.moveTo(0);
			}

			// The counter advances before the read, so getPosition reports the next position still
			// to be delivered.
			nextPosToDeliver++;
			return iterator.next();
		}
	}

	private static class CircularBulkByteIntervalIterator extends AbstractBulkByteIterator
	{
		private SymbolSource sequence;
		private BulkByteIterator iterator;
		private int nextPosToDeliver = 0;
		private int start;
		private int end;


		public CircularBulkByteIntervalIterator(SymbolSource sequence, BulkByteIterator iterator, int start, int end)
		{
			this.sequence = sequence;
			this.iterator = iterator;
			this.start = start;
			this.end = end;
			this.nextPosToDeliver = start;
			// The seek happens here so next() works without an explicit moveTo; start is reduced
			// modulo length as in moveTo.
			iterator.moveTo(start % sequence.getLength());
		}

		public void moveTo(int position)
		{
            // end itself is accepted, since moving there just leaves hasNext false.
            if(position < start || position > end)
            {
                throw new IllegalArgumentException("Position outide chosen interval. Requested position: " + position + ". Boundaries: (" + start + ", " + end + ")");
            }
			iterator.moveTo(position % sequence.getLength());
			nextPosToDeliver = position;
		}

		public int getPosition()
		{
			return nextPosToDeliver;
		}

		public boolean hasNext()
		{
			// end is exclusive: positions start through end - 1 are delivered.
			return nextPosToDeliver < end;
		}

		public byte next()
		{
			if(nextPosToDeliver >= end)
			{
				throw new NoSuchElementException("Out of bounds! Requested index: " + nextPosToDeliver);
			}
			// This wraps at the length as the whole-sequence iterator does; e.g. length 10, start
			// 8, end 13 reads indices 8, 9, then 0, 1, 2.
			if(nextPosToDeliver == sequence.getLength())
			{
				iterator.moveTo(0);
			}

			nextPosToDeliver++;
			return iterator.next();
		}
	}

    public String getTypeName()
    {
        return "Circular Symbol Source Helper";
    }

	public String getName()
	{
		return orgSequence.getName();
	}


    public BulkByteIterator getResidueIterator()
    {
        return new CircularBulkByteIterator(orgSequence, orgSequence.getResidueIterator());
    }
}
