/*
 * Pulls every single read and read pair out of the input sequence objects and outputs them either
 * as separate sequences or as new sequence lists. The public calculate copies the inputs, checks
 * that the total count fits in an int, then for each input posts a status line and hands it to the
 * private calculate. That method walks the grouped sequences and routes each group either straight
 * to the output handler or into builders. Nucleotide singles and pairs go into a builder keyed by
 * read group, made at the start of calculate. Protein singles go into a second builder made on
 * first use. After all inputs, finishBuilder names both kinds of list, adds history and posts
 * them, so the add methods only work between builder creation and finishBuilder.
 */
package com.zalvevio.plugins.algorithms.extractsequences;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Extracts sequences out of a set of sequences list
 */
@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class ExtractSequencesAlgo extends Algo {

    private static final String ID = "extract_sequences";
    private static final double VERSION = 1.0;
    public static long algoVersionUID = 782;

    /**
     * Compared by reference (==) in addSequenceToList to decide whether a single sequence goes to
     * the protein list.
     */
    private static final Alphabet PROTEIN = AlphabetTools.getProteinAlphabet();
    /**
     * Formats counts with grouping for problem, status and exception messages.
     */
    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    /**
     * Assigned at the start of calculate; addSequenceToList and addSequencePairToList rely on it
     * being set by then.
     */
    private SequenceListBuilderByReadGroup builderByReadGroup;
    /**
     * Stays null until the first protein single arrives; null means no protein list is posted.
     */
    private SequenceListBuilder protBuilder;
    private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();

    public ExtractSequencesAlgo(ApplicationContext appContext) {
        super(appContext);
    }

    /**
     * Computes a worst-case sequence count before running. Unknown counts are doubled because each
     * entry could be a pair. Example: 10 singles, 5 pairs and 3 unknown give 10 + 10 + 6 = 26.
     */
    public void checkParametersAndInput(Target<String> problems) {

        /*
         checking to see if the extracted sequences will be too many:
         adding up sequences for all sequences objects,
         total number of sequences has to be smaller than Integer.MAX_VALUE.
         When grouped counts are unknown, each sequence is counted as a possible pair.
         */

        long totalSingleCount = 0;
        long totalPairedCount = 0;
        long totalUnknownCount = 0;
        KnownEndIterator<? extends ClcObject> objects = getInputObjectsIterator();
        while(objects.hasNext()) {
            
            // Each input must implement BasicSequenceAccessible, otherwise the cast throws.
            BasicSequenceAccessor accessor = ((BasicSequenceAccessible) objects.next()).getBasicSequenceAccessor();
            if(accessor.knowsGroupedBasicSequenceCounts()) {
                long singleCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                long pairedCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                totalSingleCount += singleCount;
                totalPairedCount += pairedCount;
            } else {
                totalUnknownCount += accessor.getBasicSequenceCount(SequenceType.REGULAR);
            }
        }
        long maxCount = totalSingleCount + 2*totalPairedCount + 2*totalUnknownCount;
        // A single problem is reported and the check stops there.
        if(Integer.MAX_VALUE < maxCount) {
            problems.put("Too many sequences (" + nf.format(maxCount) + ")");
            return;
        }
        
    }

    /**
     * Builds a fresh interpreter over the current parameters on every call, including once or
     * twice per group in the private calculate.
     */
    private ExtractSequencesInterpreter getParams() {
        return new ExtractSequencesInterpreter(getParameters());
    }

    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
        return new ExtractSequencesInterpreter(parameters);
    }

    public String getName() {
        return "Extract Sequences";
    }

    /**
     * @see com.zalvevio.api.base.algorithm.Algo#calculate(OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor)
     * @throws AlgoException
     */
    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {

        // Inputs are copied into a list because they are traversed twice: once for the count check
        // and once for extraction.
        List<BasicSequenceAccessible> inputs = new ArrayList<BasicSequenceAccessible>();
        {
            Iterator<? extends ClcObject> it = getInputObjectsIterator();
            while(it.hasNext())
                inputs.add((BasicSequenceAccessible) it.next());
        }
        
        // The prefix is set only when there is exactly one input, e.g. "Reads - " in front of
        // every output list name.
        String prefix = "";
        if(getInputObjectsCount() == 1)
            prefix = getInputObjectsIterator().next().getName() + " - ";

        builderByReadGroup = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(
                "Extracted nucleotide sequences");

        // Defensive check that the total number of extracted sequences fits in an int
        long totalCount = 0;
        {
            // Unlike checkParametersAndInput, unknown counts are added once here, not doubled. The
            // limit is checked after each input, so it fails as soon as the running total passes
            // Integer.MAX_VALUE. The final total is also the denominator for progress weights.
            for(BasicSequenceAccessible input : inputs) {
                BasicSequenceAccessor accessor = input.getBasicSequenceAccessor(); 
                if(accessor.knowsGroupedBasicSequenceCounts()) {
                    long singleCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                    long pairedCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                    totalCount += singleCount;
                    totalCount += 2*pairedCount;
                } else {
                    totalCount += accessor.getBasicSequenceCount(SequenceType.REGULAR);
                }
                if(Integer.MAX_VALUE < totalCount)
                    throw new AlgoException("Cannot extract more than " + StringTools.getCountString(Integer.MAX_VALUE, "sequence", nf));
            }
        }
        
        for(BasicSequenceAccessible input : inputs) {
            BasicSequenceAccessor accessor = input.getBasicSequenceAccessor();

            long count;
            if(accessor.knowsGroupedBasicSequenceCounts()) {
                long singleCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 1);
                long pairedCount = accessor.getGroupedBasicSequenceCount(SequenceType.REGULAR, 2);
                // Picks one of four status messages depending on which of the single and paired
                // counts are non-zero.
                if(0 < singleCount && 0 < pairedCount)
                    handler.postStatus(input.getName() + ": Extracting " + nf.format(pairedCount) + " paired and " + nf.format(singleCount) + " single sequences", this);
                else if(0 < singleCount) {
                    handler.postStatus(input.getName() + ": Extracting " + StringTools.getCountString(singleCount, "sequence", nf), this);
                } else if(0 < pairedCount) {
                    handler.postStatus(input.getName() + ": Extracting " + StringTools.getCountString(pairedCount, "paired sequence", nf), this);
                } else
                    handler.postStatus(input.getName() + ": No sequences found", this);
                // Counts individual sequences, with each pair counted twice, matching the
                // group.sequenceCount units used for progress.
                count = singleCount + 2*pairedCount;
            } else {
                count = accessor.getBasicSequenceCount(SequenceType.REGULAR);
                handler.postStatus(input.getName() + ": Extracting " + nf.format(count) + " sequences or sequence pairs", this);
            }

            // Each input gets a progress share in proportion to its count, e.g. 250 of a total of
            // 1000 gives 0.25.
            Activity child = getChildMeasurer(count / (double) totalCount);
            calculate(handler, objectModificationExecutor, input, count, child);
            // Marks the child complete, because the inner loop only updates progress at multiples
            // of 1024.
            child.setProgress(1.0);
        }

        // The list is empty when everything went to single sequences or to the protein builder,
        // and then nothing is posted.
        List<SequenceList> nucLists = finishBuilder(prefix, builderByReadGroup, getParams());
        if (nucLists.size() > 0) {
            handler.postOutputObjects(nucLists, this);
        }

        // A protein list exists only if addSequenceToList met at least one protein single.
        if(protBuilder != null) {
            SequenceList sl = finishBuilder(prefix, protBuilder, false, getParams());
            handler.postOutputObjects(CreateList.of(sl), this);
        }
    }

    /**
     * The builder may return several lists (one per read-group result). Each keeps its
     * builder-given name with the prefix in front and gets a history entry with all parameters.
     * The rename and history are wrapped in a no-undo block.
     */
    private List<SequenceList> finishBuilder(String prefix, SequenceListBuilderByReadGroup builder, ExtractSequencesInterpreter parms) {
        List<SequenceList> list = builder.finish();
        for(SequenceList sl : list) {

            HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sl, this);
            parms.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
            sl.startNoUndoBlock();
            sl.setName(prefix + sl.getName());
            sl.addHistory(entry);
            sl.endNoUndoBlock();
        }
        return list;
    }

    /**
     * The extract-to-single-sequences flag is read once per input, then each group is routed by
     * its size.
     */
    private void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor, BasicSequenceAccessible input, long count, Activity pm) throws AlgoException, InterruptedException {

        boolean extractToSingleSequences = getParams().isExtractToSequences();

        BasicSequenceAccessor bsa = input.getBasicSequenceAccessor();
        int progress = 0;
        for(Iterator<BasicSequenceAccessor.BasicSequenceGroup> it = bsa.getGroupedBasicSequenceIterator(SequenceType.REGULAR); it.hasNext();) {
            BasicSequenceAccessor.BasicSequenceGroup group = it.next();
            // Groups hold one or two elements; any other size aborts the whole run with an
            // AlgoException.
            if (group.elements.length == 1) {
                if(extractToSingleSequences){
                    addSequenceToHandler(group.elements[0], handler, input, getParams());
                } else {
                    addSequenceToList(group.readGroup, group.elements[0]);
                }
            } else if (group.elements.length == 2) {
                // In single-sequence mode a pair is split into two separate output sequences, so
                // pairing is lost.
                if(extractToSingleSequences) {
                    addSequenceToHandler(group.elements[0], handler, input, getParams());
                    addSequenceToHandler(group.elements[1], handler, input, getParams());
                } else {
                    addSequencePairToList(group.readGroup, group.elements[0], group.elements[1]);
                }
            } else
                throw new AlgoException("Unexpected sequence group size: " + group.elements.length
                        + ". Only single sequences and pairs can be handled.");

            // A pair adds 2 here, a single adds 1, in the same units as count.
            progress += group.sequenceCount;

            // Stop checks and progress updates run only when the running total lands exactly on a
            // multiple of 1024, e.g. 1024 or 2048. A pair stepping from 1023 to 1025 passes that
            // point without an update.
            if((progress & 1023) == 0) {
                pm.checkStop();
                pm.setProgress(progress / (double) count);
            }
        }
    }

    /**
     * The list type in the name comes from instanceof, e.g. "Reads - Extracted protein sequences".
     * The paired flag appends " (paired)", and calculate passes false.
     */
    private SequenceList finishBuilder(String prefix, SequenceListBuilder listBuilder, boolean paired, ExtractSequencesInterpreter parms) {
        SequenceList sl = listBuilder.finish();
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sl, this);
        parms.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
        String type = sl instanceof ProteinSequenceList ? "protein" : "nucleotide";
        sl.startNoUndoBlock();
        sl.setName(prefix + "Extracted " + type + " sequences" + (paired ? " (paired)" : ""));
        sl.addHistory(entry);
        sl.endNoUndoBlock();
        return sl;
    }

    /**
     * Adds a sequence to a handler
     *
     * @param bs      the sequence to add
     * @param handler the handler to add to
     * @param input   a reference to the object that the sequence is extracted from
     */
    private void addSequenceToHandler(BasicSequence bs, OutputHandler handler, ClcObject input,
                                      ExtractSequencesInterpreter parms) throws AlgoException, InterruptedException {

        // reversing if necessary (ie annotation -> sequence)
        bs = ReverseTools.createCloneOfOriginal(bs);
        // Cluster annotations are stripped from the clone, so the input sequence is not modified.
        SequenceClusterTools.removeClusterAnnotations(bs);
        Sequence sequence;
        // An existing Sequence is reused as is; any other BasicSequence is wrapped by the factory.
        if(bs instanceof Sequence)
            sequence = (Sequence)bs;
        else
            sequence = FACTORY.createSequence(bs);
        HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequence, this);
        parms.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
        // The source object becomes a referred object only when it is not already one of the
        // algorithm's inputs. IteratorTools.contains scans a fresh input iterator for every
        // sequence.
        if(!IteratorTools.contains(getInputObjectsIterator(), input))
            entry.addReferredObject(input);

        sequence.startNoUndoBlock();
        sequence.addHistory(entry);
        sequence.endNoUndoBlock();
        // Each sequence is posted immediately as its own output object.
        handler.postOutputObjects(CreateList.of((ClcObject) sequence), this);
    }

    private void addSequenceToList(ReadGroup readGroup, BasicSequence bs) {
        // Cloning and annotation removal happen on tmp, leaving bs untouched.
        boolean isProtein = bs.getAlphabet() == PROTEIN;
        BasicSequence tmp = ReverseTools.createCloneOfOriginal(bs);
        SequenceClusterTools.removeClusterAnnotations(tmp);
        // Protein singles ignore the read group and all go into one list.
        if(isProtein) {
            if(protBuilder == null)
                protBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
            protBuilder.addSequence(tmp);
        } else
            builderByReadGroup.addSingle(readGroup, tmp);
    }

    /**
     * Pairs always go to the nucleotide builder; no alphabet check is made.
     */
    private void addSequencePairToList(ReadGroup readGroup, BasicSequence bs1, BasicSequence bs2) {
        BasicSequence tmp1 = ReverseTools.createCloneOfOriginal(bs1);
        BasicSequence tmp2 = ReverseTools.createCloneOfOriginal(bs2);
        SequenceClusterTools.removeClusterAnnotations(tmp1);
        SequenceClusterTools.removeClusterAnnotations(tmp2);
        builderByReadGroup.addPair(readGroup, tmp1, tmp2);
    }
    /**
     * @see com.zalvevio.api.base.algorithm.Algo#getClassKey
     */
    @Override
    public String getClassKey() {
        // The key is the ID constant "extract_sequences".
        return ID;
    }

    /**
     * @see com.zalvevio.api.base.algorithm.Algo#getVersion
     */
    @Override
    public double getVersion() {
        return VERSION;
    }
}
