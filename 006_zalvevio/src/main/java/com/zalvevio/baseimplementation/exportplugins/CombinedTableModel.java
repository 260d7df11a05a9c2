/*
 * Presents several table models as one stacked table: the rows of the first model, then those of
 * the next, with an optional leading column holding each source model's name. The constructor
 * precomputes two lookups. One gives, for each combined column and source model, the local column
 * index or -1. The other gives, for each combined row, its source model and local row. getValueAt
 * only indexes these arrays and delegates to the source model, returning null where a model lacks
 * the column. Counts are cached at construction, so later changes to the sources' columns or rows
 * are not seen.
 */
package com.zalvevio.baseimplementation.exportplugins;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.free.datatypes.ClcTableModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CombinedTableModel implements ClcTableModel
{
	/**
	 * This is the name column only when nameColumnName is non-null, and in that case every other
	 * combined column index is shifted up by one.
	 */
	public static final int NAME_COLUMN_INDEX = 0;

	private static final int NO_SUCH_COLUMN_INDEX = -1;
	public static final Object NO_SUCH_COLUMN_VALUE = null;
	
	private final List<String> names;
	private final List<ClcTableModel> tableModels;
	private final String nameColumnName;
	
	/**
	 The names of the columns. This does not include the column containing
	 files' names.
	 */
	private final List<String> columnNames;
	private final int columnCountIncludingNameColumn;
	
	/**
	 The indices are used as follows:
	 localColumnIndex = columnIndexToTableModelIndexToLocalColumnIndex[columnIndex][tableModelIndex]
	 */
	private final int[][] columnIndexToTableModelIndexToLocalColumnIndex;
	
	private final int rowCount;
	
	/**
	 The indices are used as follows:
	 tableModelIndex = rowIndexToTableModelIndex[rowIndex]
	 localRowIndex = rowIndexToLocalRowIndex[rowIndex];
	 */
	private final int[] rowIndexToTableModelIndex;
	private final int[] rowIndexToLocalRowIndex;
	
	/**
	 * Combine a list of {@code ClcTableModel}s and give each of them a name.
	 * 
	 * @param namesAndTableModels
	 *				The list of table models and the name to associate 
	 *				with each one
	 * @param nameColumnName
	 *				The name of a column which will contain the name 
	 *				given to each table model.
	 *				If {@code null}, then no column is added.
	 */
	public CombinedTableModel(List<Pair<String, ClcTableModel>> namesAndTableModels, 
                              String nameColumnName) {
		
		names = new ArrayList<>(namesAndTableModels.size());
		tableModels = new ArrayList<>(namesAndTableModels.size());
		for (Pair<String, ClcTableModel> nameAndTableModel : namesAndTableModels) 
		{
			names.add(nameAndTableModel.left());
			tableModels.add(nameAndTableModel.right());
		}
		
		this.nameColumnName = nameColumnName;
		
		columnNames = getColumnNames(tableModels);
		
		// There is one row per merged column name, not counting the name column; the loop below
		// sets every cell to a local index or to NO_SUCH_COLUMN_INDEX.
		columnIndexToTableModelIndexToLocalColumnIndex = new int[columnNames.size()][tableModels.size()];
		
		for (int tableModelIndex = 0; tableModelIndex < tableModels.size(); ++tableModelIndex) 
		{
			ClcTableModel tableModel = tableModels.get(tableModelIndex);
			
			List<String> localColumnNames = tableModel.getColumnNames();
			
			// Map column name to start index
			final Map<String,Integer> columnNameToIndexStart = new HashMap<>();
			
			// Duplicate names are matched in order. With local columns [x, y, x], the first
			// combined x maps to 0 and stores start 1, and the second searches [y, x], finds
			// offset 1 and maps to 2. A third x, present only because another model has three,
			// finds nothing in the tail and gets -1.
			for (int columnIndex = 0; columnIndex < columnNames.size(); ++columnIndex) 
			{
				String columnName = columnNames.get(columnIndex);
				if (localColumnNames.contains(columnName)) 
				{
					Integer startAtIndex = columnNameToIndexStart.get(columnName);
					int localColumnIndex;
					if (null != startAtIndex) 
					{
						int indexInTail = localColumnNames.subList(startAtIndex, localColumnNames.size()).indexOf(columnName);
						if (indexInTail < 0) 
						{
							columnIndexToTableModelIndexToLocalColumnIndex[columnIndex][tableModelIndex] =
									NO_SUCH_COLUMN_INDEX;
							continue;
						}
						else
						{
							localColumnIndex = startAtIndex + indexInTail;
						}
					}
					else
					{
						localColumnIndex = localColumnNames.indexOf(columnName);
					}
					// Storing the position just past this match is what makes the next occurrence
					// of the same name move on to a later local column.
					columnNameToIndexStart.put(columnName, localColumnIndex + 1);
					columnIndexToTableModelIndexToLocalColumnIndex[columnIndex][tableModelIndex] =
							localColumnIndex;
				}
				else
				{
					columnIndexToTableModelIndexToLocalColumnIndex[columnIndex][tableModelIndex] =
							NO_SUCH_COLUMN_INDEX;
				}
			}
		}
		
		// With a name column the width is the merged column count plus one for the leading name
		// column.
		if (nameColumnName == null) 
		{
			columnCountIncludingNameColumn = columnNames.size();
		}
		else 
		{
			columnCountIncludingNameColumn = 1 + columnNames.size();
		}
		
		// Map each combined row to its table model and local row
		
		int sumRowCount = 0;
		// Rows are stacked in list order. For example, models with 3 and 2 rows give model indices
		// [0,0,0,1,1] and local rows [0,1,2,0,1].
		for (ClcTableModel tableModel : tableModels) 
		{
			sumRowCount += tableModel.getRowCount();
		}
		rowCount = sumRowCount;

		rowIndexToTableModelIndex = new int[sumRowCount];
		rowIndexToLocalRowIndex = new int[sumRowCount];
		int rowIndex = 0;
		for (int tableModelIndex = 0; tableModelIndex < tableModels.size(); ++tableModelIndex) 
		{
			ClcTableModel tableModel = tableModels.get(tableModelIndex);
			int localRowCount = tableModel.getRowCount();
			for (int localRowIndex = 0; localRowIndex < localRowCount; ++localRowIndex) 
			{
				rowIndexToTableModelIndex[rowIndex] = tableModelIndex;
				rowIndexToLocalRowIndex[rowIndex] = localRowIndex;
				++rowIndex;
			}
		}
	}

	/**
	 * Each name appears as many times as its largest count in any single model, so [x, y, x] and
	 * [y, z] yield two x, one y and one z. The order follows the iteration order of
	 * MapOfCounts.asMap, not the column order in the sources.
	 */
	private static List<String> getColumnNames(List<ClcTableModel> tableModels)
	{
		
		MapOfCounts<String> columnNameToMaxCount = MapOfCounts.createEmpty();
		for (ClcTableModel tableModel : tableModels) 
		{
			List<String> columnNames = tableModel.getColumnNames();
			
			MapOfCounts<String> columnNameToCount = MapOfCounts.createEmpty();
			for (String columnName : columnNames) 
			{
				columnNameToCount.increment(columnName);
			}
			
			Map<String, Integer> map = columnNameToCount.asMap();
			for (Map.Entry<String,Integer> entry: map.entrySet())
			{
				String columnName = entry.getKey();
				int count = entry.getValue();
				int curMax = columnNameToMaxCount.get(columnName);
				if (count > curMax) 
				{
					columnNameToMaxCount.put(columnName, count);
				}
			}
		}
		
		List<String> result = new ArrayList<>();
		Map<String, Integer> map = columnNameToMaxCount.asMap();
		for (Map.Entry<String,Integer> entry : map.entrySet()) 
		{
			String columnName = entry.getKey();
			int count = entry.getValue();
			for (int i = 0; i < count; ++i)
			{
				result.add(columnName);
			}
		}
		
		return result;
	}
	
	@Override
	public String getColumnName(int column) 
	{
		if (nameColumnName != null) 
		{
			if (NAME_COLUMN_INDEX == column) 
			{
				return nameColumnName;
			}
			
			// Shifts past the name column, so combined column 1 reads columnNames[0].
			return columnNames.get(column - 1);
		}
		
		return columnNames.get(column);
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		// The source model is looked up before the column check because the name column's value is
		// that model's name; a row out of range throws ArrayIndexOutOfBoundsException here.
		int tableModelIndex = rowIndexToTableModelIndex[row];
		if (nameColumnName != null && 
				NAME_COLUMN_INDEX == column) 
		{
			return names.get(tableModelIndex);
		}
		
		int columnIndex;
		if (nameColumnName != null) 
		{
			columnIndex = column - 1;
		}
		else 
		{
			columnIndex = column;
		}
		
		int localColumnIndex =
				columnIndexToTableModelIndexToLocalColumnIndex[columnIndex][tableModelIndex];
		
		if (NO_SUCH_COLUMN_INDEX == localColumnIndex) 
		{
			// There is no such column in the table with this name. 
			// Not all table models have a column with each name.
			return NO_SUCH_COLUMN_VALUE;
		}
		
		int localRowIndex = rowIndexToLocalRowIndex[row];
		ClcTableModel tableModel = tableModels.get(tableModelIndex);
		Object value = tableModel.getValueAt(localRowIndex, localColumnIndex);
		return value;
	}

	@Override
	public int getRowCount() 
	{
		return rowCount;
	}

	@Override
	public int getColumnCount() 
	{
		return columnCountIncludingNameColumn;
	}

	@Override
	public String getHeaderText() 
	{
		throw new UnsupportedOperationException("Did not expect this to be called. Support if needed.");
	}
	
}
