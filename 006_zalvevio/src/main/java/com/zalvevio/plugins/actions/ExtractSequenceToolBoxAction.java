/*
 * Toolbox variant of extract-sequences that accepts any selected elements holding sequences. It
 * registers in the sequence-analysis group and reports itself as the toolbox action, so the
 * destination step sees true.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

/**
* Extract sequence action for toolbox (can act on more than one object).
*/
public class ExtractSequenceToolBoxAction extends ExtractSequenceAction {
	private static final long serialVersionUID = 9068792308171752619L;
	public static final String PLUGIN_GROUP = "free";

	@Override
	protected void initInner() {
		super.initInner();
		putValue(MNEMONIC_KEY, Integer.valueOf('R'));
	}

	public int getPreferredMenuLocation() {
		return 1;
	}

	/**
	 * Changes only the prompt text; the accepted type is BasicSequenceAccessible, the same as in
	 * the base class.
	 */
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		return new MultiSelectClassRestrictor(new Class[]{BasicSequenceAccessible.class}, "Please select an element containing sequences");
	}

	public String getClassKey() {
		return "ExtractSequenceToolBoxAction";
	}

	@Override
	protected String getHelpPropertyID() {
		return "ExtractSequenceAction";
	}

	protected void addToActionGroup() {
		// Unlike the context variant, this lookup is not checked for null, so a missing
		// sequence-analysis group throws a NullPointerException here.
		manager.getActionManager().findActionGroup(PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY).addAction(this);
	}

	@Override
	public boolean isToolBoxAction() {
		return true;
	}

}
