package com.zalvevio.api.free.editors.framework;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A general implementation of a table model for a plain table with
 * only one column and rows based on a single list, a
 * list of strings.
 */
public class OneColumnTableModel extends RepaintableTableModel {

    private static final long serialVersionUID = 9111346738250587340L;
    
    private List<String> groups;
    private String columnTitle;
    
    public OneColumnTableModel(Collection<String> items, String columnTitle) {
        groups = new ArrayList<String>(items);
        Collections.sort(groups, String.CASE_INSENSITIVE_ORDER);
        this.columnTitle = columnTitle;
    }
    
    @Override
    public String getColumnName(final int column) {
        return columnTitle;
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getRowCount() {
        return groups.size();
    }

    @Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {
        return groups.get(rowIndex);
    }

}
