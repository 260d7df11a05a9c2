/*
 * Base for stored database searches: it keeps the user's search form as a nested State, the chosen
 * database name and the last built query. getSeqDbQuery reads the form back from that State and
 * asks the subclass to build a SeqDbQuery. The State holds a parameter child with the wildcard
 * flag and field/text pairs, and a database child with the selected indices. For serialization,
 * writeReplace copies the settings and database into a SearchCLCObjectValue, and restoreState
 * rebuilds them, converting an older list-based settings format.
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
	
	public static final String SP_KEY = "param_step";
	public static final String SP_WILDCARD_KEY = "wildcard";
	public static final String SP_PARAMETERS_KEY = "params";
	public static final String DB_KEY = "dbchoice_step2";
	public static final String DB_CHOICE_KEY = "dbchoice";

	
	/**
	 * Nested settings tree read with the SP_ and DB_ keys above; it is the only field compared by
	 * sameContentsAsInner.
	 */
	protected State searchSettings;
	protected String database;
	protected SeqDbQuery query;
	protected ClcTableModel tableModel = null;


	public SeqDbQuery getQuery() {
		return query;
	}

	public String getActionId() {
		return null;
	}


	public void setDatabase(String database){
		this.database = database;
	}

	public String getDatabase(){
		return database;
	}

	public SearchObject() {
		super();
		searchSettings = new State();
		database = "";
	}

	public String getTypeName() {
		return "Database Search";
	}

	/** Import objects */
	public boolean canImport( Object source )
	{
		return false;
	}

	public State getSearchSettings() {
		return searchSettings;
	}

	public void setSearchSettings(State searchSettings) {
		// Checks for null before replacing, then marks the object dirty.
		Null.check(searchSettings);
		this.searchSettings = searchSettings;
		setDirty(true);
	}

	protected final boolean sameContentsAsInner(AbstractClcObject obj)
	{
		// Database name and last query are not compared, so two searches with equal settings count
		// as the same content.
		return searchSettings.equals(((SearchObject) obj).searchSettings);
	}


	public abstract SeqDbTools getSeqDbTools(ApplicationContext context);



	public final SeqDbQuery getSeqDbQuery(String db,
			List<Pair<SearchField, String>> searchFields, boolean wildcard) {
		// Unlike the no-argument overload, this one stores the built query, which getQuery then
		// returns.
		query = getNewSeqDbQuery(db, searchFields, wildcard);
		return query;
	}

	protected abstract SeqDbQuery getNewSeqDbQuery(String db,
			List<Pair<SearchField, String>> searchFields, boolean wildcard);

	public final SeqDbQuery getSeqDbQuery(){

		State searchSettings = getSearchSettings();
		State searchPanel = searchSettings.getChild(SP_KEY);
		boolean wildcard = (Boolean)searchPanel.get(SP_WILDCARD_KEY, Boolean.class, false);
		List<List> searchParams = (List)searchPanel.get(SP_PARAMETERS_KEY, List.class, CreateList.of());

		// Selected database indices default to [0]; only the first one chooses the database name,
		// while all of them are passed to getSearchFields.
		List<Integer> dbs = (List)searchSettings.getChild(DB_KEY).get(DB_CHOICE_KEY, List.class, CreateList.of(0));
		
		List<Pair<SearchField, String>> curServerSearchFields = new ArrayList<Pair<SearchField, String>>();
		for(List sp : searchParams){
			// Each stored parameter is a list whose element 0 is the field id and element 1 the
			// search text.
			String spField = (String)sp.get(0);
			String spText = (String)sp.get(1);
			
				// An id that matches no field yields a null SearchField in the pair.
				curServerSearchFields.add(Pair.of(findSearchField(getSearchFields(dbs), spField), spText));
		}
 
		// getAvailableDatabases and getSearchFields return null in this class, so this path needs
		// a subclass that overrides them.
		return getNewSeqDbQuery(getAvailableDatabases()[dbs.get(0)].getDbName(), curServerSearchFields, wildcard);


	}

	public static SearchField findSearchField(SearchField[] sfs, String id){
		// QUERY is matched before the given fields, so it wins even when sfs does not list it.
		if(SearchField.QUERY.hasType(id)){
			return SearchField.QUERY;
		}
		for(SearchField sf : sfs){
			if(sf.hasType(id)){
				return sf;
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

	public SearchField[] getSearchFields(List<Integer> dbs){
		return null;
	}

	public String getDatabaseUrl(SeqDbSummary sum){
		return null;
	}

	protected final Object writeReplace(SearchCLCObjectValue value)
	throws ObjectStreamException {
		super.writeReplaceClcObject(value);
		value.searchSettings = searchSettings.asSerializable();
		value.database = database;
		return value;
	}

	public Object writeReplace() throws ObjectStreamException {
		return writeReplace(new SearchCLCObjectValue());
	}

	protected final void restoreState(SearchCLCObjectValue value) {
		super.restoreStateClcObject(value);
		Serializable searchSettings = value.searchSettings;
		// Older saves stored an ArrayList [dbIndex, params]; e.g. [2, p] becomes
		// dbchoice_step2.dbchoice = [2] and param_step.params = p, with no wildcard entry, so the
		// flag reads as false.
		if(searchSettings instanceof ArrayList){//Support old Search State format
			ArrayList search = (ArrayList) searchSettings;
			State state = new State();
			List<Integer> firstselspints = new ArrayList<Integer>();
			firstselspints.add((Integer) search.get(0));
			State selectdatabases = new State();
			selectdatabases.put(DB_CHOICE_KEY, firstselspints);
			state.put(DB_KEY, selectdatabases);
			State searchwith  = new State();
			searchwith.put(SP_PARAMETERS_KEY, search.get(1));
			state.put(SP_KEY, searchwith);	
			this.searchSettings = state;
		}else{
			this.searchSettings = State.fromSerializable(searchSettings);
		}
		database = value.database;
	}

	public void restoreState(Object state) {
		restoreState((SearchCLCObjectValue) state);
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
