package com.zalvevio.api.genomics.base.report;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRow;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Builder for a section, to be implemented by subclasses.
 * Values are collected per sample, either from a single report or from a combined report, into a {@link SectionData}
 * structure and are turned into tables and plots when the section is finished.
 * After the values of one report have been added, {@link #updateCommonInfo(Map)} is called with the result of {@link #getCommonInfo()}.
 */
@SuppressWarnings("PMD.CyclomaticComplexity")
public abstract class SectionBuilder implements Section {

	/** No Data message for graphics */
	public static final String NO_DATA_AVAILABLE = "No data available";

	private ReportElementContainerBuilder parentBuilder = null;
	private ReportCompositeElementBuilder sectionBuilder = null;
	private ReportCompositeElementBuilder subSectionBuilder = null;

	private SectionData sectionData = null;
	private ProblemExplanations problemExplanations = new ProblemExplanations();

	private final boolean showPlots;
	private final boolean isSingleSample;
	private final boolean addOutliers;

	private boolean hasContent = false;

	/**
	 * Creates a new section builder.
	 *
	 * @param parentBuilder The parent builder.
	 * @param showPlots If plots should be used where possible.
	 * @param isSingleSample If there's a single sample or not.
	 * @param addOutliers If outliers should be added to plots and tables.
	 */
	public SectionBuilder(ReportElementContainerBuilder parentBuilder, boolean showPlots, boolean isSingleSample, boolean addOutliers) {
		this.parentBuilder = parentBuilder;
		this.showPlots = showPlots;
		this.isSingleSample = isSingleSample;
		this.addOutliers = addOutliers;
	}

	/**
	 * Returns the number of elements in this section.
	 *
	 * @return the number of elements.
	 */
	@Override
	public int getNumberOfElements() {
		// By default the section has no elements, so the element loops in addInfo and addElements
		// do nothing.
		return 0;
	}

	@Override
	public ReportElementIdentifier getElementIdentifier(int elementIndex) {
		return null;
	}

	@Override
	public List<Pair<String, ReportTableColumnIdentifier>> getTableColumns(int elementIndex) {
		return List.of();
	}

	/**
	 * Adds the values of the report of the given sample to the given section.
	 * If the report is a combined report, the samples used in it are first added with {@link NullType#DOUBLE} values
	 * for every column, and the values are then read from the combined report. Otherwise {@link #addValuesFromReport(SampleIdentifier, Section)} is used.
	 *
	 * @param identifier The identifier of the current sample
	 * @param section the section to add the values to
	 */
	public final void addInfo(SampleIdentifier identifier, Section section) {
		// The checks run before any state changes, so a rejected call leaves the started section
		// unchanged.
		if (section == null) {
			throw new IllegalArgumentException("The section cannot be null");
		}
		if (identifier.getReport() == null) {
			throw new IllegalArgumentException("Sample identifier " + identifier + " is missing the origin object");
		}
		if (!(identifier.getReport() instanceof Report)) {
			throw new IllegalArgumentException("Sample identifier " + identifier + " has an origin object that is not a Report, but " + identifier.getReport().getClass().getSimpleName());
		}

		//Start the section data if no section is started.
		if (sectionData == null) {
			sectionData = new SectionData(section);
		} else if (!sectionData.sameSection(section)) {
			throw new IllegalArgumentException("Cannot add info to section " + section.getKey()
					+ " because section " + sectionData.getSectionKey() + " is currently started and not finished.");
		}

		Report report = (Report) identifier.getReport();

		// A combined report is recognised only by its identifier; every other report goes to
		// addValuesFromReport.
		if (CombinedReportIdentifiers.COMBINED_REPORT.equals(report.getIdentifier())) {

			//Get all samples that this section is supposed to contain, as annotated in the combined report.
			Set<SampleIdentifier> usedSamples = SectionBuilderUtils.getUsedSamplesFromAnnotation(report, getKey());
			//For each element we add the samples with empty values.
			for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); elementIndex++) {
				addMissingSamples(section, elementIndex, usedSamples);
			}

			// With a single sample, its name is passed along
			String sampleName = isSingleSample() ? usedSamples.iterator().next().getSampleName() : null;

			addValuesFromCombinedReport(identifier, sampleName, section);

		} else {
			addValuesFromReport(identifier, section);
		}

		// Runs once per added report, after its values were stored.
		updateCommonInfo(getCommonInfo());
	}

	/**
	 * Finishes the given section or sub section.
	 * The collected elements are added by {@link #addElements(Section)} and {@link #addExtraElements(Section)}.
	 * For this section itself, only the content flag is updated; a sub section is closed.
	 *
	 * @param section the section to finish
	 */
	public final void finish(Section section) {
		addElements(section);
		addExtraElements(section);

		// This section's own builder stays open here; it is closed only by finish().
		if (section.equals(this)) {
			if (sectionBuilder != null) {
				hasContent = true;
			}
			return;
		}

		//If we have content from our subsection, we set the hasContent flag to true, and close the currently open sub section.
		if (subSectionBuilder != null) {
			hasContent = true;
		}
		// An empty sub section still gets a builder with the "No data available" text from close,
		// so it is always finished and never discarded.
		close(section, subSectionBuilder);
		subSectionBuilder = null;
	}

	/**
	 * Finish the current section. If the section has no content, it is discarded in the builder.
	 *
	 * @return true if the section has any content, false otherwise.
	 */
	public final boolean finish() {
		// If this section never produced a builder, close creates one with the "No data available"
		// text and then discards it, because hasContent stays false.
		close(this, sectionBuilder);

		return hasContent;
	}

	public List<Section> getSubsections() {
		return List.of();
	}

	public Map<String, List<?>> getCommonInfo() {
		// By default the common info maps this section's key to an empty list.
		return Map.of(getKey(), List.of());
	}

	/**
	 * Updates the common info of the section.
	 * This is invoked after the information of each report is added.
	 * The default implementation does not do anything.
	 *
	 * @param commonInfo The map where each key is the name of the common info, with value for each instance.
	 */
	public void updateCommonInfo(Map<String, List<?>> commonInfo) {
	}

	/**
	 * Update the common information that is shared by all samples in a section.
	 * The default implementation does not do anything.
	 *
	 * @param section The section which stores the information to write.
	 */
	protected void updateCommonInfo(Section section) {
	}

	/**
	 * Post process the section data before its elements are added. The default implementation only returns the sectionData object.
	 *
	 * @param sectionData the current section data.
	 * @param section the section.
	 *
	 * @return the updated {@link SectionData}.
	 */
	protected SectionData postprocessData(SectionData sectionData, Section section) {
		return sectionData;
	}

	/**
	 * Adds the values from a combined report for the elements of the given section.
	 * If the combined report has a combined plot, only the first element is read.
	 *
	 * @param identifier The identifier of the sample.
	 * @param sampleName the name of the current sample, or null.
	 * @param section The section.
	 */
	protected void addValuesFromCombinedReport(SampleIdentifier identifier, String sampleName, Section section) {
		ReportQuerying reportQuerying = ReportQuerying.forReport((Report) identifier.getReport());
		// A combined plot holds the series of all elements, so only element 0 is read.
		int count = SectionBuilderUtils.combinedReportHasCombinedPlot(reportQuerying, section) ? 1 : section.getNumberOfElements();
		for (int elementIndex = 0; elementIndex < count; elementIndex++) {
			addFromCombinedReport(reportQuerying, sampleName, section, elementIndex);
		}
	}

	/**
	 * Adds the values of one element of a combined report to the section. The element is read either as a structured table
	 * or as a combined box plot, after which its problem explanations are added.
	 *
	 * @param reportQuerying The querying of the current report.
	 * @param sampleName the name of the current sample, or null.
	 * @param section the section.
	 * @param elementIndex The element index
	 */
	protected final void addFromCombinedReport(ReportQuerying reportQuerying, String sampleName, Section section, int elementIndex) {
		ReportElementIdentifier id = section.getElementIdentifier(elementIndex);
		// If no element is returned, neither instanceof test matches and only the problem
		// explanations are read.
		ReportElement element = reportQuerying.tryForElement(id);

		//If we find a table, we add it as structured table searching though it for samples.
		if (element instanceof ReportStructuredTableElement) {
			addFromCombinedTable((ReportStructuredTableElement) element, sampleName, elementIndex);

			//If we find a plot coming from a combined report, we add it as a plot
		} else if (element instanceof ReportGraphicsElement) {
			// Only box plots coming from a combined report are read; other graphics are ignored.
			if (((ReportGraphicsElement) element).getOriginLink() instanceof CombinedReportBoxPlot) {
				addFromCombinedPlot(section, (CombinedReportBoxPlot) ((ReportGraphicsElement) element).getOriginLink(), elementIndex);
			}
		}

		addProblemExplanations(reportQuerying, elementIndex, id);
	}

	/**
	 * Add a structured report table to the section builder, one row per sample.
	 *
	 * @param table the table element
	 * @param sampleName the sample name used if the table has a single row.
	 * @param tableIndex the index of the table element
	 */
	protected void addFromCombinedTable(ReportStructuredTableElement table, String sampleName, int tableIndex) {
		// The sample name is given only to a table with exactly one row; with several rows each
		// row's identifier is used alone.
		String name = table.getTable().getRowCount() == 1 ? sampleName
				: null;
		// for each row in original table
		for (ReportTableRow row : table.getTable().getRows()) {
			// change the identifier to SampleIdentifier-like identifier
			SampleIdentifier id = SectionBuilderUtils.getSampleIdentifier(row.getIdentifier(), name);
			addRow(new ReportTableRow(id.toRowIdentifier(), row.getCells()), tableIndex);
		}
	}

	/**
	 * Finds the element and column indexes that the series of the plot belong to and calls {@link #addFromCombinedPlot(CombinedReportBoxPlot, List)}.
	 *
	 * @param section The current section
	 * @param plot The plot to add to the table
	 * @param elementIndex The element index
	 */
	protected void addFromCombinedPlot(Section section, CombinedReportBoxPlot plot, int elementIndex) {
		// get the table column ids related with the plot
		List<Pair<Integer, Integer>> elementTableIndexes;
		if (Section.canCombinePlots(section)) {
			elementTableIndexes = SectionBuilderUtils.getElementAndColumnIndexes(section, plot);
		} else {
			elementTableIndexes = SectionBuilderUtils.getElementAndColumnIndexes(section, elementIndex, plot);
		}
		addFromCombinedPlot(plot, elementTableIndexes);
	}

	/**
	 * Adds the values of a plot to the section.
	 * For each sample, a sample identifier is created and for each series in the plot, the value is added at its element and column.
	 *
	 * @param plot the plot to add
	 * @param elementColumns the pair of (element index, column index) for each series
	 */
	protected void addFromCombinedPlot(CombinedReportBoxPlot plot, List<Pair<Integer, Integer>> elementColumns) {
		// get the sample identifiers first
		ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();
		//Get whether each value is a problem
		boolean[][] isProblem = plot.getIsProblem();
		for (int rowIndex = 0; rowIndex < rowIdentifiers.length; rowIndex++) {
			// change the identifier to SampleIdentifier-like identifier
			SampleIdentifier id = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[rowIndex], null);
			// get the data series
			for (int seriesIndex = 0; seriesIndex < plot.getSeriesCount(); seriesIndex++) {
				DataSeries series = plot.getSeries(seriesIndex);
				// Each series maps to its own (element, column) pair, so elementColumns needs at
				// least getSeriesCount() entries. Problem values get an empty explanation.
				addValue(id, series.getYdata()[rowIndex], elementColumns.get(seriesIndex).left(), elementColumns.get(seriesIndex).right(), isProblem[rowIndex][seriesIndex] ? EvaluationResult.createProblem("") : null);
			}
		}
	}

	/**
	 * Adds the given samples with {@link NullType#DOUBLE} values in every column of the element.
	 *
	 * @param section the section for which we will add missing samples
	 * @param elementIndex the index of the element
	 * @param usedSamples the samples to add.
	 */
	protected void addMissingSamples(Section section, int elementIndex, Set<SampleIdentifier> usedSamples) {
		for (SampleIdentifier identifier : usedSamples) {
			for (int i = 0; i < section.getNumberOfColumns(elementIndex); i++) {
				// Every used sample gets a DOUBLE placeholder in every column of the element, so
				// it has a row even when the combined report holds no value for it.
				addValue(identifier, NullType.DOUBLE, elementIndex, i);
			}
		}
	}

	/**
	 * Adds the problem explanations found in the report for the given element.
	 *
	 * @param reportQuerying The querying of the current report.
	 * @param elementIndex the index of the element to which the problem is added
	 * @param id the Id of the element
	 */
	protected void addProblemExplanations(ReportQuerying reportQuerying, int elementIndex, ReportElementIdentifier id) {
		for (ReportElement element : reportQuerying.forPartialElements(SectionBuilderUtils.getProblemExplanationIdentifier(id))) {
			addProblemExplanations(element, elementIndex);
		}
	}

	/**
	 * Adds values from a non-combined report. The default implementation does not do anything.
	 *
	 * @param identifier the sample id
	 * @param section the section from which we will add values
	 */
	protected void addValuesFromReport(SampleIdentifier identifier, Section section) {
	}

	/**
	 * Adds extra elements to the section. The default implementation does not do anything.
	 *
	 * @param section the section for which we will add values
	 */
	protected void addExtraElements(Section section) {
	}

	/**
	 * If plots should be used when possible.
	 *
	 * @return {@code true} if we should show plots, {@code false} otherwise.
	 */
	protected final boolean usesPlots() {
		return showPlots;
	}

	/**
	 * If there's only 1 sample.
	 *
	 * @return {@code true} if we have only 1 sample, {@code false} otherwise.
	 */
	protected final boolean isSingleSample() {
		return isSingleSample;
	}

	/**
	 * Get the ElementData corresponding to this element index.
	 *
	 * @param elementIndex the index of the element
	 *
	 * @return The corresponding ElementData, or null if there is none
	 */
	protected final ElementData getElementData(int elementIndex) {
		// Returns null for an index beyond the collected elements. It must be called while a
		// section is collecting data, because sectionData is null before addInfo and after finish,
		// and this would throw a NullPointerException.
		if (sectionData.size() <= elementIndex) {
			return null;
		}
		return sectionData.get(elementIndex);
	}

	/**
	 * Adds the text of the element as a problem explanation, or does nothing if there is no text.
	 *
	 * @param element the element that describes the problem, either {@link ReportStringElement} or {@link ReportTextElement}
	 * @param elementIndex the index of the element to which the problem is added
	 *
	 */
	protected final void addProblemExplanations(ReportElement element, int elementIndex) {
		//try to get the problem explanation
		String str = null;
		if (element instanceof ReportTextElement) {
			str = ((ReportTextElement) element).getContent();
		} else if (element instanceof ReportStringElement) {
			str = ((ReportStringElement) element).getContent();
		}

		//If the ProblemExplanation is empty or blank, nothing is added.
		if ((str == null) || str.isBlank()) {
			return;
		}
		problemExplanations.addExplanation(elementIndex, str);
	}

	/**
	 * Reads the value of a cell as the given class and adds it to the section data.
	 *
	 * @param sampleId The identifier for the sample.
	 * @param elementIndex The index of the element to add.
	 * @param columnIndex The index of the column.
	 * @param cell The querying of the cell.
	 * @param valueClass Double, Long or another class, which reads the value as a string.
	 */
	protected final void getAndAddValue(final SampleIdentifier sampleId, int elementIndex, int columnIndex, ReportTableCellQuerying cell, Class<?> valueClass) {
		getAndAddValue(sampleId, elementIndex, columnIndex, 1.0, cell, valueClass);
	}

	/**
	 * Reads the value of a cell as the given class, multiplies numbers by the factor and adds the value to the section data.
	 *
	 * @param sampleId The identifier for the sample.
	 * @param elementIndex The index of the element to add.
	 * @param columnIndex The index of the column.
	 * @param factor A factor used to multiply the value.
	 * @param cell The querying of the cell.
	 * @param valueClass Double, Long or another class, which reads the value as a string.
	 */
	protected final void getAndAddValue(final SampleIdentifier sampleId, int elementIndex, int columnIndex, double factor, ReportTableCellQuerying cell, Class<?> valueClass) {
		//Read the original value to a value
		Object value = null;
		// A missing cell skips the read and is stored as a null type of the expected class.
		if (cell != ReportTableCellQuerying.NULL_INSTANCE) {
			//Get a decimal value if a double is expected
			if (valueClass.equals(Double.class)) {
				value = cell.getDecimal();
				if (value != null) {
					// The factor applies only to numbers that were read; an empty cell stays
					// empty.
					value = (Double) value * factor;
				}
				//Get a long value. If the factor is not an integer, the result is a double.
			} else if (valueClass.equals(Long.class)) {
				value = cell.getLong();
				if (value != null) {
					// Integral factors keep the result a Long. For example 7 with factor 3.0 gives
					// 21L, while 7 with factor 0.5 gives the Double 3.5. A factor outside the int
					// range fails this check and yields a Double.
					if (factor == (int) factor) {
						value = (Long) value * (long) factor;
					} else {
						value = ((Long) value) * factor;
					}
				}
			} else {
				value = cell.getString();
			}
		}

		//If value is null, the cell is empty and a null type of the expected class is added.
		if (value == null) {
			if (valueClass.equals(Double.class)) {
				addValue(sampleId, NullType.DOUBLE, elementIndex, columnIndex);
			} else if (valueClass.equals(Long.class)) {
				addValue(sampleId, NullType.LONG, elementIndex, columnIndex);

			} else {
				addValue(sampleId, NullType.STRING, elementIndex, columnIndex);
			}
		} else {
			addValue(sampleId, value, elementIndex, columnIndex);
		}
	}

	/**
	 * Adds the values of all table columns of the given element of the section, read from the report of the sample.
	 *
	 * @param sampleId the sample
	 * @param section the section
	 * @param tableIndex the index of the element
	 * @param function1 function giving the class of the value of each column
	 */
	protected final void addElement(SampleIdentifier sampleId, Section section, int tableIndex, Function<ReportTableColumnIdentifier, Class<?>> function1) {
		//get a table querying
		ReportQuerying reportQuerying = ReportQuerying.forReport(sampleId.getReport());
		ReportTableQuerying reportQueryingTable = reportQuerying.tryForTable(section.getElementIdentifier(tableIndex));

		int columnIndex = 0;
		for (Pair<String, ReportTableColumnIdentifier> e : section.getTableColumns(tableIndex)) {
			ReportTableColumnIdentifier currentValue = e.right();
			// Each cell is looked up by the column's identifier as row and VALUE as column.
			ReportTableCellQuerying cell = reportQueryingTable.tryForCell(CombinedReportIdentifiers.of(currentValue), CombinedReportIdentifiers.VALUE);
			// Columns are numbered in the order of getTableColumns, starting at 0, whatever their
			// position in the report table.
			getAndAddValue(sampleId, tableIndex, columnIndex++, cell, function1.apply(currentValue));
		}
	}

	/**
	 * Adds a value to a section at a given element and column index, with a format to show numbers.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the element
	 * @param columnIndex the index of the column
	 * @param result the result which explains problems, or null.
	 * @param formatPattern the format pattern to show numbers, or null.
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex, int columnIndex, EvaluationResult result, String formatPattern) {
		// Null is rejected; an empty value must be given as a NullType so its column type is
		// known.
		if (value == null) {
			throw new IllegalArgumentException("value cannot be null. Use NullType instead.");
		}

		boolean isProblem = result != null && result.isProblem();
		sectionData.add(sampleId, elementIndex, columnIndex, value, formatPattern, isProblem);
		if (isProblem) {
			problemExplanations.addExplanation(elementIndex, columnIndex, result.getExplanation());
		}
	}

	/**
	 * Adds a value to a section at a given element and column index.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the element
	 * @param columnIndex the index of the column
	 * @param result the result which explains problems, or null.
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex, int columnIndex, EvaluationResult result) {
		addValue(sampleId, value, elementIndex, columnIndex, result, null);
	}

	/**
	 * Adds a value to the first element of a section at the given column index.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the column in the first element
	 * @param result the result which explains problems, or null.
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex, EvaluationResult result) {
		// The parameter named elementIndex is passed as the column; the element is always 0.
		addValue(sampleId, value, 0, elementIndex, result);
	}

	/**
	 * Adds a value to a section at a given element and column index, with a format to show numbers.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the element
	 * @param columnIndex the index of the column
	 * @param formatPattern the format pattern to show numbers, or null.
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex, int columnIndex, String formatPattern) {
		addValue(sampleId, value, elementIndex, columnIndex, null, formatPattern);
	}

	/**
	 * Adds a value to a section at a given element and column index.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the element
	 * @param columnIndex the index of the column
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex, int columnIndex) {
		addValue(sampleId, value, elementIndex, columnIndex, (String) null);
	}

	/**
	 * Adds a value to the first element of a section at the given column index.
	 *
	 * @param sampleId the sample
	 * @param value the value
	 * @param elementIndex the index of the column in the first element
	 */
	protected final void addValue(SampleIdentifier sampleId, Object value, int elementIndex) {
		// The parameter named elementIndex is passed as the column; the element is always 0.
		addValue(sampleId, value, 0, elementIndex);
	}

	/**
	 * Adds a list of objects as a row to a given table element, in {@link #sectionData}.
	 *
	 * @param sampleId the sample
	 * @param objects the list of objects
	 * @param elementIndex the table index
	 */
	protected final <T> void addRow(SampleIdentifier sampleId, List<T> objects, int elementIndex) {
		addRow(sampleId, objects, elementIndex, 1.0);
	}

	/**
	 * Adds a list of objects as a row to a given table element, in {@link #sectionData}, multiplying numbers by the given factor.
	 *
	 * @param sampleId the sample
	 * @param objects the list of objects
	 * @param elementIndex the table index
	 * @param factor the multiplying factor
	 */
	@SuppressWarnings("unchecked")
	protected final <T> void addRow(SampleIdentifier sampleId, List<T> objects, int elementIndex, double factor) {
		int column = 0;
		for (T o : objects) {
			if (o instanceof Number) {
				//Integral values stay integral if the factor is an integer
				if (o instanceof Long || o instanceof Integer) {
					// Same rule as for cells: an Integer or Long times an integral factor is
					// stored as a Long. For example Integer 4 with factor 2.0 gives 8L, and with
					// factor 1.5 gives 6.0.
					if (factor == (int) factor) {
						addValue(sampleId, ((Number) o).longValue() * (long) factor, elementIndex, column++);
						continue;
					}
				}
				addValue(sampleId, ((Number) o).doubleValue() * factor, elementIndex, column++);
			} else {
				addValue(sampleId, o, elementIndex, column++);
			}
		}
	}

	/**
	 * Adds a Table Row to the section data for a sample.
	 * Skips any row whose identifier is not a valid {@link SampleIdentifier}. The first cell of the row is skipped.
	 *
	 * @param row A ReportTableRow to convert
	 * @param tableIndex the index of the element
	 */
	protected final void addRow(ReportTableRow row, int tableIndex) {
		//Parse the row identifier to a sample identifier
		List<ReportTableCell> cells = row.getCells();
		// Rows whose identifier is not a valid sample identifier are skipped entirely.
		SampleIdentifier sampleId = new SampleIdentifier(row.getIdentifier());
		//do nothing, if the row is not valid
		if (!sampleId.isValidId()) {
			return;
		}

		//For every cell in the row, except the first one
		for (int column = 1; column < cells.size(); column++) {
			ReportTableCell cell = cells.get(column);

			//Find out if there's a problem defined inside.
			boolean isProblem = SectionBuilderUtils.isProblemCell(cell);

			//Get a possible format pattern
			String formatPattern = null;
			ReportTableCellValue value = cell.getValue();

			if (value instanceof ReportTableLongCellValue) {
				formatPattern = ((ReportTableLongCellValue) value).getFormatPattern();
			} else if (value instanceof ReportTableDecimalCellValue) {
				formatPattern = ((ReportTableDecimalCellValue) value).getFormatPattern();
			}

			// Add the value, and if the value is null we add the null type of the cell
			Object decimal = value.getValue();
			if (decimal != null) {
				sectionData.add(sampleId, tableIndex, column - 1, decimal, formatPattern, isProblem);
			} else {
				if (value instanceof ReportTableLongCellValue) {
					sectionData.add(sampleId, tableIndex, column - 1, NullType.LONG, formatPattern, isProblem);
				} else if (value instanceof ReportTableDecimalCellValue) {
					sectionData.add(sampleId, tableIndex, column - 1, NullType.DOUBLE, formatPattern, isProblem);
				} else {
					sectionData.add(sampleId, tableIndex, column - 1, NullType.STRING, formatPattern, isProblem);
				}
			}
		}
	}

	/**
	 * Adds summaries of the data series of the given element as a row.
	 * The summary is calculated by {@link SectionBuilderUtils#getSummariesFromDataSeries(DataSeries, boolean, boolean, Double, Double)}.
	 *
	 * @param sampleId The sample identifier.
	 * @param typeWithColumnId The identifier of the element holding the data.
	 * @param columnIndex The index of the element to add the row to.
	 * @param percentBottom Bottom percentage as double (0 - 100).
	 * @param percentTop Upper percentage as double (0 - 100).
	 */
	protected final void addSummaries(SampleIdentifier sampleId, ReportElementIdentifier typeWithColumnId, int columnIndex, Double percentBottom, Double percentTop) {
		addSummaries(sampleId, typeWithColumnId, null, null, null, null, columnIndex, percentBottom, percentTop);
	}

	/**
	 * Adds summaries of the data series of the given element as a row, using the given column name for the second column.
	 *
	 * @param sampleId The sample identifier.
	 * @param typeWithColumnId The identifier of the element holding the data.
	 * @param columnName The name of the second column, without its leading dot.
	 * @param columnIndex The index of the element to add the row to.
	 * @param percentBottom Bottom percentage as double (0 - 100).
	 * @param percentTop Upper percentage as double (0 - 100).
	 */
	protected final void addSummaries(SampleIdentifier sampleId, ReportElementIdentifier typeWithColumnId, String columnName, int columnIndex, Double percentBottom, Double percentTop) {
		// The column name gets a leading dot. For example "depth" becomes ".depth".
		addSummaries(sampleId, typeWithColumnId, null, null, new ReportTableColumnIdentifier("." + columnName), null, columnIndex, percentBottom, percentTop);
	}

	/**
	 * Adds summaries of the data series of the given element as a row.
	 * The summary is calculated by {@link SectionBuilderUtils#getSummariesFromDataSeries(DataSeries, boolean, boolean, Double, Double)}.
	 *
	 * @param sampleId The sample identifier.
	 * @param typeWithColumnId The identifier of the element holding the data.
	 * @param column1 The first column, or null.
	 * @param column1Function The function reading the values of the first column, or null.
	 * @param column2 The second column, or null.
	 * @param value2Function The function reading the values of the second column, or null.
	 * @param columnIndex The index of the element to add the row to.
	 * @param percentBottom Bottom percentage as double (0 - 100).
	 * @param percentTop Upper percentage as double (0 - 100).
	 */
	protected final void addSummaries(SampleIdentifier sampleId, ReportElementIdentifier typeWithColumnId, ReportTableColumnIdentifier column1, Function<ReportTableCellQuerying, Number> column1Function, ReportTableColumnIdentifier column2, Function<ReportTableCellQuerying, Number> value2Function, int columnIndex, Double percentBottom, Double percentTop) {
		ReportQuerying reportQuerying = ReportQuerying.forReport((Report) sampleId.getReport());
		DataSeries series = SectionBuilderUtils.getDataSeriesFromTableOrPlot(reportQuerying, typeWithColumnId, column1, column1Function, column2, value2Function);
		//we use the full range if the percentages are 0 and 100.
		boolean fullRange = percentBottom == 0 && percentTop == 100;
		List<Object> row = SectionBuilderUtils.getSummariesFromDataSeries(series, fullRange, false, percentBottom, percentTop);
		// Convert the summary numbers to Double if we use full range, so that the column has same type.
		if (percentBottom == 0 && percentTop == 100) {
			// With the full range, every number becomes a Double so the column keeps one type
			// across samples. For example Long 5 becomes 5.0; non-numbers are kept.
			row = row.stream()
					.map(x -> x instanceof Number ? ((Number) x).doubleValue() : x)
					.collect(Collectors.toList());
		}
		addRow(sampleId, row, columnIndex);
	}

	/**
	 * Gets the report builder for the given section: the builder of this section, or of the currently open sub section.
	 *
	 * @param currentSection this section or one of its sub sections
	 *
	 * @return The builder, instantiated if it does not exist yet.
	 */
	protected final ReportCompositeElementBuilder getSectionBuilder(Section currentSection) {
		// The builder is created only on first use, so a section that writes nothing has no
		// builder, and finish(Section) does not mark it as having content.
		if (sectionBuilder == null) {
			//Create the builder of this section on first use.
			sectionBuilder = (ReportCompositeElementBuilder) parentBuilder.beginComposite().caption(getCaption()).identifier(new ReportElementIdentifier(getKey()));
		}

		if (currentSection.equals(this)) {
			return sectionBuilder;
		}

		//Create the subsection if none is open. Only one sub section builder can be open at a time.
		if (subSectionBuilder == null) {
			subSectionBuilder = (ReportCompositeElementBuilder) sectionBuilder.beginComposite().caption(currentSection.getCaption()).identifier(new ReportElementIdentifier(currentSection.getKey()));
		} else if (!subSectionBuilder.getIdentifierAsString().equals(currentSection.getKey())) {
			throw new IllegalArgumentException("Cannot begin section " + currentSection.getKey() + " because subsection " + subSectionBuilder.getIdentifierAsString() + " is currently started and not finished.");
		}

		return subSectionBuilder;
	}

	/**
	 * Add the actual elements to the report: either a combined plot for the whole section, or a plot or table for each element
	 * based on the {@link SectionData}. The section data and problem explanations are cleared afterwards.
	 *
	 * @param section The section that contains the elements.
	 */
	private final void addElements(Section section) {
		//Let subclasses adjust the collected data before it is turned into report elements.
		sectionData = postprocessData(sectionData, section);

		//One outlier map per element.
		List outliers = new ArrayList<>();

		// Explanations are skipped when the section has elements but no data was collected, so a
		// section that shows nothing gets no explanation text.
		if ((section.getNumberOfElements() == 0) || !sectionData.isEmpty()) {
			SectionBuilderUtils.addExplanations(section, this::getSectionBuilder);
		}

		// With no data, no elements are added and the collected state is reset, so the next
		// section starts fresh.
		if (sectionData.isEmpty()) {
			problemExplanations.clear();
			sectionData = null;
			return;
		}

		//Check if we should display a combined plot
		boolean allCanPlot = usesPlots() && Section.canCombinePlots(section);
		//Every element must be able to be shown as a plot without string values.
		for (int tableIndex = 0; allCanPlot && (tableIndex < section.getNumberOfElements()); tableIndex++) {
			boolean couldBePlot = section.couldBePlot(tableIndex)
					&& (sectionData.isEmpty(tableIndex) || !sectionData.containsStringValues(tableIndex));
			allCanPlot = allCanPlot && couldBePlot;
		}

		if (allCanPlot) {
			// In the combined path the outliers list passed on is still empty, since no
			// per-element maps were added.
			SectionBuilderUtils.addCombinedPlot(section, sectionData, section.alternateBoxesInCombinedPlot(), this::getSectionBuilder);
			if (addOutliers) {
				SectionBuilderUtils.addCombinedPlotOutliers(section, outliers, section.alternateBoxesInCombinedPlot(), this::getSectionBuilder);
			}

			// No combined plot, add a plot or a table for each element
		} else {

			//Add an empty map for each element, that might be filled by a plot.
			for (int tableIndex = 0; tableIndex < section.getNumberOfElements(); tableIndex++) {
				// One map is added per element, even for skipped elements, so
				// outliers.get(tableIndex) stays aligned with the element index.
				outliers.add(new LinkedHashMap<>());
				if (sectionData.isEmpty(tableIndex) || section.getTableColumns(tableIndex).isEmpty()) {
					continue;
				}
				sectionData.verifyIsMatrix(tableIndex);

				// With more than one element, each element that has data needs a non-blank title.
				if (section.getNumberOfElements() > 1 && section.getElementTitle(tableIndex).isBlank()) {
					throw new IllegalStateException("Section " + section.getCaption() + " contains " + section.getNumberOfElements() + " but has an empty title for element with index " + tableIndex);
				}

				boolean isPlot = false;

				if (sectionData.containsNumericValues(tableIndex)) {
					BoxPlot plot = SectionBuilderUtils.getPlot(section, tableIndex, sectionData, this::getSectionBuilder);
					outliers.set(tableIndex, SectionBuilderUtils.getOutliers(section, tableIndex, sectionData, plot));
					if (usesPlots() && section.couldBePlot(tableIndex) && !sectionData.containsStringValues(tableIndex)) {
						isPlot = true;
						SectionBuilderUtils.addPlot(section, tableIndex, plot, problemExplanations, this::getSectionBuilder);
						if (addOutliers) {
							SectionBuilderUtils.addOutliers(section, tableIndex, (Map) outliers.get(tableIndex), this::getSectionBuilder);
						}
					} else {
						// The plot was built only so outliers could be computed for the table
						// below; it is not added to the report on this path.
						plot.increaseUsage();
						plot.decreaseUsage();
					}
				}
				//If no plot has been added to this element, we add a table instead.
				if (sectionData.containsNonNullValues(tableIndex) && !isPlot) {
					// The row count is passed only with several samples; a single sample gets
					// null.
					SectionBuilderUtils.addTable(section, tableIndex, sectionData, (Map) outliers.get(tableIndex), isSingleSample() ? null : sectionData.get(tableIndex).size(), problemExplanations, this::getSectionBuilder, !isSingleSample);
					if (addOutliers) {
						SectionBuilderUtils.addOutliers(section, tableIndex, (Map) outliers.get(tableIndex), this::getSectionBuilder);
					}
				}
			}
		}
		//clear problem explanations, so they're not used twice
		problemExplanations.clear();
		//Clear the section data, so nothing from this gets into the next subsection.
		sectionData = null;
	}

	/**
	 * Closes the given section builder, adding a "No data available" text if there is no builder yet.
	 * This section itself is discarded if it has no content.
	 *
	 * @param section The section to close.
	 * @param currentBuilder The builder of the section, or null.
	 */
	private void close(Section section, ReportCompositeElementBuilder currentBuilder) {
		// A null builder means nothing was written. One is created so the section shows the "No
		// data available" text.
		if (currentBuilder == null) {
			currentBuilder = getSectionBuilder(section);
			currentBuilder.textElement(NO_DATA_AVAILABLE);
		}

		if (currentBuilder == null) {
			return;
		}
		// Only this section itself is discarded when it has no content; sub sections are always
		// finished.
		if (section.equals(this) && !hasContent) {
			currentBuilder.discardComposite();
		} else {
			currentBuilder.finishComposite();
		}
	}
}
