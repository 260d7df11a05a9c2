/*
 * Assembles nucleotide sequences into contigs. calculate copies every input sequence, renames each
 * copy to its original's local id so reads can be traced back after assembly, and runs
 * ContigAssembler. It then drops single-read contigs and resolves conflicts, numbers and annotates
 * the remaining contigs, and posts full contigs and/or a consensus list depending on two boolean
 * parameters. It finally reports input sequences that ended up in no kept contig.
 * alignParametersToChannelUse sets those two parameters from the active output channels.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.enums.ConflictMode;
import com.zalvevio.api.base.algo.assemblesequences.enums.StringencyMode;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.base.algo.alignment.AlignmentScoring;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class AssembleSequencesAlgo extends Algo {
	public static final String CLASS_KEY = "assemble_sanger_sequences"; //$NON-NLS-1$
	public static final String NAME = "Assemble Sequences"; //$NON-NLS-1$
	public static final double VERSION = 2.2;
	public static long SERIAL_VERSION_UID = 8647584424446282124L;
	
	/**
	 * Upper bound on the regular-sequence count, enforced by checkParametersAndInput.
	 */
	public static final int MAX_SEQUENCES = 10000;
	
	public static final int MAX_READ_COUNT = 100000;
	
	public static final ChannelDescription<NucleotideSequenceSource> INPUT_CHANNEL = 
		new ChannelDescription<NucleotideSequenceSource>("Sequences", "Nucleotide sequences", NucleotideSequenceSource.class, "input"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final ChannelDescription<SequenceCluster> CONTIG_READS_CHANNEL = 
		new ChannelDescription<SequenceCluster>("Contigs with reads", "The assembled contigs with reads", //$NON-NLS-1$ //$NON-NLS-2$
			SequenceCluster.class, "cluster-output"); //$NON-NLS-1$
	public static final ChannelDescription<NucleotideSequenceSource> CONTIGS_CHANNEL = 
		new ChannelDescription<NucleotideSequenceSource>("Contigs", "The assembled contigs", //$NON-NLS-1$ //$NON-NLS-2$
			NucleotideSequenceSource.class, "contigs-output"); //$NON-NLS-1$
	
	/**
	 * Shared formatter used only by formatCoverage, in the default locale: with comma grouping,
	 * 1234.567 becomes "1,234.57" and 3.0 becomes "3.0".
	 */
	private static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
	static {
		NUMBER_FORMAT.setGroupingUsed(true);
		NUMBER_FORMAT.setMinimumFractionDigits(1);
		NUMBER_FORMAT.setMaximumFractionDigits(2);
	}

	/**
	 * Registers one input and two output channels; alignParametersToChannelUse tests membership
	 * against these same channel descriptions.
	 */
	public AssembleSequencesAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(CONTIG_READS_CHANNEL.createDefaultOutputChannel());
		addOutputChannel(CONTIGS_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	public double getVersion() {
		return VERSION;
	}

	protected AlgoParametersInterpreter getInterpreter(AlgoParameters params) {
		return new AssembleSequencesParameters(params);
	}

	/**
	 * Problems are reported by adding messages to target rather than throwing; both bounds are
	 * checked independently, so 1 sequence yields only the "at least two" message and 10001 yields
	 * only the maximum message.
	 */
	@Override
	public void checkParametersAndInput(Target<String> target) {
		super.checkParametersAndInput(target);

		long sequences = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator() );
		if (sequences > MAX_SEQUENCES)
			target.put(String.format("Max %,d sequences. Use De Novo Assembly.", MAX_SEQUENCES));

		if (sequences < 2L)
			target.put("Specify at least two nucleotide sequences as input"); //$NON-NLS-1$
	}

	@Override
	public void calculate(OutputHandler output, CallableExecutor executor)
			throws AlgoException, InterruptedException {
		// Copies fed to the assembler; the two maps below are keyed by each copy's local id and
		// give the input object it came from (the sequence or its list) and the original sequence.
		List<Sequence> sequences = new ArrayList<Sequence>();
		// stores for each original sequence its container. Mapping uses localId of the copy.
		Map<String, ClcObject> containers = new HashMap<String, ClcObject>();
		Map<String, Sequence> sequenceMapping = new HashMap<String, Sequence>();

		// Inputs that are neither a nucleotide sequence nor a nucleotide sequence list are
		// skipped.
		for (final ClcObject object : getInputObjectsIteratorProvider()) {
			if (object instanceof NucleotideSequence) {
				Sequence ns = (Sequence)object;
				Sequence copy = (Sequence) ns.createObject();	// work on a copy
				sequences.add(copy);
				containers.put(copy.getLocalId(), (ClcObject)ns);
				sequenceMapping.put(copy.getLocalId(), (Sequence)ns);
			} else if(object instanceof NucleotideSequenceList) {
				NucleotideSequenceList sl = (NucleotideSequenceList)object;
				for (Sequence s : (List<Sequence>) (List) sl.asListOfSequences()) {
					Sequence copy = (Sequence) s.createObject();
					sequences.add(copy);
					containers.put(copy.getLocalId(), (ClcObject)sl);
					sequenceMapping.put(copy.getLocalId(), s);
				}
			}
		}

		AssembleSequencesParameters params = new AssembleSequencesParameters(getParameters());

		int minLen = (Integer) params.minimumLength.get();
		StringencyMode stringencyMode = (StringencyMode) params.stringency.get();
		ConflictMode conflictMode = (ConflictMode) params.conflictMode.get();
		// The same resolution mode is given to the assembler and later to
		// ContigUtils.resolveConflicts.
		ConflictResolutionMode conflictResolutionMode = conflictMode.getConflictResolutionMode();
		AlignmentScoring scoring = new AlignmentScoring(AlphabetTools.getDnaAlphabet(), 6);
		ContigAssembler assembler = new ContigAssembler(scoring, conflictResolutionMode);
		Map<String, String> originalNames = new HashMap<String, String>();	// original names by unique id
		Map<String, Sequence> originalSequencesLUT = new HashMap<String, Sequence>();	// for looking up sequences later
		Set<String> notUsed = new HashSet<String>();	// used later to check if some sequences were not used in contigs
		// A stale "assembly_reverse" flag is removed so that only the assembler's own flags
		// remain. The copy takes its original's local id as name, so a read's name inside a contig
		// keys originalNames and originalSequencesLUT. Every id starts in notUsed.
		for (Sequence s : sequences) {
			s.removeAnnotation("assembly_reverse");
			String uniqueName = sequenceMapping.get(s.getLocalId()).getLocalId();
			originalNames.put(uniqueName, s.getName());
			s.setName(uniqueName);
			originalSequencesLUT.put(uniqueName, s);
			notUsed.add(uniqueName); // assume it is not used until proven wrong
		}
		assembler.setProgressMeasurer(getActivity());
		
		// A null result ends the run with no output and no messages.
		List<SequenceCluster> contigs = assembler.assemble(sequences, stringencyMode.getIndex(), minLen, getApplicationContext());
		if (contigs == null)
			return;
		
		//Remove contigs with only one read.
		for (Iterator<SequenceCluster> it = contigs.iterator(); it.hasNext();) {
			SequenceCluster contig = it.next();
			contig.startNoUndoBlock();
			if (contig.getMatchCount() > 1) {
				
				//Remove from unused the ones that are used.
				for (int i = 0, n = contig.getMatchCount(); i < n; i++) {
					notUsed.remove(contig.getMatch(i).getSequence().getName());
				}
			} else {
				it.remove();
			}
			ContigUtils.resolveConflicts(contig, conflictResolutionMode, NullActivity.INSTANCE);
			contig.endNoUndoBlock();
		}
		
		// Numbering runs over the kept contigs only, so if three contigs come back and the middle
		// one had one read, the names are Contig 1 and Contig 2.
		int contigNumber = 1;
		for (SequenceCluster contig : contigs) {
			contig.startNoUndoBlock();
			contig.setName("Contig " + contigNumber);
			contig.getMainSequence().setName("Consensus " + contigNumber);
			contig.setDirty(true);

			// Ensures each input container is referred to once per contig, so three reads from one
			// list add that list only once.
			Set<ClcObject> referredDuplicateSet = new HashSet<ClcObject>();
			HistoryEntry historyEntry = createHistoryEntry(params);
			// Comment text starts with read count and average coverage, and a line is added for
			// each read the assembler reversed.
			StringBuffer sb = new StringBuffer();
			sb.append("Number of reads: "+contig.getMatchCount());
			sb.append(Platform.getLineSeparator());
			sb.append("Average coverage: ").append(formatCoverage(ContigUtils.getAverageCoverage(contig)));

			int matchCount = contig.getMatchCount();
			for (int i = 0; i < matchCount; i++) {
				Sequence s = contig.getMatch(i).getSequence();
				// These lookups must happen while the read is still named by its unique id; the
				// renames below replace that key.
				String originalName = originalNames.get(s.getName());
				Sequence s2 = originalSequencesLUT.get(s.getName());

				// s2 is the copy, whose local id keys containers.
				ClcObject original = containers.get(s2.getLocalId());
				if (!referredDuplicateSet.contains(original)) {
					historyEntry.addReferredObject(original);
					referredDuplicateSet.add(original);
				}
				s.startNoUndoBlock();
				// The read carries its container's name while its reversal history is added, and
				// ends with its original display name.
				s.setName(original.getName());
				if (s.hasAnnotation("assembly_reverse")) {
					contig.startNoChildHistoriesBlock();
					sb.append(Platform.getLineSeparator()).append(originalName).append(" was reversed during the assembly process");
					s.addHistory(new HistoryEntry("Reversed during assembly", getApplicationContext()));
					contig.endNoChildHistoriesBlock();
				}
				s.setName(originalName);
				s.endNoUndoBlock();
			}
			// The consensus gets this entry and the contig gets a clone, so each holds its own
			// instance.
			historyEntry.setComment(sb.toString());
			contig.startNoChildHistoriesBlock();
			contig.getMainSequence().addHistory(historyEntry);
			contig.addHistory(historyEntry.clone());
			contig.endNoChildHistoriesBlock();
			contig.endNoUndoBlock();
			contigNumber++;
		}

		// Full contigs go both to the output handler and to the contigs-with-reads channel.
		if (((Boolean) params.fullContigs.get()).booleanValue()) {
			output.postOutputObjects(contigs, this);
			postToChannel(CONTIG_READS_CHANNEL, contigs);
		}

		if (((Boolean) params.consensus.get()).booleanValue()) {
			//maybe add contig/consensus sequences to a sequence list
			
			String contigCollectionName = ((ClcObject)getInputObjectsIterator().next()).getName();

			//filter out singleton contigs
			Iterator<BasicSequence> mappedIterator = IteratorTools.getMappedAndNullFilteredIterator(contigs.iterator(), 
					new Mapper<SequenceCluster, BasicSequence>() {
				// Null results are dropped by the null-filtering iterator; since single-read
				// contigs were already removed, every remaining contig passes. Each consensus is
				// copied so the list does not hold the contigs' own main sequences.
				public BasicSequence getMappingOf(SequenceCluster contig) {
					if (contig.getMatchCount() > 1) {
						return (BasicSequence)contig.getMainSequence().createObject();
					} else {
						return null;
					}
				}//end mapping
			});

			NucleotideSequenceList list = (NucleotideSequenceList) FactoryManager.getInstance().getSequenceListFactory().createSequenceListWith(contigCollectionName + " contigs", 
					//apply the filter
					mappedIterator); 
			
			list.startNoUndoBlock();
			HistoryEntry historyEntry = createHistoryEntry(params);
			// The list's history refers to every input object, not only those whose reads were
			// used.
			for (ClcObject o : getInputObjectsIteratorProvider()) {
				historyEntry.addReferredObject(o);
			}
			list.addHistory(historyEntry);
			list.endNoUndoBlock();
			// A single consensus is detached from the list and posted alone; an empty list posts
			// nothing on the contigs channel.
			if (list.size() == 1) {
				NucleotideSequence ns = (NucleotideSequence) list.getSequence(0);
				ns.setContainerObject(null);
				ns.setDirty(true);
				output.postOutputObjects(ns, this);
				postToChannel(CONTIGS_CHANNEL, ns);
			} else if (list.size() > 1) {
				output.postOutputObjects(list, this);
				postToChannel(CONTIGS_CHANNEL, list);
			}
		}
		
		// Both messages are skipped once stopping was requested. The first fires when no id left
		// notUsed, comparing the count of unique ids with the number of copies.
		if (!shouldStop() && notUsed.size() == sequences.size()) {
			output.postMessage("All sequences were not assembled.", this);
		} else if (!( shouldStop() || notUsed.isEmpty() )) {
			int numUnused = notUsed.size();
			StringBuffer b = new StringBuffer();
			if (numUnused == 1)
				b.append(numUnused + " sequence was not assembled: ");
			else {
				b.append(numUnused + " sequences were not assembled: ");
			}
			// Names stop after sixteen: with 20 unused sequences, sixteen names are listed, each
			// followed by ", ", and then "and 4 more." is appended.
			int k = 0;
			for (Iterator<String> iter = notUsed.iterator(); iter.hasNext();) {
				String s = iter.next();
				b.append(originalNames.get(s));
				if (iter.hasNext()) 
					b.append(", ");
				k++;
				if (k > 15) {
					b.append("and " + (numUnused - k) + " more.\n");
					break;
				}
			}
			output.postMessage(b.toString(), this);
		}
	}

	/**
	 * Sets both output flags to match the active channels exactly, e.g. only the contigs channel
	 * active gives fullContigs false and consensus true.
	 */
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> activeOutputChannels, Target<String> messages) {
		AssembleSequencesParameters params = new AssembleSequencesParameters(getParameters());
		if (activeOutputChannels.contains(CONTIG_READS_CHANNEL)) {
			params.fullContigs.put(true);
		} else {
			params.fullContigs.put(false);
		}
		if (activeOutputChannels.contains(CONTIGS_CHANNEL)) {
			params.consensus.put(true);
		} else {
			params.consensus.put(false);
		}
	}

	/**
	 * Builds a fresh entry on every call, so each contig and the consensus list get their own
	 * entry with the relevant parameters recorded.
	 */
	private HistoryEntry createHistoryEntry(AssembleSequencesParameters params) {
		HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
		params.enrichHistoryEntryWithRelevantParameters(historyEntry);
		return historyEntry;
	}

	/**
	 * Infinite and NaN values are formatted with %f, others with the grouped number format.
	 */
	private static String formatCoverage(Double coverage) {
		if (Double.isInfinite(coverage) || Double.isNaN(coverage)) {
			return String.format("%f", coverage);
		}
		// Finite values go through the grouped formatter, e.g. 12.0 gives "12.0"; NaN through %f
		// gives "NaN".
		return NUMBER_FORMAT.format(coverage);
	}
}
