/*
 * Tracks progress across a pipeline's concurrently running activities and pushes the combined
 * fraction to an optional algorithm activity. Live activities are held in a set, while finished
 * ones are only counted. Every method is synchronized on the counter, so measurers created here
 * may call back in from any thread.
 */
package com.zalvevio.api.clc.pipeline.internal;

import com.zalvevio.api.base.process.Activity;

import java.util.HashSet;
import java.util.Set;

public class PipelineLocalProgressionCounter {

    private Set<Activity> activities = new HashSet<Activity>();

    private int finishedActivities;

    //There is no guarantee that we know how many activities we will 
    //start.
    private int totalActivities = -1;

    private Activity algoActivity;

    public PipelineLocalProgressionCounter(Activity algoActivity) {
        this.algoActivity = algoActivity;

    }

    public synchronized void addActivity(Activity activity) {
        this.activities.add(activity);
    }

    /**
     * Counts a finish on every call, even for an activity never added, and then pushes the new
     * ratio if an algorithm activity exists.
     */
    public synchronized void endActivity(Activity activity) {
        this.activities.remove(activity);
        this.finishedActivities += 1;
        if (null != algoActivity) {
            algoActivity.setProgress(this.computeProgress());
        }
    }

    public synchronized void setTotalActivities(int activityCount) {
        totalActivities = activityCount;
    }

    /**
     * Returns 0 while the total is unknown; otherwise, for example, a total of 4 with one finished
     * and two live activities reporting 0.5 and 0.25 gives (1 + 0.75) / 4 = 0.4375.
     */
    public synchronized double computeProgress() {
        if (totalActivities == -1) {
            return 0;
        }
        double completed = finishedActivities;

        for (Activity a : activities) {
            completed += a.getProgress();
        }
        return completed / (double) totalActivities;
    }

    /**
     * Registers the new measurer as live, so its own progress feeds computeProgress until
     * endActivity is called for it.
     */
    public synchronized TaskProgressMeasurer createTaskProgressMeasurer() {
        TaskProgressMeasurer m = new TaskProgressMeasurer(algoActivity, this);
        addActivity(m);
        return m;
    }
}
