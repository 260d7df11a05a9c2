package com.zalvevio.api.free.editors.framework;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This class defines standard strategies for adjusting the row heights of a table. Models
 * can then override the {@link RepaintableTableModel#getRowHeightMode} method to return
 * one of the strategies.
 */
public abstract class RowHeightMode {

	/**
	 * The default row height for fixed modes.
	 */
	public static final int DEFAULT_ROW_HEIGHT = 16;

	/**
	 * This strategy does nothing (use it together with e.g. custom editors for rows).
	 */
	private static final RowHeightMode DO_NOTHING = new RowHeightMode("Do nothing") {
		
		@Override
		public void setRowHeights(final JTable table) {
			//no-op
		}

	};
	
	/**
	 * This strategy sets a fixed row height
	 */
	private static final RowHeightMode FIXED_DEFAULT = new RowHeightMode("Fixed, default") {
		
		@Override
		public void setRowHeights(final JTable table) {
			table.setRowHeight(DEFAULT_ROW_HEIGHT);
		}

	};
	
	/**
	 * @return the default fixed strategy
	 */
	public static RowHeightMode getFixedDefaultMode() {
		return FIXED_DEFAULT;
	}

	/**
	 * @return the do-nothing strategy
	 */
	public static RowHeightMode getDoNothingMode() {
		return DO_NOTHING;
	}

	/**
	 * Create a fixed height mode with a custom height.
	 */
	public static RowHeightMode createFixedHeightMode(final int height) {
		return new RowHeightMode("Fixed, custom") {
			
			@Override
			public void setRowHeights(final JTable table) {
				table.setRowHeight(height);
			}

		};
	}

	/**
	 * Use this strategy with tables where renderers and editors can compute their preferred height.
	 * This strategy looks at all cells in the columns and set the row to the maximum needed height.
	 * @param modelColumns the model indexes of the columns to consider
	 */
	public static RowHeightMode createFixedMax(final int[] modelColumns) {
		return new RowHeightMode("Fixed, max") {
			
			@Override
			public void setRowHeights(final JTable table) {
				//mapping to view columns, throwing away columns that are not shown
				int[] viewColumns = getViewColumns(table, modelColumns);
				if (viewColumns.length==0) {
					table.setRowHeight(DEFAULT_ROW_HEIGHT);
					return;
				}
				
				//we sample all cells in the table to get the max height
				int rowHeight = DEFAULT_ROW_HEIGHT;
				int rowCount = table.getRowCount();
				for(int row=0; row<rowCount; ++row) {
					rowHeight = Math.max(rowHeight, getPreferredRowHeight(table, viewColumns, row));
				}
				table.setRowHeight(rowHeight);
			}

		};
	}

	/**
	 * Use this strategy with tables where renderers and editors can compute their preferred height.
	 * This strategy looks at all cells in the specified columns and set the row to the maximum needed height.
	 * We only sample a maximum number of rows from the top when determing the needed height.
	 * @param modelColumns the model indexes of the columns to consider
	 * @param maximumRowsToSample the maximum number of rows from the top to sample
	 */
	public static RowHeightMode createFixedMax(final int[] modelColumns, final int maximumRowsToSample) {
		return new RowHeightMode(String.format("Fixed, max of first %s rows", maximumRowsToSample)) {
			
			@Override
			public void setRowHeights(final JTable table) {
				//mapping to view columns, throwing away columns that are not shown
				int[] viewColumns = getViewColumns(table, modelColumns);
				if (viewColumns.length==0) {
					table.setRowHeight(DEFAULT_ROW_HEIGHT);
					return;
				}
				
				//we sample the given number of cells from each column to get the max height
				int rowHeight = DEFAULT_ROW_HEIGHT;
				int rowCount = table.getRowCount();
				for(int row=0; row<rowCount && row<maximumRowsToSample; ++row) {
					rowHeight = Math.max(rowHeight, getPreferredRowHeight(table, viewColumns, row));
				}
				table.setRowHeight(rowHeight);
			}

		};
	}

	/**
	 * Use this strategy to set row heights per row, avoiding wasting too much space if
	 * the majority of rows can be displayed in much less space.<p>
	 * This mode is somewhat more expensive to recompute than the fixed modes, so it should
	 * not be used with tables that changes often or with very large tables.<p>
	 * If after computation all rows have the same height, the strategy falls back to a
	 * fixed for performance reasons.
	 * 
	 * @param modelColumns the model indexes of the columns to consider
	 */
	public static RowHeightMode createVariable(final int[] modelColumns) {
		return new RowHeightMode("Variable") {
			
			@Override
			public void setRowHeights(final JTable table) {
				//mapping to view columns, throwing away columns that are not shown
				int[] viewColumns = getViewColumns(table, modelColumns);
				if (viewColumns.length==0 || table.getRowCount()==0) {
					table.setRowHeight(DEFAULT_ROW_HEIGHT);
					return;
				}
				
				//we sample all cells in each row to get the max height
				int[] rowHeights = new int[table.getRowCount()];
				boolean allSame = true;
				for(int row=0; row<rowHeights.length; ++row) {
					rowHeights[row]=getPreferredRowHeight(table, viewColumns, row);
					allSame = allSame && rowHeights[row] == rowHeights[0];
				}
				if (allSame) {
					//save time on setting stuff if all rows are the same
					table.setRowHeight(rowHeights[0]);
				} else {
					//ok, we have different height rows, let's pay more then..
					for(int row=0; row<rowHeights.length; ++row) {
						table.setRowHeight(row, rowHeights[row]);
					}
				}
			}

		};
	}

	/**
	 * 
	 * @param table the table to query
	 * @param viewColumns the column indexes to sample
	 * @param row the row to sample
	 * @return the maximum preferred height
	 */
	private static int getPreferredRowHeight(final JTable table, final int[] viewColumns, final int row) {
		int rowHeight = DEFAULT_ROW_HEIGHT;
		for(int column=0; column<viewColumns.length; ++column) {
			TableCellRenderer renderer = table.getCellRenderer(row, viewColumns[column]);
			int height;
			if (renderer instanceof PreferredHeight) {
				height = ((PreferredHeight)renderer).getPreferredHeight(row, viewColumns[column]);
			} else {
				Component rendererComponent = table.prepareRenderer(renderer, row, viewColumns[column]);
				height = rendererComponent.getPreferredSize().height;
			}
			rowHeight = Math.max(rowHeight, height);
		}
		return rowHeight;
	}

	/**
	 * Return the modelColumns converted to viewColumns, leaving out the ones that are not shown
	 * @param table the table to map to
	 * @param modelColumns the columns to convert
	 * @return the view columns of the shown model columns.
	 */
	private static int[] getViewColumns(final JTable table, final int[] modelColumns) {
		int[] viewColumns = new int[modelColumns.length];
		int shownCount = 0;
		for(int column=0; column<modelColumns.length; ++column) {
			viewColumns[column] = table.convertColumnIndexToView(modelColumns[column]);
			if (0<=viewColumns[column]) {
				++shownCount;
			}
		}
		if (shownCount==0) {
			return new int[0];
		}
		if (shownCount<viewColumns.length) {
			//contract to only shown
			int[] filteredViewColumns = new int[shownCount];
			int filledIndex = 0;
			for(int index=0; index<viewColumns.length; ++index) {
				int viewColumn = viewColumns[index];
				if (0<=viewColumn) {
					filteredViewColumns[filledIndex++]=viewColumn;
				}
			}
			return filteredViewColumns;
		}
		return viewColumns;
	}
	
	
	/**
	 * A descriptive name used only for being able to read which strategy is used (e.g. in debugging).
	 */
	private final String name;

	private RowHeightMode(final String name) {
		this.name = name;
	}

	/**
	 * Implementations of this method should set the desired height of rows in the given table.
	 * @param table the table to act on
	 */
	public abstract void setRowHeights(final JTable table);

	@Override
	public String toString() {
		return name;
	}
}
