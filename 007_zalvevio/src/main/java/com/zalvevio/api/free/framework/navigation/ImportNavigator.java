/*
 * Extends Navigator with importing files through an ImportPlugin, optionally replacing existing
 * ones, and with a state check for import.
 */
package com.zalvevio.api.free.framework.navigation;

import com.zalvevio.api.base.io.ImportPlugin;

import java.io.File;

public abstract class ImportNavigator extends Navigator{
	public abstract void importFiles(File[] file, ImportPlugin iplugin, boolean replaceExisting);	
	public abstract boolean canImportInCurrentState();
}
