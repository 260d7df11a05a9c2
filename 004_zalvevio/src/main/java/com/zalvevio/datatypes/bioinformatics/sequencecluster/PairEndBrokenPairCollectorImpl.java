/*
 * Pairs up paired-end matches whose mates lie in a contig of the same cluster source. addMatch
 * resolves each match's mate contig from its paired-end annotation and buffers a compact record;
 * the first call fixes the source and indexes its contigs by name and by reference number. finish
 * groups records by pair id and scans only the mate contigs for partner alignments. It then sorts
 * the records by contig, mate contig and partner position, and passes each found pair to the
 * consumer with both contigs and alignments. Records and temporary lists live in IoList storage,
 * which cleanup and the temporary object manager release.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateMap;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairEndBrokenPairCollector;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PairEndBrokenPairCollectorImpl implements PairEndBrokenPairCollector {
   
   /**
    * Tracks one pair id during finish. pairId holds the alignment id of the first record seen for
    * it, and mateId holds that of a second record, if any. done marks that a partner alignment was
    * found in a mate contig.
    */
   private static final class PairState {
      private final String pairId;
      private String mateId;
      private boolean hasMate = false;
      private boolean done = false;
      
      private PairState(String pairId) {
         this.pairId=pairId;
      }
      
      private void setMate(String mateId) {
         this.mateId=mateId;
         hasMate = true;
      }
      
      private boolean isPending() {
         return !done;
      }
      
      private void markDone() {
         done = true;
      }
      
      /**
       * Returns the recorded alignment that the given alignment partners. With both ends recorded,
       * either id gives the other and any other id gives null. With one end recorded as A, any id
       * except A gives A, and A itself gives null.
       */
      private String findMate(String alId) {
         if(hasMate) {
            if(alId.equals(pairId)) {
               return mateId;
            }
            if(alId.equals(mateId)) {
               return pairId;
            } 
         }
         else {
            if(!alId.equals(pairId)) {
               return pairId;
            }
         }
         return null;
      }
      
   }
   
   /**
    * Maps each contig's main sequence name to its position in the source's cluster list; a later
    * contig with the same name overwrites an earlier one.
    */
   private Map<String,Integer> contigIndexByName = CreateMap.of();
   /**
    * Holds the same positions keyed by the integer referenceNumber annotation, for contigs that
    * have it.
    */
   private Map<Integer,Integer> contigIndexByRef = CreateMap.of();
   /**
    * Created at the first addMatch; adds pass through the buffer, and finish flushes it into
    * records.
    */
   private IoListBuffer<BrokenPairRecord> recordBuffer;
   private IoList<BrokenPairRecord> records;
   private AssemblySequenceClusterSource source;
   
   /**
    * Returns true only when a mate contig was resolved and a record stored; it returns false when
    * the annotation points to a reference that is not indexed.
    */
   @Override
   public boolean addMatch(ScatteredLocalAlignment al, int alIdx) {
      AssemblySequenceCluster contig = getClusterOf(al);
      AssemblySequenceClusterSource curSource = getSource(al);      
      // The first match fixes the source by identity; matches from any other source instance are
      // rejected.
      if(source == null) {
         indexClusters(curSource);
      } 
      else if(source != curSource) {
         throw new IllegalArgumentException("Don't mix containers of matches");
      }      
      Integer contigIndex = contigIndexByName.get(contig.getMainSequence().getName());
      if(contigIndex == null) {
         throw new IllegalArgumentException("Contig not in container");
      }
      Integer mateIndex = resolveMateContig(PairedEndInfoTools.getPairedEndAnnotation(al),contigIndex);
      if(mateIndex != null) {
         recordBuffer.add(new BrokenPairRecord(al, alIdx, contigIndex, mateIndex));
         return true;
      }
      return false;
   }
   
   private void indexClusters(AssemblySequenceClusterSource toIndex) {
      source = toIndex;
      int idx = 0;
      for(AssemblySequenceCluster contig : toIndex.getClusters()) {
         BasicSequence seq = contig.getMainSequence();
         contigIndexByName.put(seq.getName(), idx);
         if(seq.hasAnnotation("referenceNumber")) {
            contigIndexByRef.put((Integer)seq.getAnnotation("referenceNumber"), idx);
         }
         idx++;
      }
      records = new DefaultIoList<>();
      recordBuffer = new IoListBuffer<>(records);
   }
   
   /**
    * Keeps only indices, ids and the start from the annotation, so a stored record holds no
    * reference to the alignment or its contig.
    */
   private static class BrokenPairRecord implements Serializable {
      
      private static final long serialVersionUID = -2332790454127392102L;
      private final int contigIndex;
      private final int mateIndex;
      private final int alignmentIndex;
      private final int mainStart;
      private final String pairId;
      private final String alignmentId; 
      
      
      public BrokenPairRecord(ScatteredLocalAlignment al, int alignmentIdx, int contigIdx, int mateIdx) {
         PairedEndAnnotation pa = PairedEndInfoTools.getPairedEndAnnotation(al);
         alignmentId = al.getId();
         alignmentIndex = alignmentIdx;
         pairId = pa.getPairId(al);
         contigIndex = contigIdx;
         mateIndex = mateIdx;
         mainStart = pa.getMainStart();
      }


      public int getAlignmentIndex() {
         return alignmentIndex;
      }


      public String getPairId() {
         return pairId;
      }


      public int getContigIndex() {
         return contigIndex;
      }


      public int getMateIndex() {
         return mateIndex;
      }


      public int getMainStart() {
         return mainStart;
      }
      
      public String getAlignmentId() {
         return alignmentId;
      }
      
   }

   /**
    * Returns the number of pair ids still pending after the mate-contig scan, or 0 when no record
    * was stored. Progress is split 44/26/30 over collecting pairs, sorting records and emitting.
    */
   @Override
   public int finish(PairEndBrokenPairConsumer consumer, Activity activity) throws InterruptedException {
      if(null != recordBuffer) {
         recordBuffer.flush();
      }
      if(Null.isEmpty(records)) {
         return 0;
      }
      Activity a1=activity.getChildActivity(0.44);
      Activity a2=activity.getChildActivity(0.26);
      Activity a3=activity.getChildActivity(0.3);
      TemporaryObjectManager tmpObj = new TemporaryObjectManager();
      try {
        
         // Only mate contigs are collected here, so collectPairs scans no other contig.
         Set<Integer> contigs = new HashSet<>();
         Map<String,PairState> mapToState = new HashMap<>();
         for(BrokenPairRecord r: records) {
            contigs.add(r.getMateIndex());
            String pairId = r.getPairId();
            // The first record of a pair id creates its state and each later record sets the mate,
            // so a third record replaces the second.
            if(mapToState.containsKey(pairId)) {
               PairState st = mapToState.get(pairId);
               st.setMate(r.getAlignmentId());
            }
            else {
               mapToState.put(pairId, new PairState(r.getAlignmentId()));
            }
            
         }
         IoList<Pair<String,Integer>> pairs = collectPairs(tmpObj,a1,mapToState,contigs);
         // Called after collectPairs, so it counts the states that no scanned alignment marked
         // done.
         int totalResult = countResolved(mapToState);
         // Entries are sorted by their left id, so a search key with -1 on the right finds an
         // entry by id alone.
         IoListSearcher<Pair<String, Integer>> map = IoListSearcher.createSearcher(pairs, Pair.leftComparator());
         sortRecordsByPartner(a2,pairs,map);
         emitPairs(a3,consumer,mapToState,pairs,map);
         // The pairs list is released here; disposeAll in the finally block releases whatever is
         // still registered if an exception ends the run.
         tmpObj.disposeCleanupable(pairs);
         return totalResult;
      }
      finally {
         tmpObj.disposeAll();
      }
   }
   
   private int countResolved(Map<String,PairState> mapToState) {
      return (int)mapToState.values().stream().filter((x)->(x.isPending())).count();
   }

   /**
    * Builds entries of (recorded alignment id, index of its partner alignment in the mate contig),
    * sorted by id. Example: if record A of pair p is stored and alignment B of p sits at index 7
    * of a mate contig, findMate gives A and the entry (A, 7) is added.
    */
   private IoList<Pair<String, Integer>> collectPairs(TemporaryObjectManager tmpObj, Activity a1, Map<String, PairState> mapToState, Set<Integer> contigs) throws InterruptedException {
      Activity a_id=a1.getChildActivity(10.0/11.0);
      IoListBuffer<Pair<String, Integer>> meeting = new IoListBuffer<>(new DefaultIoList<>());
      tmpObj.registerCleanupable(meeting.getList());
      List<Integer> clusterIdx = sortedClusterIndices(contigs);
      long max = totalSequenceCount(clusterIdx);
      for(Integer ci:clusterIdx) {
         AssemblySequenceCluster contig = getCluster(ci);
         int nAl = contig.getMatchCount();
         // Each contig's share of the scan progress is its match count divided by the summed
         // regular sequence counts of all mate contigs.
         Activity a_id_cluster = a_id.getChildActivity((double)nAl/(double)max);
         // idx counts every alignment, annotated or not, so it is the alignment's position in
         // iteration order, which emitPairs later passes to getMatch.
         int idx = 0;
         for(ScatteredLocalAlignment al:contig) {
            if(PairedEndInfoTools.hasPairedEndAnnotation(al)) {
               PairedEndAnnotation pai = PairedEndInfoTools.getPairedEndAnnotation(al);
               if(pai != null) {
                  String pairId = pai.getPairId(al);
                  if(mapToState.containsKey(pairId)) {
                     PairState ps = mapToState.get(pairId);
                     String findMate = ps.findMate(al.getId());
                     if(findMate != null) {
                        meeting.add(Pair.of(findMate, idx));
                        ps.markDone();
                     }
                  }
               }
            }
            idx++;
            a_id_cluster.setProgress(idx, nAl);
         }
      }
      meeting.flush();
      IoList<Pair<String,Integer>> toSort=meeting.getList();      
      Activity a_sort = a1.getChildActivity(1.0/11.0);
      // Scanning gets 10/11 of a1, and the sort by id gets the remaining 1/11.
      toSort.sort(Pair.leftComparator(), a_sort);
      return toSort;
   }

   private List<Integer> sortedClusterIndices(Set<Integer> contigs) {
      List<Integer> clusterIdx=new ArrayList<>(contigs);
      Collections.sort(clusterIdx);
      return clusterIdx;
   }

   private long totalSequenceCount(List<Integer> clusterIdx) {
      long max=0;
      for(Integer ci:clusterIdx) {
         AssemblySequenceCluster contig = getCluster(ci);
         max += SequenceTools.getSequenceCount(SequenceType.REGULAR, contig);
      }
      return max;
   }

   /**
    * Makes two passes over records. The first sorts by contig, mate contig and main start. The
    * second sorts by contig, mate contig and the partner index found under each record's pair id,
    * using -1 when no entry matches, so those records come first in their group.
    */
   private void sortRecordsByPartner(Activity activity, IoList<Pair<String, Integer>> pairs,IoListSearcher<Pair<String, Integer>> map) throws InterruptedException {
      // pre-sort by contig, mate contig and start
      Activity a_pre = activity.getChildActivity(0.2);
      records.sort((o,o1)->{ 
         int c=o.getContigIndex()-o1.getContigIndex();
         if(c!=0) {
            return c;
         }
         c=o.getMateIndex()-o1.getMateIndex();
         if(c!=0) {
            return c;
         }
         return o.getMainStart()-o1.getMainStart();
      }, a_pre);
      Activity a_partner = activity.getChildActivity(0.8);
      records.sort((o,o1)->{ 
         int c=o.getContigIndex()-o1.getContigIndex();
         if(c!=0) {
            return c;
         }
         c=o.getMateIndex()-o1.getMateIndex();
         if(c!=0) {
            return c;
         }
         int p0 = map.binarySearch(Pair.of(o.getPairId(), -1));
         int p1 = map.binarySearch(Pair.of(o1.getPairId(), -1));
   
         Integer partner0 = (p0 >= 0 ? pairs.get(p0).right() : -1);
         Integer partner1 = (p1 >= 0 ? pairs.get(p1).right() : -1);
   
         return partner0.compareTo(partner1);
   
      }, a_partner);
   } 
   
   
   /**
    * Walks the sorted records and skips those whose pair id is still pending. It loads a contig
    * only when its index differs from the previous record's, and fetches the mate alignment
    * through the entry keyed by the record's alignment id.
    */
   private void emitPairs(Activity activity, PairEndBrokenPairConsumer consumer, Map<String, PairState> mapToState, IoList<Pair<String, Integer>> pairs,IoListSearcher<Pair<String, Integer>> map) throws InterruptedException {
      int curContigIdx = -1;
      int curMateIdx = -1;
      int nEmitted = 0;
      AssemblySequenceCluster curContig = null;
      AssemblySequenceCluster curMate = null;
      for(BrokenPairRecord r:records) {
         if(mapToState.get(r.getPairId()).isPending()) {
            continue;
         }
         if(curContigIdx != r.getContigIndex()) {
            curContigIdx = r.getContigIndex();
            curContig = getCluster(curContigIdx);
         }
         if(curMateIdx != r.getMateIndex()) {
            curMateIdx = r.getMateIndex();
            curMate = getCluster(curMateIdx);
         }
         int rIdx = map.binarySearch(Pair.of(r.getAlignmentId(), -1));
         Integer mateAlIdx = pairs.get(rIdx).right();         
         ScatteredLocalAlignment mateAl = curMate.getMatch(mateAlIdx);
         ScatteredLocalAlignment main = curContig.getMatch(r.getAlignmentIndex());
         consumer.consume(curContig,main,curMate,mateAl);
         activity.checkStop();
         nEmitted++;
         // Progress is measured against all records, including the pending ones skipped above, so
         // it can stop short of the total.
         activity.setProgress(nEmitted, records.size());
      } 
   }

   private AssemblySequenceCluster getCluster(int i) {
      return source.getClusters().get(i);
   }

   /**
    * The source is the contig's container, or the contig itself when it has none; either way it
    * must be an AssemblySequenceClusterSource.
    */
   private AssemblySequenceClusterSource getSource(ScatteredLocalAlignment al) {
      ClcObject o=getClusterOf(al);
      ClcObject source = o.getContainerObject();
      if(source == null) {
         source = o;
      }
      if(source instanceof AssemblySequenceClusterSource) {
         return (AssemblySequenceClusterSource)source;       
      }
      throw new IllegalArgumentException("Match is not part of AssemblySequenceCluster source, so mate can't be found");
   }
   
   private AssemblySequenceCluster getClusterOf(ScatteredLocalAlignment al) {
      ClcObject contig = al.getContainerObject();
      if(contig == null) {
         throw new IllegalArgumentException("Match is not part of container, so mate can't be found");
      }
      if(!(contig instanceof AssemblySequenceCluster)) {
         throw new IllegalArgumentException("Match is not pair of AssemblySequenceCluster");
      }
      return (AssemblySequenceCluster)contig;      
   }
   
   /**
    * Returns the mate contig's position, or null when the annotation refers to a reference that is
    * not indexed for this source.
    */
   private Integer resolveMateContig(PairedEndAnnotation pi,int defaultValue) {
      Integer mateContigIdx = null;
      // From version 2 the annotation can name the mate reference. A known name wins, an unknown
      // name falls through to the reference number, and no name means the same contig.
      if(pi.getVersion()>=2) {
         if(pi.getReferenceName() != null) {
            // use the information here if it is available 
            mateContigIdx = contigIndexByName.get(pi.getReferenceName());            
         }
         else {
            // nothing, assume it is the same
            mateContigIdx = defaultValue;
         }
      }
      // Example: reference number -1 gives defaultValue; number 3 gives the contig whose
      // referenceNumber annotation is 3, or null if no contig has it.
      if(mateContigIdx == null) {
         // still not found - fall back to the reference number;
         // if it is a missing reference, use currentContig as the mate contig
         if(pi.getReferenceNr() == -1) {
            mateContigIdx = defaultValue;
         }
         else {
            mateContigIdx = contigIndexByRef.get(pi.getReferenceNr());            
         }
      }
      return mateContigIdx;
   }

   /**
    * Releases the record storage; the contig indexes and the source stay set.
    */
   public void cleanup() {
      if(records != null) {
         records.cleanup();
      }
   }

}
