/*
 * Stores integer counts in a dense array indexed from a minimum value, built from a raw array or
 * from a FrequencyDistribution. Offers range-checked lookups, a total, an averaged count over a
 * window and a text dump.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.math.FrequencyDistribution;

public class FrequencyCollection {
   /**
    * offset is the negated minimum, so element x lives at counts[offset + x]; with a minimum of 5,
    * element 7 is at index 2.
    */
   int offset;
   int[] counts;

   public FrequencyCollection(int minIndex, int[] counts) {
      this.offset = -minIndex;
      this.counts = counts;
   }

   public FrequencyCollection(FrequencyDistribution fd) {
      int min = fd.getMin().intValue();
      int max = fd.getMax().intValue();
      this.offset = -min;
      this.counts = new int[max - min + 1];

      for(Long dist : fd.elementSet()) {
         int count = (int)fd.getCount(dist);
         this.counts[this.offset + dist.intValue()] = count;
      }

   }

   public int getMin() {
      return -this.offset;
   }

   public int getMax() {
      // Returns min plus length, one above the last stored element. Loops here run up to it
      // inclusively, and that extra step reads 0 from getCount.
      return -this.offset + this.counts.length;
   }

   public int getLength() {
      return this.counts.length;
   }

   public int getCount(int element) {
      int index = this.offset + element;
      if(index >= 0 && index < this.counts.length) {
         return this.counts[index];
      }
      return 0;
   }

   public long getSum() {
      long sum = 0L;
      for(int i = this.getMin(); i <= this.getMax(); ++i) {
         long count = (long)this.getCount(i);
         sum += count;
      }
      return sum;
   }

   /**
    * Averages the counts, not the distances, of bins from minDist to maxDist whose count is at
    * least minCount. Counts 3, 8 and 10 with minCount 5 give 9.0; no qualifying bin gives 0.
    */
   public double calcLimitedAverage(int minCount, int minDist, int maxDist) {
      long occurrences = 0L;
      long sum = 0L;
      for(int i = Math.max(this.getMin(), minDist); i <= Math.min(this.getMax(), maxDist); ++i) {
         long count = this.getCount(i);
         if(count >= minCount) {
            occurrences += 1L;
            sum += count;
         }
      }
      if(occurrences == 0) {
         return 0;
      }
      return (double)sum / (double)occurrences;
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      for(int i = this.getMin(); i <= this.getMax(); ++i) {
         long count = (long)this.getCount(i);
         sb.append(i);
         sb.append("=");
         sb.append(count);
         sb.append("; ");
      }
      return sb.toString();
   }
}
