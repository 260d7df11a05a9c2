/*
 * Decides whether a candidate object may join a selection for BLAST, on top of the class
 * restriction passed to the superclass for sequences, sequence lists and sequence clusters. The
 * candidate must match the first selected object in being protein or not, and empty sequences and
 * clusters without a main sequence are rejected with a warning. Large total lengths do not reject
 * the object; they only queue a warning, which is shown after the superclass check also accepts
 * the object.
 */
package com.zalvevio.api.clc.algorithms.blast;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;

import java.util.Iterator;

public class BlastDefaultMultiSelectClassRestrictor extends MultiSelectClassRestrictor
{
	/**
	 * Total length above which the long-run warning is queued, used when the caller gives no
	 * limit.
	 */
	private static final int DEFAULT_UPPER_LIMIT = 5000000;
	/**
	 * Containers with more sequences than this are not summed at all; they get the warning at
	 * once.
	 */
	private static final int MAX_SEQS_TO_CHECK = 100000;

	private final int upperLimit;
	private final AlgoAction.WarningReceptor addingWarningReceptor;

	public BlastDefaultMultiSelectClassRestrictor(AlgoAction.WarningReceptor addingWarningReceptor, int upperLimit)
	{
		super(new Class[]{Sequence.class, SequenceList.class, SequenceCluster.class}, "Select sequences of same type");
		this.addingWarningReceptor = addingWarningReceptor;
		this.upperLimit = upperLimit;
	}

	public BlastDefaultMultiSelectClassRestrictor(final AlgoAction.WarningReceptor receptor)
	{
		this(receptor, DEFAULT_UPPER_LIMIT);
	}

	/**
	 * For a cluster the protein test looks at its main sequence, so a cluster is typed by that
	 * sequence alone.
	 */
	private static boolean isProtein(ClcObject clcObject)
	{
		if (clcObject instanceof SequenceCluster)
		{
			return com.zalvevio.api.base.tools.SequenceTools.isProtein(((SequenceCluster)clcObject).getMainSequence());
		}
		return com.zalvevio.api.base.tools.SequenceTools.isProtein(clcObject);
	}

	@Override
	public boolean canAddObject(final ClcObject[] currentSelectedObjects, final ClcObject candidateObject)
	{
		// The type rule compares only with the first selected object; a null or empty selection
		// skips it, and a mismatch in either direction returns false with no warning.
		if (currentSelectedObjects != null && currentSelectedObjects.length > 0)
		{
			if (isProtein(currentSelectedObjects[0]) && !isProtein(candidateObject))
			{
				return false;
			}

			if (!isProtein(currentSelectedObjects[0]) && isProtein(candidateObject))
			{
				return false;
			}
		}

		String postponedWarning = null;
		String longTimeWarning = "BLASTing the selected sequences may take a long time.";
		if (candidateObject instanceof Sequence)
		{
			final Sequence seq = (Sequence)candidateObject;
			if (seq.getLength() == 0)
			{
				addingWarningReceptor.showAddingWarning("This sequence is empty and cannot be added.");
				return false;
			}

			// An overly long single sequence is still allowed; only the warning is postponed.
			if (seq.getLength() > upperLimit)
			{
				postponedWarning = longTimeWarning;
			}
		}
		else if (candidateObject instanceof BasicSequenceAccessible)
		{
			BasicSequenceAccessible bsa = (BasicSequenceAccessible)candidateObject;
			long nrOfSeqs = bsa.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL);
			// The running sum stops as soon as it passes the limit, e.g. with limit 5000000 and
			// lengths 3000000 then 2500000 the total reaches 5500000 after the second sequence and
			// the loop breaks.
			if (nrOfSeqs <= MAX_SEQS_TO_CHECK)
			{
				Iterator<BasicSequence> basicSequenceIterator = bsa.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
				int len = 0;
				while (basicSequenceIterator.hasNext())
				{
					BasicSequence basicSequence = basicSequenceIterator.next();
					len += basicSequence.getLength();
					if (len > upperLimit)
					{
						postponedWarning = longTimeWarning;
						break;
					}
				}
			}
			else
			{
				postponedWarning = longTimeWarning;
			}
		}

		// Contig not allowed without consensus sequence
		if (candidateObject instanceof SequenceCluster)
		{
			Sequence seq = ((SequenceCluster)candidateObject).getMainSequence();
			// A cluster with no main sequence is refused with its own warning, which replaces any
			// queued long-run warning.
			if (seq == null)
			{
				addingWarningReceptor.showAddingWarning("The contig does not have a consensus sequence!");
				return false;
			}
		}

		// The postponed warning is shown only when the superclass also accepts, so a rejected
		// object never triggers it.
		boolean canAddObject = super.canAddObject(currentSelectedObjects, candidateObject);
		if (canAddObject && postponedWarning != null)
			addingWarningReceptor.showAddingWarning(postponedWarning);
		return canAddObject;
	}
}
