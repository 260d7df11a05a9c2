/*
 * Runs RNA-seq analysis on nucleotide read objects and posts up to five kinds of output: gene
 * expression, transcript expression, a read mapping track, unmapped read lists and a report.
 * checkParametersAndInput and alignParametersToChannelUse prepare and check the parameters.
 * calculate then assembles an RnaSeqImplementorInput from references, optional consumers and
 * callbacks, runs RnaSeqImplementor.compute, and turns the collected results into outputs, each
 * carrying its own copy of one history entry. A TemporaryObjectManager owns the intermediate
 * objects; each one is disposed or released once its outputs exist. The static initializer
 * registers thirteen sample report summary elements, each of which reads one value back out of the
 * RNA-seq report tables.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqInterpreter;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.report.query.ReportQuerying;
import com.zalvevio.api.clc.report.query.ReportQueryingException;
import com.zalvevio.api.clc.report.query.ReportTableQuerying;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryEvaluation;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryOperator;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistrant;
import com.zalvevio.api.clc.report.summary.SampleReportSummaryRegistry;
import com.zalvevio.api.clc.report.summary.SummaryElementCalculatorInput;
import com.zalvevio.api.clc.report.summary.support.NumericSummaryEvaluations;
import com.zalvevio.api.clc.report.summary.support.SummaryNames;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TrimTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifier;
import com.zalvevio.api.genomics.base.algo.rnaseq.rna.RnaSeqAlgoFacade;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.api.genomics.base.rnaseq.AlgoRnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceValidator;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqReportIdentifiers;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqSampleReportSummaryIdentifiers;
import com.zalvevio.api.genomics.base.rnaseq.readmapper.RnaSeqReadMapperRegistry;
import com.zalvevio.api.genomics.base.rnaseq.support.RnaSeqChannels;
import com.zalvevio.api.genomics.base.rnaseq.support.RnaSeqValidation;
import com.zalvevio.api.server.command.client.PublicCommandKeys;
import com.zalvevio.genomics.base.algo.assembly.cell.CollectingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.TrackMatchConsumerIndexImpl;
import com.zalvevio.genomics.base.algo.rnaseq.rna.computer.RnaSeqInterpreterAsRnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.IntermediateResultsConsumer;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqAlgoExpressionBuilderProvider;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementor;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorInput;
import com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqReportConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only one run of this algorithm may hold its resources at a time. As a permission controller, it
 * denies every permission on any object it is asked about and reports none as notify, reserved or
 * warn permissions.
 */
@Exclusive
public class RnaSeqAlgo extends Algo implements PermissionController {

	/**
	 * The ID used to identify this type of algorithm.
	 */
	public static final String ID = PublicCommandKeys.RNA_SEQ_COMMAND_KEY;


	/**
	 * The version of this type of algorithm.
	 */
	public static final double VERSION = 2.80;


	/**
	 * The algorithm name. Must be self explaining and not end with a period
	 */
	public static final String NAME = "RNA-Seq Analysis";
	/**
	 * Used as the report type name by every sample report summary registrant through
	 * AbstractRnaSeqSampleReportSummaryRegistrant, while NAME is the algorithm's own display name.
	 */
	public static final String NAME_FOR_COMBINE_REPORT = "RNA-Seq analysis";

	/**
	 * The serial version UID. If we change the inputs/outputs or improve the
	 * algorithm so that we get new results (same settings, same data, but new
	 * results), then update this.
	 */


	public static long algoVersionUID = -8862059730329039007L;
	/**
	 * Starts true, so the run can be suspended until compute says otherwise. It is written only by
	 * the inner RnaSeqAlgoRnaSeqContext, through markSuspendable and markNotSuspendable, and read
	 * by isSuspendable.
	 */
	private boolean suspendable = true;

	/**
	 * The tag used in the name of the report.
	 */
	public static final String REPORT_TAG = "RNA-Seq report";

	// Channel descriptions -------------------------------------------------

	/** Input channel. */
	public static final ChannelDescription<NucleotideSequenceSource> INPUT = RnaSeqChannels.INPUT;

	/**
	 * Output channel for reads that did not map; calculate fills it only when the createSeqList
	 * flag is set.
	 */
	public static final ChannelDescription<NucleotideSequenceList> NOT_MAPPED = RnaSeqChannels.NOT_MAPPED;

	/** Report channel. */
	public static final ChannelDescription<Report> REPORT = RnaSeqChannels.REPORT;

	/**
	 * Always posted when calculate completes normally, because convertToTrack always builds a gene
	 * track.
	 */
	public static final ChannelDescription<ExpressionTrack> GENE_EXPRESSION = RnaSeqChannels.GENE_EXPRESSION;
	/**
	 * Posted only when a transcript track was built and the library type is not three-prime
	 * sequencing.
	 */
	public static final ChannelDescription<ExpressionTrack> TRANSCRIPT_EXPRESSION = RnaSeqChannels.TRANSCRIPT_EXPRESSION;

	/**
	 * Receives the read mapping track, after spike-in chromosomes have been removed when a
	 * spike-in control is set.
	 */
	public static final ChannelDescription<MatchTrack> MATCH_TRACK = RnaSeqChannels.MATCH_TRACK;



	// "Fudge" factors to distribute progressMeasurer amongst sub-activities

	/**
	 * The part of the overall calculations that is spent on RNA-Seq.
	 */
	private static final double RUN_RNA_SEQ_FRACTION = 0.65;

	/**
	 * The part of the overall calculations that is spent on mapping.
	 */
	private static final double FINALIZE_MAPPING_FRACTION = 0.2;


	/**
	 * The part of the overall calculations that is spent on collecting unmapped
	 * reads.
	 */
	private static final double FINALIZE_UNMAPPED_FRACTION = 0.05;


	/**
	 * The part of the overall calculations that is spent on generating report.
	 */
	private static final double FINALIZE_REPORT_FRACTION = 0.05;

	// Output names ---------------------------------------------------------

	public static final String GENE_TRACK = "GE";

	/**
	 * GENE_TRACK and this tag are passed with the first input's name to createRetaggedName, giving
	 * the names of the gene and transcript expression tracks.
	 */
	public static final String TRANSCRIPT_TRACK = "TE";

	/**
	 * Retagged onto the first input's name in the same way for the read mapping track.
	 */
	public static final String READS_TRACK = "RNA-Seq reads"; // The name used if track not renamed

	/**
	 * Retagged onto the first input's name for the unmapped read lists.
	 */
	public static final String UNMAPPED_READS = "Unmapped reads"; // The name used if one seq list and not renamed

	/**
	 * Upper bound on reads per split, handed unchanged to RnaSeqImplementorInput. The two shorter
	 * constructors set it to 10,000,000.
	 */
	private final long maxReadsPerSplit;

	/**
	 * Only getSeparateIndexChromosomes is read from these settings, when calculate creates the
	 * references.
	 */
	private final RnaSeqAlgoFacade.RnaSeqSettings settings;

	// Static initializer --------------------------------------------------

	static {
		// Runs once, when the class is first initialized, so the section builder, the summary
		// elements and the read mapper are in place before any instance exists.
		RnaSeqSectionBuilder.registerRnaSeqSectionBuilder();

		// Sample report summary
		SampleReportSummaryRegistry registry = SampleReportSummaryRegistry.getInstance();
		// Thirteen summary registrants are registered in this order. Each one is a singleton held
		// in a static field of its nested class.
		registry.register(DetectedSpikeInsSampleReportSummaryRegistrant.DETECTED_SPIKE_INS);
		registry.register(SpikeInCorrelationSampleReportSummaryRegistrant.SPIKE_IN_CORRELATION);
		registry.register(ReadsMappingToSpikeInsSampleReportSummaryRegistrant.READS_MAPPING_TO_SPIKE_INS);
		registry.register(PercentageMappedForwardReportSummaryRegistrant.MAPPED_FORWARD);
		registry.register(PercentageMappedReverseReportSummaryRegistrant.MAPPED_REVERSE);
		registry.register(PercentageWrongStrandReportSummaryRegistrant.WRONG_STRAND);
		registry.register(PercentageMappedSingleSampleReportSummaryRegistrant.MAPPED_SINGLE_READS);
		registry.register(PercentageMappedPairedSampleReportSummaryRegistrant.MAPPED_PAIRED_READS);
		registry.register(PercentageMappedBrokenPairsSampleReportSummaryRegistrant.MAPPED_BROKEN_PAIRED_READS);
		registry.register(ReadThroughAdaptersSampleReportSummaryRegistrant.READ_THROUGH_ADAPTERS);
		registry.register(PercentageMappedToRnaSampleReportSummaryRegistrant.MAPPED_RRNA);
		registry.register(TranscriptCoverageBiasSampleReportSummaryRegistrant.TRANSCRIPT_COVERAGE_BIAS);
		registry.register(TranscriptCoverageVeryLongSampleReportSummaryRegistrant.TRANSCRIPT_COVERAGE_VERY_LONG);

		// Makes the classic read mapper available through RnaSeqReadMapperRegistry.
		RnaSeqReadMapperRegistry.register(ClassicRnaSeqReadMapperRegistrant.INSTANCE);
	}

	/**
	 * Empty on purpose. Calling any static method forces class initialization, so a call here runs
	 * the static registrations above without building an algorithm.
	 */
	public static void touch() {
	}

	/**
	 * Delegates with default settings, which in turn sets the default limit of 10,000,000 reads
	 * per split.
	 */
	public RnaSeqAlgo(final ApplicationContext applicationContext) {

		this(applicationContext, new RnaSeqAlgoFacade.RnaSeqSettings());
	}

	public RnaSeqAlgo(ApplicationContext context, RnaSeqAlgoFacade.RnaSeqSettings settings) {
		// Fixes the split size at 10,000,000 reads for callers that only pass settings.
		this(context, settings, 10_000_000L);
	}

	/**
	 * Sets up one input channel and five output channels. Every output channel is declared here
	 * even though calculate may skip some of them, depending on the parameter flags.
	 */
	public RnaSeqAlgo(final ApplicationContext applicationContext, RnaSeqAlgoFacade.RnaSeqSettings settings, long maxReadsPerSplit) {

		super(applicationContext);
		this.maxReadsPerSplit = maxReadsPerSplit;
		this.settings = settings;
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(GENE_EXPRESSION.createDefaultOutputChannel());
		addOutputChannel(MATCH_TRACK.createDefaultOutputChannel());
		addOutputChannel(TRANSCRIPT_EXPRESSION.createDefaultOutputChannel());
		addOutputChannel(NOT_MAPPED.createDefaultOutputChannel());

		addOutputChannel(REPORT.createDefaultOutputChannel());
	}

    /**
     * Turns the set of channels the caller actually uses into the createReadsTrack, createReport
     * and createSeqList flags. calculate later reads these flags through a new interpreter built
     * over the same parameters, so they decide which consumers are built. Asking for the
     * transcript channel together with three-prime sequencing adds a problem message rather than
     * throwing.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        // getRnaSeqParams wraps the current parameters, so the values written below go into the
        // algorithm's parameter set.
        RnaSeqInterpreter params = getRnaSeqParams();
        params.createReadsTrack.put(usedChannels.contains(MATCH_TRACK));
        params.createReport.put(usedChannels.contains(REPORT));
        params.createSeqList.put(usedChannels.contains(NOT_MAPPED));

        // Three prime sequencing cannot produce transcript expression
        if (params.libraryType.get() == RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING && usedChannels.contains(TRANSCRIPT_EXPRESSION)) {
            // Only records the problem; it is up to the caller to refuse to run.
            alignmentProblems.put("Transcript Expression tracks cannot be produced for " + RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING.getName());
        }
    }

    /**
     * Reflects the most recent markSuspendable or markNotSuspendable call made during compute, and
     * is true before any run.
     */
    @Override
	public boolean isSuspendable() {
		return this.suspendable;
	}

	/**
	 * A single interpreter covers all parameters of this algorithm.
	 */
	@Override
	public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
		return CreateList.of(new RnaSeqInterpreter(parameters));
	}

	/**
	 * Collects every problem instead of stopping at the first, so the user sees the spike-in,
	 * per-input and reference problems together.
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		RnaSeqInterpreter pRNA = getRnaSeqParams();

		// With SPIKE_IN selected, a spike-in control must also be chosen. Other spike-in options
		// skip the check.
		if (pRNA.spikeInOptions.get().equals(RnaSeqInterpreter.SpikeInSettings.SPIKE_IN)) {
			if (pRNA.spikeIn.get() == null) {
				problems.put("A Spike-In control should be selected.");
			}
		}

		Iterator<?> iterator = this.getInputObjectsIteratorProvider().iterator();
		while (iterator.hasNext()) {
			// Each input object is treated both as a generic object, for the paired and
			// feature-type checks, and as a nucleotide source for validation.
			ClcObject o = (ClcObject) iterator.next();
			NucleotideSequenceSource input = (NucleotideSequenceSource) o;
            RnaSeqInterpreter.StrandSpecific strandSpecific = pRNA.strandSpecific.get();
            // A null message means the input passed validation for the chosen strand setting.
            String validateMessage = RnaSeqInputSequenceValidator.validateInputSequence(input, strandSpecific);

            if (validateMessage != null) {
                problems.put(validateMessage);
            }
            
            // Paired read lists that carry trim features are rejected, naming the object, e.g.
            // "Paired reads with trim annotations are not supported: sampleA".
            if (PairedSequenceListTools.isValidPairedSequenceList(o)) {
            	if (SequenceTools.getFeatureTypes(SequenceType.REGULAR, o).contains(TrimTools.TRIM_FEATURE_TYPE)) {
            		problems.put(String.format("Paired reads with trim annotations are not supported: %s", o.getName()));
            	}
            }
		}

        // Reference validation runs on the parameters as seen through the RnaSeqParameters
        // adapter, the same view calculate hands to the implementor.
        RnaSeqValidation.validateReference(new RnaSeqInterpreterAsRnaSeqParameters(pRNA), this.getApplicationContext(), problems);
	}


	/**
	 * Builds the implementor input, runs the computation, then finalizes outputs in a fixed order:
	 * gene track, transcript track, match track, dispose references, unmapped reads, report. The
	 * references must outlive createTrack and convertToTrack, which both read them.
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
			throws AlgoException, InterruptedException {

        ApplicationContext context = this.getApplicationContext();

        // Without the mapper executable, a message is posted and the method returns before
        // anything is allocated, so no output is produced.
        if (!CommandLineCall.isAvailable(context, "clc_mapper_ilo")) {
            handler.postMessage("Mapper executables are not available. Read mapping cannot be performed.", this);
            return;
        }

		// A fresh interpreter over the parameters, which by now hold the channel flags set in
		// alignParametersToChannelUse.
		RnaSeqInterpreter params = new RnaSeqInterpreter(this.getParameters());

		// Collect the read objects
		List<NucleotideSequenceSource> readObjects = new ArrayList<>();
        // The iterator is drained into readObjects here; this list is what the implementor
        // receives.
        KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();

        while (inputObjectsIterator.hasNext()) {
            NucleotideSequenceSource readObject = (NucleotideSequenceSource) inputObjectsIterator.next();
            readObjects.add(readObject);
        }
		// At least one input object is needed: with an empty list get(0) throws
		// IndexOutOfBoundsException. Every output name is derived from the first object's name.
		String baseOutputName = readObjects.get(0).getName();

		// Every temporary object registered here is released by disposeAll in the finally block,
		// whichever way the method ends.
		TemporaryObjectManager tom = new TemporaryObjectManager();

		try {


			// The builder gathers all implementor inputs; finish turns them into the immutable
			// input passed to compute.
			RnaSeqImplementorInput.Builder inputBuilder = RnaSeqImplementorInput.begin();

			inputBuilder.readObjects(readObjects);

			RnaSeqParameters rnaSeqParameters = new RnaSeqInterpreterAsRnaSeqParameters(params);
			inputBuilder.params(rnaSeqParameters);

			// Expression builder

			RnaSeqAlgoExpressionBuilderProvider expressionBuilderProvider = new RnaSeqAlgoExpressionBuilderProvider(params, context);
			// Registered so it is released on failure. On success it is disposed explicitly at the
			// end, after convertToTrack has read its expression builder.
			tom.registerCleanupable(expressionBuilderProvider);
			inputBuilder.expressionBuilderProvider(expressionBuilderProvider);

			// References

			ReferencesRnaSeq references = ReferencesRnaSeq.create(rnaSeqParameters, settings.getSeparateIndexChromosomes(), context);
			tom.registerCleanupable(references);
			inputBuilder.references(references);
			Genome genome = references.getGenome();

			// Read mapping

			TrackMatchConsumerIndexImpl matchConsumers;

			// Match consumers exist only when a reads track was requested; null signals the later
			// match-track step to skip.
			if (params.createReadsTrack.get()) {
				matchConsumers = new TrackMatchConsumerIndexImpl(genome);
				tom.registerCleanupable(matchConsumers);
				inputBuilder.matchConsumers(matchConsumers);
			} else {
				matchConsumers = null;
			}

			CollectingReadConsumerIndex readConsumers;

			// The discard-empty collector is built only when unmapped read lists were requested;
			// null makes the unmapped step call skipActivity instead.
			if (params.createSeqList.get()) {
				readConsumers = CollectingReadConsumerIndex.createDiscardEmpty();
				tom.registerCleanupable(readConsumers);
				inputBuilder.readConsumers(readConsumers);
			} else {
				readConsumers = null;
			}

			// Intermediate results consumer

			RnaSeqAlgoIntermediateResultsConsumer irConsumer = new RnaSeqAlgoIntermediateResultsConsumer();
			inputBuilder.irConsumer(irConsumer);
			// Hook called after the common inputs are set, so a subclass can add or override
			// builder values before finish.
			this.additionalPopulateInput(inputBuilder);

			// Report

			RnaSeqAlgoReportConsumer reportConsumer;

			// The report consumer exists only when a report was requested. The same flag is
			// checked again later, so reportConsumer is non-null whenever it is read.
			if (params.createReport.get()) {
				reportConsumer = new RnaSeqAlgoReportConsumer();
				inputBuilder.reportConsumer(reportConsumer);
			} else {
				reportConsumer = null;
			}

			inputBuilder.maxReadsPerSplit(maxReadsPerSplit);

			RnaSeqImplementorInput input = inputBuilder.finish();

			// Measure progress
			Activity rnaSeqActivity = startActivity(handler, "Compute RNA-seq", RUN_RNA_SEQ_FRACTION);

			// Gives compute access to the handler, the temporary object manager and the RNA-seq
			// activity, and lets it toggle the outer suspendable flag.
			RnaSeqContext ctx = new RnaSeqAlgoRnaSeqContext(handler, tom, rnaSeqActivity);

			try {
				// An empty-input exception ends the run quietly with a message; any other
				// computation failure is wrapped in AlgoException.
				RnaSeqImplementor.compute(input, ctx);
			} catch(RnaSeqComputerEmptyInputException e) {

				// Cleanup
				tom.disposeCleanupables(new Cleanupable[]{references, expressionBuilderProvider});

				if (matchConsumers != null) {
					tom.disposeCleanupable(matchConsumers);
				}

				if (readConsumers != null) {
					tom.disposeCleanupable(readConsumers);
				}

				// Abort message
				handler.postMessage(e.getMessage(), this);
				// Returns without posting outputs; the finally block still calls disposeAll.
				return;
			} catch(RnaSeqComputerException e) {
				throw new AlgoException(e);
			}

			// The builder was filled during compute; convertToTrack iterates it per chromosome
			// through its WhenDone accessors.
			RnaSeqExpressionBuilder expressionBuilder = expressionBuilderProvider.getExpressionBuilder();

			// Tracks

			RnaSeqTracks tracks = convertToTrack(params, baseOutputName, expressionBuilder, references);

			// Get history
			PairedDistanceMap pairedDistanceMap = irConsumer.getPairedDistanceMap();
			HistoryEntry historyEntry = createHistoryEntry(IteratorTools.getList(inputObjectsIterator), pairedDistanceMap, irConsumer.getUmiReadCountingStatusString(), this);

			// Add history to gene track and post

			ExpressionTrack geneTrack = tracks.getGeneTrack();
			// Every output receives its own copy of this one entry; the entry built by
			// createHistoryEntry is never attached itself.
			addHistory(geneTrack, new HistoryEntry(historyEntry)); // Copy
			post(GENE_EXPRESSION, handler, geneTrack, "Gene expression");

			// Add history to transcript track and post

			ExpressionTrack transcriptTrack = tracks.getTranscriptTrack();

			// Null when the reference has no transcript annotations and the expression builder
			// reports no transcripts.
			if (transcriptTrack != null) {

				// Three prime sequencing: the transcript track is not posted
				if (params.libraryType.get() == RnaSeqInterpreter.RnaLibraryType.THREE_PRIME_SEQUENCING) {
					// The track is built but not posted. Its usage count is raised and then
					// lowered, the same pair applied below to the match track that the
					// spike-in-free copy replaces.
					transcriptTrack.increaseUsage();
					transcriptTrack.decreaseUsage();
				} else {
					addHistory(transcriptTrack, new HistoryEntry(historyEntry)); // Copy
					post(TRANSCRIPT_EXPRESSION, handler, transcriptTrack, "Transcript expression");
				}
			}

			// Read mapping track

            SpikeInControl control = rnaSeqParameters.getSpikeIn(context);

			if (matchConsumers != null) {
				// Used both as the expected count passed to createTrack and, with grouping
				// separators from "%,d", in the status text shown while finalizing.
				long mappedReadCount = irConsumer.getMappedReadsCount();

				Activity finalizeMapping = startActivity(handler, String.format("Finalizing %s (%s)", irConsumer.getMappingsString(), StringTools.getCountString(mappedReadCount, "read", "%,d")), FINALIZE_MAPPING_FRACTION);

				// Needs the references, which is why they are disposed only after this block.
				MatchTrack track = matchConsumers.createTrack(references, AlgoOutputNamingTools.createRetaggedName(baseOutputName, READS_TRACK), mappedReadCount, finalizeMapping);

				MatchTrack noSpikeInMatchTrack;
				// With a control, a new track is built from the non-spike-in chromosomes and the
				// full track is released; without one, the full track is posted as it is.
				if (control != null) {
					// Remove spike in tracklets from final match track
					noSpikeInMatchTrack = removeSpikeInsFromMatchTrack(track, control);
					track.increaseUsage();
					track.decreaseUsage();
				} else {
					noSpikeInMatchTrack = track;
				}

				addHistory(noSpikeInMatchTrack, new HistoryEntry(historyEntry));

				post(MATCH_TRACK, handler, noSpikeInMatchTrack, "RNA-seq read mapping");

				endActivity(finalizeMapping);

				// Once its track has been posted, the consumer index is removed from the manager
				// so disposeAll no longer cleans it up.
				tom.deregisterCleanupable(matchConsumers);
			}

			// Nothing after this point reads the references, so they are released before the
			// unmapped reads and the report are finalized.
			tom.disposeCleanupable(references);

			// Unmapped reads

			if (readConsumers != null) {
				Activity finalizeUnmapped = startActivity(handler, "Collecting unmapped reads", FINALIZE_UNMAPPED_FRACTION);

				// May return several lists; each one gets its own history copy and all of them are
				// posted together.
				List<NucleotideSequenceList> unmapped = readConsumers.createSequenceLists(AlgoOutputNamingTools.createRetaggedName(baseOutputName, UNMAPPED_READS), finalizeUnmapped);

				for (SequenceList list : unmapped) {
					addHistory(list, new HistoryEntry(historyEntry));
				}

				post(NOT_MAPPED, handler, unmapped, "Unmapped reads");

				endActivity(finalizeUnmapped);

				tom.deregisterCleanupable(readConsumers);
			} else {
				// Even when the step is skipped, its share of progress is marked complete so the
				// overall progress still advances by 0.05.
				skipActivity(FINALIZE_UNMAPPED_FRACTION);
			}


			// Report

			if (params.createReport.get()) {
				Activity finalizeReport = startActivity(handler, "Creating report", FINALIZE_REPORT_FRACTION);

				Report report = reportConsumer.getReport();
				// The rename happens inside a no-undo block, so it is not recorded as an undoable
				// edit.
				report.startNoUndoBlock();
				report.setName(AlgoOutputNamingTools.createRetaggedName(baseOutputName, REPORT_TAG));
				report.endNoUndoBlock();
				addHistory(report, new HistoryEntry(historyEntry));
				post(REPORT, handler, report);

				endActivity(finalizeReport);
			} else {
				skipActivity(FINALIZE_REPORT_FRACTION);
			}

			// Cleanup
			tom.disposeCleanupable(expressionBuilderProvider);

		} finally {
			// Runs on normal completion, on the empty-input return and on any exception, so no
			// registered temporary object outlives the call.
			tom.disposeAll();
		}
	}


	/** Removes SpikeIn tracklets from the given match track */
	private MatchTrack removeSpikeInsFromMatchTrack(MatchTrack track, SpikeInControl control) {
		// The new genome keeps the track's name and chromosome order but drops every chromosome
		// that belongs to the spike-in genome.
		Genome newGenome = createGenomeWithoutSpikeIns(track, control);
		MatchTrackBuilder trackBuilder = FactoryManager.getInstance().getTrackFactory().createMatchTrackBuilder(track.getName(), newGenome);

		for (Chromosome chr : newGenome) {
			// For each remaining chromosome, createObject is called on the original tracklet and
			// the result is added to the new builder.
			trackBuilder.add((MatchTracklet) track.getTracklet(chr).createObject());
		}

		return trackBuilder.finish();
	}

	/**
	 * Kept chromosomes stay in the original order because of the LinkedHashSet. A null control
	 * keeps every chromosome, e.g. chromosomes 1, 2 and a spike-in contig with a control become
	 * just 1 and 2.
	 */
	private <T> Genome createGenomeWithoutSpikeIns(Track<T> track, SpikeInControl control) {
		Set<Chromosome> chromosomes = new LinkedHashSet<>();
		for (Chromosome chr : track.getGenome()) {
			if (control == null || !control.getGenome().getChromosomes().contains(chr)) {
				chromosomes.add(chr);
			}
		}
		return new Genome(track.getGenome().getName(), chromosomes);
	}

    /**
     * Does nothing here; subclasses override it to put extra values into the builder before
     * finish.
     */
    @SuppressWarnings("unused")
	protected void additionalPopulateInput(RnaSeqImplementorInput.Builder inputBuilder) {
	}

	/**
	 * Non-static so that markSuspendable and markNotSuspendable can write the enclosing
	 * algorithm's suspendable field.
	 */
	private class RnaSeqAlgoRnaSeqContext extends AlgoRnaSeqContext {

		public RnaSeqAlgoRnaSeqContext(OutputHandler outputHandler, TemporaryObjectManager tom, Activity activity) {
			super(RnaSeqAlgo.this, outputHandler, tom, activity);
		}

		@Override
		public void markSuspendable() {
			suspendable = true;
		}

		@Override
		public void markNotSuspendable() {
			suspendable = false;
		}
	}

	// History -------------------------------------------------------------


	private static void addHistory(ClcObject object, HistoryEntry he) {
		// Wraps the history addition in a no-undo block so it does not appear as an undoable edit
		// on the object.
		object.startNoUndoBlock();
		object.addHistory(he);
		object.endNoUndoBlock();
	}

	/**
	 * Builds the entry from the algorithm and its parameters. When paired distances exist, it sets
	 * a comment listing one range per read object. A non-null UMI status string is then appended
	 * on a new line, or used alone if the comment is blank.
	 */
	public static HistoryEntry createHistoryEntry(List<ClcObject> input, PairedDistanceMap pairedDistanceMap, String umiReadCountingStatusString, Algo algo) {

		HistoryEntry he =  AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, algo);

		new RnaSeqInterpreter(algo.getParameters()).enrichHistoryEntry(he, input, algo.getApplicationContext());

		// A null or empty map leaves the comment from enrichHistoryEntry untouched.
		if (pairedDistanceMap != null && !pairedDistanceMap.isEmpty()) {

			StringBuilder comment = new StringBuilder("\nEstimated paired distance range(s):");
			Map<? extends Named, PairDistResult> distancesByReads = pairedDistanceMap.getMap();
			for (Map.Entry<? extends Named, PairDistResult> entry : distancesByReads.entrySet()) {
                // Each line is indented by four spaces, e.g. "\n    sampleA: 150 to 400 bp".
                comment.append("\n    ").append(formatPairDistResult(entry.getValue(), entry.getKey()));
			}

			he.setComment(comment.toString());
		}


		if (umiReadCountingStatusString != null) {
			String comment = he.getComment();

			// A null comment is treated as empty, so with no paired distance comment the result is
			// just the UMI string, with no leading newline.
			if (comment == null) {
				comment = "";
			}

			// The newline separator is added only when a non-blank comment already exists.
			if (!comment.trim().isEmpty()) {
				comment += "\n";
			}

			comment += umiReadCountingStatusString;

			he.setComment(comment);
		}
		return he;
	}

	/**
	 * With an interval the line reads "name: 150 to 400 bp". Without one, the status short text
	 * follows the name unless the status is EVERYTHING_OKAY, which leaves just "name: ".
	 */
	private static final String formatPairDistResult(PairDistResult pdr, Named readObject) {
		StringBuilder sb = new StringBuilder();
		sb.append(readObject.getName());
		sb.append(": ");

		if (pdr.getInterval() != null) {
			sb.append(formatPairDistInterval(pdr));
		} else {
			if (pdr.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
				if (pdr.getInterval() != null) {
					sb.append(" (");
				}
				sb.append(pdr.getStatus().getShortStatusText());
				if (pdr.getInterval() != null) {
					sb.append(")");
				}
			}
		}

		return sb.toString();
	}

	private static String formatPairDistInterval(PairDistResult pdr) {

		// The "%,d" format groups digits, e.g. an interval of 1500 and 25000 gives "1,500 to
		// 25,000 bp".
		return String.format("%,d to %,d bp", pdr.getInterval().n1, pdr.getInterval().n2);
	}

	/**
	 * Pairs the two tracks made by convertToTrack; the transcript track may be null.
	 */
	private static class RnaSeqTracks {

		private final ExpressionTrack geneTrack;

		private final ExpressionTrack transcriptTrack;

		public RnaSeqTracks(ExpressionTrack geneTrack,
				ExpressionTrack transcriptTrack) {
			super();
			this.geneTrack = geneTrack;
			this.transcriptTrack = transcriptTrack;
		}

		public ExpressionTrack getGeneTrack() {
			return geneTrack;
		}

		public ExpressionTrack getTranscriptTrack() {
			return transcriptTrack;
		}

	}

	/**
	 * Builds the gene track and, when needed, the transcript track. Both use the original genome,
	 * while the loops run over the reference genome and skip its spike-in chromosomes, so
	 * spike-ins never appear in expression output.
	 */
	private RnaSeqTracks convertToTrack(RnaSeqInterpreter params, String baseOutputName, RnaSeqExpressionBuilder expressionBuilder, ReferencesRnaSeq references) throws InterruptedException {
		Genome genome = references.getGenome();
		Genome spikeInGenome = references.getSpikeInGenome();
		// Used as the genome of both track builders.
		Genome newGenome = references.getOriginalGenome();

		RnaSeqInterpreter.ExpressionValue expressionValue = params.expressionColumn.get();
		// Transcript-annotated references force a transcript track even if the expression builder
		// reports no transcripts.
		boolean forceTranscript = params.referenceType.get().hasTranscriptAnnotations();

		boolean doTranscripts = expressionBuilder.hasTranscripts() || forceTranscript;

		TrackFactory factory = FactoryManager.getInstance().getTrackFactory();

		ExpressionTrackBuilder genesExpression = factory.createExpressionTrackBuilder(AlgoOutputNamingTools.createRetaggedName(baseOutputName, GENE_TRACK), newGenome, ExpressionView.View.GENE_LEVEL);
		Set<Chromosome> spikeInChromosomes = spikeInGenome.getChromosomes();

		for (Chromosome chr : genome) {
			if (spikeInChromosomes.contains(chr)) {
				continue;
			}
			Iterator<? extends GeneStat> geneIterator = expressionBuilder.getGenesWhenDone(chr);
			// The mapping is lazy; each statistic becomes a feature using the chosen expression
			// column as the tracklet consumes it.
			Iterator<Feature> features = IteratorTools.getMappedIterator(geneIterator, gene -> gene.asFeature(expressionValue));
			// Passes no extra argument and a NullActivity, so tracklet creation reports no
			// progress of its own.
			ExpressionTracklet tracklet = factory.createExpressionTracklet(chr, features, null, NullActivity.INSTANCE);
			genesExpression.add(tracklet);
		}

		ExpressionTrack geneTrack = genesExpression.finish();
		ExpressionTrack transcriptTrack;

		// When false, no transcript tracklets are built at all and the returned holder carries
		// null.
		if (doTranscripts) {
			ExpressionTrackBuilder transcriptExpression = factory.createExpressionTrackBuilder(AlgoOutputNamingTools.createRetaggedName(baseOutputName, TRANSCRIPT_TRACK), newGenome, ExpressionView.View.TRANCRIPT_LEVEL);

			for (Chromosome chr : genome) {
				if (spikeInChromosomes.contains(chr)) {
					continue;
				}
				// Mirrors the gene loop chromosome for chromosome, reading transcript statistics
				// instead of gene statistics.
				Iterator<? extends TranscriptStat> transcriptIterator = expressionBuilder.getTranscriptsWhenDone(chr);
				Iterator<Feature> features = IteratorTools.getMappedIterator(transcriptIterator, transcript -> transcript.asFeature(expressionValue));
				ExpressionTracklet tracklet = factory.createExpressionTracklet(chr, features, null, NullActivity.INSTANCE);
				transcriptExpression.add(tracklet);
			}
			transcriptTrack = transcriptExpression.finish();
		} else {
			transcriptTrack = null;
		}


		RnaSeqTracks rnaSeqTracks = new RnaSeqTracks(geneTrack, transcriptTrack);


		return rnaSeqTracks;
	}

	// Private Impl --------------------------------------------------------


	private RnaSeqInterpreter getRnaSeqParams() {
		// A new interpreter is made on each call; all of them read and write the same underlying
		// parameters.
		RnaSeqInterpreter params = new RnaSeqInterpreter(this.getParameters());

		return params;
	}

	// Accessors -----------------------------------------------------------

	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Starts a sub-activity taking the given fraction of the overall progress
	 * and posts its status.
	 */

	private final Activity startActivity(OutputHandler handler, String activity, double fraction) throws InterruptedException {
		// checkStop runs before the status is posted, so a pending stop throws
		// InterruptedException before the sub-activity begins.
		Activity pm = getActivity().getChildActivity(fraction);
		pm.checkStop();
		pm.setCurrentActivity(activity);
		handler.postStatus(activity, this);
		return pm;
	}

	// Skip sub-activity
	private final void skipActivity(double fraction) throws InterruptedException {
		// Claims the fraction as a child activity and marks it complete at once, so skipped steps
		// still count toward total progress.
		Activity pm = getActivity().getChildActivity(fraction);
		pm.checkStop();
		pm.setProgress(1);
	}

	// End sub-activity
	private final void endActivity(Activity childProgressMeasurer) throws InterruptedException {
		// A null activity is ignored, so callers need not check.
		if (childProgressMeasurer == null) {
			return;
		}

		// Progress 1 completes the child. The following checkStop on the parent lets a stop
		// request end the run between steps.
		childProgressMeasurer.setProgress(1); // This call is the "end"
		checkStop();
	}

	// PermissionController methods ----------------------------------------

	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		// Every permission is denied on any object asked about, whatever the object or seeker.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}


	/**
	 * Built from getName, e.g. "RNA-Seq Analysis is in progress".
	 */
	public String getReason() {
		return this.getName() + " is in progress";
	}


	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}


	/**
	 * Holds the latest value from each compute callback. Until a callback fires, its field stays
	 * null, or 0 for the count.
	 */
	private static class RnaSeqAlgoIntermediateResultsConsumer implements IntermediateResultsConsumer {

		private String umiReadCountingStatusString;
		private long mappedReadsCount;
		private String mappingsString;
		private PairedDistanceMap pairedDistanceMap;

		@Override
		public void onUmiReadCountingStatusString(String umiReadCountingStatusString) {
			this.umiReadCountingStatusString = umiReadCountingStatusString;
		}

		@Override
		public void onMappingsString(String mappingsString) {
			this.mappingsString = mappingsString;
		}

		@Override
		public void onMappedReadsCount(long mappedReadsCount) {
			this.mappedReadsCount = mappedReadsCount;
		}

		@Override
		public void onPairedDistance(PairedDistanceMap pairedDistanceMap) {
			this.pairedDistanceMap = pairedDistanceMap;
		}

		public String getUmiReadCountingStatusString() {
			return umiReadCountingStatusString;
		}

		public String getMappingsString() {
			return mappingsString;
		}

		public long getMappedReadsCount() {
			return mappedReadsCount;
		}

		public PairedDistanceMap getPairedDistanceMap() {
			return pairedDistanceMap;
		}
	}

	/**
	 * Keeps the last report passed to onReport; getReport returns null if compute never called it.
	 */
	private static class RnaSeqAlgoReportConsumer implements RnaSeqReportConsumer {

		private Report report;

		@Override
		public void onReport(Report report) {
			this.report = report;
		}

		public Report getReport() {
			return report;
		}
	}

	/**
	 * Every subclass reports against the RNA-seq report identifier and the combine-report type
	 * name, so only the key, names, operator and evaluation differ between them.
	 */
	private static abstract class AbstractRnaSeqSampleReportSummaryRegistrant implements SampleReportSummaryRegistrant {

		@Override
		public List<? extends ReportIdentifier> getReportIdentifiers() {
			return List.of(RnaSeqReportIdentifiers.REPORT);
		}

		@Override
		public String getReportTypeName() {
			return NAME_FOR_COMBINE_REPORT;
		}
	}


	/**
	 * Counts detected spike-ins by parsing the detected part of a "detected/total" cell. With
	 * GREATER_EQUALS as the default operator, higher counts pass.
	 */
	public static class DetectedSpikeInsSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant DETECTED_SPIKE_INS = new DetectedSpikeInsSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.SPIKE_INS_DETECTED;

		public static final String SUMMARY_NAME = "Number of spike-ins detected";

		public static final String NAME_IN_REPORT = SUMMARY_NAME;

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			ReportQuerying querying = input.getReportQuerying();

			// tryForTable returns NULL_INSTANCE when the report has no spike-in table, which leads
			// to unavailable.
			ReportTableQuerying tableQuerying = querying.tryForTable(RnaSeqReportIdentifiers.SPIKE_IN);

			if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
				try {
					// The result is not used; a ReportQueryingException thrown here leads to
					// unavailable like any other missing cell.
					tableQuerying.forCell(RnaSeqReportIdentifiers.READS_MAPPED, RnaSeqReportIdentifiers.VALUE);

					// The value has the form "[detected]/[total]"; only the detected count is used
					String countAndTotal = tableQuerying.forCell(RnaSeqReportIdentifiers.NUMBER_DETECTED, RnaSeqReportIdentifiers.VALUE).tryGetString();
					if (countAndTotal == null) {
						return SampleReportSummaryEvaluation.unavailable();
					} else {
						// For "12/92" the first part "12" gives 12. A value without a slash is
						// parsed whole. A non-numeric first part gives unavailable.
						String[] splitAtSlash = countAndTotal.split("/");
						try {
							long count = Long.parseLong(splitAtSlash[0]);
							return NumericSummaryEvaluations.evaluateLong(input, count);
						} catch (NumberFormatException e) {
							return SampleReportSummaryEvaluation.unavailable();
						}
					}
				} catch (ReportQueryingException e) {
					return SampleReportSummaryEvaluation.unavailable();
				}
			} else {
				return SampleReportSummaryEvaluation.unavailable();
			}
		}
	}


	/**
	 * Reads a whole-number count of reads mapped to spike-ins from the spike-in table; higher
	 * values pass by default.
	 */
	public static class ReadsMappingToSpikeInsSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant READS_MAPPING_TO_SPIKE_INS = new ReadsMappingToSpikeInsSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.READS_MAPPNG_TO_SPIKE_INS;

		public static final String SUMMARY_NAME = "Reads mapped to spike-ins";

		/**
		 * The report name is derived from SUMMARY_NAME by SummaryNames, while the wizard shows
		 * SUMMARY_NAME itself.
		 */
		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByLongInTable(input, RnaSeqReportIdentifiers.SPIKE_IN, RnaSeqReportIdentifiers.READS_MAPPED, RnaSeqReportIdentifiers.VALUE);
		}
	}

	/**
	 * Reads the decimal correlation value from the spike-in table; its display name uses the
	 * Unicode superscript two.
	 */
	public static class SpikeInCorrelationSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant SPIKE_IN_CORRELATION = new SpikeInCorrelationSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.SPIKE_IN_CORRELATION;

		public static final String SUMMARY_NAME = "Spike-in correlation (R\u00b2)";

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		
		@Override
		public String getNameForReport() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.SPIKE_IN, RnaSeqReportIdentifiers.CORRELATION, RnaSeqReportIdentifiers.VALUE);

		}
	}

	/**
	 * Reads the forward-strand percentage from the strandedness table; LESS_THAN is the default
	 * operator.
	 */
	public static class PercentageMappedForwardReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_FORWARD = new PercentageMappedForwardReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_FORWARD;

		public static final String SUMMARY_NAME = "% of reads mapped forward";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.STRANDEDNESS, RnaSeqReportIdentifiers.FORWARD, RnaSeqReportIdentifiers.VALUE);
		}
	}

	/**
	 * Same as the forward case, but reads the reverse row of the strandedness table.
	 */
	public static class PercentageMappedReverseReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_REVERSE = new PercentageMappedReverseReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_REVERSE;

		public static final String SUMMARY_NAME = "% of reads mapped reverse";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.STRANDEDNESS, RnaSeqReportIdentifiers.REVERSE, RnaSeqReportIdentifiers.VALUE);
		}
	}

	/**
	 * Reads the ignored row of the strandedness table, i.e. reads dropped for mapping to the wrong
	 * strand.
	 */
	public static class PercentageWrongStrandReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant WRONG_STRAND = new PercentageWrongStrandReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_WRONG_STRAND;

		public static final String SUMMARY_NAME = "% of reads ignored (wrong strand)";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.STRANDEDNESS, RnaSeqReportIdentifiers.IGNORED, RnaSeqReportIdentifiers.VALUE);
		}
	}

	/**
	 * Reads the mapped percentage from the single-reads table; higher values pass by default.
	 */
	public static class PercentageMappedSingleSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_SINGLE_READS = new PercentageMappedSingleSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_SINGLE;

		public static final String SUMMARY_NAME = "% of single reads mapped";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.SINGLE_READS, RnaSeqReportIdentifiers.MAPPED, RnaSeqReportIdentifiers.PERCENTAGE);
		}
	}

	/**
	 * Reads the mapped percentage from the paired-reads table; higher values pass by default.
	 */
	public static class PercentageMappedPairedSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_PAIRED_READS = new PercentageMappedPairedSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_PAIRED;

		public static final String SUMMARY_NAME = "% of paired reads mapped in pairs";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.GREATER_EQUALS;
		}
		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.PAIRED_READS, RnaSeqReportIdentifiers.MAPPED, RnaSeqReportIdentifiers.PERCENTAGE);
		}
	}

	/**
	 * Reads the broken-pair percentage from the paired-reads table; LESS_THAN is the default
	 * operator.
	 */
	public static class PercentageMappedBrokenPairsSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_BROKEN_PAIRED_READS = new PercentageMappedBrokenPairsSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.PERCENTAGE_MAPPED_BROKEN_PAIRS;

		public static final String SUMMARY_NAME = "% of paired reads mapped in broken pairs";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.PAIRED_READS, RnaSeqReportIdentifiers.MAPPED_BROKEN, RnaSeqReportIdentifiers.PERCENTAGE);
		}
	}

	/**
	 * Reads the read-through adapter percentage from the adapter table.
	 */
	public static class ReadThroughAdaptersSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant READ_THROUGH_ADAPTERS = new ReadThroughAdaptersSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.READ_THROUGH_ADAPTERS;

		public static final String SUMMARY_NAME = "% of reads containing read-through adapters";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.ADAPTER, RnaSeqReportIdentifiers.READ_THROUGH_ADAPTERS, RnaSeqReportIdentifiers.PERCENTAGE);
		}
	}

	/**
	 * Reads the rRNA row of the biotype distribution table. A missing table or cell gives
	 * unavailableAllowable rather than the plain unavailable used by the spike-in count.
	 */
	public static class PercentageMappedToRnaSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant MAPPED_RRNA = new PercentageMappedToRnaSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.RRNA_CONTENTS;

		public static final String SUMMARY_NAME = "% of reads mapped to rRNA";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		
		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			ReportQuerying querying = input.getReportQuerying();
			ReportTableQuerying tableQuerying = querying.tryForTable(RnaSeqReportIdentifiers.BIOTYPES_DISTRIBUTION);

			try {
				if (tableQuerying != ReportTableQuerying.NULL_INSTANCE) {
					// The row identifier is derived from the rRNA feature type, so this depends on
					// the report naming biotype rows that way.
					Double percentageRrna = tableQuerying.forCell(RnaSeqReportIdentifiers.getBiotypeRowIdentifier(FeatureTypes.RRNA), RnaSeqReportIdentifiers.PERCENTAGE).getDecimal();
					return NumericSummaryEvaluations.evaluateDecimal(input, percentageRrna);
				}
			} catch (ReportQueryingException e) {
				// Ignore. Not available.
			}

			// Reached both when the table is absent and when the cell query throws.
			return SampleReportSummaryEvaluation.unavailableAllowable();
		}
	}

	/**
	 * Reads the bias value from the length coverage table; it defines no wizard name override of
	 * its own.
	 */
	public static class TranscriptCoverageBiasSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant TRANSCRIPT_COVERAGE_BIAS = new TranscriptCoverageBiasSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.TRANSCRIPT_COVERAGE_BIAS;

		public static final String SUMMARY_NAME = "Transcript coverage bias";

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		
		@Override
		public String getNameForReport() {
			return SUMMARY_NAME;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.LENGTH_COVERAGE, RnaSeqReportIdentifiers.BIAS, RnaSeqReportIdentifiers.VALUE);
		}
	}

	/**
	 * Reads the very-long row of the length coverage table, the share of reads on transcripts
	 * longer than 10000 bp.
	 */
	public static class TranscriptCoverageVeryLongSampleReportSummaryRegistrant extends AbstractRnaSeqSampleReportSummaryRegistrant {

		public static final SampleReportSummaryRegistrant TRANSCRIPT_COVERAGE_VERY_LONG = new TranscriptCoverageVeryLongSampleReportSummaryRegistrant();

		public static final String CLASS_KEY = RnaSeqSampleReportSummaryIdentifiers.TRANSCRIPT_COVERAGE_VERY_LONG;

		public static final String SUMMARY_NAME = "% reads mapping to transcripts > 10000 bp";

		public static final String NAME_IN_REPORT = SummaryNames.getNameForReport(SUMMARY_NAME);

		@Override
		public String getClassKey() {

			return CLASS_KEY;
		}

		@Override
		public String getNameForReport() {
			return NAME_IN_REPORT;
		}

		@Override
		public String getNameForWizard() {
			return SUMMARY_NAME;
		}
		
		@Override
		public SampleReportSummaryOperator getDefaultOperator() {
			return SampleReportSummaryOperator.LESS_THAN;
		}

		@Override
		public SampleReportSummaryEvaluation evaluate(SummaryElementCalculatorInput input) {

			return NumericSummaryEvaluations.evaluateByDecimalInTable(input, RnaSeqReportIdentifiers.LENGTH_COVERAGE, RnaSeqReportIdentifiers.VERY_LONG, RnaSeqReportIdentifiers.VALUE);
		}
	}
}
