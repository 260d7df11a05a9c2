/*
 * Renames every sequence in one or more input sequence lists and writes the results into one
 * combined output list. calculate creates a single list builder and a single naming context and
 * shares them across all inputs. renameSequences walks each list, asks the inherited getNewName
 * for each sequence's new name, and adds a renamed copy to the builder. Once all inputs are done,
 * the finished list is named after the first input, given a history entry, and posted on the
 * nucleotide or protein channel according to its runtime type. If any sequence with a non-blank
 * name would get a blank one, the run is abandoned with a warning after that list has been
 * processed.
 */
package com.zalvevio.main.base.algo.rename;

import com.zalvevio.algorithms.sequencelist.common.SequenceListChannels;
import com.zalvevio.algorithms.sequencelist.common.SequenceListValidation;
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
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.ProteinSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.main.base.algo.sequence.common.CombinedSequenceListTools;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@NonExclusive
public class RenameSequencesInSequenceListAlgo extends AbstractRenameAlgo<SequenceAccessor> {
    public static long algoVersionUID = 4466780916931238128L;
    public static final String CLASS_KEY = "rename_seqs_in_seq_list";
    public static final String NAME = "Rename Sequences in Lists";
    public static final double VERSION = 1.0;
    /**
     * Appended to the first input's name by createTaggedName to form the output list's name.
     */
    public static final String TAG = "Renamed";
    /**
     * The single input channel accepts any sequence list; one run may receive several lists
     * through it.
     */
    public static final ChannelDescription<SequenceList> INPUT = SequenceListChannels.SEQUENCE_LIST;
    /**
     * Only one of the two output channels receives the list in a given run, chosen in calculate by
     * the list's runtime type.
     */
    public static final ChannelDescription<NucleotideSequenceList> OUTPUT_NUCLEOTIDE = SequenceListChannels.NUCLEOTIDE_SEQUENCE_LIST;
    public static final ChannelDescription<ProteinSequenceList> OUTPUT_PROTEIN = SequenceListChannels.PROTEIN_SEQUENCE_LIST;

    /**
     * Registers the one input channel and then both output channels, so the algorithm declares
     * each possible output type.
     */
    public RenameSequencesInSequenceListAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT_NUCLEOTIDE.createDefaultOutputChannel());
        addOutputChannel(OUTPUT_PROTEIN.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected RenameSequencesInSequenceListParameters getInterpreter(AlgoParameters parameters) {
        return new RenameSequencesInSequenceListParameters(parameters);
    }

    /**
     * Adds the base class's parameter problems first, then the input checks; a null message from a
     * validator means that check passed.
     */
    @Override
    public void checkParametersAndInput(Target<String> problems) {
        super.checkParametersAndInput(problems);
        List<SequenceList> sequenceLists = getInputs(SequenceList.class);
        String typeValidateMessage = SequenceListValidation.validateOneSequenceListType(sequenceLists);
        if (typeValidateMessage != null) {
            problems.put(typeValidateMessage);
        }
        String sequenceCountValidateMessage = SequenceListValidation.validateSequenceCount(sequenceLists);
        if (sequenceCountValidateMessage != null) {
            problems.put(sequenceCountValidateMessage);
        }
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // Collects objects that must be disposed if the run fails; the finally block disposes
        // whatever is still registered.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            List<SequenceList> inputSequenceLists = getInputs(SequenceList.class);
            Activity activity = getActivity();
            int inputCount = inputSequenceLists.size();
            FactoryManager fm = FactoryManager.getInstance();
            SequenceListFactory slf = fm.getSequenceListFactory();
            SequenceListBuilder slb = slf.createBuilder();
            // The builder stays registered until the output is complete, so a failure or stop
            // before that point lets disposeAll release it.
            tom.registerCleanupable(slb);
            MessageHandler messageHandler = new OutputHandlerAsMessageHandler(handler, this);
            // Carries read-group information from the inputs onto the builder, with any messages
            // sent through the output handler.
            CombinedSequenceListTools.inheritReadGroup(inputSequenceLists, slb, messageHandler);
            {
                // The total sequence count across all inputs sets each list's share of progress;
                // for example, lists of 300 and 100 sequences get child activities weighted 0.75
                // and 0.25.
                long sumSize = 0;
                for (SequenceList inputSequenceList : inputSequenceLists) {
                    sumSize += inputSequenceList.size();
                }
                // One context serves all lists, so its state (advanced by next() after each kept
                // sequence) carries on from one list into the next.
                GenerateNameContext nameCtx = new GenerateNameContext();
                for (int i = 0; i < inputCount; i++) {
                    SequenceList inputSequenceList = inputSequenceLists.get(i);
                    activity.setCurrentActivity("Renaming in " + inputSequenceList.getName());
                    Activity subActivity = activity.getChildActivity(1.0 * inputSequenceList.size() / sumSize);
                    renameSequences(inputSequenceList, slb, handler, nameCtx, tom, subActivity);
                    subActivity.setProgress(1.0);
                    // Lets a stop request end the run between lists, in addition to the periodic
                    // checks inside renameSequences.
                    activity.checkStop();
                }
            }
            // Finishing the builder yields one list holding the kept sequences of every input, in
            // input order.
            SequenceList outputSequenceList = slb.finish();
            // The paired-end, name and history edits on the new list are grouped inside one
            // no-undo block.
            outputSequenceList.startNoUndoBlock();
            CombinedSequenceListTools.inheritPairedEndSettings(inputSequenceLists, outputSequenceList, messageHandler);
            String name = AlgoOutputNamingTools.createTaggedName(inputSequenceLists.get(0).getName(), TAG);
            outputSequenceList.setName(name);
            HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
            outputSequenceList.addHistory(historyEntry);
            outputSequenceList.endNoUndoBlock();
            // Deregistered once the output is complete, so the finally block's disposeAll no
            // longer covers it.
            tom.deregisterCleanupable(slb);

            // A list that is neither a nucleotide nor a protein list is not posted; the run ends
            // with a warning naming its type instead.
            if (outputSequenceList instanceof NucleotideSequenceList) {
                post(OUTPUT_NUCLEOTIDE, handler, (NucleotideSequenceList) outputSequenceList);
            } else if (outputSequenceList instanceof ProteinSequenceList) {
                post(OUTPUT_PROTEIN, handler, (ProteinSequenceList) outputSequenceList);
            } else {
                throw new AlgoWarningException("Unsupported sequence list: " + outputSequenceList.getTypeName());
            }
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * Adds renamed copies of one list's sequences to the shared builder. A sequence is skipped
     * when its new name is blank but its old name was not; skipped sequences are only counted, and
     * the first one's index is kept for the error message. Skipped sequences do not advance
     * nameCtx, so enumeration numbers stay consecutive over the sequences that are kept.
     */
    private void renameSequences(SequenceList inputSequenceList, SequenceListBuilder slb, OutputHandler handler,
                                 GenerateNameContext nameCtx, TemporaryObjectManager tom, Activity activity) throws AlgoWarningException, InterruptedException {
        // The parameter interpreter is built again on each call, that is once per input list.
        RenameSequencesInSequenceListParameters params = getInterpreter(getParameters());
        FactoryManager fm = FactoryManager.getInstance();
        SequenceFactory sf = fm.getSequenceFactory();
        int renamedCount = 0;
        int blankNamesCount = 0;
        int firstBlankSequenceIndex = -1;
        int count = inputSequenceList.size();
        for (int sequenceIndex = 0; sequenceIndex < count; sequenceIndex++) {
            SequenceAccessor sequenceAccessor = SequenceAccessor.of(inputSequenceList, sequenceIndex);
            String outputName = getNewName(sequenceAccessor, params, nameCtx);
            BasicSequence inputSequence = sequenceAccessor.getBasicSequence();
            String inputName = inputSequence.getName();
            if (StringUtils.isBlank(outputName) && StringUtils.isNotBlank(inputName)) {
                // The sequence would lose its name; count it and remember the first one.
                if (0 == blankNamesCount) {
                    firstBlankSequenceIndex = sequenceIndex;
                }
                blankNamesCount++;
            } else {
                // A copy is always added, so the output holds new sequence objects even when a
                // name stays the same.
                BasicSequence outputSequence = sf.createBasicSequence(inputSequence);
                // renamedCount only counts sequences whose name actually changes; if 3 of 10
                // already have their target name, the status reads "Renamed 7 of 10".
                if (!outputName.equals(inputName)) {
                    outputSequence.setName(outputName);
                    renamedCount++;
                }
                slb.addSequence(outputSequence);
                // Progress and the stop check run at indexes 0, 65535, 131070 and so on, which
                // keeps the per-sequence cost low.
                if (sequenceIndex % 65535 == 0) {
                    activity.setProgress(sequenceIndex, count);
                    activity.checkStop();
                }
                nameCtx.next();
            }
        }
        // The status is posted before the blank-name check, so it still appears when the run then
        // fails.
        handler.postStatus("Renamed " + renamedCount + " of " + count + " sequences in " + inputSequenceList.getName(), this);
        if (blankNamesCount > 0) {
            // Disposes the shared builder, which drops the sequences added from earlier lists too,
            // before throwing.
            tom.disposeCleanupable(slb);
            Sequence firstBlankSequence = inputSequenceList.getSequence(firstBlankSequenceIndex);
            throw new AlgoWarningException(blankNamesCount + " of " + count + " sequences would get empty names; the first was " + firstBlankSequence.getName());
        }
    }

    /**
     * Supplies pattern expansion for sequences by delegating to SequenceNameGenerator.
     */
    @Override
    protected String getNameByPattern(String pattern, SequenceAccessor sequenceAccessor, GenerateNameContext ctx) {
        return SequenceNameGenerator.getName(pattern, sequenceAccessor, ctx);
    }
}
