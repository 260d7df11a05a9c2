/*
 * A section-builder predicate that accepts everything. Each of its five tests returns true for any
 * argument, null included, because none reads its parameters, so TRUE_INSTANCE filters out no
 * section, element or table column.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;

public class TrueSectionBuilderPredicate implements SectionBuilderPredicate
{
    /**
     * The class has no state, so this one shared instance can be reused wherever such a predicate
     * is needed.
     */
    public static final SectionBuilderPredicate TRUE_INSTANCE = new TrueSectionBuilderPredicate();
    
    @Override
    public boolean testSection(Section section)
    {
        return true;
    }

    @Override
    public boolean testSection(String sectionKey)
    {
        return true;
    }

    @Override
    public boolean testSectionElement(Section section, int elementIndex)
    {
        return true;
    }

    @Override
    public boolean testTableColumn(Section section, int elementIndex, TableColumnDefinition column)
    {
        return true;
    }

    @Override
    public boolean testTableColumn(String parentKey, ReportTableColumnIdentifier identifier)
    {
        return true;
    }
}
