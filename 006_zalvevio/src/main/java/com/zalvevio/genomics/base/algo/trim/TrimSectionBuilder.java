/*
 * Builds the trim section of a combined multi-sample report, reading each sample's trim report and
 * turning its tables and plots into rows of summary counts, read-length distribution figures,
 * per-step detail figures and adapter read-through percentages. Class initialization registers the
 * constructor with the section-builder registry under the trim report identifier, so the class
 * must be loaded before the registry can create instances. The framework then calls
 * addValuesFromReport once per sample and subsection, and the switch sends each subsection to its
 * own helper. TrimSubsection describes the layout of each subsection, while the two column enums
 * compute each cell value from the report tables.
 */
package com.zalvevio.genomics.base.algo.trim;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.algo.trim.TrimReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.stat.descriptive.moment.Mean;

public class TrimSectionBuilder extends SectionBuilder {

	public static final String KEY = "qiagen.gxwb.trim.reads.section";

	static {
		// Runs once, when the class is first initialized, mapping the trim report identifier to
		// this constructor.
		SectionBuilderRegistry.registerSectionBuilder(TrimSectionBuilder::new, TrimReportIdentifiers.REPORT);
	}

	/**
	 * Empty on purpose: calling any static method forces class initialization, which runs the
	 * static registration block above.
	 */
	public static void registerTrimSectionBuilder() {}

	public TrimSectionBuilder(SectionBuilderFactoryInput factoryInput) {
		super(factoryInput);
	}

	@Override
	public String getAlgoClassKey() {
		return "trim";
	}

	@Override
	public String getCaption() {
		return TrimAlgo.NAME_FOR_COMBINE_REPORT;
	}

	@Override
	public String getKey() {
		return KEY;
	}

	@Override
	protected void addValuesFromReport(SampleIdentifier id, Section section) {
		// Sections that are not TrimSubsection values are ignored, so this builder adds nothing
		// for them.
		if (section instanceof TrimSubsection trimSubSection) {
			switch (trimSubSection) {
				case DETAILS -> addDetails(id);
				case LENGTH_AFTER -> addReadLengthAfterTrim(id);
				case LENGTH_BEFORE -> addReadLengthBeforeTrim(id);
				case SUMMARY -> addSummary(id);
				case ADAPTER_READ_THROUGH -> addAdapterReadThrough(id);
				default -> {}
			}
		}
	}

	/**
	 * Weighted mean from commons-math, sum(weight*value)/sum(weight), with each list position
	 * weighting one value by its read count; null values count as 0 but keep their weight.
	 * Example: reads [100, 300] with lengths [50, 150] gives (5000 + 45000) / 400 = 125.
	 */
	private static Double weightedMean(List<Long> numberOfReads, List<Double> values){
				return new Mean()
						.evaluate(values.stream()
								.mapToDouble(d ->d==null?0:d)
								.toArray(),
								numberOfReads.stream()
										.mapToDouble(Long::doubleValue)
										.toArray());
	}

	private void addSummary(SampleIdentifier id) {
		addValuesForColumns(id, TrimSummaryColumnDefinition.getAll());
	}

	/**
	 * Total input reads over all summary rows; an empty column sums to 0.
	 */
	private static long getSumReadCountBefore(ReportTableQuerying tableQuerying) {
		List<Long> numberOfReadsBefore = tableQuerying.getLongColumn(TrimReportIdentifiers.NUMBER_READS);
		return getSum(numberOfReadsBefore);
	}

	/**
	 * Read-count-weighted mean length after trimming, or null when there are no rows or no reads
	 * are left after trimming. This avoids a weighted mean whose weights sum to zero.
	 */
	static Double getAverageLengthAfterTrim(ReportTableQuerying tableQuerying) {
		List<Long> numberOfReadsAfter = tableQuerying.getLongColumn(TrimReportIdentifiers.NUMBER_READS_AFTER);
		if (numberOfReadsAfter.size() == 0 || getSum(numberOfReadsAfter) == 0) {
			return null;
		}
		List<Double> lengthAfter = tableQuerying
				.getDecimalColumn(TrimReportIdentifiers.LENGTH_AFTER).stream()
				.map( d -> Double.isNaN(d)?0:d)
				.collect(Collectors.toList());
		return weightedMean(numberOfReadsAfter, lengthAfter);
	}

	/**
	 * Sum of reads left after trimming; 0 for an empty column, which lets callers test the result
	 * with a plain "> 0".
	 */
	static long getNumberOfReadsAfterTrim(ReportTableQuerying tableQuerying) {
		List<Long> numberOfReadsAfter = tableQuerying
				.getLongColumn(TrimReportIdentifiers.NUMBER_READS_AFTER);
		var numberAfter = getSum(numberOfReadsAfter);
		return numberAfter;
	}

	/**
	 * Returns null rather than 0 when the column is empty, so a missing column can be told apart
	 * from a real count of zero.
	 */
	static Long getNumberOfReadsInIntactPairs(ReportTableQuerying tableQuerying) {
		List<Long> intactReadsColumn = tableQuerying.getLongColumn(TrimReportIdentifiers.NUMBER_OF_INTACT_READS);
		if (intactReadsColumn.isEmpty()) {
			return null;
		}
		return getSum(intactReadsColumn);
	}

	private static long getSum(List<Long> longs) {
		return longs.stream().mapToLong(Long::longValue).sum();
	}

	private void addReadLengthBeforeTrim(SampleIdentifier id) {
		addDistributionSeries(id, "before trimming");
	}

	private void addReadLengthAfterTrim(SampleIdentifier id) {
		addDistributionSeries(id, "after trimming");
	}

	/**
	 * Picks the series from the read-length plot whose name equals plotTitle exactly; the first
	 * match wins, and if none matches, data stays null when passed on. The summaries always go
	 * into row 0 because this subsection has a single element.
	 */
	private void addDistributionSeries(SampleIdentifier id, String plotTitle) {
		ReportQuerying querying = queryReport(id.getReport());
		List<DataSeries> dataFromPlot = SectionBuilderUtils.getDataSeriesFromPlot(querying, TrimReportIdentifiers.READS_LENGTH);
		DataSeries data=null;
		for (DataSeries dataInPlot : dataFromPlot) {
			if(dataInPlot.getName().equals(plotTitle)){
				data=dataInPlot;
				break;
			}
		}
		List<Number> distributionSummaries = SectionBuilderUtils.getDistributionSummaries(data);
		addRow(id, distributionSummaries, 0);
	}

	/**
	 * The percentages come from two tables: total input reads from the summary table and per-step
	 * counts from the details table.
	 */
	private void addDetails(SampleIdentifier id) {
		ReportQuerying querying = queryReport(id.getReport());
		ReportTableQuerying summaryTableQuerying = querying.tryForTable(TrimReportIdentifiers.SUMMARY);
		long readCount = getSumReadCountBefore(summaryTableQuerying);
		ReportTableQuerying tableQuerying = querying.tryForTable(TrimReportIdentifiers.DETAILS);
		// Each of the DETAILS element titles is also the row identifier in the details table, so
		// the titles in TrimSubsection.DETAILS must match that table's row names.
		for (int elementIndex = 0; elementIndex < TrimSubsection.DETAILS.numberOfElements; elementIndex++) {
			String trimmedOn = TrimSubsection.DETAILS.elementTitles.get(elementIndex);
			ReportTableRowIdentifier rowIdentifier = new ReportTableRowIdentifier(trimmedOn);
			int colIndex = 0;
			// Scale is 100 divided by the summed input reads. For example, 2000 reads gives 0.05,
			// so a count of 500 corresponds to 25 (%).
			var scale = ((double)100)/readCount;
			// The order of these four calls, via colIndex 0 to 3, must match the order of the four
			// DETAILS table columns: input, no trim, trimmed, discarded.
			getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, scale, tableQuerying.tryForCell(rowIdentifier, TrimReportIdentifiers.NUMBER_READS));
			getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, scale, tableQuerying.tryForCell(rowIdentifier, TrimReportIdentifiers.NO_TRIM));
			getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, scale, tableQuerying.tryForCell(rowIdentifier, TrimReportIdentifiers.TRIMMED));
			getAndAddValue(id, elementIndex, colIndex++, ValueToAddType.LONG, scale, tableQuerying.tryForCell(rowIdentifier, TrimReportIdentifiers.DISCARED));
		}
	}

	private void addAdapterReadThrough(SampleIdentifier id) {
		addValuesForColumns(id, TrimAdapterColumnDefinition.getAll());
	}

	@Override
	public List<? extends Section> getSubsections() {
		return TrimSubsection.getAll();
	}

	/**
	 * Layout of each subsection of the trim section. Every element is a triple of report
	 * identifier, element title and plot x label, and the parallel lists below are indexed by
	 * element index.
	 */
	public enum TrimSubsection implements Section {

		SUMMARY("Trim summary", "summary", TrimReportIdentifiers.SUMMARY_COMBINED, TrimSummaryColumnDefinition.getAll(), ""),
		LENGTH_BEFORE("Read length before trimming", "read.lengh.before", TrimReportIdentifiers.READS_LENGTH_BEFORE,
				SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG), "Read length"),
		LENGTH_AFTER("Read length after trimming", "read.lengh.after", TrimReportIdentifiers.READS_LENGTH_AFTER,
				SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG), "Read length"),
		DETAILS("Detailed trim results", "details",
				List.of(
						List.of(TrimReportIdentifiers.QUALITY, "Trim on quality", "Qual"),
						List.of(TrimReportIdentifiers.AMBIGUITY, "Ambiguity trim", "Ambig"),
						List.of(TrimReportIdentifiers.POLY, "Homopolymer trimming", "Homopoly"),
						List.of(TrimReportIdentifiers.ENDS, "Trim ends", "Ends"),
						List.of(TrimReportIdentifiers.FIXED_LENGTH, "Trimmed to a fixed length", "Fixed len"),
						List.of(TrimReportIdentifiers.LINKERS, "Adapter trimming", "Adapt"),
						List.of(TrimReportIdentifiers.LENGTH_COMBINED, "Filter on length", "Filter len")
				),
				List.of(
						TableColumnDefinition.of("Input (%)", TrimReportIdentifiers.NUMBER_READS, TableColumnValueType.DECIMAL),
						TableColumnDefinition.of("No trim (%)", TrimReportIdentifiers.NO_TRIM, TableColumnValueType.DECIMAL),
						TableColumnDefinition.of("Trimmed (%)", TrimReportIdentifiers.TRIMMED, TableColumnValueType.DECIMAL),
						TableColumnDefinition.of("Nothing left / discarded (%)", TrimReportIdentifiers.DISCARED, TableColumnValueType.DECIMAL)
				),
				"Reads (%)"),
		ADAPTER_READ_THROUGH("Automatic adapter read-through trimming", "adapter.read.through",
				 TrimReportIdentifiers.ADAPTER_READ_THROUGH_COMBINED, TrimAdapterColumnDefinition.getAll(), "");

		private final String caption;
		private final String key;
		private final int numberOfElements;
		/**
		 * Filled only in the constructor; index i in this list and in elementTitles and xLabel
		 * belongs to the same element, so get(index) past numberOfElements throws.
		 */
		private final List<ReportElementIdentifier> elementIdentifiers = new ArrayList<>();
		private final List<String> elementTitles = new ArrayList<>();
		private final List<String> xLabel = new ArrayList<>();
		private final List<? extends TableColumnDefinition> tableColumns;
		private final String yPlotTitle;

		/**
		 * Rejects any element that is not a three-item list starting with a
		 * ReportElementIdentifier. Titles and labels go through String.valueOf, so non-string
		 * entries are stored as their text.
		 */
		TrimSubsection(String caption, String key, List<List<Object>> elements,
					   List<? extends TableColumnDefinition> tableColumns,
					   String yPlotTitle) {
			this.caption = caption;
			this.key = key;
			this.numberOfElements = elements.size();
			for (int i = 0; i < numberOfElements; i++) {
				List<Object> list = elements.get(i);
				if(list.size()!=3){
					throw new IllegalArgumentException("Expected at exactly 3 elements in the list, but found " + list.size() + " elements");
				}
				int j = 0;
				if(!(list.get(j) instanceof ReportElementIdentifier)){
					throw new IllegalArgumentException("Expected to find a ReportElementIdentifier, but got instead " + list.get(j).getClass().getSimpleName());
				}
				elementIdentifiers.add((ReportElementIdentifier) list.get(j++));
				elementTitles.add(String.valueOf(list.get(j++)));
				xLabel.add(String.valueOf(list.get(j++)));
			}
			this.tableColumns = tableColumns;
			this.yPlotTitle = yPlotTitle;
		}

		/**
		 * Single-element form used by every constant except DETAILS, with an empty title and x
		 * label; numberOfElements is therefore 1.
		 */
		TrimSubsection(String caption, String key, ReportElementIdentifier identifier,
					   List<? extends TableColumnDefinition> tableColumns,
				       String yPlotTitle) {
			this(caption, key, List.of(List.of(identifier, "","")), tableColumns, yPlotTitle);
		}

		@Override
		public String getCaption() {
			return this.caption;
		}

		@Override
		public String getKey() {
			// Appends the constant's own suffix, e.g. DETAILS gives
			// "qiagen.gxwb.trim.reads.section.details".
			return KEY + "." + key;
		}

		@Override
		public int getNumberOfElements() {
			return this.numberOfElements;
		}

		@Override
		public boolean couldBePlot(int index) {
			// The index is ignored: every subsection except SUMMARY may be plotted.
			return !equals(SUMMARY);
		}

		@Override
		public ReportElementIdentifier getElementIdentifier(int index) {
			return this.elementIdentifiers.get(index);
		}

		@Override
		public String getPlotXLabel(int index) {
			return this.xLabel.get(index);
		}

		@Override
		public List<? extends TableColumnDefinition> getTableColumns(int index) {
			// The same column list applies to every element of a subsection.
			return tableColumns;
		}

		@Override
		public String getElementTitle(int index) {
			return this.elementTitles.get(index);
		}

		@Override
		public String getPlotYTitle(int index) {
			return this.yPlotTitle;
		}

		@Override
		public boolean combinePlots() {
			// Only DETAILS, with its several trim steps, has its plots merged into one.
			return equals(DETAILS);
		}

		@Override
		public List<String> getExplanations(int index, boolean forPlot) {
			// The explanation is attached to table output of every subsection except SUMMARY;
			// plots and the summary table get an empty list.
			if( (!SUMMARY.equals(this) && !forPlot) ) {
				return List.of("Summarizes the percentage of reads.");
			}
			return List.of();
		}

		@Override
		public boolean alternateBoxesInCombinedPlot() {
			return true;
		}

		public static List<? extends TrimSubsection> getAll() {
			return List.of(TrimSubsection.values());
		}

	}

	/**
	 * Columns of the summary subsection. Every constant reads the trim report's SUMMARY table, and
	 * the shared getValue below falls back to the column type's null value when that table is
	 * absent.
	 */
	private enum TrimSummaryColumnDefinition implements TableColumnDefinitionWithGetValue {

		DATA_SETS {
			@Override
			public String getCaption() {
				return "Data sets (#)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.DATA_SETS;
			}

			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				// One row per input data set, so the row count is the number of data sets.
				return (long)tableQuerying.getRowCount();
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.LONG;
			}
		},
		READ_COUNT {
			@Override
			public String getCaption() {
				return "Reads (#)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.READ_COUNT;
			}

			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				return getSumReadCountBefore(tableQuerying);
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.LONG;
			}
		},
		AVG_LENGTH_BEFORE_TRIM {
			@Override
			public String getCaption() {
				return "Avg. length before trim";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.AVG_LENGTH_BEFORE;
			}

			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				List<Long> numberOfReadsBefore = tableQuerying
						.getLongColumn(TrimReportIdentifiers.NUMBER_READS);
				// Same guard as getAverageLengthAfterTrim: no rows or zero input reads give the
				// null value instead of a mean with zero total weight.
				if(numberOfReadsBefore.size()==0
						|| getSum(numberOfReadsBefore)==0) {
					return getNullValue();
				}
				List<Double> lengthBefore = tableQuerying
						.getDecimalColumn(TrimReportIdentifiers.LENGTH).stream()
						.map( d -> Double.isNaN(d)?0:d)
						.collect(Collectors.toList());
				return weightedMean(numberOfReadsBefore, lengthBefore);
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.LONG;
			}
		},
		READS_AFTER_COUNT {
			@Override
			public String getCaption() {
				return "Reads after trim";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.READS_AFTER;
			}

			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				return getNumberOfReadsAfterTrim(tableQuerying);
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.LONG;
			}
		},
		READS_AFTER_PCT {
			@Override
			public String getCaption() {
				return "Reads after trim (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.READS_AFTER_PCT;
			}

			// Percentage of input reads kept after trimming, e.g. 1500 of 2000 gives 75.0.
			// Starting with 100d makes the division floating-point, and the "> 0" test avoids
			// dividing by zero.
			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				var readCountBefore = getSumReadCountBefore(tableQuerying);
				if (readCountBefore > 0) {
					var readCount = getNumberOfReadsAfterTrim(tableQuerying);
					return 100d * readCount / readCountBefore;
				}
				return getNullValue();
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.DECIMAL;
			}
		},
		AVG_LENGTH_AFTER_TRIM {
			@Override
			public String getCaption() {
				return "Avg. length after trim";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.AVG_LENGTH_AFTER;
			}

			@Override
			public Object getValue(ReportTableQuerying tableQuerying) {
				// Checked first so that, when no reads are left, the column's own null value is
				// returned rather than the plain null from getAverageLengthAfterTrim.
				var readCountAfter = getNumberOfReadsAfterTrim(tableQuerying);
				if (readCountAfter > 0) {
					return getAverageLengthAfterTrim(tableQuerying);
				}
				return getNullValue();
			}

			@Override
			public TableColumnValueType getType() {
				return TableColumnValueType.DECIMAL;
			}
		};

		@Override
		public Object getValue(ReportQuerying querying, SharedState state) {
			ReportTableQuerying tableQuerying = querying.tryForTable(TrimReportIdentifiers.SUMMARY);
			// Returns the column type's null value rather than querying a table the report does
			// not have.
			if (!ReportTableQuerying.NULL_INSTANCE.equals(tableQuerying)) {
				return getValue(tableQuerying);
			}
			return getNullValue();
		}

		public abstract Object getValue(ReportTableQuerying tableQuerying);

		/**
		 * Null marker that matches the column's declared type, so missing values fit the column.
		 */
		protected NullType getNullValue() {
			return getType().getNullType();
		}

		public static List<TrimSummaryColumnDefinition> getAll() {
			return List.of(TrimSummaryColumnDefinition.values());
		}
	}

	/**
	 * Columns of the adapter read-through subsection. Each constant names its own statistics
	 * table, and all three read the same trimmed-percentage row from the VALUE column.
	 */
	private enum TrimAdapterColumnDefinition implements TableColumnDefinitionWithGetValue {

		READS_PAIRS_TRIMMED_PCT {
			@Override
			public String getCaption() {
				return "Read pairs trimmed (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.ADAPTER_READ_THROUGH_TRIMMED_PAIR_PCT;
			}

			@Override
			protected ReportElementIdentifier getInputTableElementIdentifier() {
				return TrimReportIdentifiers.AUTOMATIC_TRIMMING_STATISTICS;
			}

			@Override
			protected ReportTableRowIdentifier getInputRowIdentifier() {
				return TrimReportIdentifiers.READ_TRIMMED_PERC;
			}
		},
		READ_1_TRIMMED_PCT {
			@Override
			public String getCaption() {
				return "Read 1 trimmed (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.ADAPTER_READ_THROUGH_TRIMMED_READ_1_PCT;
			}

			@Override
			protected ReportElementIdentifier getInputTableElementIdentifier() {
				return TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ1_STATISTICS;
			}

			@Override
			protected ReportTableRowIdentifier getInputRowIdentifier() {
				return TrimReportIdentifiers.READ_TRIMMED_PERC;
			}
		},
		READ_2_TRIMMED_PCT {
			@Override
			public String getCaption() {
				return "Read 2 trimmed (%)";
			}

			@Override
			public ReportTableColumnIdentifier getIdentifier() {
				return TrimReportIdentifiers.ADAPTER_READ_THROUGH_TRIMMED_READ_2_PCT;
			}

			@Override
			protected ReportElementIdentifier getInputTableElementIdentifier() {
				return TrimReportIdentifiers.AUTOMATIC_TRIMMING_READ2_STATISTICS;
			}

			@Override
			protected ReportTableRowIdentifier getInputRowIdentifier() {
				return TrimReportIdentifiers.READ_TRIMMED_PERC;
			}
		};

		@Override
		public TableColumnValueType getType() {
			return TableColumnValueType.DECIMAL;
		}

		/**
		 * @return the identifier of the table elements
		 */
		protected abstract ReportElementIdentifier getInputTableElementIdentifier();

		/**
		 *
		 * @return the identifier of the interesting row
		 */
		protected abstract ReportTableRowIdentifier getInputRowIdentifier();

		@Override
		public Object getValue(ReportQuerying querying, SharedState state) {
			// A missing table or a cell with no decimal value both give NullType.DOUBLE, which
			// matches the DECIMAL type of every column here.
			ReportTableQuerying tableQuerying = querying.tryForTable(getInputTableElementIdentifier());
			if ( ReportTableQuerying.NULL_INSTANCE != tableQuerying ) {
				Double pct = tableQuerying.tryForCell(getInputRowIdentifier(), TrimReportIdentifiers.VALUE).tryGetDecimal();
				if (pct != null) {
					return pct;
				}
				return NullType.DOUBLE;
			}
			return NullType.DOUBLE;
		}

		/**
		 * Declaration order of the constants sets the column order.
		 */
		public static List<? extends TrimAdapterColumnDefinition> getAll() {
			return List.of(TrimAdapterColumnDefinition.values());
		}
	}
}
