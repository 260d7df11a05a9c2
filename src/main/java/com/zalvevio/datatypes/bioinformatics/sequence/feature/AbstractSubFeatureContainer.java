package com.zalvevio.datatypes.bioinformatics.sequence.feature;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.sequences.feature.SubFeatureContainerValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A bin of a binary tree of bins holding the features of one type. A feature is stored in the
 * deepest bin that covers it; each bin counts the features of its whole subtree. Subclasses decide
 * where a bin's own features are kept.
 */
public abstract class AbstractSubFeatureContainer implements SubFeatureContainer {
   
   /** Empty iterator. */
   private static final Iterator<Feature> EMPTY_ITERATOR = Collections.<Feature>emptyList().iterator();
   
   /** Maximum number of features in a bin before it is split. */
   protected static final int MAX_BIN_SIZE = 2000;
   
   /* BEGIN transient variables */
   
   /** True if cloneFeatures() should be called next time this bin is edited. */
   private transient boolean cloneNeeded = true;
   
   /** Depth of begin/endEdit nesting. */
   private transient int lockDepth = 0;
   
   /** Modification count used in detecting concurrent modification. */
   private transient int modCount = 0;
   
   /* END transient variables */
   
   /** Left child for this bin, or null if it has no children. */
   protected AbstractSubFeatureContainer leftChild = null;
   
   /** Right child for this bin, or null if it has no children. */
   protected AbstractSubFeatureContainer rightChild = null;
   
   /** Total number of features in this bin, including those stored in children. */
   protected int featureCount = 0;
   
   /** The position representing the start of this bin. */
   protected int startPosition;
   
   /** The position representing the end of this bin. */
   protected int endPosition;
   
   public AbstractSubFeatureContainer(int start, int end) {
      this.startPosition = start;
      this.endPosition = end;
   }
   
   @Override
   public final int getMaximumBinSize() {
      // Reports the widest leaf span in the subtree. With max false, the narrowest is reported.
      return computeBinSize(this, true);
   }
   
   private static final int computeBinSize(AbstractSubFeatureContainer bin, boolean max) {
      if (bin.hasChildren()) {
         if (max)
            return Math.max(computeBinSize(bin.leftChild, max), computeBinSize(bin.rightChild, max));
         else
            return Math.min(computeBinSize(bin.leftChild, max), computeBinSize(bin.rightChild, max));
      } else
         return bin.endPosition - bin.startPosition;
   }
   
   /**
    * Returns the total number of features in this bin, including the ones in children.
    */
   @Override
   public int getFeatureCount() {
      return featureCount;
   }

   /**
    * Returns the features that are actually contained in this node, not including
    * those stored in child bins.
    * @return The list of features stored at this node, or the empty list while the node is being edited.
    */
   private synchronized List<Feature> getFeaturesIfUnlocked() {
      // While an edit is open, readers see no local features of this node. Children are still
      // reached through their own calls.
      if (lockDepth > 0) {
         return Collections.<Feature>emptyList();
      }
      // The caller now holds the live local list, so the next beginEdit must clone it first;
      // otherwise an edit would change the list under a running reader.
      cloneNeeded = true;
      return getFeaturesLocal();
   }
   
   /**
    * Starts an edit operation on this node. The local features are cloned
    * before the first edit after they have been read, and while an edit is
    * under way, readers see no local features of this node. Calls may be
    * nested; every call is to be followed by a call to endEdit.
    */
   private synchronized void beginEdit() {
      // Cloning happens at most once between a read and an edit, so a run of edits with no reads
      // in between pays for a single copy.
      if (cloneNeeded) {
         cloneFeatures();
         cloneNeeded = false;
      }
      lockDepth++;
   }
   
   /**
    * Ends an edit started by beginEdit.
    * @throws IllegalStateException if no edit is under way.
    */
   private synchronized void endEdit() {
      // An endEdit without a matching beginEdit fails instead of letting the depth go negative.
      if (lockDepth == 0) {
         throw new IllegalStateException();
      }
      lockDepth--;
   }
   
   @Override
   public int getFeatureCount(int start, int end) {
      // if outside query range, return 0
      if (end < startPosition || endPosition < start) {
          return 0;
      }
      // if completely inside query range, return featureCount.
      if (start <= startPosition && endPosition <= end) {
         return featureCount;
      }
      
      int rc = 0;
      // add the counts of the children recursively
      if (leftChild != null) {
          rc += leftChild.getFeatureCount(start, end);
      }
      if (rightChild != null) {
          rc += rightChild.getFeatureCount(start, end);
      }
      
      // ok, do the local test

      List<Feature> features = getFeaturesIfUnlocked();
      
      int max = features.size();
      for (int i = 0; i < max; i++) {
         final Region region = features.get(i).getRegion();
         // span from the start of the first interval to the end of the last interval.
         int fStart1 = region.getIntervalAt(0).getFirstPos().getMin();
         int fEnd1 = region.getIntervalAt(region.numIntervals()-1).getLastPos().getMax();
         if (fEnd1 < fStart1) { // circular
             // A wrapping feature that reaches into the query from either side is counted at once.
             if (start <= fEnd1 && end >= fStart1) {
                 rc++;
                 continue;
             }
             // The feature wraps past the end. Shifting its end by this bin's end lets the plain
             // overlap test below work. With endPosition 1000, a feature from 900 to 50 becomes
             // 900 to 1050.
             fEnd1 += endPosition;
         }
         
         if (start > fEnd1 || end < fStart1) {
             continue;
         }
         // Example: feature 10..20 is skipped for query 20..30 and for query 0..10, while feature
         // 20..20 is counted for 20..30.
         if (fStart1 != fEnd1 && (start >= fEnd1 || fStart1 >= end)) {
             // features that only touch the range are counted only if they have 0 bp length.
             continue;
         }
         rc++;
      }
      return rc;
   }
   
   @Override
    public Iterator<Feature> getIterator(int start, int end, int minLength) {
        // if outside query range, return an empty iterator
        if (end < this.startPosition || this.endPosition < start) {
            return EMPTY_ITERATOR;
        }
        return new RangeFeatureIterator(start, end, minLength);
   }

   @Override
    public Iterator<Feature> getIterator() {
        return new TreeOrderIterator();
    }

   /**
     * The state of the Iterator implementations.
     */
    private enum TraversalState {
        /** Iterating the left child. */
        LEFT,
        /** Iterating local features. */
        LOCAL,
        /** Iterating the right child. */
        RIGHT,
        /** Iteration completed. */
        DONE;
        
        private boolean isLeft() {
            return this == LEFT;
        }
        
        private boolean isLocal() {
            return this == LOCAL;
         }
    }
   private class TreeOrderIterator implements Iterator<Feature> {
       
      private int expectedModCount = modCount;
      private Feature next;
      private Iterator<Feature> currentIterator;
      private TraversalState state = TraversalState.LOCAL;
      
      
      public TreeOrderIterator() {
          currentIterator = getFeaturesIfUnlocked().iterator();
          advance();
      }

      @Override
      public boolean hasNext() {
          // Lookahead: next holds the following feature, so null marks the end. Stored features
          // are never null because addFeature rejects null.
          return next != null;
      }

      @Override
      public Feature next() {
          // A runtime failure during advance is reported as ConcurrentModificationException if the
          // bin changed since the iterator was created.
          checkModCount();
          try {
              final Feature result = next;
              advance();
              return result;
          } catch (RuntimeException e) {
              checkModCount();
              throw e;
          }
      }

      /**
       * Order is local features first, then the left subtree, then the right one.
       */
      private void advance() {
          if (state.isLocal() && currentIterator.hasNext()) {
              next = currentIterator.next();
          } else {
              if (hasChildren()) {
                  if (state.isLocal()) {
                      // local iterator is done.
                      state = TraversalState.LEFT;
                      currentIterator = getLeftChild().getIterator();
                  }
                  while (currentIterator != null && currentIterator.hasNext()) {
                      next = currentIterator.next();
                      return;
                  }
                  if (state.isLeft()) {
                      state = TraversalState.RIGHT;
                      currentIterator = getRightChild().getIterator();
                  }
                  while (currentIterator != null && currentIterator.hasNext()) {
                      next = currentIterator.next();
                      return;
                  }
              }
              next = null;
          }
      }

      @Override
      public void remove() {
          throw new UnsupportedOperationException();
      }

      private void checkModCount() {
          if (modCount != expectedModCount) {
              throw new ConcurrentModificationException();
          }
      }

   }

   private class RangeFeatureIterator implements Iterator<Feature> {

       private int expectedModCount = modCount;
       private int rangeStart;
       private int rangeEnd;
       private int minLength;
       private Feature next;
       private Iterator<Feature> currentIterator;
       private TraversalState state = TraversalState.LOCAL;

       
       public RangeFeatureIterator(int start, int end, int minLength) {
           rangeStart = start;
           rangeEnd = end;
           this.minLength = minLength;
           currentIterator = getFeaturesIfUnlocked().iterator();
           advance();
       }

       @Override
       public boolean hasNext() {
            return next != null;
       }

       @Override
       public Feature next() {
           checkModCount();
           try {
              final Feature result = next;
              advance();
              return result;
           } catch (RuntimeException e) {
              checkModCount();
              throw e;
           }
       }

       private void advance() {
          while (state.isLocal() && currentIterator.hasNext()) {
             final Feature feature = currentIterator.next();
             final Region region = feature.getRegion();
             
             int end = region.getLastPos().getMax();
             if (end < rangeStart) {
                continue;
             }
             int start = region.getFirstPos().getMin(); 
             // A feature ending exactly at rangeStart matches only when it has zero length: 20..20
             // matches range 20..30, but 10..20 does not.
             if (end == rangeStart && start < rangeStart) {
                continue;
             }
             if (rangeEnd < start) {
                continue;
             }
             if (rangeEnd == start && rangeEnd < end) { // for 0 length at ends..
                continue;
             }
             // Length is measured as last max minus first min.
             if (end - start < minLength) {
                continue;
             }
             next = feature;
             return;
          }
          if (hasChildren()) {
              if (state.isLocal()) {
                  state = TraversalState.LEFT;
                  AbstractSubFeatureContainer child = getLeftChild();
                  // A child narrower than minLength is skipped as a whole, since each feature
                  // stored there lies within the child's span.
                  if (child.getEndPosition()-child.getStartPosition() >= minLength) {
                     currentIterator = child.getIterator(rangeStart, rangeEnd, minLength);
                  } else
                     currentIterator = null;;
              }
              while (currentIterator != null && currentIterator.hasNext()) {
                  next = currentIterator.next();
                  return;
              }
              if (state.isLeft()) {
                  state = TraversalState.RIGHT;
                  AbstractSubFeatureContainer child = getRightChild();
                  if (child.getEndPosition()-child.getStartPosition() >= minLength) {
                     currentIterator = child.getIterator(rangeStart, rangeEnd, minLength);
                  } else
                     currentIterator = null;;
              }
              while (currentIterator != null && currentIterator.hasNext()) {
                  next = currentIterator.next();
                  return;
              }
          }
          next = null;
       }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }

      private void checkModCount() {
         if (modCount != expectedModCount) {
         throw new ConcurrentModificationException();
         }
      }

   }
   
   // Iterates the features within a range in order of their start positions.
   private class SortedFeatureIterator implements Iterator<Feature> {
       
      private int expectedModCount = modCount;
      private int rangeStart;
      private int rangeEnd;
      private ArrayList<Feature> containedFeatures;
      private ArrayList<Feature> overlappingFeatures;
      private LinkedList<AbstractSubFeatureContainer> pendingNodes;
      private Iterator<Feature> containedIterator;
      private Iterator<Feature> overlappingIterator;
      private Feature nextContained;
      private Feature nextOverlapping;
      private Feature nextFeature;

      public SortedFeatureIterator() {
         this(startPosition, endPosition);
      }
      
      public SortedFeatureIterator(int start, int end) {
         this.rangeStart = start;
         this.rangeEnd = end;
         initialize();
      }
      
      private void initialize() {
         pendingNodes = new LinkedList<AbstractSubFeatureContainer>();
         containedFeatures = new ArrayList<Feature>();
         overlappingFeatures = new ArrayList<Feature>();

         // Features of inner nodes and of the first leaf on the leftmost path are sorted up front.
         // Other leaves are queued left to right and loaded one at a time as the merge reaches
         // them.
         collectFeatures(AbstractSubFeatureContainer.this, true);
         Collections.sort(containedFeatures, FeatureTools.START_POS_COMPARATOR);
         Collections.sort(overlappingFeatures, FeatureTools.START_POS_COMPARATOR);
         overlappingIterator = overlappingFeatures.iterator();
         containedIterator = containedFeatures.iterator();
         nextFeature = findNext();
      }
      
      
      private void collectFeatures(AbstractSubFeatureContainer bin, boolean overlaps) {
         // Strict tests mean bins that only touch the range are still visited.
         if (rangeStart > bin.endPosition)
                 return;
         if (rangeEnd < bin.startPosition)
            return;
         
         // overlapping with range.
         if (bin.hasChildren()) {
                 containedFeatures.addAll(bin.getFeaturesIfUnlocked());
            collectFeatures(bin.getLeftChild(), overlaps);
            collectFeatures(bin.getRightChild(), false);
         } else if (overlaps) {
                 overlappingFeatures.addAll(bin.getFeaturesIfUnlocked());
         } else {
            pendingNodes.add(bin);
         }
      }
      
      @Override
      public boolean hasNext() {
          return nextFeature != null;
      }

      @Override
      public Feature next() {
          checkModCount();
          try {
              final Feature result = nextFeature;
              nextFeature = findNext();
              return result;
          } catch (RuntimeException e) {
              checkModCount();
              throw e;
          }
      }

      private Feature findNext() {
          Feature next;
          while (nextOverlapping == null) {
              if (!overlappingIterator.hasNext()) {
                  if (pendingNodes.isEmpty()) {
                      break;
                  }
                  overlappingFeatures.clear();
                  // Empty queued leaves are passed over until one yields features.
                  while (overlappingFeatures.isEmpty() && !pendingNodes.isEmpty()) {
                      overlappingFeatures.addAll(pendingNodes.getFirst().getFeaturesIfUnlocked());
                      Collections.sort(overlappingFeatures,FeatureTools.START_POS_COMPARATOR);
                      pendingNodes.removeFirst();
                  }
                  overlappingIterator = overlappingFeatures.iterator();
                  if (overlappingIterator.hasNext()) {
                      next = overlappingIterator.next();
                  } else {
                      break; // if we reach this point, there is nothing more to do..
                  }
              } else {
                  next = overlappingIterator.next();
              }
              int min = next.getRegion().getFirstPos().getMin();
              int max = next.getRegion().getLastPos().getMax();
              // A feature must overlap the range by more than a point, or have zero length at one
              // of the range ends.
              if (max > rangeStart && min < rangeEnd) {
                  nextOverlapping = next;
              } else if (min == max && (min == rangeStart || min == rangeEnd)) {
                  nextOverlapping = next;
              }
          }
          
          while (nextContained == null) {
             if (nextContained != null && nextContained.getRegion().getFirstPos().getMin() <= rangeEnd &&
                   nextContained.getRegion().getLastPos().getMax() >= rangeStart) {
               break; // a contained feature within the range was found
             } else if (!containedIterator.hasNext()) {
                  break; // if we reach this point, there is nothing more to do
            } else {
               next = containedIterator.next();
               int min = next.getRegion().getFirstPos().getMin();
               int max = next.getRegion().getLastPos().getMax();
               if (max > rangeStart && min < rangeEnd) {
                  nextContained = next;
               } else if ((min == max) && (min == rangeStart || min == rangeEnd)) {
                  nextContained = next;
               }
         }
          }
          
          if (nextContained == null) {
              next = nextOverlapping;
              nextOverlapping = null;
          } else if (nextOverlapping == null) {
              next = nextContained;
              nextContained = null;
          } else {
              // On equal starts the overlapping stream goes first.
              if (nextContained.getRegion().getFirstPos().getMin() < 
                      nextOverlapping.getRegion().getFirstPos().getMin()) {
                  next = nextContained;
                  nextContained = null;
              } else {
                  next = nextOverlapping;
                  nextOverlapping = null;
              }
          }
          return next;
      }

      @Override
      public void remove() {
          throw new UnsupportedOperationException();
      }

      private void checkModCount() {
          if (modCount != expectedModCount) {
              throw new ConcurrentModificationException();
          }
      }

   }
   
   @Override
    public Iterator<Feature> getSortedIterator() {
        return new SortedFeatureIterator();
    }

   @Override
    public Iterator<Feature> getSortedIterator(int start, int end) {
        return new SortedFeatureIterator(start, end);
    }

    
   /**
    * Inserts a feature in as deep a node as it will fit in, and counts it
    * in all the bins on the path to that node.
    * @param feature The feature to insert.
    */
   @Override
   public void addFeature(final Feature feature) {
 		if (feature == null) {
 			throw new IllegalArgumentException("Feature is null");
 		}
 		if (feature.getRegion() == null) {
 			throw new IllegalArgumentException("Feature's region is null");
 		}
 		// modCount is raised on every bin on the path, so an iterator created on any ancestor
 		// detects the insert.
 		modCount++;
         featureCount++;
   	if (hasChildren()) {
   		// A feature that fits wholly in one child descends into it. One straddling the middle
   		// stays here even though this node has children. featureCount is already raised here, so
   		// every bin on the path counts the feature once.
   		if (feature.getRegion().getLastPos().getMax() <= getLeftChild().getEndPosition()) {
   			getLeftChild().addFeature(feature);
   			return;
   		}
   		if (feature.getRegion().getFirstPos().getMin() >= getRightChild().getStartPosition()) {
   			getRightChild().addFeature(feature);
   			return;
   		}
   	}
    	
         beginEdit();
    	addFeatureLocal(feature);
         split(false);
   	endEdit();
   }
   
   /**
    * Inserts a number of features in as deep a node as they will fit in, and
    * counts them in all the bins on the paths to those nodes.
    * @param features The features to insert.
    */
   @Override
   public void addFeatures(List<Feature> features) {
         if (features.isEmpty()) {
             return;
         } else if (features.size() == 1) {
             addFeature(features.get(0));
             return;
         }
         // All features are checked before any is inserted, so a null in the list leaves the tree
         // unchanged.
         for (Feature feature : features) {
      		if (feature == null) {
    			throw new IllegalArgumentException("Feature is null");
    		}
    		if (feature.getRegion() == null) {
    			throw new IllegalArgumentException("Feature's region is null");
    		}
         }
         distributeFeatures(features);
   }

   private void distributeFeatures(List<Feature> features) {
      if (features.isEmpty())
          return;
      
         // Counts the whole list at this node. Each child adds only the share routed to it.
         modCount+= features.size();
         featureCount+= features.size();
         
    	List<Feature> leftList = null;
    	List<Feature> rightList = null;
         List<Feature> rc = null;
         if (hasChildren()) {
             for (Feature feature : features) {
                if (feature.getRegion().getLastPos().getMax() <= getLeftChild().getEndPosition()) {
                    if (leftList == null) {
                        leftList = new ArrayList<Feature>();
                    }
                    leftList.add(feature);
                } else if (feature.getRegion().getFirstPos().getMin() >= getRightChild().getStartPosition()) {
                    if (rightList == null) {
                        rightList = new ArrayList<Feature>();
                    }
                    rightList.add(feature);
                } else {
                    if (rc == null) {
                        rc = new ArrayList<Feature>();
                    }
                    rc.add(feature);
                }
            }
            if (leftList != null) {
                getLeftChild().distributeFeatures(leftList);
            }
            if (rightList != null) {
                getRightChild().distributeFeatures(rightList);
            }
        } else { 
            rc = features;
    	}
    	if (rc != null) {
            beginEdit();
            addFeaturesLocal(rc);
            split(false);
            endEdit();
        }
   }
   
   /**
    * Deletes the given feature from this bin or from the child it belongs to. 
    * @param feature The feature to delete.
    * @return True if the feature was removed, otherwise false. 
    */
   @Override
   public boolean deleteFeature(Feature feature) {
   	// modCount is raised even when the feature is not found.
   	modCount++;
   	boolean rc = false;
         beginEdit();
         if (hasChildren()) {
             // Routing mirrors addFeature, so the feature is only found if its region is the same
             // as when it was added.
             if (feature.getRegion().getLastPos().getMax() <= getLeftChild().getEndPosition()) {
                 if (getLeftChild().deleteFeature(feature)) {
                     rc = true;
                 }
             } else if (feature.getRegion().getFirstPos().getMin() >= getRightChild().getStartPosition()) {
                 if (getRightChild().deleteFeature(feature)) {
                     rc = true;
                 }
             } else {
                 if (deleteFeatureLocal(feature)) {
                     rc = true;
                 }
             }
         } else {
             if (deleteFeatureLocal(feature)) {
                 rc = true;
             }
         }
         if (rc) {
             // Each bin on the path decrements only when the removal succeeded, which keeps
             // featureCount equal to the subtree total.
             featureCount--;
             merge();
         }
         endEdit();
         return rc;
   }
   
   /**
    * Splits the content of this bin into two children if the total feature
    * count exceeds the max bin size or the split is forced, and if the span
    * of this bin is at least two base pairs large. 
    */
   protected void split(boolean force) {
        if (hasChildren()) {
            return;
        }
        // getFeatureCount equals the local count here because this node has no children.
        if (!force && getFeatureCount() <= MAX_BIN_SIZE) {
            return;
        }
        // A span below 2 cannot be halved into two non-empty spans. With start 7 and end 8, middle
        // would be 7 and the left child would have zero length.
        if (endPosition - startPosition < 2) {
            return;
        }
        // Children share the middle position. With start 0 and end 5, middle is 2, giving 0..2 and
        // 2..5. A feature ending at 2 goes left and one starting at 2 goes right. A zero-length
        // feature at 2 goes left because the left test comes first.
        final int middle = startPosition + (endPosition - startPosition) / 2;
        leftChild = createNewContainer(startPosition, middle);
        // The new children stay in edit state while the features are redistributed, so readers of
        // a child see no partial local list.
        leftChild.beginEdit();
        rightChild = createNewContainer(middle, endPosition);
        rightChild.beginEdit();
        final List<Feature> values = getFeaturesLocalClone();
        deleteAllFeatures();
        // addFeatures counts the features again
        featureCount = 0;
        // Features straddling the middle come back to this node's local list. Since this node now
        // has children, the nested split(false) returns at once.
        addFeatures(values);
        leftChild.endEdit();
        rightChild.endEdit();
    }
    
    protected void merge() {
          // Children are merged bottom-up first, so their local lists hold all their features
          // before this node takes them over.
          if (!hasChildren() || getFeatureCount() > MAX_BIN_SIZE) {
              return;
          }
          leftChild.merge();
          rightChild.merge();
          addFeaturesLocal(leftChild.getFeaturesLocal());
          addFeaturesLocal(rightChild.getFeaturesLocal());
          leftChild.deleteContainer();
          leftChild = null;
          rightChild.deleteContainer();
          rightChild = null;
    }

   @Override
   public boolean adjustToSequenceEdit(int editStart, int editEnd, int replacementLength, List<Feature> adjusted, List<Feature> originals) {
         modCount++;
      boolean rc = false;
      beginEdit();
      rc = applySequenceEdit(editStart, editEnd, replacementLength, adjusted, originals
            );
      endEdit();
      // Rebalancing runs after endEdit because it reads this node through getIterator, which
      // sees no local features while an edit is open.
      rebalance();
      return rc;
   }
   
   /**
    * Adjusts all features in this container and all the containers below this node
    * to a sequence edit.
    * 
    * Do not call this method directly, but rather call adjustToSequenceEdit, which
    * rebalances the bins at the end.
    * @param editStart The start of the edited part.
    * @param editEnd The end of the edited part.
    * @param toInsert The length of the replacement.
    * @param adjused Receives the adjusted features, or null.
    * @param originals Receives the original features that were adjusted or removed, or null.
    * @return True if any feature was changed or removed.
    */
   protected boolean applySequenceEdit(int editStart, int editEnd, int toInsert, List<Feature> adjused, List<Feature> originals
         ) {
      // Example: replacing 100..110 with 4 positions gives delta -6.
      int delta = toInsert-(editEnd-editStart);
      // An insertion exactly at this bin's end widens this bin rather than shifting it, so the new
      // positions stay covered.
      if (editStart == endPosition && 0 < delta) {
         endPosition+= delta;
      } else if (editStart == 0 && startPosition == 0 ) {
         endPosition = adjustPosition(endPosition, editStart, delta);
      } else {
         startPosition = adjustPosition(startPosition, editStart, delta);
         endPosition = adjustPosition(endPosition, editStart, delta);
      }
      boolean rc = false;
      if (hasChildren()) {
         AbstractSubFeatureContainer left = getLeftChild();
         AbstractSubFeatureContainer right = getRightChild();
         final int originalCount = left.getFeatureCount()+right.getFeatureCount();
         // The left child is skipped when the edit starts at or after its end. The right child
         // lies at or after the middle and is always adjusted.
         if (editStart < left.getEndPosition()) {
            rc |= left.adjustToSequenceEdit(editStart, editEnd, toInsert,adjused, originals);
         }
         rc |=  right.adjustToSequenceEdit(editStart, editEnd, toInsert,adjused, originals);
         int newCount = left.getFeatureCount()+right.getFeatureCount();
         // Children may drop features, so this node's total follows the change in their totals.
         featureCount+= newCount-originalCount;
      }
      // Iterates a copy because the loop deletes from and adds to the local list.
      for (final Feature feature : getFeaturesLocalClone()) {
         final Feature adjustedFeature = FeatureTools.adjustToSequenceEdit(feature, editStart, editEnd, toInsert);
         // A null result drops the feature, and only the original is reported.
         if (adjustedFeature == null) {
            rc = true;
            if (originals != null) {
               originals.add(feature);
            }
            deleteFeatureLocal(feature);
            featureCount--;
         } else if(adjustedFeature != feature) {
            rc = true;
            if (adjused != null && originals != null) {
               adjused.add(adjustedFeature);
               originals.add(feature);
            }
            deleteFeatureLocal(feature);
            addFeatureLocal(adjustedFeature);
         } 
      }
         return rc;
   }

   /**
    * With editStart 100 and delta -6, position 103 becomes 100 rather than 97, and 120 becomes
    * 114. With delta 4, position 100 becomes 104.
    */
   private static int adjustPosition(int position, int editStart, int delta) {
      // positions before the edit are not changed
      if (position < editStart) {
         return position;
      } else if(0 < delta) {
         return position+delta;
      } else {
         // delta <= 0 and position >= editStart
         return Math.max(editStart, position+delta);
      }
   }

   protected void rebalance() {
         if (!hasChildren()) {
             return;
         }
         AbstractSubFeatureContainer left = getLeftChild();
         AbstractSubFeatureContainer right = getRightChild();
         int leftLength = left.getEndPosition()-left.getStartPosition();
         int rightLength = right.getEndPosition() - right.getStartPosition();

         // Rebuilds when one child spans more than twice the other, for example left 10 and right
         // 25.
         if (leftLength > rightLength*2 || rightLength > leftLength*2) {
             // rebuild the subtree in a new container and take over its children
             AbstractSubFeatureContainer tmp = createNewContainer(getStartPosition(), getEndPosition());
             // A range equal to this bin's span with minLength 0 passes every feature lying inside
             // the span.
             for (Iterator<Feature> i = getIterator(getStartPosition(), getEndPosition(), 0); i.hasNext();) {
                 tmp.addFeature(i.next());
             }
             left.deleteContainer();
             right.deleteContainer();
             // This node keeps its identity and takes over the rebuilt children and local list
             // from the temporary container.
             leftChild = tmp.leftChild;
             rightChild = tmp.rightChild;
             deleteAllFeatures();
             addFeaturesLocal(tmp.getFeaturesLocal());
         }
    }

   protected boolean hasChildren() {
      return leftChild != null;
   }
   
   protected AbstractSubFeatureContainer getLeftChild() {
      return leftChild;
   }
   
   protected AbstractSubFeatureContainer getRightChild() {
      return rightChild;
   }
   
   /**
    * Returns the position representing the start of this node.
    * @return The start of this node.
    */
   public int getStartPosition() {
      return startPosition;
   }

   /**
    * Returns the position representing the end of this node.
    * @return The end of this node.
    */
   public int getEndPosition() {
      return endPosition;
   }

   protected abstract List<Feature> getFeaturesLocal();
   protected abstract List<Feature> getFeaturesLocalClone();
   protected abstract void cloneFeatures();
   protected abstract void deleteContainer();
   protected abstract void addFeatureLocal(Feature feature);
   protected abstract void addFeaturesLocal(List<Feature> features);
   protected abstract boolean deleteFeatureLocal(Feature feature);
   protected abstract void deleteAllFeatures();
   protected abstract AbstractSubFeatureContainer createNewContainer(int start, int end);
   
   AbstractSubFeatureContainer() {  // package 
       this(0,0);
   }
   
    /** Restores internal state of this bin from the specified state object. */
    public void restoreState(SubFeatureContainerValue value) {
        endPosition = value.endPosition;
        featureCount = value.featureCount;
        leftChild = (AbstractSubFeatureContainer) value.leftChild;
        rightChild = (AbstractSubFeatureContainer) value.rightChild;
        startPosition = value.startPosition;
        // Forces a clone before the next edit, as after a read.
        cloneNeeded = true;
    }

    /** Stores the internal state of the bin in the specified state object. */
    public void writeReplace(SubFeatureContainerValue value) {
        value.endPosition = endPosition;
        value.startPosition = startPosition;
        value.featureCount = featureCount;
        // Child references are stored as they are, so the state object and this bin share the
        // subtrees.
        value.leftChild = leftChild;
        value.rightChild = rightChild;
    }
}
