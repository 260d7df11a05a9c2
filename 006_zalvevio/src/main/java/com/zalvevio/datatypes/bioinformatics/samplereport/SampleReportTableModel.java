/*
 * Holds a table of rows under typed columns, with column names and descriptions, a header text and
 * optional per-column flags for secondary data. The six-argument constructor checks the shapes and
 * cell types, and the other three constructors feed it: they reuse the names as descriptions, pass
 * no flags, or both. Getters index the arrays directly. writeReplace copies the array references
 * into a SampleReportTableModelValue, and REPLACER runs them back through the checking
 * constructor. equals, sameContentsAs and hashCode cover the header, flags, names, column classes
 * and the cells row by row, but not the descriptions.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class SampleReportTableModel implements TypedClcTableModel, Replaceable{

    private String headerText;
    /**
     * Taken from the length of columnNames, while rowCount is taken from the length of data; both
     * are fixed at construction.
     */
    private int columnCount;
    private int rowCount;
    private String[] columnNames; 
    private String[] columnDescription; 
    private Class<?>[] columnClass;
    /**
     * Each row has columnCount cells, and each cell is either null or an instance of its column's
     * class.
     */
    private Object[][] data;
    /**
     * One flag per column; null means no column holds secondary data.
     */
    private boolean[] secondaryData;
    
    
    public SampleReportTableModel(Object[][] data, String headerText, Class<?>[] columnClass, String[] columnNames, String[] columnDescription){
        this(data, headerText, columnClass, columnNames, columnDescription, null);
    }
    
    public SampleReportTableModel(Object[][] data, String headerText, Class<?>[] columnClass, String[] columnNames, String[] columnDescription, boolean[] secondaryData){
        
        // All arrays are stored by reference, not copied.
        this.columnClass = columnClass;
        this.headerText = headerText;
        this.columnCount = columnNames.length;
        this.rowCount = data.length;
        this.columnNames = columnNames;
        this.columnDescription = columnDescription;
        this.data = data; 
        this.secondaryData = secondaryData;
        // Flags, when given, need one entry per column: three column names require exactly three
        // flags.
        if(secondaryData != null && secondaryData.length != columnCount){
             throw new IllegalArgumentException("Invalid data. SeconderyData don't have correct column count.");
        }
        // Each row must be columnCount long. Each non-null cell must be an instance of its
        // column's class: a Number column accepts an Integer cell because Number is assignable
        // from Integer, but it rejects a String. columnClass needs an entry for every column that
        // holds a non-null cell, or indexing it throws ArrayIndexOutOfBoundsException.
        for(int i=0; i<rowCount; i++){
            if(data[i].length != columnCount){
                throw new IllegalArgumentException("Invalid data. Row don't have correct column count.");
            }
            for(int column = 0, columns = columnCount; column<columns; column++){
                if(data[i][column] == null){
                    //null cells are not type-checked
                    continue;
                }
                if(!this.columnClass[column].isAssignableFrom(data[i][column].getClass())){
                    throw new IllegalArgumentException("Invalid data. DataClass do not match the model.");
                }
            }
            }
        }

    public SampleReportTableModel(Object[][] data, String headerText, Class<?>[] columnClass, String[] columnNames){
        // The column names double as the descriptions.
        this(data, headerText, columnClass, columnNames,columnNames);
    }
    
    
    public SampleReportTableModel(Object[][] data, String headerText, Class<?>[] columnClass, String[] columnNames, boolean[] secondaryData){
        this(data, headerText, columnClass, columnNames,columnNames, secondaryData);
    }

    
    @Override
    public Object getValueAt(int row, int column){
        // No bounds check is made here; an out-of-range row or column throws
        // ArrayIndexOutOfBoundsException.
        return data[row][column];
    }
    
    @Override
    public String getColumnName(int column){
        return columnNames[column];
    }
    
    @Override
    public int getRowCount(){
        return rowCount;
    }
    
    @Override
    public int getColumnCount(){
        return columnCount;
    }
    
    @Override
    public String getHeaderText() {
        return this.headerText;
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Row and column counts are not written, because the constructor derives them again from
        // the arrays when the value is read.
        SampleReportTableModelValue value = new SampleReportTableModelValue();
        value.columnNames = this.columnNames;
        value.columnDescription = this.columnDescription;
        value.headerText = this.headerText;
        value.data = this.data;
        value.columnClass = this.columnClass;
        value.secondaryData = this.secondaryData;
        return value;
    }

    boolean sameContentsAs(SampleReportTableModel old) {
        // Either both tables have flags or neither does; when both have them, they must match
        // element by element.
        if((old.secondaryData == null) != (secondaryData == null)){
            return false;
        }
        if(old.secondaryData != null && !Arrays.equals(old.secondaryData, secondaryData)){
            return false;
        }
        // Descriptions are not compared, and the header must be non-null for this comparison.
        return (sameDataAs(old.data) && this.headerText.equals(old.headerText) && Arrays.equals(old.columnNames, this.columnNames) && Arrays.equals(old.columnClass, this.columnClass));
    }
    
    private boolean sameDataAs(Object[][] oldData) {
        if (oldData.length != data.length) {
            return false;
        }
        boolean result = true;
        int rows = data.length;
        for (int i=0; i<rows; i++) {
            // Arrays.equals compares one row's cells with equals, and the first row that differs
            // ends the loop.
            if (!Arrays.equals(oldData[i], data[i])) {
                result = false;
                break;
            }
        }
        return result;
    }

    @Override
    public void restoreState(Object data) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    static final Replacer<?> REPLACER = new AbstractReplacer<SampleReportTableModelValue>(SampleReportTableModel.class, SampleReportTableModelValue.class) {

        @Override
        public Replaceable getReplacementFor(final SampleReportTableModelValue p) {
            // Reading reruns the constructor's checks, so a stored value with mismatched row
            // lengths, flag counts or cell types fails here.
            return new SampleReportTableModel(p.data, p.headerText, p.columnClass, p.columnNames, p.columnDescription, p.secondaryData);
        }
    };

    @Override
    public Class<?> getColumnClass(int col) {
        return columnClass[col];
    }

    @Override
    public String getColumnDescription(int col) {
        return columnDescription[col];
    }

    @Override
    public boolean containsSecondaryData(int col) {
        // Without flags, every column reports false; with flags, col must be within the flag
        // array.
        if(secondaryData == null){
            return false;
        }
        return secondaryData[col];
    }
    
        @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Uses instanceof here, whereas sameContentsAs takes its argument already typed.
        if (!(o instanceof SampleReportTableModel)) {
            return false;
        }
        SampleReportTableModel other = (SampleReportTableModel) o;
        if((other.secondaryData == null) != (secondaryData == null)){
            return false;
        }
        if(other.secondaryData != null && !Arrays.equals(other.secondaryData, secondaryData)){
            return false;
        }
        return (sameDataAs(other.data) && this.headerText.equals(other.headerText) && Arrays.equals(other.columnNames, this.columnNames) && Arrays.equals(other.columnClass, this.columnClass));
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Uses the same fields as equals: flags only when present, then names, column classes and
        // each row's hash in row order. Two tables that differ only in their descriptions are
        // therefore equal and hash alike.
        result = 31 * result + headerText.hashCode();
        if(secondaryData != null) {
            result = 31 * result + Arrays.hashCode(secondaryData);
        }
        result  = 31 * result + Arrays.hashCode(columnNames);
        result = 31 * result + Arrays.hashCode(columnClass);
        for (int i=0, rows = data.length; i<rows; i++) {
            result = 31 * result + Arrays.hashCode(data[i]);
        }
        return result;
    }
}
