/*
 * Runs a quality-control analysis over the input read mappings and produces a sample report and,
 * when requested, a per-reference statistics table. calculate merges the inputs into one
 * ReadMapping. It feeds a SummaryReportCalculator, and optionally a MappingSummaryTabularWriter
 * beside it, through MultiReferenceMappingSummary. It then builds the report layout and has the
 * calculator fill it in. The createPerReferenceTable flag is set from whether the statistics
 * channel is in use, and calculate reads it twice, so tabularWriter exists exactly when the table
 * branch runs. Progress is split into child activities weighted 0.9 for the mapping analysis and
 * 0.05 for report generation.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.MappingReportParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.math.misc.Targets;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.PresenterParametersImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.MultiReadMappingSummaryDataItemImpl;
import com.zalvevio.genomics.base.algo.mappingreport.SummaryReportCalculator;

import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = -1)
public class MappingReportAlgo extends Algo implements PermissionController {

    public static long SERIAL_VERSION_UID = 8681306327103909053L;
    public static final String NAME = "QC for Read Mapping";
    public static final String NAME_KEY = "mappingreport_name";
    /**
     * Returned by getClassKey, so the algorithm is identified by the public mapping-report command
     * key.
     */
    private static final String CLASS_KEY = PublicCommandKeys.MAPPING_REPORT_COMMAND_KEY;

    public static final ChannelDescription<ReadMappingObject> READ_MAPPING_CHANNEL = ChannelDescription.<ReadMappingObject>create("Read Mapping or Reads Track", ReadMappingObject.class, "read-mapping-or-reads-track");
    public static final ChannelDescription<GeneralClcTabular> REFERENCE_STATISTICS_CHANNEL = ChannelDescription.<GeneralClcTabular>create("Reference Statistics Table", GeneralClcTabular.class, "reference-statistics-table");
    public static final ChannelDescription<Report> REPORT_CHANNEL = ChannelDescription.<Report>create("Report", Report.class, "report");

    /**
     * Delegates with null resources, leaving localization to the base class defaults.
     */
    public MappingReportAlgo(ApplicationContext ctx) {
        this(ctx, null);
    }

    /**
     * Registers one read-mapping input and two outputs, the statistics table and the report, which
     * calculate posts to separately.
     */
    public MappingReportAlgo(ApplicationContext ctx, ClcLocalizable resources) {
        super(ctx, resources);
        addInputChannel(READ_MAPPING_CHANNEL.createDefaultInputChannel());
        addOutputChannel(REFERENCE_STATISTICS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
        return new MappingReportParameters(p);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> messages) {
        // Ties the table parameter to the wiring: if nothing consumes
        // REFERENCE_STATISTICS_CHANNEL, calculate skips building the per-reference table.
        new MappingReportParameters(getParameters()).createPerReferenceTable.put(channels.contains(REFERENCE_STATISTICS_CHANNEL));
    }

    @Override
    public String getName() {
        // Looks up a localized name under NAME_KEY and falls back to NAME when no translation
        // exists.
        return getString(NAME_KEY, NAME);
    }

    @Override
    public void calculate(OutputHandler out, CallableExecutor exec) throws AlgoException, InterruptedException {
        // Obtain selection
        ReadMapping mapping = ReadMappingTools.asReadMapping(getInputObjectsIteratorProvider());
        // An empty mapping only posts a message and returns, so neither the report nor the table
        // is produced.
        if (mapping.size() == 0) {
            out.postMessage("No mappings to analyze", this);
            return;
        }
        // Output names come from the single input's name; with two or more inputs the report is
        // named "Mapping report".
        String perContigName = getInputObjectsCount() == 1 ? getInputObjectsIterator().next().getName() : "Mapping";

        // Read parameters
        MappingReportParameters p = new MappingReportParameters(getParameters());

        // Set up the calculation steps
        SummaryReportCalculator reportGenerator = new SummaryReportCalculator(getApplicationContext(), mapping, p.shortContigsThreshold.get(), p.longContigsThreshold.get());
        // Stays null when the table is disabled; the second check of createPerReferenceTable
        // guards its later use.
        MappingSummaryTabularWriter tabularWriter;
        Target top;
        // With the table enabled, distributeTo fans every item sent to top out to both the tabular
        // writer and the report calculator.
        if (p.createPerReferenceTable.get()) {
            tabularWriter = new MappingSummaryTabularWriter(mapping);
            top = Targets.distributeTo(tabularWriter, reportGenerator);
        } else {
            top = reportGenerator;
            tabularWriter = null;
        }

        String activity = "Analyzing " + StringTools.getCountString(mapping.size(), "read mapping") + " with " + StringTools.getCountString(mapping.getReadCount(), "read");
        // The analysis phase takes 0.9 of the overall progress, report generation 0.05, leaving
        // the rest unassigned.
        Activity dominatingActivity = startActivity(out, activity, 0.9);
        // The mapping is processed into refStats, pushing data into top and reporting progress on
        // the dominating activity, using the configured thread count.
        MultiReferenceMappingSummary refStats = new MultiReferenceMappingSummary(mapping, top, dominatingActivity, p.keyThreads.get());
        // One history entry records this run, and each output gets its own clone of it.
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
        p.enrichHistoryEntry(entry, mapping.isDeNovo());

        activity = "Generating report";
        Activity reportActivity = startActivity(out, activity, 0.05);
        // Must happen before createReport, since the calculator builds the report from this
        // multi-reference summary.
        reportGenerator.setMultiSummary(refStats);

        SampleReportFactory factory = FactoryManager.getInstance().getSampleReportFactory();
        SampleReportBuilder builder = factory.createReportBuilder();
        DataItemsBuilder dataItemsBuilder = builder.createDataItemsBuilder();
        SampleReportItemType summaryType = ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY;
        // The summary data item wraps refStats with an empty identifier, and the paragraphs below
        // select it through its item type.
        dataItemsBuilder.add(factory.createDataItemFromData("", summaryType, new MultiReadMappingSummaryDataItemImpl(refStats, factory, FactoryManager.getInstance().getStatisticsFactory())));
        SectionBuilder sectionBuilder = builder.createSectionBuilder("Top section", "").addSection("Detailed mapping report", "");

        // The first two paragraphs share this list, which combines the summary and read-length
        // groups; later paragraphs get fresh lists holding only the summary group.
        List groups = CreateList.of(factory.createGroupDefinition(summaryType));
        groups.add(factory.createGroupDefinition(ReportItemTypeRegistry.READ_LENGTHS));
        sectionBuilder.addParagraph(new ParagraphImpl(groups, "MultiReadMappingOverallCoverageStatistics", new PresenterParametersImpl()));
        sectionBuilder.addParagraph(new ParagraphImpl(groups, "MultiReadMappingSummaryPresenter", new PresenterParametersImpl()));
        groups = CreateList.of(factory.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
        sectionBuilder.addParagraph(new ParagraphImpl(groups, "MultiReadMappingCoverageStatistics", new PresenterParametersImpl()));
        groups = CreateList.of(factory.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
        sectionBuilder.addParagraph(new ParagraphImpl(groups, "MultiReadMappingAllAssembledMatches", new PresenterParametersImpl()));

        // The finished layout from builder.done() is combined with the calculator's data to
        // produce the actual report.
        Report report = reportGenerator.createReport(reportActivity, builder.done());
        // Marks report generation as fully done, since createReport is not assumed to finish the
        // activity itself.
        completeActivity(reportActivity);

        // History and name are set inside a no-undo block, so these bookkeeping edits are not
        // recorded as undoable changes.
        report.startNoUndoBlock();
        report.addHistory(entry.clone());
        report.setName(perContigName + " report");
        report.endNoUndoBlock();
        out.postOutputObjects(CreateList.of(report), this);
        // The report goes both to the general output handler and to REPORT_CHANNEL for downstream
        // consumers.
        postToChannel(REPORT_CHANNEL, report);
        // Write statistics
        if (p.createPerReferenceTable.get()) {
            GeneralClcTabular table = tabularWriter.finish();
            table.startNoUndoBlock();
            // The suffix reflects the mapping kind, for example "sample per contig statistics" for
            // de novo mappings and "sample per reference statistics" otherwise.
            table.setName(perContigName + (mapping.isDeNovo() ? " per contig statistics" : " per reference statistics"));
            table.addHistory(entry.clone());
            table.endNoUndoBlock();
            out.postOutputObjects(CreateList.of(table), this);
            postToChannel(REFERENCE_STATISTICS_CHANNEL, table);
        }
    }

    /**
     * Checks for cancellation, announces the phase, and returns a child activity whose share of
     * overall progress is weight.
     */
    private Activity startActivity(OutputHandler out, String activity, double weight) throws InterruptedException {
        checkStop();
        out.postStatus(activity, this);
        Activity dominatingActivity = getActivity().getChildActivity(weight);
        dominatingActivity.setCurrentActivity(activity);
        return dominatingActivity;
    }

    /**
     * Completes a phase by forcing its progress to 1.
     */
    private void completeActivity(Activity activity) {
        activity.setProgress(1);
    }

    @Override
    public final boolean isSuspendable() {
        return true;
    }

    /**
     * Reports ALIGNMENT_ANY_CHANGE as the denied permissions on the input, and NO_PERMISSIONS for
     * reserved, warn and notify.
     */
    public final Permissions getDeniedPermissions(ClcObject input, Object param) {
        return Permissions.ALIGNMENT_ANY_CHANGE;
    }

    @Override
    public final Permissions getReservedPermissions(ClcObject input, Object param) {
        return Permissions.NO_PERMISSIONS;
    }

    public final Permissions getWarnPermissions(ClcObject input, Object param) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public final Permissions getNotifyPermissions(ClcObject input, Object param) {
        return Permissions.NO_PERMISSIONS;
    }

    public final String getReason() {
        return "Creating mapping report";
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        // Version number of this algorithm, reported alongside its class key.
        return 1.5;
    }
}
