/*
 * Assembles nucleotide reads, given as single sequences or sequence lists, against one or more
 * reference sequences and posts the resulting contigs as one cluster source. calculate makes a new
 * object from each read and tags it with the ids and names of its original sequence and of the
 * input object it came from. It then runs a ReferenceAssembler and, for each reference, either
 * keeps the reference as the contig backbone (makeReferenceContig) or reassembles the matched
 * reads against a consensus (makeNewContig). initContigs names each contig, writes its history and
 * strips the source tags. The notAssembled set is filled in calculate, shrunk by the contig
 * methods and reported at the end, and setFields must run before either contig method reads the
 * fields.
 */
package com.zalvevio.base.algo.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algo.assemblesequences.enums.StringencyMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.ListBuilderSequenceClusterTarget;
import com.zalvevio.api.clc.workflow.sample.NullSampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSourceSettableAlgo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConflictTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterConsensusTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.base.algo.alignment.wordmatch.WordMatcher;
import com.zalvevio.base.algo.assemblesequences.tools.AssemblyTools;
import com.zalvevio.base.algo.assemblesequences.tools.ReferenceAssembler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Both the minimum and maximum thread counts are set to one.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ReferenceAssembleAlgo extends Algo implements SampleNameSourceSettableAlgo, DefaultPermissionController {

    /**
     * Returned by getClassKey.
     */
    public final static String CLASSKEY = "reference_assemble_sanger_sequences";

    public final static String NAME = "Assemble Sequences to Reference";

    public final static double VERSION = 2.5;

    public static long algoVersionUID = -5389089453679171009L;

    /*
     * Maximum number of reads to map to a reference
     */
    public final static int MAX_READ_COUNT = 10000;

    public final static int SEQUENCE_LENGTH_LIMIT = 100000;

    /**
     * Annotation on each read copy that holds the id of the original sequence; the contig methods
     * read it to drop matched reads from notAssembled.
     */
    private final static String ANNOTATION_KEY = "temp_ref_ass_id";

    /**
     * Holds the original sequence name on each copy; it is set in calculate and not read in this
     * class.
     */
    private final static String ANNOTATION_KEY_NAME = "temp_ref_ass_name";

    /**
     * Id of the input object a read came from: the sequence itself, or the whole list for list
     * members. initContigs reads and then removes it.
     */
    private final static String SOURCE_ID_KEY = "temp_ref_ass_source_id";

    private final static String SOURCE_NAME_KEY = "temp_ref_ass_source_name";

    /**
     * Temporary marker used in makeNewContig to remember which reads were reversed in the first
     * assembly pass, so their orientation flag can be toggled after the second pass.
     */
    private static final String REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY = "reversedBeforeReferenceAssembly";

    /**
     * This field and those below are copied from the parameters by setFields at the start of
     * calculate, and only the later contig methods read them.
     */
    private boolean keepOnlyPartOfReference;

    private boolean useTrim;

    /**
     * True only for the INCLUDE_REFERENCE mode; it selects makeReferenceContig over makeNewContig
     * and changes how progress is split.
     */
    private boolean useReferenceContig;

    private int minimumLength;

    /**
     * Passed to splitCluster, but only when keepOnlyPartOfReference is set.
     */
    private int referenceContigExtra;

    private ConflictResolutionMode conflictMode;

    private StringencyMode stringency;

    /**
     * Starts as the null-object source, so getSampleName works when no source has been set.
     */
    private SampleNameSource sampleNameSource = NullSampleNameSource.NULL_INSTANCE;

    /**
     * calculate handles only NucleotideSequence and NucleotideSequenceList objects from this
     * channel and skips any other object.
     */
    public final static ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<>("Sequences", "Nucleotide sequences",
            NucleotideSequenceSource.class, "input");

    public final static ChannelDescription<AssemblySequenceClusterSource> CLUSTER_OUTPUT = new ChannelDescription<>("Contigs",
            "Contigs with reads", AssemblySequenceClusterSource.class, "cluster-output");

    /**
     * Registers the single input channel and the single output channel that calculate posts to.
     */
    public ReferenceAssembleAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ReferenceAssembleParameters(parameters);
    }

    /**
     * Counts regular sequences across all inputs and adds a problem above MAX_READ_COUNT; for
     * example, 10,001 reads give "Max 10,000 sequences. Use Map Reads to Reference.", with the
     * thousands separator coming from the default locale.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        if (SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator()) > MAX_READ_COUNT) {
            problems.put(String.format("Max %,d sequences. Use Map Reads to Reference.", MAX_READ_COUNT));
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        // Collects temporary objects made during assembly; the finally block disposes of them on
        // every exit, including the early return when nothing matched.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            // Each read is replaced by the object from createObject, and the map links that object
            // back to the sequence it was made from.
            List<Sequence> clonedList = new ArrayList<>();
            Map<Sequence, SequenceSource> copyToOriginalSequenceMap = new HashMap<>();
            Optional<String> optionalSampleName = getSampleName();
            String firstInputObjectName = null;
            for (ClcObject object : getInputObjectsIteratorProvider()) {
                // The first input object's name is the fallback sample name when no sample name
                // source supplies one.
                if (firstInputObjectName == null) {
                    firstInputObjectName = object.getName();
                }
                if (object instanceof NucleotideSequence) {
                    NucleotideSequence s = (NucleotideSequence) object;
                    Sequence newSequence = (Sequence) s.createObject();
                    clonedList.add(newSequence);
                    // For a single sequence the source is the sequence itself.
                    newSequence.addAnnotation(ReferenceAssembleAlgo.SOURCE_ID_KEY, s.getId());
                    newSequence.addAnnotation(ReferenceAssembleAlgo.SOURCE_NAME_KEY, s.getName());
                    copyToOriginalSequenceMap.put(newSequence, s);
                } else if (object instanceof NucleotideSequenceList) {
                    NucleotideSequenceList slist = (NucleotideSequenceList) object;
                    for (Sequence s : slist.asListOfSequences()) {
                        Sequence newSequence = (Sequence) s.createObject();
                        clonedList.add(newSequence);
                        // For list members the source is the list, so history entries refer to the
                        // list once rather than to each member.
                        newSequence.addAnnotation(ReferenceAssembleAlgo.SOURCE_ID_KEY, slist.getId());
                        newSequence.addAnnotation(ReferenceAssembleAlgo.SOURCE_NAME_KEY, slist.getName());
                        // The map value is the list member, so ANNOTATION_KEY later holds the
                        // member's own id.
                        copyToOriginalSequenceMap.put(newSequence, s);
                    }
                }
            }

            String sampleName = null;

            if (optionalSampleName.isPresent()) {
                sampleName = optionalSampleName.get();
            } else {
                sampleName = firstInputObjectName;
            }


            // Notice that we can not use the sequence as hash key because identical
            // sequences will be equal. Id is what we must use.
            Map<String, String> origNames = new HashMap<>();
            // Holds the original id of every read; ids are removed as reads are found in contigs,
            // and what is left is reported. Reads that share an id collapse into one entry here
            // and in origNames.
            Set<String> notAssembled = new HashSet<>();


            Iterator<Sequence> i = clonedList.iterator();
            while (i.hasNext()) {
                Sequence sequence = i.next();
                String origId = copyToOriginalSequenceMap.get(sequence).getId();
                // Any orientation flag left from an earlier assembly is cleared, so only this
                // run's orientation counts, and the id and name tags are added outside the undo
                // history.
                sequence.startNoUndoBlock();
                sequence.removeAnnotation("assembly_reverse");
                sequence.addAnnotation(ReferenceAssembleAlgo.ANNOTATION_KEY, origId);
                sequence.addAnnotation(ReferenceAssembleAlgo.ANNOTATION_KEY_NAME, copyToOriginalSequenceMap.get(sequence).getName());
                sequence.endNoUndoBlock();
                notAssembled.add(origId);
                origNames.put(origId, sequence.getName());
            }

            // A fresh interpreter is built from the current parameters, and setFields copies its
            // values into the fields that the contig methods read.
            ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(getParameters());
            setFields(parameters);
            WordMatcher matcher = new WordMatcher(AlphabetTools.getDnaAlphabet(), 6);
            ReferenceAssembler assembler = new ReferenceAssembler(matcher);
            // Returns null when the reference parameter holds no objects.
            ArrayList<Sequence> references = getReferenceList(parameters);
            // Assembly gets 0.8 of the progress and contig creation 0.2, or 0.95 and 0.05 when the
            // reference is kept, so each pair sums to one.
            double prog = 0.8;
            if (useReferenceContig) {
                prog = 0.95;
            }
            assembler.setActivity(getChildMeasurer(prog));
            List<AssemblySequenceCluster> clusters = assembler.assemble(references, clonedList, stringency.getIndex(),
                    minimumLength, useTrim, getApplicationContext(), tom);

            // A null cluster list counts as zero matches, which leads to the message and early
            // return.
            int totalMatchCount = 0;
            if (clusters != null) {
                for (AssemblySequenceCluster cluster : clusters) {
                    totalMatchCount += cluster.getMatchCount();
                }
            }
            if (totalMatchCount == 0) {
                handler.postMessage("No sequences mapped to the reference sequences.", this);
                return;
            }
            Activity pm = null;
            if (useReferenceContig) {
                pm = getChildMeasurer(0.05);
                pm.setCurrentActivity("Creating assemblies");
            } else {
                pm = getChildMeasurer(0.2);
                pm.setCurrentActivity("Creating contigs");
            }
            // Pairs each cluster with the reference at the same position, which requires the
            // assembler to return one cluster per reference in list order.
            int referenceIndex = 0;
            ListBuilderSequenceClusterTarget clusterTarget = new ListBuilderSequenceClusterTarget(!useReferenceContig);
            for (AssemblySequenceCluster cluster : clusters) {
                List<SequenceCluster> newClusters = null;
                if (useReferenceContig) {
                    newClusters = makeReferenceContig(cluster, notAssembled, references.get(referenceIndex));
                } else {
                    newClusters = makeNewContig(cluster, notAssembled, assembler, references.get(referenceIndex), tom);
                }
                for (SequenceCluster newCluster : newClusters) {
                    // A cluster with no matched reads is output as a plain sequence made from its
                    // main sequence, not as an empty contig.
                    if (newCluster.getMatchCount() < 1) {
                        clusterTarget.put((Sequence) newCluster.getMainSequence().createObject());
                    } else {
                        clusterTarget.put(newCluster);
                    }
                }
                pm.setProgress(1.0 / (double) clusters.size());
                referenceIndex++;
            }

            AssemblySequenceClusterSource result = clusterTarget.createClusterSource();

            // Only a cluster list gets this overall history entry; each contig already received
            // its own entry in initContigs.
            if (result instanceof SequenceClusterList) {
                HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
                parameters.enrichHistoryEntryWithRelevantParameters(entry, !useReferenceContig, true);
                for (ClcObject o : getInputObjectsIteratorProvider()) {
                    entry.addReferredObject(o.getId(), o.getName());
                }
                result.addHistory(entry);
            }
            result.startNoUndoBlock();
            // For example, a sample name of "Sample1" gives "Sample1 assembly".
            result.setName(sampleName + " assembly");
            result.endNoUndoBlock();

            postToChannel(CLUSTER_OUTPUT, result);
            handler.postOutputObjects(result, this);

            // The report is skipped when a stop was requested.
            if (!shouldStop() && !notAssembled.isEmpty()) {
                // User will see only 15 of these and then the message will be truncated
                int sz = notAssembled.size();
                StringBuffer sb = new StringBuffer();
                if (sz == 1) {
                    sb.append(sz + " sequence was not assembled: \n");
                } else {
                    sb.append(sz + " sequences were not assembled: \n");
                }
                // p counts the names appended; with 20 unassembled reads the sixteenth name makes
                // p equal 16, which is above 15, so "... and 4 more." is added and the loop ends.
                int p = 0;
                for (Iterator<String> i1 = notAssembled.iterator(); i1.hasNext();) {
                    String id = i1.next();
                    sb.append(origNames.get(id) + " \n");
                    p++;
                    if (p > 15) {
                        sb.append("... and " + (sz - p) + " more.\n");
                        break;
                    }
                }
                handler.postMessage(sb.toString(), this);
            }
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Keeps the reference as the main sequence: the cluster is either split around the matched
     * regions with referenceContigExtra or kept whole. Every matched read is removed from
     * notAssembled, and initContigs in reference mode then installs a consensus and names each
     * piece after the reference.
     */
    private List<SequenceCluster> makeReferenceContig(AssemblySequenceCluster cluster, Set<String> notAssembled, Sequence reference)
            throws InterruptedException {
        List<SequenceCluster> contigs = null;
        if (keepOnlyPartOfReference) {
            contigs = AssemblyTools.splitCluster(cluster, referenceContigExtra);
        } else {
            contigs = new ArrayList<>();
            contigs.add(cluster);
        }
        // The pieces from splitCluster are scanned here, so a read counts as assembled only if it
        // lands in a returned piece.
        Iterator<SequenceCluster> i = contigs.iterator();
        while (i.hasNext()) {
            SequenceCluster c = i.next();
            int n = c.getMatchCount();
            for (int j = 0; j < n; j++) {
                notAssembled.remove(c.getMatch(j).getSequence().getAnnotation(ReferenceAssembleAlgo.ANNOTATION_KEY));
            }
        }
        initContigs(contigs, reference, true);
        return contigs;
    }

    /**
     * Splits the cluster with zero extra, drops pieces without reads, and for each remaining piece
     * builds a main sequence under conflictMode. It then strips all reads and assembles them again
     * against that main sequence, so the contig is built on the reads' consensus rather than the
     * reference. The rebuilt contigs are then named, given history and annotated for conflicts. It
     * returns null if a stop is requested during the loop.
     */
    private List<SequenceCluster> makeNewContig(AssemblySequenceCluster cluster, Set<String> notAssembled, ReferenceAssembler assembler,
            Sequence reference, TemporaryObjectManager tom) throws InterruptedException {

        assembler.getActivity().setCurrentActivity("Creating contig(s)");
        List<SequenceCluster> contigs = AssemblyTools.splitCluster(cluster, 0);
        List<SequenceCluster> newContigs = new ArrayList<>();
        Iterator<SequenceCluster> it = contigs.iterator();
        while (it.hasNext()) {
            SequenceCluster c = it.next();
            // Pieces without reads are removed from the list and produce no contig.
            if (c.getMatchCount() < 1) {
                it.remove();
                continue;
            }
            int n = c.getMatchCount();
            for (int j = 0; j < n; j++) {
                notAssembled.remove(c.getMatch(j).getSequence().getAnnotation(ReferenceAssembleAlgo.ANNOTATION_KEY));
            }
            c.startNoUndoBlock();
            // The main sequence is updated under the chosen conflict mode before it serves as the
            // reference for the second pass.
            SequenceClusterConflictTools.updateMainSequence(c, conflictMode, null);

            List<Sequence> subSeq = new ArrayList<Sequence>();
            // Copy of the matches, since they are removed from the cluster below
            List<ScatteredLocalAlignment> matches = new ArrayList<ScatteredLocalAlignment>(c.getMatches());
            int n1 = matches.size();
            for (int i = 0; i < n1; i++) {
                LocalAlignment match = (LocalAlignment) matches.get(i);
                // Always removes index 0, so after n1 removals the cluster has no matches left;
                // each read is taken from the copied list, not from the cluster.
                c.removeMatch(0);
                Sequence sequence = match.getSequence();
                subSeq.add(sequence);
                // Reads that the first pass reversed get the marker, because the second pass
                // aligns them again and their old orientation would otherwise be lost.
                if (sequence.hasAnnotation("assembly_reverse")) {
                    sequence.addAnnotation(ReferenceAssembleAlgo.REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY, null);
                }
            }
            c.endNoUndoBlock();
            // c now points to the cluster built by the second pass, with the same reads mapped
            // onto the main sequence.
            c = assembler.assemble(c.getMainSequence(), subSeq, stringency.getIndex(), minimumLength, useTrim, getApplicationContext(),
                    tom);
            // The list has been repopulated.
            int n2 = c.getMatchCount();
            for (int j = 0; j < n2; j++) {
                Sequence sequence = c.getMatch(j).getSequence();
                sequence.startNoUndoBlock();
                // Toggles the orientation flag on marked reads: a marked read without
                // "assembly_reverse" gets it added, and one that has it gets it removed. Then the
                // marker is deleted.
                if (sequence.hasAnnotation(ReferenceAssembleAlgo.REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY)) {
                    if (!sequence.hasAnnotation("assembly_reverse")) {
                        sequence.addAnnotation("assembly_reverse", null);
                    } else {
                        sequence.removeAnnotation("assembly_reverse");
                    }
                    sequence.removeAnnotation(ReferenceAssembleAlgo.REVERSED_BEFORE_REFERENCE_ASSEMBLY_KEY);
                }
                sequence.endNoUndoBlock();
            }

            if (shouldStop()) {
                return null;
            }
            c.getMainSequence().startNoUndoBlock();
            // Sequence info on the consensus main sequence is cleared before it becomes the
            // contig's main sequence.
            SequenceTools.clearSequenceInfo(c.getMainSequence());
            c.getMainSequence().endNoUndoBlock();
            newContigs.add(c);
        }
        // Runs in de novo mode, so the contigs are named after the first input object and their
        // main sequences are named "Consensus".
        initContigs(newContigs, reference, false);
        Iterator<SequenceCluster> i = newContigs.iterator();
        while (i.hasNext()) {
            SequenceCluster c = i.next();
            // Conflicts are annotated after naming and history, with the same conflict mode used
            // to build the main sequence.
            AssemblyTools.annotateConflicts(c, conflictMode, null);
        }
        return newContigs;
    }

    /**
     * Flattens the reference parameter into sequences: a Sequence is added directly, a
     * SequenceList is expanded in iterator order, and other objects are skipped. It returns null
     * when the parameter holds no objects, and an empty list when none of the objects are
     * sequences.
     */
    private ArrayList<Sequence> getReferenceList(ReferenceAssembleParameters parameters) {
        List<ClcObject> clcObjects = parameters.reference.getClcObjects(getApplicationContext());
        if (clcObjects.size() > 0) {
            ArrayList<Sequence> list = new ArrayList<Sequence>();
            for (ClcObject object : clcObjects) {
                if (object instanceof Sequence) {
                    list.add((Sequence) object);
                } else if (object instanceof SequenceList) {
                    SequenceList seqList = (SequenceList) object;
                    MovableSequenceIterator it = seqList.getSequenceIterator();
                    while (it.hasNext()) {
                        list.add(it.next());
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Casts each parameter value to its type; useReferenceContig is true only for
     * INCLUDE_REFERENCE.
     */
    private void setFields(ReferenceAssembleParameters parameters) {
        conflictMode = ((ConflictMode) parameters.conflictMode.get()).getConflictResolutionMode();
        keepOnlyPartOfReference = (Boolean) parameters.keepOnlyPartOfReference.get();
        minimumLength = (Integer) parameters.minimumLength.get();
        referenceContigExtra = (Integer) parameters.referenceContigExtra.get();
        stringency = (StringencyMode) parameters.stringency.get();
        useReferenceContig = parameters.useRefenceInContig.get() == ReferenceAssembleParameters.ReferenceMode.INCLUDE_REFERENCE;
        useTrim = (Boolean) parameters.useTrim.get();
    }

    /**
     * Sets names, annotations and a history entry on each contig. In reference mapping mode the
     * base name is the reference's name and a consensus is installed; otherwise it is the first
     * input object's name plus " reference contig". It also removes the source tags from each
     * matched read.
     */
    private void initContigs(List<SequenceCluster> contigs, Sequence reference, boolean referenceMapping) throws InterruptedException {
        String name = null;
        if (!referenceMapping) {
            name = ((ClcObject) getInputObjectsIterator().next()).getName() + " reference contig";
        } else {
            name = reference.getName();
        }
        int p = 1;
        // Formats coverage with one decimal, so an average coverage of 12.345 shows as "12.3".
        NumberFormat df = new DecimalFormat("0.0");
        Iterator<SequenceCluster> i = contigs.iterator();
        while (i.hasNext()) {
            SequenceCluster c = i.next();
            c.startNoUndoBlock();
            if (!referenceMapping) {
                c.getMainSequence().setName("Consensus");
                SequenceClusterConflictTools.setConflictResolutionModeAnnotation(c, conflictMode);
                c.addAnnotation("assembly_de_novo", null);
            } else {
                // The consensus is installed only when reads matched; an empty contig keeps the
                // reference as it is.
                if (c.getMatchCount() > 0) {
                    SequenceClusterConsensusTools.installConsensus(c, conflictMode, true, null);
                }
            }
            // A single contig gets the plain name; several get "name 1", "name 2" and so on, since
            // p starts at 1.
            if (contigs.size() == 1) {
                c.setName(name);
            } else {
                c.setName(name + " " + p);
            }
            HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
            ReferenceAssembleParameters parameters = new ReferenceAssembleParameters(getParameters());
            parameters.enrichHistoryEntryWithRelevantParameters(entry, !referenceMapping, false);
            StringBuilder comment = new StringBuilder();
            comment.append("Number of reads: " + Integer.toString(c.getMatchCount()));
            comment.append('\n').append("Average coverage: " + df.format(AssemblyTools.getAverageCoverage(c)));
            entry.setComment(comment.toString());

            entry.addReferredObject(reference.getId(), reference.getName());
            // Let's add the original input sequences as well
            Set<String> referredIds = new HashSet<String>();
            int n = c.getMatchCount();
            for (int j = 0; j < n; j++) {
                Sequence sequence = c.getMatch(j).getSequence();
                // The source tags are read and then removed, so they are gone from the output
                // reads once history is written.
                String id = (String) sequence.getAnnotation(ReferenceAssembleAlgo.SOURCE_ID_KEY);
                String seqName = (String) sequence.getAnnotation(ReferenceAssembleAlgo.SOURCE_NAME_KEY);
                sequence.startNoUndoBlock();
                sequence.removeAnnotation(ReferenceAssembleAlgo.SOURCE_ID_KEY);
                sequence.removeAnnotation(ReferenceAssembleAlgo.SOURCE_NAME_KEY);
                sequence.endNoUndoBlock();
                // referredIds ensures that many reads from one list add that list to the history
                // only once.
                if (!referredIds.contains(id)) {
                    entry.addReferredObject(id, seqName);
                    referredIds.add(id);
                }
            }
            // A contig without reads gets its history on the main sequence, which is the object
            // calculate outputs for such contigs.
            if (c.getMatchCount() < 1) {
                c.getMainSequence().addHistory(entry);
            } else {
                c.addHistory(entry);
            }
            c.endNoUndoBlock();
            p++;
        }
    }

    @Override
    public void setSampleNameSource(SampleNameSource sampleNameSource) {
        this.sampleNameSource = sampleNameSource;
    }

    /**
     * Wraps a possibly null name, so calculate falls back to the first input object's name when it
     * is empty.
     */
    Optional<String> getSampleName() {
        return Optional.ofNullable(sampleNameSource.getSampleName());
    }

}
