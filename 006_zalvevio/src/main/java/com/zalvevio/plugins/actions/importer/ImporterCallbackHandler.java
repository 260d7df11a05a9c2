package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.io.ImportPlugin;

import java.io.File;
import java.util.List;

/**
 * Callback handler for dynamic import.
 *
 */
public interface ImporterCallbackHandler {

	/**
	 * Import a probably large NGS file or treat it as a single small file.
	 *
	 * @param f The file to import.
	 * 
	 * @return true to import this file as an NGS file.
	 */
	public boolean importThisNgsFile(File f);
	
	/**
	 * Called when an importer throws an exception.
	 * 
	 * @return true to continue the import
	 */
	public boolean handleException(Exception e, File f, String formatName);
	
	/**
	 * Called when a known importer throws an exception.
	 * 
	 * @return true to continue the import
	 */
	public boolean handleUserException(Exception e, File f, String formatName, String messageIfCancel);
	
	
	/**
	 * Receives warnings collected during an import, together with the import plugin that produced
	 * them.
	 */
	public void handleWarnings(List<String> warnings, ImportPlugin importPlugin);
}
