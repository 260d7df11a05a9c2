/*
 * Serves the features of one type on one sequence under the indices start to start + count - 1,
 * with count read from the sequence at construction. get keeps one iterator and the index its next
 * next() call yields, so ascending reads only skip forward, while a lower index rebuilds a plain
 * iterator from the first feature.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.util.iterator.MovableIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches the features of one type on a sequence by their index in the combined
 * feature list, reusing the iterator while features are read in forward order.
 *
 */
public final class FeatureGetterLazy {

    BasicSequence sequence;
    public String type;
    public int start = -1;
    public int count = -1;
    Iterator<Feature> iterator;
    /**
     * Stays -1 until the first get builds the iterator.
     */
    int nextGet = -1;

    Map<Integer, Feature> cachedFeatures = new LinkedHashMap<Integer, Feature>(16, 0.75f, true);
    Map<Integer, Iterator<Feature>> cachedIterators = new LinkedHashMap<Integer, Iterator<Feature>>(16, 0.75f, true);

    public FeatureGetterLazy(String type, BasicSequence sequence, int start) {
        this.sequence = sequence;
        this.type = type;
        this.start = start;
        this.count = sequence.getFeatureCount(type);
    }

    public boolean validIndex(int index) {
        if (index < start || index >= start + count) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A plain iterator is advanced by to - from calls to next(), so the following next() yields
     * feature to. A MovableIterator is instead moved to the offset within this type, to - start,
     * and from goes unused.
     */
    private void fastForward(int from, int to, Iterator<Feature> iterator) {
        if (iterator instanceof MovableIterator) {
            ((MovableIterator) iterator).moveTo(to - start);
        } else {
            int i = from;
            while (i < to) {
                iterator.next();
                i++;
            }
        }
    }

    /**
     * Synchronized because all calls share iterator and nextGet. With start 10, a first get(12)
     * builds the iterator, skips 10 and 11, sets nextGet to 13 and returns 12; a following get(13)
     * then reads on with no skipping.
     */
    public synchronized Feature get(int index) {
        if (iterator instanceof MovableIterator) {
            // movable iterators are repositioned in fastForward
        } else if (nextGet < 0) {
            iterator = sequence.getFeatureIterator(type);
            nextGet = start;
        } else if (index < nextGet) {
            iterator = sequence.getFeatureIterator(type);
            nextGet = start;
        }

        if (index != nextGet) {
            fastForward(nextGet, index, iterator);
        }

        nextGet = index + 1;

        return iterator.next();

    }



}
