package com.zalvevio.api.base.persistence.model;

/**
 * Recycle bin is a dedicated container for containing objects 
 * that has been marked deleted. <tt>getParent()</tt> returns the 
 * folder where the objects were actually stored.
 * 
 *
 */
public interface RecycleBin extends PersistenceContainer {

    /**
     * Empty recycle bin by physically removing the objects.
     */
    void empty();
    
    /**
     * Return size in number of items
     */
    long size();
    
    /**
     * get user id for use in a filter, 
     * in case it return a unique id for shared location, 
     * this makes the model ignore that is should be shared across users.
     * If model does not need to be filtered or support any filtering, this method might return null.
     * 
     * TODO: this method is very specific about a given implementation, revisit API for it
     * @return the recycle bin user id, or null
     */
    String getRecycleBinUserId();

}
