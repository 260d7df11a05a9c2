/*
 * Supplies the placeholder help for export file name patterns in two forms, search guides and a
 * tooltip description, each in a standalone and a workflow variant. All methods are static and
 * build a new result from OutputNamePatterns on each call, with no shared mutable state.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.output.OutputNamePatterns;
import com.zalvevio.api.free.framework.searching.SearchGuide;

import java.util.ArrayList;
import java.util.List;

/**
 * Common code for algo parameters objects defining file output.
 */
public class OutputFileAlgoParameterCommons {

	private static final String NAME_TOOLTIP_KEY = "{name} or {1}";
	private static final String NAME_DETAILS = "default name for the input object";
	private static final String TIME_TOOLTIP_KEY = "{year}, {month}, {day}, {hour}, {minute} and {second}";
	private static final String TIME_DETAILS = "date and time of the export";

	/**
	 * Gets search guides for export file name patterns.
	 * @return the search guides
	 */
	public static List<SearchGuide> getExportFileNamePatternGuides() {
		// Each placeholder is passed as a pattern followed by its details; {name} and {1} become
		// separate guides with the same details, while the tooltip joins them into one entry.
		List<SearchGuide> guides = new ArrayList<>();
		guides.addAll(
				OutputNamePatterns.getSearchGuides(
						"{name}", NAME_DETAILS,
						"{1}", NAME_DETAILS,
						"{extension}", "default extension for the chosen format",
						"{counter}", "incremented number, useful when exporting multiple files"));
		// Appends the common output guides, passing 'of the export' as their text argument.
		guides.addAll(OutputNamePatterns.getCommonOutputSearchGuides("of the export"));
		return guides;
	}

	/**
	 * Gets description for export file name pattern.
	 * @return the description
	 */
	public static String getExportFileNamePatternDescription() {
		// The tooltip takes a title followed by pattern and description pairs; host, user and the
		// time fields are written out here explicitly.
		String fileNamePatternDescription = OutputNamePatterns.getTooltip("export file",
				"{name} or {1}", "default name for the input object",
				"{extension}", "default extension for the chosen format",
				"{counter}", "incremented number, useful when exporting multiple files",
				"{host}", "name of the machine the job is run on",
				"{user}", "name of the user who launched the job",
				"{year}, {month}, {day}, {hour}, {minute} and {second}", "date and time of the export");

		return fileNamePatternDescription;
	}


	/**
	 * Gets search guides for export file name patterns in workflow.
	 * @return the search guides
	 */
	public static List<SearchGuide> getExportFileNamePatternGuidesInWorkflow() {
		List<SearchGuide> guidesWorkflow = new ArrayList<>();
		// Adds the workflow-only placeholders {input}/{2} and {input:1}/{2:1} for workflow inputs,
		// and {metadata}/{3} and {metadata:column}/{3:column} for result metadata, giving each
		// alias the same details as its named form.
		guidesWorkflow.addAll(
				OutputNamePatterns.getSearchGuides(
						"{name}", NAME_DETAILS,
						"{1}", NAME_DETAILS,
						"{input}", "name of the input to the workflow",
						"{2}", "name of the input to the workflow",
						"{input:1}", "name of the input to the workflow number 1",
						"{2:1}", "name of the input to the workflow number 1",
						"{metadata}", "value of the 'Batch identifier' result metadata column",
						"{3}", "value of the 'Batch identifier' result metadata column",
						"{metadata:column}", "value of a given column in the result metadata table",
						"{3:column}", "value of a given column in the result metadata table",
						"{extension}", "default extension for the chosen format",
						"{counter}", "incremented number, useful when exporting multiple files"));
		guidesWorkflow.addAll(OutputNamePatterns.getCommonOutputSearchGuides("of the export"));
		return guidesWorkflow;
	}

	/**
	 * Gets description for export file name pattern in workflow.
	 * @return the description
	 */
	public static String getExportFileNamePatternDescriptionInWorkflow() {
		// Each key text pairs a named placeholder with its numeric alias, so one tooltip line
		// covers both.
		String inputTooltipKey = "{input} or {2}";
		String selectedInputTooltipKey = "{input:1} or {2:1}";
		String metadataTooltipKey = "{metadata} or {3}";
		String selectedMetadataTooltipKey = "{metadata:column} or {3:column}";

		String fileNamePatternDescriptionWorkflow = OutputNamePatterns.getTooltip("export file",
				"{name} or {1}", "default name for the input object",
				inputTooltipKey, "name of the input to the workflow",
				selectedInputTooltipKey, "name of the input to the workflow number 1",
				metadataTooltipKey, "value of the 'Batch identifier' result metadata column",
				selectedMetadataTooltipKey, "value of a given column in the result metadata table",
				"{extension}", "default extension for the chosen format",
				"{counter}", "incremented number, useful when exporting multiple files",
				"{host}", "name of the machine the job is run on",
				"{user}", "name of the user who launched the job",
				"{year}, {month}, {day}, {hour}, {minute} and {second}", "date and time of the export");
		return fileNamePatternDescriptionWorkflow;
	}

	/**
	 * Gets default file name pattern.
	 * @return the default file name pattern
	 */
	public static String getDefaultFileNamePattern() {
		// Going by the guides above, an input named sample exported with extension csv would give
		// sample.csv.
		return "{name}.{extension}";
	}

}
