package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.actions.framework.FactoryRestorable;

import java.util.ArrayList;
import java.util.List;

/**
 * A ClcWizardStepModel is the model part of a wizard step. Each ClcWizardStepModel
 * has a view object.
 * <p>
 *
 * Classes that wants to implement and execute a wizard must extend this ClcWizardStepModel
 * and provide it to the system.
 * <p>
 * Each ClcWizardStepModel has a description, and may have a "short description" which is
 * a one-liner describing what is going on.
 * <p>
 * Each ClcWizardStepModel has a UniqueStepID. This is used when saving the settings
 * in the wizard. The reason for this separate identifier is to be able to reuse the same
 * step-configuration code in different execution paths.
 *
 */
public abstract class ClcWizardStepModel implements Cleanupable
{
	/** Default description for step */
	public static final String DEFAULT_STEP_DESCRIPTION = "Set parameters";
	/**
	 * This is a plain ArrayList, so a listener must not add or remove listeners on this step from
	 * inside update(). Iteration would fail with ConcurrentModificationException.
	 */
	private final List<ClcWizardListener> listeners = new ArrayList<ClcWizardListener>();
	/**
	 * While false, fireModelChanged drops updates rather than queuing them. They are not replayed
	 * by endCommit().
	 */
	private boolean fireUpdates = true;
	private ClcWizardModel model;
	private String description = DEFAULT_STEP_DESCRIPTION;

	/**
	 * Check if the step can be committed. This is called to check if the
	 * restults of the ui input is legal and correct format. If not commitable
	 * the wizard will not move on to the next step. This method is used
	 * on the current step.
	 *
	 * @return
	 */
	public boolean isCommitable()
	{
		return true;
	}

	/**
	 * The method is used to clean up the step. It will cleanup all listeners,
	 * the view and the following steps. Subclasses that holds reference to objects beyond the scope
	 * of the "wizardable model/step" must override the method and cleanup the
	 * object.
	 *
	 */
	public void cleanup()
	{
		listeners.clear();
		// Branching steps have no view, so getView() is not called on them.
		if (!isBranchingStep())
		{
			final ClcWizardStepView view = getView();
			if (view != null)
				view.cleanup();
		}
		// This recurses down the chain given by next(). A cycle in next() would recurse without
		// end, and a step reached on two paths is cleaned up twice.
		cleanupNext();
	}

	/**
	 * This method is used in the cleanup() to cleanup next steps.
	 *
	 */
	protected void cleanupNext()
	{
		final ClcWizardStepModel nextStep = next();
		if (nextStep != null)
			nextStep.cleanup();
	}

	/**
	 * A step can restore its state to defaults if it implements FactoryRestorable.
	 * Subclasses may override this method.
	 *
	 * @return true if the method knows how to restore the state of this step
	 *         wizard.
	 */
	public boolean canRestore()
	{
		// This returns true only when the concrete class implements FactoryRestorable. It is sent
		// to listeners as resetChanged.
		return this instanceof FactoryRestorable;
	}

	/**
	 * Load the state of this step.
	 *
	 * @param state
	 */
	public void loadState(final State state)
	{
	}

	/**
	 * Get the state of this step. It is state-saved once we move away from this
	 * step towards the next/prev step.
	 *
	 * @return
	 */
	public State saveState()
	{
		// By default the step stores an empty State under its id each time it is left.
		return new State();
	}

	/**
	 * Register a listener with the stepmodel. It will be notified when the
	 * model is changed.
	 *
	 * @param l
	 */
	public final void addListener(final ClcWizardListener l)
	{
		listeners.add(l);
	}

	/**
	 * Unregister the listener from the step model.
	 *
	 * @param l
	 */
	public final void removeListener(final ClcWizardListener l)
	{
		listeners.remove(l);
	}

	/**
	 * The description states the stage of the process defined by this
	 * step. Defaults to {@link #DEFAULT_STEP_DESCRIPTION}.
	 *
	 * @return the description of the step.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Set the description for this step.
	 *
	 * @param description
	 */
	public final void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns a short description of what this step displays in the beginning.
	 * If it returns something other than null, then this is used in the
	 * collapsed state instead of showing the full description. The short
	 * instruction should be a one-liner with only one verb starting the
	 * sentence
	 *
	 * @return Returns a short description of what this step displays in the
	 *         beginning. Returns null if the full description must be used
	 */
	public String getShortDescription()
	{
		return null;
	}

	/**
	 * Method to calculate the next step to visit.
	 * If this is the last step, it should return null and not
	 * throw exception.
	 *
	 * @return next stepModel
	 */
	public ClcWizardStepModel next()
	{
		return null;
	}

	/**
	 * <P>
	 * This method is used to identify the step within the wizard model
	 *
	 * @return a unique string for this step that is used when saving the state
	 *         into the configuration
	 */
	public abstract String getUniqueStepID();

	/**
	 * Fire listeners that the model is changed.
	 *
	 */
	public final void fireModelChanged()
	{
		if (fireUpdates)
			for (final ClcWizardListener l : listeners)
				l.update();
	}

	/**
	 * Check if this is the current step of the parent wizard.
	 *
	 * @return True if this is the current step.
	 */
	public final boolean isCurrentStep()
	{
		// Valid only after setModel has been called. Before that, model is null.
		return model.getCurrentStep() == this;
	}

	/**
	 * This method is called when this step has become the current step.
	 * It refreshes the UI of the view.
	 */
	protected void stepEntered()
	{
		this.getView().getUI();
		this.getView().updateUI();
	}

	/**
	 * This method notifies the subclass that it has been left
	 */
	protected void stepExited()
	{
	}

	/**
	 * Get this step's view
	 *
	 * @return Returns the step's view
	 */
	public abstract ClcWizardStepView getView();

	/**
	 * Block firing of updates until {@link #endCommit()}
	 */
	public final void beginCommit()
	{
		// This is not a counter: nested begin/end pairs are re-enabled by the first endCommit().
		fireUpdates = false;
	}

	/**
	 * Stop blocking firing of updates.
	 * <p>
	 * Call in pair with beginCommit. In a finally block if in doubt.
	 */
	public final void endCommit()
	{
		fireUpdates = true;
	}

	/**
	 * Get the wizard model this step belongs to.
	 *
	 * @return the model if set or null.
	 */
	public final ClcWizardModel getModel()
	{
		return model;
	}

	/**
	 * A branching step does not have a view; it only decides the following step in its next method.
	 * <p>
	 * To implement a branching step, subclass this method and return true. The wizard model
	 * follows the next() of branching steps, so they are never shown or stored in the history stack.
	 * <p>
	 *
	 * @return true if this step is a branching step.
	 *
	 * @see #next
	 */
	public boolean isBranchingStep()
	{
		return false;
	}

	/**
	 * Set the wizard model this step belongs to.
	 *
	 * @param model
	 */
	public final void setModel(final ClcWizardModel model)
	{
		// The wizard model calls this when a step becomes current and on each branching step it
		// walks through.
		this.model = model;
	}

	/**
	 * Get the help ID regarding a wizardStep
	 *
	 * @return
	 */
	protected String getHelpId()
	{
		return null;
	}

	/**
	 * Get the helpSetName
	 *
	 * @return
	 */
	protected String getHelpSetName()
	{
		return null;
	}

	/**
	 * Provider of a next step.
	 * <p>
	 * This interface is NOT implemented by the ClcWizardStepModel.
	 */
	public static interface NextStepProvider
	{
		/**
		 * @return the next step.
		 */
		public abstract ClcWizardStepModel getNextStep();
	}
}
