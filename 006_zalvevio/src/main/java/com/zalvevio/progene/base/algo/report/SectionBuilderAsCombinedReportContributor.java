/*
 * Adapts one section builder and the samples it covers to the combined-report contributor
 * interface. `prepareReport` hands the sample list to the builder. `addToReport` checks the
 * factory-input predicate, attaches the context's report builder, then computes and adds the main
 * section and each accepted subsection. Outliers and problems from each of these go into the
 * context. It then calls `finish`, annotates the combined report with the builder key's samples,
 * and adds summary references only when `finish` reports a section was added. The same builder
 * instance is used throughout, and `finish` runs only after every compute-and-add call.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.clc.report.combine.AddToReportContext;
import com.zalvevio.api.clc.report.combine.CombinedReportContributor;
import com.zalvevio.api.clc.report.combine.ComputeAndAddResult;
import com.zalvevio.api.clc.report.combine.ElementData;
import com.zalvevio.api.clc.report.combine.PrepareReportContext;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderAsserts;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.combine.SectionReportAdditionResult;
import com.zalvevio.api.clc.report.combine.TableColumnDefinition;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SectionBuilderAsCombinedReportContributor implements CombinedReportContributor {
    private final SectionBuilder sectionBuilder;
    /**
     * Samples whose reports feed this builder. The same list is passed to preparation and to every
     * compute call. When the factory input is single-sample, only its first element is used for
     * annotation lookup, so it must then be non-empty.
     */
    private final List<? extends SampleIdentifier> sectionReports;

    /**
     * Unpacks a factory result into its builder and the samples collected for that builder's key.
     */
    public SectionBuilderAsCombinedReportContributor(SectionBuildersFactory.InstantiatedSectionBuilder instantiated) {
        this(instantiated.getBuilder(), instantiated.getSamplesForBuilder());
    }

    public SectionBuilderAsCombinedReportContributor(SectionBuilder sectionBuilder, List<? extends SampleIdentifier> sectionReports) {
        this.sectionBuilder = sectionBuilder;
        this.sectionReports = sectionReports;
    }

    @Override
    public void prepareReport(PrepareReportContext context) {
        // The context is ignored; preparation depends only on the builder and its sample list.
        sectionBuilder.prepareReport(sectionReports);
    }

    @Override
    public double getPriority() {
        // Every instance reports the same fixed priority of 0.
        return 0;
    }

    @Override
    public void addToReport(AddToReportContext context) {
        var factoryInput = sectionBuilder.getFactoryInput();
        var predicate = factoryInput.getPredicate();
        // A rejected builder returns here before anything is touched, so it gets no parent, no
        // annotation, no references, and no outliers or problems.
        if (!predicate.testSection(sectionBuilder)) {
            return;
        }
        // The parent is attached before any compute-and-add call so that both the main section and
        // the subsections are processed with it in place.
        sectionBuilder.setParentBuilder(context.getReportBuilder());
        // The builder passes itself as the section to process, which handles the main section the
        // same way as the subsections below.
        var forMain = sectionBuilder.processComputeAndAddToReport(sectionBuilder, sectionReports);
        recordOutliersAndProblems(context, sectionBuilder, forMain, predicate);
        var subsections = sectionBuilder.getSubsections();
        for (Section subsection : subsections) {
            // A subsection the predicate rejects is skipped entirely, so none of its outliers or
            // problems are recorded, but the loop continues with the rest.
            if (!predicate.testSection(subsection)) {
                continue;
            }
            ComputeAndAddResult forSub = sectionBuilder.processComputeAndAddToReport(subsection, sectionReports);
            recordOutliersAndProblems(context, subsection, forSub, predicate);
        }
        // `finish` comes after the main section and all subsections. Its result is kept to decide,
        // further down, whether the summary may reference this section.
        boolean sectionAdded = sectionBuilder.finish();
        var sectionBuilderKey = sectionBuilder.getKey();
        final Set<SampleIdentifier> lookUpSamplesFrom;
        // Which samples the annotation lookup may consider depends on whether the factory input is
        // single-sample.
        if (factoryInput.isSingleSample()) {
            // Single-sample input only looks up the first sample
            lookUpSamplesFrom = Set.of(sectionReports.get(0));
        } else {
            // The set keeps the list's order while collapsing samples that are equal, so the
            // lookup sees each distinct sample once.
            lookUpSamplesFrom = new LinkedHashSet<>(sectionReports);
        }
        // The samples returned here serve twice: as the annotation for the builder key and as the
        // list of report references added below.
        List<SampleIdentifier> samplesForAnnotation = SectionBuilderUtils.getSamplesForAnnotation(sectionBuilderKey, lookUpSamplesFrom);
        context.addAnnotationToCombinedReport(sectionBuilderKey, samplesForAnnotation);
        // Only add report references to the summary if a section was actually added.
        // Outliers and problems above are recorded regardless.
        boolean shouldSummaryReferToSection = sectionAdded;
        if (shouldSummaryReferToSection) {
            recordReportReferences(context, samplesForAnnotation);
        }
    }

    private void recordOutliersAndProblems(AddToReportContext context, Section section, ComputeAndAddResult computeAndAddResult, SectionBuilderPredicate predicate) {
        recordOutliers(context, section, computeAndAddResult);
        recordProblems(context, section, computeAndAddResult, predicate);
    }

    /**
     * Walks outliers grouped per element and then per table column, emitting one outlier entry per
     * flagged sample. Whether the section was added as a combined plot decides how each entry is
     * located. A combined plot uses the section caption, element 0's identifier and the plot's x
     * label. Otherwise the entry uses the per-element caption, that element's identifier and the
     * column caption.
     */
    private void recordOutliers(AddToReportContext context, Section section, ComputeAndAddResult computeAndAddResult) {
        var computations = computeAndAddResult.getComputations();
        var sectionOutliers = computations.getOutliers();
        SectionReportAdditionResult additionResult = computeAndAddResult.getAdditionResult();
        var elementOutliers = sectionOutliers.getElementOutliers();
        for (var perElementOutliers : elementOutliers) {
            int elementIndex = perElementOutliers.getElementIndex();
            // Fetched for every element but read only in the non-combined branch below.
            List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
            var perTableColumnOutliers = perElementOutliers.getPerColumnOutliers();
            for (var tableColumnOutliers : perTableColumnOutliers) {
                int tableColumnIndex = tableColumnOutliers.getTableColumnIndex();
                final String sectionCaption;
                final ReportElementIdentifier elementIdentifier;
                final String columnName;
                if (additionResult.isAddedCombinedPlot()) {
                    // When plots are combined everything lands in the first element, which is why
                    // element index 0 is referenced regardless of `elementIndex`.
                    SectionBuilderAsserts.assertOnlyAddsToFirstElementWhenCombiningPlots();
                    sectionCaption = section.getCaption();
                    elementIdentifier = section.getElementIdentifier(0);
                    columnName = SectionBuilderUtils.getCombinedPlotXLabel(section, elementIndex, tableColumnIndex);
                } else {
                    sectionCaption = getSectionCaption(section, elementIndex);
                    elementIdentifier = section.getElementIdentifier(elementIndex);
                    columnName = tableColumns.get(tableColumnIndex).getCaption();
                }
                var sampleIdentifiers = tableColumnOutliers.getSampleIdentifiers();
                for (SampleIdentifier sampleIdentifier : sampleIdentifiers) {
                    context.beginOutlier()
                            .report(sampleIdentifier.getId(), sampleIdentifier.getName())
                            .sample(sampleIdentifier.getSampleName())
                            .outlierCaption(columnName)
                            .sectionCaption(sectionCaption)
                            .elementReference(elementIdentifier)
                            .endOutlier();
                }
            }

        }
    }

    /**
     * Unlike outliers, problems are found by scanning every element and every column, each
     * filtered by the predicate. Each sample of the element is then checked for a problem entry.
     * For example, 2 accepted elements with 3 accepted columns and 4 samples each give 24 entry
     * checks, and each entry marked as a problem yields one problem record.
     */
    private void recordProblems(AddToReportContext context, Section section, ComputeAndAddResult computeAndAddResult, SectionBuilderPredicate predicate) {
        var computations = computeAndAddResult.getComputations();
        var sectionData = computations.getSectionData();
        for (int elementIndex = 0; elementIndex < sectionData.size(); elementIndex++) {
            if (predicate.testSectionElement(section, elementIndex)) {
                ElementData elementData = sectionData.get(elementIndex);
                List<SampleIdentifier> sampleIdentifiers = elementData.getSamples();
                List<? extends TableColumnDefinition> tableColumns = section.getTableColumns(elementIndex);
                for (int tableColumnIndex = 0; tableColumnIndex < tableColumns.size(); tableColumnIndex++) {
                    var tableColumn = tableColumns.get(tableColumnIndex);
                    // Column filtering is done per element, because the column list itself comes
                    // from `section.getTableColumns(elementIndex)`.
                    if (predicate.testTableColumn(section, elementIndex, tableColumn)) {
                        String tableColumnName = tableColumn.getCaption();
                        for (SampleIdentifier sampleIdentifier : sampleIdentifiers) {
                            // Entries are looked up by sample and column index, so
                            // `tableColumnIndex` must match the position used in the element data.
                            var elementDataEntry = elementData.get(sampleIdentifier, tableColumnIndex);
                            if (elementDataEntry.isProblem()) {
                                var problemBuilder = context.beginProblem()
                                        .report(sampleIdentifier.getId(), sampleIdentifier.getName())
                                        .sample(sampleIdentifier.getSampleName())
                                        .problemCaption(tableColumnName);
                                var additionResult = computeAndAddResult.getAdditionResult();
                                boolean addedCombinedPlot = additionResult.isAddedCombinedPlot();
                                // Problems cannot point into a combined plot
                                if (addedCombinedPlot) {
                                    problemBuilder.sectionUnavailableReason("Problems are only available when summarizing as tables, not as plots");
                                } else {
                                    String sectionCaption = getSectionCaption(section, elementIndex);
                                    ReportElementIdentifier elementIdentifier = section.getElementIdentifier(elementIndex);
                                    problemBuilder.sectionCaption(sectionCaption);
                                    problemBuilder.elementReference(elementIdentifier);
                                }
                                problemBuilder.endProblem();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the caption that names a single element. Sections with more than one element use that
     * element's title: for 3 elements and index 1, the title of element 1. A single-element
     * section uses the section caption itself.
     */
    private static String getSectionCaption(Section section, int elementIndex) {
        SectionBuilderAsserts.assertElementTitleWhenMultiple();
        if (section.getNumberOfElements() > 1) {
            return section.getElementTitle(elementIndex);
        } else {
            return section.getCaption();
        }
    }

    /**
     * Adds one reference per annotated sample, all pointing at the builder's own caption and
     * section element rather than at any subsection.
     */
    private void recordReportReferences(AddToReportContext context, List<? extends SampleIdentifier> toRecord) {
        for (var sectionReport : toRecord) {
            context.beginReportReference()
                    .report(sectionReport.getId(), sectionReport.getName())
                    .sample(sectionReport.getSampleName())
                    .caption(sectionBuilder.getCaption())
                    .elementReference(sectionBuilder.getSectionElementIdentifier())
                    .endReportReference();
        }
    }

    @Override
    public String toString() {
        // Delegates so the contributor prints as its wrapped builder.
        return sectionBuilder.toString();
    }
}
