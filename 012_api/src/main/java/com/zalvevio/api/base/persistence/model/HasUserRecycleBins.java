package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.Iterator;

/**
 * Items that has user recycle bins, like Users and Groups
 */
public interface HasUserRecycleBins {


    /**
     * Blocking counterpart of the handler-based listing below; it returns the recycle bins as an
     * iterator instead of passing them to a callback.
     */
    public Iterator<RecycleBin> listRecycleBins() throws PersistenceException;

    /**
     * List the recycle bins of the User. Make sure to call the callback if there is no recycle bin, since we cannot test the number
     * of items without knowing their propertes.
     * @param handler
     */
    public void listRecycleBins(final IteratorResultHandler handler);

    /**
     * Makes sure that all the recycle bins of the user are empty.
     */
    public void emptyAllRecycleBins() throws PersistenceException;
   
}
