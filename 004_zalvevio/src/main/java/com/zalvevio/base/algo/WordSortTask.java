/*
 * Sorts word matches for one slice of a list, from start to end, by calling the parent clusterer's
 * word sorter, so several slices can run as separate Callable tasks. All state is final and set in
 * the constructor.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.math.misc.TripleInt;

import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.Callable;

/**
 *  Task that computes the sorted word matches for a range of the list.
 */
class WordSortTask implements Callable<SortedSet<TripleInt>>
{
    final List[] words;
    final int seqCount;
    final List list;
    final int start, end;
    final SequenceClusterer parent;
    
    WordSortTask(SequenceClusterer parent, List[] words, int seqCount, List list, int start, int end)
    {
        this.parent = parent;
        this.words = words;
        this.seqCount = seqCount;
        this.list = list;
        this.start = start;
        this.end = end;
    }

    @Override
    public SortedSet<TripleInt> call() throws Exception
    {
        // The last argument is fixed at 6 for every task.
        return parent.wordSorter.sortWords(words, seqCount, list, start, end, 6);
    }
}
