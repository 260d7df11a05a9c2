/*
 * Returns true when at least one object selected in the wizard step is an alignment whose first
 * sequence is a protein sequence. The tree construction wizard uses it to decide when the protein
 * distance widget is enabled.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.math.misc.Source;
import com.zalvevio.api.clc.gui.wizard.WizardState;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

class ProteinAlignmentCheck implements Source<Boolean> {
    final TreeConstructionAlgoAction treeAction;
    final WizardState state;

    ProteinAlignmentCheck(TreeConstructionAlgoAction treeAction, WizardState state) {
	this.treeAction = treeAction;
	this.state = state;
    }

    public Boolean get() {
	for (ClcObject clcObject : state.getStepModel().getSelectedObjects()) {
	    if (clcObject instanceof Alignment) {
		Alignment alignment = (Alignment) clcObject;
		// An empty alignment is skipped before sequence 0 is read, and only that first sequence
		// decides the type.
		if (alignment.getSequenceCount() > 0 && 
		    alignment.getSequence(0) instanceof ProteinSequence) {
		    return true;
		}
	    }
	}
	return false;
    }
}
