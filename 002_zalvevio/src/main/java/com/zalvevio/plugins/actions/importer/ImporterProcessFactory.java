/*
 * Builds a ready-to-run import process from inputs that are already chosen, bypassing the wizard.
 * It fills a new ImporterData with a copy of the file array, a single target structure, the
 * importer and the import type, marks the data as finished, and passes it with the workbench
 * manager to ImporterProcess.
 */
package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;

public class ImporterProcessFactory {
	public static ClcProcess createImportProcess(File[] files, PersistenceStructure structure, WorkbenchManager manager, ImportPlugin plugin,ImporterData.IMPORTTYPE importType){
		final ImporterData data = new ImporterData();
		// Only the array is cloned, so later writes to the caller's array do not change the import
		// list. The files argument must not be null.
		data.setLocalFiles(files.clone());
		data.setStorePersistenceStructures(new PersistenceStructure[]{ structure });
		data.setImporter(plugin);
		data.setLocalImportType(importType);
		data.setFinished(true);
		
		return new ImporterProcess(manager, data);
	}
}
