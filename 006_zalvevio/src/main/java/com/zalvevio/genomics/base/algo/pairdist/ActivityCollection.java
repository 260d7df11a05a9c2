/*
 * Groups several progress activities so one phase can report to all read sets at once. Progress
 * writes go to every member, while reads come only from the first member, which is also passed to
 * the superclass as its activity.
 */
package com.zalvevio.genomics.base.algo.pairdist;

import com.zalvevio.api.base.process.AbstractActivity;
import com.zalvevio.api.base.process.Activity;

import java.util.List;

public final class ActivityCollection extends AbstractActivity {
   List<? extends Activity> activitiesList;

   public ActivityCollection(List<? extends Activity> activities) {
      super(activities != null && activities.size() > 0 ? activities.get(0) : null);
      if(activities != null && activities.size() != 0) {
         this.activitiesList = activities;
      } else {
         throw new IllegalArgumentException("At least one activity must be given");
      }
   }

   protected Activity createChildActivity() {
      throw new UnsupportedOperationException();
   }

   public synchronized double getProgress() {
      return this.activitiesList.get(0).getProgress();
   }

   /**
    * Any value outside 0..1 becomes 1.0 rather than being clamped, so both -0.2 and 1.5 mark every
    * member complete.
    */
   public synchronized void setProgress(double progress) {
      if(progress < 0.0D || progress > 1.0D) {
         progress = 1.0D;
      }

      for(Activity activity : this.activitiesList) {
         activity.setProgress(progress);
      }

   }
}
