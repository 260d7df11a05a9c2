/*
 * Base for a wizard step's Swing view: the constructor subscribes to the step model so each update
 * notification triggers the subclass's updateUI, and cleanup unsubscribes.
 */
package com.zalvevio.api.free.wizard.dynamic;

import com.zalvevio.api.base.misc.Cleanupable;

import javax.swing.JComponent;

public abstract class ClcWizardStepView implements Cleanupable {

	private ClcWizardStepModel model;
	private ClcWizardListener listener;

	public ClcWizardStepView(ClcWizardStepModel model) {
		this.model = model;
		listener = new ClcWizardListenerAdapter() {
			@Override
			public void update() {
				super.update();
				updateUI();
			}
		};
		model.addListener(listener);
	}

	public abstract boolean commit();

	public ClcWizardStepModel getModel() {
		return model;
	}

	public abstract void updateUI();

	public abstract JComponent getUI();

	@Override
	public void cleanup() {
		// Removes the same listener instance added in the constructor; otherwise the model would
		// keep it and, through it, this view.
		this.model.removeListener(listener);
	}

}
