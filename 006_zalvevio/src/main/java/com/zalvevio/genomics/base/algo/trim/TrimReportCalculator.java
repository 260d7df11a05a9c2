/*
 * Builds the trim report. The sections are, in order: the front page, a summary table, a
 * read-length histogram, the trim settings and a table of results per trim. When read-through
 * statistics have been supplied through either package-private setter, it also adds a notice and
 * that statistics' own elements. Both read-through fields stay null until their setter is called,
 * so the setters must run before createReportElements or createTrimSettings for the read-through
 * parts to appear. getTrimSummary and getDetailedTrimResults turn the read counts into structured
 * tables with "-" for missing or NaN cells.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.report.ReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.trim.AbstractTrimReportCalculator;
import com.zalvevio.api.genomics.base.algo.trim.TrimReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.trim.TrimStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TrimReportCalculator extends AbstractTrimReportCalculator implements ReportCalculator {

	/**
	 * Wins over readThroughStatistics when both are set.
	 */
	private BasicReadThroughTrimmerStatistics readThroughTrimmerStatistics;
	/**
	 * Used for report elements only when readThroughTrimmerStatistics is null.
	 */
	private ReadThroughTrimStatistics readThroughStatistics;

	TrimReportCalculator(ApplicationContext ctx) {
		super(ctx);
	}

	public Report createReport(SampleReport sampleReport, String helpId) throws InterruptedException {
		return new SimpleReport(TrimReportIdentifiers.REPORT, createReportElements(), helpId, null, sampleReport);
	}

	public Report buildSampleReport(SampleReport sampleReport, String userComment) throws InterruptedException {
		return createReport(sampleReport, userComment);
	}

	@Override
	protected Report createReport(List<ReportElement> elements) throws InterruptedException {
		return new SimpleReport(elements, null);
	}

	/** Create the sections of the report.
	 */
	@Override
	protected List<ReportElement> createReportElements() throws InterruptedException {

		List<ReportElement> elements = new ArrayList<ReportElement>();

		elements.addAll(createFrontPageElements());
		
		elements.add(createTrimSummary());
		
		elements.add(createReadLengthHistogram(TrimReportIdentifiers.READS_LENGTH));
		
		elements.add(createTrimSettings());
		
		// Kept in a variable so the notice can be appended. A null or non-composite element gets
		// no notice, because instanceof is false for null.
		ReportElement detailedTrimResults = createDetailedTrimResults();
		elements.add(detailedTrimResults);
		if(readThroughTrimmerStatistics!=null || readThroughStatistics!=null) {
			if(detailedTrimResults instanceof ReportCompositeElement) {
				ReportTextElement notice = new ReportTextElement("Notice: Automatic adapter read-through statistics are found in the next section.");
				((ReportCompositeElement)detailedTrimResults).addReportElement(notice);
			}
			
			// When both are set, only the trimmer statistics' elements are added.
			elements.addAll(readThroughTrimmerStatistics != null ? readThroughTrimmerStatistics.getElements() : readThroughStatistics.createReport());
		}
		return elements;
	}

    @Override
    public ReportElement createTrimSettings() {
        String sectionPrefix;
        // The bullet line goes before the inherited settings text only when one of the
        // read-through sources is set. Otherwise the prefix is empty.
        if(readThroughTrimmerStatistics != null || readThroughStatistics != null) {
            sectionPrefix = "\u2022 Automatic removal of read-through adapter sequences." + Platform.getLineSeparator();
        } else {
            sectionPrefix = "";
        }
        return super.createTrimSettings(sectionPrefix);
    }

	@Override
	protected ReportElement getTrimSummary(List<InputObject> input) {
		List<List<Object>> data = new ArrayList<List<Object>>();
		for (InputObject io : input) {

			long numberOfReads = io.getFdPre().getCummulativeCount();
			long numberOfReadsAfterTrim = io.getFdPost().getCummulativeCount();
			long numberOfBrokenPairs = io.getBrokenPairs();
			// Reads left after trimming minus broken pairs; for example, 1000 left with 30 broken
			// pairs gives 970.
			long numberOfIntactReads = numberOfReadsAfterTrim - numberOfBrokenPairs;

			Object percentage;
			// With no input reads the division would be by zero, so the cell gets NullType.DOUBLE
			// instead of a number.
			if (numberOfReads == 0) {
				percentage = NullType.DOUBLE;
			} else {
				// Share of input reads still present after trimming; for example, 800 of 1000
				// gives 80.0.
				percentage = 100d * numberOfReadsAfterTrim / (double) numberOfReads;
			}

			// Cell positions must match columnNames and columnIdentifiers entry by entry.
			List<Object> rowData = Arrays.asList(
					io.getName(),
					numberOfReads,
					io.getFdPre().getAverage(),
					numberOfIntactReads,
					numberOfBrokenPairs,
					numberOfReadsAfterTrim,
					percentage,
					io.getFdPost().getAverage());
			data.add(rowData);
		}

		List<String> columnNames = Arrays.asList(
				"Name",
				"Number of reads",
				"Avg.length",
				"Trimmed sequences",
				"Trimmed (broken pairs)",
				"Total number of reads after trim",
				"Percentage trimmed (%)",
				"Avg.length after trim");

		// The name column has no identifier, so its entry is null.
		List<ReportTableColumnIdentifier> columnIdentifiers = Arrays.asList(
				null,
				TrimReportIdentifiers.NUMBER_READS,
				TrimReportIdentifiers.LENGTH,
				TrimReportIdentifiers.NUMBER_OF_INTACT_READS,
				TrimReportIdentifiers.NUMBER_OF_BROKEN_PAIRS,
				TrimReportIdentifiers.NUMBER_READS_AFTER,
				TrimReportIdentifiers.PER_TRIMMED,
				TrimReportIdentifiers.LENGTH_AFTER
				);
		
		// Double cells use one to two decimals, so 80.0 stays "80.0" and 33.333 becomes "33.33".
		Map<Class<?>,String> formatPatterns = Collections.singletonMap(Double.class, "0.0#");
		
		return ReportStructuredTableElement.builder(TrimReportIdentifiers.SUMMARY, data)
				.withColumnNames(columnNames)
				.withColumnIdentifiers(columnIdentifiers)
				.withFormatPatterns(formatPatterns)
				.withNullRepresentation("-")
				.withNaNRepresentation("-").build();
	}

	@Override
	protected ReportElement getDetailedTrimResults(TrimStatistics stats) {
		List<String> shortDescs = stats.getShortDescription();
		ReportElement trimResults = null;
		// With no short descriptions no table is built and null is returned.
		if(shortDescs.size()>0) {
			List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<ReportTableRowIdentifier>();
			List<List<Object>> data = new ArrayList<List<Object>>();
			for(String desc : shortDescs){
				// Index 0 holds discarded reads, 1 reads without a match and 2 matched reads. For
				// example, 5, 20 and 75 give a total of 100 input reads.
				long[] numbers = stats.getStatistics(desc);
				long discarded = numbers[0];
				long nomatch = numbers[1];
				long match = numbers[2];
				long total = numbers[0] + numbers[1] + numbers[2];

				// The row order (description, total, no match, match, discarded) follows the five
				// column names below.
				data.add(Arrays.asList(desc, total, nomatch, match, discarded));
				rowIdentifiers.add(new ReportTableRowIdentifier(desc));
			}
			List<String> columnNames = Arrays.asList("Trim", "Input reads", "No trim", "Trimmed", "Nothing left or Discarded");
			List<ReportTableColumnIdentifier> columnIdentifiers = Arrays.asList(
					TrimReportIdentifiers.TRIM, 
					TrimReportIdentifiers.NUMBER_READS, 
					TrimReportIdentifiers.NO_TRIM, 
					TrimReportIdentifiers.TRIMMED, 
					TrimReportIdentifiers.DISCARED
					);

			// Each row is identified by its description text, so duplicate descriptions would give
			// rows with the same identifier.
			trimResults = ReportStructuredTableElement.builder(TrimReportIdentifiers.DETAILS, data)
					.withColumnNames(columnNames)
					.withColumnIdentifiers(columnIdentifiers)
					.withRowIdentifiers(rowIdentifiers)
					.withNullRepresentation("-")
					.withNaNRepresentation("-").build();
		}
		return trimResults;
	}

	/**
	 * Used by createReportElements and createTrimSettings only if set before they run.
	 */
	void setReadThroughTrimmerStatistics(BasicReadThroughTrimmerStatistics readThroughTrimmerStatistics) {
		this.readThroughTrimmerStatistics = readThroughTrimmerStatistics;
	}

	/**
	 * The read-through statistics of the older trim tool (TrimReadsAlgo); used as those above.
	 */
	void setReadThroughStatistics(ReadThroughTrimStatistics readThroughStatistics) {
		this.readThroughStatistics = readThroughStatistics;
	}
}
