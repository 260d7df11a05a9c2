package com.zalvevio.api.base.util;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * A collections of collection convenience methods for copying the elements of an iterator of
 * known size into arrays.
 */
public final class CollectionImplTools {
    private CollectionImplTools() {
        // only static API
    }
    
    /**
     * Copies elements from an iterator to an appropriately sized array.
     * 
     * Before running this method one should have determined the size of the collection.
     * 
     * @param iterator the <code>Iterator</code> to loop over <strong>must</strong> contain
     *        <code>sizeOfCollection</code> elements. No check is made.
     * @return A <code>new</code> array containing the <code>iterator</code>'s elements.
     */
    public static final Object[] toArray(Iterator<?> iterator, int sizeOfCollection) {
        // we dont have an array to copy, so just create a new one
        Object[] result = new Object [sizeOfCollection];
        
        // With fewer elements, iterator.next() throws NoSuchElementException. Elements beyond
        // sizeOfCollection are left unread.
        for (int i = 0; i < result.length; i++) {
            result[i] = iterator.next();
        }
        return result;
    }
    
    /**
     * Copies elements to an array of the correct size and returns it.
     * 
     * Before running this method one should have determined the size of the collection.
     * 
     * @param iterator the <code>Iterator</code> to loop over <strong>must</strong> contain
     *        <code>sizeOfCollection</code> elements. No check is made.
     * @return A <code>new</code> array, or the <code>array</code> containing all
     *         <code>iterator</code>'s elements.
     */
    public static final <T> T[] toArray(final T[] array, Iterator<?> iterator, int sizeOfCollection) {
        // Needed an array of type T, but that isn't allowed because it's an abstract type, so below:
        // Make new instance of array t of length sizeOfCollection, i.e. T[] instead of
        // Object[]
        final T[] result = (array.length < sizeOfCollection) ? (T[]) Array.newInstance(array.getClass().getComponentType(), sizeOfCollection) : array;
        
        // The given array is reused when it is long enough. Otherwise the new array has the same
        // runtime component type, so an element of another type throws ArrayStoreException on
        // store.
        for (int i = 0; i < sizeOfCollection; i++) {
            result[i] = (T) iterator.next();
        }
        // If the given array is larger, mark the end of the copied elements
        if (result.length > sizeOfCollection) {
            // Only the single slot after the copied elements is nulled. For example, with length 5
            // and size 3, slots 0 to 2 are filled, slot 3 is null and slot 4 is untouched.
            result[sizeOfCollection] = null; // the end of the collection
        }
        
        return result;
    }
    
}
