/*
 * Drives a multi-step wizard: it holds the current step, a history stack of visited steps,
 * listeners, and a map of saved step state keyed by each step's unique ID. Moving forward pushes
 * the next step onto the history and then switches to it, while moving back pops the history and
 * switches to the new top. setCurrentStep is the single switch point: it commits and saves the old
 * step, then restores state into the new step and notifies listeners. Listeners get the current
 * step and the finishable, nextable and previous flags through the fire methods, and the
 * constructor picks the first step later on the Swing event thread.
 */
package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.help.HelpBroker;
import javax.swing.SwingUtilities;

public abstract class ClcWizardModel
implements Cleanupable {
    private ClcWizardStepModel currentStep = null;
    /**
     * After each move the current step sits on top of this stack, and canPrevious needs at least
     * two entries.
     */
    private ClcStack<ClcWizardStepModel> stepHistory = new ClcStack();
    private List<ClcWizardListener> listeners = new CopyOnWriteArrayList<ClcWizardListener>();
    private ClcWizardListener stepListener;
    private ClcStackListener stackListener;
    private boolean finishable = false;
    /**
     * Maps a step's unique ID to the state its saveModel returned, so a step revisited later gets
     * that state back through loadModel.
     */
    private HashMap<String, HashMap<?, ?>> stepStates = new HashMap();
    private HelpBroker helpBroker;
    private String helpPropertyId;
    private WorkbenchManager manager;
    /**
     * True only while previousStep runs the view commit, so the commit code can ask
     * isMovingBackwards and tell a backward move from a forward one.
     */
    private boolean isMovingBackwards = false;

    public ClcWizardModel(WorkbenchManager manager) {
        this(manager, null);
    }

    public ClcWizardModel(WorkbenchManager manager, String helpPropertyId) {
        boolean bl = ClcWizardStepModel.a;
        this.manager = manager;
        if (!bl) {
            if (manager != null) {
                this.helpBroker = manager.getHelpBroker();
                this.helpPropertyId = helpPropertyId;
            }
            // Attached only to the current step; each step update re-evaluates finishable against
            // the history and re-fires the next and previous flags.
            this.stepListener = new ClcWizardListenerAdapter(){

                @Override
                public void update() {
                    super.update();
                    ClcWizardModel.this.fireFinishable(ClcWizardModel.this.isFinishable(ClcWizardModel.this.stepHistory));
                    ClcWizardModel.this.fireNextable();
                    ClcWizardModel.this.firePreviousable();
                }
            };
            // Forwards each new stack content list to every wizard listener as historyChanged.
            this.stackListener = new ClcStackListener(){

                public void update(List newStackValues) {
                    boolean bl = ClcWizardStepModel.a;
                    Iterator iterator = ClcWizardModel.this.listeners.iterator();
                    while (iterator.hasNext()) {
                        ClcWizardListener listener = (ClcWizardListener)iterator.next();
                        listener.historyChanged(newStackValues);
                        if (bl) break;
                    }
                }
            };
            this.stepHistory.addListener(this.stackListener);
            // Deferring this lets the subclass constructor finish before getFirstStep runs through
            // next().
            SwingUtilities.invokeLater(new Runnable(){

                @Override
                public void run() {
                    boolean dummy = false;
                    // With no current step yet, next() returns getFirstStep, and because oldStep
                    // is null no commit takes place.
                    ClcWizardModel.this.setCurrentStep(ClcWizardModel.this.next(), dummy);
                    // The first step is pushed after becoming current, so the history starts with
                    // one entry and canPrevious reports false.
                    ClcWizardModel.this.stepHistory.push(ClcWizardModel.this.getCurrentStep());
                    ClcWizardModel.this.fireFinishable(ClcWizardModel.this.isFinishable());
                }
            });
        }
    }

    public final WorkbenchManager getManager() {
        return this.manager;
    }

    public final boolean isFinishable() {
        return this.isFinishable(this.stepHistory);
    }

    public abstract boolean isFinishable(ClcStack<ClcWizardStepModel> history);

    /**
     * Switching to the step that is already current does nothing. Otherwise the old step is exited
     * and committed between beginCommit and endCommit. If the commit fails, the method returns
     * before the step changes. Example: going from A to B with forceCommit false while A's view
     * commit returns false leaves A current and saves nothing.
     */
    protected final void setCurrentStep(ClcWizardStepModel step, boolean forceCommit) {
        boolean bl = ClcWizardStepModel.a;
        ClcWizardStepModel oldStep = this.getCurrentStep();
        if (!bl) {
            if (oldStep == step) {
                return;
            }
            if (oldStep != null) {
                oldStep.stepExited();
                oldStep.beginCommit();
                // The net result is forceCommit OR the view's commit result, and the view commit
                // is skipped entirely when the commit is forced.
                boolean forceCommit2 = forceCommit;
                if (!bl) {
                    if (!forceCommit2) {
                        boolean commitOK = oldStep.getView().commit();
                        if (!bl) {
                            if (!commitOK) {
                                forceCommit2 = false;
                            } else {
                                forceCommit2 = true;
                            }
                        }
                    } else {
                        forceCommit2 = true;
                    }
                }
                boolean okNow = forceCommit2;
                if (!bl) {
                    oldStep.endCommit();
                    if (!okNow) {
                        return;
                    }
                    // The old step's state is saved only after a successful commit, under its
                    // unique ID.
                    this.stepStates.put(oldStep.getUniqueStepID(), oldStep.saveModel());
                }
            }
            this.currentStep = step;
            this.currentStep.setModel(this);
        }
        if (!bl) {
            if (oldStep != null) {
                oldStep.removeListener(this.stepListener);
            }
            this.currentStep.addListener(this.stepListener);
            // The map lookup gives null for a step that has never been saved, so loadModel must
            // accept null.
            this.currentStep.loadModel(this.stepStates.get(this.currentStep.getUniqueStepID()));
            this.fireCurrentStep(oldStep, this.currentStep);
            oldStep = this.currentStep;
        }
        // stepEntered runs only after listeners have seen the change, and the three flags are then
        // re-fired for the new step.
        oldStep.stepEntered();
        this.firePreviousable();
        this.fireNextable();
        this.fireFinishable(this.isFinishable());
    }

    /**
     * Walks the chain of next() steps after the current one until it reaches null, giving each
     * step the model and its saved state so that steps never visited still get a model.
     */
    private void finishAllSteps() {
        boolean bl = ClcWizardStepModel.a;
        ClcWizardStepModel step = this.currentStep.next();
        while (step != null) {
            step.setModel(this);
            step.loadModel(this.stepStates.get(step.getUniqueStepID()));
            step = step.next();
            if (bl) break;
        }
    }

    /**
     * Listeners are notified only when the stored value actually changes.
     */
    public final void setFinishable(boolean finishable) {
        boolean bl = ClcWizardStepModel.a;
        if (!bl) {
            if (this.finishable == finishable) {
                return;
            }
            this.finishable = finishable;
        }
        this.fireFinishable(finishable);
    }

    public final ClcWizardStepModel getCurrentStep() {
        return this.currentStep;
    }

    public final List<ClcWizardStepModel> getStepHistory() {
        return this.stepHistory.getStackContents();
    }

    public final ClcStack<ClcWizardStepModel> getStepHistoryStack() {
        return this.stepHistory;
    }

    protected abstract ClcWizardStepModel getFirstStep();

    /**
     * If there is no current step yet, this returns the first step; otherwise it returns whatever
     * the current step's next() returns.
     */
    protected final ClcWizardStepModel next() {
        boolean bl = ClcWizardStepModel.a;
        ClcWizardStepModel clcWizardStepModel = this.getCurrentStep();
        if (!bl) {
            if (clcWizardStepModel == null) {
                return this.getFirstStep();
            }
            clcWizardStepModel = this.getCurrentStep().next();
        }
        return clcWizardStepModel;
    }

    /**
     * Listeners hear userFinishes before the remaining steps are loaded and the current step is
     * exited. A current step must exist.
     */
    public void finish() {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.userFinishes();
            if (bl) {
                return;
            }
            if (bl) break;
        }
        this.finishAllSteps();
        this.currentStep.stepExited();
    }

    public void cancel() {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.userCancels();
            if (bl) break;
        }
    }

    /**
     * The view commit runs first, and the step must also report itself committable. Because push
     * does not change the current step, both next() calls return the same step. Example: with
     * history [A] and A.next() returning B, the history becomes [A, B] and B becomes current with
     * a forced commit, so A's view is not committed a second time.
     */
    public final void nextStep() throws ClcWizardException {
        if (this.getCurrentStep().getView().commit()) {
            if (this.getCurrentStep().isCommitable()) {
                this.stepHistory.push(this.next());
                this.setCurrentStep(this.next(), true);
            }
        }
    }

    public void previousStep() {
        this.isMovingBackwards = true;
        // The commit result is ignored, so going back is never blocked by a failed commit.
        this.getCurrentStep().getView().commit();
        this.isMovingBackwards = false;
        // Popping removes the current step and peek gives the one before it. Example: [A, B]
        // becomes [A] and A becomes current, forced, without another commit.
        this.stepHistory.pop();
        this.setCurrentStep(this.stepHistory.peek(), true);
    }

    public boolean isMovingBackwards() {
        return this.isMovingBackwards;
    }

    /**
     * Returns false when the current step is not committable; otherwise returns whether a
     * following step exists. This uses the same logic as isNextable.
     */
    public final boolean canProgressNext() {
        boolean bl = ClcWizardStepModel.a;
        ClcWizardStepModel clcWizardStepModel = this.getCurrentStep();
        if (!bl) {
            if (!clcWizardStepModel.isCommitable()) {
                return false;
            }
            clcWizardStepModel = this.next();
        }
        return clcWizardStepModel != null;
    }

    /**
     * A listener added late gets the current state replayed on the event thread, with null as the
     * old step.
     */
    public final void addListener(final ClcWizardListener listener) {
        this.listeners.add(listener);
        SwingUtilities.invokeLater(new Runnable(){

            @Override
            public void run() {
                listener.currentStep(null, ClcWizardModel.this.getCurrentStep());
                listener.finishableChanged(ClcWizardModel.this.isFinishable());
                listener.nextableChanged(ClcWizardModel.this.isNextable());
                listener.previousChanged(ClcWizardModel.this.canPrevious());
            }
        });
    }

    public final void removeListener(ClcWizardListener listener) {
        this.listeners.remove(listener);
    }

    protected final void fireCurrentStep(ClcWizardStepModel oldStep, ClcWizardStepModel newStep) {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.currentStep(oldStep, newStep);
            if (bl) break;
        }
    }

    protected final void fireFinishable(boolean finishable) {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.finishableChanged(finishable);
            if (bl) break;
        }
    }

    protected final void fireNextable() {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.nextableChanged(this.isNextable());
            if (bl) break;
        }
    }

    protected final boolean isNextable() {
        boolean bl = ClcWizardStepModel.a;
        ClcWizardStepModel clcWizardStepModel = this.getCurrentStep();
        if (!bl) {
            if (!clcWizardStepModel.isCommitable()) {
                return false;
            }
            clcWizardStepModel = this.next();
        }
        return clcWizardStepModel != null;
    }

    protected final void firePreviousable() {
        boolean bl = ClcWizardStepModel.a;
        for (ClcWizardListener listener : this.listeners) {
            listener.previousChanged(this.canPrevious());
            if (bl) break;
        }
    }

    public final boolean canPrevious() {
        boolean bl = ClcWizardStepModel.a;
        int n = this.stepHistory.size();
        if (!bl) {
            // Turns the history size into 1 when it is above one and 0 otherwise. Example: size 2
            // gives 1, so canPrevious is true; size 1 gives 0, so it is false.
            n = n > 1 ? 1 : 0;
        }
        return (n & 1) != 0;
    }

    @Override
    public void cleanup() {
        this.getCurrentStep().stepExited();
        this.getCurrentStep().removeListener(this.stepListener);
        this.stepHistory.removeListener(this.stackListener);
        this.listeners.clear();
    }

    public abstract String getDescription();

    /**
     * Stores the current step's saveModel output under its ID, and does nothing when there is no
     * current step.
     */
    public final void saveStepState() {
        boolean bl = ClcWizardStepModel.a;
        if (!bl) {
            if (this.getCurrentStep() == null) {
                return;
            }
        }
        HashMap<String, HashMap<?, ?>> states = this.stepStates;
        if (!bl) {
            if (states != null) {
                this.stepStates.put(this.getCurrentStep().getUniqueStepID(), this.getCurrentStep().saveModel());
            }
        }
    }

    /**
     * Replaces the whole state map, so later saves and loads use the map passed in.
     */
    public final void setStepStates(HashMap stepStates) {
        this.stepStates = stepStates;
    }

    public final HashMap getStepStates() {
        return this.stepStates;
    }

    public final void setHelpBroker(HelpBroker broker) {
        this.helpBroker = broker;
    }

    public final HelpBroker getHelpBroker() {
        return this.helpBroker;
    }

    public final String getHelpPropertyId() {
        return this.helpPropertyId;
    }

}
