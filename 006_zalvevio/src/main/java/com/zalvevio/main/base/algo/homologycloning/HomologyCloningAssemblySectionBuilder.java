/*
 * Supplies the combined-report layout for one report type. A static initializer registers a
 * factory for this builder under REPORT, so calling the empty register() is enough to make the
 * registry aware of it. The nested SubSection enum describes each table section: its caption, its
 * key, the single report element it reads and its typed columns. getSubsections hands those
 * sections out in declaration order. When values are collected for a sample, addValuesFromReport
 * passes each SubSection to addElement with element index 0, the only index those sections expose.
 */
package com.zalvevio.main.base.algo.homologycloning;

import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableColumnValueType;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A report section builder for the homology based cloning report,
 * i.e. it is registered for reports with ID {@link #REPORT}.
 */
public class HomologyCloningAssemblySectionBuilder extends SectionBuilder {
  /**
   * Report ID the builder is registered for; the row identifiers below name the summary table rows
   * that the columns of SubSection.SUMMARY read.
   */
  public static final ReportIdentifier REPORT = new ReportIdentifier("homology.based.cloning.report");
  public static final ReportElementIdentifier SUMMARY = new ReportElementIdentifier("summary");
  public static final ReportTableRowIdentifier SUMMARY_FRAGMENTS = new ReportTableRowIdentifier("summary.fragments");
  public static final ReportTableRowIdentifier SUMMARY_LENGTH = new ReportTableRowIdentifier("summary.length");
  public static final ReportTableRowIdentifier SUMMARY_ASSEMBLED_VECTOR_LENGTH =
      new ReportTableRowIdentifier("summary.assembled_vector_length");
  public static final ReportTableRowIdentifier SUMMARY_AVG_PRIMER_LENGTH =
      new ReportTableRowIdentifier("summary.avg_primer_length");
  public static final ReportTableRowIdentifier SUMMARY_AVG_OVERHANG_LENGTH =
      new ReportTableRowIdentifier("summary.avg_overhang_length");
  public static final ReportTableRowIdentifier SUMMARY_SUM_ADDED_BASES =
      new ReportTableRowIdentifier("summary.sum_added_bases");
  public static final ReportTableRowIdentifier SUMMARY_PAIR_WARNINGS =
      new ReportTableRowIdentifier("summary.pair_warnings");

  /**
   * Prefix of every subsection key; SubSection.getKey appends a dot and its own key, giving
   * qiagen.gxwb.homology.based.cloning.section.summary for SUMMARY.
   */
  private static final String KEY = "qiagen.gxwb.homology.based.cloning.section";

  static {
    // register this section builder for the report
    SectionBuilderRegistry.registerSectionBuilder(HomologyCloningAssemblySectionBuilder::new, REPORT);
  }

  /**
   * Register this section builder in the central registry.
   */
  public static void register() {
    // Empty method to trigger the static block and the registration
  }

  public HomologyCloningAssemblySectionBuilder(SectionBuilderFactoryInput factoryInput) {
    super(factoryInput);
  }

  @Override
  public String getAlgoClassKey() {
    return "homology_based_cloning";
  }

  @Override
  public String getCaption() {
    // The caption text is converted by SectionBuilderUtils.toSentenceCase on each call rather than
    // stored.
    return SectionBuilderUtils.toSentenceCase("Homology Based Cloning");
  }

  @Override
  public String getKey() {
    return KEY;
  }

  @Override
  protected void addValuesFromReport(SampleIdentifier id, Section section) {
    // Sections other than SubSection are ignored; index 0 is passed because every SubSection
    // reports exactly one element, so 0 is its only valid index.
    if (section instanceof SubSection subSection) {
      addElement(id, subSection, 0);
    }
  }

  @Override
  public List<Section> getSubsections() {
    // Returns the enum constants in declaration order as a new list, which here holds only
    // SUMMARY.
    return Arrays.stream(SubSection.values())
        .collect(Collectors.toList());
  }

  private enum SubSection implements Section {
    /**
     * The outer class name must qualify SUMMARY here, because inside the enum the bare name
     * resolves to this constant rather than to the element identifier. Counts and lengths use LONG
     * columns, while the two averages use DECIMAL.
     */
    SUMMARY("Summary", "summary", HomologyCloningAssemblySectionBuilder.SUMMARY, List.of(
        TableColumnDefinition.of("Fragments", CombinedReportIdentifiers.of(SUMMARY_FRAGMENTS),
            TableColumnValueType.LONG),
        TableColumnDefinition.of("Fragments length", CombinedReportIdentifiers.of(SUMMARY_LENGTH),
            TableColumnValueType.LONG),
        TableColumnDefinition.of("Assembled vector length", CombinedReportIdentifiers.of(SUMMARY_ASSEMBLED_VECTOR_LENGTH),
            TableColumnValueType.LONG),
        TableColumnDefinition.of("Avg primer length", CombinedReportIdentifiers.of(SUMMARY_AVG_PRIMER_LENGTH),
            TableColumnValueType.DECIMAL),
        TableColumnDefinition.of("Avg overhang length", CombinedReportIdentifiers.of(SUMMARY_AVG_OVERHANG_LENGTH),
            TableColumnValueType.DECIMAL),
        TableColumnDefinition.of("Added bases", CombinedReportIdentifiers.of(SUMMARY_SUM_ADDED_BASES),
            TableColumnValueType.LONG),
        TableColumnDefinition.of("Primer pairs with warnings", CombinedReportIdentifiers.of(SUMMARY_PAIR_WARNINGS),
            TableColumnValueType.LONG)
    ));

    private final String caption;
    private final String key;
    private final ReportElementIdentifier elementIdentifier;
    /**
     * Column definitions shared by every element index, since getTableColumns ignores its
     * argument.
     */
    private final List<? extends TableColumnDefinition> tableColumns;

    SubSection(String caption, String key, ReportElementIdentifier elementIdentifier,
        List<? extends TableColumnDefinition> tableColumns) {
      this.caption = caption;
      this.key = key;
      this.elementIdentifier = elementIdentifier;
      this.tableColumns = tableColumns;
    }

    @Override
    public String getCaption() {
      return this.caption;
    }

    @Override
    public String getKey() {
      return KEY + "." + this.key;
    }

    @Override
    public int getNumberOfElements() {
      // Each section covers exactly one report element, which is why getElementIdentifier and
      // getTableColumns can ignore their index argument.
      return 1;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(int i) {
      return this.elementIdentifier;
    }

    @Override
    public List<? extends TableColumnDefinition> getTableColumns(int i) {
      return this.tableColumns;
    }
  }
}
