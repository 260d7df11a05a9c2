/*
 * Describes a report section as an indexed list of elements. Each element has an identifier and a
 * list of table columns. The per-element hooks default to no plot, empty labels, no explanations
 * and sample units, so implementers override only what differs.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

public interface Section {
	
	String getCaption();
	String getKey();
	
	int getNumberOfElements();
	ReportElementIdentifier getElementIdentifier(int index);
	
	List<? extends TableColumnDefinition> getTableColumns(int index);
	
	/**
	 * The index selects the element, and the column count is the size of that element's column
	 * list.
	 */
	default int getNumberOfColumns(final int index) {
		return getTableColumns(index).size();
	}
	
	default String getElementTitle(int index) {
		SectionBuilderAsserts.assertElementTitleWhenMultiple();
		return "";
	}
	
	default boolean couldBePlot(int index) {
		return false;
	}
	
	default String getPlotYTitle(int index) {
		return "";
	}
	
	default boolean combinePlots() {
		return false;
	}
	
	default boolean alternateBoxesInCombinedPlot() {
		return false;
	}
	
	default String getPlotXLabel(int index) {
		return "";
	}
	
	default List<String> getExplanations() {
		return List.of();
	}
	
	default List<String> getExplanations(int index, boolean forPlot) {
		return List.of();
	}
	
	default boolean isPerBase(int index) {
		return false;
	}
	
	default SectionDataUnits getUnits(int index) {
		return PredefinedSectionDataUnits.SAMPLE;
	}
	
	/**
	 * Needs both the combinePlots opt-in and at least two elements; with one element this returns
	 * false.
	 */
	static boolean canCombinePlots(Section section) {
		return section.combinePlots() && section.getNumberOfElements() > 1;
	}
	
}
