/*
 * Stacks several table models vertically into one table and puts a Name column in front that shows
 * the name each model was joined under. join records the name and model, rebuilds the merged
 * columns, and registers one shared listener so that any change in a member triggers a full
 * rebuild. rebuild unions the column names in join order, falls back to String for a column whose
 * class differs between members, totals the rows, and maps each merged column to each member's own
 * index. Row-based calls find the owning member by running sums of row counts and forward with
 * member-local row and column indices.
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

class JoinedTableModel extends RepaintableTableModel implements Cleanupable
{

    private static final long serialVersionUID = 1L;

    /**
     * models, names and colMap are parallel lists: index i in each refers to the same joined
     * member, in join order.
     */
    private List<RepaintableTableModel> models = new ArrayList<RepaintableTableModel>();
    private List<String> names = new ArrayList<String>();
    private List<String> columnNames = new ArrayList<String>();
    /**
     * Cached total of all members' row counts, refreshed only by rebuild.
     */
    private int rowCount = 0;
    private Map<String, Class<?>> columnClasses = new HashMap<String, Class<?>>();
    /**
     * For each member, the member's own column index for each merged column except Name, in
     * columnNames order; negative entries mean the member lacks that column.
     */
    private List<List<Integer>> colMap = new ArrayList<List<Integer>>();
    private TableModelListener listener;
    private String headerText;

    public void join(String name, RepaintableTableModel model)
    {
        names.add(name);
        models.add(model);
        // The listener is attached after rebuild, so this member's change events only trigger
        // rebuilds once it is already part of the merged structure.
        rebuild();
        model.addTableModelListener(getListener());
    }

    private TableModelListener getListener()
    {
        // One listener is created lazily and shared by all members, which lets cleanup remove it
        // from each member with the same reference.
        if (listener == null)
        {
            listener = new TableModelListener() {
                @Override
                public void tableChanged(TableModelEvent e)
                {
                    rebuild();
                }
            };
        }
        return listener;
    }

    private synchronized void rebuild()
    {
        columnClasses.clear();
        colMap.clear();
        columnNames.clear();
        rowCount = 0;

        for (RepaintableTableModel m : models)
        {
            for (int i = 0; i < m.getColumnCount(); i++)
            {
                String columnName = m.getColumnName(i);
                if (columnNames.contains(columnName))
                {
                    Class<?> columnClass = m.getColumnClass(i);
                    // A repeated name whose class differs from the first class recorded becomes
                    // String. For example, Integer in one member and Double in another gives
                    // String, and getValueAt then returns those values as text.
                    if (!columnClasses.get(columnName).equals(columnClass))
                    {
                        columnClasses.put(columnName, String.class);
                    }
                }
                else
                {
                    columnNames.add(columnName);
                    columnClasses.put(columnName, m.getColumnClass(i));
                }
            }
        }

        for (RepaintableTableModel m : models)
        {
            rowCount += m.getRowCount();
            List<Integer> modelColMap = new ArrayList<Integer>();
            for (String columnName : columnNames)
            {
                // Negative results from findColumn are kept and treated as a missing column by
                // every lookup that reads colMap.
                modelColMap.add(m.findColumn(columnName));
            }
            colMap.add(modelColMap);
        }
        // Views are told that both the structure and the data changed after each rebuild,
        // including rebuilds caused by member events.
        fireTableStructureChanged();
        fireTableDataChanged();
    }

    @Override
    public synchronized Class<?> getColumnClass(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return String.class;
        }
        // Merged indices are shifted by one for the Name column; merged column 3 reads columnNames
        // index 2.
        String columnName = columnNames.get(columnIndex - 1);
        return columnClasses.get(columnName);
    }

    @Override
    public synchronized int getColumnCount()
    {
        return 1 + columnNames.size();
    }

    @Override
    public synchronized int getRowCount()
    {
        return rowCount;
    }

    @Override
    public synchronized String getColumnName(int columnIndex)
    {
        if (columnIndex == 0)
        {
            return "Name";
        }
        return columnNames.get(columnIndex - 1);
    }

    /**
     * Walks running row totals. With members of 3 and 5 rows, row 4 skips the first member (3 is
     * not above 4) and matches the second (8 > 4), giving 1. Rows at or past the total give -1.
     */
    private int whichModel(int row)
    {
        int modelNumber = 0;
        int accRowCount = 0;
        for (RepaintableTableModel model : models)
        {
            accRowCount += model.getRowCount();
            if (accRowCount > row)
            {
                return modelNumber;
            }
            ++modelNumber;
        }
        return -1;
    }

    /**
     * Uses the same running totals as whichModel but returns the offset inside the owner: with
     * members of 3 and 5 rows, row 4 gives 4 - 3 = 1.
     */
    private int getRowIndexInModel(int row)
    {
        int accRowCount = 0;
        for (RepaintableTableModel m : models)
        {
            int nextRowCount = accRowCount + m.getRowCount();
            if (nextRowCount > row)
            {
                return row - accRowCount;
            }
            accRowCount = nextRowCount;
        }
        return -1;
    }

    @Override
    public boolean[] getDefaultColumns()
    {
        int n = getColumnCount();
        boolean result[] = new boolean[n];
        // Every member that has the column overwrites the result, so the last member in join order
        // that has the column decides whether it is shown by default.
        for (int i = 1; i < n; i++)
        {
            String columnName = getColumnName(i);
            for (RepaintableTableModel model : models)
            {
                int index = model.findColumn(columnName);
                if (index >= 0)
                {
                    result[i] = model.getDefaultColumns()[index];
                }
            }
        }
        // The Name column is always shown by default.
        result[0] = true;
        return result;
    }

    @Override
    public synchronized Object getValueAt(int rowIndex, int columnIndex)
    {
        int modelIndex = whichModel(rowIndex);
        if (columnIndex == 0)
        {
            return names.get(modelIndex);
        }
        // From here on columnIndex counts merged columns without Name, matching colMap and
        // columnNames.
        --columnIndex;
        int rowIndexInModel = getRowIndexInModel(rowIndex);
        int colIndexInModel = colMap.get(modelIndex).get(columnIndex);
        if (colIndexInModel >= 0)
        {
            Object value = models.get(modelIndex).getValueAt(rowIndexInModel,
                colIndexInModel);
            Class<?> valueClass = columnClasses.get(columnNames.get(columnIndex));
            // Only an exact class match is returned unchanged; any other value, such as one in a
            // column widened to String, is returned as its string form.
            if (!valueClass.equals(value.getClass()))
            {
                return "" + value;
            }
            return value;
        }
        else
        {
            // A member that lacks this column shows an empty cell.
            return null;
        }
    }

    @Override
    public void rowsSelected(int[] rows)
    {
        if (rows != null && rows.length > 0)
        {
            // Only the last selected row is forwarded, as a one-element array in the owning
            // member's own row numbering.
            int selected = rows[rows.length - 1];
            int modelIndex = whichModel(selected);
            int rowIndexInModel = getRowIndexInModel(selected);
            models.get(modelIndex).rowsSelected(new int[] { rowIndexInModel});
        }
    }

    @Override
    public void cellClicked(int row, int column, int[] selectedRows, MouseEvent e)
    {
        int modelIndex = whichModel(row);
        // After this step, both Name (0) and merged column 1 map to index 0, so a click on Name is
        // treated as a click on the first merged column.
        if (column > 0)
        {
            --column;
        }
        Integer colIndexInModel = colMap.get(modelIndex).get(column);
        // A member that lacks the clicked column receives column 0 instead.
        if (colIndexInModel < 0)
        {
            // column not present in this model
            colIndexInModel = 0;
        }
        int rowIndexInModel = getRowIndexInModel(row);
        int rowIndices[] = new int[selectedRows.length];
        for (int i = 0; i < selectedRows.length; ++i)
        {
            // Each selected row is converted with its own owner's offset. With members of 3 and 5
            // rows, merged rows 1 and 4 both become 1.
            rowIndices[i] = getRowIndexInModel(selectedRows[i]);
        }
        models.get(modelIndex).cellClicked(rowIndexInModel, colIndexInModel, rowIndices, e);
    }

    @Override
    public ActionGroup getCellActionGroup(int row, int column, int[] selectedRows, JTable table,
        MouseEvent e)
    {
        // Uses the same row and column mapping as cellClicked and returns the owning member's
        // action group.
        int modelIndex = whichModel(row);
        if (column > 0)
        {
            --column;
        }
        Integer colIndexInModel = colMap.get(modelIndex).get(column);
        if (colIndexInModel < 0)
        {
            // column not present in this model
            colIndexInModel = 0;
        }
        int rowIndexInModel = getRowIndexInModel(row);
        int rowIndices[] = new int[selectedRows.length];
        for (int i = 0; i < selectedRows.length; ++i)
        {
            rowIndices[i] = getRowIndexInModel(selectedRows[i]);
        }
        return models.get(modelIndex).getCellActionGroup(rowIndexInModel, colIndexInModel,
            rowIndices, table, e);
    }

    @Override
    public String getDescription(int row, int column)
    {
        String ret = null;
        int modelIndex = whichModel(row);
        try
        {
            // Name cells get a fixed description. Missing columns and any exception during the
            // lookup fall back to the superclass description.
            if (column == 0)
            {
                return "Name";
            }
            --column;
            int rowIndexInModel = getRowIndexInModel(row);
            Integer colIndexInModel = colMap.get(modelIndex).get(column);
            if (colIndexInModel >= 0)
            {
                ret = models.get(modelIndex).getDescription(rowIndexInModel, colIndexInModel);
                return ret;
            }
        }
        catch (Exception e)
        { /* ignore and fall back to the default description */ }
        return super.getDescription(row, column);
    }

    @Override
    public String getHeaderText()
    {
        // Stays null until setHeaderText is called.
        return headerText;
    }

    @Override
    public RowHeightMode getRowHeightMode()
    {
        // Merged columns whose class is not String, Integer or Double (or a subclass of these) get
        // variable row height; Name is never included.
        List<Integer> vars = new ArrayList<Integer>();
        int c = getColumnCount();
        for (int i = 1; i < c; i++)
        {
            Class<?> cls = getColumnClass(i);
            if (!(String.class.isAssignableFrom(cls) || Integer.class.isAssignableFrom(cls) || Double.class.isAssignableFrom(cls)))
            {
                vars.add(i);
            }
        }
        int[] variables = new int[vars.size()];
        int i = 0;
        for (Integer I : vars)
        {
            variables[i++] = I;
        }
        return RowHeightMode.createVariable(variables);
    }

    @Override
    public int getTableSelectionMode()
    {
        try
        {
            // Selection mode comes from the first joined member; with no members, the exception
            // from the empty list falls back to the superclass.
            return models.get(0).getTableSelectionMode();
        }
        catch (Exception e)
        {
            return super.getTableSelectionMode();
        }
    }

    @Override
    public String getToolTip(int column)
    {
        try
        {
            if (column == 0)
            {
                return "Name";
            }
            --column;
            // The tooltip comes from the first member, in join order, that has the column.
            for (int i = 0; i < models.size(); i++)
            {
                Integer colIndexInModel = colMap.get(i).get(column);
                if (colIndexInModel >= 0)
                {
                    return models.get(i).getToolTip(colIndexInModel);
                }
            }
        }
        catch (Exception e)
        { /* ignore */ }
        return super.getToolTip(column);
    }

    @Override
    public void cleanup()
    {
        try
        {
            // Only detaches the shared listener; the members' own cleanup is not called.
            for (RepaintableTableModel m : models)
            {
                m.removeTableModelListener(listener);
            }
        }
        catch (Exception e)
        { /* ignore */ }
    }

    public void setHeaderText(String headerText)
    {
        this.headerText = headerText;
    }
}
