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
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A convenience class for building a report table.
 * 
 */
public class ReportTableElementBuilder extends ReportElementBuilderBase<ReportTableElementBuilder> {

	// Fields
	private final List<ReportTableColumn> columns;
	private final List<ReportTableRow> rows;
	private final BuilderRegistry<ColumnBuilder> columnBuilders;
	private final BuilderRegistry<RowBuilder> rowBuilders;
	private int printMaxColumns;
	private boolean printRepeatLeftColumn;
	
	// ----------------- CONSTRUCTORS  -------------------
	
	protected ReportTableElementBuilder(ReportElementConsumer parentBuilder) {
		super(parentBuilder);
		columns = new ArrayList<>();
		rows = new ArrayList<>();
		columnBuilders = new BuilderRegistry<>();
		rowBuilders = new BuilderRegistry<>();
		// Defaults used when printMaxColumns and printRepeatLeftColumn are not called.
		this.printMaxColumns = 5;
		this.printRepeatLeftColumn = true;
	}
	
	// ---------------- PUBLIC METHODS  ------------------

	public ColumnBuilder beginColumn() {
		return new ColumnBuilder();
	}
	
	public RowBuilder beginRow() {
		return new RowBuilder();
	}
	
	/**
	 * A convenience method, equivalent to
	 * <p>
	 * <code>beginColumn().caption(caption).finishColumn()</code>
	 * 
	 * @see #beginColumn()
	 * 
	 * @param caption
	 * @return
	 */
	public ReportTableElementBuilder column(String caption) {
		return beginColumn().caption(caption).finishColumn();
	}
	
	/**
	 * A convenience method, equivalent to
	 * <p>
	 * <code>beginColumn().caption(caption).identifier(identifier).finishColumn()</code>
	 * 
	 * @see #beginColumn() 
	 * 
	 * @param caption
	 * @param identifier
	 * @return
	 */
	public ReportTableElementBuilder column(String caption, ReportTableColumnIdentifier identifier) {
		return beginColumn().caption(caption).identifier(identifier).finishColumn();
	}
	
	/**
	 * A convenience method, equivalent to
	 * <p>
	 * <code>beginColumn().blank().finishColumn()</code>
	 * <p>
	 * 
	 * @return
	 * 
	 * @see #beginColumn()
	 */
	public ReportTableElementBuilder blankColumn() {
		return beginColumn().blank().finishColumn();
	}
	
	/**
	 * 
	 * 
	 * @param printMaxColumns
	 * @return
	 * 
	 * @see ReportStructuredTableElement#getPrintMaxColumns()
	 */
	public ReportTableElementBuilder printMaxColumns(int printMaxColumns) {
		// Not validated here; a value of zero or less is rejected only when the table is finished.
		this.printMaxColumns = printMaxColumns;
		return this;
	}
	
	/**
	 * 
	 * 
	 * @param printRepeatLeftColumn
	 * @return
	 * 
	 * @see ReportStructuredTableElement#isPrintRepeatLeftColumn()
	 */
	public ReportTableElementBuilder printRepeatLeftColumn(boolean printRepeatLeftColumn) {
		this.printRepeatLeftColumn = printRepeatLeftColumn;
		return this;
	}
	
	public void finishTable() {
		doFinish();
	}
	
	// ------------------- INNER CLASSES ------------------
	
	public class ColumnBuilder {
		
		private ReportTableColumnIdentifier identifier;
		private String caption = null;
		
		public ColumnBuilder() {
			// Registered here and deregistered in finishColumn; a column builder that is never
			// finished stays registered until createElement checks the registry.
			columnBuilders.register(this);
		}
		
		public ColumnBuilder identifier(ReportTableColumnIdentifier identifier) {
			this.identifier = identifier;
			return this;
		}
		
		/**
		 * Does not set a caption; the column keeps whatever caption it has.
		 * 
		 * @return
		 */
		public ColumnBuilder blank() {
			return this;
		}
		
		public ColumnBuilder caption(String caption) {
			this.caption = caption;
			return this;
		}
		
		public ColumnBuilder align(ReportTableValueAlign align) {
			return this;
		}
		
		public ReportTableElementBuilder finishColumn() {
			// Check conditions
			if (identifier != null) {
				// Only non-null identifiers are compared, so any number of columns without an
				// identifier are allowed. Each finish scans all earlier columns.
				for (ReportTableColumn column : columns) {
					final ReportTableColumnIdentifier curIdentifier = column.getIdentifier();
					if (curIdentifier != null && curIdentifier.equals(identifier)) {
						throw new ReportBuilderDuplicateIdentifierException("Multiple columns with identifier " + curIdentifier);
					}
				}
			}
			
			// Reached only after the duplicate check passes, so a rejected column is not added and
			// its builder stays registered.
			columns.add(new ReportTableColumn(identifier, caption));
			columnBuilders.deregister(this);
			return getThis();
		}
	}
	
	public class RowBuilder {

		private ReportTableRowIdentifier identifier;
		private final BuilderRegistry<CellBuilder> cellBuilders;
		private final List<ReportTableCell> cells;
		
		public RowBuilder() {
			cellBuilders = new BuilderRegistry<CellBuilder>();
			cells = new ArrayList<>();
			// The row builder stays registered until finishRow succeeds.
			rowBuilders.register(this);
		}
		
		public RowBuilder identifier(ReportTableRowIdentifier identifier) {
			this.identifier = identifier;
			return this;
		}
		
		public CellBuilder beginCell() {
			return new CellBuilder(this);
		}
		
		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().decimal(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#decimal(double)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder decimalCell(double value) {
			return beginCell().decimal(value).finishCell();
		}

		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().decimal(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#decimal(Double)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder decimalCell(Double value) {
			return beginCell().decimal(value).finishCell();
		}

		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().integer(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#integer(int)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder integerCell(int value) {
			return beginCell().integer(value).finishCell();
		}
		
		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().integer(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#integer(long)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder integerCell(long value) {
			return beginCell().integer(value).finishCell();
		}

		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().integer(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#integer(Long)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder integerCell(Long value) {
			return beginCell().integer(value).finishCell();
		}


		/**
		 * A convenience method, equivalent to
		 * <p>
		 * <code>beginCell().string(value).finishCell()</code>
		 * <p>
		 * See {@link CellBuilder#string(String)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder stringCell(String value) {
			return beginCell().string(value).finishCell();
		}

		/**
		 * Adds a cell containing a percentage value. This is a convenience
		 * method, equivalent to
		 * <p>
		 * <code>beginCell().percentage(value).finishCell()</code>
		 * <p>
		 * 
		 * See {@link CellBuilder#percentage(double)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public RowBuilder percentageCell(double value) {
			return beginCell().percentage(value).finishCell();
		}
		
		/**
		 * A convenience method, adding an already-created cell to the row. The
		 * same cell instance will be added to the row; it is not copied.
		 * 
		 * @param cell
		 * @return
		 */
		public RowBuilder copyOfCell(ReportTableCell cell) {
			cells.add(cell);
			return this;
		}
		
		public ReportTableElementBuilder finishRow() {
			// Check conditions
			if (identifier != null) {
				// Same rule as for columns: duplicates are rejected only among non-null row
				// identifiers.
				for (ReportTableRow row : rows) {
					final ReportTableRowIdentifier curIdentifier = row.getIdentifier();
					if (curIdentifier != null && curIdentifier.equals(identifier)) {
						throw new ReportBuilderDuplicateIdentifierException("Multiple rows with identifier " + curIdentifier);
					}
				}
			}
			// Cell builders begun on this row must all be finished before the row is stored.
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
	 * Static, so it reaches its row only through rowBuilder, which is set once in the constructor.
	 */
	public static class CellBuilder {
		
		// Fields
		private final RowBuilder rowBuilder;
		private ReportTableCellValue value;
		private Color color = null;
		private ReportTableValueAlign align = null;
		private String formatPattern = null;
		private String nullRepr = null;
		private String nanRepr = null;
		private String referObjectId = null;
		private String referObjectName = null;
		private ReportElementIdentifier referReportElementIdentifier = null;
		
		// ----------------- CONSTRUCTORS  -------------------

		CellBuilder(RowBuilder rowBuilder) {
			this.value = null;
			this.rowBuilder = rowBuilder;
			// Registered with its own row, not the table, so finishRow detects an unfinished cell
			// on that row.
			rowBuilder.getCellBuilders().register(this);
		}
		
		// ---------------- PUBLIC METHODS  ------------------
		
		/**
		 * A convenience method, equivalent to 
		 * <p>
		 * <code>decimal(Double.valueOf(value))</code>
		 * 
		 * @param value
		 * @return
		 */
		public CellBuilder decimal(double value) {
			return setCell(new ReportTableDecimalCellValue(Double.valueOf(value)));
		}
		
		/**
		 * Cause a cell containing a decimal value to be added to the row. Use
		 * {@link #ifNull(String)}, {@link #ifNaN(String)}, and
		 * {@link #formatPattern(String)} to set how the value is handled.
		 * 
		 * @param value
		 * @return
		 */
		public CellBuilder decimal(Double value) {
			return setCell(new ReportTableDecimalCellValue(value));
		}
		
		/**
		 * Cause a cell containing a percentage value to be added to the row, 
		 * with the given fraction (usually between 0 and 1) multiplied by 100. 
		 * This is a convenience method, equivalent to
		 * <p>
		 * <code>decimal(100.0 * value)</code>
		 * <p>
		 * See {@link #decimal(double)} for details.
		 * 
		 * @param value
		 * @return
		 */
		public CellBuilder percentage(double value) {
			// The fraction is scaled before storage, e.g. 0.25 becomes 25.0.
			return decimal(100.0 * value);
		}
		
		/**
		 * A convenience method, equivalent to 
		 * <p>
		 * <code>integer((long) value)</code>
		 * <p>
		 * See {@link #integer(long)}.
		 * 
		 * @param value
		 * @return
		 */
		public CellBuilder integer(int value) {
			// The int is widened to long, so int and long cells share one value type.
			return setCell(new ReportTableLongCellValue(Long.valueOf(value)));
		}
		
		public CellBuilder integer(long value) {
			return setCell(new ReportTableLongCellValue(Long.valueOf(value)));
		}
		
		public CellBuilder integer(Long value) {
			return setCell(new ReportTableLongCellValue(value));
		}
		
		public CellBuilder string(String value) {
			return setCell(new ReportTableStringCellValue(value));
		}
		
		public CellBuilder color(Color color) {
			this.color = color;
			return this;
		}
		
		/**
		 * Same as calling {@link #color(Color)} with the color parameter if
		 * useColor is true and doing nothing otherwise.
		 * 
		 * @param useColor
		 * @param color
		 * @return
		 * 
		 * @see #color(Color)
		 */
		public CellBuilder color(boolean useColor, Color color) {
			// When useColor is false, any color set earlier is kept.
			if (useColor) {
				return color(color);
			} else {
				return this;
			}
		}
		
		public CellBuilder align(ReportTableValueAlign align) {
			this.align = align;
			return this;
		}
		
		/**
		 * Sets what string to print for null values.
		 * 
		 * @param nullRepr
		 * @return
		 */
		public CellBuilder ifNull(String nullRepr) {
			this.nullRepr = nullRepr;
			return this;
		}

		/**
		 * Sets what string to print for NaN values. (Applies when calling
		 * {@link #decimal(double)} and {@link #decimal(Double)}).
		 * 
		 * @param nanRepr
		 * @return
		 */
		public CellBuilder ifNaN(String nanRepr) {
			this.nanRepr = nanRepr;
			return this;
		}
		
		/**
		 * Sets how to format decimal and integer values.
		 * 
		 * @param formatPattern
		 * @return
		 */
		public CellBuilder formatPattern(String formatPattern) {
			this.formatPattern = formatPattern;
			return this;
		}
		
		/**
		 * Each value setter replaces the previous one; the last decimal, integer or string call
		 * wins.
		 */
		private CellBuilder setCell(ReportTableCellValue newCell) {
			value = newCell;
			return this;
		}
		
		public CellBuilder referObject(String referObjectId, String referObjectName) {
			// Both arguments are checked before either field is set, so a failing call leaves an
			// earlier reference unchanged.
			if (referObjectId == null) {
				throw new IllegalArgumentException("No object id given");
			}
			if (referObjectName == null) {
				throw new IllegalArgumentException("No object name given");
			}
			this.referObjectId = referObjectId;
			this.referObjectName = referObjectName;
			return this;
		}
		
		public CellBuilder referObject(ClcObject object) {
			// A null object fails here on getId before the null checks above run.
			return referObject(object.getId(), object.getName());
		}
		
		public CellBuilder referReportElement(ReportElementIdentifier reportElementIdentifier) {
			this.referReportElementIdentifier = reportElementIdentifier;
			return this;
		}
		
		public RowBuilder finishCell() {
			// Check conditions
			if (value == null) {
				throw new ReportBuilderException("value must be set before calling finishCell");
			}
			// Checked against the stored value, so a pattern together with a string value is
			// rejected.
			if (formatPattern != null) {
				if ( !(   (value instanceof ReportTableDecimalCellValue) 
						|| (value instanceof ReportTableLongCellValue)) ) 
				{
					throw new ReportBuilderException("Format pattern count does not make sense for the given kind of value: " + value);
				}
			}
			// A cell may refer to an object or to a report element, but not both; either alone, or
			// neither, is fine.
			if (referObjectId != null && referReportElementIdentifier != null) {
				throw new ReportBuilderException("Cannot refer to both object and report element");
			}
			
			// Handle decimal and integer specifics
			switch (value.getType()) {
			case DECIMAL:
				// nanRepr is used only for DECIMAL values. A null Double from decimal(Double)
				// passes through the cast unchanged.
				value = new ReportTableDecimalCellValue((Double) value.getValue(), formatPattern, nanRepr);
				break;
			case LONG:
				value = new ReportTableLongCellValue((Long) value.getValue(), formatPattern);
				break;
			default:
				// Nothing to do
			}
			
			// nullRepr goes to the cell for every value type, unlike nanRepr and formatPattern.
			ReportTableCell cell = new ReportTableCell(value, color, align, nullRepr, 
					referObjectId, referObjectName, referReportElementIdentifier);
			rowBuilder.addCell(cell);
			// Deregistered only after the cell is added; a cell that fails validation stays
			// registered and blocks finishRow.
			rowBuilder.getCellBuilders().deregister(this);
			return rowBuilder;
		}
	}
	
	// ----------------- PROTECTED METHODS  ------------------

	@Override
	protected ReportTableElementBuilder getThis() {
		return this;
	}

	@Override
	protected ReportElement createElement() {
		// Every column, row and cell builder registers itself when created and deregisters only on
		// a successful finish, so these checks run against every builder still open when the table
		// is finished, before any table content is validated.
		columnBuilders.checkNoPendingBuilders();
		rowBuilders.checkNoPendingBuilders();
		ReportTable table = doFinishTable();
		// The identifier comes from the base builder; the print settings are passed as they were
		// last set.
		return new ReportStructuredTableElement(identifier, table, printMaxColumns, printRepeatLeftColumn);
	}
	
	// ------------------ PRIVATE METHODS  ------------------
	
	private ReportTable doFinishTable() {
		// For example, printMaxColumns(0) is accepted by the setter but fails here.
		if (printMaxColumns <= 0) {
			throw new ReportBuilderException("Max columns must be positive, got " + printMaxColumns);
		}
		final int columnCount = columns.size();
		for (int i = 0; i < rows.size(); i++) {
			final ReportTableRow row = rows.get(i);
			final List<ReportTableCell> cells = row.getCells();
			final int cellCount = cells.size();
			// Every row must have exactly one cell per column. For example, 3 columns and a row
			// with 2 cells gives "3 vs 2 in row 0", where the row index starts at 0.
			if (columnCount != cellCount) {
				throw new ReportBuilderException("Discrepancy in column counts: "
						+ columnCount + " vs " + cellCount + " in row " + i);
			}
		}
		
		return new ReportTable(columns, rows);
	}
	
}
