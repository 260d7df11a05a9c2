package com.zalvevio.plugins.actions.importer;

import com.zalvevio.api.base.io.ImportPlugin;
import com.zalvevio.api.base.persistence.model.PersistenceStructure;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.actions.ImporterData;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;

/**
 * Used to create an {@link ClcProcess} representing an import action.
 *
 */
public class ImporterService {

	/**
	 * Creates an {@link ClcProcess} that imports the supplied local files and
	 * returns it.
	 * 
	 * @param filesToImport
	 *            the files to import.
	 * @param insertionPoint
	 *            the insertion point to target with the import.
	 * @param manager
	 *            the workbench manager.
	 * @param forcedPlugin
	 *            import plugin.
	 * @param importType
	 *            import type.
	 * @param createExternalFileOnFailure
	 *            whether to create an external file when an import fails.
	 * @return the {@link ClcProcess}.
	 */
	public static ClcProcess newImportProcess(final File[] filesToImport, final PersistenceStructure insertionPoint,
			final WorkbenchManager manager, final ImportPlugin forcedPlugin, final ImporterData.IMPORTTYPE importType,
			final Boolean createExternalFileOnFailure) {
		final ImporterData data = new ImporterData();
		// The clone gives the process its own array, so later changes to the caller's array do not
		// reach it.
		data.setLocalFiles(filesToImport.clone());
		// Exactly one insertion point is stored; ImporterProcess reads only element 0.
		data.setStorePersistenceStructures(new PersistenceStructure[] { insertionPoint });
		data.setImporter(forcedPlugin);
		data.setLocalImportType(importType);
		// Without this, ImporterProcess.run returns without importing anything.
		data.setFinished(true);
		data.setCreateExternalFileOnFailure(createExternalFileOnFailure);
		return new ImporterProcess(manager, data);
	}
}// ImporterService
