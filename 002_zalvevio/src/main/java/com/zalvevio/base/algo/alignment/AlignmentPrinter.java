/*
 * Finds seed hits between a set of source sequences and a list of target sequences, then prints a
 * text bar for each hit marking the aligned region of the hit sequence. setSource builds seed
 * tables from the sources, and setTargets fills a protein or nucleotide sequence list, so both
 * must run before collect or collectAll. Each hit goes through the shared aligner, and its local
 * aligner is given the seed ranges before the snapshot is taken. Results are written to standard
 * output.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class AlignmentPrinter implements HitCollector
{
private final com.zalvevio.base.algo.alignment.AlignmentScoring seedFinder;
/**
 * printAlignments casts this to PairwiseAligner, and its local aligner to LocalAffineAligner, so
 * the object passed in must be of those kinds or the casts fail.
 */
private final StateStore aligner;
private List<Sequence> sourceSequences;
private SequenceList sequenceList;
/**
 * Seed tables built from the sources in setSource and read by every findSeeds call.
 */
private List<DoubleInt>[] hitsPerSequence;

public AlignmentPrinter(final com.zalvevio.base.algo.alignment.AlignmentScoring seedFinder, final StateStore aligner)
	{
	this.seedFinder = seedFinder;
	this.aligner = aligner;
	}

@Override
public void setSource(final Sized source)
	{
	// The source must really be a List of sequences; any other Sized fails this cast.
	sourceSequences = (List<Sequence>) source;
	hitsPerSequence = seedFinder.buildSeedTables(sourceSequences, false);
	}

@Override
public void setTargets(final Object[] targets)
	{
	// The first target's alphabet picks the list type, so the array must be non-empty, and every
	// target goes into a list of that type.
	if (((Sequence) targets[0]).getAlphabetType().equals(AlphabetTools.PROTEINTYPE))
		sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyProteinSequenceList();
	else
		sequenceList = FactoryManager.getInstance().getSequenceListFactory().createEmptyNucleotideSequenceList();

	// This cast needs an array whose runtime type is Sequence[]; an Object[] that only holds
	// sequences would throw ClassCastException.
	sequenceList.addClcObjects(Arrays.asList((Sequence[]) targets));
	}

@Override
public void collect(final int reportThreshold, final int graphicsThreshold, final int targetIndex)
		throws PersistenceException
	{
	clearResults();
	printAlignments(reportThreshold, graphicsThreshold, targetIndex);
	}

@Override
public void collectAll(final int reportThreshold, final int graphicsThreshold)
		throws PersistenceException
	{
	clearResults();
	try
		{
		// Targets are handled in list order, with one printAlignments call each.
		for (int i = 0; i < sequenceList.size(); i++)
			printAlignments(reportThreshold, graphicsThreshold, i);
		}
	catch (final PersistenceException e)
		{
		throw e;
		}
	}

private void clearResults()
	{
	}

private void printAlignments(final int reportThreshold, final int graphicsThreshold, final int targetIndex)
		throws PersistenceException
	{
	final Sequence targetSequence = sequenceList.getSequence(targetIndex);
	// findSeeds takes a list of targets; here it holds just the one target sequence.
	final List offsets = new ArrayList();
	offsets.add(targetSequence);

	final List locations = seedFinder.findSeeds(hitsPerSequence, sourceSequences.size(), offsets, 1);

	for (final Iterator it = locations.iterator(); it.hasNext();)
		{
		final TripleInt ti = (TripleInt) it.next();
		// ti.n3 indexes the source list and ti.n2 indexes the target list.
		final Sequence querySequence = sourceSequences.get(ti.n3);
		final Sequence hitSequence = sequenceList.getSequence(ti.n2);

		final List ranges = seedFinder.buildRanges(querySequence, hitSequence);
		// The query is restored and the hit saved first, then the ranges are set, so the snapshot
		// is taken with all three in place.
		aligner.restore(querySequence);
		aligner.save(hitSequence);
		((LocalAffineAligner) ((com.zalvevio.base.algo.alignment.PairwiseAligner) aligner).getLocalAligner()).setRanges(ranges);
		final Alignment important = (Alignment) aligner.snapshot();

		final int[][] pinnedPointers = aligner.getPointers();

		// Each hit prints the name of the alignment's first sequence, then the bar, then a blank
		// line.
		System.out.println(important.getSequence(0).getName());
		for (int t = 0; t < hitSequence.getLength(); t++)
			{
			// Positions from the first pointer row's second value through the last row's print as
			// '#'. Example: a hit of length 6 with pointers running from 2 to 4 prints "--###-".
			if (t >= pinnedPointers[0][1] && t <= pinnedPointers[pinnedPointers.length - 1][1])
				System.out.print("#");
			else
				System.out.print("-");
			}
		System.out.println();
		System.out.println();
		}

	}

@Override
public int[] getTargetIndices()
	{
	return null;
	}

@Override
public int[] getSourceIndices()
	{
	return null;
	}

@Override
public int[] getScores()
	{
	return null;
	}

@Override
public Object[] getAlignments()
	{
	return null;
	}
}
