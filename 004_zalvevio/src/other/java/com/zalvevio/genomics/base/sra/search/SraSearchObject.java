/*
 * Holds one SRA query, made up of a search field and its text, as a named object that is never
 * saved and never stays dirty. The fields have no setters, so createQueried is the only way to
 * give an object a query. The object offers exactly one database choice.
 */
package com.zalvevio.genomics.base.sra.search;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectListenerAdapter;

public class SraSearchObject extends AbstractClcObject {

	private static final long serialVersionUID = 1L;
	private String search;
	private SearchField2 type;
	
	/**
	 * Sets the name and clears the dirty flag inside a no-undo block. This happens before the
	 * listener below is added, so that listener sees none of this setup.
	 */
	private SraSearchObject() {
		startNoUndoBlock();
		setName("SRA Search");
		setDirty(false);
		endNoUndoBlock();
		// a search object is never saved, so it is kept clean
		addClcObjectListener(new ClcObjectListenerAdapter() {

			@Override
			public void dirtyChanged(ClcObject clcObject, boolean dirty) {
				// Only a change to dirty is reversed. The reset to false, if it is reported again,
				// fails this check, so the listener does not loop.
				if (dirty)
					SraSearchObject.this.setDirty(false);
			}
			
		});
	}
	
	/**
	 * Leaves the type and search string null; use createQueried to set them.
	 */
	public static SraSearchObject createNamed() {
		return new SraSearchObject();
	}
	
	/**
	 * No checks are made: a null type or search string is stored as given.
	 */
	public static SraSearchObject createQueried(SearchField2 type, String search) {
		SraSearchObject sro = createNamed();
		sro.type = type;
		sro.search = search;
		return sro;
	}
	
	/**
	 * Both save overloads return false and store nothing.
	 */
	@Override
	public boolean save() {
		return false;
	}

	public final String getSearchString() {
		return search;
	}
	
	public final SearchField2 getSearchType() {
		return type;
	}
	
	@Override
	public boolean save(Activity activity) {
		return false;
	}
	
	/**
	 * Offers only the SRA choice, and the ONLY_ONE policy limits selection to a single database.
	 */
	@Override
	public DatabaseChoice[] getAvailableDatabases() {
		return new DatabaseChoice[] { SraDatabaseChoices.SRA };
	}
	
	@Override
	public DatabaseSelectionPolicy getDbSelectionPolicy() {
		return DatabaseSelectionPolicy.ONLY_ONE;
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.genomics.base.sra.search.SraSearchObject";
	}

}
