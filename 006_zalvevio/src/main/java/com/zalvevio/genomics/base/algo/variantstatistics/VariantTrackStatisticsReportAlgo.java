/*
 * Builds a report of variant counts per category for one variant track, and optionally for a
 * second track taken from the parameters. calculate strips reference variants from both tracks and
 * checks whether the second track can be used. It then counts variants per category in each track
 * and turns the counts into one captioned section per categorizer, each holding a table with a row
 * per category and a total row. Progress is split among these stages by fixed fractions and by
 * variant counts. Tracks created along the way are registered with a TemporaryObjectManager and
 * disposed in a finally block.
 */
package com.zalvevio.genomics.base.algo.variantstatistics;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportCompositeElementBuilder;
import com.zalvevio.api.clc.report.builder.ReportTableElementBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.variantstatistics.VariantTrackStatisticsReportParameters;

import java.util.List;
import java.util.Map;

public class VariantTrackStatisticsReportAlgo extends Algo implements PermissionController {

    public static final String NAME = "Create Variant Track Statistics Report";
    public static final String HELP_ID = "VariantStatisticsReport";
    public static final ChannelDescription<VariantTrack> INPUT = ChannelDescription.create("Variant Track", VariantTrack.class, "input_variant_track", Multiplicity.ONE);
    public static final ChannelDescription<Report> OUTPUT = ChannelDescription.create("Statistics Report", Report.class, "statistics_report", Multiplicity.ONE);
    public static final String ID = "variant_statistics_report";

    private static final double VERSION = 1.0;
    public static long algoVersionUID = 515989553018L;

    static {
        // Runs once when the class is loaded, so the registration is done before any instance of
        // the algorithm exists.
        VariantStatisticsSectionBuilder.registerVariantStatisticsSectionBuilder();
    }

    public VariantTrackStatisticsReportAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        // Exactly one variant track comes in and exactly one report goes out, as both channels use
        // Multiplicity.ONE.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    protected AlgoParametersInterpreter getInterpreter(AlgoParameters algoParameters) {
        return new VariantTrackStatisticsReportParameters(algoParameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> noGenericMessage) {
        // All inputs are collected so that both zero inputs and more than one input are rejected,
        // not just a wrong type.
        List<? extends ClcObject> inputObjects = IteratorTools.getList(getInputObjectsIterator());
        if (inputObjects.size() != 1 || !(inputObjects.get(0) instanceof VariantTrack)) {
            noGenericMessage.put("Input is not a single variant track");
            // Returning here skips the genome check, which needs a valid input track.
            return;
        }
        VariantTrack track = (VariantTrack) inputObjects.get(0);
        VariantTrackStatisticsReportParameters variantTrackStatisticsReportParameters = new VariantTrackStatisticsReportParameters(getParameters());
        // The filtered-track parameter may resolve to null when none is selected, and then no
        // compatibility check is made.
        VariantTrack filteredVariantTrack = (VariantTrack) variantTrackStatisticsReportParameters.filteredTrack.getClcObject(getApplicationContext());
        if (filteredVariantTrack != null && !filteredVariantTrack.getGenome().isCompatible(track.getGenome()))
            noGenericMessage.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {

        final ApplicationContext applicationContext = getApplicationContext();
        final Activity mainActivity = getActivity();
        // Relies on checkParametersAndInput having confirmed a single variant track input.
        VariantTrack track = (VariantTrack) getInputObjectsIterator().next();
        VariantTrackStatisticsReportParameters params = new VariantTrackStatisticsReportParameters(getParameters());
        final ClcObjectKey parameterFilteredTrack = params.filteredTrack;
        VariantTrack filteredTrack = (VariantTrack) parameterFilteredTrack.getClcObject(applicationContext);

        // Keeps track of the temporary objects created during the computation so
        // that they are disposed when the algorithm has finished.
        TemporaryObjectManager temporaryObjectManager = new TemporaryObjectManager();
        try {
            ActivityByVariants mainActivityByVariants = new ActivityByVariants(mainActivity, track);

            // The thread count is capped by the genome size, for example 8 requested threads on a
            // genome of size 3 gives 3.
            int nComputationThreads = Math.min(params.threadCount.get(), track.getGenome().size());

            // Reference removal gets 20% of the progress, shared between the two tracks by their
            // variant counts, for example 900 and 100 variants give the main track 900/1000 of
            // that share.
            final double progressRemoveReference = 0.2;
            ActivityByVariants progressActivityRemoveReference = mainActivityByVariants.getChildActivity(progressRemoveReference);
            int numberVariants = VariantTrackStatistics.getNumberVariants(track);
            int numberVariantsFiltered = VariantTrackStatistics.getNumberVariants(filteredTrack);
            int numberVariantsTotal = numberVariants + numberVariantsFiltered;
            // The track variable is replaced by the result, and any new track is registered with
            // the manager so it is disposed at the end.
            track = VariantTrackStatistics.removeReferenceVariants(track, temporaryObjectManager, progressActivityRemoveReference.getChildActivity(numberVariants, numberVariantsTotal), getName(), nComputationThreads);
            mainActivity.checkStop();
            filteredTrack = VariantTrackStatistics.removeReferenceVariants(filteredTrack, temporaryObjectManager, progressActivityRemoveReference.getChildActivity(numberVariantsFiltered, numberVariantsTotal), getName(), nComputationThreads);
            mainActivity.checkStop();

            // The counts are taken again after reference removal so that the counting progress is
            // weighted by the variants that will actually be counted.
            numberVariants = VariantTrackStatistics.getNumberVariants(track);
            numberVariantsFiltered = VariantTrackStatistics.getNumberVariants(filteredTrack);
            // The validity check uses 20% of the progress only when a filtered track exists, and
            // otherwise none.
            final double progressFilteredTrackValidty = filteredTrack == null ? 0.0 : 0.2;
            FilteredTrackValidity filteredTrackValidity = VariantTrackStatistics.getFilteredTrackValidity(track, filteredTrack, mainActivityByVariants.getChildActivity(progressFilteredTrackValidty), getName(), nComputationThreads);
            // Only NO makes the filtered track unused and posts a warning; any other value leaves
            // it in place.
            switch (filteredTrackValidity) {
                case NO:
                    outputHandler.postMessage(filteredTrackValidity.getMessage() + " The filtered track will not be used.", this);
                    filteredTrack = null;
                    break;
            }

            List<VariantCategorizer> categorizers = VariantCategorizer.getCategorizers(track);
            // When validity is EMPTY the main track's categorizers are reused, so both tracks are
            // counted over the same categories.
            List<VariantCategorizer> filteredCategorizers = filteredTrackValidity.equals(FilteredTrackValidity.EMPTY) ? categorizers : VariantCategorizer.getCategorizers(filteredTrack);
            // Counting progress is weighted by variants times categorizers, for example 1000 × 3 =
            // 3000 and 200 × 3 = 600 give the main track 3000/3600 of the counting share.
            // categorizationsTotal is a double, so these ratios use floating-point division.
            final int categorizations = numberVariants * categorizers.size();
            final int categorizationsFiltered = numberVariantsFiltered * filteredCategorizers.size();
            final double categorizationsTotal = categorizations + categorizationsFiltered;
            // Whatever the earlier stages did not use goes to counting: 0.6 with a filtered track
            // and 0.8 without one.
            final double progressCountVariants = 1.0 - progressRemoveReference - progressFilteredTrackValidty;
            ActivityByVariants countActivity = mainActivityByVariants.getChildActivity(progressCountVariants);
            Map<String, Long> countsUnfiltered =
                    VariantTrackStatistics.countVariants(track, categorizers, countActivity.getChildActivity(categorizations / categorizationsTotal), getName(), nComputationThreads);
            Map<String, Long> countsFiltered =
                    VariantTrackStatistics.countVariants(filteredTrack, filteredCategorizers, countActivity.getChildActivity(categorizationsFiltered / categorizationsTotal), getName(), nComputationThreads);

            Report report = createReport(countsUnfiltered, countsFiltered);

            report.startNoUndoBlock();
            HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(report, this);
            // The history entry gets a comment only when the filtered track was dropped, which
            // repeats the warning posted to the output handler.
            if (filteredTrackValidity.equals(FilteredTrackValidity.NO))
                historyEntry.setComment(filteredTrackValidity.getMessage() + "\nThe filtered track was not used.");
            report.addHistory(historyEntry);
            report.setName(AlgoOutputNamingTools.createRetaggedName(track.getName(), "Variant track statistics report"));
            report.endNoUndoBlock();
            report.setDirty(true);
            // The report is handed both to the output handler and to the OUTPUT channel.
            outputHandler.postOutputObjects(report, this);
            postToChannel(OUTPUT, report);

            mainActivity.setProgress(1.0);
            // Temporary variant tracks are disposed after success, and the finally block then
            // disposes whatever remains, also when checkStop or a failure ends the run early.
            temporaryObjectManager.disposeAll(VariantTrack.class);
        } finally {
            temporaryObjectManager.disposeAll();
        }
    }

    /**
     * Every object is reported with all permissions denied and none marked for notify, reserve or
     * warn, and getReason gives text such as "Create Variant Track Statistics Report in progress".
     */
    public Permissions getDeniedPermissions(ClcObject clcObject, Object usageDomain) {
        return Permissions.ALL_PERMISSIONS;
    }

    public Permissions getNotifyPermissions(ClcObject clcObject, Object usageDomain) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getReservedPermissions(ClcObject clcObject, Object usageDomain) {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject clcObject, Object usageDomain) {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason() {
        return getName() + " in progress";
    }

    private static Report createReport(Map<String, Long> countsBeforeFiltering, Map<String, Long> countsAfterFiltering) {
        final ReportBuilder reportBuilder = new ReportBuilder()
                .identifier(VariantTrackStatisticsReportIdentifiers.REPORT)
                .helpSetName("ZalveVioHelp")
                .helpId("VariantStatisticsReport")
                ;
        // The sections are added to the builder before finish turns it into the Report.
        addSections(reportBuilder, countsBeforeFiltering, countsAfterFiltering);
        return reportBuilder.finish();
    }

    private static void addSections(ReportBuilder reportBuilder, Map<String, Long> countsBeforFiltering, Map<String, Long> countsAfterFiltering) {
        // Each VariantCategorizer value gets a section in values() order, including categorizers
        // that were not used for this track.
        for (final VariantCategorizer variantCategorizer : VariantCategorizer.values()) {
            final ReportCompositeElementBuilder compositeElementBuilder = reportBuilder
                    .beginComposite()
                    .caption(variantCategorizer.getCaption());
            // A section whose categories appear in neither count map gets the text "No data
            // available" instead of a table.
            if (!variantCategorizer.isInCounts(countsBeforFiltering) && !variantCategorizer.isInCounts(countsAfterFiltering)) {
                compositeElementBuilder.textElement("No data available");
                compositeElementBuilder.finishComposite();
                continue;
            }
            addTable(compositeElementBuilder, variantCategorizer, countsBeforFiltering, countsAfterFiltering);
            compositeElementBuilder.finishComposite();
        }
    }

    private static void addTable(final ReportCompositeElementBuilder compositeElementBuilder, final VariantCategorizer variantCategorizer, final Map<String, Long> countsBeforeFiltering, final Map<String, Long> countsAfterFiltering) {
        // An empty map of filtered counts is treated as having no filtered track. The table then
        // has only the type column and one count column with a blank caption.
        final boolean filteredTrackExists = !countsAfterFiltering.isEmpty();
        final ReportTableElementBuilder tableElementBuilder = (ReportTableElementBuilder) compositeElementBuilder
                .beginTable()
                .identifier(variantCategorizer.getIdentifier());

        tableElementBuilder
                .beginColumn()
                .identifier(VariantTrackStatisticsReportIdentifiers.TYPE)
                .caption("")
                .finishColumn();
        tableElementBuilder
                .beginColumn()
                .identifier(VariantTrackStatisticsReportIdentifiers.BEFORE_COUNT)
                .caption(filteredTrackExists ? "Before filtering" : "")
                .finishColumn();

        if (filteredTrackExists) {
            tableElementBuilder
                    .beginColumn()
                    .identifier(VariantTrackStatisticsReportIdentifiers.AFTER_COUNT)
                    .caption("After filtering")
                    .finishColumn();
        }

        final List<String> categories = variantCategorizer.getCategories();
        Long unfilteredTotal = null;
        Long filteredTotal = null;
        for (final String category : categories) {
            final ReportTableElementBuilder.RowBuilder rowBuilder = tableElementBuilder
                    .beginRow()
                    .identifier(VariantCategorizer.Constants.KEY_TO_ID.get(category))
                    .stringCell(category);
            // A category missing from a map gives a null cell and is left out of the total.
            final Long unfilteredValue = countsBeforeFiltering.get(category);
            rowBuilder
                    .integerCell(unfilteredValue);
            if (unfilteredValue != null)
                unfilteredTotal = (unfilteredTotal == null ? unfilteredValue : unfilteredTotal + unfilteredValue);

            if (filteredTrackExists) {
                final Long filteredValue = countsAfterFiltering.get(category);
                rowBuilder.integerCell(filteredValue);
                if (filteredValue != null)
                    filteredTotal = (filteredTotal == null ? filteredValue : filteredTotal + filteredValue);
            }
            rowBuilder.finishRow();
        }

        // The total row uses the summary colour and has one cell per count column, matching the
        // header layout chosen above.
        final ReportTableElementBuilder.RowBuilder totalRowBuilder = tableElementBuilder
                .beginRow()
                .identifier(VariantTrackStatisticsReportIdentifiers.TOTAL)
                .beginCell()
                .string("Total (non-reference)")
                .color(SectionBuilderUtils.SUMMARY_COLOR)
                .finishCell();
        totalRowBuilder
                .beginCell()
                .integer(unfilteredTotal)
                .color((SectionBuilderUtils.SUMMARY_COLOR))
                .finishCell();
        if (filteredTrackExists) {
            totalRowBuilder
                    .beginCell()
                    .integer(filteredTotal)
                    .color((SectionBuilderUtils.SUMMARY_COLOR))
                    .finishCell();
        }
        totalRowBuilder.finishRow();


        tableElementBuilder
                .finishTable();
    }
}
