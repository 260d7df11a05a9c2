/*
 * Combines several input reports into one report made of sections, each filled by a section
 * builder. The static block registers each builder factory with the report identifiers it reads.
 * calculate runs selectValidReports to group the inputs by identifier into SampleIdentifier lists,
 * optionally merging them under one common sample name. buildSections then feeds each builder its
 * samples and passes a shared common-info map from one builder to the next. The status messages
 * from selection also decide whether single-sample mode stays on, and the finished report gets
 * history, used-sample annotations and a name taken from the inputs.
 */
package com.zalvevio.genomics.base.algo.report;

import com.zalvevio.api.base.algo.structuralvariation.algo.CoverageAnalysisReportIdentifiers;
import com.zalvevio.api.base.algo.structuralvariation.algo.StructuralVariantReportIdentifiers;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.report.builder.ReportBuilder;
import com.zalvevio.api.clc.report.identifiers.CnvReportIdentifiers;
import com.zalvevio.api.clc.report.identifiers.DuplicateReadReportIdentifiers;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.mappingreport.QCMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingReportIdentifiers;
import com.zalvevio.api.genomics.base.report.CombinedReportIdentifiers;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;
import com.zalvevio.api.genomics.base.report.Section;
import com.zalvevio.api.genomics.base.report.SectionBuilder;
import com.zalvevio.api.genomics.base.report.SectionBuilderRegistry;
import com.zalvevio.api.genomics.base.report.SectionBuilderUtils;
import com.zalvevio.dna.base.algo.MultiplexIdentifiers;
import com.zalvevio.genomics.base.algo.VariantStatisticsIds;
import com.zalvevio.genomics.base.algo.qc.ReportIdentifiers;
import com.zalvevio.genomics.base.algo.rnaseq.RnaSeqReportIdentifiers;
import com.zalvevio.genomics.base.algo.trim.TrimReportIdentifiers;
import com.zalvevio.plugins.TrsReportIdentifiers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;

public class CombineReportsAlgo extends Algo implements PermissionController
{

    public static final String CLASS_KEY = "combine_reports";
    public static final double VERSION = 1.0;
    public static final String NAME = "Combine Reports";

    public static long serialVersionUID = 850987226585L;

    static {
        // Each registration ties a section builder factory and an integer to the report
        // identifiers it reads. The same identifier can be read by several builders: the graphical
        // QC report, for example, feeds both the reads summary and the reads QC builders.
        SectionBuilderRegistry.registerSectionBuilder(DemultiplexSectionBuilder::new, 10,
                MultiplexIdentifiers.multiplexIdentifier);
        SectionBuilderRegistry.registerSectionBuilder(ReadsSummarySection::new, 20,
                ReportIdentifiers.GRAPHICAL_REPORT_IDENTIFIER,
                ReportIdentifiers.SUPPLEMENTARY_REPORT_IDENTIFIER,
                TrimReportIdentifiers.REPORT);
        SectionBuilderRegistry.registerSectionBuilder(ReadsQcSection::new, 30,
                ReportIdentifiers.GRAPHICAL_REPORT_IDENTIFIER,
                ReportIdentifiers.SUPPLEMENTARY_REPORT_IDENTIFIER);
        SectionBuilderRegistry.registerSectionBuilder(TrimReadsSectionBuilder::new, 40, TrimReportIdentifiers.REPORT);
        SectionBuilderRegistry.registerSectionBuilder(RnaSeqSectionBuilder::new, 50, RnaSeqReportIdentifiers.RNA_SEQ);
        SectionBuilderRegistry.registerSectionBuilder(ReadMappingSummaryBuilder::new, 60,
                ReadMappingReportIdentifiers.REPORT,
                QCMappingReportIdentifiers.REPORT_RESEQ);
        SectionBuilderRegistry.registerSectionBuilder(ReadMappingQcSection::new, 70,
                QCMappingReportIdentifiers.REPORT_RESEQ);
        SectionBuilderRegistry.registerSectionBuilder(DuplicatedReadsSectionBuilder::new, 80,
                DuplicateReadReportIdentifiers.REPORT);

        SectionBuilderRegistry.registerSectionBuilder(TargetedSequencingSection::new, 110, TrsReportIdentifiers.report);
        SectionBuilderRegistry.registerSectionBuilder(CoverageAnalysisSectionBuilder::new, 100, CoverageAnalysisReportIdentifiers.REPORT);
        SectionBuilderRegistry.registerSectionBuilder(StructuralVariantSection::new, 90, StructuralVariantReportIdentifiers.REPORT);
        SectionBuilderRegistry.registerSectionBuilder(CnvSection::new, 130, CnvReportIdentifiers.REPORT_RESULTS);
        SectionBuilderRegistry.registerSectionBuilder(VariantStatisticsSectionBuilder::new, 120, VariantStatisticsIds.STATISTICS_REPORT);

        // The graphical and supplementary QC reports form one duplicated group. After sample names
        // are merged, removeDuplicatedReports keeps only the first type in that group that is
        // present.
        SectionBuilderRegistry.registerDuplicatedReports(List.of(
                ReportIdentifiers.GRAPHICAL_REPORT_IDENTIFIER,
                ReportIdentifiers.SUPPLEMENTARY_REPORT_IDENTIFIER));
    }

    /**
     * The only input channel. checkParametersAndInput checks each element's type, and calculate
     * later casts each one to Report.
     */
    public static final ChannelDescription<Report> INPUT_REPORTS =
            new ChannelDescription<>("Reports", "Reports", Report.class, "input-reports");
    /**
     * Receives the single combined report that calculate posts at its end.
     */
    public static final ChannelDescription<Report> OUTPUT_REPORT =
            new ChannelDescription<>("Report", "Combined report", Report.class, "output-report");

    public static final String HELP_ID  = "CombineReports";
    /**
     * Matches trailing whitespace plus any run of '(' each followed by optional whitespace, so "S1
     * (" and "S1 ( (" both become "S1". It removes a cut-off opening bracket that a common prefix
     * can end with.
     */
    private static final Pattern TRAILING_OPEN_PARENS_PATTERN = Pattern.compile("\\s*(\\(\\s*)*$");
    /**
     * Mirror of the trailing pattern for the start of a string: it drops the leading whitespace
     * and ')' characters that a common suffix can begin with.
     */
    private static final Pattern LEADING_CLOSE_PARENS_PATTERN = Pattern.compile("^(\\s*\\))*\\s*");

    public CombineReportsAlgo(ApplicationContext ac)
    {
        super(ac);
        addInputChannel(INPUT_REPORTS.createDefaultInputChannel());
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
        return CLASS_KEY;
    }

    @Override
    public double getVersion()
    {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters)
    {
        // Wraps the raw parameters in the same interpreter type that calculate builds to read
        // singleSample, showPlots and addOutliers.
        return new CombineReportsParameters(parameters);
    }

    @Override
    public void checkParametersAndInput(Target<String> errors)
    {
        super.checkParametersAndInput(errors);
        // Adds one error per input that is not a Report, naming that input; selectValidReports and
        // findSampleName later cast every input to Report without checking.
        KnownEndIterator inputObjectsIterator = getInputObjectsIterator();
        while(inputObjectsIterator.hasNext()) {
            ClcObject next = (ClcObject) inputObjectsIterator.next();
            if (!(next instanceof Report)) {
                errors.put("All inputs must be reports. " + next.getName() + " is not a report.");
            }
        }
    }

    public Permissions getDeniedPermissions(ClcObject obj, Object receiver)
    {
        // Reports every permission as denied for any object and receiver, while the notify,
        // reserved and warn queries return none; getReason gives "Combine Reports in progress".
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject obj, Object receiver)
    {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject obj, Object receiver)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public Permissions getWarnPermissions(ClcObject obj, Object receiver)
    {
        return Permissions.NO_PERMISSIONS;
    }

    public String getReason()
    {
        return getName() + " in progress";
    }

    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException,
            InterruptedException
    {

        // selectValidReports exhausts this iterator, so findSampleName later asks
        // getInputObjectsIterator for a fresh one.
        KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();

        Activity  activity  = getActivity();
        CombineReportsParameters parameters = new CombineReportsParameters(getParameters());

        // Selection gets 5% of this activity's progress and section building gets the remaining
        // 95%.
        Pair<Map<ReportIdentifier, List<SampleIdentifier>>, List<String>> result =
                selectValidReports(iterator, activity.getChildActivity(0.05), parameters.singleSample);

        Map<ReportIdentifier, List<SampleIdentifier>> validReports = result.left();
        List<String> logMessages = result.right();

        // A single sample report requires all valid reports to share one sample name.
        boolean isSingleSample = parameters.singleSample.get()
                                 ? isSingleSampleName(validReports)
                                 : false;
        // Working copy that the status messages below can switch off.
        boolean singleSample = isSingleSample;

        for (String message : logMessages)
        {
            // The tested phrase is the opening shared by every downgrade message in
            // selectValidReports, whose two concatenated parts join to "set to 'No', because ".
            // Any of those messages therefore turns single-sample mode off, and changing the
            // wording on either side breaks that link.
            if (message.contains("The analysis was run with 'Reports originate from a single sample' set to 'No', because "))
                singleSample = false;
            outputHandler.postStatus(message, this);
        }

        String             helpSetName = "ZalveVioHelp";
        ReportBuilder      builder     = createReportBuilder(HELP_ID, helpSetName);
        // Returns the samples each section builder used, keyed by the builder's key; the map is
        // empty only when the registry supplied no builder.
        Map<String, Set<SampleIdentifier>> usedSamples =
                buildSections(activity.getChildActivity(0.95), validReports, builder,
                        parameters.showPlots.get(), singleSample, parameters.addOutliers.get());

        // In both fallback cases a fresh builder replaces the old one, so the finished report
        // holds only the explanatory text.
        if (usedSamples.isEmpty())
        {
            builder = createReportBuilder(HELP_ID, helpSetName);
            builder.textElement("No results can be shown: the input reports may be of the wrong type, or made with an old version of the software.");
        } else if (builder.getCurrentElementCount() == 0){
            builder = createReportBuilder(HELP_ID, helpSetName);
            builder.textElement("No data available");
        }

        SimpleReport report = builder.finish();

        // History, annotations and the name are all set inside one no-undo block before the report
        // is posted.
        report.startNoUndoBlock();
        HistoryEntry entry = AlgoHistoryTools.createEnrichedEntry(report, this);
        // When the user asked for single-sample mode but a downgrade message switched it off, that
        // message becomes the history entry's comment; if several messages match, the last one
        // wins.
        if (parameters.singleSample.get() && !singleSample) {
            for (String message : logMessages)
            {
                if (message.contains("The analysis was run with 'Reports originate from a single sample' set to 'No', because "))
                    entry.setComment(message);
            }
        }
        report.addHistory(entry);
        SectionBuilderUtils.addUsedSamplesAnnotation(report, usedSamples);
        // The single-sample annotation is added only when the mode survived both the name check
        // and the message scan.
        if (singleSample) SectionBuilderUtils.addSingleSampleAnnotation(report);
        // A new iterator is needed because the one taken at the start of calculate has been used
        // up.
        String sampleName = findSampleName(getInputObjectsIterator(), validReports);
        report.setName(AlgoOutputNamingTools.createRetaggedName(sampleName, "Combined report"));
        report.endNoUndoBlock();
        post(OUTPUT_REPORT, outputHandler, report);
    }

    private ReportBuilder createReportBuilder(String helpId, String helpSetName) {
        // Every builder, fallback ones included, is tagged with the combined-report identifier,
        // which selectValidReports looks up when it checks earlier combined reports.
        return new ReportBuilder()
                .identifier(CombinedReportIdentifiers.COMBINED_REPORT)
                .helpSetName(helpSetName)
                .helpId(helpId);
    }

    private static boolean isValidReport(Report next) {
        ReportIdentifier recognizedIdentifier = next.getIdentifier();
        // A report is rejected if it has no identifier or if its identifier is not among those the
        // registry lists as valid.
        return recognizedIdentifier != null
                && SectionBuilderRegistry.getValidReportsIdentifiers().contains(recognizedIdentifier);
    }

    static Pair<Map<ReportIdentifier, List<SampleIdentifier>>, List<String>> selectValidReports(
            KnownEndIterator<? extends ClcObject> iterator, Activity activity, BooleanKey singleSampleKey)
            throws InterruptedException {
        activity.setCurrentActivity("Selecting valid reports");
        Map<ReportIdentifier, List<SampleIdentifier>> validReports = new HashMap<>();
        List<String> logMessages = new ArrayList<>();
        List<ClcObject> wrongTypes = new ArrayList<>();
        // Every registry identifier gets an empty list up front, so the add below never meets a
        // missing key and later code can read list sizes without null checks.
        SectionBuilderRegistry.getValidReportsIdentifiers().stream()
                .forEach(k -> validReports.put(k, new ArrayList<>()));
        boolean replaceSampleName = false;
        while (iterator.hasNext()) {
            activity.checkStop();
            Report next = (Report) iterator.next();
            if (!isValidReport(next)) {
                wrongTypes.add(next);
            } else
                validReports.get(next.getIdentifier()).add(new SampleIdentifier(next));
        }
        // One "Ignored" line is written per invalid input, then one summary line; two bad inputs
        // therefore give three messages.
        for (ClcObject wrongType : wrongTypes)
            logMessages.add("Ignored " + wrongType.getName());
        if (!wrongTypes.isEmpty())
            logMessages.add(wrongTypes.size() + " of the input reports were of the wrong type. These inputs were ignored.");
        if (singleSampleKey.get()) {
            activity.setProgress(0.5);
            // Any report type seen twice rules out a single sample, for example two read-mapping
            // reports.
            boolean moreThanOne = validReports.values().stream().anyMatch(list -> list.size() > 1);
            if (moreThanOne) {
                logMessages.add("The analysis was run with 'Reports originate from a single sample' set to 'No'," +
                                 " because more than one report of a particular type was included.");
            } else {
                // At this point every list holds at most one report, so at most one combined
                // report is checked. If it already held several samples, the merge is stopped.
                List<SampleIdentifier> combinedReports = validReports.get(CombinedReportIdentifiers.COMBINED_REPORT);
                if (!combinedReports.isEmpty()) {
                    for (int i = 0; i < combinedReports.size(); i++) {
                        if (!SectionBuilderUtils.isSingleSample(combinedReports.get(i))) {
                            logMessages.add("The analysis was run with 'Reports originate from a single sample' set to 'No'," +
                                    " because a combined report was found that contained more than one sample.");
                        }
                    }
                } else {
                    // Otherwise the inputs are merged under a name common to all of them; an empty
                    // result downgrades the mode.
                    String sampleName = getCommonSampleName(validReports);
                    if (sampleName.isEmpty()) {
                        logMessages.add("The analysis was run with 'Reports originate from a single sample' set to 'No'," +
                                " because it was not possible to identify a common prefix or suffix in the names of the valid inputs.");
                    } else {
                        // Every SampleIdentifier is renamed to the common name, which later lets
                        // isSingleSampleName in calculate see exactly one name.
                        validReports.forEach((identifier, sampleIdentifiers) -> sampleIdentifiers.stream()
                                .forEach(sampleIdentifier -> sampleIdentifier.setSampleName(sampleName)));
                        replaceSampleName = true;
                    }
                }
            }
        }
        // Duplicates are removed only after renaming. Otherwise the graphical and supplementary QC
        // reports of one sample would both feed the reads summary and reads QC builders.
        if (replaceSampleName)
            removeDuplicatedReports(validReports);
        activity.setProgress(1.0);
        return Pair.of(validReports, logMessages);
    }

    /**
     * For each group of duplicated report types holding more than one sample in total, removes the types
     * after the first one that holds exactly one sample.
     * */
    static void removeDuplicatedReports(Map<ReportIdentifier, List<SampleIdentifier>> validReports)
    {
        // When called from selectValidReports, every size is 0 or 1. Sizes [1, 1] sum to 2 and
        // indexOf(1) is 0, so range(1, 2) removes the supplementary identifier and the graphical
        // one stays. Sizes [0, 1] sum to 1, so nothing is removed. Removed keys leave the map
        // entirely, so later get calls return null for them.
        for (List<ReportIdentifier> duplicatedReports : SectionBuilderRegistry.getDuplicatedReports()) {
            List<Integer> sizes = duplicatedReports.stream()
                    .map(ri -> validReports.get(ri).size())
                    .collect(Collectors.toList());

            if (sizes.stream().mapToInt(x -> x).sum() > 1) { // more than one sample across the duplicated report types
                IntStream.range(sizes.indexOf(1) + 1, duplicatedReports.size())
                        .forEach(i -> validReports.remove(duplicatedReports.get(i)));
            }
        }
    }

    private Map<String, Set<SampleIdentifier>> buildSections(Activity activity,
                                                             Map<ReportIdentifier, List<SampleIdentifier>> validReports,
                                                             ReportBuilder builder, boolean showPlots, boolean singleSample,
                                                             boolean addOutliers) throws InterruptedException {
        // The registry pairs each section builder instance with the samples from validReports that
        // it should read.
        Map<SectionBuilder, List<SampleIdentifier>> sectionBuilders =
                SectionBuilderRegistry.getInstancesAndValidReports(builder, showPlots, singleSample, addOutliers, validReports);
        Map<String, Object> commonInfo = new HashMap<>();
        Map<String, Set<SampleIdentifier>> usedSamples = new HashMap<>();
        // Each builder with at least one sample gets an equal share of progress; three such
        // builders get a third each.
        double progressPerReportType = 1. / sectionBuilders.entrySet().stream().filter(entry -> !entry.getValue().isEmpty()).count();
        for (Map.Entry<SectionBuilder, List<SampleIdentifier>> sectionBuilderTuple : sectionBuilders.entrySet())
        {
            SectionBuilder builder2 = sectionBuilderTuple.getKey();
            List<SampleIdentifier> sampleIdentifiers = sectionBuilderTuple.getValue();
            Activity child = activity.getChildActivity(progressPerReportType);
            child.setCurrentActivity("Building " + builder2.getCaption() + " section");
            // Progress inside one builder is split between its main section and each subsection;
            // with two subsections, each step adds one third.
            double progressPerSectionType = 1. / (1 + builder2.getSubsections().size());
            double progressBase = 0.;
            // The builder sees the common info merged from the builders handled earlier in this
            // loop, so the iteration order of the registry's map decides what each builder can
            // read.
            builder2.updateCommonInfo(commonInfo);
            for (SampleIdentifier sampleIdentifier : sampleIdentifiers) {
                child.checkStop();
                // For the main pass the builder itself is the target section; each subsection then
                // gets its own pass over the same samples.
                builder2.addInfo(sampleIdentifier, builder2);
            }
            builder2.finish(builder2);
            child.setProgress(progressBase += progressPerSectionType);
            for (Section anotherSection : builder2.getSubsections())
            {
                for (SampleIdentifier sampleIdentifier : sampleIdentifiers) {
                    child.checkStop();
                    builder2.addInfo(sampleIdentifier, anotherSection);
                }
                builder2.finish(anotherSection);
                child.setProgress(progressBase += progressPerSectionType);
            }
            // The no-argument finish runs only after the main section and every subsection have
            // been finished.
            builder2.finish();
            // For a single sample report only the first sample is recorded as used; otherwise all samples are.
            if (singleSample)
                usedSamples.put(builder2.getKey(), Set.of(sampleIdentifiers.get(0)));
            else
                usedSamples.put(builder2.getKey(), new HashSet<>(sampleIdentifiers));

            // The builder's info is merged after it is done, which makes its shared values visible
            // to the builders that follow.
            commonInfo.putAll(builder2.getCommonInfo());
            child.setProgress(1.0);
        }
        activity.setProgress(1);
        return usedSamples;
    }

    /**
     * @return true if all sample identifiers share exactly one sample name.
     */
    private static boolean isSingleSampleName(Map<ReportIdentifier, List<SampleIdentifier>> reports) {
        // An empty map yields an empty set, so having no valid reports gives false.
        return reports.values().stream()
                .flatMap(list -> list.stream().map(sIdentifier -> sIdentifier.getSampleName()))
                .collect(Collectors.toSet())
                .size() == 1;
    }

    private String findSampleName(KnownEndIterator<? extends ClcObject> iterator, Map<ReportIdentifier, List<SampleIdentifier>> map) {
        // When no valid sample exists at all, the name of the first input is used.
        if (map.isEmpty()
                || map.values().stream()
                .filter(list -> !list.isEmpty())
                .count() == 0) {
            return ((ClcObject)iterator.next()).getName();
        }
        String lastName = "";
        // Walks the inputs in their original order and returns the sample name of the first valid
        // report whose type is still in the map; types removed by removeDuplicatedReports give
        // null and are skipped.
        while (iterator.hasNext()) {
            ClcObject next = (ClcObject) iterator.next();
            Report next1 = (Report)next;
            lastName = next1.getName();
            if (isValidReport(next1)) {
                ReportIdentifier key = next1.getIdentifier();
                List<SampleIdentifier> sampleIdentifiers = map.get(key);
                // Sample from the first entry is used in the title.
                if (sampleIdentifiers != null)
                    return sampleIdentifiers.get(sampleIdentifiers.indexOf(new SampleIdentifier(next1))).getSampleName();
            }
        }
        // If no input matched, the name of the last input is used.
        return lastName;
    }

    private static String getCommonSampleName(Map<ReportIdentifier, List<SampleIdentifier>> validReports) {
        String[] allNames = validReports.values().stream().flatMap(list -> list.stream().map(SampleIdentifier::getName)).toArray(String[]::new);
        // The common suffix is found as the common prefix of the reversed names, then reversed
        // back.
        String[] reversedNames = Arrays.stream(allNames).map(CombineReportsAlgo::reverseString).toArray(String[]::new);

        // For "S1 reads (graphical)" and "S1 reads (supplementary)", the prefix "S1 reads ("
        // balances to "S1 reads". The reversed names share only ")", which balances to "", so "S1
        // reads" is returned.
        String prefix = balanceParentheses(StringUtils.getCommonPrefix(allNames));
        String suffix = balanceParentheses(reverseString(StringUtils.getCommonPrefix(reversedNames)));

        // The longer candidate wins and the prefix wins ties; with a single name, both candidates
        // are that whole name, balanced.
        return (prefix.length() >= suffix.length()) ? prefix : suffix;
    }

    private static String reverseString(String s) {
        return new StringBuilder(s).reverse().toString();
    }

    private static String balanceParentheses(String s) {
        // Cut-off brackets at the edges are stripped first, so only brackets inside the text are
        // counted.
        s = TRAILING_OPEN_PARENS_PATTERN.matcher(s).replaceAll("");
        s = LEADING_CLOSE_PARENS_PATTERN.matcher(s).replaceAll("");
        int value = countUnbalancedParentheses(s);
        // "Sample (lane 1" counts +1 and becomes "Sample (lane 1)"; "lane 2) x" counts -1 and
        // becomes "(lane 2) x".
        if (value < 0) {
            s = "(".repeat(-value) + s.trim();
        } else if (value > 0) {
            s = s.trim() + ")".repeat(value);
        }
        // A result made only of brackets and whitespace, such as "()", counts as no common name.
        if (s.replace("(", "").replace(")", "").isBlank())
            return "";
        return s;
    }

    /**
     * @return The number of '(' minus the number of ')'. If 0, they are balanced; greater than 0 means unclosed
     * parentheses, less than 0 means unopened parentheses.
     */
    private static int countUnbalancedParentheses(String s) {
        // Only counts are compared, not order, so ")(" gives 0 and is left unchanged.
        return StringUtils.countMatches(s, "(") - StringUtils.countMatches(s, ")");
    }

}
