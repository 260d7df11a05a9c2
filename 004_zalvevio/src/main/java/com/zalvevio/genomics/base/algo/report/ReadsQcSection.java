/*
 * Builds the reads-QC section of a sample report. getSubsections yields one nested section per
 * QcReadsCategory, and addValuesFromReport pulls that category's plot or table data out of a
 * sample's report into the inherited summary helpers. Before any category is filled, the longest
 * read length is taken from the read-length histogram and passed to every per-base summary call.
 * The enum holds each category's static layout: element identifiers, titles, y-axis titles,
 * explanation lines and optional table columns. The inner section class answers the section
 * interface by looking those lists up by element index, where element 0 is per-sequence only when
 * its category has table columns.
 */
package com.zalvevio.genomics.base.algo.report;

import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.ADENINE_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.ADENINE_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.BASE_3_7_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.BASE_AG_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.BASE_N_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.BASE_QUALITY_SCALED_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.COUNT_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.CYTOSINE_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.CYTOSINE_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.ENRICHED_5MER_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.ENRICHED_5MER_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.GUANINE_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.GUANINE_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.HIST_ACTUAL_BIN_SIZE_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.HIST_COUNT_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.PERCENTAGES_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.PLOT_MEAN_CONTRIBUTION;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.POSITION_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.PROFILING_RESULTS_ID;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.READS_BY_QUALITY_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.READS_BY_QUALITY_TABLE;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.READ_LENGTH_REPORT_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_DUPLICATION_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_DUPLICATION_TABLE;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_GC_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_GC_TABLE;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_N_PLOT;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.SERIES_N_TABLE;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.THYMINE_COL;
import static com.zalvevio.genomics.base.algo.qc.ReportIdentifiers.THYMINE_PLOT;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilderReadLength;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ReadsQcSection extends SectionBuilderReadLength {
	
	/**
	 * Maps each nucleotide column to its element position within NUCLEOTIDE, in the same A, T, C,
	 * G order as that category's element list and baseLetters; addValuesFromReport passes the
	 * looked-up value as the integer argument, e.g. 2 for CYTOSINE_COL.
	 */
	private static final Map<ReportTableColumnIdentifier, Integer> columnIndices = Map.of(ADENINE_COL, 0, THYMINE_COL, 1, CYTOSINE_COL, 2, GUANINE_COL, 3);
	/**
	 * X-axis letter per NUCLEOTIDE element index, read by getPlotXLabel; index 1 gives "T".
	 */
	private static final Map<Integer, String> baseLetters = Map.of(0, "A", 1, "T", 2, "C", 3, "G");
	
	/**
	 * The three flags go straight to the superclass; nothing in this class reads them.
	 */
	public ReadsQcSection(ReportElementContainerBuilder parentContainer, boolean rnaData, boolean hasPairs, boolean separatedPairs) {
		super(parentContainer, rnaData, hasPairs, separatedPairs);
	}

	@Override
	public String getCaption() {
		return SectionBuilderUtils.toSentenceCase("QC for Sequencing Reads");
	}

	@Override
	public String getKey() {
		// Subsection keys extend this key with a dot and the category's keySuffix, so the two must
		// change together.
		return "qiagen.gxwb.qc.reads.section";
	}

	/**
	 * Sections not created by getSubsections are ignored. In every call below, the integer
	 * argument equals the element's position in its category (0 for per-sequence or sole elements,
	 * 1 for per-base). The double pair matches the category's interval columns: 0 to 100 for
	 * duplication, GC and N content, and 0 to 65 for PHRED quality.
	 */
	@Override
	protected void addValuesFromReport(SampleIdentifier identifier, Section section) {
		if (!(section instanceof ReadsSection))
			return;
		
		// Computed for every category, including DUPLICATION, which does not use it; it is the
		// last argument of each addBaseSummaries call.
		int maxH = getMaxReadLength(identifier);
		
		switch (((ReadsSection) section).category) {
		case ENRICHED:
			ReportQuerying query = ReportQuerying.forReport(identifier.getReport());
			DataSeries data = null;
			// Profiling-results reports hold the 5mer data as a table of long positions and
			// decimal values; other reports hold it as a plot whose first series is used. If the
			// plot yields no series, data stays null and is still handed on.
			if (identifier.getReport().getIdentifier().equals(PROFILING_RESULTS_ID)) {
				data = SectionBuilderUtils.getDataSeriesFromTable(query, ENRICHED_5MER_PLOT, POSITION_COL, ReportTableCellQuerying::getLong, ENRICHED_5MER_COL, ReportTableCellQuerying::getDecimal);
			} else {
				List<DataSeries> seriesSet = SectionBuilderUtils.getDataSeriesFromPlot(query, ENRICHED_5MER_PLOT);
				if (!seriesSet.isEmpty())
					data = seriesSet.get(0);
			}
			addBaseSummaries(identifier, data, 0, maxH);
			break;
		case DUPLICATION:
			addSummaries(identifier, SERIES_DUPLICATION_PLOT, SERIES_DUPLICATION_TABLE, ReportTableCellQuerying::getLong, COUNT_COL,
					ReportTableCellQuerying::getDecimal, 0, 0.0, 100.0);
			break;
		case NUCLEOTIDE:
			// Four calls, one per nucleotide column, all reading BASE_3_7_PLOT's table, each
			// tagged with its position from columnIndices.
			for (ReportTableColumnIdentifier id : List.of(ADENINE_COL, THYMINE_COL, CYTOSINE_COL, GUANINE_COL))
				addBaseSummaries(identifier, BASE_3_7_PLOT, POSITION_COL, ReportTableCellQuerying::getLong, id, ReportTableCellQuerying::getDecimal,
						columnIndices.get(id), maxH);
			break;
		case QUALITY:
			addSummaries(identifier, READS_BY_QUALITY_PLOT, READS_BY_QUALITY_TABLE, ReportTableCellQuerying::getLong, COUNT_COL,
					ReportTableCellQuerying::getDecimal, 0, 0.0, 65.0);
			// Per-base quality reads its percentages column as long, while the other value columns
			// here are read as decimals.
			addBaseSummaries(identifier, BASE_QUALITY_SCALED_PLOT, POSITION_COL, ReportTableCellQuerying::getLong, PERCENTAGES_COL,
					ReportTableCellQuerying::getLong, 1, maxH);
			break;
		case GC:
			addSummaries(identifier, SERIES_GC_PLOT, SERIES_GC_TABLE, ReportTableCellQuerying::getLong, COUNT_COL, ReportTableCellQuerying::getDecimal, 0,
					0.0, 100.0);
			addBaseSummaries(identifier, BASE_AG_PLOT, POSITION_COL, ReportTableCellQuerying::getLong, COUNT_COL, ReportTableCellQuerying::getDecimal, 1,
					maxH);
			break;
		case AMBIGOUS:
			addSummaries(identifier, SERIES_N_PLOT, SERIES_N_TABLE, ReportTableCellQuerying::getLong, COUNT_COL, ReportTableCellQuerying::getDecimal, 0,
					0.0, 100.0);
			addBaseSummaries(identifier, BASE_N_PLOT, POSITION_COL, ReportTableCellQuerying::getLong, COUNT_COL, ReportTableCellQuerying::getDecimal, 1,
					maxH);
			break;
		case COVERAGE:
			// COVERAGE has only a per-base element, so it uses index 0.
			addBaseSummaries(identifier, PLOT_MEAN_CONTRIBUTION, POSITION_COL, ReportTableCellQuerying::getLong, COUNT_COL,
					ReportTableCellQuerying::getDecimal, 0, maxH);
			break;
		}
	}
	
	/**
	 * Reads the read-length histogram from its table or plot (bin size and count) and returns the
	 * largest of its distribution summaries, truncated to int; with no summaries the result is 0.
	 */
	private int getMaxReadLength(SampleIdentifier identifier) {
		DataSeries hLength = SectionBuilderUtils.getDataSeriesFromTableOrPlot(
				ReportQuerying.forReport(identifier.getReport()), READ_LENGTH_REPORT_PLOT, HIST_ACTUAL_BIN_SIZE_COL, ReportTableCellQuerying::getLong,
				HIST_COUNT_COL, ReportTableCellQuerying::getLong);
		return SectionBuilderUtils.getDistributionSummaries(hLength).stream().mapToInt(Number::intValue).max().orElse(0);
	}

	/**
	 * Creates one subsection per category, in the declaration order of the enum constants.
	 */
	@Override
	public List<Section> getSubsections() {
		List<Section> subs = new ArrayList<>();
		for (QcReadsCategory cat : QcReadsCategory.values())
			subs.add(new ReadsSection(cat));
		
		return subs;
	}
	
	/**
	 * Non-static inner class, so it can reach the enclosing builder's getBaseColumns and
	 * baseLetters. Each answer is looked up by element index in its category's lists, so an index
	 * must be below getNumberOfElements.
	 */
	private class ReadsSection implements Section {
		private final QcReadsCategory category;
		
		private ReadsSection(QcReadsCategory category) {
			this.category = category;
		}

		@Override
		public String getCaption() {
			return category.caption;
		}

		@Override
		public String getKey() {
			return "qiagen.gxwb.qc.reads.section." + category.keySuffix;
		}

		@Override
		public int getNumberOfElements() {
			return category.elementCount;
		}

		@Override
		public boolean couldBePlot(int elementIndex) {
			return true;
		}

		@Override
		public ReportElementIdentifier getElementIdentifier(int elementIndex) {
			// ArrayList.get throws IndexOutOfBoundsException for an index at or above the element
			// count.
			return category.elementIdentifiers.get(elementIndex);
		}

		@Override
		public String getPlotXLabel(int elementIndex) {
			// Only NUCLEOTIDE labels the x-axis, using the base letter; e.g. index 3 gives "G".
			if (category.equals(QcReadsCategory.NUCLEOTIDE))
				return baseLetters.get(Integer.valueOf(elementIndex));
			return "";
		}

		@Override
		public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int elementIndex) {
			// Category columns apply only to element 0 of AMBIGOUS, GC, QUALITY and DUPLICATION;
			// every other element uses the builder's base columns. isPerBase must keep the same
			// condition.
			if (category.tableColumns == null || elementIndex != 0)
				return getBaseColumns();
			return category.tableColumns;
		}

		@Override
		public List<String> getExplanations(int elementIndex, boolean asPlot) {
			// For NUCLEOTIDE tables the text is rebuilt from element 0's lines, because the
			// Thymine, Cytosine and Guanine entries carry none. For index 2, the first line
			// becomes "Summarizes the coverages for cytosine." and the last line reads "mean
			// number of cytosine nucleotides observed normalized ...". The substitutions only
			// match while the enum text keeps those exact phrases.
			List<String> ret = category.explanations.get(elementIndex);
			if (category.equals(QcReadsCategory.NUCLEOTIDE) && !asPlot) {
				String nucl = category.elementTitles.get(elementIndex).toLowerCase();
				List<String> replaced = new ArrayList<>();
				for (String s : category.explanations.get(0))
					replaced.add(s.replace("the four DNA nucleotides", nucl).replace("nucleotides observed per type", nucl + " nucleotides observed"));
				ret = replaced;
			}
			
			// Plot text relabels the axes. "p% - r%: percentage range" becomes "x: p% - r%:
			// percentage range", and "The columns contain the number ..." becomes "y: the number
			// ...". Lines with "p - r" or "x - y" are left alone by the first replacement. In plot
			// mode, NUCLEOTIDE elements 1 to 3 return their own lists, which are empty.
			if (asPlot)
				ret = ret.stream().map(s -> s.replace("p% - r%", "x: p% - r%").replace("The columns contain", "y:")).collect(Collectors.toList());
			
			return ret;
		}

		@Override
		public String getPlotYTitle(int elementIndex) {
			return category.plotYTitles.get(elementIndex);
		}

		@Override
		public boolean combinePlots() {
			// Only the four nucleotide elements are shown as one combined plot.
			if (category.equals(QcReadsCategory.NUCLEOTIDE))
				return true;
			
			return false;
		}

		@Override
		public boolean alternateBoxesInCombinedPlot() {
			return true;
		}

		@Override
		public boolean isPerBase(int elementIndex) {
			// Mirrors getTableColumns: it is false only for element 0 of a category with table
			// columns, e.g. DUPLICATION's sole element.
			return category.tableColumns == null || elementIndex != 0;
		}
		
		@Override
		public String getElementTitle(int elementIndex) {
			// Single-element categories get no title. Nucleotide elements use the bare name, e.g.
			// "Guanine". Other elements get the category caption in front, e.g. "GC-content
			// per-base".
			if (getNumberOfElements() == 1)
				return "";
			else if (category.equals(QcReadsCategory.NUCLEOTIDE))
				return category.elementTitles.get(elementIndex);
			else
				return getCaption() + " " + category.elementTitles.get(elementIndex).toLowerCase();
		}
	}
	
	/**
	 * Per constant: a caption, a key suffix, one entry per report element, and table columns for
	 * element 0 only where a per-sequence distribution exists. The column builders' limits (100
	 * with "%", open 65 or 100) match the ranges passed in addValuesFromReport.
	 */
	private enum QcReadsCategory {
		COVERAGE("Coverage", "coverage", PLOT_MEAN_CONTRIBUTION, "", "Mean coverage (%)",
				"Summarizes the number of sequences that support (cover) the individual base positions.\n" + "p - r: The base positions in the read\n"
						+ "The columns contain the mean number of sequences covering the respective base positions normalized to the total number of sequences"),
		/**
		 * Per-sequence comes first and per-base second. GC and QUALITY use the same order, which
		 * must match the 0 and 1 indices in addValuesFromReport and the index-0 rule for table
		 * columns.
		 */
		AMBIGOUS("Ambiguous base-content", "ambigous.content", 
				List.of(List.of(SERIES_N_PLOT, "Per-sequence", "Sequences (%)",
						"Summarizes the distribution of N-contents. The N-content of a sequence is calculated as the number of ambiguous bases compared to all bases.\n"
								+ "p% - r%: percentage range\n"
								+ "The columns contain the number of sequences featuring particular N-percentages normalized to the total number of sequences"),
						List.of(BASE_N_PLOT, "Per-base", "Mean ambiguous bases (%)",
								"Summarizes the cumulative coverage of ambiguous bases.\n" + "p - r: The base positions in the read\n"
										+ "The columns contain the mean number of ambiguous bases observed at the base positions normalized to the total number of bases observed at those positions"))
				, SectionBuilderUtils.getIntervalColumns(100, "%")),
		/**
		 * Only the Adenine entry carries explanation lines, and getExplanations reuses them for
		 * the other three. With no table columns, all four elements are per base.
		 */
		NUCLEOTIDE("Nucleotide contributions", "nucleotide.content", 
				List.of(List.of(ADENINE_PLOT, "Adenine", "Mean (%)",
						"Summarizes the coverages for the four DNA nucleotides.\n"
								+ "p - r: The base positions in the read\n"
								+ "The columns contain the mean number of nucleotides observed per type normalized to the total number of nucleotides observed at those positions"),
						List.of(THYMINE_PLOT, "Thymine", "Mean (%)"),
						List.of(CYTOSINE_PLOT, "Cytosine", "Mean (%)"),
						List.of(GUANINE_PLOT, "Guanine", "Mean (%)"))),
		GC("GC-content", "gc.content", List.of(
				List.of(SERIES_GC_PLOT, "Per-sequence", "Sequences (%)",
						"Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases compared to all bases (including ambiguous bases).\n"
								+ "p% - r%: percentage range\n"
								+ "The columns contain the number of sequences featuring the particular GC-percentage range normalized to the total number of sequences"),
				List.of(BASE_AG_PLOT, "Per-base", "Mean GC-content (%)",
						"Summarizes the cumulative coverage of G- and C-bases.\n" + "p - r: The base positions in the read\n"
								+ "The columns contain the mean number of G- and C-bases observed at the base positions normalized to the total number of bases observed at those positions"))
		, SectionBuilderUtils.getIntervalColumns(100, "%")),
		QUALITY("Quality distribution", "quality.distribution", List.of(
				List.of(READS_BY_QUALITY_PLOT, "Per-sequence", "Sequences (%)",
						"Summarizes the distribution of average sequence quality scores. The quality of a sequence is calculated as the arithmetic mean of its base qualities.\n"
								+ "x - y: PHRED range\n" + "The columns contain the number of sequences observed at that qual. score normalized to the total number of sequences"),
				List.of(BASE_QUALITY_SCALED_PLOT, "Per-base", "Mean median PHRED score",
						"Summarizes the base-quality distribution along the base positions.\n" + "p - r: The base positions in the read\n"
								+ "The columns contain the mean of the median of quality scores observed at the base positions"))
		, SectionBuilderUtils.getOpenIntervalColumns(65, "")),
		ENRICHED("Enriched 5mer", "enriched.5mer", ENRICHED_5MER_PLOT, "", "Mean coverage (%)",
				"Summarizes the most-overrepresented 5mer. The over-representation of a 5mer is calculated as the ratio of the expected and observed 5mer frequency. The expected frequency is calculated as product of the empirical nucleotide probabilities that make up the k-mer. (5mers that contain ambiguous bases are ignored)\n"
						+ "p - r: The base positions in the read\n"
						+ "The columns contain the mean number of times the most enriched 5mer has been observed at the base positions normalized to all 5mers observed at those positions"),
		/**
		 * Single element with table columns, so that element is per-sequence and isPerBase returns
		 * false for it.
		 */
		DUPLICATION("Sequence duplication levels", "duplication", SERIES_DUPLICATION_PLOT, "", "Relative sequence count",
				"Summarizes the duplication level distribution. Duplication levels are simply the count of how often a particular sequence has been found.\n"
						+ "x - y: sequence duplication range\n"
						+ "The columns contain the number of sequences that have been found that many times normalized to the number of unique sequences",
				SectionBuilderUtils.getOpenIntervalColumns(100, ""));
		
		
		private final String caption;
		private final String keySuffix;
		/**
		 * Size of the element list given to the primary constructor; every per-element list below
		 * has this length.
		 */
		private final int elementCount;
		/**
		 * Filled by add in element order, while the other per-element lists are pre-sized and set
		 * by index.
		 */
		private final List<ReportElementIdentifier> elementIdentifiers = new ArrayList<>();
		private final List<String> elementTitles = new ArrayList<>();
		/**
		 * Null for categories whose elements are all per base; read by getTableColumns and
		 * isPerBase.
		 */
		private final List<Pair<String, ReportTableColumnIdentifier>> tableColumns;
		private final List<String> plotYTitles = new ArrayList<>();
		/**
		 * One list per element, which may be empty, as for nucleotide elements 1 to 3.
		 */
		private final List<List<String>> explanations = new ArrayList<>();

		// Each element list holds: identifier, title, plot y-title, followed by any explanation lines
		@SuppressWarnings("unchecked")
		QcReadsCategory(String caption, String keySuffix, List<List<Object>> elementInfo, List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
			this.caption = caption;
			this.keySuffix = keySuffix;
			this.elementCount = elementInfo.size();
			
			// Pre-fills titles, y-titles and explanations with one blank per element so the loop
			// can set them by index.
			this.elementTitles.addAll(elementInfo.stream().map(l -> "").collect(Collectors.toList()));
			this.plotYTitles.addAll(elementInfo.stream().map(l -> "").collect(Collectors.toList()));
			this.explanations.addAll(elementInfo.stream().map(l -> new ArrayList<String>()).collect(Collectors.toList()));
			
			for (int i = 0; i < elementCount; i++) {
				List<Object> list = elementInfo.get(i);
				// Each check rethrows the same IllegalArgumentException through wrapException.
				// Because this runs while the enum constants are created, a failure stops the enum
				// class from initializing.
				try {
					if (list.size() < 2)
						throw new IllegalArgumentException("Expected at least 2 elements in the list, but found " + list.size() + " elements");
				} catch (IllegalArgumentException ex) {
					throw wrapException(ex);
				}
				
				// index walks the fixed slots: identifier at 0, title at 1, y-title at 2.
				int index = 0;
				try {
					if (!(list.get(index) instanceof ReportElementIdentifier))
						throw new IllegalArgumentException(
								"Expected to find a ReportElementIdentifier, but got instead " + list.get(index).getClass().getSimpleName());
				} catch (IllegalArgumentException ex) {
					throw wrapException(ex);
				}
				
				this.elementIdentifiers.add((ReportElementIdentifier) list.get(index++));
				try {
					if (!(list.get(index) instanceof String))
						throw new IllegalArgumentException("Expected to find a String, but got instead " + list.get(index).getClass().getSimpleName());
				} catch (IllegalArgumentException ex) {
					throw wrapException(ex);
				}
				this.elementTitles.set(i, (String) list.get(index++));
				try {
					if (!(list.get(index) instanceof String))
						throw new IllegalArgumentException("Expected to find a String, but got instead " + list.get(index).getClass().getSimpleName());
				} catch (IllegalArgumentException ex) {
					throw wrapException(ex);
				}
				this.plotYTitles.set(i, (String) list.get(index++));
				// Everything after the y-title becomes explanation text via String.valueOf. E.g.
				// the GC per-sequence entry has size 4, so only slot 3 is added, as one string
				// with its line breaks.
				this.explanations.get(i).addAll(IntStream.range(index, list.size()).mapToObj(nr -> String.valueOf(list.get(nr))).collect(Collectors.toList()));
			}
			
			// Stored as given; null marks a category without per-sequence columns.
			this.tableColumns = tableColumns;
		}
		
		// Returns the given exception unchanged
		private static IllegalArgumentException wrapException(IllegalArgumentException ex) {
			return ex;
		}

		/**
		 * Single-element form with table columns, used by DUPLICATION.
		 */
		QcReadsCategory(String caption, String keySuffix, ReportElementIdentifier elementIdentifier, String elementTitle, String plotYTitle,
				String explanation, List<Pair<String, ReportTableColumnIdentifier>> tableColumns) {
			this(caption, keySuffix, List.of(List.of(elementIdentifier, elementTitle, plotYTitle, explanation)), tableColumns);
		}
		
		/**
		 * Multi-element form without table columns (null), used by NUCLEOTIDE.
		 */
		QcReadsCategory(String caption, String keySuffix, List<List<Object>> elementInfo) {
			this(caption, keySuffix, elementInfo, null);
		}
		
		/**
		 * Single-element form without table columns, used by COVERAGE and ENRICHED. Their element
		 * title is empty, and getElementTitle returns "" for a single element in any case.
		 */
		QcReadsCategory(String caption, String keySuffix, ReportElementIdentifier elementIdentifier, String elementTitle, String plotYTitle, String explanation) {
			this(caption, keySuffix, List.of(List.of(elementIdentifier, elementTitle, plotYTitle, explanation)));
		}
	}
}
