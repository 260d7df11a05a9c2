/*
 * StepRunner posts this after a step's onShow, and it asks the wizard to queue a button refresh.
 */
package com.zalvevio.framework;

class ButtonUpdateScheduler implements Runnable {
	final StepRunner stepRunner;
	ButtonUpdateScheduler(StepRunner stepRunner) {
		this.stepRunner = stepRunner;
	}
	@Override
	public void run() {
		stepRunner.wizard.updateButtonsLater();
	}

}
