/*
 * Focuses the first row's value editor, so the owner must hold at least one row when this runs.
 */
package com.zalvevio.plugins.actions.wizards;

class FocusFirstRowTask implements Runnable{
	final RefreshRowsTask refreshTask;
	FocusFirstRowTask(RefreshRowsTask task) {
		this.refreshTask = task;
	}

	@Override
	public void run() {
		refreshTask.owner.rows.get(0).getValueEditor().getComponent().requestFocusInWindow();
	}}
