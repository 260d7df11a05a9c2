/*
 * Gathers read mapping statistics as length distributions while CasMatchResults are put into it.
 * Each result holds one read or a read pair. put classifies each read as mapped single, mapped
 * broken (a pair member that mapped but not as a pair), mapped in a pair, or unmapped. It adds the
 * read's length to that distribution and to the all-reads distribution, and also to the total
 * mapped one when the read mapped. Paired matches add one insert size as well. Reference lengths
 * are taken once from the genome, and the getters return the live distributions, so they reflect
 * every put made so far.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingStats;
import com.zalvevio.genomics.base.algo.pairdist.InsertSizeCalculator;

import java.util.Iterator;

public class ReadMappingStatsCollector implements ReadMappingStats, Target<CasMatchResult> {
   /**
    * Lengths of every read seen, mapped or not.
    */
   private final FrequencyDistribution readLengths = new FrequencyDistribution();
   /**
    * Holds one entry per chromosome length and is filled only in the constructor.
    */
   private final FrequencyDistribution referenceLengths;
   private final FrequencyDistribution mappedSingleReadLengths;
   private final FrequencyDistribution mappedBrokenReadLengths;
   private final FrequencyDistribution mappedPairedReadLengths;
   private final FrequencyDistribution unmappedReadLengths;
   /**
    * One insert size per mapped pair, as computed by InsertSizeCalculator.
    */
   private final FrequencyDistribution pairedDistances;
   /**
    * Lengths of every mapped read, whatever its kind.
    */
   private final FrequencyDistribution totalMappedLengths = new FrequencyDistribution();

   public ReadMappingStatsCollector(Genome genome) {
      this.referenceLengths = new FrequencyDistribution();
      this.mappedSingleReadLengths = new FrequencyDistribution();
      this.mappedBrokenReadLengths = new FrequencyDistribution();
      this.mappedPairedReadLengths = new FrequencyDistribution();
      this.unmappedReadLengths = new FrequencyDistribution();
      this.pairedDistances = new FrequencyDistribution();
      Iterator it = genome.iterator();

      while(it.hasNext()) {
         Chromosome child = (Chromosome)it.next();
         this.referenceLengths.add(child.getLength());
      }

   }

   public long getUnmappedReadCount() {
      return this.unmappedReadLengths.getCummulativeCount();
   }

   /**
    * Counts reads, not pairs: one mapped single read plus one mapped pair gives 3.
    */
   public long getMappedReadCount() {
      return this.mappedSingleReadLengths.getCummulativeCount() + this.mappedBrokenReadLengths.getCummulativeCount() + this.mappedPairedReadLengths.getCummulativeCount();
   }

   @Override
   public void put(CasMatchResult result) {
      // Results with any other child count are ignored and add nothing.
      if (result.getChildCount() == 1) {
         // A null match info means the read did not map.
         if (result.getMatchInfo(0) == null) {
            this.addUnmapped(result.getReadClone(0));
         } else {
            this.addMappedSingle(result.getReadClone(0));
         }
      } else if (result.getChildCount() == 2) {
         CasBuilder.MatchInfo matchInfo1 = result.getMatchInfo(0);
         CasBuilder.MatchInfo matchInfo2 = result.getMatchInfo(1);
         if (matchInfo1 != null && matchInfo2 != null) {
            // Only the first read's match info decides whether both reads count as a pair; if it
            // is not paired, both reads count as broken.
            if (matchInfo1.isPaired()) {
               int distance = InsertSizeCalculator.insertSize(result);
               this.addMappedPair(result.getReadClone(0), result.getReadClone(1), distance);
            } else {
               this.addMappedBroken(result.getReadClone(0));
               this.addMappedBroken(result.getReadClone(1));
            }
         } else if (matchInfo1 != null) {
            this.addMappedBroken(result.getReadClone(0));
            this.addUnmapped(result.getReadClone(1));
         } else if (matchInfo2 != null) {
            this.addUnmapped(result.getReadClone(0));
            this.addMappedBroken(result.getReadClone(1));
         } else {
            this.addUnmapped(result.getReadClone(0));
            this.addUnmapped(result.getReadClone(1));
         }
      }

   }

   private void addUnmapped(BasicSequence seq) {
      this.readLengths.add(seq.getLength());
      this.unmappedReadLengths.add(seq.getLength());
   }

   private void addMappedSingle(BasicSequence seq) {
      this.readLengths.add(seq.getLength());
      this.totalMappedLengths.add(seq.getLength());
      this.mappedSingleReadLengths.add(seq.getLength());
   }

   private void addMappedBroken(BasicSequence seq) {
      this.readLengths.add(seq.getLength());
      this.totalMappedLengths.add(seq.getLength());
      this.mappedBrokenReadLengths.add(seq.getLength());
   }

   /**
    * Both reads go into each length distribution, but the insert size is added only once per pair.
    */
   private void addMappedPair(BasicSequence seq1, BasicSequence seq2, int distance) {
      this.readLengths.add(seq1.getLength());
      this.readLengths.add(seq2.getLength());
      this.totalMappedLengths.add(seq1.getLength());
      this.totalMappedLengths.add(seq2.getLength());
      this.mappedPairedReadLengths.add(seq1.getLength());
      this.mappedPairedReadLengths.add(seq2.getLength());
      this.pairedDistances.add(distance);
   }

   @Override
   public FrequencyDistribution getReadLengths() {
      return this.readLengths;
   }

   @Override
   public FrequencyDistribution getReferenceLengths() {
      return this.referenceLengths;
   }

   public FrequencyDistribution getMappedSingleReadLengths() {
      return this.mappedSingleReadLengths;
   }

   @Override
   public FrequencyDistribution getMappedBrokenReadLengths() {
      return this.mappedBrokenReadLengths;
   }

   @Override
   public FrequencyDistribution getMappedPairedReadLengths() {
      return this.mappedPairedReadLengths;
   }

   @Override
   public FrequencyDistribution getTotalMappedLengths() {
      return this.totalMappedLengths;
   }

   @Override
   public FrequencyDistribution getUnmappedReadLengths() {
      return this.unmappedReadLengths;
   }

   @Override
   public FrequencyDistribution getPairedDistances() {
      return this.pairedDistances;
   }
}
