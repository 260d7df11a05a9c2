/*
 * Writes tables as comma-separated text by giving the XsvExportPlugin base its CSV-specific parts:
 * the file filter, the parameter type and the writing of one table model. Objects become tables by
 * a cast to Tabular, and subclasses can override getTableModel to build a different table from the
 * same object.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.clc.base.algo.export.table.CsvExportParameters;
import com.zalvevio.api.clc.base.algo.export.table.MultipleTablesExportParameters;
import com.zalvevio.api.clc.exportplugins.CsvFileFilter;
import com.zalvevio.api.clc.exportplugins.TableModelCSVWriter;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class CsvExportPlugin extends XsvExportPlugin
{
	public static final String CLASSKEY = "table_csv";

	// See parent class documentation
	protected ClcFileFilter createFileFilter()
	{
		return new CsvFileFilter();
	}

	public ClcTableModel getTableModel(ClcObject o)
	{
		// Objects that are not Tabular cause a ClassCastException here.
		return ((Tabular) o).getTableModel();
	}

	@Override
	protected MultipleTablesExportParameters createParameters(AlgoParameters parameters)
	{
		return new CsvExportParameters(parameters);
	}

	protected void doExport(ClcTableModel tableModel, BufferedOutputStream stream) throws IOException {
		char separator = TableModelCSVWriter.getFieldSeparator();
		// The separator comes from TableModelCSVWriter.getFieldSeparator instead of a fixed comma,
		// and passing NullActivity means no progress is reported while the table is written.
		TableModelCSVWriter.write(tableModel, stream, separator, true, NullActivity.INSTANCE);
	}
	

	// See parent class documentation
	public String getName()
	{
		return "Table CSV";
	}

	// See parent class documentation
	public String getDescription()
	{
		return "Export tables in CSV format";
	}

	// See parent class documentation
	public double getVersion()
	{
		return 1.3;
	}

	// See parent class documentation
	public String getClassKey()
	{
		return CLASSKEY;
	}

	// See parent class documentation
	public ChannelDescription<?> canExport()
	{
		return super.canExport();
	}
}
