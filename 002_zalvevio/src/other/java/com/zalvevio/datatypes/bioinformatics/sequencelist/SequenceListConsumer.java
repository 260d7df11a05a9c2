/*
 * Collects consumed sequences into a SequenceList, or keeps a single sequence alone. The first
 * sequence is held in pendingSequence, and a SequenceListBuilderImpl is created only when a second
 * one arrives. The caller then asks isSingleton() and takes either getSingletonSequence() or
 * getSequenceList(); each of these calls finish() first. cleanup() releases the builder and any
 * held sequence.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist;

import com.zalvevio.api.base.io.AbstractSequenceConsumer;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListSequenceConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

final class SequenceListConsumer extends AbstractSequenceConsumer implements SequenceListSequenceConsumer {

	public SequenceListConsumer() {
		this(null);
	}
	
	public SequenceListConsumer(ReadGroup readGroup) {
		this.readGroup = readGroup;
	}
	
	protected void consumeInner(BasicSequence sequence) {
		appendSequence(sequence);
	}

	protected void consumeInner(SequenceBuilder sequenceBuilder) {
		appendSequence(sequenceBuilder.finishBasic());
	}
	
	/**
	 * Works as three states. With a builder present, the sequence goes straight to it. With one
	 * sequence held, the builder is created and given the held sequence and then the new one,
	 * which keeps their order. With nothing held, the sequence is only remembered.
	 */
	private void appendSequence(BasicSequence sequence) {
		if (listBuilder != null) {
			listBuilder.addSequence(sequence);
		}
		else if (pendingSequence != null) {
			listBuilder = createListBuilder();
			listBuilder.addSequence(pendingSequence);
			listBuilder.addSequence(sequence);
			pendingSequence = null;
		}
		else {
			pendingSequence = sequence;
		}
	}
	
	public boolean isSingleton() {
		// Either one sequence is still being consumed, or exactly one has been stored and nothing more is being consumed.
		return listBuilder == null && (pendingSequence == null ? isConsumingSequence() : !isConsumingSequence());
	}
	
	public Sequence getSingletonSequence() {
		if (!isSingleton()) {
			throw new IllegalStateException("Not a singleton");
		}
		// finish() runs before the held sequence is read.
		finish();
		// A plain BasicSequence is wrapped in a full Sequence
		return pendingSequence instanceof Sequence ? (Sequence)pendingSequence : 
			FactoryManager.getInstance().getSequenceFactory().createSequence(pendingSequence);
	}
	
	public SequenceList getSequenceList() {
		finish();
		// Falls through to the else branch only when nothing was consumed and the alphabet is the
		// protein one (compared by identity). An empty consumer with any other alphabet goes
		// through a new builder instead.
		if (listBuilder != null || pendingSequence != null || getAlphabet() != AlphabetTools.getProteinAlphabet()) {
			if (listBuilder == null) {
				listBuilder = createListBuilder();
			}
			// A single held sequence is moved into the builder, so it is not lost when a list is
			// asked for instead of a singleton.
			if (pendingSequence != null) {
				listBuilder.addSequence(pendingSequence);
				pendingSequence = null;
			}
			return listBuilder.finish();
		}
		else {
			// Uses an initial block size of 100, the same as the factory's empty protein list.
			return new ProteinSequenceListImpl(100, readGroup);
		}
	}

	private SequenceListBuilderImpl createListBuilder() {
		SequenceListBuilderImpl builder = new SequenceListBuilderImpl();
		builder.setReadGroup(readGroup);
		return builder;
	}
	
	/**
	 * Resets both fields, leaving the consumer holding nothing. A held plain Sequence gets only
	 * the increaseUsage/decreaseUsage pair.
	 */
	public void cleanup() {
		if (listBuilder != null) {
			listBuilder.cleanup();
			listBuilder = null;
		}
		if (pendingSequence != null) {
			if (pendingSequence instanceof Sequence) {
				((Sequence)pendingSequence).increaseUsage();
				((Sequence)pendingSequence).decreaseUsage();
			}
			pendingSequence = null;
		}
	}
	
	/**
	 * Stays null until a second sequence arrives or getSequenceList() needs it.
	 */
	private SequenceListBuilderImpl listBuilder;
	/**
	 * Holds the first sequence while it may still be the only one. It is cleared once it moves
	 * into the builder.
	 */
	private BasicSequence pendingSequence;
	private final ReadGroup readGroup;
}
