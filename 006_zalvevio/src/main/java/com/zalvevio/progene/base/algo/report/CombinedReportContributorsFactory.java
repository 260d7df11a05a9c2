/*
 * Builds the list of contributors that make up a combined report from a set of input reports.
 * Contributors come from two sources: registrants that accept the input directly, and section
 * builders instantiated from the reports once they have been filtered and grouped by combinable
 * type. In single-sample mode the grouping is also checked, and types that the registry declares
 * as duplicates are collapsed. Collapsing renders each duplicated report as a temporary single
 * report and compares the renderings element by element with a visitor, throwing a warning when
 * they differ. Progress and status go to the caller's activity and message handler, and the merged
 * contributor list is sorted before it is returned.
 */
package com.zalvevio.progene.base.algo.report;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.clc.datatypes.report.ReportElementVisitor;
import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportGraphicsElement;
import com.zalvevio.api.clc.datatypes.report.ReportLinkElement;
import com.zalvevio.api.clc.datatypes.report.ReportStringElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTableElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTable;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCell;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableCellValue;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumn;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.builder.ReportElementContainerBuilder;
import com.zalvevio.api.clc.report.combine.CombinedReportContributor;
import com.zalvevio.api.clc.report.combine.CombinedReportContributorInput;
import com.zalvevio.api.clc.report.combine.CombinedReportContributorRegistrant;
import com.zalvevio.api.clc.report.combine.CombinedReportContributorRegistry;
import com.zalvevio.api.clc.report.combine.CombinedReportIdentifiers;
import com.zalvevio.api.clc.report.combine.CombinedReportTools;
import com.zalvevio.api.clc.report.combine.Section;
import com.zalvevio.api.clc.report.combine.SectionBuilder;
import com.zalvevio.api.clc.report.combine.SectionBuilderAsserts;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactory;
import com.zalvevio.api.clc.report.combine.SectionBuilderFactoryInput;
import com.zalvevio.api.clc.report.combine.SectionBuilderPredicate;
import com.zalvevio.api.clc.report.combine.SectionBuilderRegistry;
import com.zalvevio.api.clc.report.combine.SectionBuilderUtils;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportTableCellQuerying;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public class CombinedReportContributorsFactory {

    /**
     * Prefix joined to one of the reason strings below to form the status posted when a
     * single-sample check fails, e.g. this prefix followed by MORE_THAN_ONE_TYPE.
     */
    private static final String SINGLE_SAMPLE_WAS_NO = "The analysis was run with 'Reports originate from a single sample' set to 'No', because ";

    /**
     * Start of the warning message thrown when two duplicated reports render differently; the two
     * report names are appended after it in quotes.
     */
    public static final String DUPLICATE_REPORTS_DIFFERENT_PREFIX = "Duplicated reports are different";


    /**
     * Appended directly to the ignored-report count, so three ignored inputs give "3 of the input
     * reports were of the wrong type..."; the leading space separates the count from the text.
     */
    public static final String NUMBER_INPUTS_WRONG_TYPE = " of the input reports were of the wrong type. These inputs were ignored.";
    private static final String MORE_THAN_ONE_TYPE = "more than one report of a particular type was included.";
    private static final String MORE_THAN_ONE_SAMPLE = "a combined report was found that contained more than one sample.";
    private static final String EMPTY_SUBSTRING = "it was not possible to identify a common substring of length at least 3 in the names of the valid inputs.";



    /**
     * Returns the four reason and suffix fragments as an immutable List.of; the two prefix
     * constants are not among them.
     */
    static Collection<String> getErrorSubstrings() {
        return List.of(NUMBER_INPUTS_WRONG_TYPE, MORE_THAN_ONE_TYPE, MORE_THAN_ONE_SAMPLE, EMPTY_SUBSTRING);
    }

    /**
     * Registry contributors are added first and section-builder contributors second, but the final
     * sort with CombinedReportContributorComparator decides the returned order. An exception from
     * the section-builder path propagates, and then no registry contributors are returned either.
     */
    public static List<? extends CombinedReportContributor> instantiateContributors(CombinedReportContributorInput input, SectionBuilderPredicate sectionBuilderPredicate, Activity activity, MessageHandler messageHandler) throws AlgoWarningException, InterruptedException {
        List<CombinedReportContributor> result = new ArrayList<>();

        Collection<? extends CombinedReportContributor> byRegistry = instantiateByRegistry(input);
        result.addAll(byRegistry);

        Collection<? extends CombinedReportContributor> bySectionBuilders = instantiateBySectionBuilders(input, sectionBuilderPredicate, activity, messageHandler);
        result.addAll(bySectionBuilders);

        Collections.sort(result, CombinedReportContributorComparator.INSTANCE);

        return result;
    }

    /**
     * Asks each registrant from the registry whether it supports the input and creates one
     * contributor for each that does, in the registry's iteration order.
     */
    public static Collection<? extends CombinedReportContributor> instantiateByRegistry(CombinedReportContributorInput input) {
        List<CombinedReportContributor> result = new ArrayList<>();

        Collection<? extends CombinedReportContributorRegistrant> registrants = CombinedReportContributorRegistry.getReportContributorRegistrants();

        for (CombinedReportContributorRegistrant registrant : registrants) {
            if (registrant.isSupported(input)) {
                CombinedReportContributor contributor = registrant.createContributor(input);
                result.add(contributor);
            }
        }

        return result;
    }

    private static Collection<? extends CombinedReportContributor> instantiateBySectionBuilders(CombinedReportContributorInput input, SectionBuilderPredicate sectionBuilderPredicate, Activity activity, MessageHandler messageHandler) throws AlgoWarningException, InterruptedException {
        // Groups and validates the input reports first; this step may post status messages, or
        // throw when duplicated reports render differently.
        List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> perReportSampleIdentifiers = getPerReportSampleIdentifiers(input, activity, messageHandler);

        SectionBuilderFactoryInput sectionBuilderFactoryInput = createSectionBuilderFactoryInput(input, sectionBuilderPredicate);

        // Each instantiated builder is wrapped one-to-one, so the result holds exactly as many
        // contributors as builders were returned.
        List<? extends SectionBuildersFactory.InstantiatedSectionBuilder> sectionBuilders = SectionBuildersFactory.instantiateSectionBuilders(sectionBuilderFactoryInput, perReportSampleIdentifiers);

        List<SectionBuilderAsCombinedReportContributor> reportContributors = new ArrayList<>(sectionBuilders.size());
        for (SectionBuildersFactory.InstantiatedSectionBuilder instantiated : sectionBuilders) {
            reportContributors.add(new SectionBuilderAsCombinedReportContributor(instantiated));
        }

        return reportContributors;
    }

    public static SectionBuilderFactoryInput createSectionBuilderFactoryInput(CombinedReportContributorInput input, SectionBuilderPredicate predicate) {
        // Copies only the outliers-table, plots and single-sample flags plus the predicate; no
        // report element container builder is set here, unlike the inputs built in
        // verifyReportHaveSameValues.
        SectionBuilderFactoryInput sectionBuilderFactoryInput = SectionBuilderFactoryInput.begin()
                .addDetailedOutliersTables(input.isAddDetailedOutliersTables())
                .showPlots(input.isShowPlots())
                .singleSample(input.isSingleSample())
                .predicate(predicate)
                .finish();
        return sectionBuilderFactoryInput;
    }

    private static List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> getPerReportSampleIdentifiers(CombinedReportContributorInput input, Activity activity, MessageHandler messageHandler) throws AlgoWarningException, InterruptedException {
        return getPerReportSampleIdentifiers(input.getReports(), input.isSingleSample(), activity, messageHandler);
    }

    /**
     * Entry point that forces single-sample mode, so the duplicate checks and duplicate collapsing
     * run.
     */
    public static List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> getPerReportSampleIdentifiersSingleSample(Collection<? extends Report> reports, Activity activity, MessageHandler messageHandler) throws InterruptedException, AlgoWarningException {
        return getPerReportSampleIdentifiers(reports, true, activity, messageHandler);
    }

    /**
     * Entry point with single-sample mode off: reports are only grouped by type, without duplicate
     * checks or removal.
     */
    static List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> getPerReportSampleIdentifiersMultipleSamples(Collection<? extends Report> reports, Activity activity, MessageHandler messageHandler) throws AlgoWarningException, InterruptedException {
        return getPerReportSampleIdentifiers(reports, false, activity, messageHandler);
    }

    /**
     * Each report with an accepted identifier becomes a SampleIdentifier filed under its
     * CombinableReportType; the rest are reported and dropped. The returned pairs follow the map's
     * key order, and a type may carry an empty list when it was only seen as an upstream type of a
     * combined report.
     */
    private static List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> getPerReportSampleIdentifiers(Collection<? extends Report> reports, boolean singleSample, Activity activity, MessageHandler messageHandler) throws InterruptedException, AlgoWarningException {
        activity.setCurrentActivity("Selecting valid reports");

        MapOfLists<CombinableReportType, SampleIdentifier> typeToReports = MapOfLists.createEmpty();

        List<Report> ignoredReports = new ArrayList<>();

        for (Report report : reports) {
            // Polled once per report so a stop request can end a long input loop between reports.
            activity.checkStop();

            if (hasCorrectType(report)) {
                SampleIdentifier sampleIdentifier = new SampleIdentifier(report);

                CombinableReportType reportType = CombinableReportType.forReport(report);

                typeToReports.add(reportType, sampleIdentifier);

                // For combined or sample reports, when CombineReportsAlgo's static setting returns
                // true, each section of the report is traced back to the report types that feed
                // it. Any such type not yet in the map gets an empty list, so it appears in the
                // returned pairs with no samples.
                if (CombinedReportTools.isCombinedOrSampleReport(report) && CombineReportsAlgo.isConsiderReportsOfTypesWithNoInputReportForCombinedReport()) {
                    List<? extends CombinableReportType> upstreamReportIdentifiers = getOriginalReportIdentifiersInCombined(report);

                    for (CombinableReportType upstreamReportIdentifier : upstreamReportIdentifiers) {
                        // The containsKey check keeps an existing list, so a type that already
                        // holds reports is not reset to empty; a later report of that type is
                        // appended to the placeholder list by add.
                        if (!typeToReports.asMap().containsKey(upstreamReportIdentifier)) {
                            typeToReports.put(upstreamReportIdentifier, new ArrayList<>());
                        }
                    }
                }

            } else {
                ignoredReports.add(report);
            }
        }

        // Each ignored report is named in its own status line, followed by one summary line with
        // the count.
        if (!ignoredReports.isEmpty()) {
            for (Report ignoredReport : ignoredReports) {
                messageHandler.postStatus("Ignored " + ignoredReport.getName());
            }
            messageHandler.postStatus(ignoredReports.size() + NUMBER_INPUTS_WRONG_TYPE);
        }

        if (singleSample) {
            activity.setProgress(0.5);
            // Any type with two or more reports breaks the single-sample assumption; only a status
            // is posted and processing continues.
            boolean moreThanOneReportPerType = typeToReports.asMap().values().stream().anyMatch(l -> l.size() > 1);
            if (moreThanOneReportPerType) {
                messageHandler.postStatus(SINGLE_SAMPLE_WAS_NO + MORE_THAN_ONE_TYPE);
            } else {
                // Only reached when every type has at most one report. A status is posted for each
                // combined report that SectionBuilderUtils does not consider single-sample, so the
                // same message can appear several times.
                for (CombinableReportType combinedType : CombinableReportType.getAllCombined()) {
                    List<SampleIdentifier> combinedReports = typeToReports.get(combinedType);
                    if (!combinedReports.isEmpty()) {
                        for (int i = 0; i < combinedReports.size(); i++) {
                            if (!SectionBuilderUtils.isSingleSample(combinedReports.get(i))) {
                                messageHandler.postStatus(SINGLE_SAMPLE_WAS_NO + MORE_THAN_ONE_SAMPLE);
                            }
                        }
                    }
                }
            }

            // Runs in single-sample mode whatever the checks above found; it may throw
            // AlgoWarningException, and it removes entries from typeToReports before the result is
            // built.
            removeDuplicatedReports(typeToReports);
        }

        Collection<CombinableReportType> reportTypes = typeToReports.asMap().keySet();
        List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> result = new ArrayList<>();
        for (CombinableReportType reportType : reportTypes) {

            // The list may be empty for types added only as upstream placeholders.
            List<SampleIdentifier> sampleIdentifiers = typeToReports.get(reportType);
            result.add(Pair.of(reportType, sampleIdentifiers));
        }

        activity.setProgress(1.0);

        return result;
    }

    /**
     * A report is accepted only when it has a non-null identifier that SectionBuilderRegistry
     * lists as valid; a null identifier is rejected before the lookup.
     */
    private static boolean hasCorrectType(Report report) {
        ReportIdentifier identifier = report.getIdentifier();
        return identifier != null && SectionBuilderRegistry.getValidReportsIdentifiers().contains(identifier);
    }


    /**
     * Walks the elements returned by getReportElements, skipping those without an identifier, and
     * unions the feeding report types of each. The LinkedHashSet drops repeats while keeping
     * first-seen order, e.g. sections fed by [A, B] and then [B, C] give [A, B, C].
     */
    private static List<? extends CombinableReportType> getOriginalReportIdentifiersInCombined(Report report) {
        Set<CombinableReportType> result = new LinkedHashSet<>();

        List<ReportElement> elements = report.getReportElements();
        for (ReportElement element : elements) {
            ReportElementIdentifier elementIdentifier = element.getIdentifier();
            if (elementIdentifier == null) {
                continue;
            }

            List<? extends CombinableReportType> originalReportTypes = getReportTypesCombiningIntoSection(elementIdentifier);

            result.addAll(originalReportTypes);
        }

        return new ArrayList<>(result);
    }

    private static List<? extends CombinableReportType> getReportTypesCombiningIntoSection(ReportElementIdentifier sectionElementIdentifier) {
        // The element identifier's string form is used as a section builder key.
        String key = sectionElementIdentifier.getAsString();
        SectionBuilderFactory factory = SectionBuilderRegistry.getSectionBuilderFactory(key);
        // Direct match: each report identifier the factory accepts becomes a plain
        // CombinableReportType.
        if (factory != null) {

            Set<ReportIdentifier> reportsIdentifiers = SectionBuilderRegistry.getValidReportsIdentifiers(factory);
            List<CombinableReportType> result = new ArrayList<>(reportsIdentifiers.size());
            for (ReportIdentifier reportIdentifier : reportsIdentifiers) {
                result.add(CombinableReportType.forType(reportIdentifier));
            }

            return result;
        }

        // Otherwise the key may encode a retyped section; it is parsed into a user report type and
        // the key of the factory it forwards to, and every type produced carries that user type.
        if (ReportRetypingTools.isKeyForRetyped(key)) {
            ReportRetypingTools.ParsedRetypedKey parsed = ReportRetypingTools.parseRetyped(key);
            String userReportType = parsed.getUserReportType();
            String forwardToKey = parsed.getForwardToKey();

            SectionBuilderFactory forwardToFactory = SectionBuilderRegistry.getSectionBuilderFactory(forwardToKey);
            if (forwardToFactory != null) {
                Set<ReportIdentifier> reportsIdentifiers = SectionBuilderRegistry.getValidReportsIdentifiers(forwardToFactory);
                List<CombinableReportType> result = new ArrayList<>(reportsIdentifiers.size());
                for (ReportIdentifier reportIdentifier : reportsIdentifiers) {
                    result.add(CombinableReportType.withUserType(reportIdentifier, userReportType));
                }
                return result;
            }
        }

        // Keys that match no factory, directly or through retyping, contribute no types.
        return Collections.emptyList();
    }


    /**
     * For each duplicate group among the present types, every type must hold at most one report or
     * the run stops with a warning. The first type of the group is kept and the others are removed
     * from the map, after which the group's reports are rendered and compared.
     */
    static void removeDuplicatedReports(MapOfLists<CombinableReportType, SampleIdentifier> typeToReports) throws AlgoWarningException {
        Collection<CombinableReportType> actualReportTypes = typeToReports.asMap().keySet();

        List<List<? extends CombinableReportType>> allDupes = new ArrayList<>();
        checkForDuplicatedReports(actualReportTypes, duplicates -> {
            allDupes.add(duplicates);
        });

        if (allDupes.size() > 0) {
            for (List<? extends CombinableReportType> reportsForDupeSet : allDupes) {
                List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> reportsDuplicated = new ArrayList<>();
                for (CombinableReportType reportType : reportsForDupeSet) {

                    List<SampleIdentifier> reports = typeToReports.get(reportType);
                    // Two reports of one type inside a duplicate group are rejected outright,
                    // before anything is removed. A type holding an empty placeholder list passes
                    // and is paired with that empty list.
                    if (reports.size() >= 2) {
                        throw new AlgoWarningException("Only one report of each type is supported");
                    } else {
                        reportsDuplicated.add(Pair.of(reportType, reports));
                    }
                }

                // Index 0 is kept, so for group [A, B, C] only B and C are removed. Removal
                // happens before the comparison, so a mismatch warning leaves the map already
                // reduced.
                for (int i = 1; i < reportsForDupeSet.size(); ++i) {
                    CombinableReportType toRemove = reportsForDupeSet.get(i);
                    typeToReports.remove(toRemove);
                }

                // Throws AlgoWarningException when the group's reports render differently.
                verifyReportHaveSameValues(reportsDuplicated);
            }
        }
    }

    /**
     * Each duplicate set from SectionBuilderRegistry is rewritten for a present report type with
     * withReportIdentifier, keeping that type's other attributes, and the rewritten list is used
     * as the grouping key. Present types whose rewritten lists are equal fall into one group.
     * Example: registry set {A, B} with present types A and B sharing a user type both yield [A',
     * B'], forming group [A, B] and one callback; with only A present the group has one member and
     * is skipped.
     */
    public static void checkForDuplicatedReports(Collection<? extends CombinableReportType> reportTypes, Consumer<List<? extends CombinableReportType>> duplicatedCallback) {
        Collection<Collection<? extends ReportIdentifier>> duplicatedReportCollections = SectionBuilderRegistry.getDuplicatedReports();

        MapOfLists<Collection<? extends CombinableReportType>, CombinableReportType> dupeSetToActualReportTypes = MapOfLists.createEmpty();
        for (CombinableReportType reportType : reportTypes) {
            for (Collection<? extends ReportIdentifier> dupeSet : duplicatedReportCollections) {
                // A type that belongs to several duplicate sets is filed under each of them.
                if (dupeSet.contains(reportType.getReportIdentifier())) {

                    Collection<CombinableReportType> dupeSetAsCombinable = new ArrayList<>(dupeSet.size());
                    for (ReportIdentifier dupe : dupeSet) {
                        dupeSetAsCombinable.add(reportType.withReportIdentifier(dupe));
                    }

                    dupeSetToActualReportTypes.add(dupeSetAsCombinable, reportType);
                }
            }
        }

        Set<Map.Entry<Collection<? extends CombinableReportType>, List<CombinableReportType>>> entrySet = dupeSetToActualReportTypes.asMap().entrySet();
        for (Map.Entry<Collection<? extends CombinableReportType>, List<CombinableReportType>> entry : entrySet) {

            List<CombinableReportType> reportsForDupeSet = entry.getValue();
            // A set matched by only one present type is not a duplication.
            if (reportsForDupeSet.size() < 2) {
                continue;
            }

            duplicatedCallback.accept(reportsForDupeSet);
        }
    }

    /**
     * Renders each duplicated report on its own and compares every rendering against the first.
     * All temporary reports are registered with the TemporaryObjectManager, and disposeAll in the
     * finally block releases any still held when an exception leaves early.
     */
    private static void verifyReportHaveSameValues(List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> reports) throws AlgoWarningException {
        TemporaryObjectManager tom = new TemporaryObjectManager();

       try {

           {
               // This builder only serves to instantiate the section builders so their keys and
               // sample lists can be read; it is never finished.
               ReportElementContainerBuilder dummyReportBuilder = new ReportBuilder();
               SectionBuilderFactoryInput sectionBuilderFactoryInput = SectionBuilderFactoryInput.begin()
                                                                                                 .reportElementContainerBuilder(dummyReportBuilder)
                                                                                                 .singleSample(true)
                                                                                                 .finish();

               Collection<? extends SectionBuildersFactory.InstantiatedSectionBuilder> instantiatedSectionBuilders = SectionBuildersFactory.instantiateSectionBuilders(sectionBuilderFactoryInput, reports);
               for (SectionBuildersFactory.InstantiatedSectionBuilder instantiated : instantiatedSectionBuilders) {
                   List<? extends SampleIdentifier> sampleIdentifiers = instantiated.getSamplesForBuilder();
                   // Only builders that drew samples from at least two of the duplicated reports
                   // need comparing.
                   if (sampleIdentifiers.size() >= 2) {
                       // More than 1 report of this type
                       SectionBuilder sectionBuilder = instantiated.getBuilder();

                       SimpleReport firstReport = null;

                       for (SampleIdentifier sampleIdentifier : sampleIdentifiers) {

                           // Each sample gets a fresh report builder and single-report input, so
                           // its section is rendered in isolation from the other samples.
                           CombinableReportType reportType = CombinableReportType.forReport(sampleIdentifier.getReport());
                           Pair<CombinableReportType, List<? extends SampleIdentifier>> pair = Pair.of(reportType, List.of(sampleIdentifier));
                           List<Pair<CombinableReportType, List<? extends SampleIdentifier>>> singleReports = List.of(pair);

                           ReportBuilder singleReportBuilder = new ReportBuilder();
                           SectionBuilderFactoryInput singleReportSectionBuilderFactoryInput = SectionBuilderFactoryInput.begin()
                                                                                                                         .reportElementContainerBuilder(singleReportBuilder)
                                                                                                                         .singleSample(true)
                                                                                                                         .finish();

                           Collection<? extends SectionBuildersFactory.InstantiatedSectionBuilder> singleSectionBuilders = SectionBuildersFactory.instantiateSectionBuilders(singleReportSectionBuilderFactoryInput, singleReports);
                           SimpleReport singleReport = null;

                           for (SectionBuildersFactory.InstantiatedSectionBuilder singleInstantiated : singleSectionBuilders) {
                               SectionBuilder singleSectionBuilder = singleInstantiated.getBuilder();

                               // Among the builders created for this single report, only the one
                               // with the same key as the outer builder is rendered.
                               if (!sectionBuilder.getKey().equals(singleSectionBuilder.getKey())) {
                                   continue;
                               }

                               List<SampleIdentifier> singleSampleIdentifier = List.of(sampleIdentifier);
                               // The builder is processed as a section itself and then once per
                               // subsection, always with only this sample; the section builder is
                               // finished before the report builder.
                               singleSectionBuilder.processComputeAndAddToReport(singleSectionBuilder, singleSampleIdentifier);
                               for (Section singleSubsection : singleSectionBuilder.getSubsections()) {
                                   singleSectionBuilder.processComputeAndAddToReport(singleSubsection, singleSampleIdentifier);
                               }

                               singleSectionBuilder.finish();

                               singleReport = singleReportBuilder.finish();
                               // Named after the source report so the warning message can identify
                               // both reports.
                               singleReport.setName(sampleIdentifier.getReport().getName());

                               tom.registerClcObject(singleReport);

                               // Stops at the first builder with a matching key, so each sample
                               // yields at most one rendered report.
                               break;
                           }

                           // If no single-report builder shared the outer key, singleReport is
                           // still null and the input is rejected with IllegalStateException.
                           if (singleReport == null) {
                               throw new IllegalStateException("Inconsistent input reports");
                           } else {
                               // The first rendering becomes the reference; each later one is
                               // compared with it and disposed at once when equal.
                               if (firstReport == null) {
                                   firstReport = singleReport;
                               } else {
                                   if (!areReportsEqualExcludingSampleName(firstReport, singleReport)) {
                                       throw new AlgoWarningException(DUPLICATE_REPORTS_DIFFERENT_PREFIX + ": '" + firstReport.getName() + "' and '" + singleReport.getName() + "'");
                                   } else {
                                       tom.disposeClcObject(singleReport);
                                   }
                               }
                           }
                       }

                       // The reference report is released once every sample of this builder has
                       // matched it.
                       tom.disposeClcObject(firstReport);
                   }
               }
           }
       } finally {
            tom.disposeAll();
       }
    }

    /**
     * The comparison is driven by the first report: its elements are visited and each is looked up
     * in the other report by identifier, so the result depends on which report is passed first.
     */
    private static boolean areReportsEqualExcludingSampleName(Report report, Report otherReport) {
        ReportQuerying other = ReportQuerying.forReport(otherReport);
        ComparingReportVisitor visitor = new ComparingReportVisitor(other);
        report.accept(visitor);

        return visitor.isEqual();
    }

    /**
     * Starts out equal and clears the flag on any difference, never setting it back; the caller
     * reads isEqual after the visit.
     */
    private static class ComparingReportVisitor implements ReportElementVisitor {
        private final ReportQuerying other;
        private boolean equal = true;

        public ComparingReportVisitor(ReportQuerying other) {
            this.other = other;
        }

        /**
         * Elements without an identifier cannot be matched and are skipped, counting as equal. A
         * missing counterpart or differing contents marks the reports unequal.
         */
        private void compareElement(ReportElement element) {
            if (element.getIdentifier() == null) {
                return;
            }

            ReportElement otherElement = other.tryForElement(element.getIdentifier());
            if (otherElement == null || !element.sameContentsAs(otherElement)) {
                markNotEqual();
            }
        }

        @Override
        public void visit(ReportElement element) {
            compareElement(element);
        }

        /**
         * The report node itself has no contents compared here.
         */
        @Override
        public void visit(Report report) {
            // do nothing...
        }

        @Override
        public void visitTextElement(ReportTextElement element) {
            compareElement(element);
        }

        /**
         * Structured tables are compared cell by cell instead of as whole elements, so the sample
         * column and null cells can be left out of the comparison.
         */
        @Override
        public void visitTableElement(ReportStructuredTableElement tableElement) {
            ReportTableQuerying otherTableQuerying = other.tryForTable(tableElement.getIdentifier());
            // NULL_INSTANCE is the lookup's sentinel for a table that is absent from the other
            // report.
            if (otherTableQuerying == ReportTableQuerying.NULL_INSTANCE) {
                markNotEqual();
                return;
            }

            ReportTable table = tableElement.getTable();
            List<ReportTableColumn> columns = table.getColumns();
            List<ReportTableColumnIdentifier> columnIdentifiers = new ArrayList<>(columns.size());
            for (ReportTableColumn column : columns) {
                columnIdentifiers.add(column.getIdentifier());
            }

            List<ReportTableColumnIdentifier> otherTableColumnIdentifiers = otherTableQuerying.getColumnIdentifiers();
            // Column identifiers must match as sets, checked in both directions; column order is
            // not compared.
            if (!columnIdentifiers.containsAll(otherTableColumnIdentifiers)
                    || !otherTableColumnIdentifiers.containsAll(columnIdentifiers)) {
                // Columns not same
                markNotEqual();
                return;
            }

            for (int row = 0; row < table.getRowCount(); row++) {
                // With a transposed key column present, row 0 is only passed to an assertion and
                // is not compared.
                if (columnIdentifiers.contains(CombinedReportIdentifiers.TRANSPOSED_KEY_COLUMN) && 0 == row) {
                    SectionBuilderAsserts.assertFirstRowIsReportWhenTransposed();

                } else {

                    for (int col = 0; col < table.getColumnCount(); col++) {
                        ReportTableColumnIdentifier columnIdentifier = columnIdentifiers.get(col);
                        // Values in the SAMPLE column are skipped, which lets reports from
                        // differently named samples compare equal.
                        if (columnIdentifier.equals(SampleIdentifier.SAMPLE)) {
                            // Sample name columns are not compared
                        } else {
                            ReportTableCell cell = table.getCell(row, col);
                            ReportTableCellValue cellValue = cell.getValue();
                            // Columns are matched by identifier and rows by position, so cell
                            // (row, col) is compared with the other table's cell in the same row
                            // under the same column identifier.
                            List<ReportTableCellQuerying> otherCellQueryings = otherTableQuerying.forColumn(columnIdentifier);
                            ReportTableCellQuerying otherCellQuerying = otherCellQueryings.get(row);
                            ReportTableCell otherCell = otherCellQuerying.get();
                            ReportTableCellValue otherCellValue = otherCell.getValue();

                            // A null value on either side counts as a match; only pairs of
                            // non-null values are compared.
                            if (cellValue.getValue() != null && otherCellValue.getValue() != null) {
                                // only compare non-null cell values

                                if (!cell.sameContentsAs(otherCell)) {
                                    markNotEqual();
                                    // Stops at the first differing cell, since the flag cannot
                                    // become true again.
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        }

        @Override
        public void visitTableElement(ReportTableElement tableElement) {
            // Unstructured tables are compared as whole elements through compareElement.
            compareElement(tableElement);
        }

        @Override
        public void visitStringElement(ReportStringElement element) {
            compareElement(element);
        }

        @Override
        public void visitLinkElement(ReportLinkElement element) {
            compareElement(element);
        }

        @Override
        public void visitGraphicsElement(ReportGraphicsElement element) {
            compareElement(element);
        }

        @Override
        public void visitFrontPage(ReportFrontPageStringElement element) {
            compareElement(element);
        }

        private void markNotEqual() {
            equal = false;

        }

        public boolean isEqual() {
            return equal;
        }
    }
}
