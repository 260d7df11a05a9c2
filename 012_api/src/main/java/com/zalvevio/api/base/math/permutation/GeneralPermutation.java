/*
 * Models a change of index order as an array whose entry i is the new position of old element i,
 * or -1 when that element is dropped; new positions that no entry points to are empty inserted
 * slots. The constructors build this array from a checked pure rearrangement, from an explicit
 * array and target length, or by matching object references between two arrays. Counts and the
 * removed and inserted ids are worked out again on each call by scanning the array. In-place array
 * permutes need equal old and new lengths, while list permutes and the getPermuted copies allow
 * size changes. Serialization goes through GeneralPermutationValue via writeReplace and
 * restoreState.
 */
package com.zalvevio.api.base.math.permutation;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.util.GeneralPermutationValue;

import java.io.ObjectStreamException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class GeneralPermutation implements Permutation, Cloneable, Replaceable {
	
	/**
	 * Length of this array is the old length; values are targets in 0..newLength-1 or -1 for a
	 * removal.
	 */
	private int[] newIds;
	/**
	 * Target length; any index below it that no entry of newIds maps to is an inserted slot.
	 */
	private int newLength;
	/**
	 * Set once by the constructors and returned as is by isIdentity.
	 */
	private boolean isIdentity;
	
	/**
	 * Create a new permutation.
	 * 
	 * @param newIds an array specifying, at index i, the new id for the element previously at index i. 0 &lt;= newIDs[i] &lt; newIDs.length and each value can be used only once
	 */
	GeneralPermutation(int[] newIds) {
		// Each value is checked to lie in 0..n-1 and none may repeat, so n entries hit every
		// target exactly once: a pure rearrangement with no removals or insertions.
		boolean[] found = new boolean[newIds.length];
		this.isIdentity = true;
		for (int i = 0; i < newIds.length; ++i) {
			if (newIds[i] < 0)
				throw new IllegalArgumentException("Permutation(int[]) constructor cannot handle deletions");
			if (newIds[i] >= found.length)
				throw new IllegalArgumentException("Permutation(int[]) constructor cannot handle insertions");
			if (found[newIds[i]])
				throw new IllegalArgumentException("Duplicate new IDs in constructor");
			this.isIdentity = this.isIdentity && newIds[i] == i;
			found[newIds[i]] = true;
		}
		this.newIds = newIds;
		newLength = newIds.length;
	}
	
	/**
	 * Create a new permutation
	 * 
	 * @param newIds an array specifying, at index i, the new id for the element previously at index i. -1 &lt;= newIds[i] &lt; newLength for all values of i, and the same number cannot 
	 *        be used twice
	 * @param newLength the length of the permuted object
	 */
	GeneralPermutation(int[] newIds, int newLength) {
		boolean[] found = new boolean[newLength];
		// Differing old and new lengths rule out identity before any entry is looked at.
		this.isIdentity = newIds.length == newLength;
		for (int i = 0; i < newIds.length; ++i)
			if (newIds[i] != -1) {
				if (found[newIds[i]])
					throw new IllegalArgumentException("Duplicate new IDs in constructor");
				found[newIds[i]] = true;
				this.isIdentity = this.isIdentity && newIds[i] == i;
			}
		this.newIds = newIds;
		this.newLength = newLength;
	}
	
	/**
	 * Create a new permutation
	 * 
	 * This constructor will determine for each element in oldElements what, if any, 
	 * new index there is in newElements
	 * 
	 * @param oldElements the elements before the permutation
	 * @param newElements the elements after the permutation
	 */
	<T> GeneralPermutation(T[] oldElements, T[] newElements) {
		// IdentityHashMap matches by reference, not equals; if one reference occurs twice in
		// newElements, the later index overwrites the earlier.
		Map<T,Integer> idForElem = new IdentityHashMap<T,Integer>();
		for (int i = 0; i < newElements.length; ++i)
			idForElem.put(newElements[i], i);
		isIdentity = oldElements.length == newElements.length;
		newIds = new int[oldElements.length];
		// Example: old {a,b,c} and new {c,a} give newIds {1,-1,0}, newLength 2, and not identity.
		for (int i = 0; i < oldElements.length; ++i) {
			Integer result = idForElem.get(oldElements[i]);
			if (result == null) {
				newIds[i] = -1;
				isIdentity = false;
			} else {
				newIds[i] = result;
				isIdentity = isIdentity && newIds[i] == i;
			}
		}
		newLength = newElements.length;
	}
	
	public boolean isIdentity() {
		return isIdentity;
	}
	
	public boolean isRearrangement() {
		return newIds.length == newLength && getRemoveCount() == 0;
	}
	
	public int getOldLength() {
		return newIds.length;
	}
	
	public int getNewLength() {
		return newLength;
	}
	
	public int getRemoveCount() {
		int deleteCount = 0;
		for (int i = 0; i < newIds.length; ++i)
			if (newIds[i] == -1)
				++deleteCount;
		return deleteCount;
	}
	
	public int getInsertCount() {
		// Each old element that is kept fills one new slot, so the rest are insertions: newIds
		// {2,-1,0} with newLength 4 gives 4-3+1 = 2.
		return newLength - newIds.length + getRemoveCount();
	}
	
	public int[] getRemovedIds() {
		int[] deletedIDs = new int[getRemoveCount()];
		for (int i = 0, p = 0; i < newIds.length; ++i)
			if (newIds[i] == -1)
				deletedIDs[p++] = i;
		return deletedIDs;
	}
	
	public int[] getInsertedIds() {
		// Marks every target that is hit; the unmarked ones, in ascending order, are the inserted
		// ids, e.g. {2,-1,0} with length 4 gives {1,3}.
		int[] addedIDs = new int[getInsertCount()];
		boolean[] found = new boolean[getNewLength()];
		for (int i = 0; i < newIds.length; ++i)
			if (newIds[i] >= 0)
				found[newIds[i]] = true;
		int p = 0;
		for (int i = 0; i < found.length; ++i)
			if (!found[i])
				addedIDs[p++] = i;
		return addedIDs;
	}

	public int getNewId(int oldId) {
		if (oldId < 0 || oldId >= newIds.length)
			throw new IllegalArgumentException("Outside range of permutation [0.." + newIds.length + "[: " + oldId);
		// Returns -1 when the old element is removed.
		return newIds[oldId];
	}
	
	public void permute(List<?> l) {
		permuteCatch(l);
	}
	
	public void permute(Object[] o) {
		checkPermuteArray(o.length);
		// A snapshot is needed because writing into o in place would overwrite values that have
		// not yet been moved.
		Object[] t = o.clone();
		for (int i = 0; i < newIds.length; ++i)
			o[newIds[i]] = t[i];
	}
	
	public void permute(double[] d) {
		checkPermuteArray(d.length);
		double[] t = d.clone();
		for (int i = 0; i < newIds.length; ++i)
			d[newIds[i]] = t[i];
	}
	
	public void permute(float[] f) {
		checkPermuteArray(f.length);
		float[] t = f.clone();
		for (int i = 0; i < newIds.length; ++i)
			f[newIds[i]] = t[i];
	}
	
	public void permute(long[] l) {
		checkPermuteArray(l.length);
		long[] t = l.clone();
		for (int i = 0; i < newIds.length; ++i)
			l[newIds[i]] = t[i];
	}
	
	public void permute(int[] i) {
		checkPermuteArray(i.length);
		int[] t = i.clone();
		for (int j = 0; j < newIds.length; ++j)
			i[newIds[j]] = t[j];
	}

	/**
	 * Rearranges only the window of old length starting at off; the window is copied out first so
	 * that no value is overwritten before it is read.
	 */
	public void permute(int[] i, int off) {
		if (i.length < newIds.length + off)
			throw new IllegalArgumentException("array contains too few elements (" + i.length + ") to be permuted from offset " + off);
		int[] t = new int[newIds.length];
		System.arraycopy(i, off, t, 0, newIds.length);
		for (int j = 0; j < newIds.length; ++j)
			i[off + newIds[j]] = t[j];
	}
	
	public void permute(char[] c) {
		checkPermuteArray(c.length);
		char[] t = c.clone();
		for (int i = 0; i < newIds.length; ++i)
			c[newIds[i]] = t[i];
	}
	
	public void permute(short[] s) {
		checkPermuteArray(s.length);
		short[] t = s.clone();
		for (int i = 0; i < newIds.length; ++i)
			s[newIds[i]] = t[i];
	}
	
	public void permute(byte[] b) {
		checkPermuteArray(b.length);
		byte[] t = b.clone();
		for (int i = 0; i < newIds.length; ++i)
			b[newIds[i]] = t[i];
	}

	public void permute(boolean[] b) {
		checkPermuteArray(b.length);
		boolean[] t = b.clone();
		for (int i = 0; i < newIds.length; ++i)
			b[newIds[i]] = t[i];
	}
	
	/**
	 * In-place array permutes cannot change size, so the operand length is checked first, and then
	 * any insertion or removal fails with IllegalStateException.
	 */
	private void checkPermuteArray(int length) {
		checkPermute(length);
		if (newIds.length != newLength)
			throw new IllegalStateException("This permutation will insert or delete rows");
	}
	
	private void checkPermute(int length) {
		if (length != newIds.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
	}
	
	@SuppressWarnings("unchecked")
	private <T> void permuteCatch(List<T> l) {
		checkPermute(l.size());
		// The size works out to newLength, since size - removed + (newLength - size + removed) =
		// newLength; inserted slots stay null, removed elements are dropped, and the list must
		// support clear and addAll.
		T[] t = (T[])(new Object[l.size() - getRemoveCount() + getInsertCount()]);
		for (int i = 0; i < newIds.length; ++i)
			if (newIds[i] != -1)
				t[newIds[i]] = l.get(i);
		l.clear();
		l.addAll(Arrays.asList(t));
	}

	public <T> List<T> getPermuted(List<T> list) {
		if (list.size() != newIds.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
		int n = getNewLength();
		// Prefilled with nulls so that set can reach any target index; inserted positions are left
		// null.
		List<T> permuted = new ArrayList<T>(n);
		for (int i = 0; i < n; ++i)
			permuted.add(null);	
		for (int i = 0, m = list.size(); i < m; ++i)
			if (newIds[i] != -1)
				permuted.set(newIds[i], list.get(i));
		return permuted;
	}

	public <T> T[] getPermuted(T[] array) {
		if (array.length != newIds.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
		// Array.newInstance keeps the runtime component type, so a String[] argument yields a
		// String[] result.
		Class<?> type = array.getClass().getComponentType();
		@SuppressWarnings("unchecked")
		T[] permuted = (T[])(Array.newInstance(type, getNewLength()));
		for (int i = 0; i < array.length; ++i)
			if (newIds[i] != -1)
				permuted[newIds[i]] = array[i];
		return permuted;
	}

	public boolean[] getPermuted(boolean[] array) {
		if (array.length != newIds.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
		boolean[] permuted = new boolean[getNewLength()];
		for (int i = 0; i < array.length; ++i)
			if (newIds[i] != -1)
				permuted[newIds[i]] = array[i];
		return permuted;
	}

	public int[] getPermuted(int[] array) {
		if (array.length != newIds.length)
			throw new IllegalArgumentException("Wrong number of elements for permutation");
		int[] permuted = new int[getNewLength()];
		for (int i = 0; i < array.length; ++i)
			if (newIds[i] >= 0)
				permuted[newIds[i]] = array[i];
		return permuted;
	}

	public Permutation getInverse() {
		// Maps each new slot back to its old index. Inserted slots become -1 (removals in the
		// inverse) and removed old ids become inserted slots: {2,-1,0} with length 4 inverts to
		// {2,-1,0,-1} with length 3.
		int[] newNewIDs = new int[getNewLength()];
		Arrays.fill(newNewIDs, -1);
		for (int i = 0; i < newIds.length; ++i)
			if (0 <= newIds[i])
				newNewIDs[newIds[i]] = i;
		return new GeneralPermutation(newNewIDs, newIds.length);
	}

	/**
	 * Prints one "old -> new" line per old index, with removed ones showing -1, then "* -> id" for
	 * each insertion and "id -> *" for each removal.
	 */
	public String toString() {
		String s = new String();
		for (int i = 0; i < newIds.length; ++i)
			s += i + " -> " + newIds[i] + System.getProperty("line.separator");
		int[] addedIDs = getInsertedIds();
		for (int i = 0; i < addedIDs.length; ++i)
			s += "* -> " + addedIDs[i] + System.getProperty("line.separator");
		int[] deletedIDs = getRemovedIds();
		for (int i = 0; i < deletedIDs.length; ++i)
			s += deletedIDs[i] + " -> *" + System.getProperty("line.separator");
		return s;
	}
	
	public Object clone() {
		return new GeneralPermutation((int[])newIds.clone());
	}

	GeneralPermutation() {
		//for serialization
	}

	/**
	 * Copies the array and length back from the serialized value; isIdentity is not part of that
	 * value.
	 */
	public void restoreState(Object obj) throws ObjectStreamException {
		GeneralPermutationValue v = (GeneralPermutationValue)obj;
		newIds = v.newIds;
		newLength = v.newLength;
	}

	public Object writeReplace() throws ObjectStreamException {
		GeneralPermutationValue v = new GeneralPermutationValue();
		v.newIds = newIds;
		v.newLength = newLength;
		return v;
	}

}
