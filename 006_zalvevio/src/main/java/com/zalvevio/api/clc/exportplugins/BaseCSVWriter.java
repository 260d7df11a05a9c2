/*
 * Exports a table object as delimited text. It resolves the object to a ClcTableModel through a
 * ColumnSelectableExportPlugin, wraps that model in a SkippableTableModel built from the plugin's
 * column skip model, and passes the result to TableModelCSVWriter. The CSV entry points take their
 * separator from the locale and quote every cell, while the TSV entry point uses a tab and leaves
 * cells unquoted. Calls that pass no Activity report progress and cancellation to NullActivity.
 */
package com.zalvevio.api.clc.exportplugins;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;

public class BaseCSVWriter {
	private final ColumnSelectableExportPlugin plugin;

	public BaseCSVWriter() {
		// The shared EMPTY plugin reads the model straight from a Tabular input and exports every
		// column while no parameters are set on it.
		this.plugin = ColumnSelectableExportPlugin.EMPTY;
	}

	public BaseCSVWriter(ColumnSelectableExportPlugin plugin) {
		this.plugin = plugin;
	}

	public void writeCsv(ClcObject table, BufferedOutputStream stream) throws IOException {
		char separator = getFieldSeparator(getLocale());
		this.writeCsv(this.getClcTableModel(table), stream, separator, true, NullActivity.INSTANCE);
	}

	public void writeCsv(ClcObject table, BufferedOutputStream stream, Activity activity) throws IOException {
		char separator = getFieldSeparator(getLocale());
		this.writeCsv(this.getClcTableModel(table), stream, separator, true, activity);
	}

	public void writeCsv(ClcTableModel tableObject, BufferedOutputStream stream, Activity activity) throws IOException {
		char separator = getFieldSeparator(getLocale());
		this.writeCsv(tableObject, stream, separator, true, activity);
	}

	public void writeTsv(ClcObject table, BufferedOutputStream stream) throws IOException {
		this.writeCsv(this.getClcTableModel(table), stream, TableModelCSVWriter.TSV_SEPARATOR, TableModelCSVWriter.ADD_QUOTES_TSV, NullActivity.INSTANCE);
	}

	private void writeCsv(ClcTableModel tableObject, BufferedOutputStream stream, char separator, boolean addQuotes, Activity activity) throws IOException {
		ColumnSelectableExportPlugin.ColumnSkipModel skipModel = plugin.createColumnSkipModel(tableObject);
		SkippableTableModel skippableTableModel = new SkippableTableModel(tableObject, skipModel);
		TableModelCSVWriter.write(skippableTableModel, stream, separator, addQuotes, activity);
	}

	private ClcTableModel getClcTableModel(ClcObject table) {
		return plugin.getTableModel(table);
	}

	/**
	 * Overriding this changes the separator that the CSV methods choose, because getFieldSeparator
	 * derives it from the locale's number format.
	 */
	protected Locale getLocale() {
		return Locale.getDefault();
	}

	public static char getFieldSeparator(Locale locale) {
		return com.zalvevio.api.clc.exportplugins.TableModelCSVWriter.getFieldSeparator(locale);
	}
}
