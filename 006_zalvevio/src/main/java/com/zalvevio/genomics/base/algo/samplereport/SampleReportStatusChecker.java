package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.report.EmptyReportElementVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.awt.Color;
import java.util.List;
import java.util.Stack;

/**
 * A status checker for sample reports
 */
class SampleReportStatusChecker {

	/**
	 * Check results
	 */
	public enum CheckResult {
		/**
		 * Do not know how to evaluate
		 */
		UNRECOGNIZED_REPORT, 
		/**
		 * Nothing to evaluate
		 */
		NONE, 
		/**
		 * No red nor yellow
		 */
		GREEN,
		/**
		 * No red but some yellow
		 */
		YELLOW,
		/**
		 * Some red
		 */
		RED
	}

	/**
	 * Evaluate the sample report
	 * <br/>Requires the the sample report has an outcomes section. One of the following is supported:
	 * <ol><li>A summary table with identifier {@link SampleReportIdentifiers#SUMMARY_TABLE} holding
	 * a column {@link CombinedReportIdentifiers#SUMMARY_VALUE}. </li>
	 * <li> A section with report element key <code>qiagen.gxwb.qc.summary.section</code> holding the provided tables with QC summaries. </li>
	 * <li> A section with report element key <code>qiagen.gxwb.qc.summary.section.table</code> holding the provided tables with QC summaries. </li>
	 * </ol>
	 * If some red exists, red is reported. If no red but some yellow exists, then yellow is reported. If no yellow and some green exists, then
	 * green is reported. Otherwise, if no red, yellow nor green exists for example when all happen to be grey, then 
	 * {@link CheckResult#NONE} is reported.
	 * If no section with the correct keys can be found, then a status is posted
	 * and {@link CheckResult#NONE} is reported. 
	 * <br/>The status is reported through the provided MessageHandler
	 * @param report the report
	 * @param messageHandler a message handler where status and messages are posted
	 * @return the overall status / result
	 * @throws SampleReportStatusCheckerException if a problem occurs during processing
	 */
	public static CheckResult evaluate(final Report report, final MessageHandler messageHandler) 
			throws SampleReportStatusCheckerException {
		final ReportIdentifier reportIdentifier = report.getIdentifier();
		
		// Other report kinds are rejected before anything is posted to the message handler.
		if (!CombinedReportTools.isCombinedOrSampleReport(reportIdentifier)) {
			return CheckResult.UNRECOGNIZED_REPORT;
		}

		// find summary criteria and assess status
		final ReportQuerying reportQuerying = ReportQuerying.forReport(report);
		// One collector per colour. Each matching cell adds its criterion name, so each size
		// counts cells found, not distinct names.
		final ListTarget<String> redCriteriaNames = new ListTarget<String>();
		final ListTarget<String> yellowCriteriaNames = new ListTarget<String>();
		final ListTarget<String> greenCriteriaNames = new ListTarget<String>();

		final ReportTableQuerying tableQuerying = reportQuerying.tryForTable(SampleReportIdentifiers.SUMMARY_TABLE);
		// tryForTable signals a missing table with this sentinel rather than null, hence the
		// identity comparison.
		if (ReportTableQuerying.NULL_INSTANCE != tableQuerying) {
			traverseQcSummaryTable(tableQuerying, redCriteriaNames, yellowCriteriaNames, greenCriteriaNames);
		}
		else {
			final ReportElementIdentifier combinedSectionIdentifier = new ReportElementIdentifier("qiagen.gxwb.qc.summary.section");
			ReportElement combinedSection = reportQuerying.tryForElement(combinedSectionIdentifier);
			// The newer section key is tried first, then the older one.
			if (combinedSection == null) {
				// Fall back to the older section key
				final ReportElementIdentifier combinedSectionIdentifierOld = new ReportElementIdentifier("qiagen.gxwb.qc.summary.section.table");
				combinedSection = reportQuerying.tryForElement(combinedSectionIdentifierOld);
			}

			if (combinedSection == null) {
				messageHandler.postStatus("No summaries found in sample report, taking as passed");
				return CheckResult.NONE;
			}
			else {
				traverseQcSummarySection(combinedSection, redCriteriaNames, yellowCriteriaNames, greenCriteriaNames);
			}
		}
		
		
		// All three colour summaries are posted whatever the final result, so a red outcome still
		// reports its yellow and green criteria.
		final boolean anyRed = !redCriteriaNames.isEmpty();
		if (anyRed) {
			messageHandler.postStatus("Violating " + redCriteriaNames.size() + " criteria with red: " + StringTools.enumerateExamples(redCriteriaNames.getList()));
		}
		
		final boolean anyYellow = !yellowCriteriaNames.isEmpty();
		if (anyYellow) {
			messageHandler.postStatus("Violating " + yellowCriteriaNames.size() + " criteria with yellow: " + StringTools.enumerateExamples(yellowCriteriaNames.getList()));
		}
		
		final boolean anyGreen = !greenCriteriaNames.isEmpty();
		if (anyGreen) {
			messageHandler.postStatus("Fulfilling  " + greenCriteriaNames.size() + " criteria: " + StringTools.enumerateExamples(greenCriteriaNames.getList()));
		}
		
		// Severity order is red over yellow over green. If no cell carried one of the three
		// colours, the result is NONE.
		if (anyRed) {
			return CheckResult.RED;
		}
		else if (anyYellow) {
			return CheckResult.YELLOW;
		}
		else if (anyGreen) {
			return CheckResult.GREEN;
		}
		else {
			return CheckResult.NONE;
		}
	}
	
	/**
	 * The value column is required; the name column is optional. Each row must have a cell at
	 * every index used.
	 */
	private static void traverseQcSummaryTable(final ReportTableQuerying tableQuerying,
			final Target<String> redCriteriaNames,
			final Target<String> yellowCriteriaNames,
			final Target<String> greenCriteriaNames) throws SampleReportStatusCheckerException {
		// Get column indices
		final List<ReportTableColumnIdentifier> columnIdentifiers = tableQuerying.getColumnIdentifiers();
		final int valueColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_VALUE);
		if (valueColumnIndex < 0) {
			// Without the value column no row can be coloured, so this fails instead of reporting
			// NONE.
			throw new SampleReportStatusCheckerException("The summary table in the report did not have expected column " + CombinedReportIdentifiers.SUMMARY_VALUE);
		}
		final int nameColumnIndex = columnIdentifiers.indexOf(CombinedReportIdentifiers.SUMMARY_NAME);
			
		// Traverse rows
		final List<ReportTableRow> rows = tableQuerying.getRows();
		for (ReportTableRow row : rows) {
			// Get summary name
			final List<ReportTableCell> cells = row.getCells();
			final String criteriaName;
			// With no name column every criterion shares this placeholder, so only the counts stay
			// meaningful.
			if (nameColumnIndex < 0) {
				criteriaName = "-unavailable-";
			}
			else {
				final ReportTableCell nameCell = cells.get(nameColumnIndex);
				// The name cell must hold a string value, or the cast throws ClassCastException.
				criteriaName = ((ReportTableStringCellValue)nameCell.getValue()).getValue();
			}
				
			// Get summary value cell
			final ReportTableCell valueCell = cells.get(valueColumnIndex);
			traverseQcTableCell(criteriaName, valueCell, redCriteriaNames, yellowCriteriaNames, greenCriteriaNames);
		}
	}

	/**
	 * Classification uses exact colour equality on the cell background. Any other colour, or a
	 * null background, is counted nowhere.
	 */
	private static void traverseQcTableCell(final String criteriaName, final ReportTableCell valueCell, 
			final Target<String> redCriteriaNames,
			final Target<String> yellowCriteriaNames,
			final Target<String> greenCriteriaNames) {
		final Color color = valueCell.getBackgroundColor();
		if (SampleReportSummarySeverity.RED.getColor().equals(color)) {
			redCriteriaNames.put(criteriaName);
		}
		else if (SampleReportSummarySeverity.YELLOW.getColor().equals(color)) {
			yellowCriteriaNames.put(criteriaName);
		}
		else if (SampleReportSummarySectionBuilder.OK_COLOR.equals(color)) {
			greenCriteriaNames.put(criteriaName);
		}
	}
	
	private static void traverseQcSummarySection(final ReportElement tableSection,
			final Target<String> redCriteriaNames,
			final Target<String> yellowCriteriaNames,
			final Target<String> greenCriteriaNames) {
		final GatherQcSummariesReportElementVisitor visitor = 
				new GatherQcSummariesReportElementVisitor(redCriteriaNames, yellowCriteriaNames, greenCriteriaNames);
		tableSection.accept(visitor);
	}
	
	
	/**
	 * Only composites and structured tables are handled; the empty base visitor ignores every
	 * other element.
	 */
	private static class GatherQcSummariesReportElementVisitor extends EmptyReportElementVisitor {

		private final Target<String> redCriteriaNames;
		private final Target<String> yellowCriteriaNames;
		private final Target<String> greenCriteriaNames;
		
		/**
		 * Captions of the composites enclosing the current element, innermost on top.
		 */
		private final Stack<String> sectionCaptions = new Stack<String>();
		
		public GatherQcSummariesReportElementVisitor(final Target<String> redCriteriaNames,
				final Target<String> yellowCriteriaNames,
				final Target<String> greenCriteriaNames) {
			this.redCriteriaNames = redCriteriaNames;
			this.yellowCriteriaNames = yellowCriteriaNames;
			this.greenCriteriaNames = greenCriteriaNames;
		}
		
		public void visitComposite(final ReportCompositeElement element) {
			// Push and pop bracket the children so the stack always mirrors the current nesting
			// depth.
			sectionCaptions.push(element.getCaption());
			element.acceptInChildren(this);
			sectionCaptions.pop();
		}
		
		public void visitTableElement(final ReportStructuredTableElement tableElement) {
			final ReportTable table = tableElement.getTable();
			// Get relevant column indices
			int sampleColumnIndex = -1;
			int valueColumnIndex = -1;
			int thresholdColumnIndex = -1;
			final List<ReportTableColumn> columns = table.getColumns();
			for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
				final ReportTableColumn column = columns.get(columnIndex);
				final ReportTableColumnIdentifier columnIdentifier = column.getIdentifier();
				if (SampleIdentifier.SAMPLE.equals(columnIdentifier)) {
					sampleColumnIndex = columnIndex;
				}
				if (CombinedReportIdentifiers.SUMMARY_VALUE.equals(columnIdentifier)) {
					valueColumnIndex = columnIndex;
				}
				if (CombinedReportIdentifiers.SUMMARY_QC_THRESHOLD.equals(columnIdentifier)) {
					thresholdColumnIndex = columnIndex;
				}
			}
			
			// Tables lacking any of the three columns are skipped silently. The threshold column
			// is only required as a marker; its cells are never read.
			if (sampleColumnIndex < 0 || valueColumnIndex < 0 || thresholdColumnIndex < 0) {
				return;
			}
			
			// Traverse rows
			final String criterionName = sectionCaptions.peek();
			final List<ReportTableRow> rows = table.getRows();
			for (ReportTableRow row : rows) {
				// Get summary name by concatenating section caption and sample name
				final List<ReportTableCell> cells = row.getCells();
				final ReportTableCell sampleCell = cells.get(sampleColumnIndex);
				final String sample = ((ReportTableStringCellValue)sampleCell.getValue()).getValue();
				// For example, caption "Coverage" and sample "S1" give "Coverage (S1)", which
				// keeps equal criteria for different samples apart.
				final String criterionNameAndSample = criterionName + " (" + sample + ")";
				
				// Get summary value cell
				final ReportTableCell valueCell = cells.get(valueColumnIndex);
				traverseQcTableCell(criterionNameAndSample, valueCell, redCriteriaNames, yellowCriteriaNames, greenCriteriaNames);
					
				cells.get(sampleColumnIndex);
			}
		}
	}
}
