/*
 * Describes a removal of a single index from a sequence of `length` elements: getNewId keeps
 * indices below removedIndex, shifts those above it down by one, and maps removedIndex itself to
 * NEW_ID_DELETE. The copying getPermuted variants check the operand length, then build a shorter
 * list or array from the segments before and after removedIndex. The in-place list permute removes
 * the element, while every in-place array permute throws, because an array cannot shrink. The two
 * int fields are the whole state, written to a RemovePermutationValue by writeReplace and read
 * back by restoreState.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.RemovePermutationValue;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Permutation for removing an element.
 */
final class RemovePermutation implements Permutation, Replaceable {

	
	/**
	 * Not final because restoreState assigns both fields after the no-argument constructor, which
	 * getResolvables uses, has left them zero.
	 */
	private int removedIndex;
	private int length;
	
	RemovePermutation(int removedIndex, int length) {
		this.removedIndex = removedIndex;
		this.length = length;
	}

	@Override
	public boolean isIdentity() {
		return false;
	}
	@Override
	public boolean isRearrangement() {
		return false;
	}
	@Override
	public int getOldLength() {
		return length;
	}
	@Override
	public int getNewLength() {
		return length-1;
	}
	@Override
	public int getRemoveCount() {
		return 1;
	}
	@Override
	public int getInsertCount() {
		return 0;
	}
	@Override
	public int[] getRemovedIds() {
		return new int[] {removedIndex};
	}
	@Override
	public int[] getInsertedIds() {
		return new int[]{};
	}
	@Override
	public int getNewId(int id) {
		// Example with removedIndex 2 and length 5: ids 0 and 1 stay 0 and 1, ids 3 and 4 become 2
		// and 3, and id 2 yields -1.
		if (id < removedIndex) return id;
		if (id > removedIndex) return id-1;
		return PermutationTools.NEW_ID_DELETE;
	}

	/**
	 * Will remove (discard) one element of <code>list</code>.
	 */
	@Override
	public void permute(List<?> list) {
		checkPermute(list.size());
		// With a List<?> argument the int overload is chosen, so this removes by position rather
		// than by equality.
		list.remove(removedIndex);
	}

	protected void checkPermute(int length) {
		if (length != this.length) throw new IllegalArgumentException("Wrong number of elements for permutation");
	}

	@Override
	public <T> List<T> getPermuted(List<T> list) {
		checkPermute(list.size());
		// Capacity is one less than the input; the two sublists together skip exactly the element
		// at removedIndex.
		List<T> permuted = new ArrayList<>(list.size()-1);
		permuted.addAll(list.subList(0, removedIndex));
		permuted.addAll(list.subList(removedIndex+1, list.size()));
		return permuted;
	}

	@Override
	public <T> T[] getPermuted(T[] array) {
		checkPermute(array.length);
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>) array.getClass().getComponentType();
		T[] data = (T[]) Array.newInstance(cls, getNewLength());
		System.arraycopy(array, 0, data, 0, removedIndex);
		// Example with length 5 and removedIndex 2: the first copy moves array[0..1] to
		// data[0..1], and this one moves 5-2-1 = 2 elements, array[3..4], to data[2..3].
		System.arraycopy(array, removedIndex+1, data, removedIndex, this.length-removedIndex-1);
		return data;
	}

	@Override
	public boolean[] getPermuted(boolean[] array) {
		checkPermute(array.length);
		boolean[] data = new boolean[getNewLength()];
		System.arraycopy(array, 0, data, 0, removedIndex);
		System.arraycopy(array, removedIndex+1, data, removedIndex, this.length-removedIndex-1);
		return data;
	}

	@Override
	public int[] getPermuted(int[] array) {
		checkPermute(array.length);
		int[] data = new int[getNewLength()];
		System.arraycopy(array, 0, data, 0, removedIndex);
		System.arraycopy(array, removedIndex+1, data, removedIndex, this.length-removedIndex-1);
		return data;
	}

	/**
	 * The inverse reinserts at the same index, and its length is length-1, which is this
	 * permutation's new length.
	 */
	@Override
	public Permutation getInverse() {
		// The inverse operation is an insert statement
		return new InsertPermutation(removedIndex,length-1);
	}

	/**
	 * Each in-place array permute throws, because the result would need one fewer slot; callers
	 * must use getPermuted for arrays.
	 */
	@Override
	public void permute(Object[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(double[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(float[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(long[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(int[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(int[] array, int offset) {
		throwIllegalStateException();
	}

	@Override
	public void permute(char[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(short[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(byte[] array) {
		throwIllegalStateException();
	}

	@Override
	public void permute(boolean[] array) {
		throwIllegalStateException();
	}

	private void throwIllegalStateException() {
		throw new IllegalStateException("This permutation will remove items");
	}
	
	/*
	 * Implementation of the Replacable interface
	 */
	
	RemovePermutation() {
		// No fields to initialize
		// See method restoreState()
	}
	
	/**
	 * The value object must be a RemovePermutationValue, or the cast throws ClassCastException; it
	 * restores the pair written by writeReplace.
	 */
	public void restoreState(Object valueObject) throws ObjectStreamException {
		RemovePermutationValue removePermutationObject = (RemovePermutationValue)valueObject;
		removedIndex = removePermutationObject.removedIndex;
		length = removePermutationObject.length;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		RemovePermutationValue removePermutationObject = new RemovePermutationValue();
		removePermutationObject.removedIndex = removedIndex;
		removePermutationObject.length = length;
		return removePermutationObject;
	}
}
