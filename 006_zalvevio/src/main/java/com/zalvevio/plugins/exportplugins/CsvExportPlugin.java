/*
 * CSV export for tabular objects. A selection is accepted only when every object has the same
 * tabular class. In a local environment the table model comes from TabularTools, and the model is
 * written with a field separator chosen by locale.
 */
package com.zalvevio.plugins.exportplugins;

import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.exportplugins.TableModelCSVWriter;
import com.zalvevio.api.clc.util.tabular.TabularTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.io.CSVWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;

public class CsvExportPlugin extends com.zalvevio.baseimplementation.exportplugins.CsvExportPlugin {


	@Override
	public boolean canExport(Class<?>[] objectTypes) {
		if(objectTypes == null || objectTypes.length == 0){
			return false;
		}
		Class<?> commonType = null;
		for (Class<?> objectType : objectTypes) {
			if(commonType == null){
				if(!TabularTools.isTabular(objectType)){
					return false;
				}
				commonType = objectType;
			}else{
				// Types must be the identical Class object. Only the first type is checked for
				// being tabular, because every other type must equal it. For example, [A, A]
				// passes when A is tabular, but [A, B] fails even if B is tabular too.
				if(objectType != commonType){
					return false;
				}

			}
		}
		return true;
	}

	@Override
	public ClcTableModel getTableModel(ClcObject o, final boolean localEnvironment) {
		if (localEnvironment) {
			return getTableModel(o);
		}
		return super.getTableModel(o);
	}

	@Override
	public ClcTableModel getTableModel(ClcObject o) {
		final ClcTableModel tableObject = TabularTools.getTableModel(o);
		if (tableObject == null) {
			// Here a missing table model is an error rather than a null result.
			throw new IllegalStateException("Object " + o.getName() + " does not have a tablemodel");
		}
		return tableObject;
	}

	@Override
	protected void doExport(ClcTableModel tableModel, BufferedOutputStream stream) throws IOException {
		Locale locale = CSVWriter.getLocale();
		char separator = TableModelCSVWriter.getFieldSeparator(locale);
		TableModelCSVWriter.write(tableModel, stream, separator, true, NullActivity.INSTANCE);
	}
}
