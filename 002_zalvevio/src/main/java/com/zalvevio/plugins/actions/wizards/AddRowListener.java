/*
 * Appends a new query row to the owning panel when the add button fires, then queues a task that
 * focuses that row's editor on a later event-queue turn.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.clc.search.SearchField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class AddRowListener implements ActionListener{
	final SearchWizardPanel owner;
	AddRowListener(SearchWizardPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		owner.addRow(SearchField.QUERY);
		SwingUtilities.invokeLater(new FocusLastRowTask(this));
	}}
