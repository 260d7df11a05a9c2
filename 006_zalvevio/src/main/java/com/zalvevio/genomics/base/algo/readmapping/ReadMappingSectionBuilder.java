/*
 * Builds the read mapping section of a combined multi-sample report, turning each sample's read
 * mapping report into rows for table and plot subsections. A static initializer registers the
 * constructor for the read mapping report type. Each instance builds a fixed list of subsections,
 * each holding its definition and a method reference bound to this builder. When the base class
 * asks for values, addValuesFromReport calls the subsection's method with the sample, which either
 * evaluates column definitions against the sample report or summarizes a length distribution.
 * Column getters cache summary-table lookups in a string-keyed SharedState, so columns given the
 * same state read each count only once.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.HistogramDataSeries;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.clc.report.combine.support.PlotOrTableContents;
import com.zalvevio.api.clc.report.combine.support.PlotOrTableContentsSection;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionPlotDefinition;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableContents;
import com.zalvevio.api.clc.report.combine.support.SubsectionTableDefinition;
import com.zalvevio.api.clc.report.combine.support.TableColumnDefinitionWithGetValue;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingCombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingSectionBuilderKeys;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

public class ReadMappingSectionBuilder extends SectionBuilder {
  /**
   * Key returned by getKey for this section builder; subsection keys are built separately through
   * ReadMappingSectionBuilderKeys.
   */
  public static final String KEY = "qiagen.gxwb.read.mapping.section";

  static {
    // Runs once, when the class is loaded, and maps the read mapping report identifier to this
    // constructor so the registry can create a builder for such reports.
    SectionBuilderRegistry.registerSectionBuilder(
        ReadMappingSectionBuilder::new, ReadMappingReportIdentifiers.REPORT);
  }

  /**
   * Instance field initializers run after super(factoryInput) returns, so contents() runs once per
   * builder and its method references are bound to this instance; the unmodifiable view prevents
   * callers of getSubsections from changing the list.
   */
  private final List<ReadMappingSubsection> subsections =
      Collections.unmodifiableList(contents());

  /** Calling this loads the class, which runs the static registration. */
  public static void registerReadMappingSectionBuilder() {}

  /**
   * Order of additions is the order getSubsections returns: reference summary, reads summary, read
   * length, mapped read length, mapped paired, then not mapped read length. Table subsections pair
   * a table identifier with column definitions; plot subsections pair a plot identifier and axis
   * caption with the shared LONG distribution columns from SectionBuilderUtils.
   */
  private List<ReadMappingSubsection> contents() {
    List<ReadMappingSubsection> contents = new ArrayList<>();

    // Reference summary, reads summary and read length distributions
    contents.addAll(
        List.of(
            new ReadMappingSubsection(
                "Reference summary",
                "references",
                SubsectionTableContents.of(
                    List.of(
                        SubsectionTableDefinition.of(
                            ReadMappingCombinedReportIdentifiers.REFERENCES,
                            referenceSummaryColumnDefinitions()))),
                this::addReferences),
            new ReadMappingSubsection(
                "Reads summary",
                "reads.summary",
                SubsectionTableContents.of(
                    List.of(
                        SubsectionTableDefinition.of(
                            ReadMappingCombinedReportIdentifiers.READS_SUMMARY,
                            readSummaryColumnDefinitions()))),
                this::addReadSummary),
            new ReadMappingSubsection(
                "Read length distribution",
                "read.length",
                SubsectionPlotContents.of(
                    List.of(
                        SubsectionPlotDefinition.of(
                            ReadMappingCombinedReportIdentifiers.READ_LENGTHS, "Read length")),
                    SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG)),
                this::addReadLengthDistribution),
            new ReadMappingSubsection(
                "Mapped reads length distribution",
                "mapped.read.length",
                SubsectionPlotContents.of(
                    List.of(
                        SubsectionPlotDefinition.of(
                            ReadMappingCombinedReportIdentifiers.MAPPED_READ_LENGTHS,
                            "Read length")),
                    SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG)),
                this::addMappedLengthDistribution)));

    // Mapped paired
    contents.add(
        new ReadMappingSubsection(
            "Mapped paired reads",
            "mapped.paired",
            SubsectionTableContents.of(
                List.of(
                    SubsectionTableDefinition.of(
                        ReadMappingCombinedReportIdentifiers.MAPPED_PAIRED,
                        pairedColumnDefinitions()))),
            this::addPaired));

    // Not mapped reads length distribution
    contents.add(
        new ReadMappingSubsection(
            "Not mapped reads length distribution",
            "not.mapped.read.length",
            SubsectionPlotContents.of(
                List.of(
                    SubsectionPlotDefinition.of(
                        ReadMappingCombinedReportIdentifiers.NOT_MAPPED_READ_LENGTHS,
                        "Read length")),
                SectionBuilderUtils.getDistributionColumns(TableColumnValueType.LONG)),
            this::addNotMappedLengthDistribution));
    return contents;
  }

  /**
   * The factory input goes straight to SectionBuilder; the subsection list is ready before this
   * constructor returns because field initializers run right after the super call.
   */
  public ReadMappingSectionBuilder(SectionBuilderFactoryInput factoryInput) {
    super(factoryInput);
  }

  @Override
  public String getAlgoClassKey() {
    // Links this section to the read mapping algorithm by its ID.
    return ReadMappingAlgo.ID;
  }

  @Override
  public String getCaption() {
    // Section caption shown in the combined report, taken from the facade's default name.
    return ReadMappingAlgoFacadeImpl.DEFAULT_READ_MAPPING_NAME_IN_COMBINE_REPORT;
  }

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  public List<ReadMappingSubsection> getSubsections() {
    // Returns the same unmodifiable list on every call.
    return subsections;
  }

  @Override
  protected void addValuesFromReport(SampleIdentifier id, Section section) {
    // Only subsections created by this builder carry a per-sample method, so any other section
    // type is skipped and gets no values here.
    if (section instanceof ReadMappingSubsection rmSubsection) {
      rmSubsection.addValuesFromReportMethod().accept(id);
    }
  }

  /**
   * Inner, non-static class, so each subsection belongs to one builder and its stored method
   * reference runs against that builder. Exactly one of tableContents and plotContents is
   * non-null, chosen by which constructor is used.
   */
  public class ReadMappingSubsection extends PlotOrTableContentsSection
      implements PlotOrTableContents {

    private final String caption;
    private final String key;
    private final Consumer<SampleIdentifier> valuesFromReportMethod;
    private final SubsectionTableContents tableContents;
    private final SubsectionPlotContents plotContents;

    /**
     * Table subsection: plotContents is left null so getPlotContents reports no plot.
     */
    private ReadMappingSubsection(
        String caption,
        String key,
        SubsectionTableContents tableContents,
        Consumer<SampleIdentifier> valuesFromReportMethod) {
      this.caption = caption;
      this.key = key;
      this.valuesFromReportMethod = valuesFromReportMethod;
      this.tableContents = tableContents;
      this.plotContents = null;
    }

    /**
     * Plot subsection: tableContents is left null so getTableContents reports no table.
     */
    private ReadMappingSubsection(
        String caption,
        String key,
        SubsectionPlotContents plotContents,
        Consumer<SampleIdentifier> valuesFromReportMethod) {
      this.caption = caption;
      this.key = key;
      this.valuesFromReportMethod = valuesFromReportMethod;
      this.tableContents = null;
      this.plotContents = plotContents;
    }

    @Override
    public SubsectionTableContents getTableContents() {
      return tableContents;
    }

    @Override
    public SubsectionPlotContents getPlotContents() {
      return plotContents;
    }

    /**
     * Returns the per-sample action given at construction, for example addReadSummary for the
     * reads summary subsection.
     */
    public Consumer<SampleIdentifier> addValuesFromReportMethod() {
      return valuesFromReportMethod;
    }

    @Override
    public String getCaption() {
      return caption;
    }

    @Override
    public String getKey() {
      // The stored key is only a suffix such as "reads.summary"; the full key is built from it on
      // each call.
      return ReadMappingSectionBuilderKeys.getFullSubSectionKey(key);
    }

    @Override
    protected PlotOrTableContents getContents() {
      // The subsection is its own contents, so the base class reads the table or plot through
      // getTableContents and getPlotContents above.
      return this;
    }
  }

  /**
   * Column whose value is computed lazily from a report query by the supplied lambda; caption,
   * identifier and type are returned unchanged.
   */
  private class ColumnDefinition implements TableColumnDefinitionWithGetValue {
    private String caption;
    private ReportTableColumnIdentifier identifier;
    private TableColumnDefinitionValueGetter valueGetter;
    private TableColumnValueType valueType;

    public ColumnDefinition(
        String caption,
        ReportTableColumnIdentifier identifier,
        TableColumnDefinitionValueGetter valueGetter,
        TableColumnValueType valueType) {
      this.caption = caption;
      this.identifier = identifier;
      this.valueGetter = valueGetter;
      this.valueType = valueType;
    }

    @Override
    public String getCaption() {
      return caption;
    }

    @Override
    public ReportTableColumnIdentifier getIdentifier() {
      return identifier;
    }

    @Override
    public Object getValue(ReportQuerying querying, SharedState state) {
      // Hands both the query and the shared state to the lambda, so lambdas can cache intermediate
      // counts in the state.
      return valueGetter.getValue(querying, state);
    }

    @Override
    public TableColumnValueType getType() {
      return valueType;
    }
  }

  /**
   * Lambda shape used by ColumnDefinition, matching getValue of TableColumnDefinitionWithGetValue.
   */
  @FunctionalInterface
  private static interface TableColumnDefinitionValueGetter {
    Object getValue(ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state);
  }

  // Reference summary

  List<ColumnDefinition> referenceSummaryColumnDefinitions() {
    // Each call builds new definitions; contents() uses one set for the table layout and
    // addReferences builds another set for values, so captions and identifiers must stay the same
    // in both. All three values come from the reference row of the summary table.
    return List.of(
        new ColumnDefinition(
            "Count",
            ReadMappingCombinedReportIdentifiers.COUNT,
            (q, s) -> getLongFromReferenceRowInSummaryTable(q, ReadMappingReportIdentifiers.COUNT),
            TableColumnValueType.LONG),
        new ColumnDefinition(
            "Total length",
            ReadMappingCombinedReportIdentifiers.TOTAL_LENGTH,
            (q, s) -> getLongFromReferenceRowInSummaryTable(q, ReadMappingReportIdentifiers.BASES),
            TableColumnValueType.LONG),
        new ColumnDefinition(
            "Average length",
            ReadMappingCombinedReportIdentifiers.AVERAGE_LENGTH,
            (q, s) ->
                getDecimalFromReferenceRowInSummaryTable(
                    q, ReadMappingReportIdentifiers.AVERAGE_LENGTH),
            TableColumnValueType.DECIMAL));
  }

  private Object getLongFromReferenceRowInSummaryTable(
      ReportQuerying querying, ReportTableColumnIdentifier columnIdentifier) {
    ReportTableQuerying tableQuerying =
        querying.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
    // tryForTable returns the NULL_INSTANCE sentinel when the summary table is absent, which is
    // compared by identity here.
    if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
      return tableQuerying
          .forCell(ReadMappingReportIdentifiers.REFERENCE, columnIdentifier)
          .getLong();
    }
    // With no summary table the cell is filled with the LONG null marker rather than a Java null.
    return NullType.LONG;
  }

  private Object getDecimalFromReferenceRowInSummaryTable(
      ReportQuerying querying, ReportTableColumnIdentifier columnIdentifier) {
    ReportTableQuerying tableQuerying =
        querying.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
    if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
      return tableQuerying
          .forCell(ReadMappingReportIdentifiers.REFERENCE, columnIdentifier)
          .getDecimal();
    }
    // The decimal column uses the DOUBLE null marker when the summary table is absent.
    return NullType.DOUBLE;
  }

  // Reads summary

  List<ColumnDefinition> readSummaryColumnDefinitions() {
    // Counts come through the caching helpers, so the percentage columns reuse the totals fetched
    // for the count columns whenever the same state is passed. A null count, meaning no summary
    // table, becomes a typed null marker.
    return List.of(
        new ColumnDefinition(
            "Reads (#)",
            ReadMappingCombinedReportIdentifiers.TOTAL_READS,
            (q, s) -> {
              Long value = getOrFetchTotalReads(q, s);
              if (value != null) {
                return value;
              }
              return NullType.LONG;
            },
            TableColumnValueType.LONG),
        new ColumnDefinition(
            "Mapped reads (#)",
            ReadMappingCombinedReportIdentifiers.MAPPED_READS,
            (q, s) -> {
              Long value = getOrFetchMappedReads(q, s);
              if (value != null) {
                return value;
              }
              return NullType.LONG;
            },
            TableColumnValueType.LONG),
        new ColumnDefinition(
            "Mapped reads (%)",
            ReadMappingCombinedReportIdentifiers.MAPPED_READS_PERCENT,
            (q, s) -> {
              // Both counts must be present; if either is null the percentage is the DOUBLE null
              // marker.
              Long mappedReads = getOrFetchMappedReads(q, s);
              Long totalReads = getOrFetchTotalReads(q, s);
              if (mappedReads != null && totalReads != null) {
                // Unboxed and computed in double, so 90 mapped reads out of 120 total gives 100.0
                // * 90 / 120 = 75.0.
                return 100.0 * mappedReads / totalReads;
              }
              return NullType.DOUBLE;
            },
            TableColumnValueType.DECIMAL),
        new ColumnDefinition(
            "Not mapped reads (#)",
            ReadMappingCombinedReportIdentifiers.NOT_MAPPED_READS,
            (q, s) -> {
              Long value = getOrFetchNotMappedReads(q, s);
              if (value != null) {
                return value;
              }
              return NullType.LONG;
            },
            TableColumnValueType.DECIMAL),
        new ColumnDefinition(
            "Not mapped reads (%)",
            ReadMappingCombinedReportIdentifiers.NOT_MAPPED_READS_PERCENT,
            (q, s) -> {
              // Same pattern as the mapped percentage, with the not mapped count as numerator; for
              // example 30 of 120 gives 25.0.
              Long notMappedReads = getOrFetchNotMappedReads(q, s);
              Long totalReads = getOrFetchTotalReads(q, s);
              if (notMappedReads != null && totalReads != null) {
                return 100.0 * notMappedReads / totalReads;
              }
              return NullType.DOUBLE;
            },
            TableColumnValueType.DECIMAL));
  }

  /**
   * Cache key "totalReads" is shared with every column that needs the total.
   */
  private Long getOrFetchTotalReads(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
    return getOrFetchFromSummaryCountColumn(
        querying, ReadMappingReportIdentifiers.TOTAL_READS, state, "totalReads");
  }

  /**
   * Cache key "mappedReads" is also read by the paired columns, so a state passed to both sets
   * reuses one lookup.
   */
  private Long getOrFetchMappedReads(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
    return getOrFetchFromSummaryCountColumn(
        querying, ReadMappingReportIdentifiers.MAPPED_READS, state, "mappedReads");
  }

  private Long getOrFetchNotMappedReads(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
    return getOrFetchFromSummaryCountColumn(
        querying, ReadMappingReportIdentifiers.NOT_MAPPED_READS, state, "notMappedReads");
  }

  /**
   * Reads the COUNT cell of the given summary row, caching the result under cacheKey in the state.
   * A null result is cached too, so a missing summary table is not queried again for the same key.
   */
  private Long getOrFetchFromSummaryCountColumn(
      ReportQuerying querying,
      ReportTableRowIdentifier rowIdentifier,
      TableColumnDefinitionWithGetValue.SharedState state,
      String cacheKey) {
    // contains is checked instead of testing the value for null, because a cached null is a valid
    // answer that must not trigger a new lookup.
    if (state.contains(cacheKey)) {
      return (Long) state.get(cacheKey);
    }
    ReportTableQuerying tableQuerying =
        querying.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
    // Stays null when the summary table is absent; callers turn null into a typed null marker.
    Long value = null;
    if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
      value = tableQuerying.forCell(rowIdentifier, ReadMappingReportIdentifiers.COUNT).getLong();
    }
    // Stored before returning so later columns with the same state and key take the cached path.
    state.put(cacheKey, value);
    return value;
  }
  
  /**
   * Same caching as getOrFetchFromSummaryCountColumn, but the cell is looked up with tryForCell,
   * so a row that the summary table lacks yields null instead of going through forCell.
   */
  private Long getOrFetchOptionalFromSummaryCountColumn(
	      ReportQuerying querying,
	      ReportTableRowIdentifier rowIdentifier,
	      TableColumnDefinitionWithGetValue.SharedState state,
	      String cacheKey) {
	    if (state.contains(cacheKey)) {
	      return (Long) state.get(cacheKey);
	    }
	    ReportTableQuerying tableQuerying =
	        querying.tryForTable(ReadMappingReportIdentifiers.SUMMARY);
	    Long value = null;
	    if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
	      // tryForCell returns the NULL_INSTANCE sentinel for an absent cell; only a real cell is
	      // read.
	      ReportTableCellQuerying cellQuerying = tableQuerying.tryForCell(rowIdentifier, ReadMappingReportIdentifiers.COUNT);
	      if (cellQuerying != ReportTableCellQuerying.NULL_INSTANCE) {
	    	value = cellQuerying.getLong();
	      }
	    }
	    // Both a found count and null are cached, so an absent row is looked up once per state and
	    // key.
	    state.put(cacheKey, value);
	    return value;
   }
  
  // Mapped paired
  
  List<ColumnDefinition> pairedColumnDefinitions() {
	    // The two percentages share the mapped read count with the reads summary columns, and the
	    // two distance columns share one cached histogram, so the histogram is fetched once per
	    // state.
	    return List.of(
	        new ColumnDefinition(
	            "Paired reads (%)",
	            ReadMappingCombinedReportIdentifiers.PAIRED_PERCENTAGE,
	            (q, s) -> {
	              // Paired reads use the optional lookup, so a report without that row gives null
	              // and the column falls back to the DOUBLE null marker.
	              Long pairedReads = getOrFetchPairedReads(q, s);
	              Long mappedReads = getOrFetchMappedReads(q, s);
	              if (pairedReads != null && mappedReads != null) {
	                // Percentage of mapped reads that are in pairs; for example 80 paired of 100
	                // mapped gives 80.0.
	                return 100.0 * pairedReads / mappedReads;
	              }
	              return NullType.DOUBLE;
	            },
	            TableColumnValueType.DECIMAL),
	        new ColumnDefinition(
	            "Broken reads (%)",
	            ReadMappingCombinedReportIdentifiers.BROKEN_PERCENTAGE,
	            (q, s) -> {
	              Long brokenReads = getOrFetchBrokenReads(q, s);
	              Long mappedReads = getOrFetchMappedReads(q, s);
	              if (brokenReads != null && mappedReads != null) {
	                return 100.0 * brokenReads / mappedReads;
	              }
	              return NullType.DOUBLE;
	            },
	            TableColumnValueType.DECIMAL),
	        new ColumnDefinition(
	            "Mean distance",
	            ReadMappingCombinedReportIdentifiers.MEAN_DISTANCE,
	            (q, s) -> {
	              // Mean of the paired distance histogram, or the DOUBLE null marker when no
	              // histogram series was found.
	              HistogramDataSeries ds = getOrFetchHistogramSeries(q, s);
	              if (ds != null) {
	                return ds.getMean();
	              }
	              return NullType.DOUBLE;
	            },
	            TableColumnValueType.DECIMAL),
	        new ColumnDefinition(
	            "Standard deviation",
	            ReadMappingCombinedReportIdentifiers.STD_DEV_DISTANCE,
	            (q, s) -> {
	              HistogramDataSeries ds = getOrFetchHistogramSeries(q, s);
	              if (ds != null) {
	                return ds.getStd();
	              }
	              return NullType.DOUBLE;
	            },
	            TableColumnValueType.DECIMAL));
	  }
  
  /**
   * Cache key "pairedReads" holds the optional READS_IN_PAIRS count.
   */
  private Long getOrFetchPairedReads(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
	    return getOrFetchOptionalFromSummaryCountColumn(
	        querying, ReadMappingReportIdentifiers.READS_IN_PAIRS, state, "pairedReads");
	  }
	  
  /**
   * Cache key "brokenReads" holds the optional BROKEN_PAIRED_READS count, read the same way as
   * paired reads.
   */
  private Long getOrFetchBrokenReads(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
    return getOrFetchOptionalFromSummaryCountColumn(
        querying, ReadMappingReportIdentifiers.BROKEN_PAIRED_READS, state, "brokenReads");
  }
  
  /**
   * Fetches the paired distance plot once per state and caches either the histogram series or null
   * under "histogramSeries".
   */
  private HistogramDataSeries getOrFetchHistogramSeries(
      ReportQuerying querying, TableColumnDefinitionWithGetValue.SharedState state) {
	  String cacheKey = "histogramSeries";
	  if (state.contains(cacheKey)) {
	      return (HistogramDataSeries) state.get(cacheKey);
	  }
	  List<DataSeries> data =
	          SectionBuilderUtils.getDataSeriesFromPlot(
	              querying,
	              ReadMappingReportIdentifiers.PAIRED_DISTANCE_DISTR);
	  HistogramDataSeries result = null;
	  // Only the first series is considered, and only when it is a HistogramDataSeries; an empty
	  // list or any other series type leaves the result null.
	  if (data.size() > 0 && data.get(0) instanceof HistogramDataSeries hds) {
	      result = hds;
	  }
	  // Null is cached as well, so the mean and standard deviation columns do not query the plot
	  // twice when it is missing.
	  state.put(cacheKey, result);
	  return result;
  }
  
  // Adding values from reports

  private void addReferences(SampleIdentifier id) {
    // Evaluates a new set of reference columns against the sample report through the base class.
    addValuesForColumns(id, referenceSummaryColumnDefinitions());
  }

  private void addReadSummary(SampleIdentifier id) {
    // Values come from the same column lambdas used for the layout, so counts and percentages
    // follow the same null rules.
    addValuesForColumns(id, readSummaryColumnDefinitions());
  }

  private void addReadLengthDistribution(SampleIdentifier id) {
    // Each length distribution subsection queries the sample's own report.
    ReportQuerying querying = queryReport(id.getReport());
    // Reads the length distribution as a table of LENGTH and COUNT columns, both as long values,
    // or from a plot with the same identifier.
    DataSeries data =
        SectionBuilderUtils.getDataSeriesFromTableOrPlot(
            querying,
            ReadMappingReportIdentifiers.LENGTH_DISTR,
            ReadMappingReportIdentifiers.LENGTH,
            ReportTableCellQuerying::getLong,
            ReadMappingReportIdentifiers.COUNT,
            ReportTableCellQuerying::getLong);

    // Reduces the distribution to the summary values matching the LONG distribution columns
    // declared for this plot subsection in contents().
    List<Number> readLengthDistributionSummary =
        SectionBuilderUtils.getDistributionSummaries(data);
    // Adds one row of summaries for this sample; the trailing 0 is passed as given.
    addRow(id, readLengthDistributionSummary, 0);
  }

  private void addMappedLengthDistribution(SampleIdentifier id) {
    ReportQuerying querying = queryReport(id.getReport());
    DataSeries data =
        SectionBuilderUtils.getDataSeriesFromTableOrPlot(
            querying,
            ReadMappingReportIdentifiers.MAPPED_LENGTH_DISTR,
            ReadMappingReportIdentifiers.LENGTH,
            ReportTableCellQuerying::getLong,
            ReadMappingReportIdentifiers.COUNT,
            ReportTableCellQuerying::getLong);

    List<Number> readLengthDistributionSummary =
        SectionBuilderUtils.getDistributionSummaries(data);
    // Same row layout as the read length distribution, but from the mapped length distribution.
    addRow(id, readLengthDistributionSummary, 0);
  }

  private void addPaired(SampleIdentifier id) {
    // Reuses the paired column lambdas so paired values follow the same optional-row and histogram
    // rules as the layout.
    addValuesForColumns(id, pairedColumnDefinitions());
  }

  private void addNotMappedLengthDistribution(SampleIdentifier id) {
    // Same steps as the other two length subsections, applied to the unmapped length distribution.
    ReportQuerying querying = queryReport(id.getReport());
    DataSeries data =
        SectionBuilderUtils.getDataSeriesFromTableOrPlot(
            querying,
            ReadMappingReportIdentifiers.UNMAPPED_LENGTH_DISTR,
            ReadMappingReportIdentifiers.LENGTH,
            ReportTableCellQuerying::getLong,
            ReadMappingReportIdentifiers.COUNT,
            ReportTableCellQuerying::getLong);

    List<Number> readLengthDistributionSummary =
        SectionBuilderUtils.getDistributionSummaries(data);
    addRow(id, readLengthDistributionSummary, 0);
  }
}
