/*
 * On finish, renames the step's enzyme list to the save step's name and adds it to the chosen
 * folder; both exist only after setCreateNewList(true).
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutterList;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardListenerAdapter;

class SaveEnzymeListListener extends ClcWizardListenerAdapter {

	final RestrictionSitesStep1 step;

	SaveEnzymeListListener(RestrictionSitesStep1 step) {
		super();
		this.step = step;
	}

	@Override
	public void userFinishes() {
		SequenceCutterList list = step.getEnzymeList();
		list.setName(step.saveStep.getSaveName());
		step.saveStep.addObjectToSelectedNode(list);
	}
}
