/*
 * Turns per-sample structural-variant reports into two combined report sections, a summary and a
 * count of variants by type. The nested enum describes each subsection: its caption, key, source
 * table and columns. The outer builder reads values for each sample from that sample's report.
 * Registration with SectionBuilderRegistry runs in a static block, and the analysis triggers it by
 * calling an empty static method. When a sample's table is missing, null long values are added in
 * place of numbers, so every column still gets a value.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.signaturefinders.StructuralVariantFeatureTypes;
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
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class StructuralVariantsSectionBuilder extends SectionBuilder {

  /**
   * Each subsection has exactly one element, and it uses the same table and columns for any index.
   */
  private enum StructuralVariantsSubsection implements Section {
    SUMMARY(
        "Summary", "summary",
        StructuralVariantReportIdentifiers.INPUT,
        List.of(
            TableColumnDefinition.of("References (#)", StructuralVariantReportIdentifiers.REFERENCE, TableColumnValueType.LONG),
            TableColumnDefinition.of("Reads (#)", StructuralVariantReportIdentifiers.READS, TableColumnValueType.LONG),
            TableColumnDefinition.of("Length", CoverageAnalysisReportIdentifiers.LENGTH, TableColumnValueType.LONG),
            TableColumnDefinition.of("Signatures (#)", StructuralVariantReportIdentifiers.SIGNATURES, TableColumnValueType.LONG),
            TableColumnDefinition.of("Variants (#)", StructuralVariantReportIdentifiers.VARIANTS, TableColumnValueType.LONG))
    ),
    /**
     * Each column's caption is also used in addVariants to build the row key "total." plus that
     * caption, so a caption change must match the report's row names.
     */
    VARIANTS(
        "Variants",
        "variants",
        StructuralVariantReportIdentifiers.VARIANT,
        List.of(
            TableColumnDefinition.of(StructuralVariantFeatureTypes.Texts.DELETION, DELETION, TableColumnValueType.LONG),
            TableColumnDefinition.of(StructuralVariantFeatureTypes.Texts.INSERTION, INSERTION, TableColumnValueType.LONG),
            TableColumnDefinition.of(StructuralVariantFeatureTypes.Texts.INVERSION, INVERSION, TableColumnValueType.LONG),
            TableColumnDefinition.of("Replacement", REPLACEMENT, TableColumnValueType.LONG),
            TableColumnDefinition.of("Translocation", TRANSLOCATION, TableColumnValueType.LONG),
            TableColumnDefinition.of("Complex", COMPLEX, TableColumnValueType.LONG)
        )
    );

    private final String caption;
    private final String key;
    private final ReportElementIdentifier elementIdentifier;
    private final List<? extends TableColumnDefinition> tableColumns;

    StructuralVariantsSubsection(String caption, String key, ReportElementIdentifier elementIdentifier, List<? extends TableColumnDefinition> tableColumns) {
      this.caption = caption;
      this.key = key;
      this.elementIdentifier = elementIdentifier;
      this.tableColumns = tableColumns;
    }

    @Override
    public String getCaption() {
      return caption;
    }

    /**
     * Produces a subsection key of the builder's KEY, a dot and the subsection key; for VARIANTS
     * that is KEY followed by ".variants".
     */
    @Override
    public String getKey() {
      return StructuralVariantsSectionBuilder.KEY + "." + key;
    }

    @Override
    public int getNumberOfElements() {
      return 1;
    }

    @Override
    public ReportElementIdentifier getElementIdentifier(int i) {
      return elementIdentifier;
    }

    @Override
    public List<? extends TableColumnDefinition> getTableColumns(int i) {
      return tableColumns;
    }

    /**
     * Only VARIANTS may be drawn as a plot; SUMMARY stays a table.
     */
    @Override
    public boolean couldBePlot(int i) {
      return !this.equals(SUMMARY);
    }

    @Override
    public String getPlotYTitle(int target) {
      return "Variants (#)";
    }
  }

  private static final String KEY = "qiagen.gxwb.structural.variants.section";
  
  /**
   * Column identifiers that only the VARIANTS subsection uses.
   */
  private static final ReportTableColumnIdentifier DELETION = new ReportTableColumnIdentifier("structuralvariation.deletion");
  private static final ReportTableColumnIdentifier INSERTION = new ReportTableColumnIdentifier("structuralvariation.insertion");
  private static final ReportTableColumnIdentifier INVERSION = new ReportTableColumnIdentifier("structuralvariation.inversion");
  private static final ReportTableColumnIdentifier TRANSLOCATION = new ReportTableColumnIdentifier("structuralvariation.translocation");
  private static final ReportTableColumnIdentifier REPLACEMENT = new ReportTableColumnIdentifier("structuralvariation.replacement");
  private static final ReportTableColumnIdentifier COMPLEX = new ReportTableColumnIdentifier("structuralvariation.complex");
  
  static {
    // Registers a constructor reference as the factory, so the registry creates a new builder each
    // time one is needed for this report type.
    SectionBuilderRegistry.registerSectionBuilder(StructuralVariantsSectionBuilder::new, StructuralVariantReportIdentifiers.REPORT);
  }

  public StructuralVariantsSectionBuilder(SectionBuilderFactoryInput factoryInput) {
    super(factoryInput);
  }

  /**
   * Calling this static method loads the class and runs the static block above.
   */
  public static void registerStructuralVariantsSectionBuilder() {
    // static registration done in static initialiser
  }

  @Override
  public String getAlgoClassKey() {
    return StructuralVariantDetectionAlgo.ID;
  }

  @Override
  public String getCaption() {
    return SectionBuilderUtils.toSentenceCase(StructuralVariantDetectionAlgo.NAME);
  }

  @Override
  public String getKey() {
    return KEY;
  }

  /**
   * Sections of any other type are ignored, and each subsection value goes to its own reader.
   */
  @Override
  protected void addValuesFromReport(SampleIdentifier id, Section section) {
    if (!(section instanceof StructuralVariantsSubsection)) {
      return;
    }
    switch ((StructuralVariantsSubsection) section) {
      case SUMMARY:
        addSummary(id);
        break;
      case VARIANTS:
        addVariants(id);
        break;
    }
  }

  private void addSummary(SampleIdentifier id) {
    final ReportQuerying querying = queryReport(id.getReport());
    final ReportTableQuerying tableQuerying = querying.tryForTable(StructuralVariantReportIdentifiers.INPUT);
    int colIndex = 0;
    // Reports the row count minus one as the reference count, so a four-row INPUT table gives 3.
    // When the table is absent, a null long is added instead. The remaining four columns come from
    // TOTAL-row cells, in the same order as the SUMMARY column definitions.
    addValue(id, tableQuerying != ReportTableQuerying.NULL_INSTANCE ? tableQuerying.getRowCount() - 1 : NullType.LONG, colIndex++);
    getAndAddValue(id, 0, colIndex++, SectionBuilder.ValueToAddType.LONG, tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL, StructuralVariantReportIdentifiers.READS));
    getAndAddValue(id, 0, colIndex++, SectionBuilder.ValueToAddType.LONG, tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL, StructuralVariantReportIdentifiers.LENGTH));
    getAndAddValue(id, 0, colIndex++, SectionBuilder.ValueToAddType.LONG, tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL, StructuralVariantReportIdentifiers.SIGNATURES));
    getAndAddValue(id, 0, colIndex++, SectionBuilder.ValueToAddType.LONG, tableQuerying.tryForCell(StructuralVariantReportIdentifiers.TOTAL, StructuralVariantReportIdentifiers.VARIANTS));
  }

  /**
   * Values are added in the same order as the VARIANTS column definitions, so column index i
   * matches the i-th type.
   */
  private void addVariants(SampleIdentifier id) {
    final ReportQuerying querying = queryReport(id.getReport());
    final ReportTableQuerying tableQuerying = querying.tryForTable(StructuralVariantReportIdentifiers.VARIANT);
    // Gets the column names of the VARIANTS subsection's only element, index 0.
    List<String> types = SectionBuilderUtils.getColumnsNames(StructuralVariantsSubsection.VARIANTS, 0);
    if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
      int colIndex = 0;
      for (String type : types) {
        // Looks up the row "total." plus the column name, for example "total." followed by the
        // deletion caption, and reads its VARIANTS cell.
        getAndAddValue(id, 0, colIndex++, SectionBuilder.ValueToAddType.LONG, tableQuerying.forCell(new ReportTableRowIdentifier("total." + type), StructuralVariantReportIdentifiers.VARIANTS));
      }
    } else {
      // With no variant table, each column gets a null long so the row keeps its full width.
      for (int i = 0; i < types.size(); i++) {
        addValue(id, NullType.LONG, i);
      }
    }
  }

  /**
   * Returns the subsections in enum declaration order, summary first and then variants.
   */
  @Override
  public List<Section> getSubsections() {
    return Arrays.stream(StructuralVariantsSubsection.values()).collect(Collectors.toList());
  }

}
