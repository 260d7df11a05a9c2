package com.zalvevio.process;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.FractionCalculator;

import java.security.InvalidParameterException;
import java.util.HashMap;

public class ActivityPhaseHelper {

    private final FractionCalculator fc = new FractionCalculator();
    private OutputHandler handler;
    private Activity parentActivity;
    private Algo ownerAlgo;
    /**
     * The keys of this map double as the set of specified phases. setEnabled, setMessage and
     * beginPhase ignore any id not present here.
     */
    final private HashMap<String, String> idToMsg = new HashMap<String, String>();
    /**
     * Holds phases that have begun but not ended. Beginning a phase again replaces its entry, and
     * endPhase then never completes the earlier child activity.
     */
    final private HashMap<String, Activity> idToOpenActivity = new HashMap<String, Activity>();

    public ActivityPhaseHelper(Activity parentActivity, Algo ownerAlgo, OutputHandler handler) {
        if (parentActivity == null) {
            throw new InvalidParameterException("parentActivity cannot be null");
        }
        this.parentActivity = parentActivity;
        this.ownerAlgo = ownerAlgo;
        this.handler = handler;

    }

/*
An  ActivityPhaseHelper is used to provide a convinient wrapper around the 
Activity.getChildActivity() functionality.
Multiple "phases" can be specified, each phase could be the processing of an output (and possibly preceeding inputs),
or something else as appropriate.
The phases are then relative to each other and will automatically be proportional (ie. a phase with a high weight
will get a bigger space in the progress bar than a phase with a low weight)
 */

    public void specifyPhase(String phaseID, int weight, boolean enabled, String msg) {
        // Specifying an existing id again overwrites its weight and enabled state.
        fc.set(phaseID, weight, enabled);
        // A null message keeps an earlier message for this id. Only on first specification does it
        // default to the id itself.
        if (msg == null) {
            if (!idToMsg.containsKey(phaseID)) {
                idToMsg.put(phaseID, phaseID);
            }
        } else {
            idToMsg.put(phaseID, msg);
        }
    }

    /**
     * The default msg is simply the phaseID
     * @param phaseID the id of the phase
     * @param weight the relative weight of the phase
     * @param enabled if true, the phase is enabled
     */
    public void specifyPhase(String phaseID, int weight, boolean enabled) {
        specifyPhase(phaseID, weight, enabled, null);
    }

    /**
     * creates an enabled phase with no msg
     * The default msg is simply the phaseID
     * @param phaseID the id of the phase
     * @param weight the relative weight of the phase
     */
    public void specifyPhase(String phaseID, int weight) {
        specifyPhase(phaseID, weight, true, null);
    }

    /**
     * Sets the enable state of a phase not previously specified has no effect
     * @param phaseID the id of the phase
     * @param enabled if true, the phase is enabled
     */
    public void setEnabled(String phaseID, boolean enabled) {
        if (idToMsg.containsKey(phaseID)) {
            fc.setIsPresent(phaseID, enabled);
        }
    }

    /**
     * sets the message of a phase not previously specified has no effect
     * @param phaseID the id of the phase
     * @param msg the new msg, msg=null has no effect
     */
    public void setMessage(String phaseID, String msg) {
        if (idToMsg.containsKey(phaseID) && msg != null) {
            if (idToMsg.containsKey(phaseID)) {
                idToMsg.put(phaseID, msg);
            }
        }
    }

    /**
     * begins a phase and returns the child-activity representing this phase
     * if the phase was not specified, null is returned
     * @param phaseID the id of the phase
     * @return the child-activity of the phase, or null
     * @throws InterruptedException
     */
    public Activity beginPhase(String phaseID) throws InterruptedException {
        // The stop check runs before the lookup, so a stop request is honoured even for an
        // unspecified phase.
        parentActivity.checkStop();

        if (!idToMsg.containsKey(phaseID)) {
            return null;
        }
        String displayString = idToMsg.get(phaseID);
        parentActivity.setCurrentActivity(displayString);
        // Only parentActivity is required. Status is posted only when both a handler and an owner
        // algorithm were given.
        if (handler != null && ownerAlgo != null) {
            handler.postStatus(displayString, ownerAlgo);
        }
        // The child's share of the parent follows the relative weights. For example, weights 1 and
        // 3 give a quarter and three quarters of the progress.
        Activity result = parentActivity.getChildActivity(fc.getFraction(phaseID));
        idToOpenActivity.put(phaseID, result);
        return result;
    }

    /**
     * ends the given phase; has no effect if the phase was not begun
     * @param phaseID the id of the phase
     * @throws InterruptedException
     */
    public void endPhase(String phaseID) throws InterruptedException {
        if (!idToOpenActivity.containsKey(phaseID)) {
            return;
        }
        Activity a = idToOpenActivity.get(phaseID);
        // Removing the entry first makes a repeated endPhase for the same id a no-op.
        idToOpenActivity.remove(phaseID);
        a.setProgress(1);
        // The stop check comes after the phase is marked complete, so a finished phase shows full
        // progress even if the run stops.
        parentActivity.checkStop();
    }
}
