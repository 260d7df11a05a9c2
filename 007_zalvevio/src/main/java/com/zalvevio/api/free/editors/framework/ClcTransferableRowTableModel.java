package com.zalvevio.api.free.editors.framework;

import com.zalvevio.api.base.persistence.model.PersistenceStructure;

/**
 * A table mode which only returns structObject as values and as such already
 * implements getting values. The user of this class should implement
 * {@link #getRowObject(int)} which should return a corresponding struct to
 * every row.
 */
public abstract class ClcTransferableRowTableModel extends ClcRowObjectTableModel {

	/**
	 * Returns an struct representing the row
	 * 
	 * @param rowIndex
	 *            the row whose value is to be queried
	 * @return PersistenceStructure representing the row
	 */
	protected abstract PersistenceStructure getRowObject(int rowIndex);
	  
}
