/*
 * Collects the single and paired reads handed to it into sequence lists split by read group, and
 * counts them. Both factories create the underlying builder with a placeholder name, which
 * createSequenceLists later replaces with the caller's name. Each getter caches one target and
 * rebuilds it only when a different read source object arrives, so every target writes into the
 * same builder and the same two counters. Reads the builder does not take get an
 * increaseUsage/decreaseUsage pair, the same step DisposingReadConsumerIndex applies to every
 * read.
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

public final class CollectingReadConsumerIndex implements CasMatchResult.ReadConsumerIndex {

	/**
	 * Placeholder that createSequenceLists swaps for the real name in every finished list's name.
	 */
	private static final String DUMMY_NAME = "_DUMMY_";
	/**
	 * Read group registered for input objects that are not sequence lists.
	 */
	private static final ReadGroup NO_READ_GROUP = null;

	/**
	 * No read groups are registered in advance here, unlike createPotentiallyEmptyFromReadObjects.
	 */
	public static CollectingReadConsumerIndex createDiscardEmpty() {
		return new CollectingReadConsumerIndex(SequenceListBuilderByReadGroupImpl.createDiscardEmpty(DUMMY_NAME));
	}
	
	/**
	 * Each sequence list registers its own read group as allowed to be empty, with its paired flag
	 * taken from PairedSequenceListTools. Any other object registers the null read group as
	 * unpaired.
	 */
	public static CollectingReadConsumerIndex createPotentiallyEmptyFromReadObjects(Iterable<? extends ClcObject> readObjects) {
		SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup setup = SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup.create(DUMMY_NAME);
		for (ClcObject readObject: readObjects) {
			if (readObject instanceof SequenceList) {
				ReadGroup readGroup = ((SequenceList)readObject).getReadGroup();
				boolean isPaired = PairedSequenceListTools.isValidPairedSequenceList(readObject);
				setup.allowEmptyForReadGroup(readGroup, true, isPaired);
			}
			else
				setup.allowEmptyForReadGroup(NO_READ_GROUP, true, false);
		}
		return new CollectingReadConsumerIndex(setup.finish());
	}
	
	private final SequenceListBuilderByReadGroup target;
	/**
	 * Mutable boxes handed to every target, so counts keep growing when a target is replaced for a
	 * new read source.
	 */
	private final SingleInt singleCount = new SingleInt(0);
	private final SingleInt pairedCount = new SingleInt(0);
	
	private Target<BasicSequence> singleTarget;
	private MatchCasBuilder.ReadSource singleTargetReadSource;
	private PairTarget<BasicSequence,BasicSequence> pairedTarget;
	private MatchCasBuilder.ReadSource pairedTargetReadSource;
	
	private CollectingReadConsumerIndex(SequenceListBuilderByReadGroup readTarget) {
		target = readTarget;
	}

	public Target<BasicSequence> getSingleReadConsumer(MatchCasBuilder.ReadSource readSource) {
		// Read sources are compared by identity, so only a different ReadSource object creates a
		// new target for its group.
		if (readSource != singleTargetReadSource) {
			singleTargetReadSource = readSource;
			singleTarget = new SingleTarget(target, (readSource == null) ? null : readSource.group, singleCount);
		}
		return singleTarget;
	}
	
	public PairTarget<BasicSequence, BasicSequence> getPairedReadConsumer(MatchCasBuilder.ReadSource readSource) {
		if (readSource != pairedTargetReadSource) {
			pairedTargetReadSource = readSource;
			pairedTarget = new PairedTarget(target, (readSource == null) ? null : readSource.group, pairedCount);
		}
		return pairedTarget;
	}

	public int getSingleCount() {
		return singleCount.n;
	}
	
	public int getPairedCount() {
		return pairedCount.n;
	}

	public void cleanup() {
		target.cleanup();
	}

	/**
	 * Each finished list must be a NucleotideSequenceList for the cast to hold. For example, a
	 * list named "_DUMMY_" finished with name "run1" becomes "run1".
	 */
	public List<NucleotideSequenceList> createSequenceLists(String name, Activity activity) throws InterruptedException {
		List<SequenceList> lists = target.finish();
		List<NucleotideSequenceList> result = new ArrayList<NucleotideSequenceList>(lists.size());
		for (SequenceList list: lists) {
			list.startNoUndoBlock();
			list.setName(list.getName().replace(DUMMY_NAME, name));
			list.endNoUndoBlock();
			result.add((NucleotideSequenceList)list);
		}
		activity.setProgress(1.0);
		return result;
	}

	private static class SingleTarget implements Target<BasicSequence> {

		private final SequenceListBuilderByReadGroup target;
		private final ReadGroup readGroup;
		private final SingleInt singleCount;

		public SingleTarget(SequenceListBuilderByReadGroup target, ReadGroup readGroup, SingleInt singleCount) {
			this.target = target;
			this.readGroup = readGroup;
			this.singleCount = singleCount;
		}

		/**
		 * When addSingle returns false the builder did not take the read, so a Sequence gets the
		 * usage pair instead.
		 */
		public void put(BasicSequence bs) {
			if (!target.addSingle(readGroup, bs))
				if (bs instanceof Sequence) {
					((Sequence)bs).increaseUsage();
					((Sequence)bs).decreaseUsage();
				}
			// The count includes reads the builder rejected.
			singleCount.n++;
		}

	}

	private static class PairedTarget implements PairTarget<BasicSequence, BasicSequence> {

		private final SequenceListBuilderByReadGroup target;
		private final ReadGroup readGroup;
		private final SingleInt pairedCount;

		public PairedTarget(SequenceListBuilderByReadGroup target, ReadGroup readGroup, SingleInt pairedCount) {
			this.target = target;
			this.readGroup = readGroup;
			this.pairedCount = pairedCount;
		}

		public void put(BasicSequence bs1, BasicSequence bs2) {
			// Each read of a rejected pair is handled on its own, and only reads that are Sequence
			// instances get the usage pair.
			if (!target.addPair(readGroup, bs1, bs2)) {
				if (bs1 instanceof Sequence) {
					((Sequence)bs1).increaseUsage();
					((Sequence)bs1).decreaseUsage();
				}
				if (bs2 instanceof Sequence) {
					((Sequence)bs2).increaseUsage();
					((Sequence)bs2).decreaseUsage();
				}
			}
			// A pair adds one to the count, not two, whether or not the builder took it.
			pairedCount.n++;
		}
		
	}

}
