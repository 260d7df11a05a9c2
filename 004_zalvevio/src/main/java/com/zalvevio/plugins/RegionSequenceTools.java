package com.zalvevio.plugins;

import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.ByteIterator;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import java.util.Iterator;

public class RegionSequenceTools {

	/** private constructor, no objects */
	private RegionSequenceTools() {};

	/**
	 * Calculate the fraction of symbols in the region whose synonym is 1 or 2.
	 */
	public static double getFractionOfSymbols(SymbolSource symbolSource, Region region) {
		// count total symbols
		int totalSymbols = region.getSize();

		// count number of symbols with synonym 1 or 2
		int symbolsMatching = 0;
		// The denominator comes from region.getSize(), while the numerator is counted interval by
		// interval. When nothing matches, the result is 0, which also covers an empty region of
		// size 0 without dividing by zero.
		Alphabet alphabet = symbolSource.getAlphabet();

		for (Iterator<?> intervals = region.iterator(); intervals.hasNext();) {
			Interval interval = (Interval) intervals.next();
			// Each interval is read from its first position's minimum to its last position's
			// maximum.
			BulkByteIterator iter = symbolSource.getSymbolIterator( interval.getFirstPos().getMin(), interval.getLastPos().getMax() );

			while (iter.hasNext()) {
				byte code = alphabet.getSynonym(iter.next());
				if ( code == 1 || code == 2)
					symbolsMatching++;
			}
		}

		// return fraction of matching symbols
		return symbolsMatching == 0 ? 0 : (double) symbolsMatching / (double) totalSymbols;
	}

	/**
	 * Get an Integer iterator for all integer positions of the
	 * Region.
	 */
	public static IntegerIterator getPositionIterator( Region region ) {
		// Each interval becomes one integer iterator, using the same bounds as
		// getFractionOfSymbols.
		Iterator<IntegerIterator> intIterators = IteratorTools.getMappedIterator(region.iterator(), new Mapper<Interval, IntegerIterator>() {
			public IntegerIterator getMappingOf(Interval element) {
				return IteratorTools.getIntegers( element.getFirstPos().getMin(), element.getLastPos().getMax() );
			}
		});
		// The per-interval iterators are concatenated in interval order.
		return Comprehension.flattenIteratorOfIntegerIterators(intIterators);
	}
	
	/**
	 * Get a SymbolIterator for iterating over all symbols of
	 * the Region, in the order of the Intervals
	 */
	public static ByteIterator getSymbolIterator( Region region, final SymbolSource symbolSource ) {
		// Each interval is mapped to a symbol iterator with the same min/max bounds used for
		// positions.
		Iterator<ByteIterator> iterators = IteratorTools.getMappedIterator(region.iterator(), new Mapper<Interval, ByteIterator>() {
			public ByteIterator getMappingOf(Interval element) {
				return symbolSource.getSymbolIterator(element.getFirstPos().getMin(), element.getLastPos().getMax());
			}
		});
		return Comprehension.flattenIteratorOfByteIterators(iterators);
	}
}
