package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.File;

/**
 * This interface provides a facade supporting interpretation of tabular data.
 * 
 * @see TabularFacadeManager For how to gain access to an instance of this class
 */
public interface TabularFacade {

	
	/**
	 * Lets the user import a tabular format to a table model. Handling of errors in the table, 
	 *  such as blank fields or invalid types are left as user interactions to resolve.
	 *  
	 * 
	 * @param input Input file
	 * @param importSettings Settings for how to import
	 * @param activity Used to signal cancellation and progress updating.
	 * @return a user-interface for inspecting the result of the import
	 * @throws TabularImportException if the process fails
	 */
	public TabularImport importTabular(File input, TabularImportSettings importSettings, Activity activity) throws TabularImportException;
	
	
	/**
	 * @return a file filter which accepts files of the same types as {@link #importTabular(File, TabularImportSettings, Activity)}
	 */
	public ClcFileFilter getImportTabularFileFilter();
	
	
	/**
	 * Creates a tabular interpreter for an existing table model. This can be used to inspect the data
	 *  and for allowing the user to (re) set the column types
	 *  
	 * @param model The tabular data.
	 * @return the tabular interpreter
	 */
	public TabularInterpreter interpretTabular(ClcTableModel model);
	
}
