/*
 * Accumulates three long counters (total, processed and succeeded elements) and derives ignored
 * and failed counts and their ratios over the total. Statistics from several sources merge by
 * adding them field by field, either through add or through the collection constructor. No
 * ordering between the counters is enforced, so derived values can be negative.
 */
package com.zalvevio.genomics.base.algo.localrealignment.util;

import java.util.Collection;

/**
 * A class to collect a total count and counts of processed and successfully processed elements.
 */
public class CountStatistic
{

   private long total;
   private long processed;
   private long succeeded;

   public CountStatistic()
   {
   }

   /**
    * Sums the sub-statistics field by field through add; an empty collection leaves all counters
    * at zero.
    */
   public CountStatistic(Collection<CountStatistic> subStatistics)
   {
      for (CountStatistic s : subStatistics)
      {
         add(s);
      }
   }

   public void clear()
   {
      total      = 0;
      processed  = 0;
      succeeded  = 0;
   }

   /**
    * Adds each of the delta's three counters to this one's; the delta itself is left unchanged.
    */
   public void add(CountStatistic delta)
   {
      total     += delta.total;
      processed += delta.processed;
      succeeded += delta.succeeded;
   }

   public long getTotal()
   {
      return total;
   }

   public long getProcessed()
   {
      return processed;
   }

   public long getSucceeded()
   {
      return succeeded;
   }

   public void setTotal(long total)
   {
      this.total = total;
   }

   public void setProcessed(long processed)
   {
      this.processed = processed;
   }

   public void setSucceeded(long succeeded)
   {
      this.succeeded = succeeded;
   }

   public void incrementTotal()
   {
      total++;
   }

   public void incrementProcessed()
   {
      processed++;
   }

   public void incrementSucceeded()
   {
      succeeded++;
   }

   public void decrementTotal()
   {
      total--;
   }

   public void decrementProcessed()
   {
      processed--;
   }

   public void decrementSucceeded()
   {
      succeeded--;
   }

   public void addTotal(long delta)
   {
      total += delta;
   }

   public void addProcessed(long delta)
   {
      processed += delta;
   }

   public void addSucceeded(long delta)
   {
      succeeded += delta;
   }

   /**
    * Counts elements that were never processed; for example, total 10 and processed 7 gives 3.
    */
   public long getIgnored()
   {
      return total - processed;
   }

   /**
    * Counts processed elements that did not succeed; for example, processed 7 and succeeded 5
    * gives 2.
    */
   public long getFailed()
   {
      return processed - succeeded;
   }

   /**
    * Float division by total, for example 7/10 = 0.7; when total is 0 the result is NaN or
    * infinite.
    */
   public float getProcessedRatio()
   {
      return ((float) processed) / ((float) total);
   }

   public float getSucceededRatio()
   {
      return ((float) succeeded) / ((float) total);
   }

   public float getIgnoredRatio()
   {
      return ((float) getIgnored()) / ((float) total);
   }

   public float getFailedRatio()
   {
      return ((float) getFailed()) / ((float) total);
   }
}
