package com.zalvevio.api.clc.datatypes;

import com.zalvevio.api.free.editors.framework.RepaintableTableModel;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.report.CLCTableModelValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

public class ClcDynamicTableModel extends RepaintableTableModel implements Replaceable, TableModel {
    private static final long serialVersionUID = 1L;
    private String[] columnNames;
    private List<List<String>> rows = new ArrayList<List<String>>();
    private static final String[] ERROR_MESSAGES;

    // Decodes the XOR-encoded message strings.
    static {
        final String[] encoded = new String[] { "", "" };
        final String[] messages = new String[encoded.length];
        for (int k = 0; k < encoded.length; k++) {
            final char[] chars = encoded[k].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                final char mask;
                switch (i % 5) {
                    case 0: {
                        mask = 'e';
                        break;
                    }
                    case 1: {
                        mask = 't';
                        break;
                    }
                    case 2: {
                        mask = '\u0002';
                        break;
                    }
                    case 3: {
                        mask = '\u0005';
                        break;
                    }
                    default: {
                        mask = 'l';
                        break;
                    }
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            messages[k] = new String(chars).intern();
        }
        ERROR_MESSAGES = messages;
    }

    public ClcDynamicTableModel() {
    }

    public ClcDynamicTableModel(final String[] columnNames) {
        this.columnNames = columnNames;
    }

    public ClcDynamicTableModel(final String[] columnNames, final String[][] array) {
        super();
        final boolean flag = PcrFragmentTableModelWithNames.controlFlag != 0;
        this.columnNames = columnNames;
        int i = 0;
        while (i < array.length) {
            final List<String> list = new ArrayList<String>(array[i].length);
            int j = 0;
            while (j < array[i].length) {
                list.add(array[i][j]);
                ++j;
                if (flag) {
                    return;
                }
            }
            this.rows.add(list);
            ++i;
            if (flag) {
                return;
            }
        }
    }

    private List<List<String>> cloneTable() {
        final boolean flag = PcrFragmentTableModelWithNames.controlFlag != 0;
        final List<List<String>> list = new ArrayList<List<String>>();
        int i = 0;
        while (i < this.rows.size()) {
            if (flag) {
                return list;
            }
            list.add(new ArrayList<String>(this.rows.get(i)));
            ++i;
        }
        return list;
    }

    private String[][] tableToStringArray() {
        final boolean flag = PcrFragmentTableModelWithNames.controlFlag != 0;
        final String[][] array = new String[this.getRowCount()][this.getColumnCount()];
        int i = 0;
        while (i < array.length) {
            int j = 0;
            while (j < array[i].length) {
                array[i][j] = this.rows.get(i).get(j);
                ++j;
                if (flag) {
                    return array;
                }
            }
            ++i;
            if (flag) {
                return array;
            }
        }
        return array;
    }

    public Object writeReplace() throws ObjectStreamException {
        final CLCTableModelValue clctableModelValue = new CLCTableModelValue();
        clctableModelValue.columnNames = this.columnNames;
        clctableModelValue.table = this.tableToStringArray();
        return clctableModelValue;
    }

    public void restoreState(final Object o) throws ObjectStreamException {
        final CLCTableModelValue clctableModelValue = (CLCTableModelValue) o;
        final ClcDynamicTableModel clcDynamicTableModel = new ClcDynamicTableModel(clctableModelValue.columnNames, clctableModelValue.table);
        this.columnNames = clcDynamicTableModel.getAllColumnNames();
        this.rows = clcDynamicTableModel.cloneTable();
    }

    @Override
    public int getRowCount() {
        return this.rows.size();
    }

    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    @Override
    public String getColumnName(final int column) {
        return this.columnNames[column];
    }

    public String[] getAllColumnNames() {
        return this.columnNames;
    }

    @Override
    public Class<?> getColumnClass(final int column) {
        return String.class;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        return this.rows.get(row).get(column);
    }

    @Override
    public void setValueAt(final Object o, final int row, final int column) {
        this.rows.get(row).set(column, (String) o);
    }

    public void addRow(final List<String> list) throws IllegalArgumentException {
        final boolean flag = PcrFragmentTableModelWithNames.controlFlag != 0;
        final int size = list.size();
        if (flag || size == this.getColumnCount()) {
            if (!flag) {
                this.rows.add(list);
            }
            this.fireTableRowsInserted(this.rows.size() - 1, this.rows.size() - 1);
            if (!flag) {
                return;
            }
        }
        throw new IllegalArgumentException(ClcDynamicTableModel.ERROR_MESSAGES[1]);
    }

    public void removeRow(final int index) throws IndexOutOfBoundsException {
        final boolean flag = PcrFragmentTableModelWithNames.controlFlag != 0;
        final boolean inRange = flag ? 0 < index : (0 <= index && index < this.rows.size());
        if (inRange) {
            this.rows.remove(index);
            this.fireTableRowsDeleted(index, index);
            if (!flag) {
                return;
            }
        }
        throw new IndexOutOfBoundsException(ClcDynamicTableModel.ERROR_MESSAGES[0] + index);
    }

    public void clear() {
        final int n = 0;
        int size = this.rows.size();
        if (PcrFragmentTableModelWithNames.controlFlag == 0) {
            if (size <= 0) {
                return;
            }
            size = this.rows.size();
        }
        this.rows.clear();
        this.fireTableRowsDeleted(n, size - 1);
    }
}
