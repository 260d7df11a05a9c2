package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableValueAlign;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a {@link ReportStructuredTableElement}
 */
public class ReportTableElementBuilder extends
		ReportElementBuilderBase<ReportTableElementBuilder> {

	/**
	 * Each ColumnBuilder registers itself with the table on construction and stays pending until
	 * finishColumn, so finishing the table with an unfinished column fails.
	 */
	public class ColumnBuilder {

		private ReportTableColumnIdentifier identifier;
		private String caption = null;

		public ColumnBuilder() {
			columnBuilders.register(this);
		}

		/**
		 * Sets the identifier for the column
		 * 
		 * @param identifier
		 * @return
		 */
		public ColumnBuilder identifier(ReportTableColumnIdentifier identifier) {
			this.identifier = identifier;
			return this;
		}

		/**
		 * Sets the caption to display for the column
		 * 
		 * @param caption
		 * @return
		 */
		public ColumnBuilder caption(String caption) {
			this.caption = caption;
			return this;
		}

		/**
		 * Sets the default alignment for cells in this column
		 * YET TO BE IMPLEMENTED
		 * 
		 * @param align
		 * @return
		 */
		public ColumnBuilder align(ReportTableValueAlign align) {
			//TODO implement alignment
			return this;
		}

		/**
		 * Completes the column and returns to the table builder.
		 * 
		 * @return
		 */
		public ReportTableElementBuilder finishColumn() {
			// Only non-null identifiers are checked, so any number of columns may have no
			// identifier. The check runs against columns already finished, not ones still being
			// built.
			if (identifier != null) {
				for (ReportTableColumn col : columns) {
					ReportTableColumnIdentifier id = col.getIdentifier();
					if (id != null && id.equals(identifier))
						throw new ReportBuilderDuplicateIdentifierException(
								"Multiple columns with identifier " + id);
				}
			}
			// Columns are appended in the order finishColumn is called, which can differ from the
			// order beginColumn was called.
			columns.add(new ReportTableColumn(identifier, caption));
			columnBuilders.deregister(this);
			return getThis();
		}

	}

	/**
	 * Registered as pending on construction. Each row keeps its own registry of pending cells.
	 */
	public class RowBuilder {

		private ReportTableRowIdentifier identifier;
		private final BuilderRegistry<CellBuilder> cellBuilders = new BuilderRegistry<CellBuilder>();
		private final List<ReportTableCell> cells = new ArrayList<ReportTableCell>();

		public RowBuilder() {
			rowBuilders.register(this);
		}

		/**
		 * Sets an identifier for this row. Identifiers must be unique within
		 * the table.
		 * 
		 * @param identifier
		 * @return
		 */
		public RowBuilder identifier(ReportTableRowIdentifier identifier) {
			this.identifier = identifier;
			return this;
		}

		/**
		 * Starts building a new cell
		 * 
		 * @return
		 */
		public CellBuilder beginCell() {
			return new CellBuilder(this);
		}

		/**
		 * Adds a decimal cell (unformatted)
		 * 
		 * @param decimal
		 * @return
		 */
		public RowBuilder decimalCell(double decimal) {
			return beginCell().decimal(decimal).finishCell();
		}

		/**
		 * Adds a decimal cell (unformatted)
		 * 
		 * @param decimal
		 * @return
		 */
		public RowBuilder decimalCell(Double decimal) {
			return beginCell().decimal(decimal).finishCell();
		}

		/**
		 * Adds an integer cell (unformatted)
		 * 
		 * @param integer
		 * @return
		 */
		public RowBuilder integerCell(int integer) {
			return beginCell().integer(integer).finishCell();
		}

		/**
		 * Adds an integer cell (unformatted)
		 * 
		 * @param integer
		 * @return
		 */
		public RowBuilder integerCell(long integer) {
			return beginCell().integer(integer).finishCell();
		}

		/**
		 * Adds an integer cell (unformatted)
		 * 
		 * @param integer
		 * @return
		 */
		public RowBuilder integerCell(Long integer) {
			return beginCell().integer(integer).finishCell();
		}

		/**
		 * Adds a string cell (unformatted)
		 * 
		 * @param text
		 * @return
		 */
		public RowBuilder stringCell(String text) {
			return beginCell().string(text).finishCell();
		}

		/**
		 * Completes this row and returns to the table builder.
		 * 
		 * @return
		 */
		public ReportTableElementBuilder finishRow() {
			// Same rule as for columns: duplicate non-null identifiers are rejected, and null
			// identifiers may repeat.
			if (identifier != null) {
				for (ReportTableRow r : rows) {
					ReportTableRowIdentifier id = r.getIdentifier();
					if (id != null && id.equals(identifier))
						throw new ReportBuilderDuplicateIdentifierException(
								"Multiple rows with identifier " + id);
				}
			}
			// A row cannot be finished while one of its cells is still open.
			cellBuilders.checkNoPendingBuilders();
			rows.add(new ReportTableRow(identifier, cells));
			rowBuilders.deregister(this);
			return getThis();
		}

		void addCell(ReportTableCell cell) {
			cells.add(cell);
		}
		
		BuilderRegistry<CellBuilder> getCellBuilders() {
			return cellBuilders;
		}

	}

	/**
	 * Static, so it needs the owning row passed in. It registers with that row's cell registry on
	 * construction.
	 */
	public static class CellBuilder {

		private final RowBuilder rowBuilder;

		private ReportTableCellValue value = null;
		private Color color = null;
		private ReportTableValueAlign align = null;
		private String formatPattern = null;
		private String nullRepr = null;
		private String nanRepr = null;

		CellBuilder(RowBuilder rowBuilder) {
			this.rowBuilder = rowBuilder;
			this.rowBuilder.getCellBuilders().register(this);
		}

		/**
		 * Sets the cell value as a decimal value, and returns this cell builder
		 * 
		 * @param decimal
		 * @return
		 */
		public CellBuilder decimal(double decimal) {
			return setCell(new ReportTableDecimalCellValue(Double
					.valueOf(decimal)));
		}

		/**
		 * Sets the cell value as a decimal value, and returns this cell builder
		 * 
		 * @param decimal
		 * @return
		 */
		public CellBuilder decimal(Double decimal) {
			return setCell(new ReportTableDecimalCellValue(decimal));
		}

		/**
		 * Sets the cell value as a integer value, and returns this cell builder
		 * 
		 * @param integer
		 * @return
		 */
		public CellBuilder integer(int integer) {
			// An int is widened to long, so int and long cells produce the same value type.
			return setCell(new ReportTableLongCellValue(Long.valueOf(integer)));
		}

		/**
		 * Sets the cell value as a integer value, and returns this cell builder
		 * 
		 * @param integer
		 * @return
		 */
		public CellBuilder integer(long integer) {
			return setCell(new ReportTableLongCellValue(Long.valueOf(integer)));
		}

		/**
		 * Sets the cell value as a integer value, and returns this cell builder
		 * 
		 * @param integer
		 * @return
		 */
		public CellBuilder integer(Long integer) {
			return setCell(new ReportTableLongCellValue(integer));
		}

		/**
		 * Sets the cell value as a string value, and returns this cell builder
		 * 
		 * @param text
		 * @return
		 */
		public CellBuilder string(String text) {
			return setCell(new ReportTableStringCellValue(text));
		}

		/**
		 * Sets the color for this cell
		 * 
		 * @param color
		 * @return
		 */
		public CellBuilder color(Color color) {
			this.color = color;
			return this;
		}

		/**
		 * Sets the color for this cell if the boolean is true
		 * 
		 * @param doSet
		 * @param color
		 * @return
		 */
		public CellBuilder color(boolean doSet, Color color) {
			// With doSet false, any color set earlier is kept.
			return doSet ? color(color) : this;
		}

		/**
		 * Sets the alignment for this cell.
		 * 
		 * @param align
		 * @return
		 */
		public CellBuilder align(ReportTableValueAlign align) {
			this.align = align;
			return this;
		}

		/**
		 * Sets the representation of this cell if the value is null (for
		 * example "unknown")
		 * 
		 * @param nullRepr
		 * @return
		 */
		public CellBuilder ifNull(String nullRepr) {
			this.nullRepr = nullRepr;
			return this;
		}

		/**
		 * Sets the representation of this cell if the value is a decimal that is
		 * NaN
		 * 
		 * @param nanRepr
		 * @return
		 */
		public CellBuilder ifNaN(String nanRepr) {
			this.nanRepr = nanRepr;
			return this;
		}

		/**
		 * Sets the format pattern for the value
		 * 
		 * @param formatPattern
		 * @return
		 */
		public CellBuilder formatPattern(String formatPattern) {
			this.formatPattern = formatPattern;
			return this;
		}

		private CellBuilder setCell(ReportTableCellValue value) {
			this.value = value;
			return this;
		}

		/**
		 * Completes this cell, adds it to the row and returns to the row
		 * builder
		 * 
		 * @return
		 */
		public RowBuilder finishCell() {

			// Only a missing value object fails here. decimal((Double) null) still sets a value
			// object, so it passes this check.
			if (value == null)
				throw new ReportBuilderException(
						"value must be set before calling finishCell");

			// check formatting
			if (formatPattern != null) {
				// A format pattern is accepted only for decimal and long values. Setting it on a
				// string cell fails here rather than being ignored.
				if (!(value instanceof ReportTableDecimalCellValue)
						&& !(value instanceof ReportTableLongCellValue))
					throw new ReportBuilderException(
							"Format pattern count does not make sense for the given kind of value: "
									+ value);
			}

			// create new cell value
			switch (value.getType()) {
			// The value is rebuilt so the pattern and NaN text are attached. nanRepr reaches only
			// decimal cells and is dropped for long cells.
			case DECIMAL:
				value = new ReportTableDecimalCellValue((Double) value
						.getValue(), formatPattern, nanRepr);
				break;
			case LONG:
				value = new ReportTableLongCellValue((Long) value.getValue(),
						formatPattern);
				break;
			// String values pass through unchanged. The check above guarantees formatPattern is
			// null here.
			default:
				break;
			}

			// create new cell
			final ReportTableCell cell = new ReportTableCell(value, color,
					align, nullRepr);
			// Cells are added in the order finishCell is called, and that order is what the
			// column-count check counts.
			rowBuilder.addCell(cell);
			rowBuilder.getCellBuilders().deregister(this);
			return rowBuilder;
		}

	}

	private final List<ReportTableColumn> columns = new ArrayList<ReportTableColumn>();
	private final List<ReportTableRow> rows = new ArrayList<ReportTableRow>();

	private final BuilderRegistry<ColumnBuilder> columnBuilders = new BuilderRegistry<ColumnBuilder>();
	private final BuilderRegistry<RowBuilder> rowBuilders = new BuilderRegistry<RowBuilder>();

	private int printMaxColumns = 5;
	private boolean printRepeatLeftColumn = true;

	protected ReportTableElementBuilder(ReportElementConsumer parent) {
		super(parent);
	}

	/**
	 * Begins a column within the table
	 * 
	 * @return
	 */
	public ColumnBuilder beginColumn() {
		return new ColumnBuilder();
	}

	/**
	 * Begins a row within the table
	 * 
	 * @return
	 */
	public RowBuilder beginRow() {
		return new RowBuilder();
	}

	/**
	 * Adds a column with the specified caption to the table
	 * 
	 * @param caption
	 * @return
	 */
	public ReportTableElementBuilder column(String caption) {
		// No identifier is set, so this never triggers the duplicate check.
		return beginColumn().caption(caption).finishColumn();
	}

	/**
	 * The maximum number of columns to print before wrapping. Must be
	 * positive.
	 * 
	 * @param printMaxColumns
	 * @return
	 */
	public ReportTableElementBuilder printMaxColumns(int printMaxColumns) {
		// Not validated here. A non-positive value is rejected only when the table is finished.
		this.printMaxColumns = printMaxColumns;
		return this;
	}

	/**
	 * Should the first column of the table be repeated at the left for each
	 * wrapping if the table is too wide?
	 * 
	 * @param repeat
	 * @return
	 */
	public ReportTableElementBuilder printRepeatLeftColumn(boolean repeat) {
		printRepeatLeftColumn = repeat;
		return this;
	}

	/**
	 * Completes the table and hands it to the report builder
	 */
	public void finishTable() {
		doFinish();
	}

	@Override
	protected ReportTableElementBuilder getThis() {
		return this;
	}

	@Override
	protected ReportElement createElement() {
		// Any column, row or cell still open makes the whole table fail.
		columnBuilders.checkNoPendingBuilders();
		rowBuilders.checkNoPendingBuilders();
		ReportTable table = doFinishTable();
		return new ReportStructuredTableElement(identifier, table,
				printMaxColumns, printRepeatLeftColumn);
	}

	private ReportTable doFinishTable() {
		if (printMaxColumns <= 0)
			throw new ReportBuilderException(
					"Max columns must be positive, got " + printMaxColumns);

		// check columns match up
		int cn = columns.size();
		// Every row must have exactly as many cells as there are columns. For example, with 3
		// columns and a second row of 2 cells, the message reads "3 vs 2 in row 1", because rows
		// are counted from zero. A table with no columns and no rows passes.
		for (int j = 0; j < rows.size(); ++j) {
			int rcn = rows.get(j).getCells().size();
			if (cn != rcn)
				throw new ReportBuilderException(
						"Discrepancy in column counts: " + cn + " vs " + rcn
								+ " in row " + j);
		}

		// created table
		final ReportTable table = new ReportTable(columns, rows);
		return table;

	}

}
