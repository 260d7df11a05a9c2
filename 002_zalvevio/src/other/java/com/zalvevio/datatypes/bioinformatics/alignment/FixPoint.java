package com.zalvevio.datatypes.bioinformatics.alignment;

/**
 * Class representing a fixpoint between two sequences, so their coordinates
 * as they appear in the sequences (!) are stored. Comparable to make the list sortable.
 */
public class FixPoint implements Comparable<FixPoint> {
   /**
    * The fields are public and mutable. Changing them after a list has been sorted leaves that
    * list out of order.
    */
   public int firstStart;
   public int firstEnd;
   public int secondStart;
   public int secondEnd;

   public FixPoint(int firstStart, int firstEnd, int secondStart, int secondEnd) {
      this.firstStart = firstStart;
      this.firstEnd = firstEnd;
      this.secondStart = secondStart;
      this.secondEnd = secondEnd;
   }

   /**
    * Orders by firstStart, then firstEnd, then secondStart, then secondEnd. FixPointTools relies
    * on this order to scan matched fixpoints left to right.
    */
   @Override
   public int compareTo(FixPoint o) {
      if (firstStart - o.firstStart != 0) {
         return  firstStart - o.firstStart;
      }
      if (firstEnd - o.firstEnd != 0) {
         return  firstEnd - o.firstEnd;
      }
      if (secondStart - o.secondStart != 0) {
         return  secondStart - o.secondStart;
      }
      return  secondEnd - o.secondEnd;
   }

   /**
    * For debugging.
    */
   @Override
   public String toString() {
      return "(" + firstStart + "/" + firstEnd + ", " + secondStart + "/" + secondEnd + ')'; //$NON-NLS-1$ //$NON-NLS-2$
   }
}
