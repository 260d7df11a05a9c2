/*
 * Holds a report table as an ordered list of columns and a list of rows of cells, and builds one
 * from nested value lists through of. getAlign gives each cell an alignment, using a per-column
 * fallback that it fills lazily. asTableModel adapts the table to a ClcTableModel for display. For
 * serialization, writeReplace emits a ReportTableValue holding the same lists, and REPLACER builds
 * a new table from one; restoreState is unsupported, so the replacer is the only read path. The
 * alignment cache is transient, so a rebuilt table starts with it empty.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableValue;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;

/** Immutable */
public class ReportTable implements Replaceable {
    
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Converts a deserialized ReportTableValue back into a table, pairing with writeReplace below.
     */
    public static final Replacer<ReportTableValue> REPLACER = new ReportTableValueReplacer();
    
    
    private final List<ReportTableColumn> columns;
    private final List<ReportTableRow> rows;
    
    /**
     * Maps a column index to the alignment getAlign uses for cells without their own; it is
     * created on first use and not serialized.
     */
    private transient IntObjectHashMap<ReportTableValueAlign> fallbackAlignmentForColumn;
    
    
    /**
     * Stores the given lists directly without copying them, so the table stays unchanged only if
     * callers do not modify the lists afterwards.
     */
    public ReportTable(List<ReportTableColumn> columns,
                       List<ReportTableRow> rows) {
        this.columns = columns;
        this.rows = rows;
    }
    
    
    /**
     * Builds a table from a row-major matrix of raw values. backgroundColors, rowIdentifiers and
     * columnIdentifiers may be null, but columnNames is always read, one name per column. For
     * example, a 2x3 values list yields three columns and two rows of three cells each. A null
     * value is rejected by ReportTableCell.of, which asks for NullType instead.
     */
    public static ReportTable of(List<List<Object>> values,
                                 List<List<Color>> backgroundColors,
                                 Map<Class<?>, String> classToFormatPattern,
                                 List<String> columnNames,
                                 List<ReportTableColumnIdentifier> columnIdentifiers,
                                 List<ReportTableRowIdentifier> rowIdentifiers,
                                 String nullRep,
                                 String nanRep) {
        // An empty values list returns an empty table before any check, so the other arguments are
        // then ignored.
        if (values.size() == 0) {
            return new ReportTable(new ArrayList<ReportTableColumn>(), new ArrayList<ReportTableRow>());
        }
        // Every row must have the width of row 0, because the column count below is taken from row
        // 0.
        if (!listsIsMatrix(values)) {throw new IllegalStateException("Table has to be a matrix");}
        if (backgroundColors != null) {
            // Colors must match the values in row count and in each row's length; for example, 2x3
            // values need 2x3 colors.
            if (!listsOfSameSize(values, backgroundColors)) {throw new IllegalStateException("Table and colours dimensions do not match");}
        }
        if (rowIdentifiers != null) {
            if (values.size() != rowIdentifiers.size()) {
                throw new IllegalStateException("Number of rows in table (" + values.size() + ") does not match with number of row identifiers (" + rowIdentifiers.size() + ")");
            }
        }
        if (columnIdentifiers != null) {
            if (values.get(0).size() != columnIdentifiers.size()) {
                throw new IllegalStateException("Number of columns in table ( " + values.get(0).size() + ") does not match with number of column identifiers (" + columnIdentifiers.size() + ")");
            }
        }
        // Creates one column per entry of row 0; columnNames.get(j) throws if there are fewer
        // names than columns.
        List<ReportTableColumn> columns = IntStream.range(0, values.get(0).size()).mapToObj(j ->
                        new ReportTableColumn(columnIdentifiers != null ? columnIdentifiers.get(j) : null, columnNames.get(j))).collect(Collectors.toList());
        List<ReportTableRow> rows = IntStream.range(0, values.size()).mapToObj(i -> new ReportTableRow(rowIdentifiers != null ? rowIdentifiers.get(i) : null,
                IntStream.range(0, values.get(i).size()).mapToObj(j -> {
                    return backgroundColors != null ? ReportTableCell.of(values.get(i).get(j), backgroundColors.get(i).get(j), classToFormatPattern, nullRep, nanRep)
                            : ReportTableCell.of(values.get(i).get(j), null, classToFormatPattern, nullRep, nanRep);
                }).collect(Collectors.toList()))).collect(Collectors.toList());
        return new ReportTable(columns, rows);
    }
    
    
    /**
     * An empty list counts as a matrix; otherwise every row must have the size of row 0.
     */
    private static <T> boolean listsIsMatrix(List<List<T>> table) {
        if (table.size() == 0) {return true;}
        final int row0Size = table.get(0).size();
        for (int i = 1; i < table.size(); i++) {
            if (table.get(i).size() != row0Size) {return false;}
        }
        return true;
    }
    
    /**
     * Compares the outer size and then each row's size; the contents are not looked at.
     */
    private static <T1, T2> boolean listsOfSameSize(List<List<T1>> m1, List<List<T2>> m2) {
        if (m1.size() != m2.size()) {return false;}
        
        for (int i = 0; i < m1.size(); i++) {
            if (m1.get(i).size() != m2.get(i).size()) {return false;}
        }
        
        return true;
    }
    
    
    public List<ReportTableColumn> getColumns() {
        return columns;
    }
    
    public int getColumnCount() {
        return columns.size();
    }
    
    public List<ReportTableRow> getRows() {
        return rows;
    }
    
    public int getRowCount() {
        return rows.size();
    }
    
    /**
     * Indices are not checked here, so an out-of-range index throws from List.get.
     */
    public ReportTableCell getCell(int rowIdx, int colIdx) {
        ReportTableRow row = rows.get(rowIdx);
        List<ReportTableCell> cells = row.getCells();
        ReportTableCell cell = cells.get(colIdx);
        return cell;
    }
    
    
    /**
     * Returns the cell's own alignment if it has one, otherwise a per-column fallback. The
     * fallback is the shared default alignment of up to the first 100 rows when they all agree,
     * else LEFT for column 0 and RIGHT for any other column. For example, a column of numbers gets
     * RIGHT, and a column mixing text and numbers gets LEFT at index 0 and RIGHT elsewhere.
     */
    public ReportTableValueAlign getAlign(int rowIdx, int colIdx) {
        ReportTableCell cell = getCell(rowIdx, colIdx);
        ReportTableValueAlign align = cell.getAlign();
        if (align != null) {return align;}
        
        // check cached fallback
        if(fallbackAlignmentForColumn==null) {fallbackAlignmentForColumn = new IntObjectHashMap<>();}
        ReportTableValueAlign cachedFallbackAlign = fallbackAlignmentForColumn.get(colIdx);
        if(cachedFallbackAlign!=null) {return cachedFallbackAlign;}
        
        // compute fallback from the first rows and cache it if they all agree
        {Set<ReportTableValueAlign> distinctAligns = new HashSet<>();
        final int rowCount = getRowCount();
        // Samples at most 100 rows to bound the cost on large tables; getAlignOrDefault also
        // counts the explicit alignments of the sampled cells.
        for(int row=0; row<Math.min(100, rowCount); row++) {
            ReportTableCell curCell = getCell(row, colIdx);
            distinctAligns.add(curCell.getAlignOrDefault());
            }
        // Only a single agreed alignment is cached as the fallback; the set cannot be empty here,
        // because getCell would already have thrown on an empty table.
        if(distinctAligns.size()==1) {
            ReportTableValueAlign fallback = distinctAligns.iterator().next();
            fallbackAlignmentForColumn.put(colIdx, fallback);
            return fallback;
        }}
        // ...otherwise, first column is left aligned, the rest right aligned
        ReportTableValueAlign fallback = colIdx == 0 ? ReportTableValueAlign.LEFT :ReportTableValueAlign.RIGHT;
        // ! cache it
        fallbackAlignmentForColumn.put(colIdx, fallback);
        return fallback;
    }
    
    
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Reading goes through REPLACER instead, which must construct a new instance because the
        // fields are final.
        throw new UnsupportedOperationException();
        
    }
    
    @Override
    public ReportTableValue writeReplace() throws ObjectStreamException {
        ReportTableValue value = new ReportTableValue();
        // The same list objects are handed over, not copied.
        value.columns = columns;
        value.rows = rows;
        return value;
    }
    
    
    private static class ReportTableValueReplacer extends AbstractReplacer<ReportTableValue> {
        
        public ReportTableValueReplacer() {
            super(ReportTable.class, ReportTableValue.class);
        }
        
        
        @Override
        public ReportTable getReplacementFor(ReportTableValue value) {
            // Rebuilds the table through the constructor, so the alignment cache starts empty.
            List<ReportTableColumn> columns = value.columns;
            List<ReportTableRow> rows = value.rows;
            return new ReportTable(columns, rows);
        }
    }
    
    
    /**
     * Returns a view that reads this table on every call rather than a snapshot.
     */
    public ClcTableModel asTableModel() {
        return new ReportTableAsTableModel();
    }
    
    
    private class ReportTableAsTableModel implements ClcTableModel {
        
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            
            ReportTableCell cell = ReportTable.this.getCell(rowIndex, columnIndex);
            // A null cell or null cell value reads as null instead of throwing.
            if (cell == null) {
                return null;
            }
            ReportTableCellValue cellValue = cell.getValue();
            if (cellValue == null) {
                return null;
            }
            Object value = cellValue.getValue();
            return value;
        }
        
        @Override
        public int getRowCount() {
            return ReportTable.this.getRowCount();
        }
        
        @Override
        public String getHeaderText() {
            return null;
        }
        
        @Override
        public String getColumnName(int columnIndex) {
            // Column names shown in the model are the captions; identifiers are not shown.
            return ReportTable.this.getColumns().get(columnIndex).getCaption();
        }
        
        @Override
        public int getColumnCount() {
            return ReportTable.this.getColumnCount();
        }
        
        
    }
    
    
}
