/*
 * Represents one table row as an identifier and its cells, which the contents checker compares
 * position by position. Serialization replaces a row with a ReportTableRowValue carrying the
 * identifier as a string and the same cell list. REPLACER rebuilds a row from that object,
 * wrapping a non-null string in a new identifier. restoreState is not supported.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableRowValue;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

public class ReportTableRow implements ReportIdentifiable, Replaceable
{
    private static final long serialVersionUID = 1L;
    public static final Replacer<ReportTableRowValue> REPLACER;
    private final ReportTableRowIdentifier identifier;
    private final List<ReportTableCell> cells;
    
    public ReportTableRow(final ReportTableRowIdentifier identifier, final List<ReportTableCell> cells) {
        this.identifier = identifier;
        // The list reference is stored as given, so later changes the caller makes to it show
        // through this row.
        this.cells = cells;
    }
    
    @Override
    public ReportTableRowIdentifier getIdentifier() {
        return this.identifier;
    }
    
    public List<ReportTableCell> getCells() {
        // Callers get a read-only view, but it still reflects any changes made to the backing
        // list.
        return Collections.unmodifiableList((List<? extends ReportTableCell>)this.cells);
    }
    
    @Override
    public void restoreState(final Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ReportTableRowValue writeReplace() throws ObjectStreamException {
        final ReportTableRowValue reportTableRowValue = new ReportTableRowValue();
        reportTableRowValue.identifier = ((this.identifier == null) ? null : this.identifier.getAsString());
        // The row's own list reference is handed to the value object rather than a copy.
        reportTableRowValue.cells = this.cells;
        return reportTableRowValue;
    }
    
    static {
        REPLACER = new ReportTableRowValueReplacer();
    }
    
    private static class ReportTableRowValueReplacer extends AbstractReplacer<ReportTableRowValue>
    {
        public ReportTableRowValueReplacer() {
            super(ReportTableRow.class, ReportTableRowValue.class);
        }
        
        @Override
        public ReportTableRow getReplacementFor(final ReportTableRowValue reportTableRowValue) {
            final String identifier = reportTableRowValue.identifier;
            return new ReportTableRow((identifier == null) ? null : new ReportTableRowIdentifier(identifier), reportTableRowValue.cells);
        }
    }
}
