package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.util.toposort.SuccessorFunction;
import com.zalvevio.api.clc.util.toposort.TopologicalSorter;
import com.zalvevio.api.clc.util.toposort.TopologicalSorterCycleException;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A utility class used to combine two or more instances of {@link ReportTable}.
 * 
 * <h2>Using the builder</h2>
 * <p>
 * A simple use case consists of concatenating two report tables into a single table.
 * 
 * In general, you need to end up with the following code:
 * <pre>
 * TableCombiner
 *  .concat()
 *  .inputTableIdentifier(ReportElementIdentifier id)
 *  .inputReport(ReportQuerying r)
 *  .combine(ReportElementContainerBuilder parentBuilder)
 * </pre>
 * For example, if your source report is "my-first-report", containing two tables called "table-one" and "table-two":
 * <pre>
 * ReportElementContainerBuilder parentBuilder = /* ... *&#47;
 * ReportQuerying r = ReportQuerying.of(myFirstReport);
 * TableCombiner.concat()
 *   .inputTableIdentifier(ReportTableElementIdentifier.of("table-one"))
 *   .inputReport(r)
 *   .inputTableIdentifier(ReportTableElementIdentifier.of("table-two"))
 *   .inputReport(r)
 *   .combine(parentBuilder);
 * </pre>
 * <h3>Combining tables from distinct reports</h3> 
 * Because each call to {@code inputReport} does a query on the given {@link ReportQuerying} instance, concatenating tables from
 * distinct reports is done in the same way:
 * <pre>
 * ReportQuerying r1 = ReportQuerying.of(myFirstReport);
 * ReportQuerying r2 = ReportQuerying.of(anotherReport);
 * TableCombiner.concat()
 *   .inputTableIdentifier(ReportTableElementIdentifier.of("table-one"))
 *   .inputReport(r1) // <-- here the id comes from r1
 *   .inputTableIdentifier(ReportTableElementIdentifier.of("table-two"))
 *   .inputReport(r2) // <-- here the id comes from r2
 *   .combine(parentBuilder);
 * </pre>
 * <h3>Aggregating tables</h3>
 * The class can also be used to aggregate rows, e.g. by adding together the values of cells according
 * to a given key. The default key is the first column of the first table - this is the case if no call to
 * {@code keyColumnIdentifier} is done.
 * 
 * For example, say you have an input table with columns A and B, and you want to get the sum of values in column B:
 * <pre>
 * TableCombiner.aggregate()
 *   .inputTableIdentifier(ReportTableElementIdentifier.of("table-one"))
 *   .inputReport(r)
 *   .keyColumnIdentifier(SimpleReportTableColumnIdentifier.of("column-a"))
 *   .combine(parentBuilder);
 * </pre>
 */
public abstract class TableCombiner
{

    /**
     * Stays set after inputReport, so the same table can be taken from several reports by calling
     * inputReport repeatedly.
     */
    private ReportElementIdentifier inputTableIdentifier;
    /**
     * Optional. When null, the output table is built without an identifier.
     */
    private ReportElementIdentifier outputTableIdentifier;
    /**
     * Filled by inputReport in call order. This order decides column order and, for concatenation,
     * row order.
     */
    protected final Collection<ReportTableQuerying> tableQueryings = new ArrayList<>();
    
    /**
     * Set the identifier of the input table to use. It will be queried when {@code inputReport} is called.
     * @see #inputReport(ReportQuerying)
     * 
     * @param tableIdentifier an identifier of a {@link ReportTableElement}.
     * @return this
     */
    public TableCombiner inputTableIdentifier(ReportElementIdentifier tableIdentifier)
    {
        this.inputTableIdentifier = tableIdentifier;
        return this;
    }
    
    /**
     * Set identifier to use for the output table.
     * @param tableIdentifier an identifier for table elements.
     * @return this
     */
    public TableCombiner outputTableIdentifier(ReportElementIdentifier tableIdentifier)
    {
        this.outputTableIdentifier = tableIdentifier;
        return this;
    }

    /**
     * Convenience combination of calling {@link #outputTableIdentifier(ReportElementIdentifier)}
     * and {@link #inputTableIdentifier(ReportElementIdentifier)}.
     * @param tableIdentifier an identifier for table elements.
     * @return this
     */
    public TableCombiner tableIdentifier(ReportElementIdentifier tableIdentifier)
    {
        inputTableIdentifier(tableIdentifier);
        outputTableIdentifier(tableIdentifier);
        return this;
    }
    
    /**
     * Finish setting up the table and use it in {@code combine}.
     * 
     * The method queries the report for the given identifier, set up by calling the {@link #inputTableIdentifier(ReportElementIdentifier)} method.
     * If the report has no table with that identifier, nothing is added.
     * @param reportQuerying a querying against a {@link Report}.
     * @return this
     * @throws IllegalStateException if no input table identifier has been set.
     */
    public TableCombiner inputReport(ReportQuerying reportQuerying)
    {
        // Checked on every call, but only a call before any identifier was set can fail, since the
        // identifier is never reset.
        if (inputTableIdentifier == null)
            throw new IllegalStateException("A tableIdentifier must have been set");
        
        ReportTableQuerying forTable = reportQuerying.forTableOrNull(inputTableIdentifier);
        // A report without the table is skipped silently. combine fails later only if no report
        // had it.
        if (forTable != null)
        {
            tableQueryings.add(forTable);
        }
        return this;
    }
    
    /**
     * Lets callers check before combine, which throws when no table was found.
     */
    public boolean hasContents()
    {
        return tableQueryings.size() > 0;
    }
    
    /**
     * Add the combination of the added table(s) to the given parent container.
     * 
     * @param parentBuilder a {@link ReportElementContainerBuilder} or one of its sub-classes such as {@link SectionBuilder}
     * @throws IllegalStateException if no tables have been added
     * @throws IllegalArgumentException if the tables' columns cannot be combined
     */
    public void combine(ReportElementContainerBuilder parentBuilder) throws IllegalStateException, IllegalArgumentException
    {
        // Checked before beginTable, so a failing call leaves the parent builder untouched.
        if (tableQueryings.isEmpty())
        {
            throw new IllegalStateException("No tables to combine");
        }
        ReportTableElementBuilder tableBuilder = parentBuilder.beginTable();
        if (outputTableIdentifier != null)
        {
            tableBuilder.identifier(outputTableIdentifier);
        }

        // Runs between beginTable and finishTable; subclasses add only columns and rows.
        doCombine(tableBuilder);
        
        tableBuilder.finishTable();
    }

    /**
     * Do the combination of the internal tables!
     * @param tableBuilder the {@link ReportTableElementBuilder} to add rows to.
     */
    protected abstract void doCombine(ReportTableElementBuilder tableBuilder);
    
    public static ConcatTableCombiner concat()
    {
        return new ConcatTableCombiner();
    }
    
    public static AggregateTableCombiner aggregate()
    {
        return new AggregateTableCombiner();
    }
    
    /**
     * Get the union of columns from the {@link #tableQueryings}.
     * 
     * Columns from earlier tables appear earlier in the list.
     * 
     * @return a list of {@link ReportTableColumn} instances.
     */
    protected List<ReportTableColumn> getUnionOfColumns()
    {
        // LinkedHashMap keeps the position where an identifier was first seen, but a later table's
        // column replaces the stored one. Example: tables with columns [A, B] and [B, C] give A,
        // B, C, with B's caption taken from the second table.
        Map<ReportTableColumnIdentifier, ReportTableColumn> idToColumn = new LinkedHashMap<>();
        for (ReportTableQuerying tableQuerying : tableQueryings)
        {
            ReportTable table = tableQuerying.getTable();
            List<ReportTableColumn> columns = table.getColumns();
            for (ReportTableColumn column : columns)
            {
                ReportTableColumnIdentifier identifier = column.getIdentifier();
                // A column without an identifier cannot be matched across tables, so it is
                // rejected.
                if (identifier == null)
                    throw new IllegalArgumentException("Columns must have identifiers; " + column.getCaption() + " doesn't");
                idToColumn.put(identifier, column);
            }
        }
        List<ReportTableColumn> result = new ArrayList<>(idToColumn.values());
        return result;
    }
    
    /**
     * Only identifier and caption are copied into each output column.
     */
    protected void setupColumns(Collection<ReportTableColumn> columns, ReportTableElementBuilder tableBuilder)
    {
        for (ReportTableColumn column : columns)
        {
            tableBuilder.beginColumn()
                .identifier(column.getIdentifier())
                .caption(column.getCaption())
                .finishColumn();
        }
    }

    public static class ConcatTableCombiner extends TableCombiner
    {

        /**
         * Concatenate the following tables:
         * 
         * @todo How to handle columns that don't match with potentially different column identifiers?
         * @todo How to handle differences in column captions? Look at units.
         */
        @Override
        protected void doCombine(ReportTableElementBuilder tableBuilder)
        {
            List<ReportTableColumn> columns = getUnionOfColumns();
            setupColumns(columns, tableBuilder);
            
            // Rows go out table by table, in the order inputReport added the tables, with no
            // merging of equal row identifiers.
            for (ReportTableQuerying tableQuerying : tableQueryings)
            {
                List<ReportTableRow> rows = tableQuerying.getRows();
                for (ReportTableRow row : rows)
                {
                    ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();
                    ReportTableRowIdentifier rowIdentifier = row.getIdentifier();
                    // Rows without an identifier are still copied, just unnamed.
                    if (rowIdentifier != null)
                    {
                        rowBuilder.identifier(rowIdentifier);
                    }

                    List<ReportTableCell> cells = row.getCells();
                    // Cells are copied in the row's own order. They are not mapped to positions in
                    // the union of columns.
                    for (ReportTableCell cell : cells)
                    {
                        // TODO - avoid the arhg-craze of null types...
                        rowBuilder.copyOfCell(cell);
                    }
                    rowBuilder.finishRow();
                }
            }
        }
    }
    
    /**
     * Merges rows with equal identifiers across tables. The key column keeps a string caption, and
     * every other column becomes an integer sum.
     */
    public static class AggregateTableCombiner extends TableCombiner
    {
        /**
         * The identifier of the column to use as the group ID. 
         */
        private ReportTableColumnIdentifier keyColumnIdentifier = null;
        
        @Override
        protected void doCombine(ReportTableElementBuilder tableBuilder)
        {
            List<ReportTableColumn> columns = getUnionOfColumns();
            setupColumns(columns, tableBuilder);
            
            // Resolved before rows are read, because the key column is skipped when summing.
            ReportTableColumnIdentifier keyColumn = getKeyColumn(columns);
            
            /*
             * First find all row identifiers
             * 
             * For integer columns, add to a running total!
             */
            Map<ReportTableRowIdentifier, MapOfCounts<ReportTableColumnIdentifier>> rowToColumnToSum = new HashMap<>();
            Map<ReportTableRowIdentifier, String> rowToKey = new HashMap<>();
            OrderedRowIdentifiersBuilder orderedRowIdentifiersBuilder = new OrderedRowIdentifiersBuilder(); 
            
            for (ReportTableQuerying tableQuerying : tableQueryings)
            {
                List<ReportTableRowIdentifier> rowIdentifiers = tableQuerying.getRowIdentifiers();
                orderedRowIdentifiersBuilder.record(rowIdentifiers);
                
                for (ReportTableRowIdentifier rowIdentifier : rowIdentifiers)
                {
                    MapOfCounts<ReportTableColumnIdentifier> columnToSum = rowToColumnToSum.get(rowIdentifier);
                    // Runs the first time a row identifier is seen. Its key caption comes from
                    // this table, and later tables cannot change it.
                    if (columnToSum == null)
                    {
                        columnToSum = MapOfCounts.createEmpty();
                        rowToColumnToSum.put(rowIdentifier, columnToSum);
                        
                        String keyCaption = tableQuerying.forCell(rowIdentifier, keyColumn).getString(); 
                        rowToKey.put(rowIdentifier, keyCaption);
                    }
                    
                    // for this row, add the values for each column...
                    for (ReportTableColumn column : columns)
                    {
                        ReportTableColumnIdentifier columnIdentifier = column.getIdentifier();
                        if (keyColumn.equals(columnIdentifier))
                            continue;
                        
                        ReportTableCellQuerying cellQuerying = tableQuerying.tryForCell(rowIdentifier, columnIdentifier);
                        // A table lacking this column contributes nothing to the sum for it.
                        if (cellQuerying == ReportTableCellQuerying.NULL_INSTANCE)
                            continue;
                        Long value = cellQuerying.getLong();
                        // Cells whose getLong gives null add nothing.
                        if (value != null) 
                        {
                            // Example: a row with B = 2 in one table and B = 3 in another ends
                            // with B = 5.
                            columnToSum.add(columnIdentifier, value.intValue());
                        }

                    }
                }
            }
            
            // Each row identifier appears once in the output, even when several tables list it.
            List<ReportTableRowIdentifier> orderedRowIdentifiers = orderedRowIdentifiersBuilder.finish();
            for (ReportTableRowIdentifier rowIdentifier : orderedRowIdentifiers)
            {
                ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();
                rowBuilder.identifier(rowIdentifier);

                MapOfCounts<ReportTableColumnIdentifier> columnToSum = rowToColumnToSum.get(rowIdentifier);
                for (ReportTableColumn column : columns)
                {
                    ReportTableColumnIdentifier columnIdentifier = column.getIdentifier();
                    // The key column is written as a string cell, whatever its source type.
                    if (keyColumn.equals(columnIdentifier))
                    {
                        String caption = rowToKey.get(rowIdentifier);
                        rowBuilder.stringCell(caption);
                        continue;
                    }
                    
                    // Every non-key column is written as an integer cell, whatever its source
                    // type.
                    int count = columnToSum.get(columnIdentifier);
                    rowBuilder.integerCell(count);
                }
                rowBuilder.finishRow();
            }
        }
        
        /**
         * Builds one row order that agrees with the row order of every input table where possible.
         */
        static class OrderedRowIdentifiersBuilder
        {
            /**
             * A Set, so tables with identical row lists count once. Iteration order over the lists
             * is unspecified.
             */
            private final Set<List<ReportTableRowIdentifier>> allIncoming = new HashSet<>();
            
            public void record(List<ReportTableRowIdentifier> incoming)
            {
                allIncoming.add(incoming);
            }
            
            public List<ReportTableRowIdentifier> finish()
            {
                
                Map<ReportTableRowIdentifier, Set<ReportTableRowIdentifier>> keyToSuccessors = new LinkedHashMap<>();
                for (List<ReportTableRowIdentifier> incoming : allIncoming)
                {
                    for (int i = 0; i < incoming.size(); i++)
                    {
                        ReportTableRowIdentifier key = incoming.get(i);
                        Set<ReportTableRowIdentifier> successors = keyToSuccessors.get(key);
                        if (successors == null)
                        {
                            successors = new HashSet<>();
                            keyToSuccessors.put(key, successors);
                        }
                        
                        // Each identifier must precede every identifier after it in the same list.
                        // Example: [a, b, c] and [a, d, c] put a before b, c and d, b before c,
                        // and d before c, so c ends last.
                        successors.addAll(incoming.subList(i + 1, incoming.size()));
                    }
                }
                
                /*
                 * Topologically sort 
                 */
                Collection<ReportTableRowIdentifier> unordered = keyToSuccessors.keySet();
                TableRowSuccessorFunction successorFunction = new TableRowSuccessorFunction(keyToSuccessors);
                
                List<ReportTableRowIdentifier> ordered;
                // Conflicting orders such as [a, b] and [b, a] make the sort fail, and the map's
                // key order is used instead. That order follows HashSet iteration over the lists,
                // so it need not match the first table.
                try
                {
                    ordered = TopologicalSorter.sortBySuccessors(unordered, successorFunction);
                } catch(TopologicalSorterCycleException e)
                {
                    /*
                     * If there's a cycle, we have no particular order
                     * 
                     * @todo Ideally, we would try to find the cycle and if possible use the suggested ordering!
                     */
                    ordered = new ArrayList<>(unordered);
                }
                
                return ordered;
            }
            
            private static class TableRowSuccessorFunction implements SuccessorFunction<ReportTableRowIdentifier>
            {
                private final Map<ReportTableRowIdentifier, Set<ReportTableRowIdentifier>> keyToSuccessors;

                public TableRowSuccessorFunction(
                        Map<ReportTableRowIdentifier, Set<ReportTableRowIdentifier>> keyToSuccessors)
                {
                    this.keyToSuccessors = keyToSuccessors;
                }

                @Override
                public Collection<? extends ReportTableRowIdentifier> getSuccessors(ReportTableRowIdentifier o)
                {
                    // Identifiers with no recorded entry have no successors.
                    Set<ReportTableRowIdentifier> successors = keyToSuccessors.get(o);
                    if (successors != null)
                        return successors;
                    return Collections.emptySet();
                }
            }
        }
        
        private ReportTableColumnIdentifier getKeyColumn(List<ReportTableColumn> columns)
        {
            // An explicit key is returned as set. It is not checked against the union of columns.
            if (keyColumnIdentifier != null) return keyColumnIdentifier;
            
            // Without an explicit key column, the first column is used
            if (columns.isEmpty()) throw new IllegalArgumentException("No columns");
            // The first union column is the first column of the first table that inputReport
            // added.
            ReportTableColumn firstColumn = columns.get(0);
            return firstColumn.getIdentifier();
        }

        /**
         * Returns AggregateTableCombiner for chaining. outputTableIdentifier and tableIdentifier
         * are not overridden and return the base type, so this cannot be chained after them.
         */
        public AggregateTableCombiner keyColumnIdentifier(ReportTableColumnIdentifier keyColumnIdentifier)
        {
            this.keyColumnIdentifier = keyColumnIdentifier;
            return this;
        }

        /**
         * {@inheritDoc}
         * <p>Overridden to return more specific type.</p>
         */
        @Override
        public AggregateTableCombiner inputTableIdentifier(ReportElementIdentifier tableIdentifier)
        {
            // The cast always succeeds because the base method returns this.
            return (AggregateTableCombiner) super.inputTableIdentifier(tableIdentifier);
        }
        
        /**
         * {@inheritDoc}
         * <p>Overridden to return more specific type.</p>
         */
        @Override
        public AggregateTableCombiner inputReport(ReportQuerying reportQuerying)
        {
            return (AggregateTableCombiner) super.inputReport(reportQuerying);
        }
    }
    
    
}
