package com.zalvevio.api.base.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tools for {@link Collection} and its subtypes, including {@link List}, {@link Map} and {@link Set} and their more
 * specific subtypes.
 */
public class CollectionTools {

	/** A comparator for comparing {@link Comparable}s. */
	private static final Comparator<? extends Comparable<?>> COMPARABLE_COMPARATOR = createComparableComparator();

	/** Private constructor */
	private CollectionTools() {
	}

	/**
	 * Changes the key of the value that currently associated with {@code oldKey} to {@code newKey}. If {@code oldKey}
	 * is not in the map, the map is unchanged.
	 * <p>
	 * <strong>Example:</strong><br>
	 * {@code changeKey(map, 7, 42)} will change {@code {2=>3, 7=>4, 9=>11}} to
	 * {@code {2=>3, 42=>4, 9=>11}}, whereas {@code changeKey(map, 6, 42)} will have no effect on {@code map}.
	 * </p>
	 * @param map the map to change.
	 * @param oldKey is the key whose associated value is changed to {@code newKey}. If the map is changed and
	 *        {@code oldKey} differs from {@code newKey}, {@code oldKey} is not present in the map after the change.<br>
	 *        Can be equal to {@code newKey}, in which case the map is unchanged.<br>
	 *        If {@code oldKey} is a key in the map, {@code oldKey} and {@code newKey} need not be equal. Otherwise (if
	 *        {@code oldKey} isn't in the map) this method does nothing.
	 * @param newKey stores the value that was previously associated with {@code oldKey}.<br>
	 *        If {@code map} already has an entry with {@code newKey}, that entry is overwritten.
	 * @param <K> the key type of the map.
	 */
	public static <K> void changeKey(Map<K, ?> map, K oldKey, K newKey) {
		// Delegates so the wildcard value type is captured as V and the removed value can be put
		// back.
		changeKeyInner(map, oldKey, newKey);
	}

	/**
	 * Helper method for {@link #changeKey(Map, Object, Object)}. Since {@code map} is parameterized with the generic
	 * type variable {@code V} instead of the wildcard, the removed value can be put back into the map.
	 */
	private static <K, V> void changeKeyInner(Map<K, V> map, K oldKey, K newKey) {
		if (map.containsKey(oldKey)) {
			// The value is removed before put runs, so an equal oldKey and newKey leave the map
			// unchanged. The containsKey check matters because remove also returns null for a key
			// mapped to null, and without the check an absent oldKey would insert newKey with a
			// null value.
			map.put(newKey, map.remove(oldKey));
		}
	}

	/**
	 * Creates a deep clone of the input map. It is assumed that the key- and value instances of the map are either
	 * {@link ClcSerializable} or {@link Serializable}.
	 */
	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> createDeepCloneOf(Map<K, V> map) {
		try {
			// Serialize
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(map);
			// Closing flushes the object stream's buffer; toByteArray() before this would miss the
			// buffered data.
			oos.close();

			// Deserialize
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			Map<K, V> clone = (Map<K, V>)ois.readObject();
			ois.close();

			return clone;
		} catch (IOException e) {
			// A key or value that cannot be serialized ends up here as an IOException and is
			// rethrown unchecked.
			throw new IllegalArgumentException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns an unmodifiable view of {@code list}, with type {@code Collection<E>}.
	 * <p>
	 * See {@link Collections#unmodifiableCollection(Collection)} for information about the behavior of this method.
	 * </p>
	 *
	 * @param list the collection to make an unmodifiable view of and upcast.
	 */
	public static <E> Collection<E> upcastUnmodifiableCollection(Collection<? extends E> list) {
		return Collections.unmodifiableCollection(list);
	}

	/**
	 * Returns an unmodifiable view of {@code list}, with type {@code List<E>}.
	 * <p>
	 * See {@link Collections#unmodifiableList(List)} for information about the behavior of this method.
	 * </p>
	 *
	 * @param list the list to make an unmodifiable view of and upcast.
	 */
	public static <E> List<E> upcastUnmodifiableList(List<? extends E> list) {
		return Collections.unmodifiableList(list);
	}

	/**
	 * Returns an unmodifiable view of {@code set}, with type {@code Set<E>}.
	 * <p>
	 * See {@link Collections#unmodifiableSet(Set)} for information about the behavior of this method.
	 * </p>
	 *
	 * @param set the set to make an unmodifiable view of and upcast.
	 */
	public static <E> Set<E> upcastUnmodifiableSet(Set<? extends E> set) {
		return Collections.unmodifiableSet(set);
	}

	/**
	 * Returns an unmodifiable view of {@code list}, with type {@code Collection<E>}.
	 * <p>
	 * Only reading can be performed. Adding elements to the input collection is allowed, but it is unspecified how the
	 * list returned from this method behaves. All that can be said is that the list won't be modified through explicit
	 * calls to it.
	 * </p>
	 *
	 * @param list the collection to make an unmodifiable view of and downcast.
	 * @see {@link #upcastUnmodifiableList(List)} and {@link Collections#unmodifiableList(List)} which treat the list as
	 *      unmodifiable.
	 */
	public static <E> Collection<E> downCastCollection(Collection<? super E> list) {
		// Unchecked: the elements are not inspected, so the caller must ensure each one is an E or
		// later reads fail with ClassCastException.
		return Collections.unmodifiableCollection((Collection<E>)list);
	}

	/**
	 * Returns an unmodifiable view of {@code list}, with type {@code List<E>}.
	 * <p>
	 * Only reading can be performed. Adding elements to the input list is allowed, but it is unspecified how the list
	 * returned from this method behaves. All that can be said is that the list won't be modified through explicit calls
	 * to it.
	 * </p>
	 *
	 * @param list the list to make an unmodifiable view of and downcast.
	 * @see {@link #upcastUnmodifiableList(List)} and {@link Collections#unmodifiableList(List)} which treat the list as
	 *      unmodifiable.
	 */
	public static <E> List<E> downCastList(List<? super E> list) {
		return Collections.unmodifiableList((List<E>)list);
	}

	/**
	 * Returns a <i>modifiable</i> view of {@code set}, with type {@code Set<E>}.
	 * <p>
	 * I.e. operations on the result are applied to and change the input set.
	 * </p>
	 *
	 * @param set the set operated on, with operations on the result applied to it.
	 */
	@SuppressWarnings("unchecked")
	public static <E> Set<E> downCastSet(Set<? super E> set) {
		// The same object is returned, so writes through the result go straight into the input
		// set.
		return (Set<E>)set;
	}

	/**
	 * Returns a mapping from the elements of {@code list} to their indices in the list.<br>
	 * Note that elements are mapped by the method {@link Object#equals(Object)} and {@link Object#hashCode()}.
	 *
	 * @param list whose elements shall be mapped to their indices.
	 * @return map of elements to their last occurrence in {@code list}.
	 */
	@SuppressWarnings("boxing")
	public static <E> Map<E, Integer> indexListEquals(List<? extends E> list) {
		// For a repeated element the later index overwrites the earlier one, but the entry keeps
		// its first-seen position. Example: [a, b, a] gives {a=2, b=1}.
		Map<E, Integer> result = new LinkedHashMap<E, Integer>(list.size());
		for (int i = 0, n = list.size(); i < n; ++i) {
			result.put(list.get(i), i);
		}
		return result;
	}

	/**
	 * Returns a mapping from the elements of {@code list} to their indices in the list.<br>
	 * Note that elements are mapped by identity using {@link System#identityHashCode(Object)} and the {@code ==}
	 * operator.
	 *
	 * @param list whose elements shall be mapped to their indices.
	 * @return map of elements to their last occurrence in {@code list}.
	 */
	@SuppressWarnings("boxing")
	public static <E> Map<E, Integer> indexListIdentity(List<? extends E> list) {
		// Equal but distinct objects get separate entries here.
		Map<E, Integer> result = new IdentityHashMap<E, Integer>(list.size());
		for (int i = 0, n = list.size(); i < n; ++i) {
			result.put(list.get(i), i);
		}
		return result;
	}

	/**
	 * Returns a map which associates any {@link Mapper#getMappingOf(Object) mapped key} of {@code list} with the
	 * index of the element that results in the key.
	 *
	 * @param list whose elements are indexed and mapped to a key.
	 * @param keyMapper maps an entry of {@code list} to a key in the resulting map.
	 * @param <K> is an {@link Object#equals(Object) equality}-comparable type. {@code null} is allowed as a key of the
	 *        map.
	 * @throws IllegalArgumentException if two keys are equal.
	 */
	public static <E, K> Map<K, Integer> indexListBy(List<E> list, Mapper<E, K> keyMapper) {
		Map<K, Integer> result = new LinkedHashMap<K, Integer>(list.size());
		for (int i = 0, n = list.size(); i < n; ++i) {
			K k = keyMapper.getMappingOf(list.get(i));
			// put returns the previously stored index, which is never null, so a non-null result
			// means a duplicate key. The partly built map is discarded by the throw.
			Integer j = result.put(k, Integer.valueOf(i));
			if (j != null) throw new IllegalArgumentException("Entries at " + j + " and " + i + " have equal key property " + k);
		}
		return result;
	}

	/**
	 * Returns a map from keys of type {@code K} to {@code List<E>}s of <i>all</i> elements of {@code collection} that
	 * result in the same key. The elements in each resulting list are stored in the same order as they appear in input
	 * {@code collection}.
	 *
	 * @param collection whose elements are grouped according to this method's definitions.
	 * @param keyMapper maps an entry of {@code collection} to a key in the resulting map.
	 * @param <K> is an {@link Object#equals(Object) equality}-comparable type. {@code null} is allowed as key.
	 */
	public static <E, K> Map<K, List<E>> groupIntoListsBy(Collection<E> collection, Mapper<E, K> keyMapper) {
		Map<K, List<E>> result = new LinkedHashMap<K, List<E>>();
		for (E e : collection) {
			K k = keyMapper.getMappingOf(e);
			// Keys appear in the order their first element was seen; a null key is allowed by
			// LinkedHashMap.
			List<E> list = result.get(k);
			if (list == null) {
				list = new ArrayList<E>();
				result.put(k, list);
			}
			list.add(e);
		}
		return result;
	}

	/**
	 * Returns a flattening of {@code toFlatten}. This does not remove any duplicates.
	 */
	public static <E> List<E> flatten(Collection<? extends Collection<E>> toFlatten) {
		List<E> collection = new ArrayList<E>();
		for (Collection<E> each : toFlatten) {
			collection.addAll(each);
		}
		return collection;
	}

	/**
	 * Returns a map from keys of type {@code K} to {@code Set<E>}s of <i>all</i> elements of {@code collection} that
	 * result in the same key. The elements in each resulting set are stored in the same order as they appear in input
	 * {@code collection}.
	 *
	 * @param collection whose elements are grouped according to this method's definitions.
	 * @param keyMapper maps an entry of {@code collection} to a key in the resulting map.
	 * @param <K> is an {@link Object#equals(Object) equality}-comparable type. {@code null} is allowed as key.
	 */
	public static <E, K> Map<K, Set<E>> groupIntoSetsBy(Collection<E> collection, Mapper<E, K> keyMapper) {
		Map<K, Set<E>> result = new LinkedHashMap<K, Set<E>>();
		for (E e : collection) {
			K k = keyMapper.getMappingOf(e);
			Set<E> set = result.get(k);
			if (set == null) {
				set = new LinkedHashSet<E>();
				result.put(k, set);
			}
			// Equal elements collapse to the first one added, keeping insertion order.
			set.add(e);
		}
		return result;
	}

	/**
	 * Returns the number of non-null elements in the {@link Collection}.
	 *
	 * @param collection
	 * @return number of non-null elements in the collection
	 */
	@SuppressWarnings("boxing")
	public static int countNonNullOccurrences(Collection<?> collection) {
		// Null is counted by ==, which matches exactly the null elements.
		return collection.size() - countOccurrences(collection, (Object)null);
	}

	/**
	 * Returns the number of occurrences of the {@link Object} parameter in the {@link Collection} on the basis of
	 * REFERENCE EQUALITY.
	 *
	 * @param collection
	 * @param object which occurrences are counted
	 * @return number of occurrences of the parameter in the collection
	 */
	@SuppressWarnings("boxing")
	public static <E> int countOccurrences(Collection<? extends E> collection, E object) {
		int count = 0;
		for (E e : collection) {
			// Reference comparison: equal but distinct objects, such as separately boxed numbers,
			// are not counted.
			if (e == object) ++count;
		}
		return count;
	}

	/**
	 * <p>
	 * Returns the number of occurrences of the {@link Object#equals(Object)} parameter in the {@link Collection}.
	 * </p>
	 *
	 * @param collection to count occurrences in.
	 * @param object which occurrences in {@code collection} are counted.
	 * @return number of occurrences of the parameter in the collection
	 */
	@SuppressWarnings("boxing")
	public static <E> int countEqualOccurrences(Collection<? extends E> collection, E object) {
		// A null object cannot call equals, so null is counted by reference instead.
		if (object == null) return countOccurrences(collection, null);
		int count = 0;
		for (E e : collection) {
			if (object.equals(e)) ++count;
		}
		return count;
	}

	/**
	 * A method similar to {@link Arrays#compare(Object[], Object[])}, but with collections instead.
	 *
	 * @param a the first collection to compare.
	 * @param b the second collection to compare.
	 * @see {@link Arrays#compare(Object[], Object[])} for details.
	 * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
	 *         than the second.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Comparable<E>> int compare(Collection<? extends E> a, Collection<? extends E> b) {
		return compare(a, b, (Comparator<E>)COMPARABLE_COMPARATOR);
	}

	/**
	 * A method similar to {@link Arrays#compare(Object[], Object[], Comparator)}, but with collections instead.
	 *
	 * @param a the first collection to compare.
	 * @param b the second collection to compare.
	 * @see {@link Arrays#compare(Object[], Object[], Comparator)} for details.
	 * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
	 *         than the second.
	 */
	public static <E> int compare(Collection<? extends E> a, Collection<? extends E> b, Comparator<E> comparator) {
		// The result follows each collection's iteration order, so it is only meaningful for
		// ordered collections.
		Iterator<? extends E> ita = a.iterator();
		Iterator<? extends E> itb = b.iterator();
		while (ita.hasNext() && itb.hasNext()) {
			E next1 = ita.next();
			E next2 = itb.next();
			int comparison = comparator.compare(next1, next2);
			if (comparison != 0) return comparison;
		}
		// After an equal common prefix, the shorter collection sorts first. [1, 2] against [1, 2,
		// 3] gives Boolean.compare(false, true) = -1. Two exhausted iterators give 0.
		return Boolean.compare(ita.hasNext(), itb.hasNext());
	}

	private static <E extends Comparable<E>> Comparator<E> createComparableComparator() {
		return new Comparator<E>() {
			@Override
			public int compare(E o1, E o2) {
				// A null first element throws NullPointerException.
				return o1.compareTo(o2);
			}
		};
	}

}
