/*
 * Presents the visible features of a set of sequences as one read-only List, numbered through each
 * sequence and, within it, each type switched on in visibleTypes, in that map's entry order. The
 * constructor builds one FeatureGetterLazy per sequence and enabled type, giving each the running
 * total of earlier counts as its start, so the getters cover back-to-back index ranges from 0. get
 * finds the getter whose range holds the index and delegates to it, and size is the end of the
 * last range. The mutators, searches, iterators and views all throw UnsupportedOperationException.
 */
package com.zalvevio.api.clc.datatypes.tabular.feature;

import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings("unused")
public class FeatureListWrapper implements List<Feature> {

    /**
     * Kept in ascending start order with no gaps between ranges; a getter whose count is 0 takes
     * no indices.
     */
    private List<FeatureGetterLazy> featuresToBeShown;
    /**
     * One-entry cache for get; while lastIndex is still -1, get(-1) returns this initial null.
     */
    private Feature lastFeature = null;
    private int lastIndex = -1;

    public FeatureListWrapper(Map<String, Boolean> visibleTypes, BasicSequenceAccessible s) {
        featuresToBeShown = new ArrayList<FeatureGetterLazy>();
        int start = 0;
        Iterator seqIter;
        // When the regular sequences carry at least one feature type, features are gathered from
        // all sequences; otherwise only the SPECIAL ones are walked.
        if (SequenceTools.getFeatureTypes(SequenceType.REGULAR, s).size() > 0) {
            seqIter = s.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
        } else {
            seqIter = s.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.SPECIAL);
        }
        while (seqIter.hasNext()) {
            BasicSequence tmpSeq = (BasicSequence) seqIter.next();
            for (Map.Entry<String, Boolean> e : visibleTypes.entrySet()) {
                String key = e.getKey();
                Boolean b = e.getValue();
                // A null value counts as hidden and is skipped here, because unboxing it in the
                // test below would throw NullPointerException.
                if (b == null) {
                    continue;
                }
                if (b) {
                    FeatureGetterLazy getter = new FeatureGetterLazy(key, tmpSeq, start);
                    featuresToBeShown.add(getter);
                    // Example: types with 5 and 3 features on the first sequence get starts 0 and
                    // 5, and the next getter starts at 8.
                    start += getter.count;
                }
            }
        }
    }

    /**
     * Not part of List; it reports every cell as read-only.
     */
    public boolean isCellEditable(int row, int col) {
        return false;
    }

    public boolean add(Feature o) {
        throw new UnsupportedOperationException();
    }

    public void add(int i, Feature o) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection<? extends Feature> c) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(int i, Collection<? extends Feature> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public boolean contains(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Iterator<Feature> iterator() {
        throw new UnsupportedOperationException();
    }

    public ListIterator<Feature> listIterator() {
        throw new UnsupportedOperationException();
    }

    public ListIterator<Feature> listIterator(int i) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public Feature remove(int index) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public Feature set(int index, Feature element) {
        throw new UnsupportedOperationException();
    }

    /**
     * The last getter's end equals the total only because the ranges are contiguous from 0; with
     * no getters the size is 0.
     */
    public int size() {
        if (featuresToBeShown.size() == 0) {
            return 0;
        }
        FeatureGetterLazy g = featuresToBeShown.get(featuresToBeShown.size() - 1);
        return g.start + g.count;
    }

    public List<Feature> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException();
    }

    public Feature[] toArray() {
        throw new UnsupportedOperationException();
    }

    public <T> T[] toArray(T[] a) {
        throw new UnsupportedOperationException();
    }

    public int indexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    public int lastIndexOf(Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Scans the getters in order for the one whose range holds index and returns null when none
     * does, for example for an index at or past size(). Ascending indices within one range stay
     * cheap because that getter's iterator only moves forward.
     */
    public synchronized Feature get(int index) {
        // repeated lookups of the same index return the cached feature
        if (index == lastIndex) {
            return lastFeature;
        }

        for (FeatureGetterLazy getter : featuresToBeShown) {
            if (getter.validIndex(index)) {
                lastIndex=index;
                lastFeature = getter.get(index);
                return lastFeature;
            }
        }
        return null;
    }
}
