/*
 * Serves the TabularFacade calls with this package's code. Import and the file filter come from
 * TabularLoader's static members, and interpretation wraps an already loaded table model in a new
 * TabularInterpreterImpl.
 */
package com.zalvevio.progene.base.tabular;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.util.tabular.TabularFacade;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportException;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.File;

public class TabularFacadeImpl implements TabularFacade {

	/**
	 * The activity argument is not passed on; the loader runs its import plugin with NullActivity.
	 */
	@Override
	public TabularImport importTabular(File file, TabularImportSettings settings, Activity activity) throws TabularImportException {
		return TabularLoader.importTabular(file, settings);
	}

	@Override
	public ClcFileFilter getImportTabularFileFilter() {
		return TabularLoader.TABULAR_FILE_FILTER;
	}

	/**
	 * Each call builds a new interpreter, so cached column types are not shared between calls.
	 */
	@Override
	public TabularInterpreter interpretTabular(ClcTableModel tableModel) {
		return new TabularInterpreterImpl(tableModel);
	}

}
