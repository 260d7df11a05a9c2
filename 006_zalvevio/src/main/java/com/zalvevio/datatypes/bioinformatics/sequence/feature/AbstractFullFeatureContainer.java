/*
 * Keeps a sequence's features grouped by type, one sub-container per type in a map, and routes
 * counting, iteration, insertion, deletion and edit adjustment to those sub-containers. Subclasses
 * decide the kind of sub-container through createContainer, which getContainer calls the first
 * time a type receives a feature. The iterators walk a collection of type names and chain each
 * sub-container's own iterator, always holding one feature fetched ahead. The map and the length
 * are the shared state: adjustToSequenceEdit shifts the length and drops types that became empty,
 * while restoreState and writeReplace pass the map object itself to and from a
 * FullFeatureContainerValue.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.data.bioinformatics.sequences.feature.FullFeatureContainerValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Keeps one sub-container per feature type and
 * provides a common implementation for several methods.
 *
 */
abstract class AbstractFullFeatureContainer implements com.zalvevio.datatypes.bioinformatics.sequence.feature.FullFeatureContainer {

    // sub-container for each feature type
    Map<String, SubFeatureContainer> subContainerMap;
    // the length of this sequence
    private int length;

    /**
     * create container with given length
     */
    public AbstractFullFeatureContainer(int length) {
        this.length = length;
        // A HashMap gives no fixed order, so iterating over all types visits them in an
        // unspecified order.
        subContainerMap = new HashMap<String, SubFeatureContainer>();
    }

    // count features of the given types (all types if null) in given region
    @Override
    public int getFeatureCount(Set<String> types, int start, int end) {
        // A null set counts every sub-container; names in the set with no sub-container add
        // nothing, and each sub-container decides by itself what counts as inside start..end.
        int count = 0;
        for (Map.Entry<String, SubFeatureContainer> entry : subContainerMap.entrySet()) {
            if (types == null || types.contains(entry.getKey())) {
                count += entry.getValue().getFeatureCount(start, end);
            }
        }
        return count;
    }

    // count features of the given type (all types if null) in given region
    @Override
    public int getFeatureCount(String type, int start, int end) {
        if (type == null) {
            // The cast selects the Set overload; with the plain String variable this call would
            // pick this same method again and recurse forever.
            return getFeatureCount((Set<String>) null, start, end);
        }
        SubFeatureContainer fc = subContainerMap.get(type);
        if (fc == null) {
            return 0;
        }
        return fc.getFeatureCount(start, end);
    }

    @Override
    public int getFeatureCount(String type) {
        int count = 0;
        // A null type sums every sub-container, the same as getFeatureCount(); an unknown type
        // leaves the count at 0.
        if (type == null) {
            for (SubFeatureContainer subFeatureContainer : subContainerMap.values()) {
                count += subFeatureContainer.getFeatureCount();
            }
        }
        else {
            SubFeatureContainer fc = subContainerMap.get(type);
            if (fc != null) {
                count = fc.getFeatureCount();
            }
        }
        return count;
    }

    @Override
    public int getFeatureCount() {
        int count = 0;
        for (SubFeatureContainer subFeatureContainer : subContainerMap.values()) {
            count += subFeatureContainer.getFeatureCount();
        }
        return count;
    }

    @Override
    public Iterator<Feature> getIterator() {
        // The constructor below already fetches the first feature, so a
        // ConcurrentModificationException raised while setting up is caught here instead of
        // reaching the caller.
        Collection<String> types = getFeatureTypes();
        try {
            return new FeatureIteratorUnbounded(types);
        }
        catch (ConcurrentModificationException e) {
            // The substitute iterator claims a next element and throws on next or remove, so the
            // failure shows up when the caller first reads.
            return new Iterator<Feature>() {
                @Override
                public boolean hasNext() {
                    return true;
                }

                @Override
                public Feature next() {
                    throw new ConcurrentModificationException();
                }

                @Override
                public void remove() {
                    throw new ConcurrentModificationException();
                }
            };
        }
    }

    @Override
    public Iterator<Feature> getSortedIterator(String type) {
        // Types with no sub-container yield an empty iterator rather than null.
        SubFeatureContainer container = subContainerMap.get(type);
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }
        return container.getSortedIterator();
    }

    public Iterator<Feature> getSortedIterator(String type, int startPos, int endPos) {
        SubFeatureContainer container = subContainerMap.get(type);
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }
        return container.getSortedIterator(startPos, endPos);
    }

    @Override
    public Iterator<Feature> getIterator(String type) {
        SubFeatureContainer container = subContainerMap.get(type);
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }
        return container.getIterator();
    }

    // iterate through all features of the given type (all types if null) in given region
    @Override
    public Iterator<Feature> getIterator(String type, int startPos, int endPos, int minLength) {
        Collection<String> types;
        if (type == null) {
            types = getFeatureTypes();
        }
        else {
            // A single type is wrapped so the same FeatureIterator handles one type or many.
            types = Collections.singletonList(type);
        }
        return new FeatureIterator(types, startPos, endPos, minLength);
    }

    // iterate through all features of the given types (all types if null) in given region
    @Override
    public Iterator<Feature> getIterator(Set<String> types, int startPos, int endPos, int minLength) {
        // An explicit set is used as given; names without a sub-container are skipped while
        // iterating.
        return new FeatureIterator(types == null ? getFeatureTypes() : types, startPos, endPos, minLength);
    }

    /**
     * Holds the next feature ahead of time, so hasNext only checks nextFeature; a null element
     * from a sub-container therefore ends the iteration.
     */
    protected class FeatureIteratorUnbounded implements Iterator<Feature> {
        protected Iterator<String> typeIterator;

        /**
         * for subclasses that set up the type iterator themselves
         */
        protected FeatureIteratorUnbounded() {
        }

        /**
         * Stays null until the first type that has a sub-container is reached.
         */
        protected Iterator<Feature> currentIterator = null;
        protected Feature nextFeature;

        public FeatureIteratorUnbounded(Collection<String> types) {
            this.typeIterator = types.iterator();
            moveIterator();
        }

        protected void moveIterator() {
            // Moves on while the current iterator is missing or used up; for types [a, b, c] where
            // b has no sub-container, a's exhausted iterator stays current until c replaces it.
            while ((currentIterator == null || !currentIterator.hasNext()) && typeIterator.hasNext()) {
                SubFeatureContainer container = subContainerMap.get(typeIterator.next());
                if (container != null) {
                    currentIterator = container.getIterator();
                }
            }
            // After the loop, either a non-empty iterator was found or every type has been used,
            // which sets nextFeature to null.
            if (currentIterator != null && currentIterator.hasNext()) {
                nextFeature = currentIterator.next();
            }
            else {
                nextFeature = null;
            }
        }

        @Override
        public boolean hasNext() {
            return nextFeature != null;
        }

        @Override
        public Feature next() {
            // Returns the prefetched feature and fetches the following one; once all are used it
            // returns null instead of throwing.
            Feature tmp = nextFeature;
            moveIterator();
            return tmp;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Walks types the same way but asks each sub-container only for features within
     * startPos..endPos and at least minLength long.
     */
    protected class FeatureIterator extends FeatureIteratorUnbounded {
        private int startPos;
        private int endPos;
        private int minLength;

        public FeatureIterator(Collection<String> types) {
            // Without bounds the region is 0 to the current length with no minimum length.
            this(types, 0, getLength(), 0);
        }

        /**
         * Uses the no-argument superclass constructor, since the other one would run the
         * overriding moveIterator before these bounds are assigned and filter with zeros.
         */
        public FeatureIterator(Collection<String> types, int startPos, int endPos, int minLength) {
            this.startPos = startPos;
            this.endPos = endPos;
            this.minLength = minLength;
            this.typeIterator = types.iterator();
            moveIterator();
        }

        @Override
        protected void moveIterator() {
            while ((currentIterator == null || !currentIterator.hasNext()) && typeIterator.hasNext()) {
                SubFeatureContainer container = subContainerMap.get(typeIterator.next());
                if (container != null) {
                    currentIterator = container.getIterator(startPos, endPos, minLength);
                }
            }
            if (currentIterator != null && currentIterator.hasNext()) {
                nextFeature = currentIterator.next();
            }
            else {
                nextFeature = null;
            }
        }
    }

    /**
     * @param type the type to be removed
     * @return true if features of this type were present
     */
    @Override
    public boolean deleteFeaturesOfType(String type) {
        //Delete the features of this type
        if (subContainerMap.remove(type) != null) {
            // Removing the whole sub-container drops all features of the type at once.
            return true;
        }
        return false;
    }

    @Override
    public Set<String> getFeatureTypes() {
        // A copy, so callers may change it and iterators built from it do not see later additions
        // or removals of types.
        Set<String> keys = new HashSet<String>(subContainerMap.size());
        keys.addAll(subContainerMap.keySet());
        return keys;
    }

    private SubFeatureContainer getContainer(String type) {
        SubFeatureContainer container = subContainerMap.get(type);
        if (container == null) {
            // A new sub-container spans 0 to the length at the moment it is created.
            container = createContainer(0, getLength());
            subContainerMap.put(type, container);
        }
        return container;
    }

    public final int getLength() {
        return length;
    }

    //Implementation of FeatureContainer interface

    @Override
    public void addFeature(Feature feature) {
        getContainer(feature.getType()).addFeature(feature);
    }

    @Override
    public void addFeatures(List<Feature> features) {
        // An empty list returns early, which also keeps features.get(0) from failing.
        if (features.isEmpty()) {
            return;
        }
        String type0 = features.get(0).getType();
        // When every type matches the first, according to Null.equals, the whole list goes to one
        // sub-container in a single call.
        boolean allFeaturesOfSameType = true;
        for (Feature f : features) {
            if (!Null.equals(type0, f.getType())) {
                allFeaturesOfSameType = false;
                break;
            }
        }
        if (allFeaturesOfSameType) {
            getContainer(type0).addFeatures(features);
        }
        else {
            // Otherwise features are grouped by type, keeping their relative order; for types
            // [gene, gene, exon] this makes two calls, one with two features and one with one.
            Map<String, List<Feature>> typedFeaturesMap = new HashMap<String, List<Feature>>();
            for (Feature f : features) {
                List<Feature> typedFeatures = typedFeaturesMap.get(f.getType());
                if (typedFeatures == null) {
                    typedFeatures = new ArrayList<Feature>();
                    typedFeaturesMap.put(f.getType(), typedFeatures);
                }
                typedFeatures.add(f);
            }
            for (Map.Entry<String, List<Feature>> entry : typedFeaturesMap.entrySet()) {
                getContainer(entry.getKey()).addFeatures(entry.getValue());
            }
        }
    }

    @Override
    public boolean deleteFeature(Feature feature) {
        // getContainer creates a container if the type is unknown; the emptiness check below
        // removes it again, so deleting a feature of an unknown type leaves the map unchanged.
        boolean deletedFeature = getContainer(feature.getType()).deleteFeature(feature);
        String type = feature.getType();
        if (getFeatureCount(type) == 0) {
            deleteFeaturesOfType(type);
        }
        return deletedFeature;
    }

    @Override
    public boolean adjustToSequenceEdit(int start, int end, int newSymbolCount,
            List<Feature> addedFeatures, List<Feature> deletedFeatures) {
        // Do not change the features if the new length is the same as the old length
        if (newSymbolCount == end - start) {
            // Replacing a range by the same number of symbols, such as 3 symbols at 10..13 by 3
            // new ones, changes nothing and reports false.
            return false;
        }
        boolean changes = false;
        // pass on to subcontainers

        // types whose containers become empty are deleted afterwards
        List<String> typesToBeCompletelyRemoved = new ArrayList<String>();
        // Empty types are collected and removed after the loop, because removing from the HashMap
        // while iterating its entry set would throw ConcurrentModificationException.
        for (Map.Entry<String, SubFeatureContainer> entry : subContainerMap.entrySet()) {
            SubFeatureContainer container = entry.getValue();
            if (container.adjustToSequenceEdit(start, end, newSymbolCount, addedFeatures, deletedFeatures)) {
                changes = true;
            }
            // Checked after adjusting, so types that the edit emptied are removed too.
            if (container.getFeatureCount() == 0) {
                typesToBeCompletelyRemoved.add(entry.getKey());
            }

        }

        // The length changes only after the sub-containers were adjusted; with start 10, end 15
        // and newSymbolCount 2 it shrinks by 3.
        length += newSymbolCount - (end - start);
        for (String type : typesToBeCompletelyRemoved) {
            deleteFeaturesOfType(type);

        }
        return changes;
    }

    /**
     * Creates an empty sub-container for one type covering start..end.
     */
    abstract SubFeatureContainer createContainer(int start, int end);

    /**
     * creates an empty container of length 0
     */
    AbstractFullFeatureContainer() {
        // A container without a given length starts at 0.
        this(0);
    }

    /*
    * Restores the state from a FullFeatureContainerValue.
    */
    public void restoreState(FullFeatureContainerValue value) {
        // Takes over the value's map object itself, so later changes through either side affect
        // both.
        length = value.length;
        subContainerMap = value.subContainerMap;
    }

    /*
    * Writes the state into a FullFeatureContainerValue.
    */
    public void writeReplace(FullFeatureContainerValue value) {
        // Hands out the live map, not a copy.
        value.length = length;
        value.subContainerMap = subContainerMap;
    }

    @Override
    public void add(Feature feature) {
        addFeature(feature);
    }

    @Override
    public void addAll(List<Feature> feature) {
        addFeatures(feature);
    }

    @Override
    public int getMaximumBinSize() {
        // Starting at Integer.MIN_VALUE means a container with no types returns Integer.MIN_VALUE.
        int result = Integer.MIN_VALUE;
        for (Map.Entry<String, SubFeatureContainer> e : subContainerMap.entrySet()){
            int s = e.getValue().getMaximumBinSize();
            result = Math.max(s, result);
        }
        return result;
    }


}
