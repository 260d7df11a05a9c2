/*
 * Turns a numeric report value into a summary evaluation. The evaluation records the value and,
 * when QC is enabled, whether it passes a threshold test. The two table methods look up a cell by
 * table, row and column, read it as a Long or a Double, and pass it to evaluateLong or
 * evaluateDecimal. These wrap the value for display and hand both to the private evaluate, which
 * parses the QC threshold from the input and applies the input's comparison operator. Missing
 * tables and unreadable cells end as unavailable, and a null value under QC ends as an unavailable
 * failure.
 */
package com.zalvevio.api.clc.report.summary.support;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryValue;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

public class NumericSummaryEvaluations {
	
	/**
	 * Returns unavailable when the table is absent or the cell read throws. A
	 * ReportQueryingException from tryForTable itself is not caught and reaches the caller.
	 */
	public static SampleReportSummaryEvaluation evaluateByLongInTable( SummaryElementCalculatorInput input, ReportElementIdentifier tableIdentifier, ReportTableRowIdentifier rowIdentifier, ReportTableColumnIdentifier columnIdentifier ) throws ReportQueryingException {
		ReportQuerying querying = input.getReportQuerying();
		ReportTableQuerying tableQuerying = querying.tryForTable( tableIdentifier );
		// tryForTable reports an absent table with the shared NULL_INSTANCE rather than null, so
		// an identity comparison is the check.
		if ( tableQuerying != ReportTableQuerying.NULL_INSTANCE ) {
			try {
				ReportTableRowIdentifier reportTableRowIdentifier = rowIdentifier;
				ReportTableColumnIdentifier reportTableColumnIdentifier = columnIdentifier;
				Long value = tableQuerying.forCell( reportTableRowIdentifier, reportTableColumnIdentifier ).getLong();
				return evaluateLong( input, value );
			}
			catch ( ReportQueryingException e ) {
				// not available - simply return below
			}
		}

		return SampleReportSummaryEvaluation.unavailable();
	}
	

	/**
	 * Follows the same flow as evaluateByLongInTable, but reads the cell with getDecimal instead
	 * of getLong.
	 */
	public static SampleReportSummaryEvaluation evaluateByDecimalInTable( SummaryElementCalculatorInput input, ReportElementIdentifier tableIdentifier, ReportTableRowIdentifier rowIdentifier, ReportTableColumnIdentifier columnIdentifier ) throws ReportQueryingException {
		ReportQuerying querying = input.getReportQuerying();
		ReportTableQuerying tableQuerying = querying.tryForTable( tableIdentifier );
		if ( tableQuerying  != ReportTableQuerying.NULL_INSTANCE ) {
			try {
				ReportTableRowIdentifier reportTableRowIdentifier = rowIdentifier;
				ReportTableColumnIdentifier reportTableColumnIdentifier = columnIdentifier;
				Double value = tableQuerying.forCell( reportTableRowIdentifier, reportTableColumnIdentifier ).getDecimal();
				return evaluateDecimal( input, value );
			}
			catch ( ReportQueryingException e ) {
				// not available - simply return below
			}
		}
		return SampleReportSummaryEvaluation.unavailable();
	}
	

	public static SampleReportSummaryEvaluation evaluateLong( SummaryElementCalculatorInput input, Long value ) {
		SampleReportSummaryValue forSummary = SampleReportSummaryValue.ofNullableLong( value );
		return evaluate( input, value, forSummary );
	}
	

	public static SampleReportSummaryEvaluation evaluateDecimal( SummaryElementCalculatorInput input, Double value ) {
		SampleReportSummaryValue forSummary = SampleReportSummaryValue.ofNullableDecimal( value );
		return evaluate( input, value, forSummary );
	}

	public static void assertLongOrDouble() { }

	/**
	 * The QC-disabled case is checked first, so a null value with QC off still yields noThreshold
	 * rather than a failure.
	 */
	private static SampleReportSummaryEvaluation evaluate( SummaryElementCalculatorInput input, Number value, SampleReportSummaryValue forSummary ) {
		boolean passed;
		if ( !input.isQcEnabled() ) {
			return SampleReportSummaryEvaluation.noThreshold( forSummary );
		}
		else if ( value == null ) {
			return SampleReportSummaryEvaluation.unavailableFail( forSummary );
		}
		else {
			SampleReportSummaryOperator operator = input.getOperator();
			
			double threshold;
			String qcValue = input.getQcValue();
			// The threshold is stored as text, and a non-numeric QC value makes parseDouble throw
			// NumberFormatException out of this method.
			threshold = Double.parseDouble( qcValue );
			
			// Long values are widened to double before the comparison; for example, Long 5 against
			// QC value "5.0" with EQUALS passes.
			passed = evaluate( value.doubleValue(), operator, threshold );

			if ( passed ) {
				return SampleReportSummaryEvaluation.passed( forSummary );
			}
			else {
				return SampleReportSummaryEvaluation.failed( forSummary );
			}
		}
	}

	/**
	 * The value is on the left and the threshold on the right, so GREATER_THAN with value 3.2 and
	 * threshold 3 returns true. EQUALS and NOT_EQUALS compare the doubles exactly.
	 */
	private static boolean evaluate( double value, SampleReportSummaryOperator operator, double threshold ) {
		switch ( operator ) {
			case EQUALS:
				return value == threshold;
			case GREATER_EQUALS:
				return value >= threshold;
			case GREATER_THAN:
				return value > threshold;
			case LESS_EQUALS:
				return value <= threshold;
			case LESS_THAN:
				return value < threshold;
			case NOT_EQUALS:
				return value != threshold;
			default:
				// Reached only for an operator constant not listed above.
				throw new IllegalArgumentException( "Unexpected operator " + operator );
		}
	}

}
