package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Interface to implement in order to receive notification when the <code>Navigator</code> selection changes.
 */
public interface NavigatorListener {
	
	/**
	 * Notification about changes in navigator selection.
	 * @param oldObjects the old objects
	 * @param newObjects new objects
	 */
	public void currentObjectsChanged(ClcObject[] oldObjects, ClcObject[] newObjects);

	/**
	 * Notification about changes in navigator selection.
	 * @param oldTypes
	 * @param newTypes 
	 */
	public void currentObjectTypesChanged(Class<?>[] oldTypes, Class<?>[] newTypes);
	
	
	/**
	 * This is a notification when ever the navigator tells its tree structure 
	 * has changed in some manner, this could be addition & removal of nodes for 
	 * example.<br/>
	 * This default implementation puts in place an empty method as to ease the implementation 
	 * of classes using this interface. 
	 * @param eventSource PersistenceStructure, which was the source of change in this structure 
	 */
	public default void persistenceStructureChanged(PersistenceStructure eventSource){
	}
	
}
