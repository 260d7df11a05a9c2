/*
 * Builds one or more sequence lists from all input sequences. calculate gathers the inputs and
 * checks them with checkSequenceCompatibility, which also backs validateSequences. It then streams
 * the regular sequences of all inputs into a read-group builder, in pairs when one oriented read
 * group is shared and singly otherwise, reverse-complementing those annotated "assembly_reverse".
 * A TemporaryObjectManager holds the builder and any results not yet posted, and disposeAll in the
 * finally block releases whatever is still registered.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Triple;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.Comprehension;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@NonExclusive(minThreads=1, maxThreads=1)
public class SequenceListAlgo extends Algo {

	public static long revision = 42552L;

	public static final String sequenceListName = "Sequence List";
	
	/**
	 * Both factories are fetched once, when the class loads, and are shared by every instance.
	 */
	private static final SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
	private static final ReadGroupFactory readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();
	
	public static final ChannelDescription<BasicSequenceAccessible> sequencesChannel = 
		ChannelDescription.create("Sequences", BasicSequenceAccessible.class, "sequences");
	
	public static final ChannelDescription<SequenceList> sequenceListChannel =
		ChannelDescription.create("Sequence list", SequenceList.class, "sequence-list");
	
	
	
	
	
	public SequenceListAlgo(ApplicationContext context) {
		super(context);
		// calculate reads this channel through getInputObjectsIterator and posts the built lists
		// to the output channel.
		addInputChannel(sequencesChannel.createDefaultInputChannel());
		addOutputChannel(sequenceListChannel.createDefaultOutputChannel());
		
	}
	
	@Override
	public String getClassKey() {
		return "new_sequence_list";
	}

	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getName() {
		return sequenceListName;
	}

	@Override
	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException,
			InterruptedException {
		// Gather input
		List<BasicSequenceAccessible> inputSequences = new ArrayList<BasicSequenceAccessible>();
		// Each input is cast to BasicSequenceAccessible, so any other input type throws
		// ClassCastException.
		Iterator<?> inputIterator = getInputObjectsIterator();
		while(inputIterator.hasNext())
			inputSequences.add((BasicSequenceAccessible)inputIterator.next());
		String outputName="New sequence list";

		// Register the sequences with a temporary object manager
		TemporaryObjectManager tom = new TemporaryObjectManager();
		// A left value of TRUE means a fatal error with the message in middle, FALSE means a
		// warning to report, and null means no problem; right holds the single shared read group,
		// or null.
		final Triple<Boolean, String, ReadGroup> triple = checkSequenceCompatibility(inputSequences);
		try {
			if (triple.left() != null) {
				if (triple.left()) {
					throw new AlgoException(triple.middle());	
				}
				reportMessage(outputHandler, triple.middle());
			}
			// Counts regular sequences over all inputs. The count feeds the parity check and the
			// progress fraction, and the compatibility check has already kept it within int range.
			long total = SequenceTools.getSequenceCount(SequenceType.REGULAR, inputSequences.toArray());
			final ReadGroup readGroup;
			if (triple.right() != null) {
				// Pairs are taken two at a time, so an odd count such as 5 would leave one
				// sequence without a mate; the read group is dropped and every sequence is added
				// singly.
				if ((total % 2) != 0) {
					reportMessage(outputHandler, "The sequences are marked as paired but do not contain an even number of sequences");
					readGroup = null;
				}
				else {
					readGroup = triple.right().createObject();
				}
			} else {
				readGroup = null;
			}
			
			SequenceListBuilderByReadGroup builder =
				FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(outputName);
			tom.registerCleanupable(builder);
			int i = 0;
			// Sequences are only added as pairs when the read group has an orientation
			boolean readGroupIsUseful = (readGroup != null) && (readGroup.getReadOrientation() != null);
			
			// Progress for the copy loop goes to a child activity, and setProgress(1.0) after
			// posting marks the whole task done.
			Activity child = getActivity().getChildActivity(0.9);
			for (Iterator<BasicSequence> iterator = iterateSequences(inputSequences); iterator.hasNext(); ) {
				// Updates only when i is a multiple of 1024, such as 0, 1024 or 2048; in pair mode
				// i grows by 2, so it still lands on these multiples.
				if ((i & 1023) == 0) {
					child.setProgress((double)i / total);
	
				}
				// The two next() calls in each pass rely on an even total, which the parity check
				// ensures whenever readGroup is set.
				if (readGroupIsUseful) {
					// reverseComplement acts on the object returned by createBasicSequence, not on
					// the one the iterator yielded.
					BasicSequence first = sequenceFactory.createBasicSequence(iterator.next());
					BasicSequence second = sequenceFactory.createBasicSequence(iterator.next());
					
					if (first.hasAnnotation("assembly_reverse")) {
						ReverseTools.reverseComplement(first);
					}
					if (second.hasAnnotation("assembly_reverse")) {
						ReverseTools.reverseComplement(second);
					}
				
					
					builder.addPair(readGroup, first, second);
					i += 2;
				}
				else {
					BasicSequence s = sequenceFactory.createBasicSequence(iterator.next());
					if (s.hasAnnotation("assembly_reverse")) {
						ReverseTools.reverseComplement(s);
					}
					builder.addSingle(readGroup, s);
					++i;
				}
			}
			// finish returns a list, so one run can post several sequence lists. The results are
			// registered so a failure in a later step disposes them, and the builder is disposed
			// once it is no longer needed.
			List<SequenceList> results = builder.finish();
			tom.registerClcObjects(results);
			tom.disposeCleanupable(builder);
			for(SequenceList r: results){
				r.startNoUndoBlock();
				r.setName("New sequence list");
				r.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(r,this));
				r.endNoUndoBlock();
			}
			post(sequenceListChannel, outputHandler, results);
			// Results are deregistered after posting, so disposeAll in the finally block leaves
			// the posted lists alone; if post throws, they stay registered and are disposed.
			tom.deregisterClcObjects(results);
			setProgress(1.0);
		} finally {
			tom.disposeAll();
		}
	
	}

	/**
	 * Reports a message to the output handler with any HTML markup removed
	 */
	public void reportMessage(OutputHandler outputHandler, final String msg) {
		final String msgNoHtml = StringTools.removeHtml(msg);
		outputHandler.postMessage(msgNoHtml, this);
	}
	
	
	
	/**
	 * Checks a selection without running the algorithm. Any object that is not
	 * BasicSequenceAccessible gives (TRUE, message) at once; otherwise the error flag and message
	 * come from checkSequenceCompatibility, and the read group is dropped.
	 */
	public static Pair<Boolean, String> validateSequences(List<ClcObject> sequences) {
		List<BasicSequenceAccessible> basicSequences = CreateList.of();
		for (ClcObject object : sequences) {
			if (object instanceof BasicSequenceAccessible) {
				basicSequences.add((BasicSequenceAccessible) object);
			}
			else {
				return Pair.of(Boolean.TRUE, "Object does not contain sequences");
			}
		}
		Triple<Boolean, String, ReadGroup> pair = checkSequenceCompatibility(basicSequences);
		return Pair.of(pair.left(), pair.middle());
	}

	
	/**
	 * Walks the inputs once and stops early when protein and nucleotide inputs are mixed or when
	 * the running count passes Integer.MAX_VALUE. Read groups are collected only from
	 * sequence-list inputs, and groups with matching settings are merged. More than one remaining
	 * group gives a warning and no group, none gives no group, and exactly one is returned for
	 * pairing; empty input returns (null, "", null).
	 */
	private static Triple<Boolean, String, ReadGroup> checkSequenceCompatibility(List<BasicSequenceAccessible> inputSequences) {
		Set<ReadGroup> readGroups = CreateSet.of();
		long total = 0;
		boolean hasNucleotide = false;
		boolean hasProtein = false;
		for (BasicSequenceAccessible s : inputSequences) {
			boolean isProtein = isProtein(s);
			// The flags add up across inputs, so a mix is caught at the first input of the other
			// kind, for example a protein after two nucleotide lists.
			hasProtein = hasProtein | isProtein;
			hasNucleotide = hasNucleotide | !isProtein;
			if (hasNucleotide && hasProtein) {
				return Triple.of(Boolean.TRUE, "Cannot mix protein and nucleotide sequences", null);
			}
			
			
			if (s instanceof SequenceList) {
				ReadGroup readGroup = ((SequenceList) s).getReadGroup();
				if (readGroup == null) {
					// A list with no stored read group gets one built from its paired-list
					// settings, so it still takes part in the comparison.
					readGroup = createReadGroup((ClcObject) s);
				}
				if (readGroup != null) {
					readGroups.add(readGroup);
				}	
			}
			total += SequenceTools.getSequenceCount(SequenceType.REGULAR, s);
			// The count is checked after every input, so the long sum is caught as soon as it
			// leaves the int range that calculate uses for its counter.
			if (total > Integer.MAX_VALUE) {
				return Triple.of(Boolean.TRUE, "Too many sequences selected, please select at max " + Integer.MAX_VALUE + " sequences.", null);
			}
		}
		
		// Groups from different lists can be separate set entries even when their distance and
		// orientation settings match; this step collapses those.
		removeDuplicateReadGroups(readGroups);
		
		if (readGroups.size() > 1) {
			return Triple.of(Boolean.FALSE, "<html>Sequences are a mix of single and paired, or differ in pair distance/orientation.<br>The resulting sequence list will be set as unpaired.</html>", null);
		}
		if (readGroups.isEmpty()) {
			return Triple.of(null, "", null);
		}
		
		return Triple.of(null, "", readGroups.iterator().next());
	}
	
	private static boolean isProtein(BasicSequenceAccessible sequence) {
		if (sequence instanceof Alignment) {
			return ((Alignment)sequence).getSequence(0) instanceof ProteinBasicSequenceAccessible;
		}
		else {
			return sequence instanceof ProteinBasicSequenceAccessible;
		}
	}

	/**
	 * Each later group is compared only with the first group from the iterator, and it is removed
	 * when its min distance, max distance and orientation all match under null-tolerant equality.
	 * For example, with A, B and C where B matches A and C differs, {A, C} remains.
	 */
	private static void removeDuplicateReadGroups(Set<ReadGroup> readGroups) {
		if (readGroups.size() < 2) {
			return;
		}
		Iterator<ReadGroup> iterator = readGroups.iterator();
		ReadGroup last = iterator.next();
		while(iterator.hasNext()) {
			ReadGroup current = iterator.next();
			boolean areEqual =
				Null.equals(last.getMinDistance(), current.getMinDistance())
				&& Null.equals(last.getMaxDistance(), current.getMaxDistance())
				&& Null.equals(last.getReadOrientation(), current.getReadOrientation());
			if (areEqual) {
				iterator.remove();
			}
		}
	}

	/**
	 * Each group gets a random UUID id and takes the object's name as its sample. Paired lists
	 * also copy min and max distance and orientation from PairedSequenceListTools, while unpaired
	 * ones set only the id and sample.
	 */
	private static ReadGroup createReadGroup(ClcObject object) {
		if (PairedSequenceListTools.isPairedSequenceList(object)) {
			ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
			builder.setId(UUID.randomUUID().toString());
			builder.setSample(object.getName());
			builder.setMinDistance(PairedSequenceListTools.getMinDistance(object));
			builder.setMaxDistance(PairedSequenceListTools.getMaxDistance(object));
			builder.setReadOrientation(PairedSequenceListTools.getReadOrientation(object));
			return builder.finish();
		}
		else {
			ReadGroupBuilder builder = readGroupFactory.createReadGroupBuilder();
			builder.setId(UUID.randomUUID().toString());
			builder.setSample(object.getName());
			return builder.finish();
		}
	}

	
	/**
	 * Chains the per-input iterators into one stream in input order, so pairs come from
	 * consecutive sequences and can span the boundary between two inputs.
	 */
	private Iterator<BasicSequence> iterateSequences(List<BasicSequenceAccessible> seqs) {
		return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(seqs.iterator(), new SequenceIteratorMapper()));
	}
	

}
