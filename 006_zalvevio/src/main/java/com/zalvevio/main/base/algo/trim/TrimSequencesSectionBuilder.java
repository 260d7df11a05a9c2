/*
 * Builds the trim-sequences part of a combined report. A static initializer registers the builder
 * under the trim report identifier. The builder owns three subsections, and each one wraps a
 * TableCombiner for one table kind: the per-reason summary aggregates, while per-input and
 * per-sequence concatenate. For every sample, addValuesFromReport feeds the sample's report into a
 * subsection's combiner. Later, addExtraElements calls finish, which writes the combined table
 * into the target section. All reports must be fed in before finish, because the combiner
 * accumulates state across those calls.
 */
package com.zalvevio.main.base.algo.trim;

import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.combine.ExtraElementsContext;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.clc.report.combine.TableCombiner;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.Arrays;
import java.util.List;

public class TrimSequencesSectionBuilder extends SectionBuilder {

    static {
        // Runs once when the class is loaded. The constructor reference lets the registry create a
        // builder from a SectionBuilderFactoryInput for reports identified by
        // TrimSequencesReportIdentifiers.REPORT.
        SectionBuilderRegistry.registerSectionBuilder(TrimSequencesSectionBuilder::new, TrimSequencesReportIdentifiers.REPORT);
    }

    /**
     * Registration happens in the static initializer; calling this only ensures the class is loaded.
     */
    public static void registerTrimSequencesSectionBuilder() {
    }

    private final static String KEY = "qiagen.gxwb.trim.sequences.section";

    private final static ReportElementIdentifier SUMMARY_PER_REASON = TrimSequencesReportIdentifiers.SUMMARY_PER_REASON_IDENTIFIER;
    private final static ReportElementIdentifier SUMMARY_PER_INPUT = TrimSequencesReportIdentifiers.SUMMARY_PER_INPUT_IDENTIFIER;
    private final static ReportElementIdentifier PER_SEQUENCE = TrimSequencesReportIdentifiers.PER_SEQUENCE_IDENTIFIER;

    private final SummaryPerReasonSection summaryPerReasonSection = new SummaryPerReasonSection();
    private final SummaryPerInputSection summaryPerInputSection = new SummaryPerInputSection();
    private final PerSequenceSection perSequenceSection = new PerSequenceSection();

    /**
     * Arrays.asList gives a fixed-size list, and this order is the order getSubsections returns.
     */
    private final List<TrimSequencesSection> sections = Arrays.asList(summaryPerReasonSection, summaryPerInputSection, perSequenceSection);

    public TrimSequencesSectionBuilder(SectionBuilderFactoryInput factoryInput) {
        super(factoryInput);
    }

    @Override
    public String getAlgoClassKey() {
        return "trim_sequences";
    }

    @Override
    public String getCaption() {
        return SectionBuilderUtils.toSentenceCase("Trim Sequences");
    }

    @Override
    public String getKey() {
        return KEY;
    }

    @Override
    protected void addValuesFromReport(SampleIdentifier id, Section section) {
        if (section instanceof TrimSequencesSection) {
            final TrimSequencesSection trimSequencesSection = (TrimSequencesSection) section;
            final Report report = id.getReport();
            trimSequencesSection.inputReport(report);
        }
    }

    @Override
    protected void addValuesFromCombinedReport(SampleIdentifier id, String sampleName, Section section) {
        // Combined reports are fed the same way as single ones, and sampleName is not used.
        addValuesFromReport(id, section);
    }

    @Override
    protected void addExtraElements(Section section, ExtraElementsContext extraElementsContext) {
        if (section instanceof TrimSequencesSection) {
            final TrimSequencesSection trimSequencesSection = (TrimSequencesSection) section;
            trimSequencesSection.finish(extraElementsContext);
        }
    }

    @Override
    public List<TrimSequencesSection> getSubsections() {
        return sections;
    }

    /**
     * One subsection per table kind. Its combiner collects that table from every input report
     * until finish writes the result.
     */
    private abstract class TrimSequencesSection implements Section {

        private final ReportElementIdentifier elementIdentifier;
        private final String caption;
        private final TableCombiner combiner;

        public TrimSequencesSection(ReportElementIdentifier elementIdentifier, String caption) {
            this.elementIdentifier = elementIdentifier;
            this.caption = caption;
            // createCombiner is called from this constructor, before any subclass field is
            // initialized. The overrides here only call static TableCombiner factories.
            this.combiner = createCombiner().inputTableIdentifier(elementIdentifier);
        }

        public void inputReport(Report report) {
            // The report is wrapped by queryReport, and the combiner then reads the input table
            // identifier set in the constructor from it.
            final ReportQuerying reportQuerying = queryReport(report);
            combiner.inputReport(reportQuerying);
        }

        protected abstract TableCombiner createCombiner();

        @Override
        public String getCaption() {
            return caption;
        }

        @Override
        public String getKey() {
            // For example, an identifier whose string form is "x" gives the key "x-section".
            return elementIdentifier.getAsString() + "-section";
        }

        @Override
        public int getNumberOfElements() {
            // Each subsection has exactly one element, so the index i is ignored by
            // getElementIdentifier and getTableColumns.
            return 1;
        }

        @Override
        public ReportElementIdentifier getElementIdentifier(int i) {
            return elementIdentifier;
        }

        @Override
        public List<? extends TableColumnDefinition> getTableColumns(int i) {
            // No columns are predefined, so the layout comes from the combined tables.
            return List.of();
        }

        public void finish(ExtraElementsContext extraElementsContext) {
            // No table is added when no input report contributed content.
            if (combiner.hasContents()) {
                final ReportCompositeElementBuilder forThisSection = extraElementsContext.getTargedSectionBuilder();
                // The output identifier reuses the input identifier's string, placed in the target
                // report's context.
                final ReportElementIdentifier outputElementIdentifier = extraElementsContext.createTargetReportElementIdentifier(elementIdentifier.getAsString());
                // The output identifier has to be set before combine writes into the target
                // builder.
                combiner.outputTableIdentifier(outputElementIdentifier);
                combiner.combine(forThisSection);
            }
        }
    }

    private class SummaryPerReasonSection extends TrimSequencesSection {

        public SummaryPerReasonSection() {
            super(SUMMARY_PER_REASON, "Trim summary");
        }

        @Override
        protected TableCombiner createCombiner() {
            // The per-reason summary uses the aggregating combiner, while the other two
            // subsections use concat.
            return TableCombiner.aggregate();
        }

    }

    private class SummaryPerInputSection extends TrimSequencesSection {

        public SummaryPerInputSection() {
            super(SUMMARY_PER_INPUT, "Trimming per input");
        }

        @Override
        protected TableCombiner createCombiner() {
            return TableCombiner.concat();
        }

    }

    private class PerSequenceSection extends TrimSequencesSection {

        public PerSequenceSection() {
            super(PER_SEQUENCE, "Trimming per sequence");
        }

        @Override
        protected TableCombiner createCombiner() {
            return TableCombiner.concat();
        }

    }

}
