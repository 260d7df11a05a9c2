/*
 * Toolbox variant of Extract Sequences, registered in the sequence analysis action group at menu
 * position 1 with mnemonic R. It restricts inputs to BasicSequenceAccessible objects and reports
 * isToolBoxAction as true for the destination step.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

import java.awt.event.KeyEvent;

import javax.swing.Action;

public class ExtractSequenceToolBoxAction extends ExtractSequenceAction {
	private static final long serialVersionUID = 9068792308171752619L;
	public static final String PLUGIN_GROUP = "free";

	@Override
    protected void initInner() {
		super.initInner();
		// The mnemonic is set after super.initInner() has run the parent's initialisation.
		putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
	}

	@Override
	public int getPreferredMenuLocation() {
		return 1;
	}

	@Override
    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Same class filter as the parent, with a different prompt text.
		return new MultiSelectClassRestrictor(new Class[]{BasicSequenceAccessible.class}, "Please select an element containing sequences");
	}

	@Override
	public String getClassKey() {
		return "ExtractSequenceToolBoxAction";
	}

	@Override
	protected String getHelpPropertyID() {
		return "ExtractSequenceAction";
	}

	@Override
	protected void addToActionGroup() {
		// The result of findActionGroup is used without a null check, so the sequence analysis
		// group must exist when this runs.
		manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
	}

	@Override
	public boolean isToolBoxAction() {
		return true;
	}

}
