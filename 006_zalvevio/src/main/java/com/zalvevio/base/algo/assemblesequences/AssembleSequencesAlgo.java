/*
 * Assembles nucleotide sequences, given as single sequences or sequence lists, into contigs.
 * calculate clones every input sequence and renames each clone to its original's local id. That
 * name is the key used to map assembled reads back to their original display name and input
 * object. The clones go to the Assembler, and clusters holding a single read are discarded. Each
 * remaining contig, its consensus and its reads are renamed after the sample and given history
 * entries. alignParametersToChannelUse sets the fullContigs and consensus flags, and these decide
 * which outputs calculate builds and posts.
 */
package com.zalvevio.base.algo.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algo.assemblesequences.enums.StringencyMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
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
import com.zalvevio.api.clc.workflow.sample.NullSampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSource;
import com.zalvevio.api.clc.workflow.sample.SampleNameSourceSettableAlgo;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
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
import java.util.Optional;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class AssembleSequencesAlgo extends Algo implements SampleNameSourceSettableAlgo {
	/** Required. */
	public static final String CLASSKEY = "assemble_sanger_sequences";
	/** Name of the algorithm. */
	public static final String NAME = "Assemble Sequences";
	/** Version of the algorithm. */
	public static final double VERSION = 2.3;
	/** UID used during serialization. */
	public static long algoVersionUID = 8647584424446282182L;
	/**
	 * Upper bound on the input sequence count, checked in checkParametersAndInput;
	 * ReassembleContigAlgo also uses it for its own read limit.
	 */
	public static final int MAX_READ_COUNT = 10000;
	public static final int SEQUENCE_LENGTH_LIMIT = 100000;

	public static final ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<NucleotideSequenceSource>("Sequences",
			"Nucleotide sequences", NucleotideSequenceSource.class, "input");

	/**
	 * Receives the assembled clusters only when the fullContigs parameter is true.
	 */
	public static final ChannelDescription<AssemblySequenceCluster> CLUSTER_OUTPUT = new ChannelDescription<AssemblySequenceCluster>("Contigs with reads",
			"The assembled contigs with reads", AssemblySequenceCluster.class, "cluster-output");
	/**
	 * Receives either one consensus sequence or a list of consensus sequences, only when the
	 * consensus parameter is true.
	 */
	public static final ChannelDescription<NucleotideSequenceSource> CONTIGS_OUTPUT = new ChannelDescription<NucleotideSequenceSource>("Contigs",
			"The assembled contigs", NucleotideSequenceSource.class, "contigs-output");
	/**
	 * Used only by formatDouble for the average coverage. It follows the default locale, with
	 * grouping and one or two fraction digits, so 1234.567 becomes "1,234.57" in a locale with
	 * comma grouping and 12.0 becomes "12.0".
	 */
	private final NumberFormat numberFormat;
	/**
	 * Starts as a null-object source, so getSampleName can always call it; a null sample name from
	 * the source becomes an empty Optional.
	 */
	private SampleNameSource sampleNameSource = NullSampleNameSource.NULL_INSTANCE;

	/**
	 * Registers one input channel and both output channels; the number format is configured once
	 * here and reused for every run.
	 */
	public AssembleSequencesAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		numberFormat = NumberFormat.getInstance();
		numberFormat.setGroupingUsed(true);
		numberFormat.setMinimumFractionDigits(1);
		numberFormat.setMaximumFractionDigits(2);
		addInputChannel(INPUT.createDefaultInputChannel());
		addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
		addOutputChannel(CONTIGS_OUTPUT.createDefaultOutputChannel());
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getClassKey()
	 */
	@Override
	public String getClassKey() {
		return CLASSKEY;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getVersion()
	 */
	@Override
	public double getVersion() {
		return VERSION;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getInterpreter(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return new AssembleSequencesParameters(parameters);
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#checkParametersAndInput(com.zalvevio.api.base.math.misc.Target)
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		// Counts sequences of type REGULAR across all input objects.
		long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());
		if (sequenceCount > MAX_READ_COUNT) {
			problems.put(String.format("Max %,d sequences. Use De Novo Assembly.", MAX_READ_COUNT));
		}
		// Both checks are independent; zero or one sequence fails this one, and more than
		// MAX_READ_COUNT fails the one above.
		if (sequenceCount < 2) {
			problems.put("Specify at least two nucleotide sequences as input");
		}
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#calculate(com.zalvevio.api.base.algorithm.OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor)
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		/*
		 * The Algorithm works as follows: - Clone the input sequences and map each clone to its input sequence and input object. - Assemble the cloned
		 * sequences using the Assembler.assemble(...). - For each SequenceCluster, rename the contig, consensus and reads, and add a history entry that
		 * refers to the input objects.
		 */

		// Create a temporary manager.
		TemporaryObjectManager tom = new TemporaryObjectManager();

		// The finally block disposes temporary objects on every exit, including the early return
		// when the assembler yields null.
		try {
			List<Sequence> clonedList = new ArrayList<Sequence>();
			// A map from cloned sequence id to the input object it came from.
			Map<String, SequenceSource> copyToOriginalSourceMap = new HashMap<String, SequenceSource>();
			Optional<String> optionalSampleName = getSampleName();
			// Maps each clone's local id to the sequence it was cloned from; that sequence's local
			// id later becomes the clone's working name.
			Map<String, Sequence> copyIDToOriginalSequence = new HashMap<String, Sequence>();
			String firstInputObjectName = null;
			String sampleName = null;
			// Clone sequence and populate copyIDToOriginalSequence.
			Iterator<ClcObject> iterator = getInputObjectsIteratorProvider().iterator();
			while (iterator.hasNext()) {
				ClcObject object = iterator.next();
				// Set from the first input object before its type is checked, so an input that is
				// neither a sequence nor a list can still supply the fallback sample name.
				if (firstInputObjectName == null) {
					firstInputObjectName = AlgoOutputNamingTools.extractBaseString(object.getName());
				}
				if (object instanceof NucleotideSequence) {
					final NucleotideSequence s = (NucleotideSequence) object;
					Sequence newSequence = (Sequence) s.createObject();
					clonedList.add(newSequence);
					// Create a map to the input sequence.
					copyToOriginalSourceMap.put(newSequence.getLocalId(), (SequenceSource) s);
					copyIDToOriginalSequence.put(newSequence.getLocalId(), s);
				} else if (object instanceof NucleotideSequenceList) {
					final NucleotideSequenceList slist = (NucleotideSequenceList) object;
					// The double cast treats the list's elements as Sequence so each member can be
					// cloned individually.
					for (Sequence listSequence : (List<Sequence>) (List<?>) slist.asListOfSequences()) {
						Sequence newSequence = (Sequence) listSequence.createObject();
						clonedList.add(newSequence);
						// Create a map to the input sequence.
						copyToOriginalSourceMap.put(newSequence.getLocalId(), (SequenceSource) slist);
						copyIDToOriginalSequence.put(newSequence.getLocalId(), listSequence);
					}
				}
			}
			// A sample name from the source takes precedence; otherwise the base of the first
			// input object's name is used.
			if (optionalSampleName.isPresent()) {
				sampleName = optionalSampleName.get();
			} else {
				sampleName = firstInputObjectName;
			}

			// Start assembly.
			AssembleSequencesParameters parameters = new AssembleSequencesParameters(getParameters());
			int minimumLength = parameters.minimumLength.get();
			StringencyMode stringency = parameters.stringency.get();
			ConflictResolutionMode conflictMode = parameters.conflictMode.get().getConflictResolutionMode();

			WordMatcher matcher = new WordMatcher(AlphabetTools.getDnaAlphabet(), 6);
			// The matcher and the chosen conflict resolution mode are fixed for the whole run;
			// stringency and minimum length are passed per call below.
			Assembler assembler = new Assembler(matcher, conflictMode);
			// Store original names of sequences and assembly status
			Map<String, String> origNames = new HashMap<String, String>();
			Map<String, Sequence> origSeqs = new HashMap<String, Sequence>();
			Set<String> notAssembled = new HashSet<String>();
			for (Sequence sequence : clonedList) {
				// Remove any assembly reverse annotation from the clone.
				sequence.removeAnnotation("assembly_reverse");
				// Renaming each clone to its original's local id lets the result loops find the
				// read by getName(): origNames recovers the display name, origSeqs the clone, and
				// notAssembled tracks assembly. If two clones share an original id, the later
				// entry overwrites the earlier one in these maps.
				String origId = copyIDToOriginalSequence.get(sequence.getLocalId()).getLocalId();
				origNames.put(origId, sequence.getName());
				sequence.setName(origId);
				origSeqs.put(origId, sequence);
				notAssembled.add(origId);
			}

			assembler.setActivity(getActivity());
			// A null result ends the run with no outputs and no messages.
			List<AssemblySequenceCluster> results = assembler.assemble(clonedList, stringency.getIndex(), minimumLength, getApplicationContext(), tom);
			if (results == null) {
				return;
			}
			Iterator<AssemblySequenceCluster> resultIterator = results.iterator();
			while (resultIterator.hasNext()) {
				SequenceCluster cluster = resultIterator.next();
				cluster.startNoUndoBlock();
				// Only clusters with at least two reads count as contigs; a one-read cluster is
				// removed from results and its read stays in notAssembled. Conflict annotation
				// still runs on the removed cluster.
				if (cluster.getMatchCount() > 1) {
					final int n = cluster.getMatchCount();
					for (int j = 0; j < n; j++) {
						final ScatteredLocalAlignment ref = cluster.getMatch(j);
						notAssembled.remove(ref.getSequence().getName());
					}
				} else {
					resultIterator.remove();
				}
				// Ensure all conflicts are marked.
				AssemblyTools.annotateConflicts(cluster, conflictMode, NullActivity.INSTANCE);
				cluster.endNoUndoBlock();
			}

			// Reset the names of the contigs. Also correct annotations and sequence histories
			int contigNumber = 1;
			// Taken after single-read clusters were removed. With two contigs for sample S the
			// consensus names are "S Consensus 1" and "S Consensus 2"; with one contig it is just
			// "S Consensus".
			int numberOfConsensusSequences = results.size();
			Iterator<AssemblySequenceCluster> clusterIterator = results.iterator();
			while (clusterIterator.hasNext()) {
				SequenceCluster cluster = clusterIterator.next();
				cluster.startNoUndoBlock();
				cluster.setName(sampleName + " Contig " + contigNumber);
				String name = null;
				if (numberOfConsensusSequences > 1) {
					name = sampleName + " Consensus " + contigNumber;
				} else {
					name = sampleName + " Consensus";
				}
				cluster.getMainSequence().setName(name);
				cluster.setDirty(true);

				// Ensures each input object is referred to once per entry; three reads from the
				// same list add that list once.
				Set<ClcObject> referredObjects = new HashSet<ClcObject>();
				HistoryEntry entry = createHistoryEntry(parameters);
				// Prepare contig info.
				StringBuffer comment = new StringBuffer();
				comment.append("Number of reads: " + cluster.getMatchCount());
				comment.append(Platform.getLineSeparator());
				comment.append("Average coverage: ").append(formatDouble(AssemblyTools.getAverageCoverage(cluster)));
				final int n = cluster.getMatchCount();
				for (int j = 0; j < n; j++) {
					final ClcObject assembledAndclonedSeq = cluster.getMatch(j).getSequence();
					// These lookups rely on the read still being named by its original's local id,
					// so they must precede the renaming below.
					String originalName = origNames.get(assembledAndclonedSeq.getName());
					ClcObject originalClone = origSeqs.get(assembledAndclonedSeq.getName());
					// The input object the cloned sequence came from.
					SequenceSource originalSource = copyToOriginalSourceMap.get(originalClone.getLocalId());
					if (!referredObjects.contains(originalSource)) {
						entry.addReferredObject((ClcObject) originalSource);
						referredObjects.add((ClcObject) originalSource);
					}
					assembledAndclonedSeq.startNoUndoBlock();
					// While the reversal history entry is added, the read is named after its input
					// object; the next rename replaces this with the read's original name.
					assembledAndclonedSeq.setName(sampleName + " - " + ((ClcObject) originalSource).getName());
					if (assembledAndclonedSeq.hasAnnotation("assembly_reverse")) {
						// Ensure that reversed reads are marked in history.
						cluster.startNoChildHistoriesBlock();
						comment.append(Platform.getLineSeparator()).append(originalName).append(" was reversed during the assembly process");
						assembledAndclonedSeq.addHistory(new HistoryEntry("Reversed during assembly", getApplicationContext()));
						cluster.endNoChildHistoriesBlock();
					}
					assembledAndclonedSeq.setName(sampleName + " - " + originalName);
					assembledAndclonedSeq.endNoUndoBlock();
				}
				entry.setComment(comment.toString());
				cluster.startNoChildHistoriesBlock();
				// The consensus gets the entry and the cluster gets a separate clone of it, with
				// child histories suppressed while both are added.
				cluster.getMainSequence().addHistory(entry);
				cluster.addHistory(entry.clone());
				cluster.endNoChildHistoriesBlock();
				cluster.endNoUndoBlock();
				contigNumber++;
			}
			// Post output.
			if (parameters.fullContigs.get()) {
				handler.postOutputObjects(results, this);
				postToChannel(CLUSTER_OUTPUT, results);
			}

			if (parameters.consensus.get()) {
				// Create the sequence list object.
				SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
				// Each contig's consensus is copied into a new list named after the sample; the
				// mapper returns null for clusters with fewer than two reads, and the iterator
				// filters those out.
				final NucleotideSequenceList sList = (NucleotideSequenceList) sequenceListFactory.createSequenceListWith(sampleName + " Consensus",
						IteratorTools.getMappedAndNullFilteredIterator(results.iterator(), new Mapper<SequenceCluster, BasicSequence>() {
							public BasicSequence getMappingOf(SequenceCluster source) {
								if (source.getMatchCount() > 1) {
									// return copy of main sequence
									return (BasicSequence) source.getMainSequence().createObject();
								}
								return null;
							}
						}));
				sList.startNoUndoBlock();
				HistoryEntry contigsHistoryEntry = createHistoryEntry(parameters);
				// The consensus history refers to every input object, including inputs whose reads
				// were not assembled.
				Iterator<ClcObject> inputIterator = getInputObjectsIteratorProvider().iterator();
				while (inputIterator.hasNext()) {
					ClcObject input = inputIterator.next();
					contigsHistoryEntry.addReferredObject(input);
				}
				sList.addHistory(contigsHistoryEntry);
				sList.endNoUndoBlock();
				// A single consensus is detached from its list and posted alone under the name "S
				// Consensus"; an empty list posts nothing to the contigs channel.
				if (sList.size() == 1) {
					// Just add the single contig - not a list:
					NucleotideSequence sequence = (NucleotideSequence) sList.getSequence(0);
					sequence.setContainerObject(null);
					sequence.startNoUndoBlock();
					sequence.setName(sampleName + " Consensus");
					sequence.setDirty(true);
					sequence.endNoUndoBlock();
					handler.postOutputObjects(sequence, this);
					postToChannel(CONTIGS_OUTPUT, sequence);

				} else if (sList.size() > 1) {
					handler.postOutputObjects(sList, this);
					postToChannel(CONTIGS_OUTPUT, sList);
				}
			}
			// Both messages are skipped when the run was stopped; the first covers the case where
			// no clone ended up in a contig.
			if (!shouldStop() && notAssembled.size() == clonedList.size()) {
				// No reads were assembled:
				handler.postMessage("All sequences were not assembled for " + sampleName, this);
			} else if (!shouldStop() && !notAssembled.isEmpty()) {
				int sz = notAssembled.size();
				StringBuffer sb = new StringBuffer();
				if (sz == 1) {
					sb.append(sz + " sequence was not assembled: ");
				} else {
					sb.append(sz + " sequences were not assembled: ");
				}
				int count = 0;
				Iterator<String> notAssembledIterator = notAssembled.iterator();
				while (notAssembledIterator.hasNext()) {
					String id = notAssembledIterator.next();
					sb.append(origNames.get(id));
					if (notAssembledIterator.hasNext()) {
						sb.append(", ");
					}
					// At most 16 names are listed. With 20 unassembled sequences, after the 16th
					// name and its comma, count is 16, so "and 4 more." is appended and the loop
					// ends.
					if (++count > 15 && notAssembledIterator.hasNext()) {
						sb.append("and " + (sz - count) + " more.\n");
						break;
					}
				}
				handler.postMessage(sb.toString(), this);
			}
		} finally {
			// Dispose of temporary objects.
			tom.disposeAll();
		}
	}

	/*
	 * Sets the output parameters according to which outputs are requested.
	 * 
	 * For example, we do not need to create the consensus sequence if only the contigs are requested.
	 */
	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
		// Each output flag is set from whether its channel is connected, so calculate builds only
		// what a connected channel will receive.
		AssembleSequencesParameters parameters = new AssembleSequencesParameters(getParameters());

		if (usedChannels.contains(CLUSTER_OUTPUT)) {
			parameters.fullContigs.put(true);
		} else {
			parameters.fullContigs.put(false);
		}
		if (usedChannels.contains(CONTIGS_OUTPUT)) {
			parameters.consensus.put(true);
		} else {
			parameters.consensus.put(false);
		}
	}

	/**
	 * Builds a history entry named after this algorithm with the parameters that are relevant to
	 * it; one is created per contig and one for the consensus list.
	 */
	private HistoryEntry createHistoryEntry(AssembleSequencesParameters parameters) {
		HistoryEntry entry = new HistoryEntry(getName(), getApplicationContext());
		parameters.enrichHistoryEntryWithRelevantParameters(entry);
		return entry;
	}

	/**
	 * NaN and infinite values bypass the NumberFormat and are printed through %f, which gives
	 * "NaN" or "Infinity".
	 */
	private String formatDouble(Double source) {
		if (source.isInfinite() || source.isNaN()) {
			return String.format("%f", source);
		} else {
			return numberFormat.format(source);
		}
	}

	@Override
	public void setSampleNameSource(SampleNameSource sampleNameSource) {
		this.sampleNameSource = sampleNameSource;

	}

	/**
	 * Empty when the current source returns null, in which case calculate falls back to the first
	 * input object's name.
	 */
	Optional<String> getSampleName() {
		return Optional.ofNullable(sampleNameSource.getSampleName());
	}
}
