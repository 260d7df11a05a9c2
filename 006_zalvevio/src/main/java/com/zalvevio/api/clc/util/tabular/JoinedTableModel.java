/*
 * Joins several table models, each registered with a display name through join, into one table
 * whose rows are the models' rows stacked in join order. Column 0 is a synthetic "Name" column
 * holding the source model's name, and the other columns are the union of all models' column
 * names. rebuild recomputes the shared column state (union of names, per-name class, per-model
 * column map, total row count) whenever a model is joined or any joined model fires a change. Row,
 * cell, action and description calls are translated to a source model and its local row and column
 * before being forwarded.
 */
package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.api.free.editors.framework.RowHeightMode;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

class JoinedTableModel extends RepaintableTableModel implements Cleanupable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Parallel to names: index i of models was joined under index i of names.
     */
    private List<RepaintableTableModel> models = new ArrayList<RepaintableTableModel>();
    private List<String> names = new ArrayList<String>();
    
    /**
     * Union of column names in order of first appearance; joined column k+1 shows entry k, because
     * column 0 is "Name".
     */
    private List<String> columnNames = new ArrayList<String>();
    private int rowCount = 0;
    private Map<String,Class<?>> columnClasses = new HashMap<String,Class<?>>();
    /**
     * One list per model, aligned with columnNames; entry k is that model's column index for
     * columnNames[k], or negative when the model lacks it.
     */
    private List<List<Integer>> colMap = new ArrayList<List<Integer>>();
    
    
    /**
     * A single shared listener instance, so cleanup can remove exactly what join added.
     */
    private TableModelListener listener;
    private String headerText;
    
    /**
     * Rebuilds before registering the listener, so the new model's columns and rows are counted
     * even if it never fires an event.
     */
    public void join(String name,RepaintableTableModel model) {
        names.add(name);
        models.add(model);
        rebuild();
        TableModelListener listener = getListener();
        model.addTableModelListener(listener);
    }

	private TableModelListener getListener() {
		if (listener==null) {
			listener = new TableModelListener() {

				@Override
				public void tableChanged(TableModelEvent e) {
					rebuild();
				}
	        };		
		}
		return listener;
	}
    
    /**
     * When a column name occurs in several models with different classes, its class becomes
     * String; getValueAt then turns values whose class differs into text.
     */
    private synchronized void rebuild() {
    	columnClasses.clear();
    	colMap.clear();
    	columnNames.clear();
    	rowCount = 0;
    	for (RepaintableTableModel model : models) {
    		for (int i=0;i<model.getColumnCount();i++) {
    			String columnName = model.getColumnName(i); 
    			if (columnNames.contains(columnName)) {
    				if (!columnClasses.get(columnName).equals(model.getColumnClass(i))) {
    					columnClasses.put(columnName, String.class);
    				}
    			} else {
    				columnNames.add(columnName);
    				columnClasses.put(columnName, model.getColumnClass(i));
    			}
    		}
    	}
    	
    	for (RepaintableTableModel model : models) {
    		rowCount+=model.getRowCount();
    		List<Integer> localColMap = new ArrayList<Integer>();
    		for (String name : columnNames) {
    			// findColumn matches by name, so each model's columns are found by name, not by
    			// position.
    			localColMap.add(model.findColumn(name));
    		}
    		colMap.add(localColMap);
    	}
    	
    	// The structure event is needed because the column set can change, not only the rows.
    	fireTableStructureChanged();
    	fireTableDataChanged();
    }
    
	
	@Override
	public synchronized Class<?> getColumnClass(int columnIndex) {
		if (columnIndex==0)
			return String.class;
		// Shift past the synthetic "Name" column to index the union lists.
		columnIndex--;
		return columnClasses.get(columnNames.get(columnIndex));
	}

	@Override
	public synchronized int getColumnCount() {
		return columnNames.size()+1;
	}

	@Override
	public synchronized int getRowCount() {
		return rowCount;
	}

	@Override
	public synchronized String getColumnName(int column) {
		if (column==0)
			return "Name";
		column--;
		return columnNames.get(column);
	}
	
	/**
	 * Walks cumulative row counts. Example: models with 3 and 5 rows; row 4 gives soFar 3 (not
	 * above 4), then 8, so model 1; any row at or beyond the total gives -1.
	 */
	private int whichModel(int row) {
		int c=0;
		int soFar = 0;
		for (RepaintableTableModel model : models) {
			soFar+=model.getRowCount();
			if (soFar>row)
				return c;
			c++;
		}
		
		return -1;
	}
	
	/**
	 * Same walk as whichModel but returns the local index; for the example above, row 4 maps to 4
	 * - 3 = 1.
	 */
	private int getRowIndexInModel(int row) {
		int soFar = 0;
		for (RepaintableTableModel model : models) {
			int tmp = soFar+model.getRowCount();
			if (tmp>row) {
				return row-soFar;
			}
			soFar = tmp;
		}
		return -1;
	}
	
	/**
	 * When several models have a column, the last joined model that has it decides its visibility,
	 * since the loop does not stop at the first match; "Name" is always shown.
	 */
	@Override
	public boolean[] getDefaultColumns() {
		boolean [] b = new boolean[getColumnCount()];
		for (int i=1;i<b.length;i++) {
			String name = getColumnName(i);
			for (RepaintableTableModel model : models) {
				int column = model.findColumn(name);
				if (column>=0) {
					b[i] = model.getDefaultColumns()[column];
				}
			}
		}
		b[0]=true;
		return b;
	}

	@Override
	public synchronized Object getValueAt(int row, int column) {
		int model = whichModel(row);
		if (column==0)
			return names.get(model);
		column--;
		int realRow = getRowIndexInModel(row);
		int realCol = colMap.get(model).get(column);
		if (realCol>=0) {
			Object valueAt = models.get(model).getValueAt(realRow, realCol);
			Class<?> c = columnClasses.get(columnNames.get(column));
			// Values are turned into text when their class is not exactly the merged column class.
			if (valueAt != null && !c.equals(valueAt.getClass())) {
				return ""+valueAt;
			}
			return valueAt;
		} else {
			return null;
		}
	}

	@Override
	public void rowsSelected(int[] selectedRows) {
		if (selectedRows==null || selectedRows.length<=0)
			return;
		
		// Only the last selected row is forwarded, as a one-row selection in its own model.
		int row = selectedRows[selectedRows.length-1];
		int model = whichModel(row);
		int rowIndexInModel = getRowIndexInModel(row);
		
		models.get(model).rowsSelected(new int[] { rowIndexInModel } );
	}

	@Override
	public void cellClicked(int row, int col, int[] selectedRows, MouseEvent event) {
		int model = whichModel(row);
		// The "Name" column and the first union column both map to union index 0; a column the
		// model lacks falls back to model column 0.
		if (col>0)
			col--;
		Integer realCol = colMap.get(model).get(col);
		if (realCol<0)
			realCol=0;
		int rowIndexInModel = getRowIndexInModel(row);
		
		// Each selected row is converted to its index within its own model.
		int [] realSelectedRows = new int[selectedRows.length];
		for (int k=0;k<selectedRows.length;k++) {
			realSelectedRows[k] = getRowIndexInModel(selectedRows[k]);
		}
		
		models.get(model).cellClicked(rowIndexInModel, realCol, realSelectedRows, event);
	}

	@Override
	public ActionGroup getCellActionGroup(int row, int col, int[] selectedRows, JTable table, MouseEvent event) {
		int model = whichModel(row);
		if (col>0)
			col--;
		Integer realCol = colMap.get(model).get(col);
		if (realCol<0)
			realCol=0;
		int rowIndexInModel = getRowIndexInModel(row);
		
		int [] realSelectedRows = new int[selectedRows.length];
		for (int k=0;k<selectedRows.length;k++) {
			realSelectedRows[k] = getRowIndexInModel(selectedRows[k]);
		}
		
		return models.get(model).getCellActionGroup(rowIndexInModel, realCol, realSelectedRows, table, event);
	}

	@Override
	public String getDescription(int row, int column) {
		int model = whichModel(row);
		// "Name" is returned for column 0; for other columns any failure in the lookup falls back
		// to the superclass description.
		if (column==0)
			return "Name";
		column--;
		
		try {
			int realRow = getRowIndexInModel(row);
			int realCol = colMap.get(model).get(column);
			if (realCol>=0) {
				return models.get(model).getDescription(realRow, realCol);
			}
		} catch (Exception ex) {
			//do nothing
		}
		return super.getDescription(row, column);
	}
	
	@Override
	public String getHeaderText() {
		return headerText;
	}

	@Override
	public RowHeightMode getRowHeightMode() {
		// Columns whose class is not String, Integer or Double are given variable row height, with
		// indices in the joined numbering.
		List<Integer> modelCols = new ArrayList<Integer>();
		for (int i=1;i<getColumnCount();i++) {
			Class<?> c = getColumnClass(i);
			if (!String.class.isAssignableFrom(c) && 
				!Integer.class.isAssignableFrom(c) && 
				!Double.class.isAssignableFrom(c)) {
				
				modelCols.add(i);
			}
		}
		int[] modelColsArray = new int[modelCols.size()];
		int i = 0;
		for (Integer integer : modelCols) {
			modelColsArray[i++] = integer;
		}
		return RowHeightMode.createVariable(modelColsArray);
	}

	@Override
	public int getTableSelectionMode() {
		try {
			// Follows the first joined model; if the lookup throws, for example when nothing is
			// joined yet, the superclass default is used.
			return models.get(0).getTableSelectionMode();
		} catch (Exception e) {
			return super.getTableSelectionMode();
		}
	}

	@Override
	public String getToolTip(int column) {
		if (column==0)
			return "Name";
		column--;
		try {
			// The tooltip comes from the first model in join order that has the column.
			for (int m=0;m<models.size();m++) {
				int realCol = colMap.get(m).get(column);
				if (realCol>=0) {
					return models.get(m).getToolTip(realCol);
				}
			}
		} catch (Exception e) {
			//do nothing
		}
		return super.getToolTip(column);
	}

	@Override
	public void cleanup() {
		try {
			for (RepaintableTableModel model : models) {
				model.removeTableModelListener(listener);
			}
		} catch (Exception e) {
			//do nothing
		}
	}

	public void setHeaderText(String headerText) {
		this.headerText=headerText; 
	}

}
