package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.clc.datatypes.graph.BoxPlot;
import com.zalvevio.api.clc.datatypes.graph.CombinedReportBoxPlot;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableDecimalCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableLongCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableStringCellValue;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.combine.support.CombinedReportTableAccessor;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Abstract class used for building sections in a CombinedReport.
 *
 */
public abstract class SectionBuilder implements Section {

  /**
   * Text added to a section composite that has received no content when it is
   * closed.
   */
  public static final String NO_DATA_AVAILABLE = "No data available";

  /**
   * Can be passed to addValue to indicate that no pattern should be used.
   */
  public static final String NO_PATTERN = null;

  /**
   * The container to which the composite for this section is added.
   */
  private ReportElementContainerBuilder parentBuilder;

  /**
   * The {@link ReportCompositeElementBuilder} to work on
   *
   * It is created on first use. When the section is finished without any
   * content, it will be discarded.
   */
  private ReportCompositeElementBuilder sectionBuilder = null;

  /**
   * The {@link ReportCompositeElementBuilder} for the current subsection
   *
   * At most one subsection can be active at a time. If another subsection is
   * wanted while one is active, an {@link IllegalArgumentException} will be
   * thrown.
   */
  private ReportCompositeElementBuilder subSectionBuilder = null;

  /**
   * The values from the samples for the current section.
   */
  private SectionData sectionData = null;

  /**
   * Input for the computation of the section
   */
  private final SectionBuilderFactoryInput factoryInput;

  /**
   * Whether a composite has been added to the report yet
   *
   * This is set to true when the primary section or a subsection is finished
   * while its composite has been started.
   */
  private boolean hasContent = false;

  /**
   * The strategy to use when adding values from combined reports.
   */
  private CombineCombinedReportStrategy combineCombinedReportStrategy =
      new DefaultCombineCombinedReportStrategy();

  /**
   * The {@link ReportQueryingProvider} to use for creating {@link ReportQuerying}s.
   *
   * By default this is the {@link DefaultReportQueryingProvider}.
   */
  protected ReportQueryingProvider reportQueryingProvider =
      DefaultReportQueryingProvider.DEFAULT_INSTANCE;

  public SectionBuilder(SectionBuilderFactoryInput factoryInput) {
    this.factoryInput = factoryInput;
    this.parentBuilder = factoryInput.getReportElementContainerBuilder();
  }

  /**
   * By default the primary section has no elements of its own. Subclasses with elements override
   * these three methods.
   */
  @Override
  public int getNumberOfElements() {
    return 0;
  }

  @Override
  public ReportElementIdentifier getElementIdentifier(int index) {
    return null;
  }

  @Override
  public List<? extends TableColumnDefinition> getTableColumns(int index) {
    return List.of();
  }

  public void prepareReport(Collection<? extends SampleIdentifier> sectionReports) {
  }

  /**
   * Gets the key of the algorithm for this section.
   *
   * This is the algorithm from which reports should be chosen.
   *
   * @return the class key for the algorithm
   */
  public abstract String getAlgoClassKey();

  /**
   * Get the caption/title of the section used as the title of the section in
   * the report.
   */
  @Override
  public abstract String getCaption();

  /**
   * Get the {@link ReportElementContainerBuilder} on which to add the report
   * sections.
   *
   * This is the value given at construction time unless
   * {@link #setParentBuilder(ReportElementContainerBuilder)} has been called.
   *
   * @return the {@link ReportElementContainerBuilder} used for adding report
   *         sections
   */
  protected ReportElementContainerBuilder getParentBuilder() {
    return parentBuilder;
  }

  /**
   * Allows setting a new parent {@link ReportElementContainerBuilder} which is
   * used when beginning the primary section.
   *
   * @param parentBuilder the new {@link ReportElementContainerBuilder} to be
   *          used
   */
  public void setParentBuilder(ReportElementContainerBuilder parentBuilder) {

    this.parentBuilder = parentBuilder;
  }

  public final ComputeAndAddResult processComputeAndAddToReport(Section section, List<? extends SampleIdentifier> sectionReports) {

    // All samples are read and computed before anything is written to the report.
    final SectionComputations computations = processCompute(section, sectionReports);
    final SectionReportAdditionResult additionResult = addToReportAndFinish(section, computations);

    return new ComputeAndAddResult(computations, additionResult);
  }

  protected SectionComputations processCompute(Section section, List<? extends SampleIdentifier> sectionReports) {

    for (final SampleIdentifier report : sectionReports) {

      addInfo(report, section);
    }

    // The computation runs only after every sample has been added.
    final SectionComputations computations = compute(section);

    return computations;
  }

  protected SectionReportAdditionResult addToReportAndFinish(Section section, SectionComputations computations) {

    // Elements must be added before finish(Section). That call clears the section data and closes
    // the subsection composite.
    final SectionReportAdditionResult additionResult = addToReport(section, computations);

    finish(section);

    return additionResult;
  }

  /**
   * Add information from the report-samples to the sections
   *
   * @param id {@link SampleIdentifier} describing sample to add
   * @param section {@link Section} from which the information should be taken
   *
   */
  public final void addInfo(SampleIdentifier id, Section section) {

    if (section == null) {
      throw new IllegalArgumentException("The section cannot be null");
    }
    // The report is needed below to decide between combined and plain reading, so a sample without
    // one is rejected up front.
    if (id.getReport() == null) {
      throw new IllegalArgumentException("Sample identifier " + id + " is missing the origin object");
    }
    // Section data is created by the first addInfo call. Later calls must pass the same section
    // until finish(Section) sets sectionData back to null; otherwise they throw.
    if (sectionData == null) {
      sectionData = new SectionData(section);
    }
    else if (!sectionData.sameSection(section)) {
      throw new IllegalArgumentException("Cannot add info to section " + section.getKey() + " because section " + sectionData.getSectionKey() + " is currently started and not finished.");
    }

    final Report report = id.getReport();

    if (CombinedReportTools.isCombinedOrSampleReport(report)) {

      final Set<SampleIdentifier> usedSamples = combineCombinedReportStrategy.getUsedSamples(report);
      final int numberOfElements = section.getNumberOfElements();

      // Every used sample is first given a NullType.DOUBLE in each column of each element. This
      // way a sample that has no values in the combined report still has an entry, whatever the
      // column type.
      for (int elementIndex = 0; elementIndex < numberOfElements; ++elementIndex) {

        addMissingSamples(section, elementIndex, usedSamples);
      }

      // A sample name is passed only for a single-sample analysis with at least one used sample.
      // It is the first element in the set's iteration order. Otherwise null is passed.
      final String sampleName = (!isSingleSample() || usedSamples.isEmpty() ? null : usedSamples
          .iterator()
          .next()
          .getSampleName());

      doWithCombineReportQuerying(() -> addValuesFromCombinedReport(id, sampleName, section));
    }
    else {

      addValuesFromReport(id, section);
    }
  }

  // @formatter:off
  protected void doWithCombineReportQuerying(Runnable runnable) {

    // The provider is swapped only for the duration of the runnable, so every queryReport call
    // made while reading a combined report uses the strategy's provider. The finally block
    // restores the previous provider even when the runnable throws.
    final ReportQueryingProvider oldReportQueryingProvider = reportQueryingProvider;
    final ReportQueryingProvider reportQueryingProviderForCombined =
        combineCombinedReportStrategy.getReportQueryingProviderForCombined();

    reportQueryingProvider = reportQueryingProviderForCombined;

    try {
      runnable.run();
    }
    finally {
      reportQueryingProvider = oldReportQueryingProvider;
    }
  }

  public void setCombineCombinedReportStrategy(CombineCombinedReportStrategy combineCombinedReportStrategy) {

    this.combineCombinedReportStrategy = combineCombinedReportStrategy;
  }

  /**
   * First part of processing
   *
   * @param section {@link Section} to compute
   * @return {@link SectionComputations} describing the data read for the section plus whatever was computed in this method
   */
  private SectionComputations compute(Section section) {

    // Postprocessing runs before outliers are computed, and its result replaces the field. That
    // result is the data the rest of the computation and addElements use.
    sectionData = postprocessData(sectionData, section);

    if (sectionData.isEmpty()) {

      // Empty data skips the outlier computation entirely.
      return new SectionComputations(sectionData, SectionOutliers.EMPTY);
    }

    final SectionOutliers outliers = computeOutliers(section);

    return new SectionComputations(sectionData, outliers);
  }

  private SectionOutliers computeOutliers(Section section) {

    final int elementCount = section.getNumberOfElements();
    final Collection<SectionOutliers.ElementOutliers> elementOutliers = new ArrayList<>();
    final SectionBuilderPredicate predicate = factoryInput.getPredicate();

    for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {

      if (sectionData.isEmpty(elementIndex)) {

        // Elements without data are skipped
        continue;
      }

      final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);

      if (tableColumns.isEmpty()) {

        /* Not interested in elements without columns */
        continue;
      }

      // Only elements with numeric values that pass the element predicate can have outliers.
      if (!sectionData.containsNumericValues(elementIndex) || !predicate.testSectionElement(section, elementIndex)) {
        continue;
      }

      final Collection<? extends SectionOutliers.TableColumnOutliers> perColumnOutliers = SectionBuilderUtils.getPerColumnOutliers(section, elementIndex, sectionData);

      if (perColumnOutliers.size() > 0) {

        final Collection<SectionOutliers.TableColumnOutliers> includePerColumnOutliers = new ArrayList<>(perColumnOutliers.size());

        for (final SectionOutliers.TableColumnOutliers outlier : perColumnOutliers) {

          final int columnIndex = outlier.getTableColumnIndex();
          // The outlier's column index is a position in this element's table columns.
          final TableColumnDefinition tableColumn = tableColumns.get(columnIndex);

          if (predicate.testTableColumn(section, elementIndex, tableColumn)) {

            includePerColumnOutliers.add(outlier);
          }
        }

        // An element is listed only if at least one of its outlier columns passes the column
        // predicate.
        if (includePerColumnOutliers.size() > 0) {

          elementOutliers.add(new SectionOutliers.ElementOutliers(elementIndex, includePerColumnOutliers));
        }
      }
    }

    return new SectionOutliers(elementOutliers);
  }

  private SectionReportAdditionResult addToReport(Section section, SectionComputations computations) {

    final SectionReportAdditionResult additionResult = addElements(section, computations);
    final ExtraElementsContext extraElementsContext = new DefaultExtraElementsContext(section);

    // Extra elements come after the standard ones. The context's builder opens the section
    // composite when nothing has opened it yet.
    addExtraElements(section, extraElementsContext);

    return additionResult;
  }

  private boolean canCombinePlots(Section section) {

    if (!usesPlots()) {
      return false;
    }

    if (!Section.canCombinePlots(section)) {
      return false;
    }

    for (int index = 0; index < section.getNumberOfElements(); ++index) {

      if (!section.couldBePlot(index)) {
        return false;
      }

      // Empty elements do not block combining, even when they are flagged as holding strings.
      if (!sectionData.isEmpty(index) && sectionData.containsStringValues(index)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Add elements for the section to the report.
   *
   * Elements are added based on the section data
   *
   * @param section Section for which elements are added
   * @param computations the data and outliers computed for the section
   *
   * @return {@link SectionReportAdditionResult} telling whether a combined plot was added
   */
  private SectionReportAdditionResult addElements(Section section, SectionComputations computations) {

    final SectionData sd = computations.getSectionData();

    // Explanations are added for sections without elements, or when there is data. Adding them
    // opens the section composite.
    if (section.getNumberOfElements() == 0 || !sd.isEmpty()) {

      SectionBuilderUtils.addExplanations(section, this::getSectionBuilder);
    }

    if (sectionData.isEmpty()) {

      return SectionReportAdditionResult.NONE_ADDED;
    }

    SectionBuilderPredicate predicate;

    // Combining needs plots enabled, a section that allows it, every element able to be a plot,
    // and no non-empty element holding string values.
    final boolean canCombinePlots = canCombinePlots(section);
    predicate = factoryInput.getPredicate();

    if (canCombinePlots) {

      final boolean alternateBoxes = section.alternateBoxesInCombinedPlot();

      SectionBuilderUtils.addCombinedPlot(section, sectionData, predicate, alternateBoxes, this::getSectionBuilder);
    }
    else {

      final boolean addDetailedOutliersTables = factoryInput.isAddDetailedOutliersTables();

      for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); ++elementIndex) {

        if (sectionData.isEmpty(elementIndex)) {

          continue;
        }

        final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);

        if (tableColumns.isEmpty()) {

          /* Not interested in elements without columns */
          continue;
        }

        if (!predicate.testSectionElement(section, elementIndex)) {

          continue;
        }

        // Every sample must have a value for each column of the element
        sectionData.verifyIsMatrix(elementIndex);

        SectionBuilderAsserts.assertElementTitleWhenMultiple();

        // With more than one element, each element needs a non-blank title.
        if (section.getNumberOfElements() > 1 && section.getElementTitle(elementIndex).isBlank()) {

          throw new IllegalStateException("Section " + section.getCaption() + " contains " + section.getNumberOfElements() + " but has an empty title for element with index " + elementIndex);
        }

        final Collection<? extends SectionOutliers.TableColumnOutliers> tableColumnOutliers = computations.getOutliers().getTableColumnOutliers(elementIndex);

        boolean addedPlot = false;

        // Once an element qualifies for a plot, addedPlot is true and the table below is not added
        // for it. This happens even when getPlot returns null.
        if (sectionData.containsNumericValues(elementIndex) && usesPlots() && section.couldBePlot(elementIndex) && !sectionData.containsStringValues(elementIndex)) {

          addedPlot = true;

          final BoxPlot plot = SectionBuilderUtils.getPlot(section, elementIndex, sectionData, predicate);

          if (plot != null) {

            SectionBuilderUtils.addPlot(section, elementIndex, plot, sectionData.getExplanations(elementIndex), this::getSectionBuilder, predicate);

            if (addDetailedOutliersTables) {

              SectionBuilderUtils.addOutliers(section, elementIndex, tableColumnOutliers, this::getSectionBuilder);
            }
          }
        }

        if (sectionData.containsNonNullValues(elementIndex) && !addedPlot) {

          final boolean singleSample = isSingleSample();
          // The sample count is passed only for multi-sample reports. It is the size of the
          // element's data.
          final Integer numberOfSamples = (singleSample ? null : sectionData.get(elementIndex).size());

          SectionBuilderUtils.addTable(section,
                                       elementIndex,
                                       sd,
                                       tableColumnOutliers,
                                       numberOfSamples,
                                       this::getSectionBuilder,
                                       singleSample,
                                       predicate);

          if (addDetailedOutliersTables) {

            SectionBuilderUtils.addOutliers(section, elementIndex, tableColumnOutliers, this::getSectionBuilder);
          }
        }
      }
    }

    return new SectionReportAdditionResult(canCombinePlots);
  }

  /**
   * Gets the {@link SectionData} object used in the current processing.
   *
   * Should only be called in the correct context.
   *
   * @return the {@link SectionData} object used in the current processing.
   */
  protected SectionData getSectionData() {

    return sectionData;
  }

  /**
   * Sets the {@link SectionData} object used in the current processing.
   *
   * @param sectionData the {@link SectionData} to use
   */
  protected void setSectionData(SectionData sectionData) {

    this.sectionData = sectionData;
  }

  /**
   * Reads the values of all elements of the section from the given report into
   * fresh section data, runs the closure and then clears the section data.
   *
   * @param sectionReport identifies the sample
   * @param report the report to read from
   * @param section the section whose elements are read
   * @param closure run while the section data is available
   */
  protected void doFakeAddFromCombinedReport(SampleIdentifier sectionReport,
                                             Report report,
                                             Section section,
                                             Runnable closure) {

    // Any section data already started is replaced. After the closure has run, the data is null
    // again, so the next addInfo starts fresh data.
    sectionData = new SectionData(section);

    final ReportQuerying querying = queryReport(report);

    for (int elementIndex = 0; elementIndex < section.getNumberOfElements(); ++elementIndex) {

      addFromCombinedReport(sectionReport, querying, sectionReport.getSampleName(), section, elementIndex);
    }

    closure.run();

    sectionData = null;
  }

  /**
   * Finish a section and possibly composite in result/combined report. A subsection
   * will be finished. A primary section is only marked; it is closed by
   * {@link #finish()}.
   *
   * @param section {@link Section} to finish
   */
  protected void finish(Section section) {

    // Clearing the data lets the next addInfo start a different section.
    sectionData = null;

    // A primary section is only marked as having content here and is closed by finish(). A
    // subsection is closed at once, and subSectionBuilder is reset so that the next subsection can
    // be begun.
    if (section.equals(this)) {

      if (sectionBuilder != null) {

        hasContent = true;
      }
      /*
       * The primary section is closed in {#finish()}
       */
    }
    else {

      if (subSectionBuilder != null) {

        hasContent = true;
      }
      close(section, subSectionBuilder);

      subSectionBuilder = null;
    }
  }

  /**
   * Finish adding the section associated with this builder to the report.
   *
   * @return true if content has been added for the section
   */
  public final boolean finish() {

    // Closing with a null builder still opens a composite and then discards it, since hasContent
    // is false in that case.
    close(this, sectionBuilder);

    return hasContent;
  }

  /**
   * Gets the input this section builder was created with
   *
   * @return the factory input
   */
  public final SectionBuilderFactoryInput getFactoryInput() {

    return factoryInput;
  }

  /**
   * Used by the main section to fetch its sub sections
   *
   * Default implementation returns the empty list
   *
   * @return list of {@link Section}, possibly empty
   */
  public List<? extends Section> getSubsections() {
    /* Default is to not have any subsections */
    return List.of();
  }

  /**
   * This is called before the outliers of a section are computed. This method should fix the
   * {@link SectionData} given as parameter as needed. This can be inserting null values
   * where there are missing values, etc.
   *
   * @param data the incoming {@link SectionData}
   * @param section the section for which we will add values
   * @return the postprocessed {@link SectionData}
   */
  protected SectionData postprocessData(SectionData data, Section section) {
    /* Default implementation does nothing */
    return data;
  }

  /**
   * Add values found in a combined report. If a combined plot for this section
   * exists, only the first element is read.
   *
   * @param id {@link SampleIdentifier} identifying the requested sample
   * @param sampleName name of the sample to read, or null
   * @param section {@link Section} to add
   */
  protected void addValuesFromCombinedReport(SampleIdentifier id,
                                             String sampleName,
                                             Section section) {

    final ReportQuerying querying = queryReport(id.getReport());

    final boolean hasCombinedPlot = SectionBuilderUtils.combinedReportHasCombinedPlot(querying, section);
    // When the combined report holds a combined plot, its series cover all elements of the
    // section, so only element 0 is read. Reading the remaining elements as well would add the
    // same values again.
    final int maxElement = (hasCombinedPlot ? 1 : section.getNumberOfElements());

    for (int elementIndex = 0; elementIndex < maxElement; ++elementIndex) {

      addFromCombinedReport(id, querying, sampleName, section, elementIndex);
    }
  }

  protected void addFromCombinedReport(SampleIdentifier reportId,
                                       ReportQuerying querying,
                                       String sampleName,
                                       Section section,
                                       int elementIndex) {

    final ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
    final ReportElement element = querying.tryForElement(elementIdentifier);

    if (element instanceof ReportStructuredTableElement) {

      final ReportStructuredTableElement rste = (ReportStructuredTableElement)element;

      addFromCombinedTable(reportId, section, rste, sampleName, elementIndex);
    }
    else if (element instanceof ReportGraphicsElement) {

      final ReportGraphicsElement rge = (ReportGraphicsElement)element;

      if (rge.getOriginLink() instanceof CombinedReportBoxPlot) {

        final CombinedReportBoxPlot brbp = (CombinedReportBoxPlot)rge.getOriginLink();

        addFromCombinedPlot(section, brbp, elementIndex);
      }
    }

    addProblemExplanationsFromCombinedReport(querying, elementIndex, elementIdentifier);
  }

  protected void addFromCombinedTable(SampleIdentifier reportId,
                                      Section section,
                                      ReportStructuredTableElement structuredTable,
                                      String sampleName,
                                      int elementIndex) {

    final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
    final ReportTable table = structuredTable.getTable();
    final CombinedReportTableAccessor accessor =
        CombinedReportTableAccessor.forTable(table, reportId, sampleName);

    final List<? extends ReportTableColumnIdentifier> incomingColumnIdentifiers = accessor.getColumnIdentifiers();
    final List<? extends CombinedReportTableAccessor.CombinedReportTableRow> rows = accessor.getRows();

    for (final CombinedReportTableAccessor.CombinedReportTableRow row : rows) {

      final SampleIdentifier id = row.getSampleIdentifier();
      final List<? extends ReportTableCell> incomingCells = row.getCells();
      final List<ReportTableCell> outgoingCells = new ArrayList<>();

      /*
       * Make the first cell the SampleIdentifier, as expected by
       * addRowFromCombined()
       */
      SectionBuilderAsserts.assertFirstCellIsSampleIdentifier();
      // Output cell 0 stays the sample identifier, and section column i lands at output cell i +
      // 1. addRowFromCombined relies on this and subtracts 1. For example, section columns [A, B]
      // with incoming identifiers [S, B, C] give the output cells [S-cell, null of A's type,
      // B-cell].
      outgoingCells.add(incomingCells.get(0));

      // Try to map from the column definitions in the section to the
      // columns found in the given table. Use a null value if a column
      // is not found.

      for (final TableColumnDefinition tableColumn : tableColumns) {

        final ReportTableColumnIdentifier columnIdentifier = tableColumn.getIdentifier();
        // The lookup is by column identifier, not by position, so the incoming table may order
        // columns differently or contain extra ones.
        final int indexInIncoming = incomingColumnIdentifiers.indexOf(columnIdentifier);

        if (indexInIncoming >= 0) {

          outgoingCells.add(incomingCells.get(indexInIncoming));
        }
        else {

          // A section column missing from the incoming table gets a null cell of its own type, so
          // every row has exactly one cell per section column.
          final ReportTableCellValue nullCellValue = toNullCellValue(tableColumn.getType());

          outgoingCells.add(new ReportTableCell(nullCellValue));
        }
      }

      addRowFromCombined(id, outgoingCells, elementIndex);
    }
  }

  private static ReportTableCellValue toNullCellValue(TableColumnValueType valueType) {

    switch (valueType) {

      case DECIMAL:

        return ReportTableDecimalCellValue.NULL_DECIMAL;

      case LONG:

        return ReportTableLongCellValue.NULL_LONG;

      case STRING:

        return ReportTableStringCellValue.NULL_STRING;

      default:
        // Only the decimal, long and string column types have a null cell value; any other type
        // throws.
        throw new IllegalArgumentException("Unexpected valueType " + valueType);
    }
  }

  protected void addFromCombinedPlot(Section section,
                                     CombinedReportBoxPlot plot,
                                     int elementIndex) {

    /*
     * A combined plot maps its series over all elements of the section,
     * otherwise only onto the given element.
     */
    final PlotSeriesMapping plotSeriesMapping;

    // Whether the section combines plots decides whether the plot's series are spread over all
    // elements or mapped onto the given element's columns only.
    if (Section.canCombinePlots(section)) {

      plotSeriesMapping = SectionBuilderUtils.getElementAndColumnIndexes(section, plot);
    }
    else {

      plotSeriesMapping = SectionBuilderUtils.getElementAndColumnIndexes(section, elementIndex, plot);
    }

    addFromCombinedPlot(plot, plotSeriesMapping);
  }

  protected void addFromCombinedPlot(CombinedReportBoxPlot plot,
                                     PlotSeriesMapping plotSeriesMapping) {

    final ReportTableRowIdentifier[] rowIdentifiers = plot.getRowIdentifiers();

    for (int sampleIndex = 0; sampleIndex < rowIdentifiers.length; ++sampleIndex) {

      final SampleIdentifier id = SectionBuilderUtils.getSampleIdentifier(rowIdentifiers[sampleIndex], null);

      for (int plotSeriesIndex = 0; plotSeriesIndex < plot.getSeriesCount(); ++plotSeriesIndex) {
        /*
         * Each data series holds the values of one column; the sample index
         * is the index into the double array.
         */
        final double[] values = plot.getSeries(plotSeriesIndex).getYdata();
        // Each series holds one value per row identifier, so sampleIndex must be lower than the
        // length of every series' Y data.
        final double value = values[sampleIndex];

        // Series the mapping does not cover are ignored.
        if (plotSeriesMapping.isMapping(plotSeriesIndex)) {

          final int elementIndex = plotSeriesMapping.getElementIndex(plotSeriesIndex);
          final int columnIndex = plotSeriesMapping.getColumnIndex(plotSeriesIndex);

          final boolean problem = plot.isProblem(sampleIndex, plotSeriesIndex);
          // A problem cell in the plot becomes a problem evaluation with an empty explanation
          // text. A cell without a problem gets no evaluation.
          final EvaluationResult evaluation = (problem ? EvaluationResult.createProblem("") : null);
          final String pattern = plot.getPattern(sampleIndex, plotSeriesIndex);

          addValue(id, Double.valueOf(value), elementIndex, columnIndex, evaluation, pattern);
        }
      }
    }
  }

  protected void addMissingSamples(Section section, int elementIndex, Set<SampleIdentifier> usedSamples) {

    for (final SampleIdentifier id : usedSamples) {

      for (int columnIndex = 0; columnIndex < section.getNumberOfColumns(elementIndex); ++columnIndex) {

        // The placeholder is a NullType.DOUBLE for every column, whatever the column's declared
        // type.
        addValue(id, NullType.DOUBLE, elementIndex, columnIndex);
      }
    }
  }

  protected void addProblemExplanationsFromCombinedReport(ReportQuerying querying,
                                                          int elementIndex,
                                                          ReportElementIdentifier elementIdentifier) {

    for (final ReportElement explanation : querying.forPartialElements(SectionBuilderUtils.getProblemExplanationIdentifier(elementIdentifier))) {

      addProblemExplanationsFromCombinedReport(explanation, elementIndex);
    }
  }

  /**
   * Add values from the report to {@link #sectionData}.
   *
   * The default implementation does nothing.
   *
   * @param id {@link SampleIdentifier} for the report from which to add
   *          values
   * @param section {@link Section} the section for which values are added
   */
  protected void addValuesFromReport(SampleIdentifier id, Section section) {
    /* Default implementation does nothing */
  }

  /**
   * Add extra elements to the section/sub-sections after its elements have
   * been added.
   * <p>
   * The default implementation does nothing so extra elements can be added
   * for specific sections/sub-sections by overriding this method.
   *
   * @param section {@link Section} for the section to which extra elements should be added
   * @param extraElementsContext {@link ExtraElementsContext} providing information about the context of the operation, must be used for adding elements to the builder
   */
  protected void addExtraElements(Section section, ExtraElementsContext extraElementsContext) {

    /* Do nothing by default */
  }

  /**
   * Whether this section uses plots.
   *
   * @return true if plots should be shown
   */
  protected final boolean usesPlots() {

    return factoryInput.isShowPlots();
  }

  /**
   * True if only one sample is used for the analysis report.
   *
   * @return true if only one sample is used for the analysis report, false if not
   */
  protected final boolean isSingleSample() {

    return factoryInput.isSingleSample();
  }

  /**
   * Get the data for a specific element (result)
   *
   * This should only be called after some samples/reports have been added
   *
   * @param index the index (result id) of the element for which to get data
   * @return the data for the element, null if there is no data
   */
  protected final ElementData getElementData(int index) {

    // An index at or beyond the data size gives null instead of throwing.
    if (sectionData.size() <= index) {

      return null;
    }

    return sectionData.get(index);
  }

  /**
   * Add any problem explanations for a section based on a problem element
   * found in the combined report.
   *
   * @param element {@link ReportElement} representing the problem
   * @param elementIndex the table index where the problem occurred or -1 for a section-wide
   */
  protected final void addProblemExplanationsFromCombinedReport(ReportElement element, int elementIndex) {

    String content = null;

    if (element instanceof ReportTextElement) {

      content = ((ReportTextElement)element).getContent();
    }
    else if (element instanceof ReportStringElement) {

      content = ((ReportStringElement)element).getContent();
    }

    // Blank content is ignored. Column index -1 marks an explanation for the whole element.
    if (content != null && !content.isBlank()) {

      sectionData.addExplanation(elementIndex, -1, content);
    }
  }

  /**
   * Read a value from a report and then save it for the current section
   *
   * @param id identifies which source report we are processing
   * @param elementIndex index to the element in the section
   * @param columnIndex index to the column in the element
   * @param valueType the type of the value
   * @param querying the {@link ReportTableCellQuerying} used to get the value
   */
  protected final void getAndAddValue(SampleIdentifier id,
                                      int elementIndex,
                                      int columnIndex,
                                      ValueToAddType valueType,
                                      ReportTableCellQuerying querying) {

    getAndAddValue(id, elementIndex, columnIndex, valueType, 1.0, querying);
  }

  /**
   * Read a value from a report and then save it for the current section with
   * scaling
   *
   * The value will be multiplied by the scale factor.
   *
   * @param id identifies which source report we are processing
   * @param elementIndex index to the element in the section
   * @param columnIndex index to the column in the element
   * @param valueType the type of the value
   * @param scale the scale factor to use
   * @param querying the {@link ReportTableCellQuerying} used to get the value
   */
  protected final void getAndAddValue(SampleIdentifier id,
                                      int elementIndex,
                                      int columnIndex,
                                      ValueToAddType valueType,
                                      double scale,
                                      ReportTableCellQuerying querying) {

    Object value = null;

    // NULL_INSTANCE is compared by identity. For it, and for an unmatched value type, value stays
    // null and the type's NullType is added.
    if (querying != ReportTableCellQuerying.NULL_INSTANCE) {
      switch (valueType) {

        case DECIMAL:
          value = querying.getDecimal();
          if (value != null) {
            value = (Double)value * scale;
          }
          break;

        case LONG:

          value = querying.getLong();
          if (value != null) {
            // An integral scale keeps the result a Long. For example, 7 with scale 2.0 gives 14L,
            // while 7 with scale 1.5 gives the Double 10.5. A scale outside the int range fails
            // this test, because the cast saturates, so it takes the Double path.
            if (scale == (int)scale) {
              value = (Long)value * (long)scale;
            }
            else {
              value = (Long)value * scale;
            }
          }
          break;

        case STRING:
          value = querying.getString();
          break;

        default:
          break;
      }
    }

    // A missing value is stored as the NullType of the value type, because addValue rejects null.
    if (value == null) {

      final NullType nullType = valueType.getNullType();

      addValue(id, nullType, elementIndex, columnIndex);
    }
    else {

      addValue(id, value, elementIndex, columnIndex);
    }
  }

  /**
   * Read a full element from the given report and add the value to the section data
   *
   * @param id the source report to read from
   * @param section the description of the element to be read
   * @param elementIndex the index of the element whose data to be added
   */
  protected final void addElement(SampleIdentifier id, Section section, int elementIndex) {

    final ReportElementIdentifier sourceElementIdentifier = section.getElementIdentifier(elementIndex);

    addElement(id, section, elementIndex, sourceElementIdentifier);
  }

  /**
   * Read a full element from the given source element of the report
   *
   * @param id the source report to read from
   * @param section the description of the element to be read
   * @param elementIndex the index of the element whose data to be added
   * @param sourceElementIdentifier the identifier of the element to read from
   */
  protected final void addElement(SampleIdentifier id, Section section, int elementIndex, ReportElementIdentifier sourceElementIdentifier) {

    final Function<TableColumnDefinition, ReportTableColumnIdentifier> columnToSourceColumnIdentifier =
        TableColumnDefinition::getIdentifier;

    addElement(id, section, elementIndex, sourceElementIdentifier, columnToSourceColumnIdentifier);
  }

  protected final void addElement(SampleIdentifier id, Section section, int elementIndex, ReportElementIdentifier sourceElementIdentifier, Function<TableColumnDefinition, ReportTableColumnIdentifier> columnToSourceColumnIdentifier) {

    final ReportQuerying querying = queryReport(id.getReport());
    final ReportTableQuerying table = querying.tryForTable(sourceElementIdentifier);

    // The column position comes from the order of the section's table columns, not from the source
    // table. The function only chooses which source column each one is read from.
    int colIndex = 0;

    final List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);

    for (final TableColumnDefinition column : tableColumns) {

      final ReportTableColumnIdentifier sourceColumnIdentifier = columnToSourceColumnIdentifier.apply(column);
      final TableColumnValueType columnType = column.getType();
      final ValueToAddType valueToAddType = ValueToAddType.fromColumnType(columnType);
      final ReportTableCellQuerying value = table.tryForCell(CombinedReportIdentifiers.of(sourceColumnIdentifier),
                                                             CombinedReportIdentifiers.VALUE);

      getAndAddValue(id, elementIndex, colIndex++, valueToAddType, value);
    }
  }

  /**
   * Add a value to a certain position in the {@link SectionData} of the current
   * section
   *
   * @param id {@link SampleIdentifier} for the value
   * @param value the actual value to add
   * @param elementIndex the index of the element in the section
   * @param columnIndex the index of the column in the element
   * @param evaluation {@link EvaluationResult} passed to possibly be part of the explanations, null means no explanations
   * @param pattern the pattern to apply when converting the value to string
   */
  protected final void addValue(SampleIdentifier id,
                                Object value,
                                int elementIndex,
                                int columnIndex,
                                EvaluationResult evaluation,
                                String pattern) {

    // Missing values must be given as a NullType, so that the column type is still known.
    if (value == null) {

      throw new IllegalArgumentException("value cannot be null. Use NullType instead.");
    }

    final boolean isProblem = (evaluation != null && evaluation.isProblem());

    sectionData.add(id, elementIndex, columnIndex, value, pattern, isProblem);

    // An explanation is recorded only for problem values.
    if (isProblem) {

      sectionData.addExplanation(elementIndex, columnIndex, evaluation.getExplanation());
    }
  }

  /**
   * Convenience method - add a value with no pattern
   *
   * @param id {@link SampleIdentifier} to which the value belongs
   * @param value the value to be added
   * @param elementIndex the index of the element in the section
   * @param columnIndex the index of the column in the element
   * @param evaluation {@link EvaluationResult} passed to possibly be part of the explanations, null means no explanations
   */
  protected final void addValue(SampleIdentifier id,
                                Object value,
                                int elementIndex,
                                int columnIndex,
                                EvaluationResult evaluation) {

    addValue(id, value, elementIndex, columnIndex, evaluation, NO_PATTERN);
  }

  /**
   * Convenience method - add a value to the first element (default element)
   * with no pattern
   *
   * @param id {@link SampleIdentifier} to which the value belongs
   * @param value the value to be added
   * @param columnIndex the index of the column in the element
   * @param evaluation {@link EvaluationResult} passed to possibly be part of the explanations, null means no explanations
   */
  protected final void addValue(SampleIdentifier id,
                                Object value,
                                int columnIndex,
                                EvaluationResult evaluation) {

    addValue(id, value, 0, columnIndex, evaluation);
  }

  /**
   * Convenience method - add a value (no explanation a.k.a.
   * {@link EvaluationResult})
   *
   * @param id {@link SampleIdentifier} to which the value belongs
   * @param value the value to be added
   * @param elementIndex the index of the element in the section
   * @param columnIndex the index of the column in the element
   * @param pattern the pattern to apply when converting the value to string
   */
  protected final void addValue(SampleIdentifier id,
                                Object value,
                                int elementIndex,
                                int columnIndex,
                                String pattern) {

    addValue(id, value, elementIndex, columnIndex, null, pattern);
  }

  /**
   * Convenience method - add a value to a certain position in the section,
   * without explanations or pattern.
   *
   * This calls
   * <code>addValue(id, value, elementIndex, columnIndex, NO_PATTERN);</code>.
   *
   * @param id {@link SampleIdentifier} to which the value belongs
   * @param value the value to be added
   * @param elementIndex the index of the element in the section
   * @param columnIndex the index of the column in the element
   */
  protected final void addValue(SampleIdentifier id, Object value, int elementIndex, int columnIndex) {

    addValue(id, value, elementIndex, columnIndex, NO_PATTERN);
  }

  /**
   * Convenience method - add a value to the first element (default element)
   * without explanations
   *
   * This calls
   * <code>addValue(id, value, 0, columnIndex);</code>.
   *
   * @param id {@link SampleIdentifier} to which the value belongs
   * @param value the value to be added
   * @param columnIndex the index of the column in the element
   */
  protected final void addValue(SampleIdentifier id, Object value, int columnIndex) {

    addValue(id, value, 0, columnIndex);
  }

  /**
   * Add a list of values for a row
   *
   * @param id {@link SampleIdentifier} for the row
   * @param columns the {@link List} of columns whose values should be added to the first element
   */
  protected final void addValuesForColumns(SampleIdentifier id, final List<? extends TableColumnDefinitionWithGetValue> columns) {

    // One shared state per call lets columns pass values to the columns after them, in list order.
    // The state is not kept between samples.
    final SharedStateImpl state = new SharedStateImpl();
    final ReportQuerying querying = queryReport(id.getReport());

    for (int columnIndex = 0; columnIndex < columns.size(); ++columnIndex) {

      final TableColumnDefinitionWithGetValue column = columns.get(columnIndex);
      // A column returning null makes addValue throw, so getValue must return a NullType for
      // missing values.
      final Object value = column.getValue(querying, state);

      // All values go to element 0, at the position of the column in the list.
      addValue(id, value, columnIndex);
    }
  }

  /**
   * Add a row with a value in each column
   *
   * @param id {@link SampleIdentifier} to which the values belong
   * @param row the {@link List} of values per column and element
   * @param elementIndex the index of the element in the section
   */
  protected final <T> void addRow(SampleIdentifier id, List<T> row, int elementIndex) {

    addRow(id, row, elementIndex, 1.0);
  }

  /**
   * Like {@link #addRow(SampleIdentifier, List, int)} but scales the values
   *
   * @param id {@link SampleIdentifier} to which the values belong
   * @param row the {@link List} of values per column and element
   * @param elementIndex the index of the element in the section
   * @param scale value to multiply each value by
   */
  protected final <T> void addRow(SampleIdentifier id, List<T> row, int elementIndex, double scale) {

    int columnIndex = 0;

    for (final T value : row) {

      if (value instanceof Number) {

        // Only Long and Integer values with an integral scale stay integral (Long). Every other
        // Number, including Short, Byte and Float, becomes a Double. For example, Integer 3 with
        // scale 1.0 gives 3L, and with scale 0.5 gives 1.5. Non-numbers are added unchanged, and a
        // null element makes addValue throw.
        if ((!(value instanceof Long) && !(value instanceof Integer))
            || scale != (int)scale) {

          addValue(id, Double.valueOf(((Number)value).doubleValue() * scale), elementIndex, columnIndex++);
        }
        else {

          addValue(id, Long.valueOf(((Number)value).longValue() * (long)scale), elementIndex, columnIndex++);
        }
      }
      else {

        addValue(id, value, elementIndex, columnIndex++);
      }
    }
  }

  /**
   * Processes and adds values from cell data from a row in a table
   *
   * @param id {@link SampleIdentifier} for row
   * @param cells the {@link List} of values per column as {@link ReportTableCell} in the first element the {@link SampleIdentifier}
   * @param elementIndex the index of the element in the section
   */
  protected final void addRowFromCombined(SampleIdentifier id, List<? extends ReportTableCell> cells, int elementIndex) {

    // Rows whose sample identifier is not valid are skipped without adding anything.
    if (!id.isValidId()) {
      return;
    }

    SectionBuilderAsserts.assertFirstCellIsSampleIdentifier();

    // The loop starts at 1 to skip the sample identifier cell. columnIndex - 1 is the section
    // column.
    for (int columnIndex = 1; columnIndex < cells.size(); ++columnIndex) {
      final ReportTableCell cell = cells.get(columnIndex);
      final boolean isProblem = SectionBuilderUtils.isProblemCell(cell);

      String pattern = null;
      final ReportTableCellValue cellValue = cell.getValue();

      if (cellValue instanceof ReportTableLongCellValue) {
        pattern = ((ReportTableLongCellValue)cellValue).getFormatPattern();
      }
      else if (cellValue instanceof ReportTableDecimalCellValue) {
        pattern = ((ReportTableDecimalCellValue)cellValue).getFormatPattern();
      }

      final Object value = cellValue.getValue();

      // A cell without a value is stored as the NullType matching its cell value class. Any class
      // other than long or decimal is stored as NullType.STRING. The format pattern and problem
      // flag are kept in both cases.
      if (value == null) {
        if (cellValue instanceof ReportTableLongCellValue) {
          sectionData.add(id, elementIndex, columnIndex - 1, NullType.LONG, pattern, isProblem);
        }
        else if (cellValue instanceof ReportTableDecimalCellValue) {
          sectionData.add(id, elementIndex, columnIndex - 1, NullType.DOUBLE, pattern, isProblem);
        }
        else {
          sectionData.add(id, elementIndex, columnIndex - 1, NullType.STRING, pattern, isProblem);
        }
      }
      else {
        sectionData.add(id, elementIndex, columnIndex - 1, value, pattern, isProblem);
      }
    }
  }

  protected final void addSummaries(SampleIdentifier id, ReportElementIdentifier identifier, String dataName, int index, double xMin, double xMax, boolean average) {
    // Only the Y column is given, named "." followed by dataName. The X column and both value
    // getters are left null.
    addSummaries(id,
                 identifier,
                 null,
                 null,
                 new ReportTableColumnIdentifier("."+dataName),
                 null,
                 index,
                 xMin,
                 xMax,
                 average);
  }

  protected final void addSummaries(SampleIdentifier id, ReportElementIdentifier identifier, ReportTableColumnIdentifier columnIdentifierX,
                                    Function<ReportTableCellQuerying, Number> getValueX, ReportTableColumnIdentifier columnIdentifierY,
                                    Function<ReportTableCellQuerying, Number> getValueY, int index, double xMin,
                                    double xMax, boolean average)
  {
    // @formatter:on

    final ReportQuerying querying = queryReport(id.getReport());
    final DataSeries data = SectionBuilderUtils.getDataSeriesFromTableOrPlot(querying,
                                                                             identifier,
                                                                             columnIdentifierX,
                                                                             getValueX,
                                                                             columnIdentifierY,
                                                                             getValueY);
    // The second argument is true only for the full range 0 to 100.
    List<Object> summaries = SectionBuilderUtils.getSummariesFromDataSeries(data,
                                                                            xMin == 0.0 && xMax == 100.0,
                                                                            average,
                                                                            xMin,
                                                                            xMax);

    // For the full range 0 to 100, numeric summaries are converted to Double first. Otherwise
    // addRow would store Long or Integer summaries as Long; for example, 42 becomes 42.0.
    if (xMin == 0.0 && xMax == 100.0) {

      summaries = summaries
          .stream()
          .map(s -> (s instanceof Number ? Double.valueOf(((Number)s).doubleValue()) : s))
          .collect(Collectors.toList());
    }

    addRow(id, summaries, index);
  }

  /**
   * @return the identifier of the composite element for this section, based on its key
   */
  public ReportElementIdentifier getSectionElementIdentifier() {

    // Subsections are identified by their own key instead, when they are begun in
    // getSectionBuilder.
    return new ReportElementIdentifier(getKey());
  }

  /**
   * Get the {@link ReportCompositeElementBuilder} for the correct section
   *
   * Either the builder for the main section or the current subsection.
   * <p>
   * This will open the sections in the result.
   *
   * @param section {@link Section} to get composite for
   * @return the composite
   */
  protected final ReportCompositeElementBuilder getSectionBuilder(Section section) {

    if (sectionBuilder == null) {

      // The primary composite is begun lazily on whatever parentBuilder holds at the first call. A
      // later setParentBuilder therefore has no effect on a composite that is already open.
      sectionBuilder = (ReportCompositeElementBuilder)parentBuilder
          .beginComposite()
          .caption(getCaption())
          .identifier(getSectionElementIdentifier());
    }

    if (section.equals(this)) {

      return sectionBuilder;
    }
    else {

      if (subSectionBuilder != null) {

        // Only one subsection may be open at a time. It is identified by comparing the composite's
        // identifier string with the section key, which is the identifier given when it was begun
        // below. Asking for a different subsection before finish(Section) has cleared
        // subSectionBuilder throws.
        if (!subSectionBuilder.getIdentifierAsString().equals(section.getKey())) {

          throw new IllegalArgumentException("Cannot begin section " + section.getKey() + " because subsection " + subSectionBuilder.getIdentifierAsString() + " is currently started and not finished.");
        }
      }
      else {

        // A subsection composite is nested inside the primary composite, which is therefore always
        // begun first.
        subSectionBuilder =
            (ReportCompositeElementBuilder)sectionBuilder
                .beginComposite()
                .caption(section.getCaption())
                .identifier(new ReportElementIdentifier(section.getKey()));
      }

      return subSectionBuilder;
    }
  }

  /**
   * Closes a section composite in the report.
   *
   * If no composite was started, one is started with a no-data text. The
   * primary section is discarded when nothing has been added, otherwise the
   * composite is finished.
   *
   * Can be overridden by subclasses to perform additional tasks just prior to
   * closing a section.
   *
   * @param section the section to close
   * @param builder the composite of the section, or null if none was started
   */
  protected void close(Section section, ReportCompositeElementBuilder builder) {

    // When no composite was started, getSectionBuilder opens one here. For the primary section it
    // is begun on the parent builder, and for a subsection inside the primary composite. Either
    // way the no-data text is written into it, so the builder is never null past this point.
    if (builder == null) {

      builder = getSectionBuilder(section);
      builder.textElement(NO_DATA_AVAILABLE);
    }

    if (builder != null) {

      // The primary section is the one equal to this builder. Without content it is discarded, so
      // a primary section that never got data leaves no composite, even though a no-data text was
      // just written to it. A subsection is always finished, and so shows "No data available" when
      // it is empty.
      if (section.equals(this) && !hasContent) {

        builder.discardComposite();
      }
      else {

        builder.finishComposite();
      }
    }
  }

  /**
   * This is a plain map, so a null value can be stored, and contains tells it apart from an absent
   * key.
   */
  private static class SharedStateImpl implements TableColumnDefinitionWithGetValue.SharedState {

    private final Map<String, Object> map = new HashMap<>();

    @Override
    public boolean contains(final String key) {

      return map.containsKey(key);
    }

    @Override
    public Object get(final String key) {

      return map.get(key);
    }

    @Override
    public void put(final String key, final Object value) {

      map.put(key, value);
    }
  }

  /**
   * Type of value to be added to SectionData object
   */
  public enum ValueToAddType {
    LONG {
      @Override
      public NullType getNullType() {
        return NullType.LONG;
      }
    },
    DECIMAL {
      @Override
      public NullType getNullType() {
        return NullType.DOUBLE;
      }
    },
    STRING {
      @Override
      public NullType getNullType() {
        return NullType.STRING;
      }
    };

    /**
     * Get the {@link NullType} corresponding to the values type
     *
     * @return the corresponding {@link NullType}
     */
    public abstract NullType getNullType();

    public static ValueToAddType fromColumnType(TableColumnValueType columnType) {

      switch (columnType) {

      case DECIMAL:
        return DECIMAL;

      case LONG:
        return LONG;

      case STRING:
        return STRING;

      default:
        // Only the decimal, long and string column types are mapped; any other type throws.
        throw new IllegalArgumentException("Unexpected column type " + columnType);
      }
    }
  }

  /**
   * Strategy used when adding values from combined reports to a
   * {@link SectionBuilder}.
   */
  public static interface CombineCombinedReportStrategy {

    /**
     * Gets the {@link SampleIdentifier}s of the samples used for this
     * section in the given combined report.
     *
     * @param report a combined or sample {@link Report}
     * @return a {@link Set} of {@link SampleIdentifier}
     */
    public Set<SampleIdentifier> getUsedSamples(Report report);

    /**
     * Gets the {@link ReportQueryingProvider} to use when processing
     * combined reports.
     *
     * @return a {@link ReportQueryingProvider} object for use when
     *          processing combined reports
     */
    public ReportQueryingProvider getReportQueryingProviderForCombined();
  }

  public CombineCombinedReportStrategy getCombineCombinedReportStrategy() {

    return combineCombinedReportStrategy;
  }

  protected ReportQuerying queryReport(Report report) {

    return reportQueryingProvider.forReport(report);
  }

  private class DefaultCombineCombinedReportStrategy implements CombineCombinedReportStrategy {

    @Override
    public Set<SampleIdentifier> getUsedSamples(Report report) {

      // The used samples are looked up with this builder's key, also when a subsection is being
      // read.
      return SectionBuilderUtils.getUsedSamplesFromAnnotation(report, getKey());
    }

    @Override
    public ReportQueryingProvider getReportQueryingProviderForCombined() {

      // By default the same provider is used for combined reports as for plain ones.
      return DefaultReportQueryingProvider.DEFAULT_INSTANCE;
    }
  }

  private class DefaultExtraElementsContext implements ExtraElementsContext {

    private final Section section;

    public DefaultExtraElementsContext(Section section) {

      this.section = section;
    }

    @Override
    public ReportElementIdentifier createTargetReportElementIdentifier(String identifierAsString) {

      return new ReportElementIdentifier(identifierAsString);
    }

    @Override
    public ReportCompositeElementBuilder getTargedSectionBuilder() {

      // The section composite, or the subsection composite, is opened on first use.
      return getSectionBuilder(section);
    }
  }
}
