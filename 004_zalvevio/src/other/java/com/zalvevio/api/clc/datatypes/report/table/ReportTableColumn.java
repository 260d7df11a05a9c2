/*
 * Describes a table column by an identifier and a caption. For serialization, writeReplace swaps
 * the column for a ReportTableColumnValue that holds the identifier in string form together with
 * the caption. REPLACER turns such an object back into a new column. restoreState is not
 * supported, so a column is restored only by building a new one through the replacer.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableColumnValue;

import java.io.ObjectStreamException;

public class ReportTableColumn implements ReportIdentifiable, Replaceable
{
    private static final long serialVersionUID = 1L;
    public static final Replacer<ReportTableColumnValue> REPLACER;
    private final ReportTableColumnIdentifier identifier;
    private final String caption;
    
    public ReportTableColumn(final ReportTableColumnIdentifier identifier, final String caption) {
        this.identifier = identifier;
        this.caption = caption;
    }
    
    @Override
    public ReportTableColumnIdentifier getIdentifier() {
        return this.identifier;
    }
    
    public String getCaption() {
        return this.caption;
    }
    
    @Override
    public void restoreState(final Object o) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ReportTableColumnValue writeReplace() throws ObjectStreamException {
        final ReportTableColumnValue reportTableColumnValue = new ReportTableColumnValue();
        // A null identifier stays null instead of being converted, and the replacer mirrors this
        // on the way back.
        reportTableColumnValue.identifier = ((this.identifier == null) ? null : this.identifier.getAsString());
        reportTableColumnValue.caption = this.caption;
        return reportTableColumnValue;
    }
    
    static {
        REPLACER = new ReportTableColumnValueReplacer();
    }
    
    private static class ReportTableColumnValueReplacer extends AbstractReplacer<ReportTableColumnValue>
    {
        public ReportTableColumnValueReplacer() {
            super(ReportTableColumn.class, ReportTableColumnValue.class);
        }
        
        @Override
        public ReportTableColumn getReplacementFor(final ReportTableColumnValue reportTableColumnValue) {
            final String identifier = reportTableColumnValue.identifier;
            // The string is wrapped in a new identifier object and a null string stays null, so a
            // column without an identifier round-trips unchanged.
            return new ReportTableColumn((identifier == null) ? null : new ReportTableColumnIdentifier(identifier), reportTableColumnValue.caption);
        }
    }
}
