/*
 * Static helpers that carry out common sequence queries against any SymbolSource or FeatureSource.
 * The symbol methods all work through a BulkByteIterator, moving it to a start position and
 * bulk-filling a byte array from there. Region extraction joins the intervals in order and
 * reverse-complements the result on the minus strand, and feature comparison checks counts and
 * types before comparing features one by one.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequence;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.ExternalInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;

/**
 * Tools for implementing BasicSequence.
 *
 */
public class BasicSequenceImplTool {

	/**
	 * The private constructor prevents instances of this static-only class.
	 */
	private BasicSequenceImplTool() {
	}

	public static byte[] getSymbols(SymbolSource bs) {
		byte[] result = new byte[bs.getLength()];
		BulkByteIterator bbi = bs.getSymbolIterator();
		// The array is sized to the whole sequence and filled from position 0.
		bbi.fill(result, 0, result.length);
		return result;
	}

	public static byte[] getSymbols(SymbolSource bs, int start, int end) {
		// The range is half-open [start, end), and end may equal the length; for example, start 2
		// and end 5 gives three symbols.
		if (start < 0 || bs.getLength() < end) {
			throw new IndexOutOfBoundsException("start " + start + " or end " + end + " out of bounds [0.." + bs.getLength() + "]");
		}
		if (end < start) {
			throw new IllegalArgumentException("end less than start: " + end + "<" + start);

		}
		byte[] result = new byte[end - start];
		BulkByteIterator bbi = bs.getSymbolIterator();
		// The iterator is moved before filling, so copying begins at start rather than at 0.
		bbi.moveTo(start);
		bbi.fill(result, 0, result.length);
		return result;
	}

	public static byte[] getSymbols(SymbolSource bs, Region region) {
		int n = bs.getLength();
		BulkByteIterator bbi = bs.getSymbolIterator();
		// The result is sized by the region, and copied tracks where the next interval's symbols
		// are written.
		byte[] result = new byte[region.getSize()];
		int copied = 0;
		for (Interval interval : region) {
			if (interval instanceof ExternalInterval) {
				continue;
			}
			// An interval is copied as [min of first position, max of last position); for example,
			// 10 and 15 copy the five symbols at 10 to 14.
			int searchStart = interval.getFirstPos().getMin();
			int searchEnd = interval.getLastPos().getMax();

			if (searchStart < 0 || n < searchEnd) {
				throw new IllegalArgumentException("Region " + region + " is not bounded to [0.." + n + "]");
			}
			bbi.moveTo(searchStart);
			bbi.fill(result, copied, searchEnd - searchStart);
			copied += searchEnd - searchStart;
		}
		// A minus-strand region is reversed and complemented only when the alphabet allows it;
		// otherwise the symbols stay in forward order.
		if (region.getStrand() == Region.STRAND_MINUS) {
			Alphabet a = bs.getAlphabet();
			if (a.isComplementable()) {
				AlphabetTools.reverseComplement(result, bs.getAlphabet());
			}
		}
		return result;
	}

	/**
	 * Fill the provided buffer with symbols from offset and onwards.
	 *
	 * @param offset the position at which to begin extracting symbols
	 * @param buffer to be filled with symbols
	 * @return number of symbols that were filled into buffer
	 */
	public static int fillSymbols(SymbolSource bs, int offset, byte[] buffer) {
		// An offset equal to the length passes the check, and the count filled comes from the
		// iterator's fill.
		if (offset < 0 || bs.getLength() < offset) {
			throw new IndexOutOfBoundsException("offset (" + offset + ") is out of bounds [0.." + bs.getLength() + "]");
		}
		BulkByteIterator bbi = bs.getSymbolIterator();
		bbi.moveTo(offset);
		return bbi.fill(buffer);
	}

	public static String getString(SymbolSource bs) {
		// The full symbol array is turned into text through the sequence's own alphabet.
		return AlphabetTools.convertToString(getSymbols(bs), bs.getAlphabet());
	}

	public static String getAlphabetType(SymbolSource bs) {
		return bs.getAlphabet().getType();
	}

	public static boolean haveSameFeatures(FeatureSource bs1, FeatureSource bs2) {
		// The cheaper checks run first: total count, the set of types, then the count for each
		// type.
		if (bs1.getFeatureCount() != bs2.getFeatureCount()) {
			return false;
		}
		if (!bs1.getFeatureTypes().equals(bs2.getFeatureTypes())) {
			return false;
		}
		for (String featureType : bs1.getFeatureTypes()) {
			if (bs1.getFeatureCount(featureType) != bs2.getFeatureCount(featureType)) {
				return false;
			}
			// Sorted iterators let features be compared by position regardless of insertion order,
			// and the equal per-type counts keep the two iterators in step.
			Iterator<Feature> fs1 = bs1.getSortedIterator(featureType);
			Iterator<Feature> fs2 = bs2.getSortedIterator(featureType);
			while (fs1.hasNext()) {
				if (!fs1.next().deepEquals(fs2.next())) {
					return false;
				}
			}
		}
		return true;
	}
}
