/*
 * Collects sequences into two builders that share one read group: sequences added alone go to the
 * single builder, and sequences added as a pair go to the paired builder. The caller adds
 * sequences, then calls finish to turn each builder into a list, and cleanup releases both
 * builders. finish appends a list to the caller's collection only if it holds sequences or its
 * include-empty flag is set. Each list is named from the base name, the read group's sample and
 * the mode, and the paired list also gets pairing settings from the read group's orientation and
 * distances.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.List;

/**
 * This class is intended to split a sequence set into a single and a
 * paired list, named from a base name and the read group.
 * 
 * For each pair of added sequences, the pair is included only in the
 * paired list.
 * 
 * The sequences that are added alone are included in the single list.
 * 
 */
public class SequenceListSplitter implements Cleanupable {
	/**
	 * Fetched once when the class loads and shared by every splitter, so each builder comes from
	 * the same factory.
	 */
	private final static SequenceListFactory sequenceListFactory = FactoryManager.getInstance().getSequenceListFactory();
	
	private final String baseName;
	private final ReadGroup readGroup;

	/**
	 * When false, the matching list is left out of the output of finish if nothing was added to
	 * its builder.
	 */
	private final boolean includeEmptySingle;
	private final boolean includeEmptyPaired;
	private final SequenceListBuilder singleBuilder;
	private final SequenceListBuilder pairedBuilder;

	public static SequenceListSplitter create(String baseName, ReadGroup readGroup) {
		return new SequenceListSplitter(baseName, readGroup, false, false);
	}
	
	public static SequenceListSplitter create(String baseName, ReadGroup readGroup, boolean includeEmptySingle, boolean includeEmptyPaired) {
		return new SequenceListSplitter(baseName, readGroup, includeEmptySingle, includeEmptyPaired);
	}
	
	/**
	 * readGroup must be assigned before createBuilder runs, because createBuilder reads that field
	 * to tag both builders.
	 */
	private SequenceListSplitter(String baseName, ReadGroup readGroup, boolean includeEmptySingle, boolean includeEmptyPaired) {
		this.baseName = baseName;
		this.readGroup = readGroup;
		this.includeEmptySingle = includeEmptySingle;
		this.includeEmptyPaired = includeEmptyPaired;
		singleBuilder = createBuilder();
		pairedBuilder = createBuilder();
	}
	
	/**
	 * The single list is appended before the paired one; with three single sequences, no pairs and
	 * the default flags, out gains only the single list.
	 */
	public void finish(List<SequenceList> out) {
		addList(out, singleBuilder, ListMode.SINGLE, includeEmptySingle);
		addList(out, pairedBuilder, ListMode.PAIRED, includeEmptyPaired);
	}

	private void addList(List<SequenceList> out, SequenceListBuilder builder, ListMode listMode, boolean allowEmpty) {
		if (allowEmpty || builder.getSequenceCount() > 0) {
			SequenceList list = builder.finish();
			// Configure the list without recording undo steps
			list.startNoUndoBlock();
			listMode.apply(list, baseName);
			list.endNoUndoBlock();
			out.add(list);
		}
	}
	
	@Override
	public void cleanup() {
		singleBuilder.cleanup();
		pairedBuilder.cleanup();
	}

	/**
	 * Both mates are added back to back, so each pair takes two consecutive positions in the
	 * paired list, in the order given.
	 */
	public void addPairedSequences(BasicSequence seq1, BasicSequence seq2) {
		pairedBuilder.addSequence(seq1);
		pairedBuilder.addSequence(seq2);
	}
	
	private SequenceListBuilder createBuilder() {
		SequenceListBuilder builder = sequenceListFactory.createBuilder();
		builder.setReadGroup(readGroup);
		return builder;
	}

	public void addSingleSequence(BasicSequence sequence) {
		singleBuilder.addSequence(sequence);
	}
	
	private interface ListConfigurer {
		void apply(SequenceList list, String name);
	}

	/**
	 * Each constant holds its own configurer, and apply passes the call on to it.
	 */
	private enum ListMode implements ListConfigurer {
		SINGLE(new ListConfigurer() {
			@Override
			public void apply(SequenceList list, String name) {
				String postName = describeReadGroup(list.getReadGroup());
				// With base name "Run" and sample "S1" this gives "Run [S1] (single)".
				list.setName(name + " " + postName + " (single)");
			}
		}),
		PAIRED(new ListConfigurer() {
			@Override
			public void apply(SequenceList list, String name) {
				ReadGroup readGroup = list.getReadGroup();
				String postName = describeReadGroup(readGroup);
				list.setName(name + " " + postName + " (paired)");
				// Without a read group or orientation the list is marked paired with no settings;
				// distances are passed only when both minimum and maximum are present, otherwise
				// only the orientation is used.
				if (readGroup==null || readGroup.getReadOrientation()==null) {
					PairedSequenceListTools.setPairedSequenceList(list);
				} else {
					if (readGroup.getMinDistance()!=null && readGroup.getMaxDistance()!=null) {
						PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation(), readGroup.getMinDistance().intValue(), readGroup.getMaxDistance().intValue());
					} else {
						PairedSequenceListTools.setPairedSequenceList(list, readGroup.getReadOrientation());
					}
				}
			}
		});

		private final ListConfigurer action;

		private ListMode(ListConfigurer action) {
			this.action = action;
		}

		@Override
		public void apply(SequenceList list, String name) {
			this.action.apply(list, name);
		}
		/**
		 * A missing read group gives "[no read group]", and a group without a sample gives
		 * "[Unknown]".
		 */
		private static String describeReadGroup(ReadGroup readGroup) {
			if (readGroup==null) {
				return "[no read group]";
			} else {
				String sample = readGroup.getSample();
				if (sample==null) {
					sample = "Unknown";
				}
				return "[" + sample + "]";
			}
		}
		
	}
}
