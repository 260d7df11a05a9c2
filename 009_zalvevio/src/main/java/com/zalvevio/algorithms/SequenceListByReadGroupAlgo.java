/*
 * Builds sequence lists grouped by read group from the selected sequence inputs. calculate
 * collects the inputs and runs checkReadGroups to decide whether to abort, warn or use one shared
 * read group. It then streams the regular sequences through a SequenceListBuilderByReadGroup, as
 * pairs when a shared read group exists and the count is even, and one at a time otherwise.
 * validateInputs runs the same checks ahead of time without building anything. The static block
 * fills the name, string table, factories and channel descriptions before any instance is made.
 */
package com.zalvevio.algorithms;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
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
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupFactory;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.baseimplementation.Resolver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SequenceListByReadGroupAlgo extends Algo
{
	public static final String algorithmName;

	private static final SequenceFactory sequenceFactory;

	private static final ReadGroupFactory readGroupFactory;

	public static final ChannelDescription<BasicSequenceAccessible> inputChannel;

	public static final ChannelDescription<SequenceList> outputChannel;

	/**
	 * Registers one default input channel and one default output channel, built from the static
	 * channel descriptions.
	 */
	public SequenceListByReadGroupAlgo(ApplicationContext ctx)
	{
		super(ctx);
		this.addInputChannel(inputChannel.createDefaultInputChannel());
		this.addOutputChannel(outputChannel.createDefaultOutputChannel());
	}

	@Override
	public String getClassKey()
	{
		return stringTable[5];
	}

	@Override
	public double getVersion()
	{
		return 1.0d;
	}

	@Override
	public String getName()
	{
		return algorithmName;
	}

	public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
		Iterator<?> inputObjects = null;
		List<BasicSequenceAccessible> inputObjectList = new ArrayList<BasicSequenceAccessible>();

		inputObjects = getInputObjectsIterator();
		while (inputObjects.hasNext()) {
			inputObjectList.add((BasicSequenceAccessible) inputObjects.next());
			if (counter != 0) {
				Resolver.counter++;
				break;
			}
		}
		BasicSequenceAccessible[] inputObjectArray = inputObjectList.toArray(new BasicSequenceAccessible[inputObjectList.size()]);
		String message = stringTable[6];
		TemporaryObjectManager temporaries = new TemporaryObjectManager();
		// The triple holds a flag, a message and a read group: a true flag aborts with the message
		// as the exception text, false only posts the message as a warning, and null means there
		// is nothing to report.
		Triple<Boolean, String, ReadGroup> pair = checkReadGroups(inputObjectList);
		if (pair.left() != null) {
			if (((Boolean) pair.left()).booleanValue() == true) throw new AlgoException((String) pair.middle());
			reportMessage(outputHandler, (String) pair.middle());
		}
		// Counted over the same regular sequence type that flattenSequences later yields; it
		// drives both the pairing decision and the progress fraction.
		long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, (Object[]) inputObjectArray);
		ReadGroup commonReadGroup = null;
		if (pair.right() != null) {
			// Pairing takes two sequences per step, so with 7 sequences the last one would have no
			// mate; the shared read group is then dropped and every sequence is added singly.
			if (sequenceCount % 2L == 0L) {
				commonReadGroup = (ReadGroup) pair.right();
			} else {
				// An odd number of sequences cannot be added as pairs
				reportMessage(outputHandler, stringTable[7]);
			}
		}
		SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(stringTable[6]);
		// Registered before use so the builder is disposed in the finally block if adding or
		// finishing fails.
		temporaries.registerCleanupable(builder);
		int sequenceIndex = 0;
		// The child activity covers 0.9 of the overall progress; the final setProgress(1.0) fills
		// the rest.
		Activity partialActivity = getActivity().getChildActivity(0.9d);
		try {
			Iterator<BasicSequence> i = flattenSequences(inputObjectList);
			while (i.hasNext()) {
				// Progress is updated only when the index is a multiple of 1024; pairs advance by
				// 2, which still lands on each multiple, so 2048 of 4096 reports 0.5.
				if ((sequenceIndex & 1023) == 0) {
					partialActivity.setProgress(sequenceIndex / ((double) sequenceCount));
				}
				if (commonReadGroup != null) {
					// Both next() calls rely on the even-count check above, which is the only way
					// commonReadGroup becomes non-null.
					builder.addPair(commonReadGroup, sequenceFactory.createBasicSequence(i.next()), sequenceFactory.createBasicSequence(i.next()));
					sequenceIndex += 2;
				} else {
					// This branch runs only when commonReadGroup is null, so each sequence is
					// added on its own with no read group.
					builder.addSingle(commonReadGroup, sequenceFactory.createBasicSequence(i.next()));
					sequenceIndex++;
				}
			}
			List<SequenceList> builtSequenceLists = builder.finish();
			// The finished lists are registered so they are disposed if naming, history or posting
			// fails.
			temporaries.registerClcObjects(builtSequenceLists);
			temporaries.disposeCleanupable(builder);
			for (SequenceList sequenceList : builtSequenceLists) {
				// The name and history changes are made inside a no-undo block so they are not
				// recorded as undoable edits.
				sequenceList.startNoUndoBlock();
				sequenceList.setName(stringTable[6]);
				HistoryEntry hist = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(sequenceList, this);
				sequenceList.addHistory(hist);
				sequenceList.endNoUndoBlock();
			}
			outputHandler.postOutputObjects(builtSequenceLists, this);
			// Deregistered after posting so that disposeAll in the finally block leaves alone the
			// lists now handed to the output handler.
			temporaries.deregisterClcObjects(builtSequenceLists);
			setProgress(1.0d);
		} finally {
			temporaries.disposeAll();
		}

    }

	/**
	 * Posts the message as plain text, with HTML removed, attributed to this algorithm.
	 */
	public void reportMessage(OutputHandler outputHandler, String msg) {
		String plain = StringTools.removeHtml(msg);
		outputHandler.postMessage(plain, this);
	}

	/**
	 * Checks a selection before running. Any element that is not a BasicSequenceAccessible gives a
	 * fatal result at once. Otherwise the flag and message from checkReadGroups are returned and
	 * its read group is dropped.
	 */
	public static Pair<Boolean, String> validateInputs(List<ClcObject> selectedSequences) {
		List<BasicSequenceAccessible> sequences = CreateList.of();
		for (Object object : selectedSequences) {
			if (object instanceof BasicSequenceAccessible) {
				sequences.add((BasicSequenceAccessible) object);
			} else {
				return Pair.of(true, stringTable[0]);
			}
		}
		Triple<Boolean, String, ReadGroup> cleanResult = checkReadGroups(sequences);
		Pair<Boolean, String> original = Pair.of(cleanResult.left(), cleanResult.middle());
		if (Resolver.counter != 0) {
			counter++;
		}
		return original;
	}

	/**
	 * Walks the inputs once and returns early with a fatal flag as soon as both protein and
	 * non-protein inputs have been seen, or when the running sequence total passes
	 * Integer.MAX_VALUE. Read groups come from each SequenceList, or are created for paired lists
	 * that have none.
	 */
	private static Triple<Boolean, String, ReadGroup> checkReadGroups(List<BasicSequenceAccessible> selectedSequences) {
		boolean foundNonProtein = false;
		Set<ReadGroup> readGroups = CreateSet.of();
		long totalSequenceCount = 0;
		boolean foundProtein = false;
		for (BasicSequenceAccessible object : selectedSequences) {
			boolean protein = isProteinSequence(object);
			foundProtein |= protein;
			foundNonProtein |= !protein;
			if (foundNonProtein && foundProtein) {
				return Triple.of(true, stringTable[4], (ReadGroup) null);
			}
			if (object instanceof SequenceList) {
				ReadGroup readGroup = ((SequenceList) object).getReadGroup();
				if (readGroup == null) {
					if (PairedSequenceListTools.isPairedSequenceList(object)) {
						readGroup = createReadGroupFor((ClcObject) object);
					}
				}
				if (readGroup != null) {
					readGroups.add(readGroup);
				}
			}
			// The total is a long so it can pass Integer.MAX_VALUE and be caught by the check
			// below instead of wrapping.
			totalSequenceCount += SequenceTools.getSequenceCount(SequenceType.REGULAR, new Object[]{object});
			if (totalSequenceCount > Integer.MAX_VALUE) {
				return Triple.of(true, stringTable[1], (ReadGroup) null);
			}
		}
		boolean useOnlyOneReadGroup;
		// If some inputs yield a read group but not all do, a warning is returned with no read
		// group, so calculate adds sequences singly. The comparison uses the set size, so inputs
		// that share an equal read group count once.
		if (readGroups.size() > 0) {
			if (readGroups.size() != selectedSequences.size()) {
				return Triple.of(false, stringTable[3], (ReadGroup) null);
			}
		}
		removeDuplicateReadGroups(readGroups);
		// More than two groups left after removing duplicates give a warning and no shared read
		// group.
		if (readGroups.size() > 2) {
			return Triple.of(false, stringTable[2], (ReadGroup) null);
		}
		// With one or two groups left, the first one the set's iterator yields becomes the shared
		// read group. With none, the triple carries no flag, an empty message and no group.
		useOnlyOneReadGroup = !readGroups.isEmpty();
		return !useOnlyOneReadGroup ? Triple.of((Boolean) null, "", (ReadGroup) null) : Triple.of((Boolean) null, "", readGroups.iterator().next());
	}

	/**
	 * An alignment counts as protein when its first sequence is protein; other inputs are judged
	 * by their own type.
	 */
	private static boolean isProteinSequence(BasicSequenceAccessible object) {
		boolean protein = false;
		if (object instanceof Alignment) {
			protein = ((Alignment) object).getSequence(0) instanceof ProteinBasicSequenceAccessible;
		} else {
			protein = object instanceof ProteinBasicSequenceAccessible;
		}
		return protein;
	}

	// Removes every read group whose distances and orientation equal those of the first one
	private static void removeDuplicateReadGroups(Set<ReadGroup> distinctReadGroups) {
		// With fewer than two groups there is nothing to compare.
		boolean gotDupes = distinctReadGroups.size() >= 2 ? true : false;
		if (gotDupes) {
			Iterator<ReadGroup> i = distinctReadGroups.iterator();
			// The first group the iterator yields is the reference. Removal goes through the
			// iterator so the set can be changed during the walk.
			ReadGroup readGroup = i.next();
			while (i.hasNext()) {
				ReadGroup otherReadGroup = i.next();
				boolean duplicate = Null.equals(readGroup.getMinDistance(), otherReadGroup.getMinDistance()) ? true : false;
				if (duplicate) {
					duplicate = Null.equals(readGroup.getMaxDistance(), otherReadGroup.getMaxDistance());
				}
				if (duplicate) {
					duplicate = Null.equals(readGroup.getReadOrientation(), otherReadGroup.getReadOrientation());
				}
				if (duplicate) {
					i.remove();
				}
			}
		}
	}

	/**
	 * Builds a read group for a paired list that has none, using a fresh random UUID as id, the
	 * list's name as sample, and the list's distance range and read orientation. Returns null for
	 * any other object.
	 */
	private static ReadGroup createReadGroupFor(ClcObject object) {
		if (PairedSequenceListTools.isPairedSequenceList(object)) {
			ReadGroupBuilder readGroupBuilder = readGroupFactory.createReadGroupBuilder();
			readGroupBuilder.setId(UUID.randomUUID().toString());
			readGroupBuilder.setSample(((ClcObject) object).getName());
			readGroupBuilder.setMinDistance(PairedSequenceListTools.getMinDistance(object));
			readGroupBuilder.setMaxDistance(PairedSequenceListTools.getMaxDistance(object));
			readGroupBuilder.setReadOrientation(PairedSequenceListTools.getReadOrientation(object));
			ReadGroup readGroup = readGroupBuilder.finish();
			return readGroup;
		}
		return null;
	}

	/**
	 * Maps each input to an iterator over its regular sequences and chains these into one
	 * iterator, so sequences are read lazily in input order.
	 */
	private Iterator<BasicSequence> flattenSequences(List<BasicSequenceAccessible> sequences) {
		return Comprehension.flattenIteratorOfIterators(IteratorTools.getMappedIterator(sequences.iterator(), new SequenceListByReadGroupAlgoMapper(this)));
	}

	// Control flag shared with Resolver.counter
	public static int counter = 0;

	private static final String[] stringTable;
	/**
	 * Fills all static constants; algorithmName is set first because outputChannel is created from
	 * it.
	 */
	static
	{
		algorithmName = decode("");
		String[] table = new String[8];
		for (int index = 0; index < table.length; index++) {
			table[index] = decode("");
		}
		stringTable = table;
		sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
		readGroupFactory = FactoryManager.getInstance().getReadGroupFactory();

		String name = decode("");
		Class<BasicSequenceAccessible> clazz = BasicSequenceAccessible.class;
		String desc = decode("");
		inputChannel = ChannelDescription.create(name, clazz, desc);

		outputChannel = ChannelDescription.create(algorithmName, SequenceList.class, decode(""));
	}

	// Decodes an obfuscated string constant; the first character is decoded before the length is checked
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys chosen by its position modulo 5, and the
		// result is interned so equal constants share one instance.
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			int decodeKey;
			switch (i % 5) {
				case 0:
					decodeKey = 0x4e;
					break;
				case 1:
					decodeKey = 0x34;
					break;
				case 2:
					decodeKey = 0x33;
					break;
				case 3:
					decodeKey = 0x7f;
					break;
				default:
					decodeKey = 0x2f;
					break;
			}
			chars[i] = (char) (chars[i] ^ decodeKey);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
}
