/*
 * Builds a homology based cloning design from DNA inputs and posts up to five results: a report, a
 * primer list, the assembled vector, PCR fragments and a primer pairs table. calculate either
 * takes a ready model from the supplier or builds one from the input sequences and computes its
 * primers for the chosen Tm. Parameters are read through HomologyCloningAssemblyParameters, whose
 * output flags alignParametersToChannelUse keeps in step with the connected channels. Nothing is
 * posted unless the model is valid, and every posted object gets one shared history entry and a
 * name tagged from the model's name. A nested selection constraint limits the inputs by type, DNA
 * alphabet, fragment count and combined length.
 */
package com.zalvevio.main.base.algo.homologycloning;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.primer.PrimerTupleList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Represents an algo to assemble homology cloned sequences.
 *
 */
@NonExclusive
public class HomologyCloningAssemblyAlgo extends Algo implements DefaultPermissionController {

    /**
     * The name of the algo.
     */
    public static final String NAME = "Homology Based Cloning";

    /**
     * The identifier of the algo.
     */
    public static final String ID = "homology_based_cloning";

    /**
     * The version of the algo.
     */
    public static final double VERSION = 1.1;

    /**
     * The version UID of the algo.
     */
    public static long algoVersionUID = -6687399184574741557L;

    /**
     * The help id of the algo.
     */
    public static final String HELP_ID = "Homology_Based_Cloning";

    /**
     * The maximum number of input sequences.
     */
    private static final int MAX_INPUT_SEQUENCES = 50;

    /**
     * The maximum length of all input sequences.
     */
    private static final int MAX_INPUT_SEQUENCES_LENGTH = 100000;

    /**
     * The error message presented if there are not enough sequences.
     */
    public static final String NOT_ENOUGH_SEQUENCES_ERROR =
            "Homology Based Cloning requires at least two input sequences, one vector and at least one insert.";

    /**
     * The input channel used by the algorithm.
     */
    public static final ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<>(
            "Fragments", "First sequence is the vector, other sequences are inserts", NucleotideSequenceSource.class,
            "input", Multiplicity.AT_LEAST_ONE);

    /**
     * The output channel for the report.
     */
    public static final ChannelDescription<Report> OUTPUT_REPORT = new ChannelDescription<>("Report",
            "Report with final primers and information about primers", Report.class, "output-report");

    /**
     * The output channel for the final primers.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_PRIMERS = new ChannelDescription<>(
            "Primers", "Sequence list with primers", NucleotideSequenceList.class, "output-primers");

    /**
     * The output channel for the assembled vector.
     */
    public static final ChannelDescription<NucleotideSequence> OUTPUT_ASSEMBLED_VECTOR = new ChannelDescription<>(
            "Assembled vector", "The vector with inserted inserts and added symbols", NucleotideSequence.class,
            "output-assembled-vector");

    /**
     * The output channel for the PCR fragments.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_PCR_FRAGMENTS = new ChannelDescription<>(
            "PCR fragments", "Input fragments with overhang and added symbols", NucleotideSequenceList.class,
            "output-pcr-fragments");

    /**
     * The output channel for the primer pairs with additional information.
     */
    public static final ChannelDescription<PrimerTupleList> OUTPUT_PRIMER_PAIRS_TABLE = new ChannelDescription<>(
            "Primer pairs table", "Table with statistics about primer pairs", PrimerTupleList.class,
            "output-primer-pairs-table");

    /**
     * Yields a prepared model, or null; calculate treats null as a request to build the model from
     * the input objects.
     */
    private final Supplier<HomologyCloningAssemblyModel> modelSupplier;

    static {
        // Runs once, when the class is loaded, so the section builder is registered before any
        // instance is made.
        HomologyCloningAssemblySectionBuilder.register();
    }

    /**
     * Constructs a new instance.
     *
     * @param applicationContext the application context
     */
    public HomologyCloningAssemblyAlgo(ApplicationContext applicationContext) {
        // The supplier always returns null, so an algo built this way always derives its model
        // from the inputs in calculate.
        this(() -> null, applicationContext);
    }

    /**
     * Constructs a new instance.
     *
     * @param modelSupplier the supplier of the model
     * @param applicationContext the application context
     */
    public HomologyCloningAssemblyAlgo(Supplier<HomologyCloningAssemblyModel> modelSupplier,
                                       ApplicationContext applicationContext) {
        super(applicationContext);
        // One input channel and five output channels are registered; each output's create flag in
        // the parameters is tied to one of them.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_REPORT.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PRIMERS.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_ASSEMBLED_VECTOR.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PCR_FRAGMENTS.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PRIMER_PAIRS_TABLE.createDefaultOutputChannel());
        this.modelSupplier = modelSupplier;
    }

    /**
     * Each create flag becomes true only if its channel is among the used ones. For example, if
     * only the report and primers channels are used, the other three flags are false and calculate
     * skips or discards those outputs.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,
                                            Target<String> alignmentProblems) {
        HomologyCloningAssemblyParameters p = getInterpreter(getParameters());

        p.createReport.put(usedChannels.contains(OUTPUT_REPORT));
        p.createPrimersSequenceList.put(usedChannels.contains(OUTPUT_PRIMERS));
        p.createAssembledVector.put(usedChannels.contains(OUTPUT_ASSEMBLED_VECTOR));
        p.createPcrFragments.put(usedChannels.contains(OUTPUT_PCR_FRAGMENTS));
        p.createPrimerPairsTable.put(usedChannels.contains(OUTPUT_PRIMER_PAIRS_TABLE));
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
    protected HomologyCloningAssemblyParameters getInterpreter(AlgoParameters parameters) {
        return new HomologyCloningAssemblyParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        HomologyCloningAssemblyParameters p = getInterpreter(getParameters());

        HistoryEntry historyEntry = null;
        // A non-null model skips input gathering and primer calculation, and the model's fragments
        // are used only as referred objects in the history.
        HomologyCloningAssemblyModel model = modelSupplier.get();
        if (model != null) {
            historyEntry = AlgoHistoryTools.createHistoryEntry(this);
            for (Sequence sequence : model.getFragments()) {
                historyEntry.addReferredObject(sequence);
            }
            // The primer Tm key is passed as the key set to ignore while the entry is enriched,
            // because this path never applies that parameter.
            AlgoHistoryTools.enrichIgnoring(historyEntry, this, Set.of(p.primerTm.getUniqueKey()));
        } else {
            handler.postStatus("Building homology cloning from fragments and primer Tm", this);

            List<Sequence> sequences = new ArrayList<>();
            for (ClcObject input : getInputs()) {
                if (input instanceof SequenceList) {
                    sequences.addAll(((SequenceList) input).asListOfSequences());
                } else if (input instanceof Sequence) {
                    Sequence sequence = (Sequence) input;
                    // Only a merged homology cloning sequence met before any other sequence has
                    // been collected becomes the starting model. With inputs [merged, A] the model
                    // is rebuilt from the merged sequence and A is appended. With [A, merged] both
                    // are plain fragments.
                    if (model == null && sequences.isEmpty() &&
                            HomologyCloningAssemblyModel.isHomologyCloningMergedSequence(sequence)) {
                        model = new HomologyCloningAssemblyModel(sequence);
                    } else {
                        sequences.add(sequence);
                    }
                }
            }

            if (model != null) {
                // Keeps the merged model's own fragments first, then appends the loose sequences
                // in input order.
                ArrayList<Sequence> fragments = new ArrayList<>(model.getFragments());
                fragments.addAll(sequences);
                model.setFragments(fragments);
            } else {
                // The two-sequence minimum applies only when no merged sequence started the model;
                // a lone merged sequence passes without this check.
                if (sequences.size() < 2) {
                    throw new AlgoWarningException(NOT_ENOUGH_SEQUENCES_ERROR);
                }
                model = new HomologyCloningAssemblyModel(sequences);
            }
            // Primers are recomputed for the current Tm only on this path; a supplied model is
            // used as given.
            model.calculatePrimers(p.primerTm.get());

            // Unlike the supplied-model entry, this one lists no fragments explicitly and is
            // enriched with every parameter.
            historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
        }
        // Marks the model as ready at the halfway point, and checkStop gives the activity a chance
        // to halt before outputs are made.
        getActivity().setProgress(0.5);
        getActivity().checkStop();
        // The message joins the left part of every primer pair's errors-and-warnings result, one
        // per line, and the whole run ends with a warning exception.
        if (!model.isValid()) {
            List<String> errors = new ArrayList<>();
            for (HomologyCloningAssemblyModel.HomologyCloningAssemblyPrimerPairModel primerPair : model.getPrimerPairs()) {
                errors.addAll(primerPair.getErrorsAndWarnings().left());
            }
            throw new AlgoWarningException("Invalid homology cloning state:\n" + String.join("\n", errors));
        }
        // Every output name is built from this base plus a tag, e.g. the tag "Report" for the
        // report.
        String name = model.getName();
        if (p.createReport.get()) {
            Report report = model.createReport();
            // Renaming and replacing history happen between startNoUndoBlock and endNoUndoBlock;
            // each posted output below repeats this same pattern.
            report.startNoUndoBlock();
            report.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "Report"));
            // Old history is cleared so the output carries only this run's entry.
            report.getHistory().clear();
            report.addHistory(historyEntry);
            report.endNoUndoBlock();
            post(OUTPUT_REPORT, handler, report);
        }
        if (p.createPrimersSequenceList.get()) {
            NucleotideSequenceList primersSequenceList = model.createPrimersSequenceList();
            primersSequenceList.startNoUndoBlock();
            primersSequenceList.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "Primers"));
            primersSequenceList.getHistory().clear();
            primersSequenceList.addHistory(historyEntry);
            primersSequenceList.endNoUndoBlock();
            post(OUTPUT_PRIMERS, handler, primersSequenceList);
        }

        // The vector is built even when it won't be posted, because the primer pairs table is
        // derived from it.
        NucleotideSequence assembledVector = model.createAssembledVector();
        PrimerTupleList primerPairsTable = model.createPrimerPairsTable(assembledVector);
        if (p.createAssembledVector.get()) {
            assembledVector.startNoUndoBlock();
            assembledVector.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "Assembled vector"));
            assembledVector.getHistory().clear();
            assembledVector.addHistory(historyEntry);
            assembledVector.endNoUndoBlock();
            post(OUTPUT_ASSEMBLED_VECTOR, handler, assembledVector);
        } else {
            // When the vector is not posted, its usage count is raised and then lowered, leaving
            // the net count unchanged.
            assembledVector.increaseUsage();
            assembledVector.decreaseUsage();
        }
        if (p.createPcrFragments.get()) {
            // Unlike the vector and table, PCR fragments are created only when requested, so there
            // is nothing to release otherwise.
            NucleotideSequenceList pcrFragments = model.createPcrFragments();
            pcrFragments.startNoUndoBlock();
            pcrFragments.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "PCR fragments"));
            pcrFragments.getHistory().clear();
            pcrFragments.addHistory(historyEntry);
            pcrFragments.endNoUndoBlock();
            post(OUTPUT_PCR_FRAGMENTS, handler, pcrFragments);
        }
        if (p.createPrimerPairsTable.get()) {
            primerPairsTable.startNoUndoBlock();
            primerPairsTable.setName(AlgoOutputNamingTools.createExtraTaggedName(name, "table"));
            primerPairsTable.getHistory().clear();
            primerPairsTable.addHistory(historyEntry);
            primerPairsTable.endNoUndoBlock();
            post(OUTPUT_PRIMER_PAIRS_TABLE, handler, primerPairsTable);
        } else {
            // Same paired usage change as for the unposted vector, applied to the table that was
            // built but not posted.
            primerPairsTable.increaseUsage();
            primerPairsTable.decreaseUsage();
        }
        // Marks the run as nearly done after all posts, with one last chance to stop.
        getActivity().setProgress(0.99);
        getActivity().checkStop();
    }

    /**
     * Checks if a selection of input objects makes sense.
     */
    public static class HomologyCloningInputAddConstraint implements SelectionAddConstraint {
        @Override
        public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects, ClcObject candidateObject,
                          Target<String> errorMessages) {
            // Totals use long so summing sequence lengths cannot overflow an int.
            long numberOfSequences = 0L;
            long lengthOfSequences = 0L;
            Alphabet alphabet = null;
            List<ClcObject> objects = new ArrayList<>();
            // The candidate is judged together with everything already selected, so the limits
            // apply to the whole prospective selection.
            objects.addAll(Arrays.asList(currentSelectedObjects));
            objects.add(candidateObject);
            for (ClcObject object : objects) {
                if (object instanceof NucleotideSequence) {
                    NucleotideSequence seq = (NucleotideSequence) object;
                    // The alphabet is taken from the object being checked and tested right after,
                    // so each object must be DNA on its own.
                    alphabet = seq.getAlphabet();
                    if (HomologyCloningAssemblyModel.isHomologyCloningMergedSequence(seq)) {
                        // A merged sequence counts as all the fragments it holds, not as one,
                        // while its full length still adds to the total.
                        numberOfSequences += HomologyCloningAssemblyModel.getNumberOfFragments(seq);
                    } else {
                        numberOfSequences++;
                    }
                    lengthOfSequences += seq.getLength();
                } else if (object instanceof NucleotideSequenceList) {
                    NucleotideSequenceList seqList = (NucleotideSequenceList) object;
                    alphabet = seqList.getAlphabet();
                    numberOfSequences += seqList.size();
                    // A list adds its size to the count and the length of each member to the
                    // total.
                    for (BasicSequence basicSequence : seqList.asIoListofBasicSequences()) {
                        lengthOfSequences += basicSequence.getLength();
                    }
                } else {
                    // Any object that is neither a nucleotide sequence nor a nucleotide sequence
                    // list stops the check with a single message.
                    errorMessages.put("Unknown type");
                    return;
                }
                // A non-DNA object stops the check at once, so the count and length limits are
                // then not reported.
                if (alphabet.getType() != AlphabetTools.DNATYPE) {
                    errorMessages.put("Only DNA sequences are supported");
                    return;
                }
            }
            // Both limits are tested separately, so one selection can get both messages. For
            // example, 60 fragments of 2,000 bases exceed the 50-sequence limit and the
            // 100,000-base limit (120,000).
            if (numberOfSequences > MAX_INPUT_SEQUENCES) {
                errorMessages.put("Too many sequences, maximum is "
                        + NumberFormat.getIntegerInstance(Locale.getDefault()).format(MAX_INPUT_SEQUENCES));
            }
            if (lengthOfSequences > MAX_INPUT_SEQUENCES_LENGTH) {
                errorMessages.put("Combined length of sequences is too long, maximum is "
                        + NumberFormat.getIntegerInstance(Locale.getDefault()).format(MAX_INPUT_SEQUENCES_LENGTH));
            }
        }
    }
}
