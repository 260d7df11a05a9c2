/*
 * Holds a plain in-memory table of column names and row arrays as a data object. Contents are
 * compared with array and deep-array equality before the parent's check. getTableModel hands out a
 * read-only view over copies taken at call time, using the object's name as header text.
 */
package com.zalvevio.api.free.datatypes;

import java.util.Arrays;

public class SimpleTableClcObject
        extends
            AbstractClcObject implements Tabular{

    private static final long serialVersionUID = 1L;
    
    private String [] cols;
    
    private Object [] [] rows;

    public SimpleTableClcObject(String[] cols, Object[][] rows) {
        super();
        this.cols = cols;
        this.rows = rows;
    }
      
    @Override
    public String getClassKey() {
        return "simpletableclcobject";
    }

    protected boolean sameContentsAsInner(
            AbstractClcObject o) {
        // For another SimpleTableClcObject, differing columns or cells return false at once. Equal
        // contents, or any other type, fall through to the parent's comparison.
        if(o instanceof SimpleTableClcObject) {
            SimpleTableClcObject ot = (SimpleTableClcObject) o;
            if(!Arrays.equals(ot.cols, this.cols)) {
                return false;
            }
            if(!Arrays.deepEquals(ot.rows, this.rows)) {
                return false;
            }
        }
        return super.sameContentsAsInner(o);
    }

    @Override
    public String getTypeName() {
        return "Simple Table";
    }

    public ClcTableModel getTableModel() {
        // Each row array is copied but the cell objects are shared. Later changes to this object's
        // arrays do not reach the model, while changes inside mutable cells do.
        final String[] copyOfColumns = Arrays.copyOf(cols, cols.length);
        final Object[][] copyOfRows = new Object[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            copyOfRows[i] = Arrays.copyOf(
                    rows[i], rows[i].length);
        }
        
        return new ClcTableModel() {

            private String[] cols = copyOfColumns;
            private Object[][] rows = copyOfRows;

            @Override
            public Object getValueAt(int row, int column) {
                return rows[row][column];
            }

            @Override
            public String getColumnName(int column) {
                return cols[column];
            }

            @Override
            public int getRowCount() {
                return rows.length;
            }

            @Override
            public int getColumnCount() {
                return cols.length;
            }

            @Override
            public String getHeaderText() {
                // The header is read from the object's current name on each call, not copied.
                return SimpleTableClcObject.this.getName();
            }
        };
    }
}
