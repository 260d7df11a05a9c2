/*
 * Tracks which sequence indices are marked in a BitSet that is created only on first write or
 * load, so before that every index reads as unmarked. The subclass supplies the index count that
 * bounds the bulk operations. loadFromState and saveToState move the marks through a State, and
 * permute remaps them when sequences are reordered.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.math.permutation.Permutation;
import com.zalvevio.api.base.util.State;

import java.util.BitSet;

public abstract class MultiSequenceMarkedHolder {

	/**
	 * Current State key, holding an int array of the marked indices.
	 */
	private final static String KEY_MARKED_SEQS = "marked_indices";
	/**
	 * Older State key, holding one boolean per index; it is only read, never written.
	 */
	private final static String KEY_MARKED_SEQS_OLD = "marked_seqs";

	private BitSet markedBitSet;

	public boolean isMarked(int i) {
		if (markedBitSet == null) {
			return false;
		}
		return markedBitSet.get(i);
	}

	public void setMarked(int i, boolean value) {
		ensureInitialized();
		markedBitSet.set(i, value);
	}

	public void setMarkedAll(boolean value) {
		ensureInitialized();
		// Only indices below getSequenceCount are changed; marks at or beyond it stay as they
		// were.
		markedBitSet.set(0, getSequenceCount(), value);
	}

	public void invertMarks() {
		ensureInitialized();
		markedBitSet.flip(0, getSequenceCount());
	}

	public void loadFromState(State state) {
		int[] setIndices = (int[]) state.get(KEY_MARKED_SEQS, int[].class);
		if (setIndices != null) {
			ensureInitialized();
			markedBitSet.clear();
			for (int i : setIndices) {
				markedBitSet.set(i);
			}
		}

		// This is read after the index form, so a state holding both keys ends up with the marks
		// from this older boolean array.
		boolean[] marked = (boolean[]) state.get(KEY_MARKED_SEQS_OLD, boolean[].class);
		if (marked != null) {
			ensureInitialized();
			markedBitSet.clear();
			for (int index = 0; index < marked.length; index++) {
				if (marked[index]) {
					markedBitSet.set(index);
				}
			}
		}
	}

	public void saveToState(State state) {
		if (markedBitSet != null) {
			int[] setIndices = markedBitSet.stream().toArray();
			// No key is written when nothing is marked, and loading a state without either key
			// leaves the current marks unchanged.
			if (setIndices.length > 0) {
				state.put(KEY_MARKED_SEQS, setIndices);
			}
		}
	}

	protected abstract int getSequenceCount();

	public void permute(Permutation permutation) {
		if (permutation.isIdentity()) {
			return;
		}
		if (markedBitSet == null) {
			return;
		}
		BitSet newBitSet = new BitSet();
		// Only set bits are visited: with marks {0, 2}, where getNewId maps 0 to 1 and 2 to -1,
		// the new set is {1}.
		for (int i = markedBitSet.nextSetBit(0); i >= 0; i = markedBitSet.nextSetBit(i + 1)) {
			int permutedId = permutation.getNewId(i);
			if (permutedId < 0) {  // marks on indexes dropped by the permutation are discarded
				continue;
			}
			newBitSet.set(permutedId);
		}
		markedBitSet = newBitSet;
	}

	private void ensureInitialized() {
		if (markedBitSet == null) {
			markedBitSet = new BitSet();
		}
	}
}
