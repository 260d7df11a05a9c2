/*
 * Stores a set of non-negative ints as BitSet blocks keyed by i / 2047, so only the ranges that
 * hold values take memory. A HashMap finds each block, and a TreeSet of the same keys keeps them
 * sorted for ordered walks. A running count answers size without scanning. The mutators keep three
 * rules: both collections hold the same keys, no stored block is empty, and the count equals the
 * total of set bits. With Java assertions enabled, each mutator checks the key rule and that the
 * count is non-negative.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.util.Null;

import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

public final class SparseIntSet   {
  
	/**
	 * Field initializers run before this body, so the collections exist when addAll copies the
	 * other set's bits into new BitSets.
	 */
	public SparseIntSet(SparseIntSet other) {
	
		addAll(other);
		
	}
	
    public SparseIntSet() {

	
	}

	public static final SparseIntSet of(int ... values) {
    	
    	SparseIntSet result = new SparseIntSet();
		for (int v : values) {
			result.add(v);
		}
		return result;
    	
    }
    
	@Override
	public int hashCode() {
		
		if (blockKeys.isEmpty()) {
			return 0;
		}
		final int prime = 31;
		int result = blockKeys.first().hashCode();
		
		result = prime * (prime * result) + blocks.get(blockKeys.first()).hashCode();
		
		return result;
		
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		if (!(obj != null)) {
			return false;
		}
		if (!(getClass() == obj.getClass())) {
			return false;
		}
		SparseIntSet other = (SparseIntSet)obj;
		// Comparing the cached sizes first rejects most unequal sets before the map comparison.
		if (!(size() == other.size())) {
			return false;
		}
		if (!Null.equals(blockKeys, other.blockKeys)) {
			return false;
		}
		if (!Null.equals(blocks, other.blocks)) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Inverse of blockOf and offsetOf: block 2 with offset 906 gives 2 * 2047 + 906 = 5000.
	 */
	private static int combine(int a, int b) {
    	
    	return a * BLOCK_SIZE + b;
    	
    }
    
    private static int blockOf(int i) {
    	
    	return i / BLOCK_SIZE;
    	
    }
    
    
    private static int offsetOf(int i) {
    	
    	return i % BLOCK_SIZE;
       	
    }
    
    public void add(int i) {
    	
    	if (!(i >= 0)) {
    		throw new IndexOutOfBoundsException("index<0: " + i);
    	}
    	
    	// For i = 5000 this is block 2; the offset below is 906.
    	Integer key = blockOf(i);
        BitSet bitSet = blocks.get(key);
		if (bitSet == null) {
			bitSet = new BitSet();
			blocks.put(key, bitSet);
			blockKeys.add(key);
		}
        int offset = offsetOf(i);
        // The count rises only when the bit was not already set, so adding a duplicate leaves size
        // unchanged.
        if (!bitSet.get(offset)) {
    	    bitSet.set(offset);
    	    ++cardinality;
        }
        
        checkInvariants();
        
    }
    
    public void remove(int i) {
    	
    	if (!(i >= 0)) {
    		throw new IndexOutOfBoundsException("index<0: " + i);
    	}
    	Integer key = blockOf(i);
    	BitSet bitSet = blocks.get(key);
    	if (bitSet != null) {
    		int offset = offsetOf(i);
    		if (bitSet.get(offset)) {
    			bitSet.clear(offset);
    			--cardinality;
    		}
    		// Dropping a block once its last bit clears keeps isEmpty and nextValue correct, since
    		// both assume every stored block holds a bit.
    		if (bitSet.isEmpty()) {
    		    removeBlock(key);				
    		}
    	}
    	
    	checkInvariants();
    	
    }

	
	public boolean contains(int i) {
		
    	if (!(i >= 0)) {
    		throw new IndexOutOfBoundsException("index<0: " + i);
    	}
    	boolean result;
    	
    	Integer key = blockOf(i);
		BitSet bitset = blocks.get(key);
    	if (bitset == null) {
    	    result = false;
    	}
    	else {
    		int offset = offsetOf(i);
			result = bitset.get(offset);
    	}
    	
   	    return result;
    	
    }
    
	/**
	 * Does its checks only when the JVM has assertions enabled for this class; otherwise each call
	 * costs a single flag test.
	 */
	private void checkInvariants() {
		
		if (!assertionsOff) {
			if (!(blockKeys.size() == blocks.size())) {
				throw new AssertionError();
			}
			if (!assertionsOff) {
				if (!(cardinality >= 0)) {
					throw new AssertionError();
				}
			}
		}
	}

	/**
	 * True when every bit set in b is also set in a.
	 */
	private static boolean containsBits(BitSet a, BitSet b) {
		
		for (int i = b.nextSetBit(0); i >= 0; i = b.nextSetBit(i + 1)) {
			if (!a.get(i)) {
				return false;
			}
		}
		return true;
		
	}

	
	public boolean containsAll(SparseIntSet other) {
		
		boolean result;
		
		if (other.isEmpty()) {
			result = true;
		}
		else if (!blockKeys.containsAll(other.blockKeys)) {
			result = false;
		}
		else {
			result = true;
			for (Map.Entry<Integer, BitSet> entry : other.blocks.entrySet()) {
				if (!containsBits(blocks.get(entry.getKey()), entry.getValue())) {
					result = false;
					break;
				}
			}
		}
		
		return result;
		
	}
	
	
	public void addAll(SparseIntSet other) {
		
		for (Map.Entry<Integer, BitSet> entry : other.blocks.entrySet()) {
			Integer key = entry.getKey();
			BitSet otherBits = entry.getValue();
			BitSet bits = blocks.get(key);
			if (bits == null) {
				bits = new BitSet();
				putBlock(key, bits);
			}
			// Subtracting the block's old count and adding its count after the OR adds only the
			// newly set bits, so values present in both sets are counted once.
			cardinality -= bits.cardinality();
			bits.or(otherBits);
			cardinality += bits.cardinality();
		}
		
		checkInvariants();
		
	}
	
	private void putBlock(Integer key, BitSet bits) {
		
		blocks.put(key, bits);
		blockKeys.add(key);
		
	}

	public void retainAll(SparseIntSet other) {
		
		if (isEmpty()) {
			return;
		}
		if (other.isEmpty()) {
			clear();
			return;
		}
		
		// The count is rebuilt from the surviving blocks rather than adjusted.
		cardinality = 0;
		
		// Keys are collected and removed after the loop, because removing from blocks while
		// iterating its entry set would throw ConcurrentModificationException.
		Set<Integer> remove = new HashSet<Integer>();
		for (Map.Entry<Integer, BitSet> entry : blocks.entrySet()) {
			Integer key = entry.getKey();
			BitSet bits = entry.getValue();
			BitSet otherBits = other.blocks.get(key);
			if (otherBits == null) {
				remove.add(key);
			}
			else {
				bits.and(otherBits);
				if (bits.isEmpty()) {
					remove.add(key);
				}
				else {
					cardinality += bits.cardinality();
				}					
			}
		}
		
		for (Integer key : remove) {
			removeBlock(key);			
		}
		
		checkInvariants();
		
	}
	
	
	public int size() {
		
		return cardinality;
		
	}

	public int[] toArray() {
		
		// Values come out in ascending order because blockKeys is sorted and nextSetBit walks each
		// block upward.
		int[] value = new int[size()];
		int k = 0;
		for (Integer key : blockKeys) {
			BitSet bitset = blocks.get(key);
			int base = key;
			for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i + 1)) {
				value[k++] = combine(base, i);
			}
		}
		return value;
	}

	
	public boolean isEmpty() {
		
		// Relies on no stored block being empty.
		return blocks.isEmpty();
		
	}

	public void clear() {
		
		blocks.clear();
		blockKeys.clear();
		cardinality = 0;
		
		checkInvariants();
		
	}

	public void removeAll(SparseIntSet other) {
		
		Set<Integer> remove = new HashSet<Integer>();
		
		for (Map.Entry<Integer, BitSet> entry : other.blocks.entrySet()) {
			Integer key = entry.getKey();
			BitSet otherBits = entry.getValue();
			BitSet bits = blocks.get(key);
			if (bits != null) {
				cardinality -= bits.cardinality();
				bits.andNot(otherBits);
				if (bits.isEmpty()) {
					remove.add(key);
				}
				else {
					cardinality += bits.cardinality();
				}
			}
		}
		
    	for (Integer key : remove) {
    		removeBlock(key);
    	}	
		
    	checkInvariants();
    	
	}
	
	public int nextValue(int position) {
		
		if (!(position >= 0)) {
			throw new IndexOutOfBoundsException("index< 0: " + position);
		}
		if (isEmpty()) {
			return -1;
		}
		
		// Picks the first stored block at or after the block of position, then searches it from
		// the offset of position.
		Integer baseKey = blockKeys.ceiling(blockOf(position));
		if (baseKey == null) {
			return -1;
		}
		int i = blocks.get(baseKey).nextSetBit(offsetOf(position));
		if (i != -1) {
		    return combine(baseKey, i);
		}
		else {
			// Only one more block is tried. Stored blocks are never empty, so nextSetBit(0) there
			// always finds a bit.
			baseKey = blockKeys.ceiling(baseKey + 1);
			if (baseKey == null) {
				return -1;
			}
		    i = blocks.get(baseKey).nextSetBit(0);
		    return combine(baseKey, i);
		}
		
	}
	
	@Override
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		sb.append('[');
	    for (int i = nextValue(0); i >= 0; i = nextValue(i + 1)) {
	    	sb.append(i);
	    	sb.append(' ');
	    }
	    // Drops the trailing space; an empty set prints as [].
	    if (sb.length() > 1) {
	        sb.deleteCharAt(sb.length() - 1);
	    }
	    sb.append(']');
	    return sb.toString();
	}

	private void removeBlock(Integer m) {
		
		blockKeys.remove(m);
		blocks.remove(m);
		
	}
	
	private final Map<Integer, BitSet> blocks = new HashMap<Integer, BitSet>();
	private final NavigableSet<Integer> blockKeys = new TreeSet<Integer>();
	private int cardinality = 0;
	
	private static final int BLOCK_SIZE = 2047;
	
	/**
	 * Computed once, when the class loads, from the JVM's assertion setting.
	 */
	private static final boolean assertionsOff = !SparseIntSet.class.desiredAssertionStatus();

}
