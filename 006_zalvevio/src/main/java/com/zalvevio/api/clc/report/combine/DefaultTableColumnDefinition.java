/*
 * Column definition that stores the caption, identifier and value type exactly as given and
 * returns them unchanged; the constructor checks no argument for null.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;

public class DefaultTableColumnDefinition
    implements
        TableColumnDefinition
{
    private final String caption;

    private final ReportTableColumnIdentifier identifier;

    private final TableColumnValueType type;

    public DefaultTableColumnDefinition(
        String caption,
        ReportTableColumnIdentifier identifier,
        TableColumnValueType type )
    {
        this.caption = caption;
        this.identifier = identifier;
        this.type = type;
    }

    @Override
    public String getCaption()
    {
        return caption;
    }

    @Override
    public ReportTableColumnIdentifier getIdentifier()
    {
        return identifier;
    }

    @Override
    public TableColumnValueType getType()
    {
        return type;
    }

    /**
     * String concatenation prints null for any null field instead of throwing, so this stays
     * usable for logging half-built definitions.
     */
    @Override
    public String toString()
    {
        return caption + " (" + identifier + ") of " + type;
    }

}
