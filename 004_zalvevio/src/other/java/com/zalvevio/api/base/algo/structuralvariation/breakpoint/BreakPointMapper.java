/*
 * Indexes break-point sequences by every 7-base word so that an unaligned end can be scored
 * against them by counting shared words. Each accepted break point is indexed twice: forward under
 * an even index and reverse-complemented under the next odd index. convertIndex turns a hit back
 * into (break point, reverse), and getNumberOfBreakPoints halves the counter. Queries share one
 * Counts buffer across calls.
 */
package com.zalvevio.api.base.algo.structuralvariation.breakpoint;

import com.zalvevio.api.base.algo.structuralvariation.signature.SignatureUnalignedEnd;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.List;

public final class BreakPointMapper {

    /**
     * There are 4^7 = 16384 words at two bits per symbol, and the mask keeps the last 14 bits,
     * which are the last seven symbols.
     */
    private final static int DICT_SIZE = (int) Math.pow(4.0, 7.0);
    private final static int HASH_MASK = DICT_SIZE - 1;

    private final static int[] EMPTY_ARRAY = new int[0];

    private final List<IntegerList> hashCounters;
    private Counts counts;

    /**
     * Next index to assign, raised by one on each addSymbols call.
     */
    private int index;

    public BreakPointMapper() {
	hashCounters = new ArrayList<IntegerList>(DICT_SIZE);
	for (int i = 0; i < DICT_SIZE; i++) {
	    hashCounters.add(IntegerCollections.mutableListOf());
	}
	index = 0;
    }

    public boolean addBreakPoint(SignatureUnalignedEnd seq) {
	byte[] mappedSequence = seq.getMappedMainSequence();
	// Sequences shorter than one word, or holding any code above 3, are rejected and use no index.
	if (mappedSequence == null || mappedSequence.length < 7 || containsAmbgiuous((mappedSequence))) {
	    return false;
	}
	addSymbols(mappedSequence);
	// The same array is passed to reverseComplement and indexed again, taking the odd index.
	AlphabetTools.reverseComplement(mappedSequence, AlphabetTools.getDnaAlphabet());
	addSymbols(mappedSequence);
	return true;
    }

    private void addSymbols(byte[] mappedSequence) {
	int word = 0;
	int length = mappedSequence.length;
	for (int i = 0; i < length; i++) {
	    byte b = mappedSequence[i];
	    word = ((word << 2) & HASH_MASK) | b;
	    // Only positions 6 onward hold a full word. A word that occurs twice adds the index twice,
	    // so repeats weigh more.
	    if (i >= 6) {
		hashCounters.get(word).add(index);
	    }
	}
	index++;
    }

    public int[] getBestHits(SignatureUnalignedEnd seq) {
	byte[] mappedSequence = seq.getUnaligned();
	if (mappedSequence == null || mappedSequence.length < 7 || containsAmbgiuous((mappedSequence))) {
	    return EMPTY_ARRAY;
	}
	// The buffer is sized to the index count at the first query and zeroed on later queries.
	if (counts == null) {
	    counts = new Counts(index);
	} else {
	    counts.clear();
	}
	int word = 0;
	int length = mappedSequence.length;
	for (int i = 0; i < length; i++) {
	    byte b = mappedSequence[i];
	    word = ((word << 2) & HASH_MASK) | b;
	    if (i >= 6) {
		IntegerList hits = hashCounters.get(word);
		int size = hits.size();
		for (int hit = 0; hit < size; hit++) {
		    counts.addCount(hits.get(hit));
		}
	    }
	}
	// Keeps the indices whose count exceeds 60% of the top count, truncated. For example, a
	// maximum of 10 gives a threshold of 6, so counts 7 to 10 pass; a maximum of 0 keeps nothing.
	return counts.getTopCounts(0.6);
    }

    private boolean containsAmbgiuous(byte[] mappedSequence) {
	for (byte b : mappedSequence) {
	    if (b > 3) {
		return true;
	    }
	}
	return false;
    }

    private static class Counts {
	final int[] array;

	private Counts(int size) {
	    array = new int[size];
	}

	public void clear() {
	    int length = array.length;
	    for (int i = 0; i < length; i++) {
		array[i] = 0;
	    }
	}

	public void addCount(int value) {
	    array[value]++;
	}

	public int[] getTopCounts(double limit) {
	    int max = ArrayTools.max(array);
	    int counter = (int) (max * limit);
	    IntegerList top = IntegerCollections.mutableListOf();
	    int length = array.length;
	    for (int i = 0; i < length; i++) {
		if (array[i] > counter) {
		    top.add(i);
		}
	    }
	    return (int[]) top.toArray();
	}

    }

    /**
     * Even hits are forward and odd hits are reverse. For example, hit 5 gives break point 2,
     * reversed.
     */
    public static Pair<Integer, Boolean> convertIndex(int hit) {
	boolean reverse = hit % 2 != 0;
	int index = hit / 2;
	return Pair.of(index, reverse);
    }

    public int getNumberOfBreakPoints() {
	return index / 2;
    }

}
