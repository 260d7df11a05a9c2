package com.zalvevio.api.free.gui.components.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

/**
 * Declares what a source of metadata associated objects needs to provide
 * 
 * @see MetadataAssociatedObjectsBatchSetCreator
 */
public interface MetadataAssociatedObjects {

	/**
	 * A descriptor for metadata associated data, i.e. a number of objects
	 * associated with a row
	 */
	public interface Row {
		/**
		 * @return The row number
		 */
		long getRowId();
		/**
		 * @return The objects associated with this row
		 */
		Collection<? extends ClcObject> getObjects();
	}
	
	/**
	 * @return All rows
	 */
	List<? extends Row> getRows();
}
