package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.Closeable;

/**
 * This interface is an interface to an import job that is run in order to load a tabular-formatted file to a table model. An implementation should probably take care to ensure that the table is read entirely to memory.
 * Note that this is an user interface facing interface, not intended for use outside user interface contexts.
 * 
 */
public interface TabularImport extends Closeable {


	/**
	 * @return The model resulting from this import operation.
	 */
	public ClcTableModel getTableModel();


	/**
	 * Close the import operation and any potentially allocated external resources
	 */
	@Override
	public void close();


	/**
	 * @param columnNo The column index
	 * @return Suggested name of the column
	 * @throws IllegalStateException If the table header decision has not been made yet
	 */
	public String getHeader(int columnNo) throws IllegalStateException;

	/**
	 * @return A {@link TabularInterpreter} for output
	 */
	public TabularInterpreter getInterpreter();

}
