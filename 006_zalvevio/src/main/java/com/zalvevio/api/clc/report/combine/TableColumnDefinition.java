package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;

import java.util.List;

/**
 * Describes one table column: its caption, identifier and value type.
 */
public interface TableColumnDefinition
{
    /**
     * Get a display caption for the column.
     * 
     * @return a display caption for the column.
     */
    String getCaption();
    
    /**
     * Falls back to the full caption when an implementation gives no narrower one.
     */
    default String getNarrowCaption()
    {
        return getCaption();
    }
    
    ReportTableColumnIdentifier getIdentifier();

    TableColumnValueType getType();
    
    /**
     * Create an instance of this interface with the given caption.
     * 
     * @param caption the caption of the column
     * @param identifier the identifier of the column
     * @param type its value type 
     * @return an instance of {@link TableColumnDefinition}.
     */
    static TableColumnDefinition of(String caption, ReportTableColumnIdentifier identifier, TableColumnValueType type)
    {
        return new DefaultTableColumnDefinition(caption, identifier, type);
    }

    /**
     * Create an instance of this interface which has a line-breaking mechanism for its caption.
     * 
     * @param multiLineCaptions a list of captions, where each caption represents a bit of line break "hints".
     * @param identifier the identifier of the column
     * @param type its value type 
     * @return an instance of {@link TableColumnDefinition}.
     */
    static TableColumnDefinition linebreakable(List<? extends String> multiLineCaptions, ReportTableColumnIdentifier identifier, TableColumnValueType type)
    {
        return new LineBreakableTableColumnDefinition(multiLineCaptions, identifier, type);
    }

    /**
     * Create an instance of this interface with an alternative (e.g. wider) caption. 
     * @param column the column to copy the identifier and type from
     * @param newCaption the caption to use
     * @return an instance of {@link TableColumnDefinition}.
     */
    static TableColumnDefinition withCaption(TableColumnDefinition column, String newCaption)
    {
        // Only identifier and type are carried over from the given column. Any other behaviour it
        // overrides, such as getNarrowCaption, is not kept.
        return new DefaultTableColumnDefinition(newCaption, column.getIdentifier(), column.getType());
    }
}
