package com.zalvevio.api.free.datatypes;

import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.util.Collection;

/**
 * Table data whose rows are elements that can be taken out of the table and added to it, e.g. by
 * drag and drop in a table editor.
 *
 * @param <T>
 *          type of the elements of the rows
 */
public interface ClcImportExportTabular<T> {

	/**
	 * The element shown in the given row.
	 */
	public T getElmAt(int rowNum);

	/**
	 * Removes the elements of the given rows.
	 */
	public void removeElmAt(int[] rowNum);

	/**
	 * Adds the elements as new rows.
	 */
	public void addClcObjects(Collection<? extends T> c);

	/**
	 * Whether the object can be added as a row.
	 */
	public boolean canImport(Object o);

	/**
	 * The permissions needed to add rows.
	 */
	public Permissions getNecessaryPermissionsToAdd();

	/**
	 * The permissions needed to remove rows.
	 */
	public Permissions getNecessaryPermissionsToRemove();
}
