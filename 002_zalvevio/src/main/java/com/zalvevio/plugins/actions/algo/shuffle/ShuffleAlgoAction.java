package com.zalvevio.plugins.actions.algo.shuffle;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.gui.components.MultiSelectClassRestrictor;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * Extends AlgoAction to create the GUI part of the dummy shuffle algorithm.
 */

public class ShuffleAlgoAction extends AlgoAction {

	private static final long serialVersionUID = 5595833029000769932L;

	public ShuffleAlgoAction() {
		super();
	}

	/**
	 * Create and return the algorithm on which this action will operate.
	 */
	@Override
	public Algo createAlgo() {
		// getManager() is passed as the ApplicationContext; each call builds a fresh algorithm
		// instance.
		return new ShuffleSequenceAlgo(getManager());
	}

	/*
	 * add the action to the action group that decides where in the user interface the action is shown
	 */
	protected void addToActionGroup() {
		final ActionGroup aGroup = manager.getActionManager().findActionGroup(
				PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY);
		// if the key doesn't exist, findActionGroup returns null:
		if (aGroup != null) {
			aGroup.addAction(this);
		}
	}

	/*
	 * Get the name of the class, e.g. to display in the UI. Should be a short human readable identification of the algorithm
	 */
	@Override
	public String getName() {
		return "Simple Shuffle sequence (new framework)";
	}

	@Override
	public String getClassKey() {
		return "ShuffleAlgoAction_2";
	}

	/*
	 * return a list of application object classes that can be handled by this action.
	 * 
	 */
	protected Class<?>[] getInputTypes() {
		// Single sequences and sequence lists are both accepted, and the restrictor below is built
		// from this same array.
		return new Class<?>[] { Sequence.class, SequenceList.class };
	}

	/**
	 * Create the restrictor to be used for checking the currently selected objects in the workbench.
	 */
	public MultiSelectRestrictor createRestrictor(final WarningReceptor w) {

		final MultiSelectClassRestrictor restrictor = new MultiSelectClassRestrictor(getInputTypes(), "Select sequences of same type") {
			@Override
			public boolean canAddObject(ClcObject[] objects, ClcObject object) {
				// The class check runs first, so objects of other classes are refused without the
				// count warning.
				if (!super.canAddObject(objects, object)) {
					return false;
				}
				// Counts the elements of the current selection together with the candidate object,
				// so a list adds all of its sequences.
				final long elementCount = SequenceTools.getSequenceCount(SequenceType.ALL, objects, object);
				// The warning is only informational; the object is still accepted below.
				if (elementCount > 1) {
					w.showAddingWarning("Total element count: " + elementCount);
				}
				return true;
			}
		};

		// The UNIQUE_TYPE constraint is added to the class check and count warning above, and
		// allowAddWhen's result is what gets returned.
		return restrictor.allowAddWhen(SelectionAddConstraint.UNIQUE_TYPE);
	}

	/*
	 * The help ID of the action.
	 */
	protected String getHelpPropertyID() {
		return "ShuffleSequenceAction";
	}

	/*
	 * get the short tool tip of the action
	 */
	@Override
	public String[] getToolTipHtmlParagraphs() {
		return new String[] { "Randomize the characters of a sequence, to create a new sequence" };
	}

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}
	

	/**
	 * The icon is looked up by this resource path.
	 */
	public ClcIcon createIcon() {	
		return new DefaultClcIcon("actions/shuffle");	
	}

}
