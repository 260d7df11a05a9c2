/*
 * Holds an SRA search as a CLC object made of a search field type and a query string, and it
 * cannot be saved: both save methods return false. The constructor names it without recording an
 * undo step, then adds a listener that resets the dirty flag whenever it becomes true, so edits
 * never leave it marked as changed. createQueried builds on createNamed and then sets the two
 * fields directly. The object offers the single SRA database choice, and the policy allows only
 * one to be selected.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;

/**
 * Instances of this class are SRA search objects.
 *
 *
 */
public class SraSearchObject extends AbstractClcObject {

	private static final long serialVersionUID = 1;

	private String search;
	private SraEntrezSearchFieldType type;

	/**
	 * The rename happens inside a no-undo block so it is not recorded as an undoable edit, and
	 * setDirty(false) then clears any dirty state before the listener is attached.
	 */
	private SraSearchObject() {
		startNoUndoBlock();
		setName("SRA Search");
		setDirty(false);
		endNoUndoBlock();
		addClcObjectListener(new ClcObjectListenerAdapter() {
			@Override
			public void dirtyChanged(ClcObject object, boolean newDirtyValue) {
				// Only a change to true is reset; if setDirty(false) fires this listener again,
				// the false value is ignored here, so the reset does not recurse.
				if (newDirtyValue) {
					SraSearchObject.this.setDirty(false);
				}
			}
		});
	}

	public static SraSearchObject createNamed() {
		return new SraSearchObject();
	}

	/**
	 * createNamed leaves type and search null; here they are set directly, bypassing any dirty or
	 * undo handling.
	 */
	public static SraSearchObject createQueried(SraEntrezSearchFieldType type, String query) {
		SraSearchObject object = createNamed();
		object.type = type;
		object.search = query;
		return object;
	}

	@Override
	public boolean save() {
		return false;
	}

	public final String getSearchString() {
		return search;
	}

	public final SraEntrezSearchFieldType getSearchType() {
		return type;
	}

	@Override
	public boolean save(Activity act) {
		return false;
	}

	/**
	 * The array holds exactly one choice, which fits the ONLY_ONE policy returned below.
	 */
	public DatabaseChoice[] getAvailableDatabases() {
		return new DatabaseChoice[]{SraQuery.SRA};
	}

	public DatabaseSelectionPolicy getDbSelectionPolicy() {
		return DatabaseSelectionPolicy.ONLY_ONE;
	}

	@Override
	public String getClassKey() {
		// The key is a string literal, not derived from the class, so moving or renaming the class
		// leaves it unchanged.
		return "com.zalvevio.genomics.base.sra.search.SraSearchObject";
	}
}
