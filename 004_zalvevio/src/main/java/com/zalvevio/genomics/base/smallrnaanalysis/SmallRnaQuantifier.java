/*
 * Quantifies small RNA reads from one read input. When spike-ins are enabled, spike-in controls
 * are counted first, and the sequence list that step returns replaces the reads for all later
 * work. Individual reads are then counted into a sample, which is grouped by seed and then by
 * mature sequence against the annotation data. The grouped tables are named and posted, along with
 * the optional reference sample, unmapped reads and report. Intermediate objects stay registered
 * with a temporary object manager until they are posted or disposed, and the validation methods
 * check parameters and inputs before a run.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.algo.rnaseq.smallrna.MirBaseTools;
import com.zalvevio.api.genomics.base.smallrnaanalysis.combine.CombineReportUtils;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.MicroRnaAnnotator;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.MicroRnaAnnotatorResults;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.SeedCounter;
import com.zalvevio.genomics.base.algo.smallrnaanalysis.SeedCounterResults;
import com.zalvevio.genomics.base.smallrnaanalysis.quantify.ReferenceSequencesSampleReportBuilder;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resource annotation pins the run to exactly one thread, since the minimum and maximum are both
 * 1.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class SmallRnaQuantifier extends Algo implements PermissionController {

    /* Inputs */
    public static final int MAX_READ_LENGTH = PowerAssemblyParameters.ReadLength.SHORT_READS.getMaxLength();
    /**
     * The label is built from MAX_READ_LENGTH, so the channel text follows the short-read limit;
     * the escape renders as the less-than-or-equal sign.
     */
    public static final String TRIMMED_READS_NAME = "Trimmed reads (\u2264 " + MAX_READ_LENGTH + "bp )";
    public static long serialVersionUID = -1095000532316231630L;
    public static final String NAME = "Quantify miRNA";
    public static final String CLASS_KEY = "quantify_small_rna";
    /* Report name and channels */
    public static final String REPORT_NAME = "Quantify_miRNA";
    /**
     * The single required input; each element is cast to SequenceSource in calculate.
     */
    public static final ChannelDescription<NucleotideSequenceSource> READS_CHANNEL = new ChannelDescription<>("Reads", TRIMMED_READS_NAME, NucleotideSequenceSource.class, "reads", Multiplicity.ONE);
    public static final ChannelDescription<SmallRnaMatureSample> MATURE_SAMPLE_CHANNEL = new ChannelDescription<>("Grouped on mature sequence", "miRNA sample (grouped by mature)", SmallRnaMatureSample.class, "mirna-mature-sample", Multiplicity.ONE);
    public static final ChannelDescription<SmallRnaSeedTable> SEED_TABLE_CHANNEL = new ChannelDescription<>("Grouped on seeds", "miRNA sample (grouped by seed)", SmallRnaSeedTable.class, "mirna-seed-sample", Multiplicity.ONE);
    /**
     * The three ZERO_OR_ONE outputs are optional, and alignParametersToChannelUse switches their
     * parameters on or off according to whether these channels are used.
     */
    public static final ChannelDescription<SmallRnaReferenceSample> REFERENCE_SAMPLE_CHANNEL = new ChannelDescription<>("Grouped on custom databases", "small RNA sample (grouped on custom databases)", SmallRnaReferenceSample.class, "mirna-reference-sample", Multiplicity.ZERO_OR_ONE);
    public static final ChannelDescription<SequenceList> UNMAPPED_READS_CHANNEL = new ChannelDescription<>("Unmapped reads", "unmapped small RNA reads", SequenceList.class, "unmapped-small-rna-reads", Multiplicity.ZERO_OR_ONE);
    public static final ChannelDescription<Report> REPORT_CHANNEL = new ChannelDescription<>("Report", "miRNA quantification report", Report.class, "mirna-report", Multiplicity.ZERO_OR_ONE);

    /* Sample report */
    private static final SampleReportFactory sampleReportFactory = FactoryManager.getInstance().getSampleReportFactory();
    /**
     * Created once per class load; calculate uses it to attach the spike-in table as a data item
     * in the sample report.
     */
    private static final SampleReportItemType spikeInDataItemType = sampleReportFactory.createReportItemType("qiagen.mi_rna_quant_spike_in_data", "Spike-ins Data", "Spike-ins Data");

    /* Fields */
    private final SpikeInMapper spikeInCounter;
    /**
     * Together with spikeInCounter, these stage helpers are built once in the constructor and
     * reused by calculate and isSuspendable.
     */
    private final SmallRnaQuantifier2 readQuantifier;
    private final MicroRnaAnnotator matureGrouper;
    private final SeedCounter seedCollector;

    /**
     * Wraps raw parameters in the typed interpreter that validation and getInterpreter read from;
     * calculate builds its own wrapper directly instead of calling this.
     */
    protected QuantifySmallRnaParameters createParameters(AlgoParameters parameters) {
        return new QuantifySmallRnaParameters(parameters);
    }

    /**
     * Registers one input channel and five output channels; the channel descriptions fix the names
     * and multiplicities.
     */
    public SmallRnaQuantifier(ApplicationContext applicationContext) {
        super(applicationContext);
        spikeInCounter = new SpikeInMapper(applicationContext);
        readQuantifier = new SmallRnaQuantifier2(applicationContext);
        matureGrouper = new MicroRnaAnnotator(applicationContext);
        seedCollector = new SeedCounter(applicationContext);
        addInputChannel(READS_CHANNEL.createDefaultInputChannel());
        addOutputChannel(MATURE_SAMPLE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(SEED_TABLE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REFERENCE_SAMPLE_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(UNMAPPED_READS_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(REPORT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return 1.1;
    }

    @Override
    public boolean isSuspendable() {
        // Suspension is allowed only while both the read counter reports it is counting and the
        // mature grouper reports it can be suspended.
        return readQuantifier.isCounting() && matureGrouper.isSuspendable();
    }

    @Override
    @SneakyThrows
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        // Drains the input iterator into a list, so every later stage sees all inputs at once; a
        // non-SequenceSource element fails the cast here.
        List<SequenceSource> reads = new ArrayList<>();

        KnownEndIterator readsIterator = getInputObjectsIterator();
        while (readsIterator.hasNext()) {
            reads.add((SequenceSource) readsIterator.next());
        }
        // An empty input aborts before any temporary objects exist, so nothing needs disposing.
        if (reads.isEmpty()) {
            throw new AlgoWarningException("No reads were provided");
        }

        // Only the first input's name is used as the base for every output name.
        String reportName = reads.get(0).getName();

        /* Initializing parameters and result ObjectManager */
        TemporaryObjectManager resultObjectManager = new TemporaryObjectManager();
        // The finally block disposes whatever is still registered, so a failure or stop at any
        // stage still releases intermediates; each posted output is deregistered just before
        // posting so it is not disposed.
        try {
            QuantifySmallRnaParameters parameters = new QuantifySmallRnaParameters(getParameters());
            SampleReportBuilder sampleReportBuilder = sampleReportFactory.createReportBuilder();
            sampleReportBuilder.createSectionBuilder("miRNA Quantification Report", "");
            // This builder collects data items (only the spike-in table here) that
            // sampleReportBuilder.done() attaches when the report is built.
            DataItemsBuilder dataItemsSection = sampleReportBuilder.createDataItemsBuilder();

            /* Spike-ins */
            List<? extends SequenceSource> readsToMap;
            Collection<? extends SequenceSource> readsToDispose;
            ReportElement spikeInReportElement;
            // Progress weights add up to 0.1 + 0.3 + 0.3 + 0.3 = 1.0 with spike-ins, and to 0.9
            // when this branch is skipped.
            if (parameters.enableSpikeInsKey.get()) {
                Activity spikeInActivity = startActivity(getActivity(), outputHandler, "Counting spike-ins in reads", 0.1, this);
                SpikeInControl control = parameters.spikeInsKey.getClcObject(getApplicationContext());
                SequenceList spikeInList = control.asSequenceList();
                // The usage count is raised and the list registered before analysis, so if analyze
                // throws, disposeAll still covers the list; on success it is deregistered and its
                // usage lowered again.
                spikeInList.increaseUsage();
                resultObjectManager.registerClcObject(spikeInList);
                SpikeInResult spikeInResult;
                try {
                    spikeInResult = spikeInCounter.analyze(reads, spikeInList, spikeInActivity);
                } catch (SmallRnaParameterException error) {
                    // Parameter errors from spike-in mapping are rethrown as algorithm errors,
                    // leaving the list registered for the finally block.
                    throw new AlgoException("Error computing spikeins", error);
                }
                resultObjectManager.deregisterClcObject(spikeInList);
                spikeInList.decreaseUsage();
                finishActivity(spikeInActivity);

                NucleotideSequenceList mappedReads = spikeInResult.getSequenceList();
                // Registered so that a failure in read counting still disposes it; readsToDispose
                // also disposes it as soon as counting is done.
                resultObjectManager.registerClcObject(mappedReads);
                SpikeInTable spikeInTable = spikeInResult.getTable();
                dataItemsSection.add(sampleReportFactory.createDataItemFromData("spike-in-data", spikeInDataItemType, spikeInTable));
                spikeInReportElement = new SpikeInReportBuilder().buildReport(spikeInTable, spikeInList);
                // From here on, later stages consume only this single returned list instead of the
                // original inputs.
                readsToMap = Collections.singletonList(mappedReads);
                readsToDispose = Collections.singleton(mappedReads);
            } else {
                readsToMap = reads;
                // The original inputs are not created here, so there is nothing to dispose in this
                // branch.
                readsToDispose = Collections.emptySet();
                // null tells buildReportElements to leave out the spike-in section.
                spikeInReportElement = null;
            }

            // Count individual reads
            Activity readQuantificationActivity = startActivity(getActivity(), outputHandler, "Counting individual reads", 0.3, this);
            QuantificationResult quantificationResult = readQuantifier.quantify(readsToMap, readQuantificationActivity, getParameters());
            // Frees the spike-in list right after counting; when spike-ins are off the set is
            // empty and this does nothing.
            readsToDispose.forEach(resultObjectManager::disposeClcObject);

            finishActivity(readQuantificationActivity);

            // Checking the quantified sample
            SmallRnaSample mirnaSample = quantificationResult.getSample();
            // Registered so that the zero-row warning below, or any later failure, disposes the
            // sample in the finally block.
            resultObjectManager.registerClcObject(mirnaSample);
            mirnaSample.setName(reportName);
            // A sample with no rows ends the run with a warning instead of producing empty grouped
            // tables.
            if (mirnaSample.getRowCount() == 0) {
                throw new AlgoWarningException("No miRNAs found in samples");
            }
            // Collecting unique seeds
            SeedTableResult seedtableResult;
            // Seed counting must run before mature grouping, because the sample both stages read
            // is disposed right after grouping.
            Activity collectSeedActivity = startActivity(getActivity(), outputHandler, "Collecting unique small RNAs (seeds)", 0.3, this);
            SeedCounterResults seedCounterResults = seedCollector.countSeeds(mirnaSample, getParameters());
            // Pairs the seed table with its report elements so buildReportElements can append them
            // as the last sections.
            seedtableResult = new SeedTableResult(seedCounterResults.getSmallRnaSeedTable(), seedCounterResults.getReportElements());
            SmallRnaSeedTable mirnaSeedTable = seedtableResult.getSeedTable();
            resultObjectManager.registerClcObject(mirnaSeedTable);
            finishActivity(collectSeedActivity);

            // Grouping on mature sequences
            Activity matureGroupingActivity = startActivity(getActivity(), outputHandler, "Collecting unique small RNAs", 0.3, this);
            // Messages from the annotator are forwarded to the output handler while grouping runs.
            MicroRnaAnnotatorResults annotatorResults = matureGrouper.mapAndAnnotate(mirnaSample, matureGroupingActivity, getParameters(), message -> outputHandler.postMessage(message, this));
            SmallRnaSampleBundle sampleBundle = new SmallRnaSampleBundle(annotatorResults.getSmallRnaMatureSample(), annotatorResults.getCustomDatabaseReferenceSample(), annotatorResults.getUnmappedReads(), annotatorResults.getMapAndAnnotateSection());
            finishActivity(matureGroupingActivity);
            // The counted sample is disposed only after both the seed and mature stages have read
            // it.
            resultObjectManager.disposeClcObject(mirnaSample);
            SmallRnaMatureSample matureSample = sampleBundle.getSample();
            // The three grouping outputs are registered first, so a failure while naming or
            // posting any of them disposes those not yet handed off.
            resultObjectManager.registerClcObject(matureSample);
            SmallRnaReferenceSample referenceSample = sampleBundle.getReferenceSample();
            resultObjectManager.registerClcObject(referenceSample);
            SequenceList unmappedReads = sampleBundle.getSequences();
            resultObjectManager.registerClcObject(unmappedReads);
            // The pattern is name with history, deregister, then post, which keeps disposeAll from
            // disposing an object already handed to the output handler.
            setNameWithHistory(matureSample, AlgoOutputNamingTools.createExtraTaggedName(reportName, "grouped on mature"));
            resultObjectManager.deregisterClcObject(matureSample);
            post(MATURE_SAMPLE_CHANNEL, outputHandler, matureSample, "miRNA Quantification Grouped on Mature");

            setNameWithHistory(mirnaSeedTable, AlgoOutputNamingTools.createExtraTaggedName(reportName, "grouped on seed"));
            resultObjectManager.deregisterClcObject(mirnaSeedTable);
            post(SEED_TABLE_CHANNEL, outputHandler, mirnaSeedTable, "miRNA Quantification Grouped on Seed");

            // Export the reference sample if user select that option
            boolean shouldExportReferenceSample = parameters.outputGroupedOnCustomDatabasesKey.get();
            // The reference sample is posted only when this option is set, but it is deregistered
            // in either case on the next line.
            if (shouldExportReferenceSample) {
                setNameWithHistory(referenceSample, AlgoOutputNamingTools.createExtraTaggedName(reportName, "grouped on custom databases"));
                post(REFERENCE_SAMPLE_CHANNEL, outputHandler, referenceSample, "grouped on custom databases");
            }
            resultObjectManager.deregisterClcObject(referenceSample);
            // Unmapped reads are posted under the same rule, controlled by their own option.
            if (parameters.outputUnmappedReadsKey.get()) {
                setNameWithHistory(unmappedReads, AlgoOutputNamingTools.createExtraTaggedName(reportName, "unmapped reads"));
                post(UNMAPPED_READS_CHANNEL, outputHandler, unmappedReads, "unmapped reads");
            }
            resultObjectManager.deregisterClcObject(unmappedReads);

            // Build a quantification report
            if (parameters.createReport.get()) {
                // The report is built only when createReport is set; alignParametersToChannelUse
                // sets it when the report channel is used.
                List<ReportElement> reportElements = buildReportElements(parameters, spikeInReportElement, quantificationResult, seedtableResult, sampleBundle, matureSample, referenceSample);
                // done() finishes the sample report builder, carrying the spike-in data item when
                // there is one.
                saveReport(reportName, new SimpleReport(reportElements, REPORT_NAME, sampleReportBuilder.done()), outputHandler);
            }
        } finally {
            // Disposes every object still registered, both on normal completion and when an
            // exception is thrown.
            resultObjectManager.disposeAll();
        }

    }

    /**
     * Starts an activity and sets its name
     */
    private static Activity startActivity(Activity parentActivity, OutputHandler outputHandler, String activityName, double activitySize, Algo algo) throws InterruptedException {
        // Checking for a stop request first means a cancelled run throws before it posts the
        // status of a new stage.
        parentActivity.checkStop();
        outputHandler.postStatus(activityName, algo);
        // The child activity covers activitySize of the parent's progress, for example 0.3 for
        // each counting or grouping stage.
        Activity childActivity = parentActivity.getChildActivity(activitySize);
        childActivity.setCurrentActivity(activityName);
        return childActivity;
    }

    /**
     * Posts progress 1 to the activity and checks for stopping the activity
     */
    private static void finishActivity(Activity activity) throws InterruptedException {
        // Checks for a stop request before marking the stage complete, so a cancel during a stage
        // still ends the run.
        activity.checkStop();
        activity.setProgress(1);
    }

    private void setNameWithHistory(ClcObject clcObject, String name) {
        // The rename and the history entry both happen between the opening and closing of the
        // no-undo block.
        clcObject.startNoUndoBlock();
        clcObject.setName(name);
        clcObject.addHistory(AlgoHistoryTools.createEnrichedEntry(clcObject, this));
        clcObject.endNoUndoBlock();
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> used, Target<String> problems) {
        // Each optional output option is set true exactly when its channel is used; for example, a
        // run that uses only the mature and seed outputs gets all three set false, so it builds no
        // report and posts no reference sample or unmapped reads.
        super.alignParametersToChannelUse(used, problems);
        QuantifySmallRnaParameters parameters = createParameters(getParameters());
        parameters.createReport.put(used.contains(REPORT_CHANNEL));
        parameters.outputGroupedOnCustomDatabasesKey.put(used.contains(REFERENCE_SAMPLE_CHANNEL));
        parameters.outputUnmappedReadsKey.put(used.contains(UNMAPPED_READS_CHANNEL));
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        QuantifySmallRnaParameters parameters = createParameters(getParameters());
        // Enabling spike-ins without choosing a control is reported as a problem instead of
        // failing later in calculate.
        if (parameters.enableSpikeInsKey.get() && parameters.spikeInsKey.get() == null) {
            problems.put("Spike-ins must be set when spike-ins are enabled.");
        }
        // Loads the annotation list so validateMirBase can check it for annotations and species
        // information.
        SequenceList mirbase = parameters.mirBaseKey.getClcObject(getApplicationContext());

        validateMirBase(mirbase).ifPresent(problems::put);

        // Custom database names are compared with the selected species, because the two share one
        // naming space in grouping.
        Set<String> databaseNames = parameters.customDatabasesKey.getAll().stream()
                .map(ClcUrlBean::getName)
                .collect(Collectors.toSet());
        checkSpeciesConflict(parameters.selectedSpeciesKey.getAll(), databaseNames).ifPresent(problems::put);

        // Each input is checked separately for reads longer than the allowed maximum.
        getInputObjectsIteratorProvider().forEach(input -> addReadLengthIssue(problems, input)
        );

        // The custom database objects are fetched again for each input, and each input is compared
        // against all of them.
        getInputObjectsIteratorProvider().forEach(input -> addCustomDatabaseConflict(problems, input, parameters)
        );
    }

    private void addCustomDatabaseConflict(Target<String> problems, ClcObject input, QuantifySmallRnaParameters parameters) {
        List<ClcObject> customDatabases = parameters.customDatabasesKey.getClcObjects(getApplicationContext());
        checkCustomDatabaseConflict(customDatabases, input).ifPresent(problems::put);
    }

    private void addReadLengthIssue(Target<String> problems, ClcObject input) {
        checkReadLength(input).ifPresent(problems::put);
    }

    /**
     * Returns at most one message: the first failing check wins, and an empty Optional means the
     * list passed.
     */
    static Optional<String> validateMirBase(SequenceList seqList) {
        if (!MirBaseTools.isValidMirBase(seqList)) {
            return Optional.of("miRBase must contain miRNA annotations.");
        }

        // Only the first sequence is checked for species information
        for (MovableSequenceIterator iterator = seqList.getSequenceIterator(); iterator.hasNext(); ) {
            Sequence sequence = iterator.next();
            if (!MirAnnotationSet.hasLatinName(sequence)) {
                return Optional.of("miRBase sequence " + sequence.getName() + " did not contain species information.");
            }
            // Stops after the first sequence; if the list has no sequences, the loop body never
            // runs and no species message is produced.
            break;
        }
        return Optional.empty();

    }

    /**
     * Uses equals on the objects, and returns only the first matching database's message.
     */
    static Optional<String> checkCustomDatabaseConflict(List<ClcObject> customDatabases, ClcObject input) {
        for (ClcObject clcObject : customDatabases) {
            if (input.equals(clcObject)) {
                return Optional.of(input.getName() + " is used both as custom database and as input.");
            }
        }
        return Optional.empty();
    }

    public static Optional<String> checkReadLength(ClcObject input) {
        // Starts at Integer.MIN_VALUE, so if the length scan leaves it unchanged (for example, an
        // input with no sequences) the check passes.
        SingleInt maxLength = new SingleInt(Integer.MIN_VALUE);
        SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, maxLength, input);
        // Only a read strictly longer than the limit fails: a longest read equal to
        // MAX_READ_LENGTH passes, and one base more produces the message, formatted with digit
        // grouping by %,d.
        return MAX_READ_LENGTH < maxLength.n ?
                Optional.of(String.format("Maximum read length allowed is %,d bp", MAX_READ_LENGTH)) : Optional.empty();
    }

    static Optional<String> checkSpeciesConflict(List<String> selectedSpeciesOrAll, Set<String> customDatabaseNames) {
        // Copies the list first, so retainAll leaves the caller's list unchanged; for example,
        // species {A, B} and databases {B, C} give conflicts {B}, and the message ends with "[B]".
        Set<String> conflicts = new HashSet<>(selectedSpeciesOrAll);
        conflicts.retainAll(customDatabaseNames);
        if (conflicts.isEmpty()) {
            return Optional.empty();
        } else {
            return Optional.of("Databases may not have the name of a selected species " + conflicts);
        }
    }

    /**
     * Names and posts a miRNA report
     */
    private void saveReport(String reportName, Report report, OutputHandler outputHandler) throws InterruptedException, AlgoException {
        String description = "miRNA Quantification Report";
        // The description serves both as the name tag and as the label given to post.
        CombineReportUtils.setNameAndHistory(report, reportName, AlgoOutputNamingTools.createExtraTaggedName(reportName, description), this);
        post(REPORT_CHANNEL, outputHandler, report, description);
    }


    /**
     * Section order is the summary, the spike-ins (only when present), the read quantification,
     * mature grouping, the reference sequences, and then every seed table report.
     */
    private List<ReportElement> buildReportElements(QuantifySmallRnaParameters parameters, ReportElement spikeInElement, QuantificationResult quantificationResult, SeedTableResult seedtableResult, SmallRnaSampleBundle sampleBundle, SmallRnaMatureSample matureSample, SmallRnaReferenceSample referenceSample) {

        List<ReportElement> reportElements = new ArrayList<>();
        reportElements.add(createSummaryElement(parameters, sampleBundle.getSample().getSizeDescription()));
        if (spikeInElement != null) {
            reportElements.add(spikeInElement);
        }
        reportElements.add(quantificationResult.getReport());
        reportElements.add(sampleBundle.getReportElement());
        reportElements.add(new ReferenceSequencesSampleReportBuilder().createReferenceSequencesSampleReportSection(matureSample, referenceSample));

        reportElements.addAll(seedtableResult.getReports());
        return reportElements;
    }

    private ReportElement createSummaryElement(QuantifySmallRnaParameters parameters, String sampleSize) {
        ReportCompositeElement reportElement = new ReportCompositeElement();
        reportElement.setCaption("Quantification summary");
        // For example, with spike-ins off the sentence reads "...was performed in a sample not
        // using spike-ins."; the sample size text comes from the mature sample.
        String text = "Quantification of " + sampleSize
                + " was performed in a sample " + (parameters.enableSpikeInsKey.get() ? "" : "not ") + "using spike-ins.";
        reportElement.addReportElement(new ReportTextElement(text));
        return reportElement;
    }

    /**
     * As a permission controller, this class denies all permissions on any object, while the three
     * methods below grant no notify, reserved or warn permissions.
     */
    @Override
    public Permissions getDeniedPermissions(ClcObject ClcObject, Object owner) {
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject ClcObject, Object owner) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject ClcObject, Object owner) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject ClcObject, Object owner) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // Supplies the explanation text for the denied permissions, for example "Quantify miRNA is
        // in progress".
        return getName() + " is in progress";
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        // Returns the same typed wrapper that validation uses, so the interpreter and the checks
        // read the same keys.
        return createParameters(parameters);
    }
}
