/*
 * Stands for a permutation of a fixed length that maps every index to itself, so its queries
 * return constants. The getPermuted copies and the in-place permutes check that the operand length
 * matches and do nothing else, because no element moves. It is serialized through
 * IdentityPermutationValue via writeReplace and restoreState.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.IdentityPermutationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

final class IdentityPermutation implements Permutation, Replaceable {

	private int length;
	/**
	 * Shared zero-length result for the removed and inserted id queries; having no elements, it
	 * cannot be changed by callers.
	 */
	private static final int[] EMPTY = {};
	
	/**
	 * Creates a new identity permutation
	 * 
	 * @param length the length
	 */
	IdentityPermutation(int length) {
		this.length = length;
	}

	public boolean isIdentity() {
		return true;
	}
	
	public boolean isRearrangement() {
		return true;
	}

	public int getInsertCount() {
		return 0;
	}

	public int[] getInsertedIds() {
		return EMPTY;
	}
	
	public Permutation getInverse() {
		// An identity is its own inverse, so the same instance is returned.
		return this;
	}
	
	public int getNewId(int oldId) {
		// Returns the id unchanged, with no range check against length.
		return oldId;
	}
	
	public int getNewLength() {
		return length;
	}
	
	public int getOldLength() {
		return length;
	}
	
	public <T> List<T> getPermuted(List<T> list) {
		// Still returns a new list, so callers may change the result without touching the
		// argument.
		checkOperandLength(list.size());
		return new ArrayList<T>(list);
	}
	
	public <T> T[] getPermuted(T[] array) {
		checkOperandLength(array.length);
		return array.clone();
	}
	
	public boolean[] getPermuted(boolean[] array) {
		checkOperandLength(array.length);
		return array.clone();
	}
	
	public int[] getPermuted(int[] array) {
		checkOperandLength(array.length);
		return array.clone();
	}
	
	public int getRemoveCount() {
		return 0;
	}
	
	public int[] getRemovedIds() {
		return EMPTY;
	}
	
	public void permute(List<?> list) {
		// Nothing moves, so only the size is validated.
		checkOperandLength(list.size());
	}
	
	public void permute(Object[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(double[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(float[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(long[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(int[] array) {
		checkOperandLength(array.length);
	}

	public void permute(int[] array, int off) {
		// Only checks that the window from off has room for length elements.
		if (array.length < length + off)
			throw new IllegalArgumentException("array contains too few elements (" + array.length + ") to be permuted from offset " + off);
	}
	
	public void permute(char[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(short[] array) {
		checkOperandLength(array.length);
	}
	
	public void permute(byte[] array) {
		checkOperandLength(array.length);
	}

	public void permute(boolean[] array) {
		checkOperandLength(array.length);
	}

	private void checkOperandLength(int operandLength) {
		if (length != operandLength)
			throw new IllegalArgumentException("Invalid operand length " + operandLength + ". Expected: " + length);
	}

	IdentityPermutation() {
		//for serialization
	}

	public void restoreState(Object obj) throws ObjectStreamException {
		IdentityPermutationValue v = (IdentityPermutationValue)obj;
		length = v.length;
	}

	public Object writeReplace() throws ObjectStreamException {
		IdentityPermutationValue v = new IdentityPermutationValue();
		v.length = length;
		return v;
	}

}
