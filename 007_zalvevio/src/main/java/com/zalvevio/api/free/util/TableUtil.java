/*
 * Turns a Swing table's contents into delimited text with one line per row, reading each cell
 * through the renderer the table would use so the text matches what is displayed. The table form
 * walks columns in view order, can emit a header line first, can skip unselected rows, and stops
 * early on very large models. The model-only form wraps the model in a ClcTable and then takes the
 * same path. The nested Transferable builds this text on request as the plain string flavor.
 */
package com.zalvevio.api.free.util;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.gui.components.ClcTable;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public final class TableUtil
{
	public static String createSeparatedValuesString(final TableModel tableModel, final String separator, final boolean includeHeader, final boolean selectedRowsOnly, final boolean removeNewlineCharacters)
	{
		// The model is wrapped in a ClcTable so its cells go through a column model and renderers
		// just as a displayed table's would.
		return createSeparatedValuesString(new ClcTable(tableModel), separator, includeHeader, selectedRowsOnly, removeNewlineCharacters);
	}

	public static String createSeparatedValuesString(final JTable  table, final String separator, final boolean includeHeader, final boolean selectedRowsOnly, final boolean removeNewlineCharacters)
	{
		final StringBuffer buffer = new StringBuffer();
		TableColumnModel columnModel = table.getColumnModel();
		if (includeHeader)
		{
			for (int col = 0, numCols = columnModel.getColumnCount(); col < numCols; col++)
			{
				final TableColumn tableColumn = columnModel.getColumn(col);
				// A renderer set on the column takes precedence, so the table header must exist
				// only for columns without one.
				TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
				if (headerRenderer == null)
				{
					headerRenderer = table.getTableHeader().getDefaultRenderer();
				}
				// Header cells are rendered with row 0 and the view column index.
				buffer.append(getString(headerRenderer, table, tableColumn.getHeaderValue(), 0, col, removeNewlineCharacters));
				if (col == numCols - 1)
				{
					buffer.append(Platform.getLineSeparator());
				}
				else
				{
					buffer.append(separator);
				}
			}
		}
		TableModel model = table.getModel();
		// Large tables are cut off at the soft limit once they exceed the hard limit
		final int rowLimit = model.getRowCount() <= HARD_ROW_COUNT_LIMIT ? model.getRowCount() : SOFT_ROW_COUNT_LIMIT;
		// Only rows actually written are counted, so with selectedRowsOnly the limit applies to
		// selected rows. For example, a 60,000-row model exceeds 55,000, so output stops after
		// 50,000 written rows, while a 54,000-row model is written whole.
		int rowsProcessed = 0;

		for (int row = 0, numRows = model.getRowCount(); row < numRows; row++)
		{
			if (!selectedRowsOnly || table.isRowSelected(row))
			{
				if (rowsProcessed == rowLimit)
				{
					// The count comes from the total model row count: 60,000 rows and a limit of
					// 50,000 give "(10000 rows skipped)", with no line separator after it.
					buffer.append("(" + (numRows - rowLimit) + " rows skipped)");
					break;
				}
				for (int col = 0, numColumns = columnModel.getColumnCount(); col < numColumns; col++)
				{
					// The view index picks the renderer and is converted to a model index to fetch
					// the value, while the row index is used as-is for both.
					final TableCellRenderer renderer = table.getCellRenderer(row, col);
					final int modelColumnIndex = table.convertColumnIndexToModel(col);
					buffer.append(getString(renderer, table, model.getValueAt(row, modelColumnIndex), row, modelColumnIndex, removeNewlineCharacters));
					if (col == numColumns - 1)
					{
						buffer.append(Platform.getLineSeparator());
					}
					else
					{
						buffer.append(separator);
					}
				}
				rowsProcessed++;
			}
		}

		return buffer.toString();
	}

	/**
	 * Renders without selection or focus. A JLabel renderer yields its shown text with HTML
	 * removed; any other component yields the raw value's string form, and null becomes empty.
	 */
	private static final String getString(final TableCellRenderer renderer, final JTable table, final Object value, final int row, final int col, final boolean removeNewlineCharacters)
	{
		final Component component = renderer.getTableCellRendererComponent(table, value, false, false, row, col);
		String result;
		if (component instanceof JLabel)
		{
			String text = ((JLabel)component).getText();
			if (text == null)
			{
				text = "";
			}
			else
			{
				text = StringTools.removeHtml(text);
			}
			result = text;
		}
		else
		{
			result = value == null ? "" : String.valueOf(value);
		}

		// Flattening newlines keeps each cell on one output line, so row breaks in the output stay
		// unambiguous.
		if (removeNewlineCharacters)
		{
			result = result.replace('\n', ' ');
			result = result.replace(Platform.getLineSeparator(), " ");
		}

		return result;
	}

	/**
	 * Holds either a table or a bare model and builds the text on each getTransferData call, so it
	 * reflects the contents and selection at that moment.
	 */
	public final static class SeparatedValuesTransferable implements Transferable
	{
		private final JTable table;
		private final TableModel tableModel;
		private final String separator;
		private final boolean includeHeader;
		private final boolean selectedRowsOnly;
		private final boolean removeNewlineCharacters;

		public SeparatedValuesTransferable(final JTable table, final String separator, final boolean includeHeader, final boolean selectedRowsOnly, final boolean removeNewlineCharacters)
		{
			this(table, null, separator, includeHeader, selectedRowsOnly, removeNewlineCharacters);
		}


		public SeparatedValuesTransferable(final TableModel tableModel, final String separator, final boolean includeHeader, final boolean removeNewlineCharacters)
		{
			this(null, tableModel, separator, includeHeader, false, removeNewlineCharacters);
		}


		private SeparatedValuesTransferable(final JTable table, final TableModel tableModel, final String separator, final boolean includeHeader, final boolean selectedRowsOnly, final boolean removeNewlineCharacters)
		{
			super();
			this.table = table;
			this.tableModel = tableModel;
			this.separator = separator;
			this.includeHeader = includeHeader;
			this.selectedRowsOnly = selectedRowsOnly;
			this.removeNewlineCharacters = removeNewlineCharacters;
		}


		public Object getTransferData(final DataFlavor flavor)
			throws UnsupportedFlavorException, IOException
		{
			if (DataFlavor.stringFlavor.equals(flavor))
			{
				// A null table means the model-only constructor was used, and that path always
				// passes selectedRowsOnly as false.
				return table == null ?
					createSeparatedValuesString(tableModel, separator, includeHeader, selectedRowsOnly, removeNewlineCharacters) :
					createSeparatedValuesString(table, separator, includeHeader, selectedRowsOnly, removeNewlineCharacters);
			}
			else
			{
				throw new UnsupportedFlavorException(flavor);
			}
		}


		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] { DataFlavor.stringFlavor };
		}


		public boolean isDataFlavorSupported(final DataFlavor flavor)
		{
			return DataFlavor.stringFlavor.equals(flavor);
		}
	}

	private static final int HARD_ROW_COUNT_LIMIT = 55000;
	private static final int SOFT_ROW_COUNT_LIMIT = 50000;
}
