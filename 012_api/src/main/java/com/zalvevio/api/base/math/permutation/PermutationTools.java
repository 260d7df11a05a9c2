package com.zalvevio.api.base.math.permutation;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;
import com.zalvevio.data.util.GeneralPermutationValue;
import com.zalvevio.data.util.IdentityPermutationValue;
import com.zalvevio.data.util.InsertPermutationValue;
import com.zalvevio.data.util.RemovePermutationValue;
import com.zalvevio.data.util.ReversePermutationValue;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Class containing <code>static</code> methods for creating rearrangements.
 */
public final class PermutationTools {

	
	/**
	 * Only static factories and helpers live here, so the constructor is private and the class is
	 * never instantiated.
	 */
	private PermutationTools() {
		// no need to instantiate
	}
	
	
	
	/**
	 * The "new id" for deleted elements.
	 */
	public static final int NEW_ID_DELETE = -1;
	
	
	/**
	 * Create a random permutation of the specified length
	 * The size of the permutation is 'length' elements, and
	 * the elements are shuffled according to the provided random instance.
	 *  
	 * @param random source of randomness for the shuffle
	 * @param length elements permuted by the returned rearrangement 
	 * @return a new random permutation
	 */
	public static Permutation getRandomPermutation(Random random,int length) {
		// Start from the identity so that the shuffle below only reorders 0..length-1. A length of
		// 0 skips both loops and yields an empty GeneralPermutation.
		int map[] = new int[length];
		for (int i = 0; i < length; i++) {
			map[i] = i;
		}
		// This is a Fisher–Yates shuffle run from the back. At step i, slot i-1 receives an
		// element chosen from the first i slots that are still unplaced, so every order is equally
		// likely as long as nextInt is uniform. For example, with length 3 the steps draw from 3,
		// 2 and 1 candidates, giving 6 outcomes.
		for (int i = length; i > 0; i--) {
			int r = random.nextInt(i);
			int tmp = map[i-1];
			map[i-1] = map[r];
			map[r] = tmp;
		}
		return new GeneralPermutation(map);
	}

	/**
	 * Create an Identity permutation of the specified length. The
	 * {@link Permutation#getNewId(int)} method will return
	 * <code>oldId</code> for all values - except if <code>oldId < 0</code>, in
	 * which case the result is undefined.
	 * @param length elements permuted by the returned rearrangement
	 * @return an identity joint
	 */
	public static Permutation getIdentityPermutation(int length) {
		return new IdentityPermutation(length);
	}

	/**
	 * Create an Reverse permutation of the specified length.
	 * @param length elements permuted by the returned permutation
	 * @return an reverse joint
	 */
	public static Permutation getReversePermutation(int length) {
		return new ReversePermutation(length);
	}
	
	
	
	/**
	 * Create a rearrangement from an array. This method will return an 
	 * {@link IdentityPermutation} if <code>newIds[i] == i</code> 
	 * for i = 0,...,newIds.length-1. 
	 * All values of <code>newIds</code> are assumed to be valid, so that
	 * <code>this = new GenreralRearrangement(newIds);</code> 
	 * would be a legal statement.
	 *  
	 * @param newIds new ids for old elements
	 * @return a new joint
	 */
	public static Permutation getRearrangement(int [] newIds) {
		// The first mismatch decides the result. If every entry matches, including the case of an
		// empty array, an IdentityPermutation of the same length is returned.
		for (int i = 0; i < newIds.length; i++) {
			if (newIds[i] != i) return new GeneralPermutation(newIds);
		}
		return new IdentityPermutation(newIds.length);
	}

	/**
	 * Create a Permutation of all elements. If the permutation describes an
	 * identity permutation, i.e. <code>joint[i] == i</code> for
	 * <code>i = 0,...,joint.length-1</code> then an {@link IdentityPermutation} is
	 * returned.
	 * 
	 * Indices in <code>newIds</code> that exceed the maximum new index value - i.e. 
	 * <code>(newLength - 1)</code> - can not be returned by 
	 * {@link Permutation#getNewId(int)}.
	 * 
	 * @param newIds
	 *            new ids for old elements (or subset of old elements).
	 *            <code>newIds[i] == -1</code> if element <code>i</code> is
	 *            should be removed
	 * @param newLength
	 *            the length of the permuted collection
	 * @return a new joint
	 * @see Permutation#getNewLength()
	 * @see IdentityPermutation
	 * @see GeneralPermutation
	 */
	public static Permutation getPermutation(int[] newIds, int newLength) {
		// A change in length means elements are removed or inserted. Such a mapping is never an
		// identity, even when the leading entries match.
		if (newIds.length != newLength) {
			return new GeneralPermutation(newIds, newLength);
		}
		for (int i = 0; i < newIds.length; i++) {
			if (newIds[i] != i) {
				return new GeneralPermutation(newIds, newLength);
			}
		}
		return new IdentityPermutation(newLength);
	}

	/**
	 * Create a permutation that inserts one element.
	 * 
	 * @param insertedIndex index of the new element. 
	 * @param length length before inserting new elements
	 * @return An {@link InsertPermutation} instance.
	 */
	public static Permutation getInsertPermutation(int insertedIndex, int length) {
		return new InsertPermutation(insertedIndex,length);
	}

	/**
	 * Create a permutation that removes one element.
	 * 
	 * @param removedIndex index of the element to remove. 
	 * @param length length before removing elements
	 * @return An {@link RemovePermutation} instance.
	 */
	public static Permutation getRemovePermutation(int removedIndex, int length) {
		return new RemovePermutation(removedIndex,length);
	}

	
	
	
	/**
	 * Test if a list is sorted.
	 * @param list the list to test
	 * @return if <code>true</code> if the elements are ordered ascendingly,
	 *         otherwise <code>false</code>
	 */
    public static <T extends Comparable<? super T>> boolean isSorted(List<T> list) {
		// The guard is needed because it.next() on an empty iterator throws
		// NoSuchElementException.
		if (list.isEmpty()) return true;

		// An iterator is used instead of get(i), so linked lists are checked in linear time. Only
		// a strict decrease fails the test; equal neighbours count as sorted.
		Iterator<T> it = list.iterator();
		T x = it.next();
		while (it.hasNext()) {
			T y = it.next();
			if (0 < x.compareTo(y)) return false;
			x = y;
		}
		return true;
	}



	/**
	 * Test if a list is sorted.
	 * @param list the list to test
	 * @param comparator the comparator used to test ordering
	 * @return if <code>true</code> if the elements are ordered according to 
	 *         <code>comparator</code>, otherwise <code>false</code>
	 */
	public static <T> boolean isSorted(List<T> list, Comparator<? super T> comparator) {
		// Same rules as the Comparable overload: empty and single-element lists are sorted, and
		// ties are allowed.
		if (list.isEmpty()) return true;

		Iterator<T> it = list.iterator();
		T x = it.next();
		while (it.hasNext()) {
			T y = it.next();
			if (0 < comparator.compare(x, y)) return false;
			x = y;
		}
		return true;
	}

    /**
     * Create a permutation that will sort a list.
     * 
     * @param list
     *            the comparable list to sort
     * @return a Permuation that will sort the list. In particular, after
     *         permuting
     *         <code>list</code>, the elements will be ordered ascendingly.
     */
    public static <T extends Comparable<? super T>> Permutation getSortingPermutation(List<T> list) {
    	// This goes through the comparator overload, so a list that is already sorted yields an
    	// IdentityPermutation.
    	return getSortingPermutation(list,Comparator.<T>naturalOrder());
    }

    /**
     * Sort a sequence indexed from zero.
     * The indices are sorted using {@code indexComparator}, and a permutation 
     * is created such that after permuting a list, the ordinal positions
     * will be sorted.
     * 
     * @param size size of sequence to sort
     * @param indexComparator index sorter
     * @return a permutation sorting the items
     */
	private static Permutation getSortingPermutation(int size, Comparator<Integer> indexComparator) {
		// Positions are sorted instead of values, so each value's original index is kept.
		// Arrays.sort on objects is stable, so equal values keep their original relative order.
		Integer[] data = IntStream.range(0, size).boxed().toArray(Integer[]::new);
		Arrays.sort(data,indexComparator);

		// This inverts the sorted order into map[old] = new. Example: for {30,10,20} the sorted
		// indices are [1,2,0], so map = {2,0,1} and 30 moves from 0 to 2.
		int[] map = new int[size];
		for (int i = 0; i < size; i++) {
			map[data[i]] = i;
		}
    	return new GeneralPermutation(map);
	}

	/**
     * Create a permutation that will sort an array of doubles.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(double [] array) {
    	// Double.compare is used here, so NaN sorts after all numbers and -0.0 sorts before 0.0.
    	return getSortingPermutation(array.length, Comparator.comparingDouble(i -> array[i]));
    }

    /**
     * Create a permutation that will sort an array of floats.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(float [] array) {
    	// Floats widen to double exactly, so the order is the same as comparing the floats with
    	// the same NaN and -0.0 rules.
    	return getSortingPermutation(array.length, Comparator.comparingDouble(i -> array[i]));
    }


    /**
     * Create a permutation that will sort an array of longs.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(long [] array) {
    	return getSortingPermutation(array.length, Comparator.comparingLong(i -> array[i]));
    }


    /**
     * Create a permutation that will sort an array of integers.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(int [] array) {
    	return getSortingPermutation(array.length, Comparator.comparingInt(i -> array[i]));
    }


    /**
     * Create a permutation that will sort a character array.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(char [] array) {
    	// Chars compare by their numeric code unit value.
    	return getSortingPermutation(array.length, Comparator.comparingInt(i -> array[i]));
    }


    /**
     * Create a permutation that will sort an array of shorts.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(short [] array) {
    	return getSortingPermutation(array.length, Comparator.comparingInt(i -> array[i]));
    }


    /**
     * Create a permutation that will sort an array of bytes.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static Permutation getSortingPermutation(byte [] array) {
    	// Bytes are signed, so -1 sorts before 0 and 127 sorts last.
    	return getSortingPermutation(array.length, Comparator.comparingInt(i -> array[i]));
    }


    /**
     * Create a permutation that will sort a boolean array.
     * 
     * @param array
     *            the array to sort
     * @return a Permutation that will sort the array. In particular, after
     *         permuting
     *         <code>array</code>, the elements will be ordered with all
     *         <code>false</code> elements first.
     */
    public static Permutation getSortingPermutation(boolean [] array) {
    	// The values are boxed so the Comparable path applies, where Boolean puts false before
    	// true. Unlike the other primitive overloads, this route returns an IdentityPermutation
    	// for input that is already sorted.
    	Boolean[] data = new Boolean[array.length];
    	for (int i = 0; i < array.length; i++) {
    		data[i] = array[i];
    	}
    	return getSortingPermutation(data);
    }

    /**
     * Create a permutation that will sort a list.
     * 
     * @param list
     *            the list to sort
     * @param comparator
     *            the comparator used to order the list
     * @return a Permuation that will sort the list. In particular, after
     *         permuting
     *         <code>list</code>, the elements will be ordered according to
     *         <code>comparator</code>.
     */
	public static <T> Permutation getSortingPermutation(List<T> list, Comparator<? super T> comparator) {
		// Already-sorted input returns early, which skips the boxing and sorting entirely.
		if (isSorted(list, comparator)) return new IdentityPermutation(list.size());

		// The copy gives constant-time get for the index comparator, even when the list is linked.
		List<T> data = new ArrayList<>(list);
    	return getSortingPermutation(list.size(), Comparator.comparing(data::get, comparator));
	}

	
	
	/**
	 * Get a sorting comparator that respects a rearrangement. The comparator
	 * will use the mapping that the permutation describes. That is: suppose
	 * we have:
	 * <pre>
	 * Permutation p;
	 * Comparator<T> cmp = PermutationTools.getComparator(list,p);
	 * </pre>
	 * then the <code>cmp</code> is guaranteed to be consistent as follows:
	 * <code>cmp.compare(list.get(i),list.get(j)) < 0</code> if 
	 * <code>p.getNewId(i)&lt;p.getNewId(j)</code>.
	 * <p>
	 * If <code>list</code> contains one instance of each element, then it is 
	 * guaranteed that <code>Collections.sort(list,cmp)</code> will order the
	 * list so that calling the rearrangement on the list will have the same
	 * effect as:
	 * <pre>
	 * Comparator<T> cmp = PermutationTools.getComparator(list,p);    
	 * p.permute(list);
	 * Collections.sort(list,cmp);
	 * </pre>
	 * This is useful as the rearrangements should respect the following distributive
	 * property: <code>p.permute(x+y) == p.permute(x) + p.permute(y)</code>. 
	 * 
	 * @param list a list
	 * @param p a Permutation of <code>list</code>
	 * @param useReferenceIdentity <code>true</code> to look up elements by
	 *        reference identity, <code>false</code> to look them up by
	 *        <code>equals</code>
	 * @return a comparator that respect the rearrangement. 
	 * @throws IllegalArgumentException if the list is not uniquely
	 *         mapped by the permutation
	 */
	public static <T> Comparator<T> getComparator(List<T> list, final Permutation p, boolean useReferenceIdentity) {
		// A comparator built on a shorter or longer mapping could look up ids that this list does
		// not have.
		if (p.getOldLength() != list.size()) throw new IllegalArgumentException("p permutes "+p.getOldLength()+" elements. Expected: "+list.size());
		if (!p.isRearrangement()) throw new IllegalArgumentException("Permutation must be a rearrangement: "+p);

		// The lookup map is built once, so each compare costs two map lookups.
		final Map<T, Integer> iMap = !useReferenceIdentity ? new HashMap<T,Integer>() : new IdentityHashMap<T,Integer>();
		int n = list.size();
		for (int i = 0; i < n; i++) {
			T item = list.get(i);
			// Duplicates would make two positions indistinguishable. With HashMap, equal elements
			// collide; with IdentityHashMap, only the same object collides.
			if (iMap.containsKey(item)) throw new IllegalArgumentException("Key collision: "+item);
			iMap.put(item,i);
		}
		return new Comparator<T>() {
			@Override public int compare(T o1, T o2) {
				// An object that is not in the list yields null here, and unboxing it throws
				// NullPointerException.
				int i1 = iMap.get(o1);
				int i2 = iMap.get(o2);
				// New ids of a rearrangement lie in 0..n-1, so the difference cannot overflow and
				// is zero only for the same element.
				return p.getNewId(i1) - p.getNewId(i2);
			}
		};
	}

	/**
	 * Get a sorting comparator that respects a rearrangement. The comparator
	 * will use the mapping that the permutation describes. That is: suppose
	 * we have:
	 * <pre>
	 * Permutation p;
	 * Comparator<T> cmp = PermutationTools.getComparator(list,p);
	 * </pre>
	 * then the <code>cmp</code> is guaranteed to be consistent as follows:
	 * <code>cmp.compare(list.get(i),list.get(j)) < 0</code> if 
	 * <code>p.getNewId(i)&lt;p.getNewId(j)</code>.
	 * <p>
	 * If <code>list</code> contains one instance of each element, then it is 
	 * guaranteed that <code>Collections.sort(list,cmp)</code> will order the
	 * list so that calling the rearrangement on the list will have the same
	 * effect as:
	 * <pre>
	 * Comparator<T> cmp = PermutationTools.getComparator(list,p);    
	 * p.permute(list);
	 * Collections.sort(list,cmp);
	 * </pre>
	 * This is useful as the rearrangements should respect the following distributive
	 * property: <code>p.permute(x+y) == p.permute(x) + p.permute(y)</code>. 
	 * 
	 * @param list a list
	 * @param p a Permutation of <code>list</code>
	 * @return a comparator that respect the rearrangement. 
	 * @throws IllegalArgumentException if the list is not uniquely
	 *         mapped by the permutation
	 */
	public static <T> Comparator<T> getComparator(List<T> list, final Permutation p) {
		// Elements are matched by reference by default; elements of an IoList are matched with
		// equals instead.
		return getComparator(list,p,!(list instanceof IoList));
	}

	/**
	 * Create the implied permutation that given one list will create the other. 
	 * NOTE: It is required that the objects in the list are implementing 
	 * hashCode() and equals() methods so that two different object can have the
	 * same value. Also it is required that no duplicate objects are present
	 * in any of the lists
	 * 
	 * @param fromList first list
	 * @param toList second list (positions are the same as in fromList)
	 * @param useReferenceIdentity should {@link IdentityHashMap} be used instead of {@link HashMap}.
	 * 			This option relies on that all members of the {@code fromList} and {@code toList} are unique.
	 * @return Permutation
	 */
	public static <T> Permutation getPermutation(List<T> fromList, List<T> toList, boolean useReferenceIdentity) {
		// newindex[i] is the position in toList of the i-th element of fromList. Example: from
		// [a,b,c] and to [c,a,b] give {1,2,0}.
		int[] newindex = new int[fromList.size()];
		Map<T, Integer> objectToNewIndex = !useReferenceIdentity ? new HashMap<T,Integer>(newindex.length) : new IdentityHashMap<T,Integer>(newindex.length);
		Iterator<T> itTo = toList.iterator();
		for (int i = 0; i < newindex.length; i++) {
			T sample = itTo.next();
			if (objectToNewIndex.containsKey(sample)) throw new IllegalArgumentException("Hash collision: "+sample);
			objectToNewIndex.put(sample,i);
		}
		// Only the first fromList.size() elements of toList are indexed. A shorter toList throws
		// NoSuchElementException, and an element missing from toList throws NullPointerException
		// on unboxing.
		Iterator<T> itFrom = fromList.iterator();
		for (int i = 0; i < newindex.length; i++) {
			T sample = itFrom.next();
			newindex[i] = objectToNewIndex.get(sample);
		}
		return new GeneralPermutation(newindex);
	}

	/**
	 * Create the implied permutation that given one list will create the other. 
	 * NOTE: It is required that the objects in the list are implementing 
	 * hashCode() and equals() methods so that two different object can have the
	 * same value. Also it is required that no duplicate objects are present
	 * in any of the lists
	 * 
	 * @param fromList first list
	 * @param toList second list (positions are the same as in fromList)
	 * @return Permutation
	 */
	public static <T> Permutation getPermutation(List<T> fromList, List<T> toList) {
		// Lookup uses equals if either list is an IoList.
		return getPermutation(fromList,toList,!(fromList instanceof IoList) && !(toList instanceof IoList));
	}

	/**
	 * Create a permutation that will sort an array.
	 * 
	 * @param array
	 *            the comparable array to sort
	 * @return a Permuation that will sort the array. In particular, after
	 *         permuting
	 *         <code>array</code>, the elements will be ordered ascendingly.
     */
    public static <T extends Comparable<? super T>> Permutation getSortingPermutation(T[] array) {
		// Arrays.asList wraps the array without copying it; the list overload then copies it once.
		return getSortingPermutation(Arrays.asList(array));
	}

    /**
	 * Create a permutation that will sort an array.
	 * 
	 * @param array
	 *            the comparable array to sort
     * @param comparator 
     *            the comparator used to compare elements
	 * @return a Permuation that will sort the array. In particular, after
	 *         permuting <code>array</code>, the elements will be ordered
	 *         ascendingly according to <code>comparator</code>.
	 */
    public static <T > Permutation getSortingPermutation(T[] array, Comparator<? super T > comparator) {
		return getSortingPermutation(Arrays.asList(array),comparator);
	}

    
	
    
    
    /**
	 * Create a joint of two rearrangements. Suppose
	 * <pre>
	 * a[i] = joint1.permute(original)[i]
	 * b[i] = joint2.permute(a[i])
	 * </pre>
	 * for <code>i = 0,...,original.length-1</code>.
	 * Then
	 * <pre>
	 * b[i] = PermutationTools.getJoint(joint1,joint2).permute(original)[i]
	 * </pre>
	 * for <code>i = 0,...,original.length-1</code>.
	 * <p>
	 * Elements marked for deletion in <code>joint1</code> are marked for 
	 * deletion in the returned joint.
	 * <p>
	 * If joint1 and joint2 are {@link Permutation#isRearrangement() rearrangements},
	 * then the following must be true:
	 * <pre>
	 * {@link PermutationTools#getJoint(Permutation, Permutation) 
	 *       PermutationTools.getJoint}(joint1,joint2).
	 *       {@link Permutation#isRearrangement() isRearrangement()} == true
	 * </pre>
	 * 
	 * @param permutation1
	 * @param permutation2
	 * @return a joint permutation.
	 */
	public static Permutation getJoint(Permutation permutation1, Permutation permutation2) {
		// The other argument itself is returned, not a copy, so the caller may get back an
		// instance it passed in.
		if (permutation1.isIdentity()) return permutation2;
		if (permutation2.isIdentity()) return permutation1;
		
		// Joint the two permutations
		int[] newIds = new int[permutation1.getOldLength()];
		// An identity is only possible when the overall length is unchanged. The loop then checks
		// each element.
		boolean isIdentity = permutation1.getOldLength() == permutation2.getNewLength();
		for (int i = 0; i < newIds.length; i++) {
			int j = permutation1.getNewId(i);
			// An element deleted by the first step stays deleted. permutation2 is not consulted,
			// because j is not a valid id for it.
			if (j < 0) {
				newIds[i] = NEW_ID_DELETE;
				isIdentity = false;
			}
			else {
				// permutation2 may itself return NEW_ID_DELETE, which passes through as a
				// deletion. Example: two swaps of 0 and 1 give 0→0 and 1→1, which is an identity.
				newIds[i] = permutation2.getNewId(j);
				isIdentity = isIdentity && (newIds[i] == i);
			}
		}
		if (isIdentity) return new IdentityPermutation(permutation2.getNewLength());
		return new GeneralPermutation(newIds,permutation2.getNewLength());
	}

	
	/**
	 * Construct a new list that contains elements from a backing list. 
	 * This is similar to calling
	 * <pre>
	 * p.{@link Permutation#getPermuted(List) getPermuted}(original)
	 * </pre>
	 * except that the permuted list returned is a read-only 'view' of the
	 * original list, so that later changes to items of the original list
	 * are visible through the view.
	 * <p>
	 * The list that is permuted must not be changed in sizes while 
	 * permutations are active. That is {@code List.add(...)} will invalidates
	 * active permutations.
	 * <p>
	 * Inserting permutation are not supported. 
	 * 
	 * @param p the permutation to apply to the list contents
	 * @param original the backing list 
	 * @return A permuted 'view' of {@code original}
	 */
	public static <T> List<T> getPermutedView(Permutation p, List<T> original) {
		// The view holds the list and permutation passed in, so it reads through to later changes
		// in them.
		return new PermutedList<>(p,original);
	}

	/**
	 * Implement index permutation on a list.
	 * 
	 * @see PermutationTools#getPermutedView(Permutation, List)
	 */
	private static final class PermutedList<T> extends AbstractList<T> {

		private final Permutation p;
		private final Permutation pInverse;
		private final List<T> list;
		
		PermutedList(Permutation p,List<T> list) {
			if (p.getOldLength() != list.size()) throw new IllegalArgumentException("Size mismatch: p permutes "+p.getOldLength()+" elements, but list has "+list.size());
			// An inserted slot has no backing element, so get could not resolve it.
			if (0 < p.getInsertCount()) throw new IllegalArgumentException("Inserting permutations are not supported");
			this.p = p;
			// The inverse is computed once. get uses it to map a view position back to a backing
			// position.
			pInverse = p.getInverse();
			this.list = list;
		}
		@Override
		public T get(int index) {
			// The current backing size is passed in, so a resize since construction is caught on
			// every get. size() does not check for it.
			checkIndex(index,list.size());
			return list.get(pInverse.getNewId(index));
		}
		@Override
		public int size() {
			return p.getNewLength();
		}
		private void checkIndex(int index, int listSize) {
			if (index < 0 || p.getNewLength() <= index) throw new IndexOutOfBoundsException("Index "+index+" is out of bounds [0.."+p.getNewLength()+"[");
			if (listSize != p.getOldLength()) throw new ConcurrentModificationException("Size of backing list changed while permuting view is active");
		}
	}

    /**
     * Return advisors needed for persisting Permutations.
     * 
     * @return the advisors needed for persisting Permutations
     */
	public static Collection<Resolvable> getResolvables() {
		// There is one entry per persisted value class. Each getReplaceable call returns a new
		// blank instance, which its restoreState fills in.
		return CreateList.<Resolvable>with(
				new Resolvable() {
					@Override public Class<?> getValueObjectClass() {return GeneralPermutationValue.class;}
					@Override public Replaceable getReplaceable() {return new GeneralPermutation();}
				}).and(
				new Resolvable() {
					@Override public Class<?> getValueObjectClass() {return IdentityPermutationValue.class;}
					@Override public Replaceable getReplaceable() {return new IdentityPermutation();}
				}).and(
				new Resolvable() {
					@Override public Class<?> getValueObjectClass() {return InsertPermutationValue.class;}
					@Override public Replaceable getReplaceable() {return new InsertPermutation();}
				}).and(
				new Resolvable() {
					@Override public Class<?> getValueObjectClass() {return RemovePermutationValue.class;}
					@Override public Replaceable getReplaceable() {return new RemovePermutation();}
				}).and(
				new Resolvable() {
					@Override public Class<?> getValueObjectClass() {return ReversePermutationValue.class;}
					@Override public Replaceable getReplaceable() {return new ReversePermutation();}
				}).done();
	}
}
