/*
 * Ties one loaded GeneralClcTabular to the TemporaryObjectManager that registered it and to the
 * settings it was loaded with. The constructor builds the interpreter once over the tabular's
 * table model, and every getInterpreter call returns that same instance, so its cached column
 * types persist. close() disposes the tabular through the manager.
 */
package com.zalvevio.progene.base.tabular;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.clc.util.tabular.TabularImport;
import com.zalvevio.api.clc.util.tabular.TabularImportSettings;
import com.zalvevio.api.clc.util.tabular.TabularInterpreter;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;

class TabularImportImpl implements TabularImport {

	private final TemporaryObjectManager tom;
	private final GeneralClcTabular tabular;
	private final TabularImportSettings settings;
	private final TabularInterpreter interpreter;

	public TabularImportImpl(TemporaryObjectManager tom, GeneralClcTabular tabular, TabularImportSettings settings) {
		this.tom = tom;
		this.tabular = tabular;
		this.settings = settings;
		this.interpreter = new TabularInterpreterImpl(tabular.getTableModel());
	}

	@Override
	public ClcTableModel getTableModel() {
		return tabular.getTableModel();
	}

	@Override
	public void close() {
		tom.disposeClcObject(tabular);
	}

	@Override
	public TabularInterpreter getInterpreter() {
		return interpreter;
	}

	/**
	 * Refuses when the settings asked for headers to be ignored, because the loader passed that
	 * same flag to the import plugin as ignore_header. Otherwise it returns the tabular's own
	 * column name.
	 */
	@Override
	public String getHeader(int columnIndex) throws IllegalStateException {
		if (settings.isIgnoreHeaders()) {
			throw new IllegalStateException("Headers are not available when they were requested ignored");
		}
		return tabular.getColumnName(columnIndex);
	}

}
