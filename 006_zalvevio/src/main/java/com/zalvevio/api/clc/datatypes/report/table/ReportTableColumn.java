/*
 * Describes one table column by an optional identifier and a caption. For serialization,
 * writeReplace stores the identifier's string form in a ReportTableColumnValue, and REPLACER
 * parses it back into a new column. restoreState is unsupported because the fields are final.
 */
package com.zalvevio.api.clc.datatypes.report.table;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.report.table.ReportTableColumnValue;

import java.io.ObjectStreamException;

/** Immutable */
public class ReportTableColumn implements ReportIdentifiable, Replaceable {
    
    
    private static final long serialVersionUID = 1L;
    
    
    public static final Replacer<ReportTableColumnValue> REPLACER = new ReportTableColumnValueReplacer();
    
    
    private final ReportTableColumnIdentifier identifier;
    private final String caption;
    
    
    /**
     * The identifier may be null; both values are stored as given.
     */
    public ReportTableColumn(ReportTableColumnIdentifier identifier, String caption) {
        this.identifier = identifier;
        this.caption = caption;
    }
    
    
    @Override
    public ReportTableColumnIdentifier getIdentifier() {
        return identifier;
    }
    
    public String getCaption() {
        return caption;
    }
    
    
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public ReportTableColumnValue writeReplace() throws ObjectStreamException {
        ReportTableColumnValue value = new ReportTableColumnValue();
        // A null identifier is kept as null, so the replacer can rebuild a column without one.
        value.identifier = identifier == null ? null : identifier.getAsString();
        value.caption = caption;
        return value;
    }
    
    
    @Override
    public String toString() {
        // Shows the caption followed by the identifier in parentheses, or just the caption when
        // there is no identifier.
        if (identifier != null) {return caption + " (" + identifier + ")";}
        return caption;
    }
    
    
    private static class ReportTableColumnValueReplacer extends AbstractReplacer<ReportTableColumnValue> {
        
        public ReportTableColumnValueReplacer() {
            super(ReportTableColumn.class, ReportTableColumnValue.class);
        }
        
        
        @Override
        public ReportTableColumn getReplacementFor(ReportTableColumnValue value) {
            String identifierString = value.identifier;
            // Mirrors writeReplace: a null string gives a column without an identifier.
            ReportTableColumnIdentifier identifier = identifierString == null ? null : new ReportTableColumnIdentifier(identifierString);
            return new ReportTableColumn(identifier, value.caption);
        }
        
    }
    
    
}
