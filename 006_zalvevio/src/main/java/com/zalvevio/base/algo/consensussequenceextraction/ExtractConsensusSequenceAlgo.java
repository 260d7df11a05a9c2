/*
 * Turns each input mapping, match track or plain sequence into consensus sequences and gathers
 * them all in one output sequence list. calculate walks the inputs, converts each to a
 * SequenceMapping and hands it to ConsensusGenerator, which appends to a shared builder. It then
 * drops empty consensus sequences, reporting them in status lines, messages and the history
 * comment, and names and posts the list. A track selection on a match track narrows that input to
 * one chromosome and replaces the stored region selection, which then also applies to any inputs
 * that follow. The output name is built from the inputs when none was set.
 */
package com.zalvevio.base.algo.consensussequenceextraction;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IndexOutOfBoundsExceptions;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.selection.TrackSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.consensussequenceextraction.tools.ConsensusGenerator;

import java.util.List;

/**
 * Extracts consensus sequences from sequence mappings, match tracks and sequences.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractConsensusSequenceAlgo extends Algo {


	/**
	 * The plugin group this algorithm belongs to.
	 */
	public static final String PLUGIN_GROUP = "free";
    /**
	 * The current version.
	 */
	public static final Double VERSION = 1.3;
	/**
	 * The class key for this algorithm.
	 */
	public static final String CLASSKEY = "consensus_sequence_extraction";
	
	
    /**
	 * Algorithm version UID.
	 */
	public static long algoVersionUID = 3462679401372207914L;

	/**
	 * When there are more than this many empty consensus sequences, the history comment gives only
	 * their count instead of one line per name.
	 */
	public static final int MAX_EMPTY_SEQUENCSE_REPORT = 5;

    private TrackSelection<?> trackSelection = null;
    /**
     * The region passed to the consensus generator for every input; calculate overwrites it from a
     * matching track selection.
     */
    private Region inputSelection = null;

    /**
     * @param trackSelection use the selection to modify the input SM
     */
    public void setTrackSelection(TrackSelection<?> trackSelection){
        this.trackSelection = trackSelection;
    }

    /**
     * @param selection use the selection to modify the input SM
     */
    public void setSelection(Region selection){
        this.inputSelection = selection;
    }


	public static final ChannelDescription<NucleotideSequenceMappingObject> INPUT_CHANNEL = new ChannelDescription<>("Nucleotide Sequence mapping",
			"Extract Consensus Sequence Workflow element input channel", NucleotideSequenceMappingObject.class, "consensus_sequence_extraction_input");

	/**
	 * calculate posts the finished list to this channel whenever it is a nucleotide list.
	 */
	public static final ChannelDescription<NucleotideSequenceList> OUTPUT_CHANNEL = new ChannelDescription<>("Consensus sequences",
			"Extract Consensus Sequence Workflow element output channel", NucleotideSequenceList.class, "consensus_sequence_extraction_output");

    /**
     * @param applicationContext An application context the algorithm should use
     */
    public ExtractConsensusSequenceAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }

    @Override
    protected ExtractConsensusSequenceParameterInterpreter getInterpreter(AlgoParameters parameters) {
    	return new ExtractConsensusSequenceParameterInterpreter(parameters);
    }


	@Override
    public String getName() {
        return "Extract Consensus Sequence";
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
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		Activity activity = getActivity();
		ExtractConsensusSequenceParameterInterpreter interpreter = getInterpreter(getParameters());
		KnownEndIterator<? extends ClcObject> itr = getInputObjectsIterator();
		SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
		while (itr.hasNext()) {
			ClcObject clcObj = itr.next();
			// Each input gets an equal share of the progress and is labelled with its position out
			// of the total.
			Activity localActivity = activity.getChildActivity(1.0 / itr.getElementCount());
			localActivity.setCurrentActivity((itr.getPosition()) + "/" + itr.getElementCount());
			try {
                // Inputs that are not mapping objects: a sequence is wrapped as a mapping and
                // processed under its own name, a bare SequenceMapping is skipped, and anything
                // else stops the run.
                if(!(clcObj instanceof SequenceMappingObject)) {
                    if (clcObj instanceof Sequence) {
                        Sequence sequence = (Sequence) clcObj;
                        ConsensusGenerator.extractConsensusFromSequenceMapping(SequenceMappingTools.asSequenceMapping(sequence), inputSelection, interpreter, localActivity, sequenceListBuilder, handler, this, sequence.getName());
                        continue;
                    } else if (clcObj instanceof SequenceMapping) {
                        continue;
                    }
                    throw new AlgoException("Could not handle intput type " + clcObj.getClassKey());
                }
                SequenceMapping sm;
                // A match track with a non-empty, single-interval track selection is cut down to
                // the selected chromosome, and the selection's region becomes inputSelection for
                // this input and any later one.
                if(clcObj instanceof MatchTrack) {
                    if(trackSelection != null && !trackSelection.isEmpty() && trackSelection.getRegion().isSingleInterval()){
                        MatchTrack matchTrack = (MatchTrack) clcObj;
                        sm = matchTrackAsSequenceMappingHandleSelection(matchTrack, trackSelection);
                        inputSelection = trackSelection.getRegion();
                    }else{
                        sm = ((MatchTrack)clcObj).asSequenceMapping();
                    }
                }else{
                    sm = ((SequenceMappingObject) clcObj).asSequenceMapping();
                }
				ConsensusGenerator.extractConsensusFromSequenceMapping(sm, inputSelection, interpreter, localActivity, sequenceListBuilder, handler, this, clcObj.getName());
			} catch (ConsensusGenerator.UnsuportedConflictResolutionModeException e) {
				throw new AlgoException(e.getMessage());
			} catch(InterruptedException intE) {
				sequenceListBuilder.cleanup();
				throw intE;
			}
		}
		SequenceList sl = sequenceListBuilder.finish();
		sequenceListBuilder.cleanup();
		StringBuilder comment = new StringBuilder();
		{
			List<Integer> zeroLenSeqIndexes = CreateList.of();
			List<BasicSequence> consensusList = sl.asIoListofBasicSequences();
			for(int i = 0; i < consensusList.size(); i++){
				BasicSequence bs =  consensusList.get(i);
				// Each empty consensus is reported as a status line with its " consensus" suffix
				// removed, so "chr1 consensus" gives "Consensus empty for chr1".
				if(bs.getLength() == 0) {
					zeroLenSeqIndexes.add(i);
					String name = bs.getName();
					if(name.endsWith(" consensus")) {
						String baseName = name.substring(0, name.length() - " consensus".length());
						name = baseName;
					}
					String msg = "Consensus empty for " + name;
					handler.postStatus(msg, this);
				}
			}
			// More than MAX_EMPTY_SEQUENCSE_REPORT empty results give a one-line count; otherwise
			// each name gets its own line, so two empty results give two lines.
			if(zeroLenSeqIndexes.size() > MAX_EMPTY_SEQUENCSE_REPORT) {
				comment = new StringBuilder("Consensus empty for " + zeroLenSeqIndexes.size() + " sequence mappings.");
			} else {
				for(Integer zeroIdx : zeroLenSeqIndexes) {
					String name = sl.getSequence(zeroIdx).getName();
					if(name.endsWith(" consensus")) {
						String baseName = name.substring(0, name.length() - " consensus".length());
						name = baseName;
					}
					String msg = "Consensus empty for " + name;
					comment.append(msg + "\n");
				}
			}
			if(!zeroLenSeqIndexes.isEmpty()) {
				// All empty entries are removed in one call, using the indices collected above.
				int[] idx = ArrayTools.toIntArray(zeroLenSeqIndexes);
				sl.removeElmAt(idx);
				handler.postMessage("Consensus empty for " + idx.length + " sequence mappings.", this);
			}

		}
		//make sure the sequence list gets the correct name.
		sl.startNoUndoBlock();
		// The name comes from getOutputName, which builds one from the inputs when no name was
		// set.
		sl.setName(getOutputName());
		sl.endNoUndoBlock();
		addFullHistory(sl, interpreter, comment.toString());
		// The list goes to the output channel whenever it is a nucleotide list, even when empty;
		// only postOutputObjects is skipped for an empty result.
		if( sl instanceof NucleotideSequenceList ) {
			postToChannel(OUTPUT_CHANNEL, (NucleotideSequenceList) sl);
		}
		if (sl.size() == 0) {//an empty result is not posted as output
			// log a message:
			handler.postStatus(getName() + " result was empty!", this);
			handler.postMessage(getName() + " result was empty!", this);
		} else {
			handler.postMessage(sl.size() + " consensus sequences produced in total.", this);
			handler.postOutputObjects(sl, this);
		}
	}

	/**
	 * Returns the whole mapping when the track has no selection of its own. Otherwise it returns a
	 * one-entry view whose index 0 delegates to the entry for the selection's chromosome in the
	 * track's genome.
	 */
	private static SequenceMapping matchTrackAsSequenceMappingHandleSelection(final MatchTrack original, final TrackSelection<?> selection){
        if(original.getSelection() == null){
            return original.asSequenceMapping();
        }
        return new SequenceMapping() {
            private SequenceMapping sm = original.asSequenceMapping();
            private int selectionIndex = original.getGenome().indexOf(selection.getChromosome());
            @Override
            public int size() {
                return 1;
            }

            @Override
            public MatchList getMatchList(int index) {
                // Only index 0 exists; any other index is rejected before the call is delegated.
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                MatchList ml = sm.getMatchList(selectionIndex);
                return ml;
            }

            @Override
            public SymbolSource getMainSequence(int index) {
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                return sm.getMainSequence(selectionIndex);
            }

            @Override
            public ClcObject getObject(int index) {
                IndexOutOfBoundsExceptions.checkIndex(index, 1);
                return sm.getObject(selectionIndex);
            }

            // Gives back the original track as the object behind this view.
            public SequenceMappingObject getObject() {
                return original;
            }
        };
    }

    /**
     * An empty string means no name was set, and getOutputName then builds one.
     */
    private String outputName = "";

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    private String getOutputName()
	{
		if("".equals(outputName)) {
			// With more than one input, for example 3, the name is "Multiple input (3)
			// consensuses"; otherwise it is the first input's name plus " consensus", read from a
			// fresh iterator.
			return getInputObjectsCount() > 1 ? "Multiple input (" + getInputObjectsCount() + ") consensuses" : (getInputObjectsIterator().next()).getName() + " consensus";
		} else {
			return outputName;
		}
	}

	/**
	 * Builds a history entry that refers to this algorithm's inputs, adds the empty-consensus
	 * comment and the relevant parameters, and attaches it to the target inside a no-undo block.
	 */
	private void addFullHistory(ClcObject targetObj, ExtractConsensusSequenceParameterInterpreter interpreter, String comment) throws InterruptedException
	{
		targetObj.startNoUndoBlock();
		HistoryEntry h = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(targetObj, this);
		h.setComment(comment);
		// The inputs are collected from a fresh iterator into an array of getInputObjectsCount
		// elements.
		interpreter.enrichHistoryEntryWithRelevantParameters(h, getApplicationContext(), CreateList.from(getInputObjectsIterator()).toArray(new ClcObject[getInputObjectsCount()]));
		targetObj.addHistory(h);
		targetObj.endNoUndoBlock();
	}
}
