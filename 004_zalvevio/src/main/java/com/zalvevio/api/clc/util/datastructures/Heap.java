package com.zalvevio.api.clc.util.datastructures;

/**
 * This interface provides method that will allow the Heap to manage the order
 * of the objects that it contains. The objects are order using 'compare(m, n)'.
 */
public interface Heap<T>
{
    /**
     * Gets the number of elements in the heap.
     * @return the number of elements in the heap.
     */
    int size();
    /**
     * Checks if the heap is empty.
     * @return true if the heap is empty, false otherwise.
     */
    boolean isEmpty();
    /**
     * Adds 'o' to the heap.
     * @param o object to add to the heap
     */
    void add(T o);
    /**
     * Replaces the object at index 'i' with 'o'.
     * @param i index of object to replace.
     * @param o object to replace with.
     */
    void replace(int i, T o);
    /**
     * Gets, but does not remove from the heap, the root object.
     * @return the root object, which stays in the heap.
     */
    T peek();
    /**
     * Gets and removes the object from the root of the heap.
     * @return the object from the root of the heap.
     */
    T pop();
    /**
     * Removes the object from index 'i' from the heap.
     * @param i index of the object to remove.
     */
    void remove(int i);
}
