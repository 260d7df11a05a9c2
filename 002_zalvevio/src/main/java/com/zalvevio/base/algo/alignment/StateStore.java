package com.zalvevio.base.algo.alignment;

/**
 * An interface for state storing.
 */
public interface StateStore {

    /**
     * Restore a state snapshot
     *
     * @param snapshot the impl specific snapshot
     */
    void restore(Object snapshot);


    /**
     * Save the current state
     *
     * @param state the current state
     */
    void save(Object state);

    /**
     * get the size
     * @return the size
     */
    int size();

    /**
     * make a snapshot copy
     *
     * @return a snashot
     */
    Object snapshot();

    /**
     * Get the pointers of the internal data structure.
     *
     * @return a pointer
     */
    int[][] getPointers();

    /**
     * Build a data structure from the given pointers.
     *
     * @param pointers the pointers
     * @return the data structure build from the specified pointers
     */
    Object fromPointers(int[][] pointers);


    /**
     * Change the size of the storage
     * @param size the new size
     */
    void setSize(int size);


}
