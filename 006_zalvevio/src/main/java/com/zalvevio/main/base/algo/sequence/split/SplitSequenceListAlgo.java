/*
 * Splits the sequences of one or more input sequence lists into several new lists and posts them
 * as nucleotide or protein list output. There are three split modes: a fixed number of output
 * lists, a fixed number of sequences per list, or groups formed from a sequence attribute.
 * calculate chooses a progress share and hands the inputs to splitSequenceLists, which dispatches
 * on the split mode. The new lists are registered with a TemporaryObjectManager so that they are
 * disposed if a later step fails. After history is added, they are deregistered and posted on the
 * channel that matches the type of the first list. When metadata generation is supported, a
 * metadata table or per-object workflow metadata can also be produced.
 */
package com.zalvevio.main.base.algo.sequence.split;

import com.zalvevio.algorithms.sequencelist.common.SequenceListChannels;
import com.zalvevio.algorithms.sequencelist.common.SequenceListValidation;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataPerObjectContributorAlgo;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectReceiver;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataValuePerObjectReceiverSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetter;
import com.zalvevio.main.base.algo.sequence.split.attribute.SequencePropertyGetters;
import com.zalvevio.main.base.algo.sequence.split.metadata.MetadataGenerator;
import com.zalvevio.main.base.algo.sequence.split.metadata.MetadataGeneratorCallback;
import com.zalvevio.main.base.algo.sequence.split.metadata.MetadataTableObjectGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntToLongFunction;

/**
 * Algorithm with one sequence-list input and three outputs (nucleotide lists, protein lists,
 * metadata table), plus a hook through which a workflow can receive metadata values for each
 * output list.
 */
@NonExclusive
public class SplitSequenceListAlgo extends Algo implements DefaultPermissionController, MetadataPerObjectContributorAlgo {

    public static long algoVersionUID = 7998847060414136593L;

    /**
     * Key returned by getClassKey.
     */
    public static final String ID = "split_sequence_list";
    public static final String NAME = "Split Sequence List";
    public static final double VERSION = 1.0;

    public static final String GROUP_NAME_ANNOTATION = "Split Group";

    /**
     * Tag shared by the metadata output channel and the tagged name given to the metadata table,
     * so that both carry the same suffix.
     */
    public static final String METADATA_TAG = "metadata";

    public static final ChannelDescription<SequenceList> INPUT = SequenceListChannels.SEQUENCE_LIST;

    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE = SequenceListChannels.NUCLEOTIDE_SEQUENCE_LIST;

    public static final ChannelDescription<ProteinSequenceList> OUTPUT_PROTEIN = SequenceListChannels.PROTEIN_SEQUENCE_LIST;

    /**
     * Created as a non-workflow output channel, unlike the two sequence-list outputs, which use
     * the default channel kind.
     */
    public static final ChannelDescription<MetadataTableObject> OUTPUT_METADATA = ChannelDescription.create("Metadata", MetadataTableObject.class, METADATA_TAG);

    public SplitSequenceListAlgo(ApplicationContext applicationContext) {
        super(applicationContext);

        // Registration order is input first, then nucleotide, protein and metadata outputs;
        // calculate refers to the outputs only through these constants.
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_NUCLEOTIDE.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PROTEIN.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_METADATA.createNonWorkflowOutputChannel());
    }

    @Override
    protected SplitSequenceListParameters getInterpreter(AlgoParameters parameters) {
        return new SplitSequenceListParameters(parameters);
    }

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
        // Runs the base alignment first; afterwards, when metadata is supported, the
        // createMetadata parameter follows whether the metadata channel is connected, so an unused
        // channel switches table creation off.
        super.alignParametersToChannelUse(usedChannels, alignmentProblems);
        SplitSequenceListParameters params = getInterpreter(getParameters());
        if (isSupportGeneratingMetadata()) {
            params.createMetadata.put(usedChannels.contains(OUTPUT_METADATA));
        }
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
    public void checkParametersAndInput(Target<String> problems) {
        // Keeps the base checks and appends problems to the same target rather than stopping at
        // the first one.
        super.checkParametersAndInput(problems);

        List<SequenceList> sequenceLists = getInputs(SequenceList.class);
        // A non-null message means the inputs fail the one-type check; it is reported as a
        // problem.
        String validateMessage = SequenceListValidation.validateOneSequenceListType(sequenceLists);
        if (validateMessage != null) {
            problems.put(validateMessage);
        }

        SplitSequenceListParameters params = getInterpreter(getParameters());
        SplitSequenceListParameters.SplitMode splitMode = params.splitMode.get();
        // Only attribute mode depends on the attribute name; the other modes skip this lookup.
        if (SplitSequenceListParameters.SplitMode.BY_ATTRIBUTE == splitMode) {
            String attributeName = params.attributeName.get();
            // The available getters are derived from the actual inputs, so the set of valid
            // attribute names can differ between inputs.
            Collection<? extends SequencePropertyGetter> getters = SequencePropertyGetters.getSequencePropertyGetters(sequenceLists);
            boolean hasAttribute = false;
            for (SequencePropertyGetter getter : getters) {
                if (attributeName.equals(getter.getName())) {
                    hasAttribute = true;
                    break;
                }
            }
            // The problem message lists every available getter name, for example "Unrecognized
            // attribute 'x' - available: [Name, Length]", so the user can see valid choices.
            if (!hasAttribute) {
                Collection<String> names = new ArrayList<>(getters.size());
                for (SequencePropertyGetter getter : getters) {
                    names.add(getter.getName());
                }
                problems.put("Unrecognized attribute '" + attributeName + "' - available: " + names);
            }
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        List<SequenceList> sequenceLists = getInputs(SequenceList.class);
        SplitSequenceListParameters params = getInterpreter(getParameters());
        // Owns temporary objects for this run; disposeAll in the finally block releases anything
        // still registered, whether the run ends normally or by exception.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        Activity activity = getActivity();
        try {
            // Metadata is produced when supported and either the table is requested or a workflow
            // receiver was set; this flag only changes how progress is shared.
            boolean generatingMetadata = isSupportGeneratingMetadata() && (params.createMetadata.get() || metadataValuePerObjectReceiverSource != null);
            Activity splitActivity;
            if (generatingMetadata) {
                // When metadata will follow, splitting gets 0.9 of the progress and each metadata
                // step takes a 0.1 child activity.
                splitActivity = activity.getChildActivity(0.9);
            } else {
                splitActivity = activity;
            }
            List<? extends SequenceList> outputSequenceLists = splitSequenceLists(sequenceLists, params, handler, tom, splitActivity);
            // From here, the output lists are disposed by the finally block unless they are
            // deregistered before posting.
            tom.registerClcObjects(outputSequenceLists);
            if (isSupportGeneratingMetadata()) {
                if (params.createMetadata.get()) {
                    Activity metadataActivity = activity.getChildActivity(CREATE_METADATA_RELATIVE_PROGRESS);
                    outputAndAssociateMetadata(sequenceLists, outputSequenceLists, handler, metadataActivity);
                }
                if (metadataValuePerObjectReceiverSource != null) {
                    Activity metadataActivity = activity.getChildActivity(CREATE_METADATA_RELATIVE_PROGRESS);
                    addMetadataForWorkflow(sequenceLists, outputSequenceLists, metadataActivity);
                }
            }
            // With no output lists (for example, empty inputs in attribute mode), nothing is
            // posted and no status is shown.
            if (outputSequenceLists.size() > 0) {
                handler.postStatus("Split into " + outputSequenceLists.size() + " sequence lists", this);

                // One enriched entry is built once, and each list receives its own copy built with
                // the HistoryEntry constructor; the addition is wrapped in a no-undo block.
                HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
                for (SequenceList outputSequenceList : outputSequenceLists) {
                    outputSequenceList.startNoUndoBlock();
                    outputSequenceList.addHistory(new HistoryEntry(historyEntry));
                    outputSequenceList.endNoUndoBlock();
                }
                // The first list decides the channel for all outputs, because every list produced
                // from one input type has that same type.
                SequenceList anySequenceList = outputSequenceLists.get(0);
                if (anySequenceList instanceof NucleotideSequenceList) {
                    // cast runs before deregistration, so if an element is not of the expected
                    // class the ClassCastException leaves the lists registered and they are
                    // disposed in finally.
                    List<NucleotideSequenceList> outputNucleotideSequenceLists = cast(outputSequenceLists, NucleotideSequenceList.class);
                    tom.deregisterClcObjects(outputSequenceLists);
                    post(OUTPUT_NUCLEOTIDE, handler, outputNucleotideSequenceLists);
                } else if (anySequenceList instanceof ProteinSequenceList) {
                    List<ProteinSequenceList> outputProteinSequenceLists = cast(outputSequenceLists, ProteinSequenceList.class);
                    tom.deregisterClcObjects(outputSequenceLists);
                    post(OUTPUT_PROTEIN, handler, outputProteinSequenceLists);
                } else {
                    // Neither nucleotide nor protein: the lists stay registered, so they are
                    // disposed, and the run ends with a warning.
                    throw new AlgoWarningException("Unexpected kind of sequence list: " + anySequenceList.getTypeName());
                }
            }
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Set by the workflow before calculate runs; a non-null source makes calculate push metadata
     * per output list to the receiver.
     */
    @Override
    public void setMetadataValuePerObjectReceiverSource(MetadataValuePerObjectReceiverSource metadataValuePerObjectReceiverSource) {
        this.metadataValuePerObjectReceiverSource = metadataValuePerObjectReceiverSource;
    }

    /**
     * Progress share of each metadata step; it complements the 0.9 given to splitting.
     */
    private static final double CREATE_METADATA_RELATIVE_PROGRESS = 0.1;

    private MetadataValuePerObjectReceiverSource metadataValuePerObjectReceiverSource;

    /**
     * Routes to one of three strategies by split mode; every strategy returns the finished output
     * lists, which are no longer held by the receiver that built them.
     */
    private List<? extends SequenceList> splitSequenceLists(List<? extends SequenceList> sequenceLists, SplitSequenceListParameters params, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        SplitSequenceListParameters.SplitMode splitMode = params.splitMode.get();
        switch (splitMode) {
            case FIXED_NUMBER_OF_LISTS:
                return splitSequenceListsByFixedNumberOfLists(sequenceLists, params, handler, tom, activity);
            case FIXED_SEQUENCES_PER_LIST:
                return splitSequenceListsByFixedSequencesPerList(sequenceLists, params, handler, tom, activity);
            case BY_ATTRIBUTE:
                return splitSequenceListsByAttribute(sequenceLists, params, handler, tom, activity);
            default:
                throw new IllegalArgumentException("Unexpected split mode " + splitMode);
        }
    }

    /**
     * Turns a target list count into a per-list size function and reuses the sequences-per-list
     * path.
     */
    private List<? extends SequenceList> splitSequenceListsByFixedNumberOfLists(List<? extends SequenceList> sequenceLists, SplitSequenceListParameters params, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        long sumSequenceCount = 0;
        for (SequenceList sequenceList : sequenceLists) {
            // Summed as a long across all inputs, so the total cannot overflow an int even if
            // individual list sizes are ints.
            sumSequenceCount += sequenceList.size();
        }
        int numberOfLists = params.numberOfLists.get();
        long finalSumSequenceCount = sumSequenceCount;
        IntToLongFunction outputSequenceListIndexToSizeFunction =
                outputSequenceListIndex -> {
                    // Size of list i is floor((i+1)*N/k) - floor(i*N/k), which spreads the
                    // remainder evenly; for N=10, k=3 this gives sizes 3, 3 and 4, which add up to
                    // 10.
                    long prevVersusThis = (outputSequenceListIndex+1)*finalSumSequenceCount/numberOfLists - outputSequenceListIndex*finalSumSequenceCount/numberOfLists;
                    if (prevVersusThis > 0) {
                        // This will be correct unless the number of output lists exceeds finalSumSequenceCount
                        return prevVersusThis;
                    } else {
                        // When N is smaller than k, some differences are 0; returning 1 keeps each
                        // list non-empty. For N=2, k=3 the sizes are 1, 1, 1, and the loop stops
                        // after the two sequences, so only two lists are made.
                        return 1;
                    }
                };
        return splitSequenceListsBySequencesPerList(sequenceLists, params, handler, outputSequenceListIndexToSizeFunction, tom, activity);
    }

    private List<? extends SequenceList> splitSequenceListsByFixedSequencesPerList(List<? extends SequenceList> sequenceLists, SplitSequenceListParameters params, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws InterruptedException, AlgoException {
        long sequencesPerList = params.sequencesPerList.get();
        // Every list requests the same size; a zero value is rejected by the shared split path
        // once the first sequence arrives.
        return splitSequenceListsBySequencesPerList(sequenceLists, params, handler, (outputSequenceListIndex) -> sequencesPerList, tom, activity);
    }

    /**
     * Converts a zero-based list index into a one-based partition name, so index 0 becomes "1".
     */
    public static String getPartitionName(long sequenceListIndex) {
        long partitionIndex = sequenceListIndex + 1;
        return Long.toString(partitionIndex);
    }

    /**
     * Streams all input sequences in order into consecutive output lists, asking the size function
     * for each new list's quota as that list is opened.
     */
    private List<? extends SequenceList> splitSequenceListsBySequencesPerList(List<? extends SequenceList> sequenceLists, SplitSequenceListParameters params, OutputHandler handler, IntToLongFunction outputSequenceListIndexToSizeFunction, TemporaryObjectManager tom, Activity activity) throws InterruptedException, AlgoException {
        handler.postStatus("Splitting into sequences per list", this);

        String baseName = getBaseName();

        SequentialSequenceReceiver sequentialSequenceReceiver = new SequentialSequenceReceiver(sequenceLists, baseName, new OutputHandlerAsMessageHandler(handler, this));
        // Registered so that tom.disposeAll in calculate cleans up the receiver if splitting
        // throws before it is disposed below.
        tom.registerCleanupable(sequentialSequenceReceiver);

        SequenceType sequenceType = SequenceType.ALL;
        // Total count across all inputs; it scales progress and tells whether any sequence was
        // seen for the final status.
        long sequenceCount = SequenceTools.getSequenceCount(sequenceType, sequenceLists);
        long sequenceIndex = 0;
        Iterable<BasicSequence> bsIterable = SequenceTools.getBasicSequenceIterable(sequenceType, sequenceLists);
        activity.setCurrentActivity("Copy sequences");
        int outputSequenceListIndex = 0;
        long remainingInCurrentOutputSequenceList = 0;
        for (BasicSequence bs : bsIterable) {
            // A new list is opened only when a sequence arrives after the previous quota is used
            // up, so no empty trailing list appears when the total divides evenly.
            if (remainingInCurrentOutputSequenceList == 0) {
                remainingInCurrentOutputSequenceList = outputSequenceListIndexToSizeFunction.applyAsLong(outputSequenceListIndex);
                if (remainingInCurrentOutputSequenceList == 0) {
                    // An output list of size zero cannot be filled
                    throw new AlgoException("Got told to produce an output list of size " + remainingInCurrentOutputSequenceList);
                }
                // Quotas are longs, but a single list is rejected above Integer.MAX_VALUE
                // sequences.
                if (remainingInCurrentOutputSequenceList > Integer.MAX_VALUE) {
                    // This can only happen if you selects extremely large values in the GUI - just prevent exceptions
                    throw new AlgoWarningException("Splitting gives too many sequences per list (" + remainingInCurrentOutputSequenceList + ")");
                }
                sequentialSequenceReceiver.beginNewSequenceList(getPartitionName(outputSequenceListIndex));
                // Incremented after opening, so the index holds the number of lists opened so far
                // and the next call asks for the following list's size.
                outputSequenceListIndex++;
            }
            sequentialSequenceReceiver.addSequence(bs);
            // Progress and stop checks run at sequence 0 and then every 65535 sequences, which
            // keeps the per-sequence cost low.
            if (sequenceIndex % 0xFFFF == 0) {
                activity.setProgress(sequenceIndex, sequenceCount);
                activity.checkStop();
            }
            sequenceIndex++;
            remainingInCurrentOutputSequenceList--;
        }
        // A leftover quota means the last list is short. With 4 per list and 10 sequences the
        // lists are 4, 4 and 2, the leftover is 2, and the status says 4 - 2 = 2. The count check
        // ensures index - 1 refers to a list that was opened.
        if (sequenceCount > 0 && remainingInCurrentOutputSequenceList > 0) {
            long desiredInLast = outputSequenceListIndexToSizeFunction.applyAsLong(outputSequenceListIndex - 1);
            handler.postStatus("The last list contains " + (desiredInLast - remainingInCurrentOutputSequenceList) + " sequences", this);
        }
        sequentialSequenceReceiver.finishActiveSequenceList();

        // The lists are taken from the receiver before it is disposed, so they do not go away with
        // it; calculate registers them with tom again.
        List<? extends SequenceList> outputSequenceLists = sequentialSequenceReceiver.getAndDeregisterSequenceLists();

        tom.disposeCleanupable(sequentialSequenceReceiver);

        return outputSequenceLists;
    }

    /**
     * Places each sequence into the output list named by its attribute group. Sequences with no
     * group go to an unmatched list, or are dropped when the grouper does not include a no-group
     * list.
     */
    private List<? extends SequenceList> splitSequenceListsByAttribute(List<? extends SequenceList> sequenceLists, SplitSequenceListParameters params, OutputHandler handler, TemporaryObjectManager tom, Activity activity) throws AlgoException, InterruptedException {
        String baseName = getBaseName();

        GroupedSequenceReceiver groupedSequenceReceiver = new GroupedSequenceReceiver(sequenceLists, baseName, new OutputHandlerAsMessageHandler(handler, this));
        tom.registerCleanupable(groupedSequenceReceiver);

        OutputHandlerAsGrouperCallback callback = new OutputHandlerAsGrouperCallback(handler);

        SequenceByAttributeGrouper grouper;
        try {
            // The grouper reads the attribute settings from params; a failure while building it is
            // rethrown as an AlgoException with the same message.
            grouper = SequenceByAttributeGrouper.create(sequenceLists, params, callback);
        } catch (SequenceByAttributeGrouperException e) {
            throw new AlgoException(e.getMessage(), e);
        }
        // Must be set before copying starts, because sequences without a group are added to this
        // unmatched list during the loop.
        if (grouper.isIncludeNoGroup()) {
            groupedSequenceReceiver.setUnmatchedName(grouper.getNoGroupName());
        }

        activity.setCurrentActivity("Copy sequences");
        int sequenceListCount = sequenceLists.size();
        for (int sequenceListIndex = 0; sequenceListIndex < sequenceListCount; sequenceListIndex++) {
            // TODO ProgressMain: Show progress for the w/o activities somehow - but it sums up to lots of invisible allocations if we create a child for each sequence probably...
            Activity copySequenceListActivity = activity.getChildActivity(1.0/sequenceListCount);
            SequenceList sequenceList = sequenceLists.get(sequenceListIndex);
            int sequenceCount = sequenceList.size();
            for (int sequenceIndex = 0; sequenceIndex < sequenceCount; sequenceIndex++) {
                BasicSequence bs = sequenceList.getBasicSequence(sequenceIndex);
                // The group is looked up by list and index; null means no group matched, and
                // multiple matches are reported to callback by the grouper.
                String groupName = grouper.getGroup(sequenceList, sequenceIndex);
                if (groupName != null) {
                    groupedSequenceReceiver.addSequence(groupName, bs);
                } else if (grouper.isIncludeNoGroup()) {
                    groupedSequenceReceiver.addSequenceNoMatch(bs);
                }
                if (sequenceIndex % 0xFFFF == 0) {
                    copySequenceListActivity.setProgress(sequenceIndex, sequenceCount);
                    copySequenceListActivity.checkStop();
                }
            }
            // Completes the child's share even when the in-loop updates stopped short of the end.
            copySequenceListActivity.setProgress(1.0);
        }

        // The multiple-match summary is posted only after every sequence has been grouped, because
        // the callback collects those matches during the loop.
        callback.writeToLog();

        activity.setCurrentActivity("Finishing sequence lists");
        // Output lists are only complete at this point, after all sequences have been distributed
        // among the groups.
        List<? extends SequenceList> outputSequenceLists = groupedSequenceReceiver.finishSequenceLists();

        tom.disposeCleanupable(groupedSequenceReceiver);

        String attributeName = params.attributeName.get();
        handler.postStatus("Splitting by " + attributeName + " gave " + outputSequenceLists.size() + " sequence lists", this);

        return outputSequenceLists;
    }

    /**
     * Builds a table describing how output lists relate to inputs, names it after the first input
     * with the metadata tag, adds history and posts it. The output lists are then linked to the
     * posted table.
     */
    private void outputAndAssociateMetadata(List<? extends SequenceList> inputSequenceLists, List<? extends SequenceList> outputSequenceLists, OutputHandler handler, Activity activity) throws InterruptedException, AlgoException {
        MetadataTableObjectGenerator metadataTableObjectGenerator = new MetadataTableObjectGenerator(inputSequenceLists, outputSequenceLists);
        metadataTableObjectGenerator.traverse(activity);
        MetadataTableObject metadataTableObject = metadataTableObjectGenerator.createTableObject();
        // Naming and history are applied inside one no-undo block, so they are not recorded as
        // undoable edits.
        metadataTableObject.startNoUndoBlock();

        String baseName = getBaseName();
        String name = AlgoOutputNamingTools.createTaggedName(baseName, METADATA_TAG);
        metadataTableObject.setName(name);
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
        metadataTableObject.addHistory(historyEntry);

        metadataTableObject.endNoUndoBlock();

        post(OUTPUT_METADATA, handler, metadataTableObject);
        // A table without a parent after posting was not saved anywhere; the status warns because
        // the associations made next may not hold.
        if (metadataTableObject.getParent() == null) {
            handler.postStatus("Metadata table was not persisted - associations might be broken", this);
        }
        // Runs after posting, so the links are made to the table as it exists after output.
        metadataTableObjectGenerator.associateOutputSequenceLists();
    }

    private void addMetadataForWorkflow(List<? extends SequenceList> inputSequenceLists, List<? extends SequenceList> outputSequenceLists, Activity activity) throws AlgoWarningException, InterruptedException {
        // Relies on the source set through setMetadataValuePerObjectReceiverSource; calculate
        // calls this only when that source is non-null.
        MetadataValuePerObjectReceiver metadataValuePerObjectReceiver = metadataValuePerObjectReceiverSource.getMetadataValuePerObjectReceiver();
        MetadataGeneratorCallback callback = new MetadataValuePerObjectReceiverAsMetadataGeneratorCallback(metadataValuePerObjectReceiver);
        MetadataGenerator.generate(inputSequenceLists, outputSequenceLists, callback, activity);
    }

    /**
     * Adapts the generator's callbacks to the workflow receiver: each cell reported for an output
     * list becomes a string metadata value on that list.
     */
    private static class MetadataValuePerObjectReceiverAsMetadataGeneratorCallback implements MetadataGeneratorCallback {

        private final MetadataValuePerObjectReceiver metadataValuePerObjectReceiver;

        public MetadataValuePerObjectReceiverAsMetadataGeneratorCallback(MetadataValuePerObjectReceiver metadataValuePerObjectReceiver) {
            this.metadataValuePerObjectReceiver = metadataValuePerObjectReceiver;
        }

        @Override
        public MetadataForSequenceListCallback beginForSequenceList(SequenceList outputSequenceList) {
            return new MetadataValuePerObjectReceiverForSequenceListCallback(outputSequenceList);
        }

        private class MetadataValuePerObjectReceiverForSequenceListCallback implements MetadataForSequenceListCallback {

            private final SequenceList outputSequenceList;

            public MetadataValuePerObjectReceiverForSequenceListCallback(SequenceList outputSequenceList) {
                this.outputSequenceList = outputSequenceList;
            }

            @Override
            public void cell(String columnName, String columnValue) {
                // The column name becomes the metadata key, and the value is always stored as a
                // string metadata value.
                metadataValuePerObjectReceiver.setMetadataValue(outputSequenceList, columnName, MetadataValue.stringValue(columnValue));
            }

            @Override
            public void endForSequenceList() {
            }
        }
    }

    private String getBaseName() {
        // Takes the name of the first input object to base output names on; this needs at least
        // one input, because Iterator.next throws when there is none.
        ClcObject firstObject = (ClcObject) getInputObjectsIterator().next();
        String baseName = firstObject.getName();
        return baseName;
    }

    /**
     * Copies the list while checking each element with Class.cast, so one element of another type
     * throws ClassCastException and no result is returned.
     */
    private static <S extends SequenceList> List<S> cast(List<? extends SequenceList> sequenceLists, Class<S> clazz) {
        List<S> result = new ArrayList<>(sequenceLists.size());
        for (SequenceList sequenceList : sequenceLists) {
            result.add(clazz.cast(sequenceList));
        }
        return result;
    }

    /**
     * Collects the multiple-match reports made during grouping and posts them as status lines once
     * grouping is done.
     */
    private class OutputHandlerAsGrouperCallback implements SequenceByAttributeGrouper.GrouperCallback {

        /**
         * Upper limit on detailed entries that are kept; matches beyond it are only counted.
         */
        private static final int LOG_DETAILED_MULTI_MATCH_COUNT = 10;

        private final OutputHandler handler;

        private int multipleMatchesCount = 0;
        private final Collection<MultipleMatchesEntry> detailedMatchEntries = new ArrayList<>();

        public OutputHandlerAsGrouperCallback(OutputHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMultipleMatches(SequenceList sequenceList, int sequenceIndex, Collection<String> matchingGroupNames) {
            // The count includes every report, so the summary total can be larger than the number
            // of detailed entries kept.
            multipleMatchesCount++;
            if (detailedMatchEntries.size() < LOG_DETAILED_MULTI_MATCH_COUNT) {
                detailedMatchEntries.add(new MultipleMatchesEntry(sequenceList, sequenceIndex, matchingGroupNames));
            }
        }

        public void writeToLog() {
            if (multipleMatchesCount > 0) {
                handler.postStatus(multipleMatchesCount + " sequences matched multiple attribute values", SplitSequenceListAlgo.this);
                // Groups the kept sequences by their set of matching group names, so sequences
                // with the same matches share one status line.
                MapOfLists<Collection<String>, String> matchingGroupNamesToSequenceNames = MapOfLists.createEmpty();
                for (MultipleMatchesEntry entry : detailedMatchEntries) {
                    SequenceList sequenceList = entry.getSequenceList();
                    int sequenceIndex = entry.getSequenceIndex();
                    // Names are looked up at logging time from the stored list and index, not when
                    // the match was reported.
                    BasicSequence bs = sequenceList.getBasicSequence(sequenceIndex);
                    matchingGroupNamesToSequenceNames.add(entry.getMatchingGroupNames(), bs.getName());
                }
                Map<Collection<String>, List<String>> map = matchingGroupNamesToSequenceNames.asMap();
                for (Map.Entry<Collection<String>, List<String>> matchingGroupNamesAndSequenceNames : map.entrySet()) {
                    Collection<String> matchingGroupNames = matchingGroupNamesAndSequenceNames.getKey();
                    List<String> sequenceNames = matchingGroupNamesAndSequenceNames.getValue();
                    // The wording changes with the number of sequences: several names give
                    // "Sequences [..]" and a single name gives "Sequence x".
                    if (sequenceNames.size() > 1) {
                        handler.postStatus("Sequences " + sequenceNames + " matched multiple attribute values: " + matchingGroupNames, SplitSequenceListAlgo.this);
                    } else {
                        handler.postStatus("Sequence " + sequenceNames.iterator().next() + " matched multiple attribute values: " + matchingGroupNames, SplitSequenceListAlgo.this);
                    }
                }
            }
        }

        /**
         * Holds a multiple-match report as a list and index plus the matching group names, so the
         * sequence can be looked up later.
         */
        private class MultipleMatchesEntry {

            private final SequenceList sequenceList;
            private final int sequenceIndex;
            private final Collection<String> matchingGroupNames;

            public MultipleMatchesEntry(SequenceList sequenceList, int sequenceIndex, Collection<String> matchingGroupNames) {
                this.sequenceList = sequenceList;
                this.sequenceIndex = sequenceIndex;
                this.matchingGroupNames = matchingGroupNames;
            }

            public SequenceList getSequenceList() {
                return sequenceList;
            }

            public int getSequenceIndex() {
                return sequenceIndex;
            }

            public Collection<String> getMatchingGroupNames() {
                return matchingGroupNames;
            }
        }
    }

    /**
     * Decides whether any metadata step runs; calculate and alignParametersToChannelUse check it
     * before touching metadata, and here it returns false.
     */
    public static boolean isSupportGeneratingMetadata() {
        return false;
    }

}
