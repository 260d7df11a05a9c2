/*
 * Splits a stream of added sequences into a series of sequence lists, each holding at most a fixed
 * number of sequences, and returns them together from finish. addSequence creates a list builder
 * from the session's factory only when needed. When the count reaches the cap, addSequence first
 * closes the current list. finishCurrentList turns the builder into a list, applies any paired-end
 * setting, and records the list. A TemporaryObjectManager tracks open builders and finished lists
 * so cleanup can dispose of them, and finish deregisters the lists to hand them to the caller. The
 * nested factory makes instances with separate caps for merging and for sorting.
 */
package com.zalvevio.api.genomics.base.sequencesort;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;

import java.util.ArrayList;
import java.util.List;

public class MaxSizeSortableSequenceListsBuilder implements
		SortableSequenceListsBuilder {

	// use a large positive number close to Integer.MAX_VALUE rather than
	// Integer.MAX_VALUE such that very nearly MAX_VALUE sequences can be in the
	// list while
	// in some methods of the list , you add 1 to the length
	public static final SortableSequenceListsBuilderFactory DEFAULT_FACTORY = factory(
			Integer.MAX_VALUE - 1, Integer.MAX_VALUE - 1);

	private final TemporaryObjectManager tom = new TemporaryObjectManager();
	private final List<SequenceList> outputLists = new ArrayList<SequenceList>();
	private final int maxSizePerSequenceList;
	private PairedSequenceListTools.PairedEndSetting pairedEndSetting;

	/**
	 * Counts sequences in the current builder and returns to 0 each time a list is closed.
	 */
	private long currentSize = 0L;
	private SequenceListBuilder currentBuilder;

	public MaxSizeSortableSequenceListsBuilder(int maxSizePerSequenceList) {
		this.maxSizePerSequenceList = maxSizePerSequenceList;
	}

	@Override
	public void addSequence(BasicSequence bs) {
		// The check runs before adding, so a list is closed only when a further sequence arrives.
		// With a cap of 3, the fourth call closes a list of 3 and starts a new one holding the
		// fourth sequence.
		if (currentSize == maxSizePerSequenceList) {
			finishCurrentList();
		}
		if (currentBuilder == null) {
			SequenceListFactory slf = FactoryManager.getInstance()
					.getSequenceListFactory();
			currentBuilder = slf.createBuilder();
			// Registered so that cleanup disposes of a builder that never reaches finish.
			tom.registerCleanupable(currentBuilder);
		}
		currentBuilder.addSequence(bs);
		currentSize++;
	}

	@Override
	public void setPairedEndSetting(PairedSequenceListTools.PairedEndSetting pairedEndSetting) {
		this.pairedEndSetting = pairedEndSetting;
	}

	protected SequenceList finishCurrentList() {
		SequenceList outputList = currentBuilder.finish();
		// The manager swaps the builder for the finished list, so cleanup disposes of the list
		// instead.
		tom.deregisterCleanupable(currentBuilder);
		tom.registerClcObject(outputList);
		// The paired-end setting is applied as each list closes, so it only affects lists closed
		// after setPairedEndSetting is called.
		if (pairedEndSetting != null) {
			PairedSequenceListTools.setPairedEndSetting(outputList,
					pairedEndSetting);
		}
		outputLists.add(outputList);
		// Clearing the builder makes the next addSequence start a fresh list.
		currentBuilder = null;
		currentSize = 0;
		return outputList;
	}

	@Override
	public List<SequenceList> finish() {
		// If nothing was added since the last split, no empty list is produced; with no sequences
		// at all, the result is an empty list.
		if (currentBuilder != null) {
			finishCurrentList();
		}
		// After deregistration, cleanup no longer disposes of these lists, so the caller owns
		// them.
		tom.deregisterClcObjects(outputLists);
		return outputLists;
	}

	@Override
	public void cleanup() {
		tom.disposeAll();
	}

	@Override
	public void flush() {
		throw new UnsupportedOperationException(
				"Did not expect this to be called");
	}

	public int getSequenceCount() {
		throw new UnsupportedOperationException(
				"Did not expect this to be called");
	}

	public static SortableSequenceListsBuilderFactory factory(
			int maxForBoth) {
		return factory(maxForBoth, maxForBoth);
	}

	public static SortableSequenceListsBuilderFactory factory(
			int maxForMerging, int maxForSorting) {
		return new MaxSizeSortableSequenceListsBuilderFactory(maxForMerging,
				maxForSorting);
	}

	private static class MaxSizeSortableSequenceListsBuilderFactory implements
			SortableSequenceListsBuilderFactory {

		private final int maxForMerging;
		private final int maxForSorting;

		public MaxSizeSortableSequenceListsBuilderFactory(int maxForMerging,
				int maxForSorting) {
			this.maxForMerging = maxForMerging;
			this.maxForSorting = maxForSorting;
		}

		@Override
		public SortableSequenceListsBuilder createBuilderForMerging() {
			return new MaxSizeSortableSequenceListsBuilder(maxForMerging);
		}

		@Override
		public SortableSequenceListsBuilder createBuilderForSorting() {
			return new MaxSizeSortableSequenceListsBuilder(maxForSorting);
		}

	}

}
