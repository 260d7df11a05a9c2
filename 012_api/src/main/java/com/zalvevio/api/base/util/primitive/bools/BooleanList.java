package com.zalvevio.api.base.util.primitive.bools;

import com.zalvevio.api.base.util.iterator.MovableBooleanIterator;
import com.zalvevio.api.base.util.primitive.PrimitiveList;

/**
 * A generic <code>List</code> for primitive <code>boolean</code> values.
 *
 * @see BooleanCollection
 * @see java.util.List
 * @see BooleanCollections
 */
public interface BooleanList extends BooleanCollection, PrimitiveList<Boolean, boolean[]>
{

    /**
     * Returns a bidirectional iterator over the elements in this list (in proper
     * sequence).
     *
     * @return a bidirectional iterator over the elements in this list (in proper
     *         sequence).
     */
    MovableBooleanIterator iterator();

    /**
     * Returns the value at the specified position in this list.
     *
     * @param index index of the value to return
     * @return the value at the specified position in this list
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    boolean get(int index);

    /**
     * Replaces the value at the specified position in this list with the
     * specified value.
     *
     * @param index index of the value to replace
     * @param value value to be stored at the specified position
     * @return the value previously at the specified position
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    boolean set(int index, boolean value);

    /**
     * Returns the index in this list of the first occurrence of the specified
     * element, or -1 if this list does not contain this value.
     *
     * @param value value to search for
     * @return index in this list of the first occurrence of the specified
     *         element, or -1 if this list does not contain this value.
     */
    int indexOf(boolean value);

    /**
     * Returns the index in this list of the last occurrence of the specified
     * element, or -1 if this list does not contain this value.
     *
     * @param value value to search for
     * @return index in this list of the last occurrence of the specified element,
     *         or -1 if this list does not contain this value.
     */
    int lastIndexOf(boolean value);

    /**
     * Removes the value at the specified position in this list.
     *
     * @param index the index of the value to removed
     * @return the value previously at the specified position
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    boolean removeAt(int index);

    /**
     * Inserts the specified element at the specified position in this list.
     *
     * @param index index at which the specified element is to be inserted
     * @param value value to be inserted
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    void add(int index, boolean value);

    /**
     * Inserts all of the elements in the specified list into this list, starting
     * at the specified position.
     *
     * @param index      index at which to insert first element from the specified
     *                   collection
     * @param collection elements to be inserted into this list
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    void addAll(int index, BooleanCollection collection);

    /**
     * Returns a view of the portion of this list between the specified
     * fromIndex, inclusive, and toIndex, exclusive. The returned list is backed
     * by this list, so non-structural changes in the returned list are reflected
     * in this list, and vice-versa.
     *
     * @param fromIndex low endpoint (inclusive) of the subList
     * @param toIndex   high endpoint (exclusive) of the subList
     * @return a view of the portion of this list between the specified
     *         fromIndex, inclusive, and toIndex, exclusive
     */
    BooleanList subList( int fromIndex, int toIndex );

}
