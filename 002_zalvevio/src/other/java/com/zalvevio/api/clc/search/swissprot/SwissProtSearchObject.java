/*
 * Supplies the Swiss-Prot-specific parts of a generic search object: its action id, its tools from
 * the shared factory, query building through SwissProtQuery, its two database choices with a
 * one-database policy, its search fields, and the entry link for a result. Copies are made through
 * createObjectInner, and serialization goes through a SwissProtSearchCLCObjectValue.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.actions.ActionsKeys;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.DatabaseSelectionPolicy;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SearchObject;
import com.zalvevio.api.clc.search.SeqDbQuery;
import com.zalvevio.api.clc.search.SeqDbSummary;
import com.zalvevio.api.clc.search.SeqDbTools;
import com.zalvevio.api.clc.search.SeqDbToolsFactory;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.data.framework.SwissProtSearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * Search object for online searches against SwissProt.
 * 
 */
public class SwissProtSearchObject extends SearchObject {

	/**
	 * Creates SwissProt search object with default name and database.
	 * @return The search object created.
	 */
	public static SwissProtSearchObject createNamed() {
		SwissProtSearchObject swissProtSearchObject = createUninitialized();

		// Both setters sit between the paired start and end no-undo calls, so the end call must
		// stay after them.
		swissProtSearchObject.startNoUndoBlock();
		swissProtSearchObject.setName("UniProt search");
		swissProtSearchObject.setDatabase("UniProt");
		swissProtSearchObject.endNoUndoBlock();

		return swissProtSearchObject;
	}

	/**
	 * The uninitialized search object.
	 * @return the search object.
	 */
	public static SwissProtSearchObject createUninitialized() {
		return new SwissProtSearchObject();
	}

	@Override
	public String getActionId() {
		return ActionsKeys.SWISSPROT_SEARCH;
	}

	/**
	 * copyFields copies the base fields, and the search settings are deep-cloned so the copy and
	 * the original do not share one mutable settings object; the database is assigned by
	 * reference.
	 */
	protected ClcObject createObjectInner() {
		SwissProtSearchObject result = new SwissProtSearchObject();

		super.copyFields(result);
		result.searchSettings = searchSettings.createDeepClone();
		result.database = database;
		return result;
	}

	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext applicationContext) {
		return SeqDbToolsFactory.getInstance().getSwissProtTools(applicationContext);
	}

	/**
	 * The query string is built entirely in the SwissProtQuery constructor, so each call
	 * translates the parameter lines anew.
	 */
	@Override
	public SeqDbQuery getNewSeqDbQuery(String db, List<Pair<SearchField, String>> parmLines, boolean prefixMatch) {
		return new SwissProtQuery(db, parmLines, prefixMatch);
	}

	public DatabaseChoice[] getAvailableDatabases() {
		return new DatabaseChoice[] { SwissProtQuery.SWISSPROT, SwissProtQuery.TREMBL };
	}

	/**
	 * Only one database can be chosen.
	 */
	@Override
	public DatabaseSelectionPolicy getDbSelectionPolicy() { return DatabaseSelectionPolicy.ONLY_ONE; }

	/**
	 * The history is ignored; every call returns the same static array, so a caller that changes
	 * it changes it for all.
	 */
	@Override
	public SearchField[] getSearchFields(List<Integer> history) {
		return SwissProtQuery.getSearchFields();
	}

	@Override
	public String getDatabaseUrl(SeqDbSummary summary) {
		// The accession is cut at its first bar, so "P12345|ABC" becomes "P12345"; a bar at index
		// 0 leaves it whole, and a null accession ends the link with "null".
		String acc = summary.accession;
		if (acc != null) {
			int bar = acc.indexOf("|");
			if (bar > 0) {
				acc = acc.substring(0, bar); 
			}
		}
		return "http://www.ebi.uniprot.org/entry/" + acc;
	}

	public Object writeReplace() throws ObjectStreamException {
		return super.writeReplace(new SwissProtSearchCLCObjectValue());
	}
	
	/**
	 * The value must be the type produced by writeReplace, or the cast throws ClassCastException.
	 */
	public void restoreState(Object value) {
		super.restoreState((SwissProtSearchCLCObjectValue) value);
	}

}
