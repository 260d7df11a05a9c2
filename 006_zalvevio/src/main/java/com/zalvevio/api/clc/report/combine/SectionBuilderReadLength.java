/*
 * Builds combined-report sections whose per-base columns are windows of read positions, sized from
 * the longest read seen across samples. prepareReport has subclasses fill readMaxLength through
 * determineMaxReadLength before any columns or rows are built, because getBaseColumns,
 * getBaseIntervals and getWindowSize all derive from that one shared field. Rows come either from
 * per-sample data series, which addBaseSummaries summarises into the windows, or from an already
 * combined report. In that case, table cells or box-plot series laid out in the report's own
 * windows are re-bucketed into the current ones. The ReadLengthSubsection inner class gives
 * subsections the window columns from the enclosing builder's state.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.support.CombinedReportTableAccessor;
import com.zalvevio.api.clc.report.combine.support.PlotOrTableContentsSection;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public abstract class SectionBuilderReadLength extends SectionBuilder {
    /**
     * Lower bound of the window width; getWindowSize starts here and doubles, so widths are always
     * 5 times a power of two.
     */
    private static final int SMALLEST_WINDOW = 5;

    /**
     * Target number of windows; the raw width is the max read length divided by this, before
     * getWindowSize rounds it up.
     */
    private static final int NO_WINDOWS = 10;

    /**
     * Longest read length seen so far, and it only grows through updateReadMaxLength.
     * Integer.MIN_VALUE marks it as unset, and any value of zero or more counts as set, which
     * decides whether windows exist at all.
     */
    private int readMaxLength = Integer.MIN_VALUE;

    public SectionBuilderReadLength(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public void prepareReport(Collection<? extends SampleIdentifier> sectionReports) {
        // Must run before columns or rows are built, so the window layout covers every sample in
        // the collection.
        determineMaxReadLength(sectionReports);
    }

    /**
     * The function determineMaxReadLength() is called to determine the maximum read length across samples
     * @param sectionReports is the collection of reports for which sections will be built
     */
    protected abstract void determineMaxReadLength(Collection<? extends SampleIdentifier> sectionReports);

    /**
     * Reads the max length from a combined report, first from the primary section's values. Only
     * if none of those is set does it use the interval starts named in per-base subsections'
     * columns or plot series. Both passes run inside the callback given to
     * doFakeAddFromCombinedReport together with the primary section, sample and report.
     */
    protected void determineMaxReadLengthFromCombinedReport(Section primaryReadLengthSection, List<? extends ReadLengthSubsection> readLengthSubSections, SampleIdentifier sampleIdentifier, Report report) {
        doFakeAddFromCombinedReport(sampleIdentifier, report, primaryReadLengthSection, () -> {
            boolean updatedByPrimeryReadLength = updateMaxReadLengthFromCombinedReportPrimaryReadLength(primaryReadLengthSection);
            if (!updatedByPrimeryReadLength) {
                //if none of the read's could be set from primary read length, also consider per base sub sections
                updateMaxReadLengthFromCombinedReportPerBaseSubSections(readLengthSubSections, sampleIdentifier, report);
            }
        });
    }

    /**
     * Walks every element, sample and column of the element data and feeds each set value to
     * updateReadMaxLength, truncated to int. Elements with no data are skipped. Returns true if at
     * least one value was set, which tells the caller whether the per-base fallback is needed.
     */
    private boolean updateMaxReadLengthFromCombinedReportPrimaryReadLength(Section primaryReadLengthSection) {
        int elementCount = primaryReadLengthSection.getNumberOfElements();
        boolean updatedAny = false;
        for (int elementIndex = 0; elementIndex < elementCount ; elementIndex++) {
            ElementData elementData = getElementData(elementIndex);
            if (elementData != null) {
                List<SampleIdentifier> samples = elementData.getSamples();
                for (SampleIdentifier sampleId : samples) {
                    int columnCount = elementData.getSize(sampleId);
                    for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                        Object value = elementData.getValue(sampleId, columnIndex);
                        if (SectionBuilderUtils.isSet(value)) {
                            // Values passing isSet are cast to Number, so a set value of another
                            // type would throw ClassCastException.
                            Number n = (Number) value;
                            updateReadMaxLength(n.intValue());
                            updatedAny = true;
                        }
                    }
                }
            }
        }
        return updatedAny;
    }

    /**
     * Fallback for reports without primary length values. For each per-base element of each
     * subsection, it collects interval starts from the table's column identifiers or from the box
     * plot's series names and treats each start as a candidate max length. Missing elements, or
     * elements of other kinds, yield no intervals.
     */
    private void updateMaxReadLengthFromCombinedReportPerBaseSubSections(List<? extends ReadLengthSubsection> readLengthSubSections, SampleIdentifier sectionReport, Report report) {
        ReportQuerying reportQuerying = queryReport(report);
        for (ReadLengthSubsection subSection : readLengthSubSections) {
            for (int elementIndex = 0; elementIndex < subSection.getNumberOfElements(); elementIndex++) {
                if (subSection.isPerBase(elementIndex)) {
                    ReportElementIdentifier elementIdentifier = subSection.getElementIdentifier(elementIndex);
                    ReportElement element = reportQuerying.tryForElement(elementIdentifier);
                    List<Integer> originalIntervals;
                    if (element instanceof ReportStructuredTableElement) {
                        ReportStructuredTableElement rste = (ReportStructuredTableElement) element;
                        ReportTable table = rste.getTable();
                        // Only column identifiers are read from this accessor, so the sample name
                        // passed here does not affect the result.
                        String dummySampleName = "notRelevantForColumnsOnly";
                        CombinedReportTableAccessor accessor = CombinedReportTableAccessor.forTable(table, sectionReport, dummySampleName);
                        List<? extends ReportTableColumnIdentifier> tableColumnIdentifiers = accessor.getColumnIdentifiers();
                        originalIntervals = getNotNullBaseIntervals(tableColumnIdentifiers);
                       } else if (element instanceof ReportGraphicsElement) {
                        ReportGraphicsElement rge = (ReportGraphicsElement) element;
                        if (rge.getOriginLink() instanceof CombinedReportBoxPlot) {
                            CombinedReportBoxPlot bp = (CombinedReportBoxPlot) rge.getOriginLink();
                            originalIntervals = getIntervalsFromPlot(bp);
                        } else {
                            originalIntervals = Collections.emptyList();
                        }
                    } else {
                        originalIntervals = Collections.emptyList();
                    }
                    // E.g. intervals 1, 21 and 41 raise readMaxLength to at least 41.
                    for (int originalInterval : originalIntervals) {
                        updateReadMaxLength(originalInterval);
                    }
                }
            }
        }
    }

    /**
     * The function addValuesFromCombinedReport() handles calculation of summaries when combining reports has already
     * been done
     * @param id is the sample identifier
     * @param sampleName is the (alias for the) sample name
     * @param section is the section in question
     */
    @Override
    protected void addValuesFromCombinedReport(SampleIdentifier id, String sampleName, Section section) {
        ReportQuerying querying = queryReport(id.getReport());
        // When combinedReportHasCombinedPlot is true only element 0 is visited; otherwise every
        // element of the section is, each routed by whether it is per-base.
        int maxElement = SectionBuilderUtils.combinedReportHasCombinedPlot(querying,section) ? 1 : section.getNumberOfElements();
        for (int elementIndex = 0 ; elementIndex < maxElement ; elementIndex++) {
            if (section.isPerBase(elementIndex)) {
                addPerBaseFromCombinedReport(id, querying, sampleName, section, elementIndex);
            } else {
                addFromCombinedReport(id, querying, sampleName, section, elementIndex);
            }
        }
    }

    /**
     * The function getBaseColumns() is used to supply columns in table elements
     * @param columnType is the TableColumnValueType to use
     * @return is the list of column definitions
     */
    protected final List<? extends TableColumnDefinition> getBaseColumns(TableColumnValueType columnType) {
        // Same columns with no unit suffix on the headers.
        return getBaseColumns("", columnType);
    }

    /**
     * The function getBaseColumns() is used to supply columns in table elements
     * @param symbol is the symbol to use for the base header
     * @param columnType is the TableColumnValueType to use
     * @return is the list of column definitions
     */
    protected final List<? extends TableColumnDefinition> getBaseColumns(String symbol, TableColumnValueType columnType) {
        // An unset max length gives no columns; this early return also keeps the zero width that
        // getWindowSize returns when unset from making the loop below run forever.
        if (!isReadMaxLengthSet()) {
            return List.of();
        }
        int windowSize = getWindowSize();
        List<TableColumnDefinition> columns = new ArrayList<>();
        // Example: readMaxLength 150 gives window 20, so starts 1, 21, ..., 141 and eight columns
        // "1 - 20" to "141 - 160"; the last window may end past the max length. With readMaxLength
        // 0 the loop adds nothing.
        for (int i = 1; i <readMaxLength ; i+=windowSize) {
            int intervalStart = i;
            int intervalEnd = intervalStart+windowSize-1;
            // A non-blank symbol is appended after a space, e.g. "1 - 20 bp" for symbol "bp".
            String interval = intervalStart + " - " + intervalEnd + (symbol.isBlank()?"":" "+symbol);
            ReportTableColumnIdentifier columnIdentifier = SectionBuilderUtils.getIntervalColumnIdentifier(intervalStart, intervalEnd);
            columns.add(TableColumnDefinition.of(interval, columnIdentifier, columnType));
        }
        return columns;
    }

    protected final void updateReadMaxLength(int readLength) {
         // Only ever raises the max; a smaller argument, including Integer.MIN_VALUE, leaves it
         // unchanged.
         readMaxLength = Math.max(readMaxLength, readLength);
    }

    protected final void updateReadMaxLength(List<? extends Number> readLengthDistributionSummary) {
        // Takes the largest set value in the list. An empty list, or one with no set values,
        // yields Integer.MIN_VALUE, which changes nothing.
        updateReadMaxLength(readLengthDistributionSummary.stream().mapToInt(n -> n.intValue()).filter(d -> SectionBuilderUtils.isSet(d)).max().orElse(Integer.MIN_VALUE));
    }

    protected final void addBaseSummaries(SampleIdentifier id, ReportElementIdentifier identifier, int index, double scale, int readLength) {
        // Passes null column identifiers and getters on to getDataSeriesFromTableOrPlot.
        addBaseSummaries(id, identifier, null, null, null, null, index, scale, readLength);
    }

    protected final void addBaseSummaries(SampleIdentifier id, ReportElementIdentifier identifier, ReportTableColumnIdentifier columnIdentifierX, Function<ReportTableCellQuerying, Number> getValueX,
                                          ReportTableColumnIdentifier columnIdentifierY, Function<ReportTableCellQuerying, Number> getValueY, int index, int readLength) {
        addBaseSummaries(id, identifier, columnIdentifierX, getValueX, columnIdentifierY, getValueY, index, 1.0, readLength);
    }

    protected final void addBaseSummaries(SampleIdentifier id, DataSeries data, int index, int readLength) {
        addBaseSummaries(id, data, index, 1.0, readLength);
    }

    /**
     * Summarises a sample's data series over the current windows and adds it as row index. The
     * series is zero-padded up to readLength first, and numeric summaries are widened to double
     * while other entries pass through unchanged. Nothing is added while the max length is unset,
     * because getBaseIntervals is then empty.
     */
    protected final void addBaseSummaries(SampleIdentifier id, DataSeries data, int index, double scale, int readLength) {
        int[] baseIntervals = getBaseIntervals();
        if (baseIntervals.length > 0) {
            // The interval array holds one more start than there are columns, e.g. 1, 21, ..., 161
            // for max length 150, so every window has its start and the next start; its first
            // entry is also passed separately as a double.
            List<Object> summaries = SectionBuilderUtils.getSummariesFromDataSeries(SectionBuilderUtils.padWithZero(data, readLength), baseIntervals,false, true,(double) baseIntervals[0], null);
            summaries = summaries.stream().map(s -> (s instanceof Number) ?((Number) s).doubleValue(): s ).collect(Collectors.toList());
            addRow(id, summaries, index, scale);
        }
    }

    /**
     * Re-buckets one per-base element of a combined report into this section's windows, which are
     * parsed from the section's own column identifiers. Tables and combined box plots are handled,
     * while other element kinds add no rows. Problem explanations are added for the element in
     * every case.
     */
    private void addPerBaseFromCombinedReport(SampleIdentifier reportId, ReportQuerying querying, String sampleName, Section section, int elementIndex) {
        List<ReportTableColumnIdentifier> sectionColumnIdentifiers = SectionBuilderUtils.getColumnsIdentifiers(section, elementIndex);
        List<Integer> baseIntervals = SectionBuilderUtils.getBaseIntervals(sectionColumnIdentifiers);
        ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
        ReportElement element = querying.tryForElement(elementIdentifier);
        if (element instanceof ReportStructuredTableElement) {
            ReportStructuredTableElement rse = (ReportStructuredTableElement) element;
            addPerBaseFromCombinedTable(reportId, rse, baseIntervals, sampleName, elementIndex);
        } else if (element instanceof ReportGraphicsElement) {
            ReportGraphicsElement rge = (ReportGraphicsElement) element;
            if (rge.getOriginLink() instanceof CombinedReportBoxPlot) {
                CombinedReportBoxPlot bp = (CombinedReportBoxPlot) rge.getOriginLink();
                addPerBaseFromCombinedPlot(section, bp, baseIntervals, elementIndex);
            }
        }
        addProblemExplanationsFromCombinedReport(querying, elementIndex, elementIdentifier);
    }

    /**
     * Each combined-table row carries its own sample identifier, so one table yields one row per
     * sample for the given element.
     */
    private void addPerBaseFromCombinedTable(SampleIdentifier reportId, ReportStructuredTableElement tableElement, List<Integer> baseIntervals, String sampleName, int elementIndex) {
        ReportTable table = tableElement.getTable();
        CombinedReportTableAccessor accessor = CombinedReportTableAccessor.forTable(table, reportId, sampleName);
        List<? extends ReportTableColumnIdentifier> tableColumnIdentifiers = accessor.getColumnIdentifiers();
        List<Integer> originalIntervals = getNotNullBaseIntervals(tableColumnIdentifiers);
        List<? extends CombinedReportTableAccessor.CombinedReportTableRow> rows = accessor.getRows();
        for (CombinedReportTableAccessor.CombinedReportTableRow row : rows) {
            SampleIdentifier id = row.getSampleIdentifier();
            // Cells are laid out in the report's original windows and are moved into the section's
            // windows here.
            List<? extends ReportTableCell> withUpdatedBase = getUpdatedBaseCells(baseIntervals, originalIntervals, row.getCells());
            addRowFromCombined(id, withUpdatedBase, elementIndex);
        }
    }

    /**
     * Keeps the first cell, the sample identifier, and re-buckets the rest from originalIntervals
     * to baseIntervals. When re-bucketing changes nothing the original cell objects are kept;
     * otherwise fresh cells are built from the new values. The list must hold at least the sample
     * cell, or get(0) throws.
     */
    private static List<? extends ReportTableCell> getUpdatedBaseCells(List<Integer> baseIntervals, List<Integer> originalIntervals, List<? extends ReportTableCell> originalCells) {
        List<ReportTableCell> cells = new ArrayList<>();
        //SampleIdentifier is the first cell
        SectionBuilderAsserts.assertFirstCellIsSampleIdentifier();
        cells.add(originalCells.get(0));
        List<? extends ReportTableCell> restOfOriginalCells = originalCells.subList(1, originalCells.size());
        List<Object> originalValues = restOfOriginalCells.stream().map(cell -> cell.getValue().getValue()).collect(Collectors.toList());
        List<Object> updatedBaseValues = SectionBuilderUtils.getUpdatedBaseValues(baseIntervals, originalIntervals, originalValues);
        if (updatedBaseValues.equals(originalValues)) {
            cells.addAll(restOfOriginalCells);
        } else {
            for (Object value : updatedBaseValues) {
                ReportTableCellValue cellValue = toCellValue(value);
                cells.add(new ReportTableCell(cellValue));
            }
        }
        return cells;
    }

    /**
     * Maps a re-bucketed value to a cell value. The two NullType markers become the typed null
     * cells, and Long and Double become long and decimal cells. Any other type, such as Integer,
     * throws IllegalArgumentException.
     */
    private static ReportTableCellValue toCellValue(Object value) {
        if (value == NullType.LONG) {
            return ReportTableLongCellValue.NULL_LONG;
        } else if (value == NullType.DOUBLE) {
            return ReportTableDecimalCellValue.NULL_DECIMAL;
        } else if (value instanceof Long) {
            return new ReportTableLongCellValue((long) value);
        } else if (value instanceof Double) {
            return new ReportTableDecimalCellValue((double) value);
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    /**
     * Drops null entries from the parsed intervals and keeps the rest in column order.
     */
    private static List<Integer> getNotNullBaseIntervals(List<? extends ReportTableColumnIdentifier> tableColumnIdentifiers) {
        List<Integer> intervals = SectionBuilderUtils.getBaseIntervals(tableColumnIdentifiers);
        List<Integer> notNullIntervals = new ArrayList<>(intervals.size());
        for (Integer i : intervals) {
            if (i != null) {
                notNullIntervals.add(i);
            }
        }
        return notNullIntervals;
    }

    /**
     * Turns one combined box plot into rows: each row identifier is a sample, and each series
     * holds one value per sample. Series are mapped to element and column positions, and their
     * values go into per-element lists prefilled with NullType.DOUBLE. Each element that received
     * a mapping is then re-bucketed and added as a row.
     */
    private void addPerBaseFromCombinedPlot(Section section, CombinedReportBoxPlot plot, List<Integer> baseIntervals, int elementIndex) {
        List<Integer> originalIntervals = getIntervalsFromPlot(plot);
        ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();
        PlotSeriesMapping plotSeriesMapping;
        // When the section can combine plots, series may spread over several elements; if column
        // mapping finds nothing, an element-only mapping is tried.
        if (Section.canCombinePlots(section)) {
            plotSeriesMapping = SectionBuilderUtils.getElementAndColumnIndexes(section, plot);
            if (!plotSeriesMapping.isAnyMapping()) {
                //if reported as not having combined plot, we get data series name from section element name
                plotSeriesMapping = SectionBuilderUtils.getElementIndexes(section, plot);
            }

        } else {
            // Otherwise only elementIndex is targeted, and if nothing maps, series i goes straight
            // to column i of that element.
            plotSeriesMapping = SectionBuilderUtils.getElementAndColumnIndexes(section, elementIndex, plot);
            if (!plotSeriesMapping.isAnyMapping()) {
                //if reported as not having combined plot, we get data series name from section element name
                for (int plotSeriesIndex = 0; plotSeriesIndex < plot.getSeriesCount(); plotSeriesIndex++) {
                    //direct mapping
                    plotSeriesMapping.recordPlotSeriesMaps(plotSeriesIndex, elementIndex, plotSeriesIndex);
                }
            }
        }
        // Insertion order keeps a sample's rows in the order elements were first mapped, and the
        // set adds each element once.
        Set<Integer> relevantElementIndices = new LinkedHashSet<>();
        for (int plotSeriesIndex = 0 ; plotSeriesIndex < plot.getSeriesCount() ; plotSeriesIndex++) {
            if (plotSeriesMapping.isMapping(plotSeriesIndex)) {
               int elmIndex = plotSeriesMapping.getElementIndex(plotSeriesIndex);
               relevantElementIndices.add(elmIndex);
            }
        }
        for (int dataIndex = 0 ; dataIndex < rowIdentifiers.length ; dataIndex++) {
            // Data index d picks the d-th value of every series, so row identifiers and series
            // values must line up.
            SampleIdentifier id = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[dataIndex], null);
            List<List<Object>> perElementPerColumnValues = new ArrayList<>(section.getNumberOfElements());
           for (int elmIndex = 0 ; elmIndex <  section.getNumberOfElements(); elmIndex++) {
               List<Object> unsetValues = Collections.nCopies(section.getNumberOfColumns(elmIndex),NullType.DOUBLE);
               // Copied into an ArrayList because nCopies is immutable and set is called on it
               // below; columns no series maps to keep the double null marker.
               List<Object> perColumnValues = new ArrayList<>(unsetValues);
               perElementPerColumnValues.add(perColumnValues);
            }
            for (int plotSeriesIndex = 0 ; plotSeriesIndex < plot.getSeriesCount() ; plotSeriesIndex++) {
                DataSeries ds = plot.getSeries(plotSeriesIndex);
                double[] values = ds.getYdata();
                if ( plotSeriesMapping.isMapping(plotSeriesIndex)) {
                    int elmIndex = plotSeriesMapping.getElementIndex(plotSeriesIndex);
                    int columnIndex = plotSeriesMapping.getColumnIndex(plotSeriesIndex);
                    List<Object> perColumnValues = perElementPerColumnValues.get(elmIndex);
                    perColumnValues.set(columnIndex, values[dataIndex]);
                }
            }
            // Only elements some series maps to get a row; e.g. series mapped to elements 0 and 2
            // of a three-element section yield two rows per sample.
            for (int eIndex : relevantElementIndices) {
               List<Object> originalValues = perElementPerColumnValues.get(eIndex);
               List<Object> updatedValues = SectionBuilderUtils.getUpdatedBaseValues(baseIntervals, originalIntervals, originalValues);
               addRow(id, updatedValues, eIndex);
            }
        }

    }

    /**
     * Parses an interval start from each series name. Duplicates collapse and the starts are
     * sorted ascending, so several series in one window give one entry.
     */
    private static List<Integer> getIntervalsFromPlot(CombinedReportBoxPlot plot) {
        return IntStream.range(0, plot.getSeriesCount())
                .mapToObj(index -> SectionBuilderUtils.getBaseInterval(plot.getSeries(index).getName()))
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Extracts the X/Y series from the element in the sample's own report, then hands it to the
     * DataSeries summary.
     */
    private void addBaseSummaries(SampleIdentifier id, ReportElementIdentifier elementIdentifier, ReportTableColumnIdentifier columnIdentifierX, Function<ReportTableCellQuerying, Number> getValueX, ReportTableColumnIdentifier columnIdentifierY, Function<ReportTableCellQuerying, Number> getValueY, int index, double scale, int readLength) {
        ReportQuerying querying = queryReport(id.getReport());
        DataSeries data = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying, elementIdentifier, columnIdentifierX, getValueX, columnIdentifierY, getValueY);
        addBaseSummaries(id, data, index, scale, readLength);
    }

    /**
     * Divides the max length into NO_WINDOWS parts and doubles SMALLEST_WINDOW until it covers
     * that width. E.g. 150 gives 15.0, so 5, 10, 20 and returns 20; 50 gives 5.0 and returns 5;
     * 101 gives 10.1 and returns 20. Returns 0 when unset.
     */
    private int getWindowSize() {
        if (!isReadMaxLengthSet()) {
            return 0;
        }
        double windowSize = 1.0 * readMaxLength/(double) NO_WINDOWS;
        int roundedWindow = SMALLEST_WINDOW;
        while (windowSize > roundedWindow) {
            roundedWindow *= 2;
        }
        return roundedWindow;
    }

    /**
     * Window starts from 1 up to the first start at or beyond readMaxLength, which is one more
     * than getBaseColumns yields. E.g. 150 with window 20 gives 1, 21, ..., 161, and 0 with window
     * 5 gives just 1. An unset max gives an empty array.
     */
    private int[] getBaseIntervals() {
        if (!isReadMaxLengthSet()) {
            return new int[0];
        }
        int windowSize = getWindowSize();
        List<Integer> intervals = new ArrayList<>();
        for (int i = 1 ; i < readMaxLength+windowSize ; i+=windowSize) {
            intervals.add(i);
        }
        return intervals.stream().mapToInt(i -> i).toArray();
    }

    private boolean isReadMaxLengthSet() {
        // Zero counts as set; only the initial Integer.MIN_VALUE, or another negative value, means
        // unset.
        return readMaxLength >= 0;
    }

    /**
     * Non-static, so its per-base columns come from the enclosing builder's readMaxLength; other
     * elements keep the columns from PlotOrTableContentsSection.
     */
    public abstract class ReadLengthSubsection extends PlotOrTableContentsSection {
        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int index) {
            if (isPerBase(index)) {
                TableColumnValueType columnType = getBaseColumnValueType(index);
                return (getBaseColumns(columnType));
            } else {
                return super.getTableColumns(index);
            }
        }

        /**
         * Chooses the value type of the window columns for the per-base element at index.
         */
        protected abstract TableColumnValueType getBaseColumnValueType(int index);
    }
}
