/*
 * Computes one word-match score between objects[j] and sequence, using the aligner's scoreWords
 * with the shared word lists and the sequence length. It adds the result to the shared sorted set
 * as a TripleInt holding the negated score, j and i. Every task built with the same set adds to
 * that one set, so when tasks run in parallel the set must accept concurrent adds.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.math.misc.TripleInt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.base.algo.alignment.ScoreMatrixBuilder;

import java.util.List;
import java.util.SortedSet;

/** Task class used to parallelize calculation of word match scores. */      
class MatchScoreTask implements Runnable {
    final int i;
    final ScoreMatrixBuilder wordMatcher;
    final Sequence sequence;
    final int j;
    final Object[] objects;
    final MultiAligner aligner;
    final List[] wordLists;
    final SortedSet matchSet;

    MatchScoreTask(MultiAligner aligner, SortedSet set, List[] lists, Sequence sequence, Object[] os, int j, ScoreMatrixBuilder wordMatcher, int i) {
        this.aligner = aligner;
        this.matchSet = set;
        this.wordLists = lists;
        this.sequence = sequence;
        this.objects = os;
        this.j = j;
        this.wordMatcher = wordMatcher;
        this.i = i;
    }

    @Override
    public void run() {
        matchSet.add(
            new TripleInt(
                -aligner.scoreWords(wordLists, sequence.getLength(), objects[j], wordMatcher),
        		j, i));
    }
}
