/*
 * Forwards a search button click to the owner's startSearch, which validates the rows and then
 * refreshes the model.
 */
package com.zalvevio.plugins.actions.wizards;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SearchButtonListener implements ActionListener{
	final SearchWizardPanel owner;
	SearchButtonListener(SearchWizardPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent actionEvent) {
		owner.startSearch();
	}}
