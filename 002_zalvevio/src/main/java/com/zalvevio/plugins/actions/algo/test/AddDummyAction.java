package com.zalvevio.plugins.actions.algo.test;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

/**
 * Runs DummyFeatureAlgo, which edits a sequence list in place in batches.
 */
public class AddDummyAction extends AlgoAction {

	private static final long serialVersionUID = 4559880897749751117L;

	public AddDummyAction() {
		super();
	}

	/**
	 * Create and return the algorithm on which this action will operate.
	 */
	@Override
	public Algo createAlgo() {
		// DummyFeatureAlgo casts its first input to SequenceList, which matches the only input
		// type below.
		return new DummyFeatureAlgo(getManager());
	}

	/*
	 * add the action to the action group that decides where in the user interface the action is shown
	 */
	protected void addToActionGroup() {
		final ActionGroup aGroup =
				StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
		// TOOLBOX_TOP_GROUP is a static definition; the null check keeps registration from
		// throwing if it is not set.
		if (aGroup != null) {
			aGroup.addAction(this);
		}
	}

	/*
	 * Get the name of the class, e.g. to display in the UI. Should be a short human readable identification of the algorithm
	 */
	@Override
	public String getName() {
		return "Add dummy";
	}

	@Override
	public String getClassKey() {
		return "AddDummyAction_2";
	}

	/*
	 * return a list of application object classes that can be handled by this action.
	 * 
	 */
	protected Class<?>[] getInputTypes() {
		return new Class<?>[] { SequenceList.class };
	}

	/**
	 * Create the restrictor to be used for checking the currently selected objects in the workbench.
	 */
	public MultiSelectRestrictor createRestrictor(WarningReceptor w) {

		// A plain class restrictor with no element-count warning.
		final MultiSelectClassRestrictor restrictor = new MultiSelectClassRestrictor(getInputTypes(), "Select sequences of same type");

		return restrictor.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
	}

	/*
	 * The help ID of the action.
	 */
	protected String getHelpPropertyID() {
		// The help ID is shared with ShuffleAlgoAction.
		return "ShuffleSequenceAction";
	}

	
	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

}
