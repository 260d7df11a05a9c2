package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.editors.framework.EditorArea;

import java.awt.event.ActionEvent;

public final class OpenContainedObjectAction extends AbstractOpenObjectAction {
	private static final long serialVersionUID = -185116367913246580L;

	public static final int PREFERRED_MENU_LOCATION = 0;

	/**
	 * Creates an action that opens the given sequence
	 */
	public OpenContainedObjectAction(Sequence sequence) {
		// Uses "Sequence" as the object type, so the action is named "Open This Sequence".
		super(sequence, "Sequence");
	}
	
	/**
	 * Creates an action that opens the given object of the given type
	 */
	public OpenContainedObjectAction(ClcObject object, String objectType) {
		super(object, objectType);
	}

	/**
	 * Returns the string that identifies the action to the user.
	 * 
	 * @return The string that identifies the action
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
	 */
	@Override
	public String getName() {
		// The name is built from the type given at construction. For example, "Sequence" gives
		// "Open This Sequence".
		return "Open This " + objectType;
	}

	/**
	 * Gets the version of the specific instance of the action.
	 * 
	 * @return The version of the specific instance of the action
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
	 */
	@Override
	public double getVersion() {
		return 1.0;
	}

	/**
	 * Returns the key for the class of this action
	 * 
	 * @return The key for the class of this action
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey
	 */
	@Override
	public String getClassKey() {
		// The key is a constant, independent of objectType, so all instances share it.
		return "OpenContainedObjectAction";
	}

	/**
	 * Returns the preferred menu location
	 * 
	 * @return The preferred menu location
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}


	protected void execute(ActionEvent event) {
		// The object opens in a bottom split of the current editor area. If there is no editor
		// area, the action does nothing.
		EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		if (ea != null) {
			ea.doBottomSplit(new ClcObject[] { object });
		}


	}
}
