/*
 * Turns the results of an NGS QC analysis into report objects: a plot report, a supplementary
 * table report, a typed sample report, and a sequence list of duplicated reads. The constructor
 * reads four sub-analyses and fixes a base-position cutoff and an x-axis shared by all per-base
 * plots. calculateReports fills three pairs of section composites through the append methods,
 * which mostly delegate table and plot building to ReportTools. createReport builds the front
 * pages before the sample report, because the displayed front page fills sequenceNameAndSizes,
 * which the data items then read. A MutableBoolean handed to the ReportTools row builders decides
 * whether the table report is annotated as partial.
 */
package com.zalvevio.genomics.base.algo.qc.report;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.GroupDefinition;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.Paragraph;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters.PresenterParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.qc.NgsQcReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;
import com.zalvevio.genomics.base.algo.qc.analysis.BasicAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.CountersPerReadType;
import com.zalvevio.genomics.base.algo.qc.analysis.DistributionPerReadType;
import com.zalvevio.genomics.base.algo.qc.analysis.DuplSeqAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.DuplSeqAnalysisEntry;
import com.zalvevio.genomics.base.algo.qc.analysis.KmerAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.ListPerReadType;
import com.zalvevio.genomics.base.algo.qc.analysis.NgsQcAnalysis;
import com.zalvevio.genomics.base.algo.qc.analysis.QualityAnalysis;
import com.zalvevio.genomics.base.algo.qc.report.ReportTools.LinearValuator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Creates a report for the analysis results comprised by an {@link NgsQcAnalysis} object.
 *
 */

public class NgsQcReportCalculator
{

    /**
     * Fraction of the total sequence count below which a base position's coverage is treated as
     * negligible. findLowCoverageCutoffIndex compares against it, and the notes in
     * calculateReports quote it multiplied by 100 as a percentage.
     */
    private static final double READ_COVERAGE_CUTOFF = 0.00005;     // = 0.005% = 1份 / 20000份
    /**
     * Fixed y-axis for the coverage plot. It reaches 105 rather than 100, so a series at full
     * coverage lies below the top of the axis.
     */
    private static final AxisRange COV_Y_RANGE = AxisRange.createNonEmptyRange(0.0, 105.0);
    /**
     * Fixed 0 to 100 axis. It is the x-axis for the per-sequence GC and ambiguous-base
     * percentages, and also for the duplicate-count axis of the duplication-level plot.
     */
    private static final AxisRange PERC_X_RANGE = AxisRange.createNonEmptyRange(0.0, 100.0);
    /**
     * Fixed PHRED score axis. It is the x-axis of the per-sequence quality plot and the y-axis of
     * every per-base quality plot.
     */
    private static final AxisRange QUAL_RANGE = AxisRange.createNonEmptyRange(0.0, 65.0);
    /**
     * Attached as history to each report and to the duplicate sequence list. It also supplies the
     * user name and software info shown on both front pages and stored in the data items.
     */
    private final HistoryEntry historyEntry;
    private final NgsQcAnalysis ngsQcAnalysis;
    private final BasicAnalysis basicAnalysis;
    private final QualityAnalysis qualityAnalysis;
    private final KmerAnalysis kmerAnalysis;
    private final DuplSeqAnalysis duplSeqAnalysis;
    /**
     * Assigned only by calculateReports, and only for the flags passed as true. A later call
     * replaces a report it is asked to build and leaves the other one as it was.
     */
    private Report plotReport, textReport;
    /**
     * Holds one [name, size description] pair per source sequence list, in list order.
     * fillDisplayedFrontpage fills it and createdataitems reads it; it stays null until the first
     * report is created.
     */
    private String[][] sequenceNameAndSizes;
    /**
     * Shared x-axis for the per-base plots. It runs from 1 (or from maxLength when that is below
     * 1) up to maxLength, so the plots end at the coverage cutoff whenever one applies.
     */
    private final AxisRange baseWiseXRange;
    /**
     * When true, the per-base plots are truncated at the coverage cutoff, and calculateReports
     * adds explanatory notes to the per-base and over-representation plot sections.
     */
    private final boolean isUseIndexCutoff;
    /**
     * Number of base positions the per-base plots span: the cutoff index when it is used,
     * otherwise the longest considered sequence length.
     */
    private final int maxLength;
    private final boolean existsLongSequence;
    /**
     * Kept in a mutable holder so the ReportTools row-map builders can raise it while tables are
     * built. It is read once, after all sections exist, and is never lowered, so a flag raised in
     * one calculateReports call persists into later calls.
     */
    private final MutableBoolean hasPartialInfo = new MutableBoolean(false);

    /**
     * @param ngsQcAnalysis the {@link NgsQcAnalysis} object that contains the results the Ngs Qc.
     * @param historyEntry the {@link HistoryEntry} that described the execution of the Ngs Qc algorithm operation.
     */
    public NgsQcReportCalculator(final NgsQcAnalysis ngsQcAnalysis, final HistoryEntry historyEntry) {
        // The analysis and its four sub-analyses are fetched once here; every append method and
        // findLowCoverageCutoffIndex reads them through these fields.
        this.ngsQcAnalysis = ngsQcAnalysis;
        this.basicAnalysis = ngsQcAnalysis.getBasicAnalysis();
        this.qualityAnalysis = ngsQcAnalysis.getQualityAnalysis();
        this.kmerAnalysis = ngsQcAnalysis.getKmerAnalysis();
        this.duplSeqAnalysis = ngsQcAnalysis.getDuplSeqAnalysis();

        final int maxReadLength = ngsQcAnalysis.getMaxConsideredSequenceLength();
        // findLowCoverageCutoffIndex reads basicAnalysis, so it must run after the field
        // assignments above. Its long result is narrowed to int here.
        final int cutOffIndex = (int) findLowCoverageCutoffIndex();
        // The cutoff is used only when one was found (index above 0) and it differs from the last
        // position of the longest sequence. Example: with length 150, a cutoff of 120 gives
        // maxLength 120 with isUseIndexCutoff true. A cutoff of 149 or 0 keeps maxLength at 150.
        if (cutOffIndex > 0 && cutOffIndex != maxReadLength - 1) {
            isUseIndexCutoff = true;
            maxLength = cutOffIndex;
        } else {
            isUseIndexCutoff = false;
            maxLength = maxReadLength;
        }

        this.existsLongSequence = ngsQcAnalysis.existsLongSequence();

        // Math.min keeps the lower bound at 1 for any positive length; with maxLength 0 the range
        // becomes 0 to 0.
        this.baseWiseXRange = AxisRange.createNonEmptyRange(Math.min(1, maxLength), maxLength);
        // A null history entry makes construction fail here with a NullPointerException. Every
        // report and list built later attaches this entry and reads its user and version data.
        this.historyEntry = Objects.requireNonNull(historyEntry);
    }

    /**
     * Create the {@link Report}s that contain the results from Ngs Qc. One report will consist of plots and the other
     * of tables of data points underlying the plots.
     *
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    public void calculateReports(final boolean createPlotReport, final boolean createTextReport) {

        // Each section is a pair of composites with the same caption, one for plots and one for
        // tables. Both are passed to every append method of that section. The order of the calls
        // below is the order of subsections in the reports.
        final String perSequenceAnalysisCaption = "Per-sequence analysis";
        final ReportCompositeElement sequenceWisePlotReport = createReportCompositeElementWithCaption(perSequenceAnalysisCaption);
        final ReportCompositeElement sequenceWiseTextReport = createReportCompositeElementWithCaption(perSequenceAnalysisCaption);
        appendSequenceWiseLengthReport(sequenceWisePlotReport, sequenceWiseTextReport, createPlotReport, createTextReport);
        appendSequenceWiseGcContentReport(sequenceWisePlotReport, sequenceWiseTextReport, createPlotReport, createTextReport);
        // The ambiguous-base and quality appenders take no create flags and always fill both
        // composites. Only a composite passed to createReport ends up in a report.
        appendSequenceWiseAmbigBaseReport(sequenceWisePlotReport, sequenceWiseTextReport);
        appendSequenceWiseQualityReport(sequenceWisePlotReport, sequenceWiseTextReport);

        final String perBaseAnalysisCaption = "Per-base analysis";
        final ReportCompositeElement baseWisePlotReport = createReportCompositeElementWithCaption(perBaseAnalysisCaption);
        final ReportCompositeElement baseWiseTextReport = createReportCompositeElementWithCaption(perBaseAnalysisCaption);
        // This note goes only into the plot composite, since only the plots are limited by
        // baseWiseXRange.
        if (isUseIndexCutoff) {
            baseWisePlotReport.addReportElement(new ReportTextElement("The plots in this section only show " + maxLength + " bases as the coverage for the remaining bases is less than " + READ_COVERAGE_CUTOFF * 100 + "%."));
        }

        appendBaseWiseCoverageReport(baseWisePlotReport, baseWiseTextReport, createPlotReport, createTextReport);
        appendBaseWiseBaseTypeReport(baseWisePlotReport, baseWiseTextReport, createPlotReport, createTextReport);
        appendBaseWiseGcContentReport(baseWisePlotReport, baseWiseTextReport, createPlotReport, createTextReport);
        appendBaseWiseAmbigBaseReport(baseWisePlotReport, baseWiseTextReport);
        appendBaseWiseQualityReport(baseWisePlotReport, baseWiseTextReport);

        final String overRepresentationAnalysisCaption = "Over-representation analyses";
        final ReportCompositeElement overrepPlotReport = createReportCompositeElementWithCaption(overRepresentationAnalysisCaption);
        final ReportCompositeElement overrepTextReport = createReportCompositeElementWithCaption(overRepresentationAnalysisCaption);
        if (isUseIndexCutoff) {
            overrepPlotReport.addReportElement(new ReportTextElement("The enchriched 5-mers plot in this section only shows " + maxLength + " bases as the coverage for the remaining bases is less than " + READ_COVERAGE_CUTOFF * 100 + "%."));
        }

        appendKmerReport(overrepPlotReport, overrepTextReport, createPlotReport, createTextReport);
        appendDuplicatedSequencesCountDistributionReport(overrepPlotReport, overrepTextReport, createPlotReport, createTextReport);
        appendDuplicatedSequencesReport(overrepPlotReport, overrepTextReport);

        // Every section composite is already filled at this point. A report that is not requested
        // simply leaves its side of each pair unused.
        if (createPlotReport) {
            plotReport = createReport(NgsQcReportIdentifiers.GRAPHICAL, getReportNamePrefix()
                    + " - graphical QC report", sequenceWisePlotReport, baseWisePlotReport, overrepPlotReport);
        }
        if (createTextReport) {
            textReport = createReport(NgsQcReportIdentifiers.SUPPLEMENTARY, getReportNamePrefix()
                    + " - supplementary QC report", sequenceWiseTextReport, baseWiseTextReport, overrepTextReport);

            // The flag can only have been raised while the tables above were built. The annotation
            // is placed only on the table report, and only when that report was created in this
            // call.
            if (hasPartialInfo.booleanValue()) {
                addPartialInfoAnnotation();
            }
        }
    }

    /**
     * @param caption The caption of the new {@link ReportCompositeElement}.
     * @return a new {@link ReportCompositeElement}.
     */
    private static ReportCompositeElement createReportCompositeElementWithCaption(final String caption) {
        final ReportCompositeElement element = new ReportCompositeElement();
        element.setCaption(caption);
        return element;
    }

    /**
     * @return the plot {@link Report} if {@link #calculateReports(boolean, boolean)} has been called with
     * createPlotReport=true, otherwise it returns null.
     */
    public Report getPlotReport() {
        return plotReport;
    }

    /**
     * @return the text {@link Report} if {@link #calculateReports(boolean, boolean)} has been called with
     * createTextReport=true, otherwise it returns null.
     */
    public Report getTextReport() {
        return textReport;
    }

    /**
     * @return a {@link SequenceList} of duplicated sequences.
     */
    public SequenceList getDuplicateSequenceList() {
        // Every entry of every read type becomes one DNA sequence named after the entry. The list
        // is named after the first source list and carries the history entry. It reads
        // duplSeqAnalysis directly, so it does not depend on calculateReports having run.
        final SequenceListFactory seqListFactory = FactoryManager.getInstance().getSequenceListFactory();
        final SequenceFactory seqFactory = FactoryManager.getInstance().getSequenceFactory();
        final List<BasicSequence> seqList = new ArrayList<>();

        for (final List<DuplSeqAnalysisEntry> duplSeqList : duplSeqAnalysis.getDuplSeqAnalysisEntries().values()) {
            for (final DuplSeqAnalysisEntry duplSeq : duplSeqList) {
                final BasicSequence bSeq = seqFactory.createBasicSequence(duplSeq.getName(), duplSeq.getSymbols(), "DNA");
                final Sequence seq = seqFactory.createSequence(bSeq);
                // The occurrence count is stored as the description text; an entry seen 42 times
                // gets the description "42".
                seq.setDescription(Long.toString(duplSeq.getCount()));
                seqList.add(seq);
            }
        }

        final SequenceList result = seqListFactory
                .createSequenceListWith(getReportNamePrefix() + " - duplicated sequences QC report", seqList.iterator());
        // The history is attached between startNoUndoBlock and endNoUndoBlock, the same bracket
        // createReport uses when it sets the report name and history.
        result.startNoUndoBlock();
        result.addHistory(historyEntry);
        result.endNoUndoBlock();
        return result;
    }

    /**
     * @param reportIdentifier The {@link ReportIdentifier} of the new {@link Report}.
     * @param reportTitle The name of the report.
     * @param reportCompositeElements The new {@link ReportCompositeElement}s with the calculated data.
     * @return a new {@link Report} with the provided {@link ReportCompositeElement}s.
     */
    private Report createReport(final ReportIdentifier reportIdentifier, final String reportTitle,
                                final ReportCompositeElement... reportCompositeElements) {

        // Elements appear in this order: the printed front-page strings, then the displayed
        // summary composite with any warnings, then the section composites in argument order.
        final List<ReportElement> reportElements = new ArrayList<>();
        reportElements.addAll(fillPrintedFrontpage());
        // This call also refills sequenceNameAndSizes, which the nested createReport reads through
        // createSampleReport and createdataitems, so it has to stay ahead of that call.
        final ReportCompositeElement reportElement = fillDisplayedFrontpage();
        // The warning states a fixed limit of 100,000 bases, formatted with the default locale's
        // integer grouping; the figure is not read from the analysis.
        if (existsLongSequence) {
            reportElement.addReportElement(new ReportTextElement(
                    "Warning: One or more long sequences processed. These sequences were truncated such that only the first " +
                            NumberFormat.getIntegerInstance()
                                    .format(100000L) + " bases were considered."));
        }
        // The identifier is compared by reference. The note goes only into the supplementary
        // report, and only when the longest considered sequence exceeds 500 bases: 501 adds it,
        // 500 does not.
        if (reportIdentifier == NgsQcReportIdentifiers.SUPPLEMENTARY && ngsQcAnalysis.getMaxConsideredSequenceLength() > 500) {
            reportElement.addReportElement(
                    new ReportTextElement("Tables below do not show every position due to long reads."));
        }
        reportElements.add(reportElement);
        for (final ReportCompositeElement rce : reportCompositeElements) {
            reportElements.add(rce);
        }

        final Report report = createReport(reportIdentifier, reportTitle, reportElements);

        return report;
    }


    /**
     * @return the frontpage meant for printing.
     */
    private List<ReportElement> fillPrintedFrontpage() {

        // The list is rebuilt for each report, so the plot and table reports each get their own
        // creation time from a new Date.
        final List<ReportElement> reportElements = new ArrayList<>();

        reportElements.add(new ReportFrontPageStringElement("Sequencing QC Report"));
        // The sequence count comes from the basic analysis total and the data-set count from the
        // number of source lists. getCountString pairs each number with its noun, using an integer
        // NumberFormat.
        reportElements.add(new ReportFrontPageStringElement(
                "Based upon: " + StringTools.getCountString(ngsQcAnalysis.getBasicAnalysis().getTotalSeqCount(),
                        "sequence", NumberFormat.getIntegerInstance()) + " in " +
                        StringTools.getCountString(ngsQcAnalysis.getSourceSequenceLists().size(), "data set",
                                NumberFormat.getIntegerInstance())));
        reportElements.add(new ReportFrontPageStringElement("Generated by: " + historyEntry.getUserName()));
        reportElements.add(new ReportFrontPageStringElement("Creation date: " + new Date()));
        reportElements.add(new ReportFrontPageStringElement("Software: " + historyEntry.getVersionInfo()));

        return reportElements;
    }

    /**
     * @return the frontpage meant for display.
     */
    private ReportCompositeElement fillDisplayedFrontpage() {
        // Add table onto the report
        final List<List<Object>> rowList = new ArrayList<>();
        // A copy of the summary identifiers is taken, so the insertions below change only this
        // list and leave the shared constant untouched.
        final List<ReportTableRowIdentifier> rowIdentifiers = new ArrayList<>(NgsQcReportIdentifiers.SUMMARY_IDS);

        // Four fixed rows come first. Each per-list identifier below is inserted at the current
        // row count, which keeps identifier positions in step with row positions.
        rowList.add(List.of("Creation date:", new Date().toString()));
        rowList.add(List.of("Generated by:", historyEntry.getUserName()));
        rowList.add(List.of("Software:", historyEntry.getVersionInfo()));
        rowList.add(List.of("Based upon:", StringTools.getCountString(ngsQcAnalysis.getSourceSequenceLists().size(),
                "data set", NumberFormat.getIntegerInstance())));

        int numDataSets = 0;
        long numSequences = 0;

        // The array is sized from the number of source lists, and each slot is replaced below by a
        // new two-element array in list order.
        sequenceNameAndSizes = new String[ngsQcAnalysis.getSourceSequenceLists().size()][2];
        for (final SequenceList sl : ngsQcAnalysis.getSourceSequenceLists()) {
            numDataSets++;
            // The sequence count here is summed from each list's own size, whereas the printed
            // front page uses the basic analysis total.
            numSequences += sl.size();

            // Inserting at rowList.size() just before adding the row gives the identifier the
            // row's index. With four fixed rows, the first list lands at index 4 and the second at
            // 5; any later SUMMARY_IDS entries shift right behind them.
            rowIdentifiers.add(rowList.size(), new ReportTableRowIdentifier(sl.getName()));
            rowList.add(List.of(sl.getName() + ":", sl.getSizeDescription()));
            sequenceNameAndSizes[numDataSets - 1] = new String[] {sl.getName(), sl.getSizeDescription()};
        }

        // A plural suffix is added only when more than one data set was counted; a single data set
        // gives "Total sequences in data set".
        rowList.add(List.of("Total sequences in data set" + (numDataSets > 1 ? "s" : ""),
                StringTools.getCountString(numSequences, "sequence", NumberFormat.getIntegerInstance())));
        rowList.add(List.of("Total nucleotides in data set" + (numDataSets > 1 ? "s" : ""),
                StringTools.getCountString(ngsQcAnalysis.getCumSeqLengthsInInputSeqLists(), "nucleotide",
                        NumberFormat.getIntegerInstance())));

        // The summary is a captioned composite holding a single structured table with name and
        // value columns.
        final ReportCompositeElement summaryElement = new ReportCompositeElement();
        summaryElement.setCaption("Summary");
        summaryElement.addReportElement(ReportStructuredTableElement
                .builder(NgsQcReportIdentifiers.SUMMARY, rowList)
                .withColumnIdentifiers(List.of(NgsQcReportIdentifiers.NAME, NgsQcReportIdentifiers.VALUE))
                .withRowIdentifiers(rowIdentifiers)
                .build());
        return summaryElement;
    }

    /**
     * @param reportTitle The name of the report.
     * @return a new {@link Report} with the provided {@link ReportElement}s.
     */
    private Report createReport(final ReportIdentifier reportIdentifier, final String reportTitle, final List<ReportElement> reportElements) {
        // The sample report is rebuilt for every Report from the current analysis and the
        // sequenceNameAndSizes just filled by fillDisplayedFrontpage.
        final SampleReport sampleReport = createSampleReport();
        final Report report = new SimpleReport(reportIdentifier, reportElements,
                "QcSequencingReportContent", null, sampleReport);
        // The name and history are set inside the no-undo bracket, the same way
        // getDuplicateSequenceList attaches history to its list.
        report.startNoUndoBlock();
        report.setName(reportTitle);
        report.addHistory(historyEntry);
        report.endNoUndoBlock();
        return report;
    }

    /**
     * @return a new {@link SampleReport}.
     */
    private SampleReport createSampleReport() {
        final SampleReportFactory srf = FactoryManager.getInstance().getSampleReportFactory();
        final SampleReportBuilder reportBuilder = srf.createReportBuilder();
        // Data items are added before the sections are defined. Each item type that a paragraph in
        // createSections names in a group definition is one that createdataitems adds.
        final DataItemsBuilder dataItemsBuilder = reportBuilder.createDataItemsBuilder();
        createdataitems(dataItemsBuilder, srf);
        final SectionBuilder sectionBuilder = reportBuilder.createSectionBuilder("Ngs Qc Report", "");
        // A single empty map is shared as metadata by every group definition created in
        // createSections.
        final Map<String, String> map = CreateMap.of();
        createSections(sectionBuilder, srf, map);
        return reportBuilder.done();
    }

    /**
     * Adds the sections and paragraphs of the sample report.
     */
    private void createSections(final SectionBuilder sectionBuilder, final SampleReportFactory srf, final Map<String, String> map) {
        // One presenter parameters object is shared by all paragraphs below.
        final PresenterParameters parameters = srf.createPresenterParameters();

        // The section tree mirrors the report composites: a root section with Summary,
        // Per-sequence, Per-base and Over-representation subsections. Each paragraph pairs a
        // template name with the item types it draws on.
        final SectionBuilder ngsQcSection = sectionBuilder.addSection("Ngs Qc Report", "");
        createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_CREATION_DATE);
        final SectionBuilder ngsQcSummary = ngsQcSection.addSection("Summary", "");
        // The summary paragraph combines six item types: creation date, creator, cumulative
        // length, list names and sizes, software, and number of source lists.
        Paragraph item = new ParagraphImpl(
                createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_CREATION_DATE, ReportItemTypeRegistry.NGS_QC_CREATOR,
                        ReportItemTypeRegistry.NGS_QC_CUM_SEQ_LENGTHS_IN_INPUT_SEQ_LISTS,
                        ReportItemTypeRegistry.NGS_QC_SEQ_LIST_NAME_SIZE, ReportItemTypeRegistry.NGS_QC_SOFTWARE,
                        ReportItemTypeRegistry.NGS_QC_SOURCE_SEQUENCE_LIST_SIZE), "NgsQcSummary",
                parameters);
        ngsQcSummary.addParagraph(item);

        final SectionBuilder perSeqSection = ngsQcSection.addSection("Per-sequence analysis", "");
        final SectionBuilder perSeqLengthDistSection = perSeqSection.addSection("Length distribution", "");
        // The length paragraph uses the maximum considered length and the total sequence count,
        // besides the length distribution itself.
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH,
                ReportItemTypeRegistry.NGS_QC_SEQUENCE_LENGTH_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT), "NgsQcPerSequenceLengthDistribution", parameters);
        perSeqLengthDistSection.addParagraph(item);
        final SectionBuilder gcContentSection = perSeqSection.addSection("GC-content", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_SEQ_WISE_GC_PERCENT_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT), "NgsQcPerSequenceGcContent", parameters);
        gcContentSection.addParagraph(item);
        final SectionBuilder ambContentSection = perSeqSection.addSection("Ambiguous base-content", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_SEQ_WISE_N_PERCENT_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT, ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT),
                "NgsQcAmbiguousBaseContent", parameters);
        ambContentSection.addParagraph(item);
        final SectionBuilder perSeqQualitySection = perSeqSection.addSection("Quality distribution", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION),
                "NgsQcPerSeqQualityDistribution", parameters);
        perSeqQualitySection.addParagraph(item);

        final SectionBuilder perBaseSection = ngsQcSection.addSection("Per-base analysis", "");
        final SectionBuilder perBaseCoverageSection = perBaseSection.addSection("Coverage", "");
        // Besides the coverage distribution and maximum length, the coverage paragraph also lists
        // the per-sequence quality distribution.
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseCoverage", parameters);
        perBaseCoverageSection.addParagraph(item);
        final SectionBuilder perBaseNucleotideSection = perBaseSection.addSection("Nucleotide contributions", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_BASE_WISE_ADENINE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_WISE_CYTOSINE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_WISE_GUANINE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_WISE_THYMINE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH),
                "NgsQcPerBaseNucleotideContributions", parameters);
        perBaseNucleotideSection.addParagraph(item);
        final SectionBuilder perBaseGCContentSection = perBaseSection.addSection("GC-content", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_BASE_WISE_GC_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseGCContent", parameters);
        perBaseGCContentSection.addParagraph(item);
        final SectionBuilder perBaseAmbSection = perBaseSection.addSection("Ambiguous base-content", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT,
                ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseAmbiguousBaseContent", parameters);
        perBaseAmbSection.addParagraph(item);
        final SectionBuilder perBaseQualitySection = perBaseSection.addSection("Quality distribution", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_QUALITY_COVERAGE_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_BASE_QUALITY_DISTRIBUTION,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH), "NgsQcPerBaseQualityDistribution",
                parameters);
        perBaseQualitySection.addParagraph(item);

        final SectionBuilder overRepSection = ngsQcSection.addSection("Over-representation analysis", "");
        final SectionBuilder enrichedMersSection = overRepSection.addSection("Enriched 5mers", "");
        // The k-mer paragraph relies on the availability flag, the sorted k-mer entries, the
        // maximum length and the k-mer coverage distribution, all of which are added in
        // createdataitems.
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_AVAILABLE,
                ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_ENTRYS,
                ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH,
                ReportItemTypeRegistry.NGS_QC_KMER_COVERAGE_DISTRIBUTION), "NgsQcEnrichedMers",
                parameters);
        enrichedMersSection.addParagraph(item);
        final SectionBuilder duplicatedSection = overRepSection.addSection("Sequence duplication levels", "");
        item = new ParagraphImpl(createDefinitions(map, srf, ReportItemTypeRegistry.NGS_QC_DUPL_SEQ_ANALYSIS_AVAILABLE,
                ReportItemTypeRegistry.NGS_QC_DUPLICATION_COUNT_DISTRIBUTION), "NgsQcSequenceDuplicationLevels",
                parameters);
        duplicatedSection.addParagraph(item);
    }

    /**
     * Creates one group definition per given item type.
     */
    private List<GroupDefinition> createDefinitions(final Map<String, String> metadata, final SampleReportFactory srf, final SampleReportItemType... reportTypes) {
        // Definitions follow the order of the varargs and share the given metadata map; with no
        // types given the list is empty.
        final List<GroupDefinition> list = CreateList.of();
        for (final SampleReportItemType type : reportTypes) {
            list.add(srf.createGroupDefinition(type, metadata));
        }
        return list;
    }

    /**
     * Adds the analysis results as data items of the sample report.
     */
    private void createdataitems(final DataItemsBuilder dataItemsBuilder, final SampleReportFactory srf) {
        // Every item gets an empty first argument and is distinguished by its item type. This
        // creation date comes from its own new Date, separate from the front-page timestamps.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CREATION_DATE, new Date().toString()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CREATOR, historyEntry.getUserName()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SOFTWARE, historyEntry.getVersionInfo()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SOURCE_SEQUENCE_LIST_SIZE, ngsQcAnalysis.getSourceSequenceLists().size()));
        // This reads the array that fillDisplayedFrontpage filled just before, through the
        // createReport call chain, so it reflects the current list names and sizes.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_LIST_NAME_SIZE, sequenceNameAndSizes));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_CUM_SEQ_LENGTHS_IN_INPUT_SEQ_LISTS, ngsQcAnalysis.getCumSeqLengthsInInputSeqLists()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_TOTAL_SEQ_COUNT, basicAnalysis.getTotalSeqCount()));
        // The raw maximum considered length is stored, not the cutoff-limited maxLength that the
        // plots use.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_MAX_CONSIDERED_SEQUENCE_LENGTH, ngsQcAnalysis.getMaxConsideredSequenceLength()));

        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQUENCE_LENGTH_DISTRIBUTION, basicAnalysis.getSeqLengthDistributions().asIndexedCounts()));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_WISE_GC_PERCENT_DISTRIBUTION, basicAnalysis.getSeqWiseGcPercentDistributions().asIndexedCounts()));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_WISE_N_PERCENT_DISTRIBUTION, basicAnalysis.getSeqWiseNPercentDistributions().asIndexedCounts()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_TOTAL_N_COUNT, basicAnalysis.getTotalNCount()));

        // Both availability flags are stored as true whatever the contents of the k-mer and
        // duplication analyses.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_AVAILABLE, true));
        // Entries of all read types are flattened into one list and sorted with the
        // over-representation comparator, so the stored item loses the per-type grouping.
        final List<KmerAnalysisEntry> kmerValues = kmerAnalysis.getKmerAnalysisEntries().values().stream().flatMap(c -> c.stream())
                .sorted(new KmerAnalysisEntry.OverrepresentationComparator()).collect(Collectors.toList());
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_ANALYSIS_ENTRYS, kmerValues));
        // A single k-mer coverage distribution is taken here, unlike the per-type map that
        // appendKmerReport uses.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_KMER_COVERAGE_DISTRIBUTION,
                IndexedCountsTools.getIndexedCountsFor(kmerAnalysis.getKmerCoverageDistribution())));

        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_ADENINE_DISTRIBUTION, basicAnalysis.getBaseWiseAdenineDistributions().asIndexedCounts()));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_CYTOSINE_DISTRIBUTION, basicAnalysis.getBaseWiseCytosineDistributions().asIndexedCounts()));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_GUANINE_DISTRIBUTION, basicAnalysis.getBaseWiseGuanineDistributions().asIndexedCounts()));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_THYMINE_DISTRIBUTION, basicAnalysis.getBaseWiseThymineDistributions().asIndexedCounts()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_GC_DISTRIBUTION, basicAnalysis.getBaseWiseGcDistributions().asIndexedCounts()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_WISE_N_DISTRIBUTION, basicAnalysis.getBaseWiseNDistributions().asIndexedCounts()));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_COVERAGE_DISTRIBUTION, basicAnalysis.getBaseCoverageDistributions().asIndexedCounts()));

        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_QUALITY_COVERAGE_DISTRIBUTION, qualityAnalysis.getQualityCoverageDistributions().asIndexedCounts()));
        // The per-position quality lists are converted with the static ListPerReadType helper
        // rather than through a method on a distribution map.
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_BASE_QUALITY_DISTRIBUTION, ListPerReadType.asIndexedCounts(qualityAnalysis.getBaseQualityDistributions())));
        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_SEQ_QUALITY_DISTRIBUTION, qualityAnalysis.getSeqQualityDistributions().asIndexedCounts()));

        dataItemsBuilder.add(srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_DUPL_SEQ_ANALYSIS_AVAILABLE, true));
        dataItemsBuilder.add(
                srf.createDataItemFromData("", ReportItemTypeRegistry.NGS_QC_DUPLICATION_COUNT_DISTRIBUTION, duplSeqAnalysis.getDuplicationCountDistributions().asIndexedCounts()));
    }

    /**
     * @return the prefix of the name of the created reports.
     */
    private String getReportNamePrefix() {
        // The first source list names every report and the duplicate list. With no source lists,
        // List.get throws IndexOutOfBoundsException.
        return ngsQcAnalysis.getSourceSequenceLists().get(0).getName();
    }

    /**
     * Constructs a table with absolute and relative counts for the provided {@link FrequencyDistribution}s.
     *
     * @param reportTitle The title that should be displayed in the report.
     * @param columnId The {@link ReportTableColumnIdentifier} for the first column.
     * @param freqDistValuators {@link LinearValuator}s for calculating relative counts in the {@link FrequencyDistribution}s.
     * @param freqDistrs An ordered {@link List} of {@link FrequencyDistribution}.
     * @param xTitle The title for the x-axis of a the corresponding plot.
     * @param xZeroBased Indicates if a zero-based scale is used on the x-axis.
     * @param yZeroBased Indicates if a zero-based scale is used on the y-axis.
     * @param tableExpl The explanation for the table.
     */
    private ReportCompositeElement getAbsAndPerTable(final String reportTitle, final ReportElementIdentifier identifier,
                                                     final ReportTableColumnIdentifier columnId, final List<LinearValuator> freqDistValuators,
                                                     final List<FrequencyDistribution> freqDistrs, final List<String> names, final String xTitle,
                                                     final boolean xZeroBased, final boolean yZeroBased, final String tableExpl) {
        // The first column holds the x value, followed by an abs and a % column per name. With one
        // name the headers are plain "abs" and "%" with the shared identifiers. With names a and b
        // they become "a: abs", "a: %", "b: abs", "b: %", with identifiers suffixed by each name.
        final List<String> colNames = CreateList.of(xTitle);
        final List<ReportTableColumnIdentifier> columnIdentifiers = CreateList.of(columnId);
        final boolean moreThanOneName = names.size() > 1;
        for (final String name : names) {
            final String prefix = moreThanOneName ? name + ": " : "";
            colNames.add(prefix + "abs");
            columnIdentifiers.add(
                    moreThanOneName ? NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ABS, name) : NgsQcReportIdentifiers.ABS);
            colNames.add(prefix + "%");
            columnIdentifiers.add(moreThanOneName ? NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.PERCENTAGE, name)
                    : NgsQcReportIdentifiers.PERCENTAGE);
        }

        final Map<Long, Object[]> rows;
        boolean isFillColumns = true;
        // Only the lengths table goes through the binning row builder, which receives the
        // valuators directly. The other tables use the plain row builder and are filled column by
        // column below.
        if (identifier.equals(NgsQcReportIdentifiers.LENGTHS)) {
            rows = ReportTools.createRowMapWithBins(colNames.size(), 0, xZeroBased, freqDistrs, freqDistValuators, hasPartialInfo);

            final Entry<Long, Object[]> entry = rows.entrySet().iterator().next();
            final Object[] row = entry.getValue();
            // If the first row holds a String in the x column, the binning builder produced
            // labelled bins, and the per-column fill below is skipped.
            if (row != null && row[0] instanceof String) {
                isFillColumns = false;
            }
        } else {
            rows = ReportTools.createRowMap(colNames.size(), 0, xZeroBased, freqDistrs, hasPartialInfo);
        }
        if (isFillColumns) {
            for (int i = 0; i < names.size(); i++) {
                // Column 1+2i gets the raw counts of distribution i, with no valuator, and column
                // 2+2i its scaled values; for i = 1 these are columns 3 and 4. Names,
                // distributions and valuators must therefore share order and length.
                ReportTools.fillColumn(rows, 1 + 2 * i, yZeroBased, freqDistrs.get(i), null);
                ReportTools.fillColumn(rows, 2 + 2 * i, yZeroBased, freqDistrs.get(i), freqDistValuators.get(i));
            }
        }

        return ReportTools.createTableElement(reportTitle, tableExpl, colNames, rows.values(), identifier,
                columnIdentifiers);
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendSequenceWiseLengthReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport, final boolean createPlotReport, final boolean createTextReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "Lengths distribution";

        // With no sequences, both composites get only the "No sequences available" notice and
        // nothing else is built.
        if (basicAnalysis.getTotalSeqCount() == 0) {
            ReportTools.appendEmptyReport("Lengths distribution", "No sequences available", plotReport, textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getSeqLengthDistributions();
        final FrequencyDistribution totalDistribution = distributions.asFrequencyDistribution();
        // The values are copied into a new list because the plot step below may append a total
        // series to it.
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());

        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // Each read type gets a factor of 100 divided by its own sequence count. A type with 200
        // sequences gets 0.5, so 30 sequences of one length count as 15.
        final List<LinearValuator> freqDistValuators = distributions.keySet().stream()
                .map(s -> new LinearValuator(0.0, 100.0 / basicAnalysis.getTotalSeqCount(s), null))
                .collect(Collectors.toList());
        // The explanation suffix from ReportTools is appended to the table text, the plot text and
        // the y-axis title.
        String expl = ReportTools.getExplanation(distributions);

        final String xTitle = "sequence length";
        final boolean xZeroBased = true;
        final boolean yZeroBased = true;

        final String tableExpl = "Summarizes the frequencies of observed sequence lengths.\n"
                + "sequence length: number of bases that make up the sequence\n"
                + "abs: number of sequences observed at that sequence length\n"
                + "%: number of sequences observed at that sequence length normalized to the total number sequences" + expl;

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        if (createTextReport) {
            // The table is added before the total series is appended, so it has columns only for
            // the individual read types.
            textReport.addReportElement(getAbsAndPerTable("Lengths distribution", NgsQcReportIdentifiers.LENGTHS,
                    NgsQcReportIdentifiers.SEQUENCE_LENGTH, freqDistValuators, freqDistrs, names, "sequence length",
                    true, true, tableExpl));
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        if (distributions.size() > 1) {
            // With two or more read types, the plot gains a "total" series whose valuator uses the
            // overall sequence count; 300 plus 200 sequences give 100/500 = 0.2.
            freqDistrs.add(totalDistribution);
            names.add("total");
            freqDistValuators.add(new LinearValuator(0.0, 100.0 / basicAnalysis.getTotalSeqCount(), null));
            expl = expl + " / total";
        }

        final String plotExpl = "Distribution of sequence lengths. In cases of untrimmed Illumina reads it will just contain a single peak.\n"
                + "x: sequence length in base-pairs\n"
                + "y: number of sequences featuring a particular length normalized to the total number of sequences"
                + expl;
        final String yTitle = "% sequences" + expl;
        final AxisRange xRange = null;
        final AxisRange yRange = null;
        if (createPlotReport) {
            // No fixed axis ranges are passed here, unlike the GC and ambiguous-base plots, which
            // use PERC_X_RANGE.
            plotReport.addReportElement(ReportTools.createFunctionPlotElement(true, "Lengths distribution",
                    plotExpl, xTitle, yTitle, xRange, yRange, true, true, names, freqDistrs, freqDistValuators,
                    historyEntry, NgsQcReportIdentifiers.LENGTHS));
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendBaseWiseCoverageReport(final ReportCompositeElement plotReport,
                                              final ReportCompositeElement textReport, final boolean createPlotReport, final boolean createTextReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "Coverage";

        if (basicAnalysis.getTotalSeqCount() == 0) {
            ReportTools.appendEmptyReport("Coverage", "No sequences available", plotReport, textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getBaseCoverageDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());

        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // Every type's valuator uses the overall sequence count rather than the type's own, so
        // coverage is expressed against all sequences. With 1,000 sequences in total the factor is
        // 0.1 for each type.
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(type -> new LinearValuator(0.0, 100.0 / basicAnalysis.getTotalSeqCount(), null))
                .collect(Collectors.toList());

        final String xTitle = "base position";
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String tableExpl = "Summarizes the number of sequences that support (cover) the individual base positions.\n"
                + "abs: number of sequences covering individual base positions\n"
                + "%: number of sequences covering individual base positions normalized to the total number of sequences";
        if (createTextReport) {
            textReport.addReportElement(getAbsAndPerTable("Coverage", NgsQcReportIdentifiers.COVERAGE,
                    NgsQcReportIdentifiers.BASE_POSITION, valuators, freqDistrs, names, "base position", false, true,
                    tableExpl));
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String plotExpl = "The number of sequences that support (cover) the individual base positions. "
                + "In cases of untrimmed Illumina reads it will just contain a line.\n"
                + "x: base position\n"
                + "y: number of sequences covering individual base positions normalized to the total number of sequences";
        final String yTitle = "% coverage";
        if (createPlotReport) {
            // The plot uses the fixed 0 to 105 y-axis and the shared base-wise x-axis, so
            // positions past the coverage cutoff are not drawn.
            plotReport
                    .addReportElement(ReportTools.createFunctionPlotElement(false, "Coverage",
                            "The number of sequences that support (cover) the individual base positions. "
                                    + "In cases of untrimmed Illumina reads it will just contain a line.\n"
                                    + "x: base position\n"
                                    + "y: number of sequences covering individual base positions normalized to the total number of sequences",
                            "base position", "% coverage", baseWiseXRange, COV_Y_RANGE, false, true, names,
                            freqDistrs, valuators, historyEntry, NgsQcReportIdentifiers.COVERAGE));
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendSequenceWiseGcContentReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport, final boolean createPlotReport,
                                                   final boolean createTextReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "GC-content";

        // The guard is the total GC count, not the sequence count. Sequences without a single G or
        // C produce only the "No GC-bases detected" notice.
        if (basicAnalysis.getTotalGcCount() == 0) {
            ReportTools.appendEmptyReport("GC-content", "No GC-bases detected", plotReport, textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getSeqWiseGcPercentDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());
        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // As with lengths, each read type's percentages are scaled by that type's own sequence
        // count.
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(type -> new LinearValuator(0.0, 100.0 / basicAnalysis.getTotalSeqCount(type), null))
                .collect(Collectors.toList());
        String expl = ReportTools.getExplanation(distributions);

        final String xTitle = "% GC-content";
        final boolean xZeroBased = true;
        final boolean yZeroBased = true;

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String tableExpl = "Summarizes the distribution of GC-contents. The GC-content of a sequence is calculated "
                + "as the number of GC-bases compared to all bases (including ambiguous bases).\n"
                + "% GC-content: relative GC-content of a sequence in percent\n"
                + "abs: number of sequences featuring particular GC-percentages\n"
                + "%: number of sequences featuring particular GC-percentages normalized to the total number of sequences"
                + expl;

        if (createTextReport) {
            textReport.addReportElement(getAbsAndPerTable("GC-content", NgsQcReportIdentifiers.SEQWISE_GC_CONTENT,
                    NgsQcReportIdentifiers.GC_CONTENT, valuators, freqDistrs, names, "% GC-content", true, true,
                    tableExpl));
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
          - */

        final String plotExpl = "Distribution of GC-contents. The GC-content of a sequence is calculated as the number of GC-bases "
                + "compared to all bases (including ambiguous bases).\n"
                + "x: relative GC-content of a sequence in percent\n"
                + "y: number of sequences featuring particular GC-percentages normalized to the total number of sequences"
                + expl;
        final String yTitle = "% sequences" + expl;
        final AxisRange yRange = null;
        if (createPlotReport) {
            // The x-axis is pinned to 0 to 100 percent; the y-axis is left open.
            plotReport.addReportElement(ReportTools.createFunctionPlotElement(true, "GC-content", plotExpl,
                    "% GC-content", yTitle, PERC_X_RANGE, yRange, true, true, names, freqDistrs, valuators,
                    historyEntry, NgsQcReportIdentifiers.SEQWISE_GC_CONTENT));
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     */
    private void appendSequenceWiseAmbigBaseReport(final ReportCompositeElement plotReport,
                                                   final ReportCompositeElement textReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "Ambiguous base-content";

        // Only the total count of ambiguous bases decides whether this section shows data or the
        // "No ambiguous bases detected" notice.
        if (basicAnalysis.getTotalNCount() == 0) {
            ReportTools.appendEmptyReport("Ambiguous base-content", "No ambiguous bases detected", plotReport, textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getSeqWiseNPercentDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());

        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(s -> new LinearValuator(0.0, 100.0 / basicAnalysis.getTotalSeqCount(s), null))
                .collect(Collectors.toList());
        String expl = ReportTools.getExplanation(distributions);

        final String xTitle = "% ambiguous bases";
        final boolean xZeroBased = true;
        final boolean yZeroBased = true;

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String tableExpl = "Summarizes the distribution of N-contents. The N-content of a sequence is calculated "
                + "as the number of ambiguous bases compared to all bases.\n"
                + "% ambiguous bases: relative N-content of a sequence in percent\n"
                + "abs: number of sequences featuring particular N-percentages\n"
                + "%: number of sequences featuring particular N-percentages normalized to the total number of sequences"
                + expl;

        // This method takes no create flags, so the table and the plot are always added to the
        // composites given.
        textReport.addReportElement(getAbsAndPerTable("Ambiguous base-content",
                NgsQcReportIdentifiers.SEQWISE_AMBIGUOUS_BASE_CONTENT, NgsQcReportIdentifiers.AMBIGUOUS_BASES,
                valuators, freqDistrs, names, "% ambiguous bases", true, true, tableExpl));

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String plotExpl = "Distribution of N-contents. The N-content of a sequence is calculated as the number of "
                + "ambiguous bases compared to all bases.\n"
                + "x: relative N-content of a sequence in percent\n"
                + "y: number of sequences featuring particular N-percentages normalized to the total number of sequences"
                + expl;
        final String yTitle = "% sequences" + expl;
        final AxisRange yRange = null;
        plotReport.addReportElement(ReportTools.createFunctionPlotElement(true, "Ambiguous base-content",
                plotExpl, "% ambiguous bases", yTitle, PERC_X_RANGE, yRange, true, true, names, freqDistrs,
                valuators, historyEntry, NgsQcReportIdentifiers.SEQWISE_AMBIGUOUS_BASE_CONTENT));
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendBaseWiseBaseTypeReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport, final boolean createPlotReport, final boolean createTextReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "Nucleotide contributions";

        if (basicAnalysis.getTotalSeqCount() == 0) {
            ReportTools.appendEmptyReport("Nucleotide contributions", "No sequences available", plotReport,
                    textReport);
            return;
        }

        final String xTitle = "base position";
        final String yTitle = "% A/T/C/G/ambig";
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;
        final AxisRange yRange = null;

        // Series run in the order A, T, C, G, ambiguous. The frequency list, valuators, column
        // names and column identifiers below all follow this same order.
        final List<String> seriesNames = List.of("Adenine", "Thymine", "Cytosine", "Guanine", "Ambiguous");

        final DistributionPerReadType coverageDistributions = basicAnalysis.getBaseCoverageDistributions();

        // With more than one read type, each type's plot and table go into new group composites
        // that are attached to the sections at the end. With a single type they are written
        // straight into the section composites.
        boolean moreThanOneStatus = coverageDistributions.size() > 1;
        final ReportCompositeElement plotElement, tableElement;
        if (moreThanOneStatus) {
            plotElement = new ReportCompositeElement();
            tableElement = new ReportCompositeElement();
            plotElement.setCaption("Nucleotide contributions");
            tableElement.setCaption("Nucleotide contributions");
        } else {
            plotElement = plotReport;
            tableElement = textReport;
        }

        final DistributionPerReadType adenineDistributions = basicAnalysis.getBaseWiseAdenineDistributions();
        final DistributionPerReadType thymineDistributions = basicAnalysis.getBaseWiseThymineDistributions();
        final DistributionPerReadType cytosineDistributions = basicAnalysis.getBaseWiseCytosineDistributions();
        final DistributionPerReadType guanineDistributions = basicAnalysis.getBaseWiseGuanineDistributions();
        final DistributionPerReadType nDistributions = basicAnalysis.getBaseWiseNDistributions();

        // The loop walks the read types of the coverage map and looks up each nucleotide map with
        // the same type, so those maps are expected to hold every coverage type.
        for (final ReadType type : coverageDistributions.keySet()) {
            String caption = reportTitle;
            String plotTitle = reportTitle;
            String plotExpl = "Coverages for the four DNA nucleotides and ambiguous bases.\n"
                    + "x: base position\n"
                    + "y: number of nucleotides observed per type normalized to the total number of nucleotides observed at that position";
            String tableExpl = "Summarizes the coverages for the four DNA nucleotides and ambiguous bases.\n"
                    + "coverage: total number of bases observed at that base position\n"
                    + "% ACTGN: number of nucleotides observed per type and base position normalized to the total number of nucleotides observed at that position";

            if (moreThanOneStatus) {
                caption = StringUtils.capitalize(type.toString());
                plotTitle += ": " + type.toString();
                // The read type is inserted before the first ".\n", so "...ambiguous bases.\n"
                // becomes "...ambiguous bases for <type> reads.\n".
                plotExpl = plotExpl.replaceFirst("\\.\\n", " for " + type.toString() + " reads.\n");
                tableExpl = tableExpl.replaceFirst("\\.\\n", " for " + type.toString() + " reads.\n");
            }

            final List<FrequencyDistribution> freqDists = List.of(adenineDistributions.get(type),
                    thymineDistributions.get(type), cytosineDistributions.get(type), guanineDistributions.get(type),
                    nDistributions.get(type));

            // All five valuators take 100 together with the type's coverage distribution, matching
            // the explanation that each count is normalized to the bases seen at that position.
            final List<LinearValuator> valuators = freqDists.stream()
                    .map(f -> new LinearValuator(0.0, 100.0, coverageDistributions.get(type)))
                    .collect(Collectors.toList());

            if (createPlotReport) {
                plotElement.addReportElement(ReportTools.createFunctionPlotElement(false, caption, plotTitle,
                        plotExpl, "base position", "% A/T/C/G/ambig", baseWiseXRange, yRange, false, true,
                        seriesNames, freqDists, valuators, historyEntry,
                        NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.NUCLEOTIDE_CONTRIBUTIONS, type)));
            }

            // The table has seven columns: base position, coverage, then "% Adenine" through "%
            // Ambiguous", matching the seven identifiers below.
            final String[] colNames = new String[seriesNames.size() + 2];
            colNames[0] = "base position";
            colNames[1] = "coverage";
            for (int i = 0; i < seriesNames.size(); i++) {
                colNames[i + 2] = "% " + seriesNames.get(i);
            }

            final List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                    NgsQcReportIdentifiers.BASE_POSITION,
                    NgsQcReportIdentifiers.COVERAGE_COLUMN,
                    NgsQcReportIdentifiers.ADENINE,
                    NgsQcReportIdentifiers.THYMINE,
                    NgsQcReportIdentifiers.CYTOSINE,
                    NgsQcReportIdentifiers.GUANINE,
                    NgsQcReportIdentifiers.AMBIGUOUS);

            // The row map is built even when no table report is requested. Column 1 gets the raw
            // coverage and columns 2 to 6 get the valued nucleotide series.
            final Map<Long, Object[]> rows = ReportTools.createRowMap(colNames.length, 0, false,
                    freqDists, hasPartialInfo);
            ReportTools.fillColumn(rows, 1, true, coverageDistributions.get(type), null);
            for (int i = 0; i < seriesNames.size(); i++) {
                ReportTools.fillColumn(rows, i + 2, true, freqDists.get(i), valuators.get(i));
            }

            if (createTextReport) {
                tableElement.addReportElement(
                        ReportTools.createTableElement(caption, tableExpl, List.of(colNames), rows.values(),
                                NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.NUCLEOTIDE_CONTRIBUTIONS, type),
                                columnIdentifiers));
            }
        }

        // The group composites are attached only after every read type has been added to them.
        if (moreThanOneStatus) {
            plotReport.addReportElement(plotElement);
            textReport.addReportElement(tableElement);
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     */
    private void appendBaseWiseAmbigBaseReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "Ambiguous base-content";

        if (basicAnalysis.getTotalNCount() == 0) {
            ReportTools.appendEmptyReport("Ambiguous base-content", "No ambiguous bases detected", plotReport,
                    textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getBaseWiseNDistributions();
        final DistributionPerReadType baseCoverageDistributions = basicAnalysis.getBaseCoverageDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());

        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // Each type's N counts are valued against that type's base coverage, so the percentage at
        // a position is relative to the bases observed there.
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(type -> new LinearValuator(0.0, 100.0, baseCoverageDistributions.get(type)))
                .collect(Collectors.toList());
        String expl = ReportTools.getExplanation(distributions);

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String plotExpl = "Combined coverage of ambiguous bases.\n"
                + "x: base position\n"
                + "y: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position"
                + expl;
        final String xTitle = "base position";
        final String yTitle = "% ambiguous bases" + expl;
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;
        final AxisRange yRange = null;
        // Here the plot is added before the table, and neither step checks the create flags.
        plotReport.addReportElement(ReportTools.createFunctionPlotElement(false, "Ambiguous base-content",
                "Ambiguous base-content", plotExpl, "base position", yTitle, baseWiseXRange, yRange, false,
                true, names, freqDistrs, valuators, historyEntry, NgsQcReportIdentifiers.BASEWISE_AMBIGUOUS_BASE_CONTENT));

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String tableExpl = "Summarizes the cumulative coverage of ambiguous bases.\n"
                + "coverage: total number of bases observed at that base position\n"
                + "abs: number of ambiguous bases observed at current position\n"
                + "%: number of ambiguous bases observed at current position normalized to the total number of bases observed at that position"
                + expl;
        textReport.addReportElement(getAbsAndPerTable("Ambiguous base-content",
                NgsQcReportIdentifiers.BASEWISE_AMBIGUOUS_BASE_CONTENT, NgsQcReportIdentifiers.BASE_POSITION,
                valuators, freqDistrs, names, "base position", false, true, tableExpl));
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendBaseWiseGcContentReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport,
                                               final boolean createPlotReport, final boolean createTextReport) {

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Preparing common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String reportTitle = "GC-content";

        if (basicAnalysis.getTotalGcCount() == 0) {
            ReportTools.appendEmptyReport("GC-content", "No G- and C- bases detected", plotReport, textReport);
            return;
        }

        final DistributionPerReadType distributions = basicAnalysis.getBaseWiseGcDistributions();
        final DistributionPerReadType baseCoverageDistributions = basicAnalysis.getBaseCoverageDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());
        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // The same per-position normalization as for ambiguous bases, applied to G and C counts.
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(type -> new LinearValuator(0.0, 100.0, baseCoverageDistributions.get(type)))
                .collect(Collectors.toList());
        String expl = ReportTools.getExplanation(distributions);

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String plotExpl = "Combined coverage of G- and C-bases.\n"
                + "x: base position\n"
                + "y: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position"
                + expl;
        final String xTitle = "base position";
        final String yTitle = "% GC-content" + expl;
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;
        final AxisRange yRange = null;
        if (createPlotReport) {
            // Unlike the ambiguous-base section, this one honours both create flags.
            plotReport.addReportElement(ReportTools.createFunctionPlotElement(false, "GC-content", plotExpl,
                    "base position", yTitle, baseWiseXRange, yRange, false, true, names, freqDistrs, valuators,
                    historyEntry, NgsQcReportIdentifiers.BASEWISE_GC_CONTENT));
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
          - */

        final String tableExpl = "Summarizes the cumulative coverage of G- and C-bases.\n"
                + "coverage: total number of bases observed at that base position\n"
                + "abs: number of G- and C-bases observed at current position\n"
                + "%: number of G- and C-bases observed at current position normalized to the total number of bases observed at that position"
                + expl;
        if (createTextReport) {
            textReport.addReportElement(getAbsAndPerTable("GC-content", NgsQcReportIdentifiers.BASEWISE_GC_CONTENT,
                    NgsQcReportIdentifiers.BASE_POSITION, valuators, freqDistrs, names, "base position",
                    false, true, tableExpl));
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     */
    private void appendSequenceWiseQualityReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport) {

        final String reportTitle = "Quality distribution";

        final DistributionPerReadType distributions = qualityAnalysis.getSeqQualityDistributions();
        // The summed counts of the per-sequence quality distributions serve both as the emptiness
        // test and as the denominators. Percentages are therefore relative to the sequences
        // counted in these distributions, not to getTotalSeqCount.
        final CountersPerReadType totalCounts = distributions.getCumulativeCounts();

        if (totalCounts.getTotal() == 0) {
            ReportTools.appendEmptyReport("Quality distribution", "No quality data available", plotReport, textReport);
            return;
        }

        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());
        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // A type with 400 counted sequences gets a factor of 100/400 = 0.25.
        final List<LinearValuator> valuators = distributions.keySet().stream()
                .map(type -> new LinearValuator(0.0, 100.0 / totalCounts.getTotal(type), null))
                .collect(Collectors.toList());
        final String expl = ReportTools.getExplanation(distributions);

        final String xTitle = "average PHRED score";
        final boolean xZeroBased = true;
        final boolean yZeroBased = true;

        final String tableExpl = "Summarizes the distribution of average sequence quality scores. The quality of a "
                + "sequence is calculated as the arithmetic mean of its base qualities.\n"
                + "average quality: PHRED-score\n"
                + "abs: number of sequences observed at that qual. score\n"
                + "%: number of sequences observed at that qual. score normalized to " + " the total number of sequences"
                + expl;

        // This method takes no create flags, so the table and the plot are always added.
        textReport.addReportElement(getAbsAndPerTable("Quality distribution",
                NgsQcReportIdentifiers.SEQWISE_QDIST, NgsQcReportIdentifiers.AVERAGE_PHRED_SCORE, valuators,
                freqDistrs, names, "average PHRED score", true, true, tableExpl));

        final String plotExpl = "Distribution of average sequence quality scores. The quality of a sequence is "
                + "calculated as the arithmetic mean of its base qualities.\n"
                + "x: PHRED-score\n"
                + "y: number of sequences observed at that qual. score normalized to the total number of sequences"
                + expl;
        final String yTitle = "% sequences" + expl;

        final AxisRange yRange = null;
        plotReport.addReportElement(ReportTools.createFunctionPlotElement(true, "Quality distribution",
                plotExpl, "average PHRED score", yTitle, QUAL_RANGE, yRange, true, true, names, freqDistrs,
                valuators, historyEntry, NgsQcReportIdentifiers.SEQWISE_QDIST));
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     */
    private void appendBaseWiseQualityReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport) {

        final String reportTitle = "Quality distribution";

        final DistributionPerReadType qualityCoverageDistributions = qualityAnalysis.getQualityCoverageDistributions();
        final CountersPerReadType totalCoverage = qualityCoverageDistributions.getCumulativeCounts();
        if (totalCoverage.getTotal() == 0) {
            ReportTools.appendEmptyReport("Quality distribution", "No quality data available", plotReport,
                    textReport);
            return;
        }

        ListPerReadType<FrequencyDistribution> qualityDistributions = qualityAnalysis.getBaseQualityDistributions();

        // Grouping depends on how many types the quality-coverage map holds, while the loop below
        // walks the types of the base-quality lists.
        boolean moreThanOneStatus = qualityCoverageDistributions.size() > 1;
        final ReportCompositeElement plotElement, tableElement;
        if (moreThanOneStatus) {
            plotElement = new ReportCompositeElement();
            tableElement = new ReportCompositeElement();
            plotElement.setCaption("Quality distribution");
            tableElement.setCaption("Quality distribution");
        } else {
            plotElement = plotReport;
            tableElement = textReport;
        }

        // Each type's per-position quality lists are paired with that type's coverage distribution
        // and passed to appendBaseWiseQuality.
        for (final ReadType type : qualityDistributions.keySet()) {
            final List<FrequencyDistribution> distributions = qualityDistributions.get(type);
            final FrequencyDistribution qualityCoverage = qualityCoverageDistributions.get(type);
            appendBaseWiseQuality(reportTitle, moreThanOneStatus, plotElement, tableElement, type.toString(),
                    distributions, qualityCoverage);
        }
        // With several read types, an extra "total" pass uses the combined per-position lists and
        // the summed coverage. Its plot and table are the ones that carry the unsuffixed
        // BASEWISE_QDIST identifier.
        if (moreThanOneStatus) {
            final List<FrequencyDistribution> distributions = qualityAnalysis.getTotalBaseQualityDistributions();
            final FrequencyDistribution qualityCoverage = qualityCoverageDistributions.asFrequencyDistribution();
            appendBaseWiseQuality(reportTitle, moreThanOneStatus, plotElement, tableElement, "total",
                    distributions, qualityCoverage);

            plotReport.addReportElement(plotElement);
            textReport.addReportElement(tableElement);
        }
    }

    /**
     * Adds one percentile plot and one matching table, for a single read type or for the combined
     * data. Five series are derived from the per-position quality distributions, and the table
     * adds the quality coverage as its first data column. The name "total" selects the unsuffixed
     * identifier; any other type name is appended as a suffix.
     */
    private void appendBaseWiseQuality(String reportTitle, boolean moreThanOneStatus, ReportCompositeElement plotElement,
                                       ReportCompositeElement tableElement, final String type, final List<FrequencyDistribution> distributions,
                                       final FrequencyDistribution qualityCoverage) {
        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Common variables
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String xTitle = "base position";
        final String yTitle = "PHRED score";
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;

        // The series map by position onto the P5ILE, P25ILE, MEDIAN, P75ILE and P95ILE column
        // identifiers below.
        final List<String> seriesNames = List.of("5%ile", "25%ile", "Median", "75%ile", "95%ile");

        String caption = reportTitle;
        String plotTitle = reportTitle;
        String plotExpl = "Base-quality distribution along the base positions.\n"
                + "x: base position\n"
                + "y: median & percentiles of quality scores observed at that base position";
        String tableExpl = "Summarizes the base-quality distribution along the base positions.\n"
                + "coverage: total number of quality values observed at that base position\n"
                + "median & percentiles: median & percentiles of quality scores observed at that base position";
        // When grouped, the caption becomes the capitalized type and the plot title gains ":
        // <type>". For the combined pass these are "Total" and "Quality distribution: total".
        if (moreThanOneStatus) {
            caption = StringUtils.capitalize(type);
            plotTitle += ": " + type;
            plotExpl = plotExpl.replaceFirst("\\.\\n", " for " + type + " reads.\n");
            tableExpl = tableExpl.replaceFirst("\\.\\n", " for " + type + " reads.\n");
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        final List<FrequencyDistribution> percDistributions = new ArrayList<FrequencyDistribution>();
        // Each call reduces the per-position distributions to one series holding the given
        // percentile at each position; 0.50 yields the median.
        percDistributions.add(ReportTools.getPercentileDistribution(distributions, 0.05));
        percDistributions.add(ReportTools.getPercentileDistribution(distributions, 0.25));
        percDistributions.add(ReportTools.getPercentileDistribution(distributions, 0.50));
        percDistributions.add(ReportTools.getPercentileDistribution(distributions, 0.75));
        percDistributions.add(ReportTools.getPercentileDistribution(distributions, 0.95));
        // No valuators are passed, so the plotted values are the percentile scores themselves on
        // the fixed PHRED axis.
        plotElement.addReportElement(ReportTools.createFunctionPlotElement(false, caption, plotTitle,
                plotExpl, "base position", "PHRED score", baseWiseXRange, QUAL_RANGE, false, true, seriesNames,
                percDistributions, null, historyEntry,
                type.equals("total") ? NgsQcReportIdentifiers.BASEWISE_QDIST
                        : NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.BASEWISE_QDIST, type))
        );

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */
        final String[] colNames = new String[seriesNames.size() + 2];
        colNames[0] = "base position";
        colNames[1] = "coverage";
        for (int i = 0; i < seriesNames.size(); i++) {
            colNames[i + 2] = seriesNames.get(i);
        }

        final List<ReportTableColumnIdentifier > columnIdentifiers = List.of(
                NgsQcReportIdentifiers.BASE_POSITION,
                NgsQcReportIdentifiers.COVERAGE_COLUMN,
                NgsQcReportIdentifiers.P5ILE,
                NgsQcReportIdentifiers.P25ILE,
                NgsQcReportIdentifiers.MEDIAN,
                NgsQcReportIdentifiers.P75ILE,
                NgsQcReportIdentifiers.P95ILE
        );

        // The row map is keyed from the percentile series. The coverage column comes from
        // qualityCoverage, and the percentile columns get no valuator, so they hold raw scores.
        Map<Long, Object[]> rows = ReportTools.createRowMap(colNames.length, 0, false,
                percDistributions, hasPartialInfo);
        ReportTools.fillColumn(rows, 1, true, qualityCoverage, null);
        for (int i = 0; i < seriesNames.size(); i++) {
            ReportTools.fillColumn(rows, i + 2, true, percDistributions.get(i), null);
        }
        tableElement.addReportElement(ReportTools.createTableElement(caption, tableExpl, List.of(colNames),
                rows.values(),
                type.equals("total") ? NgsQcReportIdentifiers.BASEWISE_QDIST
                        : NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.BASEWISE_QDIST, type),
                columnIdentifiers));
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendKmerReport(final ReportCompositeElement plotReport, final ReportCompositeElement textReport,
                                  final boolean createPlotReport, final boolean createTextReport) {

        final String reportTitle = "Enriched 5-mers";
        final String xTitle = "base position";
        final String yTitle = "% coverage";
        final boolean xZeroBased = false;
        final boolean yZeroBased = true;
        final AxisRange yRange = null;

        final Set<ReadType> foundtype = kmerAnalysis.getFoundTypes();
        // The read types found by the k-mer analysis drive the loop. Grouped composites are used
        // only when there is more than one type.
        boolean moreThanOneStatus = foundtype.size() > 1;
        final DistributionPerReadType coverageDistributions = kmerAnalysis.getKmerCoverageDistributions();
        final ListPerReadType<KmerAnalysisEntry> kmerAnalysisEntries = kmerAnalysis.getKmerAnalysisEntries();

        final ReportCompositeElement plotElement, tableElement;
        if (moreThanOneStatus) {
            plotElement = new ReportCompositeElement();
            tableElement = new ReportCompositeElement();
            plotElement.setCaption("Enriched 5-mers");
            tableElement.setCaption("Enriched 5-mers");
        } else {
            plotElement = plotReport;
            tableElement = textReport;
        }

        for (final ReadType type : foundtype) {
            String caption = reportTitle;
            String plotTitle = reportTitle;
            String plotExpl = "The five most-overrepresented 5-mers. The over-representation of a 5-mer is "
                    + "calculated as the ratio of the observed and expected 5-mer frequency. The expected "
                    + "frequency is calculated as product of the empirical nucleotide probabilities that "
                    + "make up the 5-mer. (5-mers that contain ambiguous bases are ignored)\n"
                    + "x: base position\n"
                    + "y: number of times a 5-mer has been observed normalized to all 5-mers observed at that position";
            String tableExpl = "Summarizes the five most-overrepresented 5-mers. The over-representation of a 5-mer "
                    + "is calculated as the ratio of the expected and observed 5-mer frequency. The expected "
                    + "frequency is calculated as product of the empirical nucleotide probabilities that "
                    + "make up the k-mer. (5-mers that contain ambiguous bases are ignored)\n"
                    + "coverage: number of 5-mers observed at that position\n"
                    + "%: number of times a 5-mer has been observed at that position normalized to all 5-mers observed at that position";
            if (moreThanOneStatus) {
                caption = StringUtils.capitalize(type.toString());
                plotTitle += ": " + type.toString();
                plotExpl = plotExpl.replaceFirst("5-mers\\.", "5-mers for " + type.toString() + " reads.");
                tableExpl = tableExpl.replaceFirst("5-mers\\.", "5-mers for " + type.toString() + " reads.");
            }
            final List<String> seriesNames = new ArrayList<>();
            final List<FrequencyDistribution> freqDistrs = new ArrayList<>();

            // Entries are taken in the order the analysis stored them for this type, and the loop
            // keeps them until the first one that fails the check below.
            final List<KmerAnalysisEntry> kmers = kmerAnalysisEntries.get(type);
            for (final KmerAnalysisEntry kmer : kmers) {
                // The fold value is observed count over expected count, where the expected count
                // is the expected probability times all k-mers counted for the type, truncated to
                // a whole number. Probability 0.001 and 1,000,000 k-mers give 1,000 expected;
                // 4,000 observed gives 4.0.
                final long cumCount = kmer.getBaseWiseDistribution().getCummulativeCount();
                final long allKmersCumCount = coverageDistributions.get(type).getCummulativeCount();
                final long expCount = (long) (kmer.getExpectedProbability() * allKmersCumCount);
                final double foldOverRepresentation = cumCount / (double) expCount;

                // The division yields NaN only when both counts are zero. An expected count of 0
                // with a positive observed count gives infinity and is kept. The first NaN ends
                // the loop, so later entries of that type are left out.
                if (!Double.isNaN(foldOverRepresentation)) {
                    seriesNames.add(kmer.getSymbolString());
                    freqDistrs.add(kmer.getBaseWiseDistribution());
                } else {
                    break;
                }
            }

            // If nothing survived, a notice goes where the plot and table would have been: into
            // the type's group when there are several types, otherwise into the section
            // composites.
            if (freqDistrs.isEmpty()) {
                ReportTools.appendEmptyReport("Enriched 5-mers", "No overrepresented k-mers found", plotElement,
                        tableElement);
            } else {
                // Each series is valued against the type's k-mer coverage, giving its share of all
                // k-mers seen at each position.
                final List<LinearValuator> valuators = freqDistrs.stream()
                        .map(f -> new LinearValuator(0.0, 100.0, coverageDistributions.get(type)))
                        .collect(Collectors.toList());

                if (createPlotReport) {
                    plotElement.addReportElement(ReportTools.createFunctionPlotElement(false, caption, plotTitle,
                            plotExpl, xTitle, yTitle, baseWiseXRange, yRange, xZeroBased, yZeroBased, seriesNames,
                            freqDistrs, valuators, historyEntry,
                            NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ENRICHED_5MERS, type)));
                }

                final String[] colNames = new String[seriesNames.size() + 2];
                colNames[0] = "base position";
                colNames[1] = "coverage";
                for (int i = 0; i < seriesNames.size(); i++) {
                    colNames[i + 2] = "% " + seriesNames.get(i);
                }

                // Seven identifiers allow at most five k-mer series. subList keeps base position,
                // coverage and one identifier per series; three k-mers keep the first five
                // identifiers. More than five series would make subList throw.
                List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                        NgsQcReportIdentifiers.BASE_POSITION,
                        NgsQcReportIdentifiers.COVERAGE_COLUMN,
                        NgsQcReportIdentifiers.KMER0,
                        NgsQcReportIdentifiers.KMER1,
                        NgsQcReportIdentifiers.KMER2,
                        NgsQcReportIdentifiers.KMER3,
                        NgsQcReportIdentifiers.KMER4).subList(0, seriesNames.size() + 2);

                final Map<Long, Object[]> rows = ReportTools.createRowMap(colNames.length, 0, false,
                        freqDistrs, hasPartialInfo);
                // Column 1 holds the raw k-mer coverage; the k-mer columns use the valuators built
                // above.
                ReportTools.fillColumn(rows, 1, true, coverageDistributions.get(type), null);
                for (int i = 0; i < seriesNames.size(); i++) {
                    ReportTools.fillColumn(rows, i + 2, true, freqDistrs.get(i), valuators.get(i));
                }

                if (createTextReport) {
                    tableElement.addReportElement(ReportTools.createTableElement(caption, tableExpl,
                            List.of(colNames), rows.values(),
                            NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.ENRICHED_5MERS, type),
                            columnIdentifiers));
                }
            }
        }

        if (moreThanOneStatus) {
            plotReport.addReportElement(plotElement);
            textReport.addReportElement(tableElement);
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     * @param createPlotReport indicates if the plot report is required.
     * @param createTextReport indicates if the text report is required.
     */
    private void appendDuplicatedSequencesCountDistributionReport(final ReportCompositeElement plotReport,
                                                                  final ReportCompositeElement textReport, final boolean createPlotReport, final boolean createTextReport) {

        final String reportTitle = "Sequence duplication levels";
        // The emptiness test uses the count summed over all read types. A read type with no
        // entries does not trigger the notice while other types have some.
        long totalCount = duplSeqAnalysis.getDuplicationCountDistributions().getCumulativeCount();
        if (totalCount == 0) {
            ReportTools.appendEmptyReport("Sequence duplication levels", "No sequences available", plotReport,
                    textReport);
            return;
        }
        final DistributionPerReadType distributions = duplSeqAnalysis.getDuplicationCountDistributions();
        final List<FrequencyDistribution> freqDistrs = new ArrayList<>(distributions.values());
        final List<String> names = distributions.keySet().stream().map(type -> type.toString()).collect(Collectors.toList());
        // Each valuator uses 100 divided by its own distribution's summed count, the unique
        // sequences of that type according to the explanation. 800 unique sequences give a factor
        // of 0.125.
        final List<LinearValuator> valuators = distributions.values().stream()
                .map(distr -> new LinearValuator(0.0, 100.0 / distr.getCummulativeCount(), null))
                .collect(Collectors.toList());
        final String expl = ReportTools.getExplanation(distributions);

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Plot report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - */

        final String plotExpl = "Duplication level distribution. Duplication levels are simply the count of how"
                + " often a particular sequence has been found.\n"
                + "x: duplicate count\n"
                + "y: number of sequences that have been found that many times normalized to the number "
                + "of unique sequences" + expl;
        final String xTitle = "duplicate count";
        final String yTitle = "relative sequence count" + expl;
        final boolean xZeroBased = true;
        final boolean yZeroBased = true;
        final AxisRange yRange = null;
        if (createPlotReport) {
            // The duplicate-count axis reuses the fixed 0 to 100 range of PERC_X_RANGE.
            plotReport.addReportElement(ReportTools.createFunctionPlotElement(true, "Sequence duplication levels",
                    plotExpl, "duplicate count", yTitle, PERC_X_RANGE, yRange, true, true, names, freqDistrs,
                    valuators, historyEntry, NgsQcReportIdentifiers.SEQUENCE_DUPLICATION_LEVELS));
        }

        /* - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
            Text report
        - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
          - */
        final String tableExpl = "Summarizes the duplication level distribution. Duplication levels are simply the count"
                + " of how often a particular sequence has been found.\n"
                + "duplicate count: number of times a sequence has been seen\n"
                + "abs: number of sequences that have been found that many times\n"
                + "%: number of sequences that have been found that many times normalized to the number of"
                + " unique sequences" + expl;
        if (createTextReport) {
            textReport.addReportElement(getAbsAndPerTable("Sequence duplication levels",
                    NgsQcReportIdentifiers.SEQUENCE_DUPLICATION_LEVELS, NgsQcReportIdentifiers.DUPLICATE_COUNT,
                    valuators, freqDistrs, names, "duplicate count", true, true, tableExpl));
        }
    }

    /**
     * @param plotReport the {@link ReportCompositeElement} for the report with plots.
     * @param textReport the {@link ReportCompositeElement} for the report with tables.
     */
    private void appendDuplicatedSequencesReport(final ReportCompositeElement plotReport,
                                                 final ReportCompositeElement textReport) {

        final String reportTitle = "Duplicated sequences";

        if (duplSeqAnalysis.getDuplSeqAnalysisEntries().isEmpty()) {
            ReportTools.appendEmptyReport("Duplicated sequences", "No over-represented sequences found",
                    plotReport, textReport);
            return;
        }

        // The plot report gets only a text notice pointing to the supplementary report; the tables
        // go into the text composite. Neither step checks the create flags.
        ReportTools.appendEmptyReport("Duplicated sequences",
                "A table of over-represented sequences is given in the supplementary report", plotReport);
        final ListPerReadType<DuplSeqAnalysisEntry> duplSeqAnalysisEntries = duplSeqAnalysis.getDuplSeqAnalysisEntries();
        boolean moreThanOneStatus = duplSeqAnalysisEntries.keySet().size() > 1;
        final ReportCompositeElement tableElement;
        // Per-type group composites are used only when duplicates were recorded for more than one
        // read type.
        if (moreThanOneStatus) {
            tableElement = new ReportCompositeElement();
            tableElement.setCaption("Duplicated sequences");
        } else {
            tableElement = textReport;
        }
        for (final ReadType type : duplSeqAnalysisEntries.keySet()) {
            String caption = reportTitle;
            String tableExpl = "Reports sequences that have been observed more than once.\n"
                    + "sequence: the 5'-end of the sequence that has been found multiple times\n"
                    + "abs: number of times this sequence has been observed\n"
                    + "%: number of times this sequence has been observed normalized to the number of "
                    + "unique sequences";
            if (moreThanOneStatus) {
                caption = StringUtils.capitalize(type.toString());
                tableExpl = tableExpl.replaceFirst("more than once\\.", "more than once for " + type.toString() + " reads.");
            }

            List<DuplSeqAnalysisEntry> duplSeqs = duplSeqAnalysisEntries.get(type);

            // At most the first 25 entries of each read type are listed, in stored order.
            if (duplSeqs.size() > 25) {
                duplSeqs = duplSeqs.subList(0, 25);
            }

            final long uniqueSeqCount = duplSeqAnalysis.getDuplicationCountDistributions().getCumulativeCount(); // we consider
            // only the
            // beginning
            // of the
            // sequences,
            // so we use
            // the number
            // of unique
            // sequences
            // as the
            // 100%-mark
            final List<String> columnNames = List.of("sequence", "abs", "%");
            final List<ReportTableColumnIdentifier> columnIdentifiers = List.of(
                    NgsQcReportIdentifiers.SEQUENCE,
                    NgsQcReportIdentifiers.ABS,
                    NgsQcReportIdentifiers.PERCENTAGE);

            final List<List<Object>> rowList = new ArrayList<>();
            for (final DuplSeqAnalysisEntry duplSeq : duplSeqs) {
                // The third cell is a plain fraction, not multiplied by 100. It uses the unique
                // count summed over all read types, so 30 occurrences among 1,200 unique sequences
                // give 0.025.
                rowList.add(List.of(duplSeq.getSymbolString(), duplSeq.getCount(),
                        (double) duplSeq.getCount() / uniqueSeqCount));
            }

            // Each type's table sits in its own composite with its explanation above it. With one
            // read type that composite goes straight into the section.
            final ReportCompositeElement result = new ReportCompositeElement();
            result.setCaption(caption);
            result.addReportElement(new ReportTextElement(tableExpl));
            result.addReportElement(ReportStructuredTableElement
                    .builder(NgsQcReportIdentifiers.withSuffix(NgsQcReportIdentifiers.DUPLICATED_SEQUENCES, type),
                            rowList)
                    .withColumnNames(columnNames)
                    .withColumnIdentifiers(columnIdentifiers)
                    .build());
            tableElement.addReportElement(result);
        }

        if (moreThanOneStatus) {
            textReport.addReportElement(tableElement);
        }
    }

    /**
     * Find the index number where coverage reaches {@link #READ_COVERAGE_CUTOFF}, i.e. reads extend to {@link #READ_COVERAGE_CUTOFF}
     * of the total number of reads.
     *
     * @return the max index.
     */
    private long findLowCoverageCutoffIndex() {
        final DistributionPerReadType baseCoverageDistribution = basicAnalysis.getBaseCoverageDistributions();
        // The denominator is the sequence total across all read types, so each type's coverage is
        // measured against every sequence, not only its own.
        final long totalCount = basicAnalysis.getTotalSeqCount();

        long cutOffIndex = 0;

        for (final ReadType readType : ReadType.values()) {
            final FrequencyDistribution freq = baseCoverageDistribution.get(readType);

            // Read types missing from the map, or whose distribution reports no maximum, are
            // skipped. If none remain the result stays 0, which the constructor treats as no
            // cutoff.
            if (freq == null || freq.getMax() == null) {
                continue;
            }

            long lastIndex = freq.getMax();
            // Scanning down from the highest position skips positions covered by less than the
            // cutoff fraction. With 1,000,000 sequences a position needs at least 50 covering
            // reads; counts of 10 at 150, 40 at 149 and 60 at 148 stop the scan at 148.
            while (lastIndex >= 0 && (freq.getCount(lastIndex) / (double) totalCount) < READ_COVERAGE_CUTOFF) {
                lastIndex--;
            }

            // The largest surviving index over all types wins. A type whose every position falls
            // below the threshold ends at -1 and never raises the result.
            if (lastIndex <= freq.getMax() && lastIndex > cutOffIndex) {
                cutOffIndex = lastIndex;
            }
        }

        return cutOffIndex;
    }

    /**
     * Marks the supplementary report as containing only partial information.
     */
    private final void addPartialInfoAnnotation() {
        // The key must match the one read by hasPartialInfoAnnotation; the stored value is
        // Boolean.TRUE.
        textReport.addAnnotation("ngs.qc.supplementary.report.partial.information",
                Boolean.TRUE);
    }

    /**
     * Indicates whether the report of the given sample is marked as containing only partial information.
     *
     * @param id the identifier of the sample.
     * @return a boolean indicating that the report has partial information.
     */
    public static final boolean hasPartialInfoAnnotation(final SampleIdentifier id) {
        // Reads the same key from the sample's report. A missing annotation yields false; any
        // stored value is cast to Boolean.
        final Object annotation = id.getReport()
                .getAnnotation("ngs.qc.supplementary.report.partial.information");
        if (annotation != null) {
            return (Boolean) annotation;
        }

        return false;
    }
}
