/*
 * Collects trim results for each input and each sequence through nested fluent builders, then
 * turns them into a report with up to three tables. A caller opens an input with
 * beginForInputObject, records each sequence between beginForSequence and endForSequence, and
 * closes the input with endForInputObject. Closing the input appends it to the shared forInputs
 * list, so an input only counts once it has been ended. buildReport always writes the per-reason
 * summary. It adds the per-input table only after recordAnySequenceList and the per-sequence table
 * only after reportPerSequence(true). Both flags are read at build time, so they can be set before
 * or after the inputs are recorded.
 */
package com.zalvevio.main.base.algo.trim;

import static com.zalvevio.main.base.algo.trim.TrimSequencesReportConstants.*;
import static com.zalvevio.main.base.algo.trim.TrimSequencesReportIdentifiers.*;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.report.Report;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds the report for trim sequences.
 */
class TrimSequencesReportBuilder {

	/**
	 * Passed to the report's helpId, which links the report to its help entry.
	 */
	private static final String HELP_ID = "TrimAction";

	/**
	 * Filled in call order by ForInputBuilder.endForInputObject and read by every report section.
	 */
	private final Collection<InputObjectReportEntry> forInputs = new ArrayList<>();

	/**
	 * Starts false, so the per-sequence table is omitted unless a caller turns it on.
	 */
	private boolean reportPerSequence;
	private boolean anySequenceList = false;
	/**
	 * Its only effect is whether the UniVec note is added when at least one sequence was trimmed
	 * for a vector match.
	 */
	private final boolean withUnivecDatabase;
	
	/**
	 * Written as a text element in the per-reason section, beside the table.
	 */
	static final String UNIVEC_EXPLANATION = 
			"UniVec build 10.0 was used for " + TrimSequencesReason.VECTOR_MATCH.getProse() + ".";
	
	public TrimSequencesReportBuilder(boolean withUnivecDatabase) {
		this.withUnivecDatabase = withUnivecDatabase;
	}

	/**
	 * Nothing is stored until endForInputObject is called on the returned builder.
	 */
	public ForInputBuilder beginForInputObject(NucleotideSequenceSource inputObject) {
		return new ForInputBuilder(inputObject);
	}

	public TrimSequencesReportBuilder reportPerSequence(boolean reportPerSequence) {
		this.reportPerSequence = reportPerSequence;
		return this;
	}

	public TrimSequencesReportBuilder recordAnySequenceList() {
		anySequenceList = true;
		return this;
	}

	/**
	 * Sections are added in a fixed order. With no inputs, the per-reason table still appears,
	 * holding only a "Not trimmed" row with 0.
	 */
	public Report buildReport() {
		ReportBuilder reportBuilder = new ReportBuilder();
		reportBuilder.identifier(REPORT)
				.helpId(HELP_ID);

		addSummaryPerReason(reportBuilder);
		if (anySequenceList) {
			addSummaryPerInput(reportBuilder);
		}

		if (reportPerSequence) {
			addPerSequence(reportBuilder);
		}

		SimpleReport report = reportBuilder.finish();
		return report;
	}

	private void addSummaryPerReason(ReportBuilder reportBuilder) {
		// Summary per trim reason
		ReportCompositeElementBuilder sectionBuilder = reportBuilder.beginComposite();
		sectionBuilder.caption(PER_REASON_CAPTION);
		ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable();
		tableBuilder.identifier(SUMMARY_PER_REASON_IDENTIFIER);
		tableBuilder.beginColumn().identifier(SUMMARY_PER_REASON_TYPE_COLUMN).caption(PER_REASON_TYPE_CAPTION).finishColumn();
		tableBuilder.beginColumn().identifier(SUMMARY_PER_REASON_COUNT_COLUMN).caption(PER_REASON_COUNT).finishColumn();

		// Find sequences that were not trimmed and per trim reason
		int untrimmedCount = 0;
		int multipleReasonsCount = 0;
		// Each sequence's reasons form a set, so a sequence adds at most one to each reason. A
		// sequence with two reasons adds one to both reasons and one to multipleReasonsCount, so
		// reason counts can sum to more than the trimmed sequences.
		MapOfCounts<TrimSequencesReason> reasonToCount = MapOfCounts.createEmpty();
		for (InputObjectReportEntry forInput : forInputs) {
			Collection<SequenceReportEntry> forSequences = forInput.getForSequences();
			for (SequenceReportEntry forSequence : forSequences) {
				Set<TrimSequencesReason> trimReasons = forSequence.getTrimReasons();
				for (TrimSequencesReason trimReason : trimReasons) {
					reasonToCount.increment(trimReason);
				}
				// An empty reason set means untrimmed. A single reason is counted only in
				// reasonToCount, not as multiple.
				if (trimReasons.isEmpty()) {
					++untrimmedCount;
				} else if (trimReasons.size() > 1) {
					++multipleReasonsCount;
				}
			}
		}

		// Always written, even when the count is zero, so this row is present in every report.
		tableBuilder.beginRow()
				.identifier(SUMMARY_PER_REASON_NOT_TRIMMED)
				.stringCell("Not trimmed")
				.integerCell(untrimmedCount)
				.finishRow();
		
		// Report per trim reason
		Collection<TrimSequencesReason> reasons = TrimSequencesReason.getAll();
		// Rows follow the order of TrimSequencesReason.getAll(), not the order the reasons were
		// met, and reasons with a zero count get no row.
		boolean addUnivecExplanation = false;
		for (TrimSequencesReason reason : reasons) {
			int count = reasonToCount.get(reason);
			if (count == 0) {
				continue;
			}

			tableBuilder.beginRow()
					.identifier(getTrimReasonRowIdentifier(reason))
					.stringCell(reason.getProse())
					.integerCell(count)
					.finishRow();
			// Both conditions are needed: a vector-match row must have been written and the
			// builder must have been created with the UniVec flag.
			if (reason == TrimSequencesReason.VECTOR_MATCH && withUnivecDatabase) {
				addUnivecExplanation = true;
			}
		}

		// Report sequences subject to multiple trim reasons
		if (multipleReasonsCount > 0) {
			// Only added when at least one sequence has two or more reasons.
			tableBuilder.beginRow()
					.identifier(SUMMARY_PER_REASON_MULTIPLE_REASONS)
					.stringCell("Subject to multiple trims")
					.integerCell(multipleReasonsCount)
					.finishRow();
		}
		
		if (addUnivecExplanation) {
			sectionBuilder
					.beginText().identifier(UNIVEC_VERSION)
					.content(UNIVEC_EXPLANATION).finishText();
		}
		

		tableBuilder.finishTable();
		sectionBuilder.finishComposite();
	}

	private void addSummaryPerInput(ReportBuilder reportBuilder) {
		// Report per input
		ReportCompositeElementBuilder sectionBuilder = reportBuilder.beginComposite();
		sectionBuilder.caption(PER_INPUT_CAPTION);
		ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable();
		tableBuilder.identifier(SUMMARY_PER_INPUT_IDENTIFIER);
		tableBuilder.beginColumn().identifier(SUMMARY_PER_INPUT_SAMPLE_COLUMN).caption(PER_INPUT_NAME).finishColumn();
		tableBuilder.beginColumn().identifier(SUMMARY_PER_INPUT_NUMBER_OF_READS).caption(PER_INPUT_SEQUENCE_COUNT).finishColumn();
		tableBuilder.beginColumn().identifier(SUMMARY_PER_INPUT_AVG_LENGTH_BEFORE_TRIM).caption(PER_INPUT_AVG_LENGTH_BEFORE).finishColumn();
		tableBuilder.beginColumn().identifier(SUMMARY_PER_INPUT_AVG_LENGTH_AFTER_TRIM).caption(PER_INPUT_AVG_LENGTH_AFTER).finishColumn();
		// Shows at most two decimal places, e.g. 133.6666667 appears as 133.67.
		String avgFormatPattern = "0.##";

		for (InputObjectReportEntry forInput : forInputs) {
			ReportTableElementBuilder.RowBuilder rowBuilder = tableBuilder.beginRow();
			rowBuilder.stringCell(forInput.getInputObjectName());
			Collection<SequenceReportEntry> forSequences = forInput.getForSequences();
			final int sequenceCount = forSequences.size();
			rowBuilder.integerCell(sequenceCount);
			// An input with no sequences gets two null average cells, which keeps avg from
			// dividing by zero.
			if (sequenceCount > 0) {
				// Summing in BigInteger means a large total of int lengths cannot overflow. For
				// lengths 100, 150 and 151 the sum is 401 and the average is 133.6666667.
				BigInteger sumUntrimmedLengths = BigInteger.ZERO;
				BigInteger sumTrimmedLengths = BigInteger.ZERO;
				
				for (SequenceReportEntry forSequence : forSequences) {
					sumUntrimmedLengths = sumUntrimmedLengths.add(BigInteger.valueOf(forSequence.getUntrimmedLength()));
					sumTrimmedLengths = sumTrimmedLengths.add(BigInteger.valueOf(forSequence.getTrimmedLength()));
				}
				double avgUntrimmedLength = avg(sumUntrimmedLengths, sequenceCount);
				double avgTrimmedLength = avg(sumTrimmedLengths, sequenceCount);
				rowBuilder.beginCell().formatPattern(avgFormatPattern).decimal(avgUntrimmedLength).finishCell();
				rowBuilder.beginCell().formatPattern(avgFormatPattern).decimal(avgTrimmedLength).finishCell();
			} else {
				rowBuilder.decimalCell(null);
				rowBuilder.decimalCell(null);
			}
			rowBuilder.finishRow();
		}
		tableBuilder.finishTable();
		sectionBuilder.finishComposite();
	}

	/**
	 * Compute an average of numbers from their sum and count.
	 * 
	 * @param bigInteger the sum of numbers
	 * @param count the number of numbers added up
	 * @return the average
	 */
	static double avg(BigInteger bigInteger, final int count) {
		// Division rounds half-up to 10 significant digits before converting to double. For
		// example, sum 10 and count 4 give 2.5. A count of 0 would make BigDecimal.divide throw
		// ArithmeticException, which the caller avoids.
		final int precision = 10;
		MathContext mc = new MathContext(precision, RoundingMode.HALF_UP);
		BigDecimal bigDecimal = new BigDecimal(bigInteger)
				.divide(BigDecimal.valueOf(count), mc);
		return bigDecimal.doubleValue();
	}

	private void addPerSequence(ReportBuilder reportBuilder) {
		// Report per sequence
		ReportCompositeElementBuilder sectionBuilder = reportBuilder.beginComposite();
		sectionBuilder.caption(PER_SEQUENCE_CAPTION);
		ReportTableElementBuilder tableBuilder = sectionBuilder.beginTable();
		tableBuilder.identifier(PER_SEQUENCE_IDENTIFIER);
		tableBuilder.beginColumn().identifier(TrimSequencesReportIdentifiers.PER_SEQUENCE_NAME).caption(TrimSequencesReportConstants.PER_SEQUENCE_NAME).finishColumn();
		tableBuilder.beginColumn().identifier(PER_SEQUENCE_REASONS).caption(PER_SEQUENCE_TYPE).finishColumn();
		tableBuilder.beginColumn().identifier(TrimSequencesReportIdentifiers.PER_SEQUENCE_LENGTH_BEFORE).caption(TrimSequencesReportConstants.PER_SEQUENCE_LENGTH_BEFORE).finishColumn();
		tableBuilder.beginColumn().identifier(TrimSequencesReportIdentifiers.PER_SEQUENCE_LENGTH_AFTER).caption(TrimSequencesReportConstants.PER_SEQUENCE_LENGTH_AFTER).finishColumn();
		tableBuilder.beginColumn().identifier(PER_SEQUENCE_TRIMMED_FRACTION).caption(PER_SEQUENCE_FRACTION).finishColumn();

		for (InputObjectReportEntry forInput : forInputs) {
			Collection<SequenceReportEntry> forSequences = forInput.getForSequences();
			for (SequenceReportEntry forSequence : forSequences) {
				// Only sequences with at least one trim reason get a row.
				if (!forSequence.isTrimmed()) {
					continue;
				}
				Set<TrimSequencesReason> trimReasons = forSequence.getTrimReasons();
				// Proses follow the EnumSet's iteration order, which is the enum declaration
				// order, and are joined with ", " in one cell.
				Collection<String> reasonProses = new ArrayList<>(trimReasons.size());
				for (TrimSequencesReason each : trimReasons) {
					reasonProses.add(each.getProse());
				}

				int untrimmedLength = forSequence.getUntrimmedLength();
				int trimmedLength = forSequence.getTrimmedLength();
				// The share of the original length that was removed. Multiplying by 1d forces
				// floating-point division, so 200 trimmed to 150 gives 0.25 rather than 0.
				double trimmedFraction = 1d * (untrimmedLength - trimmedLength) / untrimmedLength;
				tableBuilder.beginRow()
						.stringCell(forSequence.getSequenceName())
						.stringCell(String.join(", ", reasonProses))
						.integerCell(untrimmedLength)
						.integerCell(trimmedLength)
						.percentageCell(trimmedFraction)
						.finishRow();
			}
		}

		tableBuilder.finishTable();
		sectionBuilder.finishComposite();
	}

	/**
	 * A non-static inner class, so endForInputObject can append to the enclosing builder's
	 * forInputs.
	 */
	public class ForInputBuilder {

		private final String inputObjectName;
		private final Collection<SequenceReportEntry> forSequences = new ArrayList<>();

		public ForInputBuilder(NucleotideSequenceSource inputObject) {
			this.inputObjectName = inputObject.getName();
		}

		public ForSequenceBuilder beginForSequence(Sequence sequence) {
			return new ForSequenceBuilder(sequence);
		}

		/**
		 * Returns the outer builder so that calls can be chained into the next input or into
		 * buildReport.
		 */
		public TrimSequencesReportBuilder endForInputObject() {
			InputObjectReportEntry entry = new InputObjectReportEntry(inputObjectName, forSequences);
			forInputs.add(entry);
			return TrimSequencesReportBuilder.this;
		}

		/**
		 * Lengths stay 0 if their setters are never called.
		 */
		public class ForSequenceBuilder {

			private final String sequenceName;
			private int untrimmedLength;
			private int trimmedLength;
			/**
			 * A list, so the same reason may be added twice. SequenceReportEntry collapses
			 * duplicates into a set.
			 */
			private Collection<TrimSequencesReason> trimReasons = new ArrayList<>();

			public ForSequenceBuilder(Sequence sequence) {
				this.sequenceName = sequence.getName();
			}

			public ForSequenceBuilder untrimmedLength(int untrimmmedLength) {
				this.untrimmedLength = untrimmmedLength;
				return this;
			}

			public ForSequenceBuilder trimmedLength(int trimmedLength) {
				this.trimmedLength = trimmedLength;
				return this;
			}

			public ForSequenceBuilder trimReason(TrimSequencesReason trimReason) {
				this.trimReasons.add(trimReason);
				return this;
			}

			/**
			 * Appends to the enclosing input's list and returns that input builder so that the
			 * next sequence can be started.
			 */
			public ForInputBuilder endForSequence() {
				SequenceReportEntry forEntry = new SequenceReportEntry(sequenceName, untrimmedLength, trimmedLength, trimReasons);
				forSequences.add(forEntry);
				return TrimSequencesReportBuilder.ForInputBuilder.this;
			}
		}
	}

	/**
	 * Holds one sequence's values as recorded by ForSequenceBuilder. Each report section reads
	 * them.
	 */
	private static class SequenceReportEntry {

		private final String sequenceName;
		private final int untrimmedLength;
		private final int trimmedLength;
		private final Set<TrimSequencesReason> trimReasons;

		public SequenceReportEntry(String sequenceName, int untrimmedLength, int trimmedLength, Collection<TrimSequencesReason> trimReasons) {
			this.sequenceName = sequenceName;
			this.untrimmedLength = untrimmedLength;
			this.trimmedLength = trimmedLength;

			// EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection,
			// so the empty case takes a separate branch.
			if (trimReasons.isEmpty()) {
				this.trimReasons = Collections.emptySet();
			} else {
				this.trimReasons = EnumSet.copyOf(trimReasons);
			}
		}

		public String getSequenceName() {
			return sequenceName;
		}

		public int getUntrimmedLength() {
			return untrimmedLength;
		}

		public int getTrimmedLength() {
			return trimmedLength;
		}

		public Set<TrimSequencesReason> getTrimReasons() {
			return trimReasons;
		}

		/**
		 * Trimmed means at least one reason was recorded. The lengths are not consulted.
		 */
		public boolean isTrimmed() {
			return trimReasons.size() > 0;
		}

	}

	private static class InputObjectReportEntry {

		private final String inputObjectName;
		private final Collection<SequenceReportEntry> forSequences;

		/**
		 * Stores the list it is given without copying it, so it is the same list the
		 * ForInputBuilder appends to.
		 */
		public InputObjectReportEntry(String inputObjectName, Collection<SequenceReportEntry> forSequences) {
			this.inputObjectName = inputObjectName;
			this.forSequences = forSequences;
		}

		public String getInputObjectName() {
			return inputObjectName;
		}

		public Collection<SequenceReportEntry> getForSequences() {
			return forSequences;
		}
	}

}
