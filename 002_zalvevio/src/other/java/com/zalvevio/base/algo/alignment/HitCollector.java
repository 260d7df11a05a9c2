/*
 * Contract for collecting alignment hits: set source and targets, call collect for one target or
 * collectAll, then read indices, scores and alignments.
 */
package com.zalvevio.base.algo.alignment;

import com.zalvevio.api.base.persistence.PersistenceException;

public interface HitCollector
{
void setSource(Sized source)
		throws PersistenceException;

void setTargets(Object[] targets);

void collect(int mode, int mode1, int i)
		throws PersistenceException;

void collectAll(int mode, int mode1)
		throws PersistenceException;

int[] getTargetIndices();

int[] getSourceIndices();

int[] getScores();

Object[] getAlignments();
}
