/*
 * Workflow algorithm that builds one consensus sequence per input mapping and delivers them as a
 * single named sequence list. calculate turns each input (a mapping, match track or sequence) into
 * a SequenceMapping and feeds it to ConsensusExtractor, all into one shared builder. It then
 * finishes the list, drops empty consensus sequences, names the list and attaches a history entry.
 * Finally it posts the list to the output channel and to the handler. setSelection, setRegion and
 * setCustomName must be called before calculate to have any effect.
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
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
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
import com.zalvevio.base.algo.consensussequenceextraction.ConsensusExtractor.ExtractionException;

import java.util.List;

/**
 * The algorithm runs on exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ExtractConsensusSequenceAlgo extends Algo {
	public static final String PLUGIN_GROUP = "free";
	public static final Double VERSION = 0.6;
	public static final String CLASS_KEY = "consensus_sequence_extraction";
	public static long SERIAL_VERSION_UID = 3462679401372207914L;
	/**
	 * When more empty consensus sequences than this are found, the history comment gives only
	 * their count instead of naming each one.
	 */
	public static final int MAX_LISTED_EMPTY = 5;
	private TrackSelection < ? > selection = null;
	/**
	 * Passed to every extraction call, and replaced by the selection's region when a
	 * single-interval selection is applied. The replaced value stays in use for later inputs.
	 */
	private Region region = null;
	
	public void setSelection(TrackSelection<?> selection) {
		this.selection = selection;
	}
	
	public void setRegion(Region region) {
		this.region = region;
	}

	public static final ChannelDescription <NucleotideSequenceMappingObject> INPUT_CHANNEL =
		new ChannelDescription <NucleotideSequenceMappingObject> ("Nucleotide Sequence mapping", "Extract Consensus Sequence Workflow element input channel", NucleotideSequenceMappingObject.class, CLASS_KEY + "_input");

	
	public static final ChannelDescription <NucleotideSequenceList> OUTPUT_CHANNEL = 
		new ChannelDescription <NucleotideSequenceList> ("Consensus sequences", "Extract Consensus Sequence Workflow element output channel", NucleotideSequenceList.class, CLASS_KEY + "_output");

	/**
	 * An empty value makes defaultName derive the list name from the inputs.
	 */
	private String customName = "";

	public ExtractConsensusSequenceAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	/**
	 * Used both by calculate and by getInterpreter, so a subclass override changes both.
	 */
	protected ExtractConsensusSequenceParameterInterpreter createInterpreter(AlgoParameters parameters) {
		return new ExtractConsensusSequenceParameterInterpreter(parameters);
	}

	@Override
	public String getName() {
		return "Extract Consensus Sequence";
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}

	@Override
	public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
		Activity activity = getActivity();
		ExtractConsensusSequenceParameterInterpreter params = createInterpreter(getParameters());
		KnownEndIterator<?> cit = getInputObjectsIterator();
		SequenceListBuilder builder =
			FactoryManager.getInstance().getSequenceListFactory().createBuilder();

		while (cit.hasNext()) {
			ClcObject cob = (ClcObject) cit.next();
			// Each input gets an equal share of progress; with 4 inputs, each child activity
			// covers 0.25.
			Activity a = activity.getChildActivity (1.0 / cit.getElementCount());
			a.setCurrentActivity (cit.getPosition() + "/" + cit.getElementCount());

			try {
				if (cob instanceof SequenceMappingObject) {
					SequenceMapping mapping;
					// A restricted mapping is used only for a match track with a non-empty
					// single-interval selection. A multi-interval selection falls back to the
					// whole track.
					if (cob instanceof MatchTrack && selection != null && !selection.isEmpty()) {
						if (selection.getRegion().isSingleInterval()) {
							mapping = restrictToSelection((MatchTrack)cob, selection);
							region = selection.getRegion();
						} else {
							mapping = ((MatchTrack)cob).asSequenceMapping();
						}
					} else {
						mapping = ((SequenceMappingObject) cob).asSequenceMapping();
					}
					ConsensusExtractor.extractConsensus(mapping, region, params, a, builder,
						handler, this);
				} else if (cob instanceof Sequence) {
					ConsensusExtractor.extractConsensus(
						SequenceMappingTools.asSequenceMapping((Sequence) cob), region, params, a, builder,
						handler, this);
				} else if (cob instanceof SequenceMapping){
				}
				else {
					throw new AlgoException("Could not handle intput type " + cob.getClassKey());
				}
			} catch (ExtractionException ee) {
				throw new AlgoException (ee.getMessage());
			} catch (InterruptedException ie) {
				builder.cleanup();
				throw ie;
			}
		}

		// The list must be finished before cleanup releases the builder.
		SequenceList result = builder.finish();
		builder.cleanup();

		String additionAssemblyHelpStr = ""; //names of empty consensus sequences, used as history comment
		List<Integer> sequenceListIndicesToRemove = CreateList.of();
		List<BasicSequence> outputSequences = result.asIoListofBasicSequences();
		// Collects the indices of zero-length sequences in ascending order and posts a status line
		// for each one.
		for (int i = 0; i < outputSequences.size(); i++) {
			BasicSequence curSeq = outputSequences.get(i);
			if (curSeq.getLength() == 0) {
				sequenceListIndicesToRemove.add(i);
				String mappingName = curSeq.getName();
				//strip the " consensus" suffix
				String consensusSequenceName = mappingName.endsWith(" consensus") ? mappingName.substring(0, mappingName.length() - " consensus".length()) : mappingName;
				String curDescription = "Consensus empty for " + consensusSequenceName;
				handler.postStatus(curDescription, this);
			}
		}

		//need messages as additional content to history.
		if (sequenceListIndicesToRemove.size() > MAX_LISTED_EMPTY ) {
			additionAssemblyHelpStr = "Consensus empty for " + sequenceListIndicesToRemove.size() + " sequence mappings.";
		} else {
			for (Integer curNr : sequenceListIndicesToRemove) {
				// Indices still point at the right sequences here, because nothing has been
				// removed yet.
				String consensusSequenceName = result.getSequence(curNr).getName();
				//strip the " consensus" suffix
				consensusSequenceName = consensusSequenceName.endsWith(" consensus") ? consensusSequenceName.substring(0, consensusSequenceName.length() - " consensus".length()) : consensusSequenceName;
				String curDescription = "Consensus empty for " + consensusSequenceName;
				additionAssemblyHelpStr += curDescription + "\n";
			}
		}
		// Removal happens only after both passes, since the collected indices refer to positions
		// before removal.
		if (!sequenceListIndicesToRemove.isEmpty()) {
			int[] temp = ArrayTools.toIntArray(sequenceListIndicesToRemove);
			//remove blancs
			result.removeElmAt(temp);
			handler.postMessage("Consensus empty for " + temp.length + " sequence mappings.", this);
		}

		// The rename is kept out of undo history.
		result.startNoUndoBlock();
		result.setName (defaultName());
		result.endNoUndoBlock();
		// History is attached before any posting, so downstream consumers receive it.
		addHistoryEntry(result, params, additionAssemblyHelpStr);
		// The channel receives the list even when it is empty, because this happens before the
		// empty check returns.
		if (result instanceof NucleotideSequenceList) {
			postToChannel(OUTPUT_CHANNEL, (NucleotideSequenceList) result); 
		}

		// An empty result posts only status and message text, not output objects.
		if (result.size() == 0) {
			handler.postStatus(getName() + " result was empty!", this);
			handler.postMessage(getName() + " result was empty!", this);
			return;
		}

		handler.postMessage(result.size() + " consensus sequences produced in total.", this);
		handler.postOutputObjects(result, this);
	}

	//small variant to MatchTrack which only delivers a given TrackSelection
	private static SequenceMapping restrictToSelection(MatchTrack mt, TrackSelection<?> ts) {
		// When the track itself has no selection, the full mapping is returned.
		if (mt.getSelection() == null) {
			return mt.asSequenceMapping();
		}
		// A one-element mapping whose index 0 is redirected to the selected chromosome's index in
		// the full mapping. If that chromosome is third in the genome, index 2 is queried, and any
		// index other than 0 is rejected by checkIndex.
		return new SequenceMapping() {
			private SequenceMapping mapping = mt.asSequenceMapping();
			// Resolved once, when the wrapper is created.
			private int chromosomeIndex = mt.getGenome().indexOf(ts.getChromosome());

			@Override
			public int size() {
				return 1;
			}

			@Override
			public MatchList getMatchList(int index) {
				IndexOutOfBoundsExceptions.checkIndex(index, 1);
				return mapping.getMatchList(chromosomeIndex);
			}

			@Override
			public SymbolSource getMainSequence(int index) {
				IndexOutOfBoundsExceptions.checkIndex(index, 1);
				return mapping.getMainSequence(chromosomeIndex);
			}

			@Override
			public ClcObject getObject(int index) {
				IndexOutOfBoundsExceptions.checkIndex(index, 1);
				return mapping.getObject(chromosomeIndex);
			}

			// Returns the original track, not the derived mapping.
			public SequenceMappingObject getObject() {
				return mt;
			}
		};
	}
	
	public void setCustomName(String customName) {
		this.customName = customName;
	}

	/**
	 * Three inputs give "Multiple input (3) consensuses". A single input named X gives "X
	 * consensus".
	 */
	private String defaultName() {
		if ("".equals(customName)) {
		
			return (getInputObjectsCount() > 1 ? ("Multiple input (" + getInputObjectsCount() + ") consensuses") :
				((ClcObject) getInputObjectsIterator().next()).getName() + " consensus");
		} else {
			return customName;
		}
	}

	/**
	 * Runs inside a no-undo block. The entry carries the empty-consensus comment plus the relevant
	 * parameters, enriched with all input objects as an array.
	 */
	private void addHistoryEntry (ClcObject object, ExtractConsensusSequenceParameterInterpreter params, String comment)
	throws InterruptedException {
		object.startNoUndoBlock();
		HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects (object, this);
		historyEntry.setComment(comment);
		params.enrichHistoryEntryWithRelevantParameters (historyEntry, getApplicationContext(),
				(ClcObject[])CreateList.from (getInputObjectsIterator()).toArray(new ClcObject [getInputObjectsCount()]));
		object.addHistory (historyEntry);
		object.endNoUndoBlock();
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter (AlgoParameters params) {
		return createInterpreter(params);
	}
}
