/*
 * Decides what a section builder includes, at the level of a section, an element or a table
 * column. The string overloads test by section key without needing a Section object.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;

public interface SectionBuilderPredicate {
	
	boolean testSection(Section section);
	
	boolean testSection(String sectionKey);
	
	boolean testSectionElement(Section section, int index);
	
	boolean testTableColumn(Section section, int index, TableColumnDefinition column);
	
	boolean testTableColumn(String sectionKey, ReportTableColumnIdentifier id);
	
}
