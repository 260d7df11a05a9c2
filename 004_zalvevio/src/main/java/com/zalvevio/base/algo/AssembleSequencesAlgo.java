/*
 * Assembles nucleotide reads de novo into contigs. calculate takes each sequence from the inputs,
 * whether a single sequence or a member of a list, and renames the object that createObject
 * returned to its source's local id so that assembled reads can be traced back. It then hands
 * these objects to Assembler together with a 6-letter WordMatcher. Clusters with a single read are
 * dropped, and the rest are numbered, annotated for conflicts and given history entries that
 * record read count, coverage and reversed reads. The contigs with reads, the consensus sequences,
 * or both are posted according to flags that alignParametersToChannelUse sets from the channels in
 * use, followed by a message naming reads that were left out; temporary assembly objects are
 * disposed in a finally block.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algo.assemblesequences.enums.StringencyMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.base.algo.assemblesequences.tools.Assembler;
import com.zalvevio.base.algo.assemblesequences.tools.AssemblyTools;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles a set of input sequences de novo into contigs
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class AssembleSequencesAlgo extends Algo {

    public static final String CLASS_KEY = "assemble_sanger_sequences";
    public static final String NAME = "Assemble Sequences";
    public static final double VERSION = 2.2;
    public static long serialVersionUID = 8647584424446282124L;
    /**
     * Upper bound enforced by checkParametersAndInput; above it the run is refused and the message
     * points the user to De Novo Assembly instead.
     */
    public static final int MAX_SEQUENCE_COUNT = 10000;
    public static final int MAX_SEQUENCE_COUNT_LIMIT = 100000;

    public static final ChannelDescription<NucleotideSequenceSource> INPUT_CHANNEL = new ChannelDescription<NucleotideSequenceSource>(
            "Sequences", "Nucleotide sequences", NucleotideSequenceSource.class, "input");
    public static final ChannelDescription<SequenceCluster> CLUSTER_OUTPUT_CHANNEL = new ChannelDescription<SequenceCluster>(
            "Contigs with reads", "The assembled contigs with reads", SequenceCluster.class, "cluster-output");
    public static final ChannelDescription<NucleotideSequenceSource> CONTIGS_OUTPUT_CHANNEL = new ChannelDescription<NucleotideSequenceSource>(
            "Contigs", "The assembled contigs", NucleotideSequenceSource.class, "contigs-output");

    /**
     * Used only by formatNumber for the coverage value: locale grouping with one or two fraction
     * digits, so in an English locale 12345.678 prints as "12,345.68" and 3 prints as "3.0".
     */
    private final NumberFormat numberFormat;

    public AssembleSequencesAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(true);
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(2);

        // One input channel and two output channels; calculate posts to an output channel only
        // when its matching parameter flag is set.
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(CLUSTER_OUTPUT_CHANNEL.createDefaultOutputChannel());
        addOutputChannel(CONTIGS_OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new AssembleSequencesParameters(parameters);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        // Both checks below are independent, so a single input sequence triggers only the second
        // message and 10,001 sequences trigger only the first.
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());
        if (sequenceCount > MAX_SEQUENCE_COUNT) {
            target.put(String.format("Max %,d sequences. Use De Novo Assembly.", MAX_SEQUENCE_COUNT));
        }
        if (sequenceCount < 2) {
            target.put("Specify at least two nucleotide sequences as input");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callbackExecutor) throws AlgoException, InterruptedException {

        // revMapToListMap maps a copy's local id to the input object that supplied it, which is
        // either the sequence itself or its enclosing list, and is used later for history
        // referrals. copyIdToOriginalSeqMap maps the same id to the individual source sequence.
        // Inputs of any other type are ignored.
        List<Sequence> inputSequenceCopies = new ArrayList<Sequence>();
        Map<String, ClcObject> revMapToListMap = new HashMap<String, ClcObject>();
        Map<String, Sequence> copyIdToOriginalSeqMap = new HashMap<String, Sequence>();
        for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
            if (inputObject instanceof NucleotideSequence) {
                NucleotideSequence sequence = (NucleotideSequence) inputObject;
                // Assembly runs on the objects returned by createObject; the renaming and
                // annotation removal below act on them and not on the input sequences.
                Sequence sequenceCopy = (Sequence) sequence.createObject();
                inputSequenceCopies.add(sequenceCopy);
                revMapToListMap.put(sequenceCopy.getLocalId(), sequence);
                copyIdToOriginalSeqMap.put(sequenceCopy.getLocalId(), sequence);
            } else if (inputObject instanceof NucleotideSequenceList) {
                NucleotideSequenceList listOfSequences = (NucleotideSequenceList) inputObject;
                for (Sequence sequence : listOfSequences.asListOfSequences()) {
                    Sequence sequenceCopy = (Sequence) sequence.createObject();
                    inputSequenceCopies.add(sequenceCopy);
                    revMapToListMap.put(sequenceCopy.getLocalId(), listOfSequences);
                    copyIdToOriginalSeqMap.put(sequenceCopy.getLocalId(), sequence);
                }
            }
        }

        // minimumLength is passed to the assembler as the minimum k-mer length, and the stringency
        // is passed as its index.
        AssembleSequencesParameters assembleInput = new AssembleSequencesParameters(getParameters());
        int minKmerLength = assembleInput.minimumLength.get();
        StringencyMode stringencyMode = assembleInput.stringency.get();
        ConflictResolutionMode mode = assembleInput.conflictMode.get().getConflictResolutionMode();
        // The word length of 6 is fixed and does not depend on minKmerLength.
        WordMatcher aligner = new WordMatcher(AlphabetTools.getDnaAlphabet(), 6);
        Assembler sequenceClusterer = new Assembler(aligner, mode);

        Map<String, String> originalIdToOriginalSequenceName = new HashMap<String, String>();
        Map<String, Sequence> copyIdToSequenceCopy = new HashMap<String, Sequence>();
        Set<String> copyIdsNotAssembled = new HashSet<String>();
        for (Sequence sequenceCopy : inputSequenceCopies) {
            // Clears any reversal mark left by an earlier assembly, so the check further down
            // reports only reversals made in this run.
            sequenceCopy.removeAnnotation("assembly_reverse");
            // From here the source's local id is the read's name and the key of every map in this
            // loop. copyIdToSequenceCopy and copyIdsNotAssembled are keyed by that original id
            // despite their names, and every read starts out counted as not assembled.
            String originalId = copyIdToOriginalSeqMap.get(sequenceCopy.getLocalId()).getLocalId();
            originalIdToOriginalSequenceName.put(originalId, sequenceCopy.getName());
            sequenceCopy.setName(originalId);
            copyIdToSequenceCopy.put(originalId, sequenceCopy);
            copyIdsNotAssembled.add(originalId);
        }
        sequenceClusterer.setActivity(getActivity());
        // Temporary objects of the assembly are disposed when the run ends.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
        // Objects the assembler creates along the way are registered with tom, which disposes of
        // them at the end.
        List<AssemblySequenceCluster> assembled = sequenceClusterer.assemble(inputSequenceCopies, stringencyMode.getIndex(), minKmerLength, getApplicationContext(), tom);

        // A null result ends the run with no output and no message; the finally block still
        // disposes the temporary objects.
        if (assembled == null) {
            return;
        }
        // Copied into a modifiable list so that singleton clusters can be removed through the
        // iterator below.
        List<SequenceCluster> clusters = new ArrayList<SequenceCluster>(assembled);

        // Annotate resolved conflicts and remove contigs with only one member
        for (Iterator<SequenceCluster> clusterIter = clusters.iterator(); clusterIter.hasNext();) {
            SequenceCluster cluster = clusterIter.next();
            cluster.startNoUndoBlock();
            if (cluster.getMatchCount() > 1) {
                int readCount = cluster.getMatchCount();
                for (int i = 0; i < readCount; i++) {
                    Sequence asmSequence = cluster.getMatch(i).getSequence();
                    // Match names are the original ids set above, so this marks the read as
                    // assembled. Reads that end up in a one-read cluster stay in the set and are
                    // reported as not assembled.
                    copyIdsNotAssembled.remove(asmSequence.getName());
                }
            } else {
                clusterIter.remove();
            }
            AssemblyTools.annotateConflicts(cluster, mode, NullActivity.INSTANCE);
            cluster.endNoUndoBlock();
        }

        // Numbering follows the assembler's order after singletons are removed: three clusters
        // with a singleton in the middle become "Contig 1" and "Contig 2".
        int clusterCounter = 1;
        for (SequenceCluster cluster : clusters) {
            cluster.startNoUndoBlock();
            cluster.setName("Contig " + clusterCounter);
            cluster.getMainSequence().setName("Consensus " + clusterCounter);
            cluster.setDirty(true);
            // Ensures each input object is referred to only once in this contig's history, even
            // when one list supplies several of its reads.
            Set<ClcObject> objectsInContig = new HashSet<ClcObject>();
            HistoryEntry historyEntry = createHistoryEntry(assembleInput);
            StringBuffer hComment = new StringBuffer();
            hComment.append("Number of reads: " + cluster.getMatchCount());
            hComment.append(Platform.getLineSeparator());
            hComment.append("Average coverage: ").append(formatNumber(AssemblyTools.getAverageCoverage(cluster)));
            for (int i = 0, n = cluster.getMatchCount(); i < n; i++) {
                Sequence asmSequence = cluster.getMatch(i).getSequence();
                // The chain read name (original id) → displayed name and → copy → copy's local id
                // → supplying input object recovers everything that the rename at the top hid.
                String originalSequenceName = originalIdToOriginalSequenceName.get(asmSequence.getName());
                Sequence copiedSequence = copyIdToSequenceCopy.get(asmSequence.getName());
                ClcObject originalObject = revMapToListMap.get(copiedSequence.getLocalId());
                if (!objectsInContig.contains(originalObject)) {
                    historyEntry.addReferredObject(originalObject);
                    objectsInContig.add(originalObject);
                }
                asmSequence.startNoUndoBlock();
                // The read carries the input object's name while its reversal history is added,
                // and afterwards its own original sequence name is restored.
                asmSequence.setName(originalObject.getName());

                if (asmSequence.hasAnnotation("assembly_reverse")) {
                    cluster.startNoChildHistoriesBlock();
                    hComment.append(Platform.getLineSeparator()).append(originalSequenceName).append(" was reversed during the assembly process");
                    HistoryEntry revHistoryEntry = new HistoryEntry("Reversed during assembly", getApplicationContext());
                    asmSequence.addHistory(revHistoryEntry);
                    cluster.endNoChildHistoriesBlock();
                }

                asmSequence.setName(originalSequenceName);
                asmSequence.endNoUndoBlock();

            }
            // The comment reads, for example, "Number of reads: 3", a line break, "Average
            // coverage: 1.5", and then one line for each reversed read.
            historyEntry.setComment(hComment.toString());

            cluster.startNoChildHistoriesBlock();
            // The consensus keeps the entry and the cluster gets a clone, so the two objects do
            // not hold the same entry instance.
            cluster.getMainSequence().addHistory(historyEntry);
            cluster.addHistory(historyEntry.clone());
            cluster.endNoChildHistoriesBlock();
            cluster.endNoUndoBlock();
            clusterCounter++;
        }

        // Clusters go both to the output handler and to the cluster channel.
        boolean fullContigs = assembleInput.fullContigs.get();
        if (fullContigs) {
            outputHandler.postOutputObjects(clusters, this);
            postToChannel(CLUSTER_OUTPUT_CHANNEL, clusters);
        }

        boolean consensus = assembleInput.consensus.get();
        if (consensus) {
            // The list is named after the first input object, so an input named "Reads" yields
            // "Reads contigs".
            String baseName = getInputObjectsIterator().next().getName();
            // The mapper returns a consensus object for clusters with more than one read and null
            // otherwise, and nulls are filtered out, so the list holds at most one consensus per
            // cluster.
            Iterator<BasicSequence> seqIter = IteratorTools.getMappedAndNullFilteredIterator(clusters.iterator(), new Mapper<SequenceCluster, BasicSequence>() {
                @Override
                public BasicSequence getMappingOf(SequenceCluster cluster) {
                    if (cluster.getMatchCount() > 1) {
                        return (BasicSequence) cluster.getMainSequence().createObject();
                    } else {
                        return null;
                    }
                }
            });
            NucleotideSequenceList contigSequenceList = (NucleotideSequenceList) FactoryManager.getInstance().getSequenceListFactory().createSequenceListWith(baseName + " contigs", seqIter);
            contigSequenceList.startNoUndoBlock();
            HistoryEntry historyEntry = createHistoryEntry(assembleInput);
            // Unlike the per-contig entries, the list's history refers to every input object,
            // whether or not it contributed a read.
            for (ClcObject inputObject : getInputObjectsIteratorProvider()) {
                historyEntry.addReferredObject(inputObject);
            }
            contigSequenceList.addHistory(historyEntry);
            contigSequenceList.endNoUndoBlock();

            // A single consensus is detached from the list and posted on its own. Two or more are
            // posted as the list, and zero contigs post nothing.
            if (contigSequenceList.size() == 1) {
                NucleotideSequence soloContig = (NucleotideSequence) contigSequenceList.getSequence(0);
                soloContig.setContainerObject(null);
                soloContig.setDirty(true);
                outputHandler.postOutputObjects(soloContig, this);
                postToChannel(CONTIGS_OUTPUT_CHANNEL, soloContig);
            } else if (contigSequenceList.size() > 1) {
                outputHandler.postOutputObjects(contigSequenceList, this);
                postToChannel(CONTIGS_OUTPUT_CHANNEL, contigSequenceList);
            }
        }



        // When no read was assembled, only the general message is posted. After a stop request
        // neither message is posted.
        if (!shouldStop() && copyIdsNotAssembled.size() == inputSequenceCopies.size()) {
            outputHandler.postMessage("All sequences were not assembled.", this);
            return;
        }

        if (!shouldStop() && !copyIdsNotAssembled.isEmpty()) {
            int seqNotAssembledCount = copyIdsNotAssembled.size();
            StringBuffer messageBuffer = new StringBuffer();

            // Chooses singular or plural wording.
            if (seqNotAssembledCount == 1) {
                messageBuffer.append(seqNotAssembledCount + " sequence was not assembled: ");
            } else {
                messageBuffer.append(seqNotAssembledCount + " sequences were not assembled: ");
            }

            // Names are capped at 16. With 20 unassembled reads, 16 names are appended with
            // separating commas, followed by "and 4 more.".
            int i = 0;
            for (Iterator<String> stringIterator = copyIdsNotAssembled.iterator(); stringIterator.hasNext();) {
                String copyLocalId = stringIterator.next();
                messageBuffer.append(originalIdToOriginalSequenceName.get(copyLocalId));
                if (stringIterator.hasNext()) {
                    messageBuffer.append(", ");
                }
                i++;
                if (i > 15) {
                    messageBuffer.append("and " + (seqNotAssembledCount - i) + " more.\n");
                    break;
                }
            }
            outputHandler.postMessage(messageBuffer.toString(), this);
        }
        } finally {
            // Runs on every exit path, including the early returns and any exception from the
            // assembler.
            tom.disposeAll();
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> targetChannels, Target<String> acc) {
        // Each flag follows whether its channel is in use: with only the contigs channel targeted,
        // fullContigs becomes false and consensus becomes true.
        AssembleSequencesParameters assembleInput = new AssembleSequencesParameters(getParameters());
        if (targetChannels.contains(CLUSTER_OUTPUT_CHANNEL)) {
            assembleInput.fullContigs.put(true);
        } else {
            assembleInput.fullContigs.put(false);
        }

        if (targetChannels.contains(CONTIGS_OUTPUT_CHANNEL)) {
            assembleInput.consensus.put(true);
        } else {
            assembleInput.consensus.put(false);
        }
    }

    /**
     * Builds the entry shared by contig and list histories: this algorithm's name plus the
     * parameters that AssembleSequencesParameters reports as relevant.
     */
    private HistoryEntry createHistoryEntry(AssembleSequencesParameters assembleInput) {
        HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
        assembleInput.enrichHistoryEntryWithRelevantParameters(historyEntry);
        return historyEntry;
    }

    /**
     * Infinite and NaN values bypass numberFormat and are printed by String.format instead.
     */
    private String formatNumber(Double number) {
        if (Double.isInfinite(number) || Double.isNaN(number)) {
            return String.format("%f", number);
        } else {
            return numberFormat.format(number);
        }
    }
}
