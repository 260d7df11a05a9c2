/*
 * Tracks progress for an algorithm's steps under one required parent activity. Each step is first
 * registered with a relative size and visibility in the fraction calculator and given a display
 * name. startActivity then posts that name as status and hands out a child activity sized by the
 * step's fraction. finishActivity marks the child complete. The parent is asked whether to stop
 * both when a step starts and when it finishes.
 */
package com.zalvevio;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.FractionCalculator;

import java.security.InvalidParameterException;
import java.util.HashMap;

/**
 * A simpler wrapper around activities that captures status for the actual work
 * being done.
 */
public class AlgoActivityTracker {

    /**
     * Calculates fraction done for the algo.
     */
    private final FractionCalculator fractionCalculator = new com.zalvevio.api.base.process.FractionCalculator();

    private OutputHandler outputHandler;

    /**
     * Activity that are for the algo as a whole. We use a parentActivity.
     */
    private Activity parentActivity;

    /**
     * Map string identifiers on to the algorithm name for use in the API.
     */
    private final HashMap<String, String> activityNames;

    /**
     * Active child activities for this algo.
     */
    private final HashMap<String, Activity> childActivities;

    /**
     * Algo sending the out tracking for.
     */
    private Algo algo;

    /**
     * The maps are created before the null check; only parentActivity is required, and when algo
     * or outputHandler is null, startActivity skips posting status.
     */
    public AlgoActivityTracker(Activity parentActivity, Algo algo, OutputHandler outputHandler) {
        activityNames = new HashMap<>();
        childActivities = new HashMap<>();

        if (parentActivity == null) {
            throw new InvalidParameterException("parentActivity cannot be null");
        }

        this.parentActivity = parentActivity;
        this.algo = algo;
        this.outputHandler = outputHandler;
    }

    /**
     * A null name keeps any earlier name, or falls back to the identifier on first registration.
     * For example, ("align", 3, true, "Aligning") then ("align", 5, true, null) resizes the step
     * but keeps "Aligning".
     */
    public void setActivityWithName(String identifier, int relativeActivitySize, boolean visible, String activityName) {
        fractionCalculator.set(identifier, relativeActivitySize, visible);
        if (activityName != null) {
            activityNames.put(identifier, activityName);
        } else if (!activityNames.containsKey(identifier)) {
            activityNames.put(identifier, identifier);
        }
    }

    public void setActivityPresent(String identifier, int relativeActivitySize, boolean visible) {
        setActivityWithName(identifier, relativeActivitySize, visible, null);
    }

    public void setActivityFraction(String identifier, int relativeActivitySize) {
        setActivityWithName(identifier, relativeActivitySize, true, null);
    }

    /**
     * Unregistered identifiers are ignored rather than added to the calculator.
     */
    public void setActivityVisibility(String identifier, boolean visible) {
        if (activityNames.containsKey(identifier)) {
            fractionCalculator.setIsPresent(identifier, visible);
        }
    }

    /**
     * Only renames steps that are already registered; a null name leaves the old one in place.
     */
    public void updateActivityName(String identifier, String activityName) {
        if (activityNames.containsKey(identifier) && activityName != null) {
            if (activityNames.containsKey(identifier)) {
                activityNames.put(identifier, activityName);
            }
        }
    }

    /**
     * The stop check runs before the lookup, so it applies even to unknown identifiers, which
     * return null.
     */
    public Activity startActivity(String identifier) throws InterruptedException {
        parentActivity.checkStop();
        if (!activityNames.containsKey(identifier)) {
            return null;
        }

        // Extract status
        String activityName = activityNames.get(identifier);
        parentActivity.setCurrentActivity(activityName);
        if (this.outputHandler != null && this.algo != null) {
            this.outputHandler.postStatus(activityName, this.algo);
        }

        // The child takes the share of the parent's progress that the calculator reports for this
        // identifier.
        Activity nextActivity = parentActivity.getChildActivity(fractionCalculator.getFraction(identifier));

        // Starting the same identifier again replaces the stored child, so only the latest one can
        // be finished.
        childActivities.put(identifier, nextActivity);
        return nextActivity;
    }

    public void finishActivity(String identifier) throws InterruptedException {
        // Identifiers never started, or already finished and removed, return quietly.
        if (!childActivities.containsKey(identifier)) {
            return;
        }

        Activity activity = childActivities.get(identifier);
        childActivities.remove(identifier);


        // The child is completed before the stop check, so its progress is recorded even when a
        // stop follows.
        activity.setProgress(1.0);

        parentActivity.checkStop();
    }

}
