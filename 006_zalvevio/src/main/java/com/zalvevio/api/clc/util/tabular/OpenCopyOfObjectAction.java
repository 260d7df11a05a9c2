package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.editors.framework.EditorArea;

import java.awt.event.ActionEvent;

/**
 * This class represents an action to open a copy of an object (the object can be any subtype of ClcObject).
 * @see com.zalvevio.api.free.datatypes.ClcObject
 */
public final class OpenCopyOfObjectAction extends AbstractOpenObjectAction {

	private static final long serialVersionUID = 826214588952951614L;
	public static final int PREFERRED_MENU_LOCATION = 1;

	/**
	 * Create a new OpenCopyOfObjectAction for a Sequence
	 * @param object The ClcObject to create a copy of.
	 */
	public OpenCopyOfObjectAction(Sequence object) {
		super(object,"Sequence");
	}

	/**
	 * Create a new OpenCopyOfObjectAction for a ClcObject.
	 * @param objectType A human readable name of the object type.
	 * @param object The ClcObject to create a copy of.
	 */
	public OpenCopyOfObjectAction(String objectType,ClcObject object) {
		super(object,objectType);
	}

	/**
	 * The name of this action used in menus.
	 */
	public String getName() {
		// objectType comes from the constructor; for example, the Sequence constructor gives "Open
		// Copy of This Sequence".
		return "Open Copy of This "+objectType;
	}

	/**
	 * The version of this action.
	 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * A key identifying this action class.
	 */
	public String getClassKey() {
		return "OpenCopyOfObjectAction";
	}

	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}

	protected void execute(ActionEvent e) throws PersistenceException {
		// Only the copy is changed from here on; the original is read just for its name in the
		// history text.
		ClcObject clone = object.createObject();
		// The rename and history entry sit inside the no-undo block, so endNoUndoBlock must run
		// after both of them.
		clone.startNoUndoBlock();
		clone.setName("Copy of "+clone.getName());
		HistoryEntry entry = new HistoryEntry("Created as copy of "+object.getName(),getManager());
		clone.addHistory(entry);
		clone.endNoUndoBlock();
		ClcObject[] co = { clone };
		EditorArea ea = getManager().getWorkspaceManager().getCurrentWorkspace().getCurrentEditorArea();
		// With no current editor area the copy is still created but is never shown.
		if (ea != null) {
			ea.doBottomSplit(co);
		}
	}
}
