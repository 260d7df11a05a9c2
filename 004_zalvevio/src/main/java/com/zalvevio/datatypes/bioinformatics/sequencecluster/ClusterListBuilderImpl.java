/*
 * Gathers assembly clusters and empty-cluster nucleotide sequences into a SequenceClusterListImpl.
 * Objects wait in pendingObjects until about 5 MB by size estimate or 1000 objects build up. The
 * first flush then creates the list with a chunk size equal to that batch and registers it with
 * UsageCache. Later batches of exactly chunkSize objects go to it through addData. Every object
 * must agree with the first de novo flag given, and finish and cleanup both return the builder to
 * its empty state.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.persistence.UsageCache;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterListBuilder;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ClusterListBuilderImpl implements SequenceClusterListBuilder {

   /**
    * Stays null until an object brings a non-null flag; after that, an object carrying the other
    * flag is rejected.
    */
   private Boolean deNovoFlag = null;

   private SequenceClusterListImpl builtList;
   private final List<ClcObject> pendingObjects;
   /**
    * Set once, at the first flush, to the number of objects pending then, with a minimum of 1; -1
    * means no list exists yet.
    */
   private int chunkSize = -1;
   /**
    * Sum of size estimates for objects buffered before the list exists; it is no longer updated
    * once the list is built.
    */
   private int pendingSize;
   private int addedCount;

   ClusterListBuilderImpl() {
      pendingObjects = new ArrayList<>();
   }

   @Override
   public void add(AssemblySequenceCluster clus) {
      addObject(clus, clus.isDeNovoResult());
   }
   
   @Override
   public void add(Sequence seq, boolean isReference) {
      if(!(seq instanceof NucleotideSequence)) {
         throw new IllegalArgumentException("Invalid reference or contig: " + seq);
      }
      addObject(seq, isReference);
      
   }

   /**
    * An object whose container is some other object is refused; one already inside builtList
    * passes.
    */
   private void addObject(ClcObject object, Boolean isDeNovo) {
      if (object.getContainerObject() != null && builtList != object.getContainerObject()) {
         throw new IllegalArgumentException("Cannot add contained cluster to builder");          
      }
      if (deNovoFlag == null) {
         deNovoFlag = isDeNovo;
      }
      else if (isDeNovo != null && deNovoFlag != isDeNovo) {
         throw new IllegalArgumentException("Unexpected cluster type. Expected de novo: " + deNovoFlag);
      }

      // now that we know which kind of cluster, see if we have to construct list
      // or if we can continue adding to pending list
      if (builtList == null) {
         int objSize = EstimateSize.of(object);
         // flush once pending objects reach 5 MB or 1000 objects
         if ((1 <= addedCount) && (5242880 <= objSize + pendingSize) || 
               (addedCount == 1000)) {
            flushPending();            
         }
         else {
            // we don't flush, we can continue adding to pending
            pendingSize += objSize;
         }         
      }
      else {
         // Once the list exists, pending fills to exactly chunkSize before each flush, so every
         // addData call except the last gets a full chunk.
         if (pendingObjects.size() == chunkSize) {
            flushPending();
         }
      }

      // Added after any flush, so the current object starts the next batch.
      pendingObjects.add(object);
      ++addedCount;
   }
   private void flushPending() {
      if (builtList == null) {
         // Calling finish on an empty builder still builds a list: the flag defaults to false and
         // the chunk size to 1.
         if (deNovoFlag == null) {
            deNovoFlag=Boolean.FALSE;
         }
         // actually allocate builtList with correct size
         chunkSize = Math.max(1, pendingObjects.size());
         builtList = new SequenceClusterListImpl(deNovoFlag, chunkSize);
         UsageCache.getInstance().cache(builtList);
      }
      if (!pendingObjects.isEmpty()) {
         builtList.addData(pendingObjects);
         pendingObjects.clear();
      }
   }

   public int getCount() {
      return addedCount;
   }

   @Override
   public List<AssemblySequenceCluster> getClusters() {
      // Before the list exists, this filters the pending objects into a new read-only list;
      // afterwards it flushes first, so the list also holds the pending objects.
      if (builtList == null) {
         // scan through pendingObjects and extract clusters
         List<AssemblySequenceCluster> clusters = new ArrayList<>();
         for (ClcObject object : pendingObjects) {
            if (object instanceof AssemblySequenceCluster) {
               clusters.add((AssemblySequenceCluster) object);
            }
         }
         return Collections.unmodifiableList(clusters);
      }
      
      // We have constructed a list, so just call it instead
      flushPending();
      return builtList.getClusters();      
   }

   @Override
   public List<Sequence> getEmptyClusters() {
      if (builtList == null) {
         //none added due to memory restrictions yet. Retrieve them from pendingObjects
         List<Sequence> emptyClusters = new ArrayList<>();
         for (ClcObject object : pendingObjects) {
            if(object instanceof Sequence) {
               emptyClusters.add((Sequence) object);
            }
         }
         return Collections.unmodifiableList(emptyClusters);
      }
      flushPending();
      return builtList.getEmptyClusters();
   }

   @Override
   public List<ClcObject> getAllClusters() {
	   if (builtList == null) {
		   // This is a read-only view of pendingObjects itself, so later adds and resets show
		   // through it.
		   return Collections.unmodifiableList(pendingObjects);
	   }
	   flushPending();
	   return builtList.getAllClusters();
   }

   @Override
   public SequenceClusterList finish() {
      // flushPending always leaves builtList set, so finish never returns null; the reset then
      // drops the builder's references so it can start a new list.
      flushPending();
      // reset builder before return builtList
      SequenceClusterListImpl tmp = builtList;
      reset();
      return tmp;
   }

   @Override
   public void cleanup() {
      if (builtList != null) {
         // make sure it increase and decrease to make it cleanup up
         builtList.increaseUsage();
         builtList.decreaseUsage();
      }
      for (ClcObject object : pendingObjects) {
         object.increaseUsage();
         object.decreaseUsage();
      }
      reset();
   }

   private void reset() {
      builtList = null;
      pendingObjects.clear();
      pendingSize = 0;
      chunkSize = -1;
      addedCount = 0;
      deNovoFlag = null;
   }

}
