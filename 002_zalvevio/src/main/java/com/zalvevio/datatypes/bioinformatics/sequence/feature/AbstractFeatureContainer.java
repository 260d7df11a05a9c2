/*
 * Keeps a sequence's features in one bin per feature type, held in a map keyed by type name, with
 * each bin made by the subclass's createContainer to span the whole sequence. Counting, iteration
 * and editing calls either look up the bin for one type or walk all bins, and delegate to them.
 * Multi-type iterators walk a copied set of type names and chain the bins' own iterators one after
 * another. Bins are created on first add and are dropped when a deletion or a sequence edit leaves
 * them empty. The sequence length is kept alongside and is shifted by adjustToSequenceEdit;
 * restoreState and writeReplace move the length and the map to and from a value object.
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

abstract class AbstractFeatureContainer implements FeatureStore {
    /**
     * Current sequence length. New bins are sized from it, and adjustToSequenceEdit grows or
     * shrinks it by the net size of each edit.
     */
    private int length;
    /**
     * Feature type name to the bin holding that type's features. deleteFeature and
     * adjustToSequenceEdit remove any bin they leave empty.
     */
    Map<String, FeatureBin> containers;
    
    /**
     * Create a FeatureContainer for a sequence of the given length.
     *
     * @param length  the length of the sequence.
     */
    public AbstractFeatureContainer(int length) {
        this.length = length;
        containers = new HashMap<String, FeatureBin>();
    }

    /**
     * Factory hook for a bin covering positions from start over the given length;
     * getOrCreateContainer always asks for 0 to getLength().
     */
    abstract FeatureBin createContainer(int start, int length);

    @Override
    public int getFeatureCount(Set<String> types, int start, int end) {
        // A null type set means every type; each selected bin counts only its features in the
        // half-open range from start to end.
        int count = 0;
        
        for (Map.Entry<String, FeatureBin> entry : containers.entrySet()) {
            if (types == null || types.contains(entry.getKey())) {
                count += entry.getValue().getFeatureCountInRange(start, end);
            }
        }
        
        return count;
    }

    @Override
    public int getFeatureCount(String type, int start, int end) {
        // A null type is handled as all types by routing to the set overload; the cast picks that
        // overload over this one.
        if (type == null) {
            return getFeatureCount((Set<String>)null, start, end);
        }
        
        FeatureBin container = containers.get(type);
        
        return container == null ? 0 : container.getFeatureCountInRange(start, end);
    }

    @Override
    public int getFeatureCount(String type) {
        int count = 0;
        
        if (type == null) {
            for (FeatureBin fc : containers.values()) {
                count += fc.getFeatureCount();
            }
        } else {
            FeatureBin container = containers.get(type);
            if (container != null) {
                count = container.getFeatureCount();
            }
        }
        
        return count;
    }

    @Override
    public int getFeatureCount() {
        int count = 0;
        
        for (FeatureBin container : containers.values()) {
            count += container.getFeatureCount();
            
        }
        
        return count;
    }

    @Override
    public Iterator<Feature> getIterator() {
    	// Takes a copied set of type names, so the iterator does not walk the live key set of the
    	// map.
    	Set<String> types = getFeatureTypes();
    	
        // If building the iterator throws ConcurrentModificationException, the returned iterator
        // reports that an element exists, but next and remove throw that exception.
        try {
          return new FeatureIterator(types);
        } catch (java.util.ConcurrentModificationException e) {
          // creating the feature iterator can cause a concurrent modification exception
          return new Iterator<Feature>() {
              @Override
              public boolean hasNext() {
                  return true; // must have a next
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
        FeatureBin container = containers.get(type);
        
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }
        
        return container.getSortedIterator();
    }

	public Iterator<Feature> getSortedIterator(String key, int startPosition, int endPosition) {
        FeatureBin container = containers.get(key);
        
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }

        return container.getSortedIterator(startPosition, endPosition);
	}

    @Override
    public Iterator<Feature> getIterator(String type) {
        FeatureBin container = containers.get(type);
        
        if (container == null) {
            return Collections.<Feature>emptyList().iterator();
        }

        return container.getIterator();
    }

    @Override
    public Iterator<Feature> getIterator(String type, int start, int end, int tlen) {
        Collection<String> types;

        // A null type widens the query to every type currently present; otherwise the single type
        // is wrapped in a one-element list.
        if (type == null) {
            types = getFeatureTypes();
        } else {
            types = Collections.singletonList(type);
        }

        return new RangeFeatureIterator(types, start, end, tlen);
    }

      @Override
      public Iterator<Feature> getIterator(Set<String> types, int start, int end, int tlen) {
          try {
          Set<String> uset = types == null ? getFeatureTypes() : types;

          return new RangeFeatureIterator(uset, start, end, tlen);
          } catch (java.util.ConcurrentModificationException e) {
              throw e;
          }
    }

    /**
     * Chains the per-type bin iterators into one stream. It looks one feature ahead, so
     * nextFeature is the element the next call to next returns, and null marks the end.
     */
    protected class FeatureIterator implements Iterator<Feature> {

        protected Iterator<Feature> binIterator = null;
        protected Iterator<String> typeIterator;
        protected Feature nextFeature;

        /**
         * Leaves typeIterator unset and does not prime the first feature, so a subclass can set
         * its own fields before calling advance itself.
         */
        protected FeatureIterator() {
            
        }

        public FeatureIterator(Collection<String> types) {
            typeIterator = types.iterator();

            // prime the first feature
            this.advance();
        }

        protected void advance() {
            // Moves to the next type whenever the current bin iterator is missing or used up;
            // types whose bin is gone from the map are skipped.
            while (binIterator == null || !binIterator.hasNext()) {
                if (typeIterator.hasNext()) {
                    FeatureBin container = containers.get(typeIterator.next());
                    if (container != null) {
                        binIterator = container.getIterator();
                    }
                } else {
                    break;
                }
            }

            // Reached either with a bin iterator that has a feature or with all types used up; in
            // the second case nextFeature becomes null and hasNext turns false.
            if (binIterator != null && binIterator.hasNext()) {
                nextFeature = binIterator.next();
            } else {
                nextFeature = null;
            }
        }

        @Override
        public boolean hasNext() {
            return nextFeature != null;
        }

        @Override
        public Feature next() {
            // The result is read before advance runs, because advance overwrites nextFeature with
            // the following element.
            Feature result = nextFeature;

            // advance the iterator pre-emptively
            advance();

            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
    }

    /**
     * Same chaining as FeatureIterator, but each bin is asked for its features between start and
     * end using the step value.
     */
    protected class RangeFeatureIterator extends FeatureIterator {

        private int start;
        private int end;
        private int step;
        
        public RangeFeatureIterator(Collection<String> types) {
            // Covers the whole sequence, from 0 to the current length, with a step of 0.
            this(types, 0, AbstractFeatureContainer.this.getLength(), 0);
        }

        public RangeFeatureIterator(Collection<String> types, int start, int end, int step) {
            // The no-argument super constructor is used so start, end and step are set before the
            // first advance asks a bin for a ranged iterator.
            super(); // note that we do not do the implicit advance at the end of super()
            this.start = start;
            this.end = end;
            this.step = step;

            this.typeIterator = types.iterator();

            this.advance();
        }

        @Override
        protected void advance() {
            // The loop stops when a bin iterator has features or the types run out; then the
            // shared check below sets nextFeature.
            while ((binIterator == null || !binIterator.hasNext()) &&
                    typeIterator.hasNext()) {
                FeatureBin container = containers.get(typeIterator.next());

                if (container != null) {
                    binIterator = container.getIterator(start, end, step);
                }
            }

            if (binIterator != null && binIterator.hasNext()) {
                nextFeature = binIterator.next();
            } else {
                nextFeature = null;
            }
        }
    }

    @Override
    public boolean deleteFeaturesOfType(String type) {
        return containers.remove(type) != null;
    }

    @Override
    public Set<String> getFeatureTypes() {
        // Returns a new set each time, so callers may change it, or delete types while iterating
        // over it, without touching the map.
        Set<String> types = new HashSet<String>(containers.size());
        types.addAll(containers.keySet());

        return types;
    }

    private FeatureBin getOrCreateContainer(String type) {
        FeatureBin container = containers.get(type);

        if (container == null) {
            // A new bin always spans the full current length, from 0 to getLength().
            container = createContainer(0, getLength());
            containers.put(type, container);
        }

        return container;
    }

    public final int getLength() {
        return length;
    }

    @Override
    public void addFeature(Feature f) {
        getOrCreateContainer(f.getType()).addFeature(f);
    }

    @Override
    public void addFeatures(List<Feature> featureList) {
        if (featureList.isEmpty()) {
            return;
        }

        {
            String typeOfFirst = featureList.get(0).getType();
            // If every feature has the type of the first, the whole list goes to one bin in a
            // single call, and no grouping map is built.
            boolean fastTrack = true;

            for (Feature feature : featureList) {
                if (!Null.equals(typeOfFirst, feature.getType())) {
                    fastTrack = false;
                    break;
                }
            }

            if (fastTrack) {
                getOrCreateContainer(typeOfFirst).addFeatures(featureList);

                return;
            }
        }

        // There are different types of features, so we reorganize them on a
        // per-type basis.
        Map<String, List<Feature>> typeToFeatures = new HashMap<String, List<Feature>>();
        // Groups features by type and keeps each type's input order; for example, types A, B, A
        // give A to features 0 and 2 and B to feature 1.
        for (Feature feature : featureList) {

            List<Feature> typeFeatures = typeToFeatures.get(feature.getType());
            if (typeFeatures == null) {
                typeFeatures = new ArrayList<Feature>();
                typeToFeatures.put(feature.getType(), typeFeatures);
            }
            typeFeatures.add(feature);
        }

        // Now do the insertion the call to the appropriate subcontainers.
        for (Map.Entry<String, List<Feature>> entry : typeToFeatures.entrySet()) {
            getOrCreateContainer(entry.getKey()).addFeatures(entry.getValue());
        }
    }

    @Override
    public boolean deleteFeature(Feature f) {
        // If no bin exists for the type, one is created here, finds nothing to delete, and is then
        // removed by the empty check below.
        boolean result = getOrCreateContainer(f.getType()).deleteFeature(f);
        String type = f.getType();
        
        // Drops the type's bin once its last feature is deleted, so empty bins do not stay in the
        // map.
        if (getFeatureCount(type) == 0) {
            deleteFeaturesOfType(type);
        }
        
        return result;
    }

    @Override
    public boolean adjustToSequenceEdit(int start, int end,
            int sequencePartLength,
            List<Feature> adjustedFeatures, List<Feature> killedFeatures) {
        
        // A replacement as long as the span it replaces (for example start 10, end 15, part length
        // 5) moves no positions, so no bin is touched and false is returned.
        if (sequencePartLength == end - start) {
            // this is the simple case of substituting a (partial) sequence string
            return false;
        }
        
        boolean result = false;
        
        // Empty types are collected here and deleted after the loop, because removing entries from
        // a HashMap while walking its entry set throws ConcurrentModificationException.
        List<String> removeThese = new ArrayList<String>();
        
        for (Map.Entry<String, FeatureBin> entry : containers.entrySet()) {
            FeatureBin container = entry.getValue();

            // note that this is evaluated no matter what
            if (container.adjustToSequenceEdit(start, end, sequencePartLength,
                    adjustedFeatures, killedFeatures)) {
                result = true;
            }

            if (container.getFeatureCount() == 0) {
                removeThese.add(entry.getKey());
            }
        }
        
        // Applies the net size change; for example, replacing span 10 to 15 with an 8-long part
        // adds 3 to the length.
        this.length += sequencePartLength - (end-start);
        
        for (String type : removeThese) {
            deleteFeaturesOfType(type);
        }
        
        return result;
    }
    
    /**
     * Takes the length and the map object straight from the value, replacing the current map
     * rather than merging into it.
     */
    public void restoreState(FullFeatureContainerValue value) {
            this.length = value.length;
            this.containers = value.subContainerMap;
    }
    
    public void writeReplace (FullFeatureContainerValue value) {
            // Puts this container's own map object into the value, not a copy of it.
            value.length = this.length;
            value.subContainerMap = this.containers;
    }
    
    /**
     * Creates a container of length 0, which restoreState can later fill from a value object.
     */
    AbstractFeatureContainer() {
        this(0);
    }

	public void add(Feature m) {
		this.addFeature(m);
	}

	public void addAll(List<Feature> matches) {
		this.addFeatures(matches);
	}

	public int getMaximumBinSize() {
		// With no bins, Integer.MIN_VALUE is returned, which MaxBinSizeProvider treats as leaving
		// the bin size to heuristics.
		int max = Integer.MIN_VALUE;
		
		for (Map.Entry<String, FeatureBin> ent : containers.entrySet()) {
			max = Math.max(ent.getValue().getMaximumBinSize(), max);
		}
		
		return max;
	}
}
