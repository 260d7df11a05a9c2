package com.zalvevio.api.base.persistence.model;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.Date;

/**
 * Interface used by PersistenceModels with full
 * RecycleBin support in order to make it possible
 * to restore items from recycle bins.
 */
public interface RecycleBinRestoreSupport extends RecycleBin {
    
    /**
     * Get the container that contained a structure
     * at the time when it was removed to the recycle bin.
     * <p>
     * This method will fail and throw an exception
     * if the provided structure does not reside in a recycle bin.
     * 
     * @param structure
     * @return the container from which the object was originally removed.
     */
	public PersistenceContainer getOriginalContainer(final PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException;
    
    /**
     * Get the time when the object was removed from 
     * its original container.
     * <p>
     * This method will fail and throw an exception
     * if the provided structure does not reside in a recycle bin.
     * 
     * @param structure
     * @return the date when the object was removed
     */
    public Date getRemoveTime(final PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException;
    
    /**
     * Get the user that removed the object from the model.
     * <p>
     * This method will fail and throw an exception
     * if the provided structure does not reside in a recycle bin.
     * 
     * @param structure
     * @return The name of the user that deleted the object from the model.
     */
    public String getUser(final PersistenceStructure structure) throws RecycleBinRestoreSupportException, PersistenceException;
    
    /**
     * Remove all structures in the recycle bin which was there at least as long as the
     * specified <code>removeTime</code>.
     * <p>
     * Please Note: Removing objects from the recycle bin is permanent and cannot be undone.
     * 
     * @param removeTime
     */
    public void emptyStructuresOlderThan(long removeTime) throws RecycleBinRestoreSupportException, PersistenceException;
    

    /**
     * Check if the implementation actually supports restore for elements in the recycle bin.
     * <p>
     * Note: Even if the {@link RecycleBinRestoreSupport} interface
     * is implemented, it may have to be explicitly activated by using this method.
     * This can be used in order to ensure that the added functionality
     * has no negative impact if not explicitly activated.
     * 
     * @return true if restore components of the implementation are enabled.
     */
    public boolean isRecycleBinRestoreSupportEnabled();

}
