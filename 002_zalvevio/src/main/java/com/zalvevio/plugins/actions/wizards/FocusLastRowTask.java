/*
 * Focuses the editor of the last row in the list, which is the row just added by AddRowListener.
 */
package com.zalvevio.plugins.actions.wizards;

class FocusLastRowTask implements Runnable{
	final AddRowListener listener;
	FocusLastRowTask(AddRowListener listener) {
		this.listener = listener;
	}
	public void run(){
		listener.owner.rows.get(listener.owner.rows.size()-1).getValueEditor().getComponent().requestFocusInWindow();
	}}
