/*
 * Collects reads into sequence lists grouped by read group, through single and paired consumers
 * that receive the reads. The lists are built under the placeholder name "_DUMMY_", which
 * finishLists replaces with the caller's name once all reads are in. The factory methods decide
 * which read groups may give empty lists. createEmpty allows none, while createFromObjects allows
 * one group per input object, marked paired when the input is a valid paired list. Counters shared
 * by all consumers track how many single reads and pairs were handed over.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.misc.PairTarget;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListBuilderByReadGroupImpl;

import java.util.ArrayList;
import java.util.List;

public final class SequenceListReadConsumerIndex implements CasMatchResult.ReadConsumerIndex {
	/**
	 * Group used for inputs that are not sequence lists; being null, it is the same group that
	 * consumers get for a null source.
	 */
	private static final ReadGroup defaultReadGroup = null;

	public static SequenceListReadConsumerIndex createEmpty() {
		return new SequenceListReadConsumerIndex(SequenceListBuilderByReadGroupImpl.createDiscardEmpty("_DUMMY_"));
	}

	public static SequenceListReadConsumerIndex createFromObjects(Iterable<? extends ClcObject> objects) {
		SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup listBuilder = SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup.create("_DUMMY_");
		for (ClcObject obj : objects) {
			if (obj instanceof SequenceList) {
				SequenceList sl = (SequenceList) obj;
				// true allows the group's list to be empty; the last argument marks it paired when
				// the object is a valid paired sequence list.
				listBuilder.allowEmptyForReadGroup(sl.getReadGroup(), true, PairedSequenceListTools.isValidPairedSequenceList(obj));
			} else {
				listBuilder.allowEmptyForReadGroup(SequenceListReadConsumerIndex.defaultReadGroup, true, false);
			}
		}

		return new SequenceListReadConsumerIndex(listBuilder.finish());
	}

	private final SequenceListBuilderByReadGroup builder;
	private final SingleInt singleReadCounter = new SingleInt(0);
	private final SingleInt pairedReadCounter = new SingleInt(0);

	private Target<BasicSequence> singleReadConsumer;
	private MatchCasBuilder.ReadSource lastSingleReadSource;
	private PairTarget<BasicSequence, BasicSequence> pairedReadConsumer;
	private MatchCasBuilder.ReadSource lastPairedReadSource;

	private SequenceListReadConsumerIndex(SequenceListBuilderByReadGroup builder) {
		this.builder = builder;
	}

	@Override
	public Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource source) {
		// Sources are compared by identity, so a consumer is rebuilt only when the source object
		// changes. Reads arriving in runs from one source reuse the same consumer, and a null
		// source maps to a null read group.
		if (source != lastSingleReadSource) {
			lastSingleReadSource = source;
			singleReadConsumer = new SingleReadConsumer(builder, source == null ? null : source.group, singleReadCounter);
		}

		return singleReadConsumer;
	}

	@Override
	public PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource source) {
		if (source != lastPairedReadSource) {
			lastPairedReadSource = source;
			pairedReadConsumer = new PairedReadConsumer(builder, source == null ? null : source.group, pairedReadCounter);
		}

		return pairedReadConsumer;
	}

	/**
	 * Counts every read handed to single consumers of all sources, whether or not the builder kept
	 * it.
	 */
	public int getSingleReadCount() {
		return singleReadCounter.n;
	}

	/**
	 * Counts pairs, not reads.
	 */
	public int getPairedReadCount() {
		return pairedReadCounter.n;
	}

	@Override
	public void cleanup() {
		builder.cleanup();
	}

	/**
	 * Example: with name "S1", a list named "_DUMMY_ reads" becomes "S1 reads". Each list is
	 * renamed inside a no-undo block and cast to NucleotideSequenceList, so the builder must
	 * produce only nucleotide lists.
	 */
	public List<NucleotideSequenceList> finishLists(String name, Activity activity) throws InterruptedException {
		List<? extends SequenceList> allLists = builder.finish();
		List<NucleotideSequenceList> result = new ArrayList<NucleotideSequenceList>(allLists.size());
		for (SequenceList sl : allLists) {
			sl.startNoUndoBlock();
			sl.setName(sl.getName().replace("_DUMMY_", name));
			sl.endNoUndoBlock();

			result.add((NucleotideSequenceList) sl);
		}

		activity.setProgress(1.0);

		return result;
	}

	private static class SingleReadConsumer implements Target<BasicSequence> {
		private final SequenceListBuilderByReadGroup builder;
		private final ReadGroup readGroup;
		private final SingleInt counter;

		public SingleReadConsumer(SequenceListBuilderByReadGroup builder, ReadGroup readGroup, SingleInt counter) {
			this.builder = builder;
			this.readGroup = readGroup;
			this.counter = counter;
		}

		@Override
		public void put(BasicSequence seq) {
			// When the builder does not take the read, a Sequence has its usage raised and then
			// lowered, which leaves the count unchanged.
			if (!builder.addSingle(readGroup, seq) && (seq instanceof Sequence)) {
				((Sequence) seq).increaseUsage();
				((Sequence) seq).decreaseUsage();
			}

			counter.n++;
		}
	}

	private static class PairedReadConsumer implements PairTarget<BasicSequence, BasicSequence> {
		private final SequenceListBuilderByReadGroup builder;
		private final ReadGroup readGroup;
		private final SingleInt counter;

		public PairedReadConsumer(SequenceListBuilderByReadGroup builder, ReadGroup readGroup, SingleInt counter) {
			this.builder = builder;
			this.readGroup = readGroup;
			this.counter = counter;
		}

		@Override
		public void put(BasicSequence seq1, BasicSequence seq2) {
			// For a rejected pair, each read is touched on its own if it is a Sequence.
			if (!builder.addPair(readGroup, seq1, seq2)) {
				if (seq1 instanceof Sequence) {
					((Sequence) seq1).increaseUsage();
					((Sequence) seq1).decreaseUsage();
				}

				if (seq2 instanceof Sequence) {
					((Sequence) seq2).increaseUsage();
					((Sequence) seq2).decreaseUsage();
				}
			}

			// Incremented once per pair, whether or not the builder took it.
			counter.n++;
		}
	}
}
