package com.zalvevio.api.base.math.permutation;

import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.ReversePermutationValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Permutation for reversing the order of a collection.
 * This permutation affects all elements of the list.
 */
final class ReversePermutation implements Permutation, Replaceable {

	/**
	 * The array has no elements to change, so every caller can share this one instance.
	 */
	private final static int EMPTY[] = new int[0];  
	private int length;
	
	ReversePermutation(int length) {
		this.length = length;
	}

	/**
	 * Method <code>isIdentity</code> always return <code>false</code>.
	 *
	 * @return <code>false</code>
	 */
	@Override
	public boolean isIdentity() {
		return false;
	}

	/**
	 * Method <code>isRearrangement</code> always return <code>true</code>.
	 *
	 * @return <code>true</code>
	 */
	@Override
	public boolean isRearrangement() {
		return true;
	}

	/**
	 * Method <code>getInsertCount</code> always return <code>0</code>.
	 *
	 * @return <code>0</code>
	 */
	@Override
	public int getInsertCount() {
		return 0;
	}

	/**
	 * Method <code>getInsertedIds</code> returns an empty array.
	 *
	 * @return <code>{}</code>
	 */
	@Override
	public int[] getInsertedIds() {
		return EMPTY;
	}

	/**
	 * Method <code>getInverse</code> returns <code>this</code>.
	 *
	 * @return <code>this</code>
	 */
	@Override
	public Permutation getInverse() {
		// Reversing twice restores the original order, so the reversal is its own inverse.
		return this;
	}

	/**
	 * Method <code>getNewId</code> returns the mirrored value of id.
	 *
	 * @param id a public int parameter
	 * @return newId = getNewLength()-1-id;
	 */
	@Override
	public int getNewId(int id) {
		// Example with length 5: 0→4, 1→3, 2→2, 4→0.
		return length-id-1;
	}

	/**
	 * Method <code>getNewLength</code> returns the same length as the original.
	 *
	 * @return length
	 */
	@Override
	public int getNewLength() {
		return length;
	}

	/**
	 * Method <code>getOldLength</code> returns the same length as the new.
	 *
	 * @return length
	 */
	@Override
	public int getOldLength() {
		return length;
	}

	/**
	 * Method <code>getPermuted</code> returns a shallow copy of 
	 * <code> list</code>
	 * that owns the elements in reversed order.
	 *
	 * @param list a generic public List parameter
	 * 
	 * @return a copy of list 
	 * <code>getPermuted(l, list)[i]={@link Permutation#getNewId(int) getNewId}(i)</code>
	 */
	@Override
	public <T> List<T> getPermuted(List<T> list) {
		// The list is copied first, so the argument is left as it is.
		List<T> copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy;
	}

	/**
	 * Method <code>getPermuted</code> returns a shallow copy of 
	 * <code> array</code>
	 * that owns the elements in reversed order.
	 *
	 * @param array a generic public array parameter
	 * @return a copy of list 
	 * <code>getPermuted(l, array)[i]={@link Permutation#getNewId(int) getNewId}(i)</code>
	 */
	@Override
	public <T> T[] getPermuted(T[] array) {
		checkOperandLength(array.length);
		// clone keeps the runtime component type and leaves the argument untouched.
		T[] copy = array.clone();
		// Only the first half is swapped with its mirror. For an odd length the middle element
		// stays; length 5 swaps (0,4) and (1,3).
		int length2 = copy.length/2;
		for (int from = 0; from < length2; from++) {
			T x = copy[from];
			copy[from] = copy[copy.length-from-1];
			copy[copy.length-from-1] = x;
		}
		return copy;
	}

	/**
	 * Same effect as 
	 * <pre>
	 * ArrayTools.clone(array);
	 * ArrayTools.reverse(array);
	 * </pre>
	 *
	 * @param array
	 * @return a clone of array where {@link ArrayTools#reverse(boolean[])
	 *         reverse} is called on the clone
	 */
	@Override
	public boolean[] getPermuted(boolean[] array) {
		checkOperandLength(array.length);
		boolean[] copy = array.clone();
		int length2 = copy.length/2;
		for (int from = 0; from < length2; from++) {
			boolean x = copy[from];
			copy[from] = copy[copy.length-from-1];
			copy[copy.length-from-1] = x;
		}
		return copy;
	}

	/**
	 * @see #getPermuted(boolean[])
	 */
	@Override
	public int[] getPermuted(int[] array) {
		checkOperandLength(array.length);
		int[] copy = array.clone();
		int length2 = copy.length/2;
		for (int from = 0; from < length2; from++) {
			int x = copy[from];
			copy[from] = copy[copy.length-from-1];
			copy[copy.length-from-1] = x;
		}
		return copy;
	}


	@Override
	public int getRemoveCount() {
		return 0;
	}

	@Override
	public int[] getRemovedIds() {
		return EMPTY;
	}

	/**
	 * Method <code>permute</code> will reverse the order of the requested list.
	 *
	 * @param list the elements of this list will be re-ordered according
	 * to this rearrangement
	 */
	@Override
	public void permute(List<?> list) {
		checkOperandLength(list.size());
		// This reverses the caller's list in place.
		Collections.reverse(list);
	}

	/**
	 * Method <code>permute</code> will reverse the order of the elements of array.
	 *
	 * @param array elements of this array will be reversed
	 */
	@Override
	public void permute(Object[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	@Override
	public void permute(double[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	@Override
	public void permute(float[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	@Override
	public void permute(long[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	@Override
	public void permute(int[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	/**
	 * Reverses the <code>length</code> elements of <code>array</code>
	 * starting at <code>offset</code>.
	 * 
	 * @param array
	 * @param offset
	 */
	@Override
	public void permute(int[] array, int offset) {
		// Only the window [offset, offset+length) is reversed, and the array may be longer.
		// Example: offset 2 and length 3 on six elements swaps positions 2 and 4 and leaves 3 in
		// place.
		if (array.length < length+offset) throw new IllegalArgumentException("array contains too few elements ("+array.length+") to be permuted from offset "+offset);
		// The indices meet in the middle. Lengths 0 and 1 perform no swap.
		for (int from = 0, to = length-1; from < to; from++, to--) {
			int x = array[offset + from];
			array[offset + from] = array[offset +to];
			array[offset + to] = x;
		}
	}

	/**
	 * Method <code>permute</code> will reverse the order of the elements of array.
	 *
	 * @param array elements of this array will be reversed
	 */
	@Override
	public void permute(char[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	/**
	 * Method <code>permute</code> will reverse the order of the elements of array.
	 *
	 * @param array elements of this array will be reversed
	 */
	@Override
	public void permute(short[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	/**
	 * Method <code>permute</code> will reverse the order of the elements of array.
	 *
	 * @param array elements of this array will be reversed
	 */
	@Override
	public void permute(byte[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	/**
	 * Method <code>permute</code> will reverse the order of the elements of array.
	 *
	 * @param array elements of this array will be reversed
	 */
	@Override
	public void permute(boolean[] array) {
		checkOperandLength(array.length);
		ArrayTools.reverse(array);
	}

	/**
	 * Checks that <code>length==operandLength</code> or throws an exception.
	 *
	 * @param operandLength an integer parameter that must be equal to <code>length</code>
	 */
	private void checkOperandLength(int operandLength) {
		if (length != operandLength) throw new IllegalArgumentException("Invalid operand length "+operandLength+". Expected: "+length);
	}

	
	
	/*
	 * Implementation of the Replacable interface
	 */
	
	ReversePermutation() {
		// No fields to initialize
		// See method restoreState()
	}
	
	/**
	 * Restores length on an instance created by the no-arg constructor.
	 */
	public void restoreState(Object valueObject) throws ObjectStreamException {
		ReversePermutationValue array = (ReversePermutationValue)valueObject;
		length = array.length;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		// Only length is persisted, because the mapping follows from it alone.
		ReversePermutationValue array = new ReversePermutationValue();
		array.length = length;
		return array;
	}
}
