/*
 * Contract for exporting a Tabular to a file: callers get the export file filters for a workbench,
 * then pass the chosen one in TabularExportSettings to exportTabular, which may fail with
 * TabularExportException.
 */
package com.zalvevio.api.clc.util.tabular.export;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.io.File;
import java.util.Collection;

public interface TabularExportFacade {

	Collection<ClcFileFilter> getExportTabularFileFilters(WorkbenchManager wbm);

	void exportTabular(Tabular tableModel, File file, TabularExportSettings tabularExportSettings, WorkbenchManager wbm, Activity activity) throws TabularExportException;

}
