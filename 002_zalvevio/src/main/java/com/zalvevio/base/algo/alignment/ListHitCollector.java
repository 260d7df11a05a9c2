/*
 * Aligns every source item against one target or all targets and keeps the pairs whose score
 * reaches a report threshold. Each pair goes through the aligner as restore(source) then
 * save(target), and size() is read as the score. Target index, source index and score go into
 * three parallel lists, and an alignment snapshot goes into a fourth list only when the score also
 * reaches the graphics threshold. collect and collectAll reset all four lists first, and the
 * getters turn them into arrays.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ListHitCollector implements com.zalvevio.base.algo.alignment.HitCollector
{
private StateStore aligner;
private com.zalvevio.base.algo.alignment.ObjectArrayHolder source = null;
private Object[] targets = null;

/**
 * Created only by resetResults, so the getters need an earlier collect or collectAll.
 */
private List<Integer> targetIndices;
private List<Integer> sourceIndices;
private List<Integer> scores;
/**
 * Not parallel to the other lists: it holds only hits at or above the graphics threshold, so its
 * positions match scores only when every reported hit also passed that threshold.
 */
private List<Object> alignments;

public ListHitCollector(final StateStore aligner)
	{
	this.aligner = aligner;
	}

@Override
public void setSource(final com.zalvevio.base.algo.alignment.Sized source)
	{
	this.source = (com.zalvevio.base.algo.alignment.ObjectArrayHolder) source;
	}

@Override
public void setTargets(final Object[] targets)
	{
	this.targets = targets;
	}

public void resetResults()
	{
	targetIndices = new ArrayList<Integer>();
	sourceIndices = new ArrayList<Integer>();
	scores = new ArrayList<Integer>();
	alignments = new ArrayList<Object>();
	}

@Override
public void collect(final int reportThreshold, final int graphicsThreshold, final int targetIndex)
		throws PersistenceException
	{
	resetResults();
	collectForSource(reportThreshold, graphicsThreshold, targetIndex);
	}

private void collectForSource(final int reportThreshold, final int graphicsThreshold, final int targetIndex)
		throws PersistenceException
	{
	final int n = source.size();

	try
		{
		// Sources are visited in index order, so results come grouped by target and then by source
		// index.
		for (int i = 0; i < n; i++)
			collectPair(reportThreshold, graphicsThreshold, i, targetIndex);
		}
	catch (final PersistenceException e)
		{
		throw e;
		}
	}

@Override
public void collectAll(final int reportThreshold, final int graphicsThreshold)
		throws PersistenceException
	{
	resetResults();
	final int nSources = targets.length;
	try
		{
		// j indexes targets, not sources; each target is run against every source.
		for (int j = 0; j < nSources; j++)
			collectForSource(reportThreshold, graphicsThreshold, j);
		}
	catch (final PersistenceException e)
		{
		throw e;
		}
	}

private void collectPair(final int reportThreshold, final int graphicsThreshold, final int sourceIndex, final int targetIndex)
		throws PersistenceException
	{
	final Object sequence = source.get(sourceIndex);
	final Object lib = targets[targetIndex];
	this.aligner.restore(sequence);
	this.aligner.save(lib);
	final int totalScore = this.aligner.size();
	// Example: with thresholds 20 and 50, a score of 35 is recorded with its indices but gets no
	// alignment, and a score of 15 is dropped.
	if (totalScore < reportThreshold)
		return;
	targetIndices.add(new Integer(targetIndex));
	this.sourceIndices.add(new Integer(sourceIndex));
	scores.add(new Integer(totalScore));
	if (totalScore >= graphicsThreshold)
		{
		// The snapshot is taken from the same restored and saved pair that produced the score.
		final Object aln = this.aligner.snapshot();
		alignments.add(aln);
		}
	}

@Override
public int[] getTargetIndices()
	{
	// Unboxes the list into an array in insertion order.
	final int[] result = new int[targetIndices.size()];
	int t = 0;
	for (final Iterator it = targetIndices.iterator(); it.hasNext();)
		{
		final Integer n = (Integer) it.next();
		result[t++] = n.intValue();
		}
	return result;
	}

@Override
public int[] getSourceIndices()
	{
	final int[] result = new int[sourceIndices.size()];
	int t = 0;
	for (final Iterator it = sourceIndices.iterator(); it.hasNext();)
		{
		final Integer n = (Integer) it.next();
		result[t++] = n.intValue();
		}
	return result;
	}

@Override
public int[] getScores()
	{
	final int[] result = new int[scores.size()];
	int t = 0;
	for (final Iterator it = scores.iterator(); it.hasNext();)
		{
		final Integer n = (Integer) it.next();
		result[t++] = n.intValue();
		}
	return result;
	}

@Override
public Object[] getAlignments()
	{
	return alignments.toArray();
	}
}
