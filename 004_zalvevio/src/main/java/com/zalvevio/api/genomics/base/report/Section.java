package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

/**
 * Interface for a section.
 */
public interface Section {
	
	/** The section caption */
	public abstract String getCaption();
	
	/** The section key */
	public abstract String getKey();
	
	/** The number of elements */
	public abstract int getNumberOfElements();
	
	/** The element identifiers for an element */
	public abstract ReportElementIdentifier getElementIdentifier(int elementIndex);
	
	/** The columns for an element */
	public abstract List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int elementIndex);
	
	/** The number of columns for an element */
	default public int getNumberOfColumns(int elementIndex) {
		// The count comes from getTableColumns, so an override of either method must keep both in
		// agreement for the same element.
		return getTableColumns(elementIndex).size();
	}
	
	/** The title for an element (empty by default) */
	default public String getElementTitle(int elementIndex) {
		return "";
	}
	
	/** Whether an element could be a plot */
	default public boolean couldBePlot(int elementIndex) {
		return false;
	}
	
	/** Y-axis title for plot elements */
	default public String getPlotYTitle(int elementIndex) {
		return "";
	}
	
	/** Whether plots should be combined into one */
	default public boolean combinePlots() {
		return false;
	}
	
	/** Whether the boxes should be colored in alternating shades when combining plots */
	default public boolean alternateBoxesInCombinedPlot() {
		return false;
	}
	
	/** Label of the plot x-axis under the intervals */
	default public String getPlotXLabel(int elementIndex) {
		return "";
	}
	
	/** The list of explanations (empty by default) */
	default public List<String> getExplanations() {
		// The default is an immutable empty list, so callers must not add to it.
		return List.of();
	}
	
	/** The list of explanations for an element */
	default public List<String> getExplanations(int elementIndex, boolean isCombinedSection) {
		return List.of();
	}
	
	/** Whether the element is per base */
	default public boolean isPerBase(int elementIndex) {
		return false;
	}
	
	// ****************************************** HELPER FUNCTIONS ******************************************
	
	/**
	 * @return whether the section combines plots and has more than one element
	 */
	public static boolean canCombinePlots(Section sec) {
		// A section with a single element never counts as combinable, even when combinePlots
		// returns true.
		return sec.combinePlots() && sec.getNumberOfElements() > 1;
	}
}
