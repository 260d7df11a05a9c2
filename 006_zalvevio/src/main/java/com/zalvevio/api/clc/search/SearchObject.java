/*
 * Base for database search objects that keep their search setup in a nested State and turn it into
 * a SeqDbQuery. The settings hold two children. The parameter child has a wildcard flag and a list
 * of [field, value] string pairs. The database child has a list of chosen database indices.
 * getSeqDbQuery() reads that layout, resolves each field name against the subclass's field list,
 * and builds the query for the first chosen database through the abstract getNewSeqDbQuery.
 * Serialization copies the settings and database name into a SearchCLCObjectValue, and
 * restoreState reverses this, also accepting a list-shaped settings payload.
 */
package com.zalvevio.api.clc.search;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.framework.SearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class SearchObject extends AbstractClcObject implements Replaceable, SearchObjectIF {
	private static final long serialVersionUID = 3489590828065451538L;

	/**
	 * Keys into searchSettings: the SP_ keys live under the SP_KEY child, and DB_CHOICE_KEY lives
	 * under the DB_KEY child.
	 */
	public static final String SP_KEY = "param_step";
	public static final String SP_WILDCARD_KEY = "wildcard";
	public static final String SP_PARAMETERS_KEY = "params";
	public static final String DB_KEY = "dbchoice_step2";
	public static final String DB_CHOICE_KEY = "dbchoice";
	
	/**
	 * Replaced as a whole by setSearchSettings and restoreState rather than changed in place here.
	 */
	protected State searchSettings = new State();
	protected String database = "";
	/**
	 * Set only by the array-taking getSeqDbQuery; the no-argument getSeqDbQuery builds a query
	 * without storing it here.
	 */
	protected SeqDbQuery query;
	protected ClcTableModel tableModel = null;

	public SeqDbQuery getQuery() {
		return query;
	}

	public String getActionId() {
		return null;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getDatabase() {
		return database;
	}

	public String getTypeName() {
		return "Database Search";
	}

	public boolean canImport(Object o) {
		return false;
	}

	public State getSearchSettings() {
		return searchSettings;
	}

	public void setSearchSettings(State searchSettings) {
		Null.check(searchSettings);
		this.searchSettings = searchSettings;
		setDirty(true);
	}

	/**
	 * Only the search settings are compared, so two objects that differ just in database count as
	 * having the same contents. The cast assumes o is a SearchObject.
	 */
	@Override
	protected final boolean sameContentsAsInner(AbstractClcObject o) {
		return (searchSettings.equals(((SearchObject) o).searchSettings));
	}

	public abstract SeqDbTools getSeqDbTools(ApplicationContext ctx);

	/**
	 * Builds the query and keeps it as the current query that getQuery returns.
	 */
	public final SeqDbQuery getSeqDbQuery(
			DatabaseChoice[] dbc,
			List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
		query = getNewSeqDbQuery(dbc, parmLines, useWildCards);
		return query;
	}

	/**
	 * Only the first choice is used, and an empty array throws ArrayIndexOutOfBoundsException.
	 */
	protected SeqDbQuery getNewSeqDbQuery(DatabaseChoice[] dbc, List<Pair<SearchField, String>> parmLines,
		boolean useWildCards) {
		return getNewSeqDbQuery(dbc[0], parmLines, useWildCards);
	}

	protected abstract SeqDbQuery getNewSeqDbQuery(DatabaseChoice dbChoice,
		List<Pair<SearchField, String>> parmLines, boolean useWildCards);

	public final SeqDbQuery getSeqDbQuery() {
		State map = getSearchSettings();
		State queryMap = map.getChild(SP_KEY);
		// Missing entries fall back to defaults: wildcard off, no parameters, and database index
		// 0.
		boolean useWildcard = queryMap.get(SP_WILDCARD_KEY, Boolean.class, false);
		List<List<String>> params = queryMap.get(SP_PARAMETERS_KEY, List.class, CreateList.of());
		State dbMap = map.getChild(DB_KEY);
		List<Integer> dbIndices = dbMap.get(DB_CHOICE_KEY, List.class, CreateList.of(0));
		
		List<Pair<SearchField, String>> parameters = new ArrayList<Pair<SearchField, String>>();
		for (List<String> list : params) {
			String field = list.get(0);
			String value = list.get(1);
			// The list of search fields depends on the selected databases, so it is fetched with
			// dbIndices for each parameter.
			SearchField[] searchFields = getSearchFields(dbIndices);
			// A field name that matches no known field yields a null SearchField in the pair.
			SearchField searchField = findSearchField(searchFields, field);
			Pair<SearchField, String> pair = Pair.of(searchField, value);
			parameters.add(pair);
		}
		// Only the first selected index is used. The base getAvailableDatabases returns null, so a
		// subclass must return an array for this lookup to work.
		int dbIndex = dbIndices.get(0);
		return getNewSeqDbQuery(getAvailableDatabases()[dbIndex], parameters, useWildcard);
	}

	/**
	 * "All Fields" is matched before the scan, so it resolves to QUERY even when searchFields
	 * lacks it. searchFields is iterated only for other names, and must be non-null then. Returns
	 * null when nothing matches.
	 */
	public static SearchField findSearchField(SearchField[] searchFields, String field) {
            if (SearchField.QUERY.hasType(field)) {
                return SearchField.QUERY;
            }
            for (SearchField searchField : searchFields) {
                if (searchField.hasType(field)) {
                    return searchField;
                }
            }
            return null;
	}

	public DatabaseChoice[] getAvailableDatabases() {
		return null;
	}

	public DatabaseSelectionPolicy getDbSelectionPolicy() {
		return null;
	}

	public SearchField[] getSearchFields(List<Integer> selectedDbIndices) {
		return null;
	}

	public String getDatabaseUrl(SeqDbSummary dbSummary) {
		return null;
	}

	/**
	 * Fills the given value object, which may be a subtype passed by a subclass. Beyond the base
	 * object state, only the settings and the database name are added here.
	 */
	protected final Object writeReplace(SearchCLCObjectValue sov) throws ObjectStreamException {
		super.writeReplaceClcObject(sov);
		sov.searchSettings = searchSettings.asSerializable();
		sov.database = database;
		return sov;
	}

	/**
	 * Under Java serialization, this value object is written in place of the search object.
	 */
	public Object writeReplace() throws ObjectStreamException {
		SearchCLCObjectValue sov = new SearchCLCObjectValue();
		return writeReplace(sov);
	}

	protected final void restoreState(SearchCLCObjectValue sov) {
		super.restoreStateClcObject(sov);
		Serializable savedSettings = sov.searchSettings;
                // older versions stored the settings as a list of database index and parameters
                if (savedSettings instanceof ArrayList) {
                    List<?> oldSettings = (List<?>)savedSettings;
                    State newSearchSettings = new State();
                    List<Integer> database = new ArrayList<Integer>();
                    database.add((Integer) oldSettings.get(0));
                    State dbState = new State();
                    dbState.put(DB_CHOICE_KEY, database);
                    newSearchSettings.put(DB_KEY, dbState);
                    State spState = new State();
                    spState.put(SP_PARAMETERS_KEY, oldSettings.get(1));
                    newSearchSettings.put(SP_KEY, spState);
                    searchSettings = newSearchSettings;
                } else {
                    searchSettings = State.fromSerializable(savedSettings);
                }
                // The local list named database is scoped to the branch above, so this line
                // assigns the field.
                database = sov.database;
	}

	public void restoreState(Object value) {
		// Any value that is not a SearchCLCObjectValue makes this cast throw ClassCastException.
		SearchCLCObjectValue sov = (SearchCLCObjectValue)value;
		restoreState(sov);
	}

	public String getClassKey() {
		return "com.zalvevio.api.free.datatypes.SearchObject";
	}

	public Permissions getNecessaryPermissionsToAdd() {
		return null;
	}

	public Permissions getNecessaryPermissionsToRemove() {
		return null;
	}

}
