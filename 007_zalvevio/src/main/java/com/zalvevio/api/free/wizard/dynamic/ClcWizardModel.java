package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.ClcStackListener;
import com.zalvevio.api.free.datatypes.framework.history.ClcStack;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * A ClcWizardModel implements the following simple wizard structure.
 * A model has a list of steps where the next step after a step is
 * decided by the ClcWizardStepModel.
 *
 * To implement a wizard you have to write at least two classes:
 * A ClcWizardModel and at least one ClcWizardStepModel.
 *
 * A typical wizard will have a ClcWizardModel implement at least the
 * following:
 * <ul>
 * <li>The method {@link #isFinishable(ClcStack)} needs implementation</li>
 * <li>The method {@link #getFirstStep()} needs implementation</li>
 * <li>The method {@link #getDescription()} needs implementation</li>
 * <li>The method {@link #finish()} is typically overridden to do the actual work</li>
 * </ul>
 * <p>
 * The ClcWizardModel provides a somewhat higher level API for interacting
 * with step models. At the simple level are the
 * {@link #nextStep()} and {@link #previousStep()}
 * methods. To check the position in the step sequence of a wizard you may
 * use {@link #canPrevious()}, {@link #isFinishable()}, {@link #canProgressNext()}.
 * <p>
 * At a more detailed level is {@link #setCurrentStep(ClcWizardStepModel, boolean)} which
 * will set the current step and do the necessary housekeeping on the steps.
 * <p>
 * The wizard model keeps track of the visited steps in a ClcStack, which
 * has a listener model: {@link #getStepHistoryStack()}. The step model history is
 * initialized with the first step after construction of the wizard.
 * <p>
 * Any ClcWizardModel can be cleaned up using the cleanup() method. The typical
 * operation is when a user presses cancel or finish in the view. It should
 * release references to external objects.
 *
 * @see #currentStep
 *
 */
public abstract class ClcWizardModel implements Cleanupable
{
	private ClcWizardStepModel currentStep = null;
	private final ClcStack<ClcWizardStepModel> stepHistory = new ClcStack<ClcWizardStepModel>();
	/**
	 * Starts as null and stays null until the first step is set by the task queued in the
	 * constructor. Most methods below read getCurrentStep() without a null check, so they need
	 * that task to have run.
	 */
	private final List<ClcWizardListener> listeners = new CopyOnWriteArrayList<ClcWizardListener>();
	private final ClcWizardListener stepListener;
	private final ClcStackListener<ClcWizardStepModel> stackListener;

	private boolean finishable = false;
	private State stepStates = new State();
	private String helpPropertyId;
	private String helpSetName;
	private final WorkbenchManager manager;
	private boolean isMovingBackwards = false;
	private Boolean remote;

	private boolean cleaned = false;

	public ClcWizardModel(WorkbenchManager manager)
	{
		this(manager, null, null);
	}

	public ClcWizardModel(WorkbenchManager manager, String helpPropertyId)
	{
		this(manager, null, helpPropertyId);
	}

	public ClcWizardModel(WorkbenchManager manager, String helpSetName, String helpPropertyId)
	{
		this.manager = manager;
		if (manager != null)
		{
			this.helpPropertyId = helpPropertyId;
			this.helpSetName = helpSetName;
		}

		// This listener is attached only to the current step. It is moved from step to step by
		// setCurrentStep. Every update from that step re-evaluates the button states and pushes
		// the step's help ids and restore flag to all wizard listeners.
		stepListener = new ClcWizardListenerAdapter()
		{
			@Override
			@SuppressWarnings("synthetic-access")
			public void update()
			{
				super.update();
				fireFinishable(isFinishable(stepHistory));
				fireNextable();
				firePreviousable();
				final String currentStepHelpSetName = getCurrentStep().getHelpSetName();
				final String currentStepHelpSetId = getCurrentStep().getHelpId();
				final boolean canRestore = getCurrentStep().canRestore();
				for (final ClcWizardListener clcWizardListener : listeners)
				{
					clcWizardListener.helpChanged(currentStepHelpSetName, currentStepHelpSetId);
					clcWizardListener.resetChanged(canRestore);
				}
			}
		};

		stackListener = new ClcStackListener<ClcWizardStepModel>()
		{
			@Override
			public void update(final List<ClcWizardStepModel> stackContents)
			{
				for (final ClcWizardListener clcWizardListener : listeners)
					clcWizardListener.historyChanged(stackContents);
			}
		};

		// Registered before the first push so that history listeners also see the initial entry.
		stepHistory.addListener(stackListener);

		// Initialize the wizard
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			@SuppressWarnings("synthetic-access")
			public void run()
			{
				if (!cleaned)
				{
					// The step is set before it is pushed, so the events fired inside
					// setCurrentStep see an empty history and report canPrevious() as false.
					setCurrentStep(next(), false);
					stepHistory.push(getCurrentStep());
					fireFinishable(isFinishable());
				}
			}
		});
	}

	public final WorkbenchManager getManager()
	{
		return manager;
	}

	public final boolean isFinishable()
	{
		return isFinishable(stepHistory);
	}

	public abstract boolean isFinishable(ClcStack<ClcWizardStepModel> history);

	/**
	 * Set the current step.
	 * <p>
	 * If the new step differs from the old step it will execute in the following order:
	 * <ol>
	 * <li>If old step != null:
	 * <ol>
	 * <li>old.stepExited()</li>
	 * <li>old.beginCommit()</li>
	 * <li>committed = oldCommitOk || old.getView().commit()</li>
	 * <li>old.endCommit()</li>
	 * <li>if not committed: return</li>
	 * <li>save old.saveState() in the step states</li>
	 * </ol>
	 * <li>new.setModel(this)</li>
	 * <li>remove the step listener from old and add it to new</li>
	 * <li>new.loadState(stepStates.getChild(new.getUniqueStepID()))</li>
	 * <li>fireCurrentStep()</li>
	 * <li>new.stepEntered()</li>
	 * <li>firePreviousable()</li>
	 * <li>fireNextable()</li>
	 * <li>fireFinishable()</li>
	 * </ol>
	 *
	 * @param newStep
	 * @param oldCommitOk
	 */
	protected final void setCurrentStep(ClcWizardStepModel newStep, boolean oldCommitOk)
	{
		// Steps are compared by reference, so passing the current step again does nothing. If the
		// old view refuses to commit, the method returns with the old step, its listener and the
		// history untouched. Callers that pushed first must cope with that.
		final ClcWizardStepModel oldStep = getCurrentStep();

		// Do the calculations for the case where a new step is defined.
		if (oldStep != newStep)
		{
			if (oldStep != null)
			{
				oldStep.stepExited();
				oldStep.beginCommit();
				// oldCommitOk short-circuits the view commit, so callers that already committed
				// the view do not commit it a second time.
				final boolean isCommited = oldCommitOk || oldStep.getView().commit();
				oldStep.endCommit();
				if (!isCommited)
					return;
				// State is keyed by getUniqueStepID(). Steps sharing an id share one saved state.
				stepStates.put(oldStep.getUniqueStepID(), oldStep.saveState());
			}
			// Setup the current step
			currentStep = newStep;
			currentStep.setModel(this);

			// Setup the change listeners
			if (oldStep != null)
				oldStep.removeListener(stepListener);
			// The listener is attached before loadState, so updates fired while loading reach
			// stepListener, and getCurrentStep() is already the new step.
			currentStep.addListener(stepListener);

			// Now that listeners are in place: Ask the newStep to load
			// the relevant configuration.
			currentStep.loadState(stepStates.getChild(currentStep.getUniqueStepID()));

			// Fire the current step
			fireCurrentStep(oldStep, newStep);

			// Perform any special actions when a new step is ready.
			currentStep.stepEntered();
			// and update buttons
			firePreviousable();
			// isNextable() calls next(), which walks branching steps and calls setModel on them.
			fireNextable();
			fireFinishable(isFinishable());
		}
	}

	private void finishAllSteps()
	{
		// Iterate through all steps and load their saved states
		for (ClcWizardStepModel s = next(); s != null; s = s.next())
		{
			s.setModel(this);
			s.loadState(stepStates.getChild(s.getUniqueStepID()));
		}
	}

	/**
	 * The method communicates this value to the wizard to enable
	 * or disable the finish button
	 *
	 * @param b
	 *            true if the wizard can be finished.
	 */
	public final void setFinishable(boolean b)
	{
		// Fires only on a change: calling this with the same value twice fires once.
		if (finishable != b)
		{
			finishable = b;
			fireFinishable(finishable);
		}
	}

	public final ClcWizardStepModel getCurrentStep()
	{
		return currentStep;
	}

	/**
	 * Note: Do not modify the returned list.
	 *
	 * @return A list of the history.
	 */
	public final List<ClcWizardStepModel> getStepHistory()
	{
		return stepHistory.getStackContents();
	}

	/**
	 * Method to access the stack model. Modifying this stack does not make any
	 * sense.
	 *
	 * @return The stack.
	 */
	public final ClcStack<ClcWizardStepModel> getStepHistoryStack()
	{
		return stepHistory;
	}

	/**
	 * This the stepping stone of the current workflow. Subclasses MUST provide
	 * it.
	 *
	 * @return
	 */
	protected abstract ClcWizardStepModel getFirstStep();

	/**
	 * Calculate the next step to visit. This calculated is delegated to the
	 * instances of each ClcWizardStepModel.
	 * <p>
	 * This method should only be called when the current step is commitable.
	 *
	 * @return the step that will be shown if you press "next"
	 */
	protected final ClcWizardStepModel next()
	{
		// Calculate the next step. If currentStep is set then currentStep.next() should
		// be called and otherwise the getFirstStep()
		ClcWizardStepModel next;
		if (currentStep == null)
			next = getFirstStep();
		else
			next = currentStep.next();

		// If the step can change its next step based on its state it
		// will have "isBranching" true and have the logic move on to
		// next next().
		while (next != null && next.isBranchingStep())
		{
			// The model is set before next() so that a branching step can consult the wizard when
			// choosing. A chain of branching steps must end in a non-branching step or null, or
			// this loop never ends.
			next.setModel(this);
			next = next.next();
		}

		// After following all routes of the branching steps we should
		// be at a non-branching step which is then our candidate result.
		return next;
	}

	/**
	 * Send finish events and load the states of all steps. Subclasses
	 * have to actually implement and finish the work.
	 */
	public void finish()
	{
		// Listeners hear userFinishes before the step states are loaded into the later steps. The
		// current step must be set.
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.userFinishes();
		// Collect all step data
		finishAllSteps();
		// Notify the current step that it is left
		currentStep.stepExited();

	}

	/**
	 * This method is similiar in effect to pressing cancel. It notifies
	 * the listeners that the user cancels.
	 */
	public void cancel()
	{
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.userCancels();
	}

	/**
	 * This method will step the wizard to the next steps. It will do the
	 * following:
	 * <ol>
	 * <li>Check if the value of the stepState can be committed, if it cannot be
	 * the method will return.
	 * <li>
	 * Add the next step to the stepHistory stack and calls
	 * {@link #setCurrentStep }
	 * </ol>
	 *
	 * @throws ClcWizardException
	 *             This exception may be thrown while stepping.
	 */
	public final void nextStep() throws ClcWizardException
	{
		// The view commit runs first, and isCommitable() is checked only if the commit succeeds.
		// Because of that, setCurrentStep gets true and does not commit the view again.
		if (getCurrentStep().getView().commit())
			if (getCurrentStep().isCommitable())
				// Nextstep
				{
					ClcWizardStepModel next = next();
					// The step is pushed before setCurrentStep, so canPrevious() in the events
					// fired there already counts the new entry.
					stepHistory.push(next);
					setCurrentStep(next, true);
				}
	}

	/**
	 * Takes the stepping stone one step back on the stepping stone of the
	 * current workflow.
	 */
	public void previousStep()
	{
		// The flag is true only around this commit call, so a view can tell a backward move from a
		// forward one. The commit result is ignored, which means moving back is never blocked.
		isMovingBackwards = true;
		getCurrentStep().getView().commit();
		isMovingBackwards = false;

		// Needs at least two entries, which canPrevious() checks: pop removes the current step,
		// and peek yields the one to return to. The current step's state is still saved by
		// setCurrentStep.
		stepHistory.pop();
		setCurrentStep(stepHistory.peek(), true);
	}

	/**
	 * Check if the wizard is movement backwards
	 *
	 * @return a false means forwards movement.
	 */
	public boolean isMovingBackwards()
	{
		return isMovingBackwards;
	}

	/**
	 * Check if the wizard is movement forward == !isMovingBackwards()
	 *
	 * @return
	 */
	public boolean isMovingForwards()
	{
		return !isMovingBackwards();
	}

	/**
	 * Check if is possible to execute nextStep(). ie
	 * getCurrentStep().isCommitable-and- next() != null.
	 * <p>
	 *
	 * This does NOT execute with side-effect changes in UI.
	 *
	 * @return CurrentStep.isCommitable and next().
	 */
	public final boolean canProgressNext()
	{
		// This has no UI effect, but next() still calls setModel on any branching steps it walks
		// through.
		return getCurrentStep().isCommitable() && next() != null;
	}

	/**
	 * Register a change listener with the Wizard.
	 *
	 * @param l
	 */
	public final void addListener(final ClcWizardListener l)
	{
		// The replay is queued after the constructor's initialization task, so it normally reports
		// the first step. Because the listener is already in the list, it may also get the same
		// events directly from that task.
		listeners.add(l);
		// Fire current event in "SwingUtilities.invokeLater". Just to
		// give the old listeners chance to paint stuff etc. first.
		SwingUtilities.invokeLater(new Runnable()
		{
			@SuppressWarnings("synthetic-access")
			public void run()
			{
				l.currentStep(null, getCurrentStep());
				l.finishableChanged(isFinishable());
				l.nextableChanged(isNextable());
				l.previousChanged(canPrevious());
			}
		});

	}

	/**
	 * Unregister the listener from the Wizard.
	 *
	 * @param l
	 */
	public final void removeListener(final ClcWizardListener l)
	{
		listeners.remove(l);
	}

	/**
	 * Dispatch the currentStep event.
	 *
	 * @param oldStep
	 * @param newStep
	 */
	protected final void fireCurrentStep(final ClcWizardStepModel oldStep, final ClcWizardStepModel newStep)
	{
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.currentStep(oldStep, newStep);
	}

	/**
	 * Dispatch a change in the finishable status
	 *
	 * @param b
	 */
	protected final void fireFinishable(final boolean b)
	{
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.finishableChanged(b);
	}

	/**
	 * Dispatches a change in nextable. Where nextable is:
	 * CurrentStep.isCommitable && next() != null.
	 * <p>
	 *
	 * This method finds the isNextable property according to
	 * {@link #isNextable()}
	 * and fires the new property value to the listeners.
	 *
	 */
	protected final void fireNextable()
	{
		final boolean nextable = isNextable();
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.nextableChanged(nextable);
	}

	/**
	 * True if the model can compute the next step.
	 *
	 * @return True if getCurrentStep().isCommitable() and
	 *         next() != null
	 */
	protected final boolean isNextable()
	{
		return getCurrentStep().isCommitable() && next() != null;
	}

	/**
	 * Dispatches a change in previousable.
	 *
	 * This method is used to keep the ui up to date.
	 */
	protected final void firePreviousable()
	{
		for (final ClcWizardListener clcWizardListener : listeners)
			clcWizardListener.previousChanged(canPrevious());
	}

	/**
	 * Check if it is possible to go to previousStep.
	 *
	 * @return true if it is possible to go to previousStep or false if not
	 */
	public final boolean canPrevious()
	{
		// The first step is the bottom entry of the history and is never popped, so going back
		// needs more than one entry.
		return stepHistory.size() > 1;
	}

	/**
	 * This method is used to cleanup dependencies of the models when the model is not used
	 * anymore. Typical usecase is when the wizard is showed inside a modal dialog. Then
	 * the dialog must be disposed.
	 */
	public void cleanup()
	{
		// Set first so that a constructor task still queued does not initialize a wizard that is
		// being disposed. The steps themselves are not cleaned up here.
		cleaned = true;
		if (currentStep != null)
		{
			currentStep.stepExited();
			currentStep.removeListener(stepListener);
		}

		stepHistory.removeListener(stackListener);
		listeners.clear();

	}

	public abstract String getDescription();

	/**
	 * Copy changes from UI to the stepStates. This method should be equivalent to
	 * as if the current step loses focus.
	 */
	public final void saveStepState()
	{
		if (getCurrentStep() != null)
			stepStates.put(getCurrentStep().getUniqueStepID(), getCurrentStep().saveState());
	}

	/**
	 * Load all step states from a State. This method is used to set the config
	 * from a root configuration. Typical usage is when editing the config
	 * without finishing the wizard. To reset the state, we need to get the old
	 * configuration into the steps.
	 *
	 * @param stepStates
	 *            - if null then set to new State().
	 */
	public final void loadStepStates(final State stepStates)
	{
		// The given State is kept by reference, not copied. saveStepStates() likewise returns the
		// live object, so later step saves show up in it.
		this.stepStates = stepStates == null ? new State() : stepStates;
	}

	/**
	 * Method to save the stepStates to a State.
	 *
	 * @return
	 */
	public final State saveStepStates()
	{
		return stepStates;
	}

	/**
	 * @return a String being an id for a help page.
	 */
	public final String getHelpPropertyId()
	{
		return helpPropertyId;
	}

	/**
	 * @return The name of the help set
	 */
	public String getHelpSetName()
	{
		return helpSetName;
	}


	@SuppressWarnings("javadoc")
	public void setRemote(final Boolean b)
	{
		// A null value means unset, as distinct from false.
		remote = b;
	}


	@SuppressWarnings("javadoc")
	public Boolean isRemote()
	{
		return remote;
	}

}
