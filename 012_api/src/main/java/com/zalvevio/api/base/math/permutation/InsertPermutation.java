/*
 * Adds one empty slot at insertedIndex to a sequence of the given length. Old ids below the slot
 * keep their position and the rest shift up by one. The list and copy operations open the gap,
 * leaving null, false or 0 there. The in-place array permutes always throw, because a Java array
 * cannot grow. The inverse is a RemovePermutation at the same index over the longer length, and
 * serialization goes through InsertPermutationValue.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.InsertPermutationValue;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

final class InsertPermutation implements Permutation, Replaceable {

	/**
	 * Position of the new slot in the permuted result; the ids before it are unchanged.
	 */
	private int insertedIndex;
	private int length;
	
	/** Creates a new insert permutation */
	InsertPermutation(int insertedIndex, int length) {
		this.insertedIndex = insertedIndex;
		this.length = length;
	}

	public boolean isIdentity() {
		return false;
	}
	
	public boolean isRearrangement() {
		return false;
	}

	public int getOldLength() {
		return length;
	}
	
	public int getNewLength() {
		return length + 1;
	}
	
	public int getRemoveCount() {
		return 0;
	}
	
	public int getInsertCount() {
		return 1;
	}
	
	public int[] getRemovedIds() {
		return new int[0];
	}
	
	public int[] getInsertedIds() {
		return new int[] { insertedIndex };
	}
	
	/**
	 * Example: with insertedIndex 2 and length 5, id 1 maps to 1, and ids 2 and 4 map to 3 and 5.
	 */
	public int getNewId(int id) {
		if (id < 0 || length <= id)
			throw new IllegalArgumentException("id out of bounds [0.." + length + "[: " + id);
		if (id < insertedIndex)
			return id;
		else
			return id + 1;
	}
	
	public void permute(List<?> list) {
		checkPermute(list.size());
		// Grows the caller's list in place, so the list must support add at an index.
		list.add(insertedIndex, null);
	}

	protected void checkPermute(int length) {
		if (length != this.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
	}

	public <T> List<T> getPermuted(List<T> list) {
		checkPermute(list.size());
		List<T> permuted = new ArrayList<T>(list.size() + 1);
		// Built in three parts: the prefix before the slot, one null, and then the rest of the
		// list.
		permuted.addAll(list.subList(0, insertedIndex));
		permuted.add(null);
		permuted.addAll(list.subList(insertedIndex, list.size()));
		return permuted;
	}

	public <T> T[] getPermuted(T[] array) {
		checkPermute(array.length);
		Class<?> type = array.getClass().getComponentType();
		@SuppressWarnings("unchecked")
		T[] permuted = (T[])(Array.newInstance(type, getNewLength()));
		// With insertedIndex 2 and length 5, the elements at 0..1 stay at 0..1 and those at 2..4
		// move to 3..5, leaving index 2 empty.
		System.arraycopy(array, 0, permuted, 0, insertedIndex);
		System.arraycopy(array, insertedIndex, permuted, insertedIndex + 1, length - insertedIndex);
		return permuted;
	}

	public boolean[] getPermuted(boolean[] array) {
		checkPermute(array.length);
		boolean[] permuted = new boolean[getNewLength()];
		System.arraycopy(array, 0, permuted, 0, insertedIndex);
		System.arraycopy(array, insertedIndex, permuted, insertedIndex + 1, length - insertedIndex);
		return permuted;
	}

	public int[] getPermuted(int[] array) {
		checkPermute(array.length);
		int[] permuted = new int[getNewLength()];
		System.arraycopy(array, 0, permuted, 0, insertedIndex);
		System.arraycopy(array, insertedIndex, permuted, insertedIndex + 1, length - insertedIndex);
		return permuted;
	}

	public Permutation getInverse() {
		// The inverse removes the slot again from a sequence of length + 1.
		return new RemovePermutation(insertedIndex, length + 1);
	}

	public void permute(Object[] array) {
		// Arrays cannot grow in place, so every array overload fails here and only the List
		// overload can insert.
		throwIllegalStateException();
	}

	public void permute(double[] array) {
		throwIllegalStateException();
	}

	public void permute(float[] array) {
		throwIllegalStateException();
	}

	public void permute(long[] array) {
		throwIllegalStateException();
	}

	public void permute(int[] array) {
		throwIllegalStateException();
	}

	public void permute(int[] array, int off) {
		throwIllegalStateException();
	}

	public void permute(char[] array) {
		throwIllegalStateException();
	}

	public void permute(short[] array) {
		throwIllegalStateException();
	}

	public void permute(byte[] array) {
		throwIllegalStateException();
	}

	public void permute(boolean[] array) {
		throwIllegalStateException();
	}
	
	private void throwIllegalStateException() {
		throw new IllegalStateException("This permutation will insert items");
	}

	InsertPermutation() {
		//for serialization
	}

	public void restoreState(Object obj) throws ObjectStreamException {
		InsertPermutationValue v = (InsertPermutationValue)obj;
		insertedIndex = v.insertedIndex;
		length = v.length;
	}

	public Object writeReplace() throws ObjectStreamException {
		InsertPermutationValue v = new InsertPermutationValue();
		v.insertedIndex = insertedIndex;
		v.length = length;
		return v;
	}
}
