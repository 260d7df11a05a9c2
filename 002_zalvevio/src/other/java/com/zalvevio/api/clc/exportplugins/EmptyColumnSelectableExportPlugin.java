/*
 * No-op column-selectable plugin that BaseCSVWriter uses as its default: it reports version 0, a
 * null key and name, and no file filter, declines every export and writes nothing. Only its
 * inherited column selection matters, and without parameters set that selects every column.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Map;

class EmptyColumnSelectableExportPlugin extends ColumnSelectableExportPlugin {

	@Override
	public double getVersion() {
		return 0;
	}

	@Override
	public String getClassKey() {
		return null;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean canExport(Class<?>[] outputObjects) {
		return false;
	}

	protected ClcFileFilter createFileFilter() {
		return null;
	}

	@Override
	public boolean doExport(ClcObject[] clcObjects, BufferedOutputStream bufferedOutputStream, Map<String, Object> stringObjectMap, Activity activity) throws IOException, PersistenceException, InterruptedException {
		return false;
	}
}
