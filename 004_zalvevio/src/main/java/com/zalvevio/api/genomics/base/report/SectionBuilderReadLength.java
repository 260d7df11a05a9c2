package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Common class for section builders using the read length distribution of mapped data
 *
 * See method documentation on abstract super class {@link com.zalvevio.api.genomics.base.report.SectionBuilder}.
 *
 */
public abstract class SectionBuilderReadLength extends SectionBuilder {
	
	/** Smallest window size  */
	private static final int SMALLEST_WINDOW = 5;
	
	/** Approximate number of windows */
	private static final int NO_WINDOWS = 10;
	
	/** The maximum read length */
	private int readMaxLength;
	
	// =========================================================================================================
	// =========================================================================================================
	// =========================================================================================================

	public interface SectionReadLength extends Section {
		boolean isReadLengthDistribution(int elementIndex);
	}
	
	// ****************************************** CONSTRUCTOR ******************************************
	
	public SectionBuilderReadLength(ReportElementContainerBuilder builder, boolean collapsed, boolean alwaysShowTables, boolean disableDynamicElements) {
		super(builder, collapsed, alwaysShowTables, disableDynamicElements);
		
		// Integer.MIN_VALUE marks the maximum as not yet known; any value of zero or more counts
		// as set.
		this.readMaxLength = Integer.MIN_VALUE;
	}
	
	// ****************************************** INTERFACE OVERRIDE ******************************************
	
	
	@Override
	public void updateCommonInfo(Map<String, List<?>> commonInfoMap) {
		// can update max length
		final List<?> commonInfo = commonInfoMap.get("qiagen.gxwb.read.length.section");
		// A missing or empty entry leaves the current maximum unchanged.
		if (commonInfo == null || commonInfo.isEmpty()) {
			return;
		}
		// Only the first entry is read, and it must be a Number; anything else raises
		// IllegalArgumentException.
		final Object commonInfo0 = commonInfo.get(0);
		if (!(commonInfo0 instanceof Number)) {
			throw new IllegalArgumentException("The commonInfo for " + SectionBuilderReadLength.class.getSimpleName() + " should contain a number in the first entry but is a " + commonInfo.getClass().getSimpleName());
		}
		// Taking the maximum means merging info from several builders can only raise the length,
		// never lower it.
		readMaxLength = Math.max(((Number) commonInfo0).intValue(), readMaxLength);
	}
	
	@Override
	public Map<String, List<?>> getCommonInfo() {
		// Publishes MIN_VALUE while unset; a receiving builder's max keeps its own value in that
		// case.
		return Map.of("qiagen.gxwb.read.length.section", List.of(readMaxLength));
	}
	
	@Override
	protected void updateCommonInfo(Section sec) {
		// Only elements flagged as read length distributions feed the maximum; their set values
		// must be Numbers.
		if (sec instanceof SectionReadLength) {
			for (int elementIndex = 0; elementIndex < sec.getNumberOfElements(); elementIndex++) {
				if (!((SectionReadLength) sec).isReadLengthDistribution(elementIndex)) {
					continue;
				}
				final ElementData elementData = getElementData(elementIndex);
				if (elementData == null) {
					continue;
				}
				for (SampleIdentifier sample : elementData.getSamples()) {
					for (int i = 0; i < elementData.getSize(sample); i++) {
						final Object v = elementData.getValue(sample, i);
						if (SectionBuilderUtils.isSet(v)) {
							updateReadMaxLength(((Number) v).intValue());
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void addValuesFromCombinedReport(SampleIdentifier sampleIdentifier, String removeSuffix, Section sec) {
		final ReportQuerying querying = ReportQuerying.forReport(sampleIdentifier.getReport());
		// When the combined report holds a combined plot, that one plot carries every element, so
		// only index 0 is read.
		final int nElements = SectionBuilderUtils.combinedReportHasCombinedPlot(querying, sec) ? 1 : sec.getNumberOfElements();
		for (int elementIndex = 0; elementIndex < nElements; elementIndex++) {
			if (sec.isPerBase(elementIndex)) {
				addPerBaseFromCombinedReport(querying, removeSuffix, sec, elementIndex);
			} else {
				addFromCombinedReport(querying, removeSuffix, sec, elementIndex);
			}
		}
		
		// update common info
		updateCommonInfo(sec);
	}
	
	// ****************************************** EXTENDING ******************************************
	
	/**
	 * Retrieves the table columns without modifications but always named with correct sizes.
	 */
	protected final List<Pair<String, ReportTableColumnIdentifier>> getBaseColumns() {
		return getBaseColumns("");
	}
	
	/**
	 * Retrieves the table columns including the specified sample name without modifications but always named with correct sizes.
	 */
	protected final List<Pair<String, ReportTableColumnIdentifier>> getBaseColumns(String sample) {
	
		// Without a known maximum there are no intervals, so no columns.
		if (!isReadMaxLengthSet()) {
			return List.of();
		}
		
		final int windowSize = getWindowSize();
		final List<Pair<String, ReportTableColumnIdentifier>> baseColumns = new ArrayList<>();
		// Starts at 1 and steps by the window while below the maximum; e.g. max 151, window 20
		// gives eight columns "1 - 20" to "141 - 160", so the last one can run past the maximum.
		for (int startInterval = 1; startInterval < readMaxLength; startInterval += windowSize) {
			final int endInterval = startInterval + windowSize - 1;
			baseColumns.add(Pair.of(startInterval + " - " + endInterval + (sample.isBlank() ? "" : (" " + sample)), SectionBuilderUtils.getIntervalColumnIdentifier(startInterval, endInterval)));
		}
		return baseColumns;
	}
	
	/**
	 * Updates the maximum read length
	 */
	protected final void updateReadMaxLength(int length) {
		// Never lowers the maximum.
		readMaxLength = Math.max(readMaxLength, length);
	}
	
	/**
	 * Updates the maximum read length
	 */
	protected final void updateReadMaxLength(List<? extends Number> maxReadLengths) {
		// An empty list, or one with no set values, yields MIN_VALUE and leaves the maximum
		// unchanged.
		updateReadMaxLength(maxReadLengths.stream().mapToInt(Number::intValue).filter(SectionBuilderUtils::isSet).max().orElse(Integer.MIN_VALUE));
	}
	
	/**
	 * Add base summaries to an element from a table or a plot without specified columns.
	 * <br>
	 * See {@link SectionBuilderUtils#getSummariesFromDataSeries(com.zalvevio.api.clc.datatypes.graph.DataSeries, int[], boolean, boolean, Double, Double)} for further information.
	 * 
	 * @param sample The sample identifier
	 * @param elem The element identifier
	 * @param elemIndex The element index. Must match the element index of the report section
	 * @param multiplier Store the values times this multiplier
	 * @param totalReadCount The total read count used for padding the data series with zeros
	 */
	protected final void addBaseSummaries(
							    			SampleIdentifier sample,
							    			ReportElementIdentifier elem,
							    			int elemIndex,
							    			double multiplier,
							    			int totalReadCount) {
		
		// add values
		addBaseSummaries(sample, elem, null, null, null, null, elemIndex, multiplier, totalReadCount);
	}
	
	/**
	 * Add base summaries to an element from a sum over multiple table columns.
	 * <br>
	 * See
	 * {@link #addBaseSummaries(SampleIdentifier, ReportElementIdentifier, ReportTableColumnIdentifier, Function, ReportTableColumnIdentifier, Function, int, double, int)} 
	 * for further information.
	 * 
	 * @param sample The sample identifier
	 * @param elem The element identifier
	 * @param column1 The table column identifier 1 (should represent ordered intervals)
	 * @param map1 The map function to apply on the values in column 1
	 * @param column2 The table column identifier 2 (should represent ordered intervals)
	 * @param map2 The map function to apply on the values in column 2
	 * @param elemIndex The element index. Must match the element index of the report section
	 * @param totalReadCount The total read count used for padding the data series with zeros
	 */
	protected final void addBaseSummaries(
							    			SampleIdentifier sample,
							    			ReportElementIdentifier elem,
							    			ReportTableColumnIdentifier column1,
							    			Function<ReportTableCellQuerying, Number> map1,
							    			ReportTableColumnIdentifier column2, 
							    			Function<ReportTableCellQuerying, Number> map2,
							    			int elemIndex, 
							    			int totalReadCount) {
		
		// Equivalent to a multiplier of 1.0.
		addBaseSummaries(sample, elem, column1, map1, column2, map2, elemIndex, 1.0, totalReadCount);
	}
	
	/**
	 * Add base summaries to an element from a data series.
	 * <br>
	 * See {@link SectionBuilderUtils#getSummariesFromDataSeries(com.zalvevio.api.clc.datatypes.graph.DataSeries, int[], boolean, boolean, Double, Double)} for further information.
	 * 
	 * @param sample The sample identifier
	 * @param series The data series
	 * @param elemIndex The element index. Must match the element index of the report section
	 * @param totalReadCount The total read count used for padding the data series with zeros
	 * 
	 */
	protected final void addBaseSummaries(SampleIdentifier sample, DataSeries series, int elemIndex, int totalReadCount) {
		// Equivalent to a multiplier of 1.0.
		addBaseSummaries(sample, series, elemIndex, 1.0, totalReadCount);
	}
	
	/**
	 * Add base summaries to an element from a data series.
	 * <br>
	 * See {@link SectionBuilderUtils#getSummariesFromDataSeries(com.zalvevio.api.clc.datatypes.graph.DataSeries, int[], boolean, boolean, Double, Double)} for further information.
	 * 
	 * @param sample The sample identifier
	 * @param series The data series
	 * @param elemIndex The element index. Must match the element index of the report section
	 * @param multiplier Store the values times this multiplier
	 * @param totalReadCount The total read count used for padding the data series with zeros
	 * @see SectionBuilderUtils#getSummariesFromDataSeries(com.zalvevio.api.clc.datatypes.graph.DataSeries, int[], boolean, boolean, Double, Double)
	 */
	protected final void addBaseSummaries(SampleIdentifier sample, DataSeries series, int elemIndex, double multiplier, int totalReadCount) {
		// intervals
		final int[] baseIntervals = getBaseIntervals();
		// Nothing is added while the maximum read length is unset.
		if (baseIntervals.length > 0) {
			
			// process data
			List<?> values = SectionBuilderUtils.getSummariesFromDataSeries(
					SectionBuilderUtils.padWithZero(series, totalReadCount), 
					baseIntervals, 
					false, 
					true, 
					Double.valueOf(baseIntervals[0]), 
					null);
			
			// convert back to double
			values = values.stream()
							.map(o -> o instanceof Number ? ((Number) o).doubleValue() : o)
							.collect(Collectors.toList());
			
			// add values
			addRow(sample, values, elemIndex, multiplier);
		}
	}
	
	// ****************************************** HELPER FUNCTIONS ******************************************
	
	private void addPerBaseFromCombinedReport(ReportQuerying querying, String removeSuffix, Section sec,
			int elementIndex) {
		// relevant intervals
		final List<Integer> starts = SectionBuilderUtils.getBaseIntervals(SectionBuilderUtils.getColumnsIdentifiers(sec, elementIndex));
		
		// element
		final ReportElementIdentifier elemIdentifier = sec.getElementIdentifier(elementIndex);
		// When the element is absent or of another type, no values are added, but problem
		// explanations are still collected.
		final ReportElement element = querying.tryForElement(elemIdentifier);
		if (element instanceof ReportStructuredTableElement) {
			addPerBaseFromCombinedTable((ReportStructuredTableElement) element, starts, removeSuffix, elementIndex);
		} else if (element instanceof ReportGraphicsElement && ((ReportGraphicsElement) element).getOriginLink() instanceof CombinedReportBoxPlot) {
			addPerBaseFromCombinedPlot(sec, (CombinedReportBoxPlot) ((ReportGraphicsElement) element).getOriginLink(), starts, elementIndex);
		}
		addProblemExplanations(querying, elementIndex, elemIdentifier);
	}

	private void addPerBaseFromCombinedTable(ReportStructuredTableElement element, List<Integer> starts,
			String removeSuffix, int elementIndex) {
		// relevant intervals
		final List<ReportTableColumnIdentifier> baseColumns = SectionBuilderUtils.getColumnIdentifiers(element);
		// The first column is left out of the interval columns; this needs a mutable list.
		baseColumns.remove(0);
		final List<Integer> baseIntervals = SectionBuilderUtils.getBaseIntervals(baseColumns);
		// The suffix is removed only when the table has exactly one row; rows of multi-row tables
		// keep their names unchanged.
		final String removeSuffixfinal = element.getTable().getRowCount() == 1 ? removeSuffix : null;
		// read values
		for (ReportTableRow row : element.getTable().getRows()) {
			// create row identifiers
			final SampleIdentifier sample = SectionBuilderUtils.getSampleIdentifier(row.getIdentifier(), removeSuffixfinal);
			// Rebuilt with the normalised sample identifier, keeping the original cells.
			final ReportTableRow newRow = new ReportTableRow(sample.toRowIdentifier(), row.getCells());
			
			// add values
			addRow(SectionBuilderUtils.getUpdatedBaseRow(starts, baseIntervals, newRow), elementIndex);
		}
	}

	private void addPerBaseFromCombinedPlot(Section sec, CombinedReportBoxPlot plot, List<Integer> starts,
			int elementIndex) {
		
		// relevant intervals
		final List<Integer> baseIntervals = IntStream.range(0, plot.getSeriesCount())
												    .mapToObj(k -> plot.getSeries(k).getName())
												    .map(SectionBuilderUtils::getBaseInterval)
												    .distinct()
												    .sorted()
												    .collect(Collectors.toList());
		
		final ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();
		final List<Pair<Integer, Integer>> elementAndColumnIndexes;
		// A combined plot maps its series onto columns of all elements; otherwise only onto
		// columns of elementIndex.
		if (Section.canCombinePlots(sec)) {
			elementAndColumnIndexes = SectionBuilderUtils.getElementAndColumnIndexes(sec, plot);
		} else {
			elementAndColumnIndexes = SectionBuilderUtils.getElementAndColumnIndexes(sec, elementIndex, plot);
		}
		final List<Integer> elementIndexes = elementAndColumnIndexes.stream()
																	.map(Pair::left)
																	.distinct()
																	.collect(Collectors.toList());
		
		for (int i = 0; i < rowIdentifiers.length; i++) {
			
			// create row identifiers
			final SampleIdentifier sample = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[i], null);
			
			// get everything from plot
			final List<List<Object>> elementsValues = IntStream.range(0, sec.getNumberOfElements())
													 	   .mapToObj(k -> new ArrayList<Object>(Collections.nCopies(sec.getNumberOfColumns(k), NullType.DOUBLE)))
													 	   .collect(Collectors.toList());
			for (int j = 0; j < plot.getSeriesCount(); j++) {
				// Each series must hold one y value per row identifier, indexed by row i.
				final double[] yData = plot.getSeries(j).getYdata();
				elementsValues.get(elementAndColumnIndexes.get(j).left())
					  	  	  .set(elementAndColumnIndexes.get(j).right(), yData[i]);
			}
			// Only elements that some series maps to receive a row.
			for (int elementIdx : elementIndexes) {
				
				// update values
				final List<Object> values = SectionBuilderUtils.getUpdatedBaseValues(starts, baseIntervals, elementsValues.get(elementIdx));
				
				// add values
				addRow(sample, values, elementIdx);
			}
		}
	}
	
	/**
	 * Builds a data series from the table or plot of the sample's own report, then summarises it
	 * over the base intervals.
	 */
	private void addBaseSummaries(SampleIdentifier sample, ReportElementIdentifier elem,
			ReportTableColumnIdentifier column1, Function<ReportTableCellQuerying, Number> map1, 
			ReportTableColumnIdentifier column2, Function<ReportTableCellQuerying, Number> map2, 
			int elemIndex, double multiplier, int totalReadCount) {
		
		// data series
		final ReportQuerying querying = ReportQuerying.forReport(sample.getReport());
		final DataSeries series = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying, elem, column1, map1, column2, map2);

		addBaseSummaries(sample, series, elemIndex, multiplier, totalReadCount);
	}
	
	private int getWindowSize() {
		if (!isReadMaxLengthSet()) { 
			return 0; 
		} else {
			// Integer division; e.g. max 151 gives 15, and the loop doubles 5 to 10 to 20, the
			// first value not below 15.
			int tentativeWindowSize = (int) (readMaxLength / NO_WINDOWS);
			int finalWindowSize = SMALLEST_WINDOW;
			while (tentativeWindowSize > finalWindowSize) { finalWindowSize *= 2; }
			// Always 5 times a power of two, never 0, so the modulo in getBaseIntervals is defined
			// even for a maximum of 0.
			return finalWindowSize;
		}
	}
	
	private int[] getBaseIntervals() {
		if (!isReadMaxLengthSet()) { 
			return new int[] {}; 
		} else {
			final int windowSize = getWindowSize();
			// Yields every window start up to max + window - 1; e.g. max 151, window 20 gives 1,
			// 21, ..., 161, one more than the column starts.
			return IntStream.range(1, readMaxLength + windowSize)
							.filter(num -> (num - 1) % windowSize == 0)
							.boxed()
							.collect(Collectors.toList())
							.stream().mapToInt(i -> i).toArray();
		}
	}
	
	private boolean isReadMaxLengthSet() {
		// Zero counts as set; only negative values, such as the initial MIN_VALUE, mean unset.
		return readMaxLength >= 0;
	}
	
}
