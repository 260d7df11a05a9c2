/*
 * Builds one single-sample report out of several input reports and posts it on the one output
 * channel. calculate first names the sample through the format contributors, then relabels every
 * report's sample identifiers with that name. It then gathers registry contributors plus section
 * builders filtered by the exclude settings, sorts and prepares them, and adds their sections
 * under a summary composite that is reserved first and filled last. The finished report gets
 * history, a name, annotations, and a sub-type and description taken from
 * SampleReportStatusChecker. checkParametersAndInput and the two public validators share
 * validateInputReports, which rejects combined or sample reports and more than one report of the
 * same type.
 */
package com.zalvevio.genomics.base.algo.samplereport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.NullMessageHandler;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.combine.CombinedReportColorContributorRegistry;
import com.zalvevio.api.clc.report.combine.CombinedReportContributor;
import com.zalvevio.api.clc.report.combine.CombinedReportContributorInput;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsHolder;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributorsSettableAlgo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.progene.base.algo.report.AddToReportContextImpl;
import com.zalvevio.progene.base.algo.report.CombinableReportType;
import com.zalvevio.progene.base.algo.report.CombineReportsAlgo;
import com.zalvevio.progene.base.algo.report.CombinedReportContributorComparator;
import com.zalvevio.progene.base.algo.report.CombinedReportContributorInputImpl;
import com.zalvevio.progene.base.algo.report.CombinedReportContributorsFactory;
import com.zalvevio.progene.base.algo.report.CombinedSectionExcludeUnit;
import com.zalvevio.progene.base.algo.report.ExcludeSectionBuilderPredicate;
import com.zalvevio.progene.base.algo.report.PrepareReportContextImpl;
import com.zalvevio.progene.base.algo.report.SectionBuilderAsCombinedReportContributor;
import com.zalvevio.progene.base.algo.report.SectionBuildersFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;

@NonExclusive(maxThreads = 1)
public class SampleReportAlgo extends Algo implements DefaultPermissionController, OutputNameFormatContributorsSettableAlgo
{
    /** Traditional logger for entire class. */
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SampleReportAlgo.class);

    public static final String ACTION_CLASSKEY = "SampleReportAction";
    public static final String CLASSKEY = "create_sample_report";
    public static final double VERSION = 1.4;
    public static final String NAME = "Create Sample Report";

    public static long algoVersionUID = 32766285786420697L;

    /**
     * Base text for the duplicate-type problem; when names are requested, validateInputReports
     * appends both names, for example "Only one report of each type is supported. 'A' and 'B' have
     * the same type."
     */
    public static final String ONE_REPORT_TYPE_MESSAGE = "Only one report of each type is supported";

    /**
     * Used by checkIfInvalidForSampleReport, which adds ": " and the report name when names are
     * requested; the combined-report message below is handled the same way.
     */
    public static final String SAMPLE_REPORT_NOT_ALLOWED = "Reports produced by Create Sample Report are not allowed";
    public static final String COMBINED_REPORT_NOT_ALLOWED = "Reports produced by Combine Reports are not allowed";

    /**
     * Runs once when the class is initialised, so the summary section builder, the colour
     * contributor and the migration are already registered before any instance is built or used.
     */
    static
    {
        SectionBuilderRegistry.registerSectionBuilder(SampleReportSummaryCombinedSectionBuilder::new, CombinedReportIdentifiers.SAMPLE_REPORT);
        CombinedReportColorContributorRegistry.register(SampleReportCombinedReportColorContributor.SAMPLE_REPORT_INSTANCE);

        // Register migration for converting old subtypes to new subtypes.
        SampleReport13To14Migration.register();
    }

    public static final ChannelDescription<Report> INPUTS =
            new ChannelDescription<>("Reports", "Reports", Report.class, "input-reports");

    public static final ChannelDescription<Report> OUTPUT_REPORT =
            new ChannelDescription<>("Report", "Sample report", Report.class, "output-report");

    /**
     * Filled through setOutputNameFormatContributors and read only by getSampleName, so
     * contributors set before calculate change the formatted sample name.
     */
    private final OutputNameFormatContributorsHolder outputNameFormatContributorsHolder =
            new OutputNameFormatContributorsHolder();

    /**
     * Registers exactly one input channel and one output channel, both from the static
     * descriptions above.
     */
    public SampleReportAlgo(ApplicationContext applicationContext)
    {
        super(applicationContext);
        addInputChannel(INPUTS.createDefaultInputChannel());
        addOutputChannel(OUTPUT_REPORT.createDefaultOutputChannel());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getClassKey()
    {
        return CLASSKEY;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    @Override
    protected SampleReportParameters getInterpreter(AlgoParameters parameters)
    {
        return new SampleReportParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems)
    {
        // Validation runs with report names included, so the problem shown to the user names the
        // offending report.
        List<Report> reports = getInputs(Report.class);
        Collection<String> invalidMessages = validateInputReportsIncludeNames(reports);

        // An empty input list yields no messages, so nothing is put into problems.
        if (!invalidMessages.isEmpty()) {

            // We only report the first problem.
            String firstInvalidMessage = invalidMessages.iterator().next();

            problems.put(firstInvalidMessage);
        }
    }

    /**
     * Reports input reports that have an invalid type.
     * When the input is invalid, this algorithm should not be used.
     *
     * @param reports the input reports to check
     * @return the validate message with name of report included
     */
    public static Collection<String> validateInputReportsIncludeNames(Collection<? extends Report> reports)
    {
        return validateInputReports(reports, true);
    }

    /**
     * Reports input reports that have an invalid type.
     * When the input is invalid, this algorithm should not be used.
     *
     * @param reports the input reports to check
     * @return the validate message without including name of report
     */
    public static Collection<String> validateInputReportsDontIncludeNames(Collection<? extends Report> reports)
    {
        return validateInputReports(reports, false);
    }


    /**
     * Returns every problem found, in input order; an empty input gives an empty collection. Each
     * report is first checked for a forbidden or unsupported type. It then joins a per-type
     * duplicate check if CombinableReportType accepts it.
     */
    private static Collection<String> validateInputReports(Collection<? extends Report> reports, boolean includeReportNameInMessage)
    {
        Collection<String> problems = new ArrayList<>();

        // Track existence of reports by type.
        Map<CombinableReportType, Report> reportTypeToReport = new HashMap<>();

        for (Report report : reports) {

            // A null result means the report passed the type checks; any non-null string is kept
            // as a problem.
            String invalidMessage = checkIfInvalidForSampleReport(report, includeReportNameInMessage);
            if (invalidMessage != null) {
                problems.add(invalidMessage);
            }

            // Only reports that CombinableReportType accepts take part in the duplicate check;
            // others are skipped here.
            if (CombinableReportType.isValid(report)) {

                CombinableReportType reportType = CombinableReportType.forReport(report);
                Report existingReport = reportTypeToReport.get(reportType);
                // A second report of an already seen type adds one problem per extra report, not
                // one problem per type.
                if (existingReport != null) {

                    String existingName = existingReport.getName();
                    String name = report.getName();

                    String message = ONE_REPORT_TYPE_MESSAGE;
                    if (includeReportNameInMessage) { // NOSONAR
                        message = message + ". '" + existingName + "' and '" + name + "' have the same type.";
                    }
                    problems.add(message);

                }
                // The map entry is overwritten with the newest report, so with reports A, B and C
                // of one type the problems name A with B and then B with C.
                reportTypeToReport.put(reportType, report);

            }
        }

        return problems;
    }

    /**
     * The checks run in a fixed order and the first match wins. A combined report gets the
     * combined message even if it would also count as a sample report. Anything else is passed to
     * SectionBuilderUtils, and null is returned when that also finds nothing.
     */
    private static String checkIfInvalidForSampleReport(Report report, boolean includeReportNameInMessage)
    {
        if (CombinedReportTools.isCombinedReport(report)) {
            if (includeReportNameInMessage) {
                return COMBINED_REPORT_NOT_ALLOWED + ": " + report.getName();
            } else {
                return COMBINED_REPORT_NOT_ALLOWED;
            }
        } else if (CombinedReportTools.isSampleReport(report)) {
            if (includeReportNameInMessage) {
                return SAMPLE_REPORT_NOT_ALLOWED + ": " + report.getName();
            } else {
                return SAMPLE_REPORT_NOT_ALLOWED;
            }
        } else {
            String validateMessage = SectionBuilderUtils.validateReportIsSupported(report, includeReportNameInMessage);
            if (validateMessage != null) {
                return validateMessage;
            }
        }
        return null;
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException
    {
        // The sample name is formatted before any report is read, because every identifier built
        // below is relabelled with it.
        SampleReportParameters params = new SampleReportParameters(getParameters());
        String sampleName = getSampleName();
        List<Report> inputReports = getInputs(Report.class);
        // From here on the reports are used in the order given by the ordering parameters; only
        // the fallback warning at the end uses the raw inputReports.
        List<? extends Report> reports = params.orderParametersHelper.getOrdered(inputReports);

        // ========================================
        // Determine valid reports.
        // ========================================

        ReportBuilder builder = new ReportBuilder()
                .identifier(CombinedReportIdentifiers.SAMPLE_REPORT)
                .helpSetName("ZalveVioHelp")
                .helpId("SampleReport")
        ;

        // Status messages for ignored reports go to the output handler. A duplicate report type
        // throws here and stops the run before any report is built.
        List<Pair<CombinableReportType, SampleIdentifier>> reportsForQcWithoutSample = getValidReportsForQc(reports, msg -> handler.postStatus(msg, this));

        // Each identifier is rebuilt with the formatted sample name, so the QC summary refers to
        // the chosen name and not the one stored in the input report.
        List<Pair<CombinableReportType, SampleIdentifier>> reportsForQc = new ArrayList<>(reportsForQcWithoutSample.size());
        for (Pair<CombinableReportType, SampleIdentifier> pair : reportsForQcWithoutSample) {
            SampleIdentifier sampleIdentifier = pair.right();
            SampleIdentifier newSampleIdentifier = sampleIdentifier.withSampleName(sampleName);
            reportsForQc.add(Pair.of(pair.left(), newSampleIdentifier));
        }

        // =================
        // Prepare for QC.
        // =================

        // The algo directly adds this builder, which means that it is included in the report even though it may
        // subsequently be discarded. If so, then the composite element (its child) is discarded as well.

        ReportCompositeElementBuilder summarySectionBuilder = builder.beginComposite().reservePosition()
            .caption("Summary");
        // The caption text is the first child of the reserved composite; it is dropped together
        // with the composite if the summary is later discarded.
        summarySectionBuilder
            .beginText().content("Summary for " + sampleName).finishText();

        MessageHandler messageHandler = NullMessageHandler.NULL_INSTANCE; // TODO: Use message handler.

        // Progress is used for contributors factory. The leftover is used when adding sections.
        Activity mainActivity = getActivity();

        // Five percent of the progress goes to finding contributors; the rest, 1.0 - 0.05 = 0.95,
        // is given to adding sections below.
        double contributorsRelativeProgress = 0.05;
        Activity getContributorsActivity = mainActivity.getChildActivity(contributorsRelativeProgress);

        List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> perReportSampleIdentifiersWithoutUpdatedSample =
                CombinedReportContributorsFactory.getPerReportSampleIdentifiersSingleSample(reports, getContributorsActivity, messageHandler);

        // Same relabelling as above, applied to each report's list of sample identifiers, so
        // section builders see only the formatted sample name.
        List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> perReportSampleIdentifiersWithUpdatedSample = new ArrayList<>(perReportSampleIdentifiersWithoutUpdatedSample.size());
        for (Pair<CombinableReportType, List<? extends SampleIdentifier>> pair : perReportSampleIdentifiersWithoutUpdatedSample) {
            List<? extends SampleIdentifier> sampleIdentifiers = pair.right();
            List<SampleIdentifier> newSampleIdentifiers = SampleIdentifier.withSampleName(sampleIdentifiers, sampleName);
            perReportSampleIdentifiersWithUpdatedSample.add(Pair.of(pair.left(), newSampleIdentifiers));
        }

        CombinedReportContributorInput contributorInput = new CombinedReportContributorInputImpl(
                reports,
                false,
                false,
                true
        );

        // Contributors come from two sources: the registry, and section builders wrapped as
        // contributors.
        List<CombinedReportContributor> contributors = new ArrayList<>();

        Collection<? extends CombinedReportContributor> byRegistry = CombinedReportContributorsFactory.instantiateByRegistry(contributorInput);
        contributors.addAll(byRegistry);

        Collection<? extends CombinedSectionExcludeUnit> excludeUnits = params.exclude.getExcludeUnits();
        // The exclude settings become a predicate used both to choose section builders and,
        // further down, to decide which summary parts are written.
        SectionBuilderPredicate sectionBuilderPredicate = ExcludeSectionBuilderPredicate.fromExcludeUnits(excludeUnits);
        SectionBuilderFactoryInput sectionBuilderFactoryInput = CombinedReportContributorsFactory.createSectionBuilderFactoryInput(contributorInput, sectionBuilderPredicate);
        Collection<? extends SectionBuildersFactory.InstantiatedSectionBuilder> sectionBuilders = SectionBuildersFactory.instantiateSectionBuilders(sectionBuilderFactoryInput, perReportSampleIdentifiersWithUpdatedSample);
        for (SectionBuildersFactory.InstantiatedSectionBuilder instantiated : sectionBuilders) {
            contributors.add(new SectionBuilderAsCombinedReportContributor(instantiated));
        }

        // Sorting gives a fixed section order no matter which source a contributor came from or
        // how the reports were ordered.
        Collections.sort(contributors, CombinedReportContributorComparator.INSTANCE);

        PrepareReportContextImpl prepareReportContext = new PrepareReportContextImpl();
        // Every contributor is prepared before any of them adds a section; addSections below
        // relies on this step having run.
        CombineReportsAlgo.prepareSections(contributors, prepareReportContext);

        // ===========
        // Calculate.
        // ===========

        // Create a context that combines the builder and the caption provider.
        AddToReportContextImpl addToReportContext = new AddToReportContextImpl(builder);
        // Stays empty unless QC summary elements are written, so addUsedSamplesAnnotation then
        // receives an empty collection.
        Collection<Pair<String, Set<SampleIdentifier>>> forSummary = Collections.emptySet(); // NOSONAR

        // With no contributors at all, no report is built and the run ends with a warning listing
        // the unsupported inputs.
        if (contributors.size() > 0) {

            // =========================
            // Add sections to builder.
            // =========================

            Activity addToReportActivity = mainActivity.getChildActivity(1.0 - contributorsRelativeProgress);
            CombineReportsAlgo.addSections(contributors, addToReportContext, addToReportActivity);

            // Read after addSections, so it reflects the elements present in the builder once the
            // contributors have run.
            boolean anySections = builder.getCurrentElementCount() > 0;
            SampleReportSummarySectionBuilder sampleReportSummarySectionBuilder = new SampleReportSummarySectionBuilder(params.metrics.getSummaryElements());

            // QC summary elements are computed only when both "combined.summary" and
            // "sample.report.qc.summary.section" pass the predicate; otherwise the list is empty.
            boolean includeSummarySection = sectionBuilderPredicate.testSection("combined.summary");
            final List<? extends SampleReportSummarySectionBuilder.QcSummaryElement> qcSummaryElements;
            if (!includeSummarySection || !sectionBuilderPredicate.testSection("sample.report.qc.summary.section")) {
                qcSummaryElements = Collections.emptyList();
            } else {
                qcSummaryElements = sampleReportSummarySectionBuilder.determineSummaryElements(reportsForQc);
            }
            boolean anySummaryElements = !qcSummaryElements.isEmpty();

            // With neither sections nor QC elements, a "No data available" text is added and the
            // reserved summary is dropped together with its caption text.
            if (!anySections && !anySummaryElements) {
                builder.textElement("No data available");
                summarySectionBuilder.discardComposite();
            } else {

                // If the summary passes the predicate, it is finished with whatever problems
                // section and QC elements apply; otherwise it is discarded even though sections
                // exist.
                if (includeSummarySection) {
                    // The problems summary needs at least one section and its own section key
                    // allowed by the predicate.
                    if (anySections && sectionBuilderPredicate.testSection("combined.summary.problems.section")) {
                        CombineReportsAlgo.addSummaryProblemsSectionSingleSample(summarySectionBuilder, addToReportContext, sectionBuilderPredicate);
                    }

                    if (anySummaryElements) {
                        // The returned pairs record the samples used by the summary and are later
                        // written as the used-samples annotation.
                        forSummary = SampleReportSummarySectionBuilder.addToReport(qcSummaryElements, summarySectionBuilder, sectionBuilderPredicate);
                    }

                    summarySectionBuilder.finishComposite();
                } else {

                    summarySectionBuilder.discardComposite();

                }
            }

            // ===================================
            // Add metadata, history and return it.
            // ===================================

            SimpleReport qcReport = builder.finish();

            // All metadata changes up to endNoUndoBlock, including history, name, annotations,
            // sub-type and description, are made inside this block.
            qcReport.startNoUndoBlock();

            // Add creation of algo as history.
            HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(qcReport, this);
            qcReport.addHistory(historyEntry);

            // The output name is the formatted sample name retagged with "Sample report".
            qcReport.setName(AlgoOutputNamingTools.createRetaggedName(sampleName, "Sample report"));

            SectionBuilderUtils.addSingleSampleAnnotation(qcReport);
            SectionBuilderUtils.addUsedSamplesAnnotation(qcReport, forSummary);
            addToReportContext.addAnnotations(qcReport);

            // Evaluation runs on the finished report after its annotations are added. A null
            // result (a failed check) gives sub-type "sample_report" and the plain description
            // "Sample report".
            SampleReportStatusChecker.CheckResult checkResult = evaluate(qcReport);

            String subType = determineSubType(checkResult);
            qcReport.getObjectHolder().setSubType(subType);

            String description = determineDescription(checkResult);
            qcReport.setDescription(description);
            qcReport.endNoUndoBlock();


            // The report is posted only on this path; an empty contributor list never reaches it.
            post(OUTPUT_REPORT, handler, qcReport);

        } else {

            String msg = CombineReportsAlgo.getUnsupportedReportsMessage(inputReports);
            throw new AlgoWarningException(msg);

        }
    }

    /**
     * Turns a checker failure into a logged warning and a null result, so a report whose status
     * cannot be worked out is still produced instead of failing the run.
     */
    private static SampleReportStatusChecker.CheckResult evaluate(Report qcReport)
    {
        try {
            return SampleReportStatusChecker.evaluate(qcReport, NullMessageHandler.NULL_INSTANCE);
        } catch (SampleReportStatusCheckerException e) {

            LOGGER.warn("Failed determine sub-type for report: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Maps a check result to the stored sub-type. For example YELLOW gives "sample_report_yellow",
     * while null, NONE and UNRECOGNIZED_REPORT all give "sample_report". Any other value throws
     * IllegalArgumentException.
     */
    private static String determineSubType(SampleReportStatusChecker.CheckResult overallCheck)
    {
        if (overallCheck == null) {
            return "sample_report";
        }
        switch (overallCheck) {
            case GREEN:
                return "sample_report_green";
            case YELLOW:
                return "sample_report_yellow";
            case RED:
                return "sample_report_red";
            case UNRECOGNIZED_REPORT: // NOSONAR Will never happen (UNRECOGNIZED_REPORT), but we still want this in.
            case NONE:
                return "sample_report";
            default:
                throw new IllegalArgumentException("Unexpected check " + overallCheck);
        }
    }

    /**
     * Builds the description from "Sample report" plus a colour suffix, for example RED gives
     * "Sample report (red)". Null and all non-colour results leave the base text alone.
     */
    private static String determineDescription(SampleReportStatusChecker.CheckResult overallCheck)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Sample report");

        if (overallCheck != null) {
            switch (overallCheck) {
                case GREEN:
                    sb.append(" (green)");
                    break;
                case YELLOW:
                    sb.append(" (yellow)");
                    break;
                case RED:
                    sb.append(" (red)");
                    break;
                default:
                    // Do nothing
            }
        }
        return sb.toString();
    }

    /**
     * Keeps only reports whose identifier is in the registry's set of valid identifiers and pairs
     * each report type with a SampleIdentifier built from that report. Other reports are skipped
     * with a status message. For example, three inputs with one unsupported give "Ignored <name>"
     * and then "1 of the input reports were of the wrong type. These inputs were ignored."
     */
    private List<Pair<CombinableReportType, SampleIdentifier>> getValidReportsForQc(List<? extends Report> reports, Consumer<String> messages) throws AlgoException
    {
        // The order should be the same as the input reports.
        Map<CombinableReportType, SampleIdentifier> reportToSampleIdentifier = new LinkedHashMap<>();

        int ignoredReportCount = 0;
        for (Report report : reports) {
            ReportIdentifier identifier = report.getIdentifier();
            if (hasCorrectType(identifier)) {

                CombinableReportType reportType = CombinableReportType.forReport(report);

                // Disallow two input reports of the same type. There is no way to choose between them.
                if (reportToSampleIdentifier.containsKey(reportType)) {
                    // Throwing ends calculate, so no report is posted when two accepted inputs
                    // share a type.
                    throw new AlgoWarningException("Received multiple reports with the same identifier for report type " + reportType);
                } else {
                    reportToSampleIdentifier.put(reportType, new SampleIdentifier(report));
                }
            } else {
                messages.accept("Ignored " + report.getName());
                ignoredReportCount++;
            }
        }

        if (ignoredReportCount > 0) {
            messages.accept(ignoredReportCount + " of the input reports were of the wrong type. These inputs were ignored.");
        }

        // The LinkedHashMap keeps insertion order, so the returned pairs follow the order of the
        // reports passed in.
        List<Pair<CombinableReportType, SampleIdentifier>> result = new ArrayList<>(reportToSampleIdentifier.size());
        for (Map.Entry<CombinableReportType, SampleIdentifier> entry : reportToSampleIdentifier.entrySet()) {
            result.add(Pair.of(entry.getKey(), entry.getValue()));
        }

        return result;
    }

    @Override
    public void setOutputNameFormatContributors(Collection<? extends OutputNameFormatContributor> contributors)
    {
        // Must be called before calculate to have any effect, since getSampleName reads the holder
        // during calculate.
        outputNameFormatContributorsHolder.setContributors(contributors);
    }

    private String getSampleName()
    {
        // Reads the sample name pattern from freshly interpreted parameters and formats it with
        // the held contributors, the input objects and the application context.
        SampleReportParameters p = getInterpreter(getParameters());
        String sampleNamePattern = p.sampleName.get();
        return SampleReportSampleNameFormatter.formatSampleName(sampleNamePattern, outputNameFormatContributorsHolder, getInputObjectsIteratorProvider(), getApplicationContext());
    }

    private static boolean hasCorrectType(ReportIdentifier identifier)
    {
        // A null identifier counts as unsupported instead of being looked up.
        return identifier != null && SectionBuilderRegistry.getValidReportsIdentifiers().contains(identifier);
    }

}
