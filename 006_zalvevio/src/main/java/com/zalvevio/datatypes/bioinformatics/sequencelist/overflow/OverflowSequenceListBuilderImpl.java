/*
 * Collects sequences into a chain of SequenceListBuilderImpl instances and starts a fresh one
 * whenever the current one already holds maxSequenceListLength sequences, so no resulting list
 * exceeds that length. Builders and rolled-over lists are registered with the
 * TemporaryObjectManager, so cleanup can dispose of them if building is abandoned.
 * finishOverflowSequenceList deregisters them and hands the lists to the caller wrapped in an
 * OverflowSequenceListImpl. The read group must be set before the first rollover, because each new
 * builder copies the stored value. The finish methods are meant to be called once, after all
 * sequences are added.
 */
package com.zalvevio.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.MultipleSequenceListsException;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceList;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow.OverflowSequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListBuilderImpl;

import java.util.ArrayList;
import java.util.List;

public class OverflowSequenceListBuilderImpl implements OverflowSequenceListBuilder
{
	private final int maxSequenceListLength;
	private final boolean threaded;
	private final TemporaryObjectManager tom = new TemporaryObjectManager();
	private final List<SequenceList> finishedSequenceLists = new ArrayList<>();
	private SequenceListBuilder currentSequenceListBuilder;
	private ReadGroup readGroup;
	/**
	 * Total across all lists, kept as a long because the combined count can exceed the int count a
	 * single builder reports.
	 */
	private long sequenceCount = 0;
	private boolean finished = false;

	OverflowSequenceListBuilderImpl(int maxSequenceListLength, boolean threaded, ReadGroup readGroup)
	{
		if (maxSequenceListLength < 1)
			throw new IllegalArgumentException("The max sequence list length must be at least 1, got " + maxSequenceListLength);

		this.maxSequenceListLength = maxSequenceListLength;
		this.threaded = threaded;
		this.readGroup = readGroup;
		this.currentSequenceListBuilder = newBuilder();
	}

	@Override
	public void addSequence(BasicSequence sequence)
	{
		// Rollover happens lazily on the next add: with a maximum of 3, seven adds give lists of
		// 3, 3 and 1, while exactly six adds give 3 and 3 with no empty third list.
		if (maxSequenceListLength == currentSequenceListBuilder.getSequenceCount())
		{
			SequenceList sequenceList = currentSequenceListBuilder.finish();
			// The finished list is registered so cleanup can still dispose of it, and the old
			// builder is deregistered because its work is done and a new one replaces it.
			tom.registerClcObject(sequenceList);
			finishedSequenceLists.add(sequenceList);
			tom.deregisterCleanupable(currentSequenceListBuilder);
			currentSequenceListBuilder = newBuilder();
		}
		currentSequenceListBuilder.addSequence(sequence);
		++sequenceCount;
	}

	private SequenceListBuilder newBuilder()
	{
		SequenceListBuilderImpl builder = new SequenceListBuilderImpl(threaded);
		tom.registerCleanupable(builder);
		builder.setReadGroup(readGroup);
		return builder;
	}

	@Override
	public void setReadGroup(ReadGroup readGroup)
	{
		// Lists already finished were built with the old read group, so changing it now would
		// leave the lists disagreeing.
		if (!finishedSequenceLists.isEmpty())
			throw new IllegalStateException("The read group cannot be set after lists have been created");

		this.currentSequenceListBuilder.setReadGroup(readGroup);
		// Stored so that newBuilder applies the same read group to every builder created after a
		// rollover.
		this.readGroup = readGroup;
	}

	@Override
	public void flush()
	{
		currentSequenceListBuilder.flush();
	}

	@Override
	public long getLongSequenceCount()
	{
		return sequenceCount;
	}

	@Override
	public OverflowSequenceList finishOverflowSequenceList()
	{
		if (finished)
			throw new IllegalStateException("Finish cannot be called twice");

		// The current builder is finished even when empty, so adding no sequences still yields one
		// empty list.
		SequenceList sequenceList = currentSequenceListBuilder.finish();
		tom.deregisterCleanupable(currentSequenceListBuilder);
		currentSequenceListBuilder = null;
		// Ownership of every list passes to the caller, so they are removed from the manager and
		// cleanup no longer disposes of them.
		tom.deregisterClcObjects(finishedSequenceLists);

		finishedSequenceLists.add(sequenceList);
		finished = true;

		return new OverflowSequenceListImpl(finishedSequenceLists);
	}

	@Override
	public int getSequenceCount() throws MultipleSequenceListsException
	{
		// For example, 3,000,000,000 sequences spread over several lists exceed 2,147,483,647, and
		// this raises the exception instead of truncating in the cast.
		if (sequenceCount > Integer.MAX_VALUE)
			throw new MultipleSequenceListsException("The number of sequences is too high to fit into an int (" + sequenceCount + "); use getLongSequenceCount() instead");

		return (int)sequenceCount;
	}

	@Override
	public SequenceList finish() throws MultipleSequenceListsException
	{
		OverflowSequenceList overflowSequenceList = finishOverflowSequenceList();
		List<? extends SequenceList> sequenceLists = overflowSequenceList.getSequenceLists();
		// When the sequences spilled into more than one list, the lists are handed back to the
		// manager and disposed before the exception is thrown, because the caller receives none of
		// them.
		if (sequenceLists.size() != 1)
		{
			tom.registerClcObjects(sequenceLists);
			tom.disposeClcObjects(sequenceLists);

			throw new MultipleSequenceListsException("There are " + sequenceLists.size() + " sequence lists; use finishSequenceLists() instead");
		}

		return sequenceLists.iterator().next();
	}

	@Override
	public void cleanup()
	{
		// Disposes lists still registered, meaning rolled-over lists not yet handed out, then the
		// unfinished builder if no finish method has run.
		tom.disposeAll(SequenceList.class);
		if (currentSequenceListBuilder != null)
		{
			tom.disposeCleanupable(currentSequenceListBuilder);
			currentSequenceListBuilder = null;
		}
	}
}
