/*
 * Base type for a saved database search: it keeps the user's wizard choices in a nested State and
 * turns them into a SeqDbQuery. Subclasses supply the query construction and the available
 * databases and fields. The no-argument getSeqDbQuery reads the settings, resolves each field name
 * through findSearchField, and passes the name of the first chosen database to getNewSeqDbQuery.
 * For persistence, writeReplace copies the settings and database into a SearchCLCObjectValue.
 * restoreState reads them back and converts an older list-based settings layout into the nested
 * State form.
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

/**
 *
 * The actual search is done using a SearchObjectModel instance.
 *
 *
 */
public abstract class SearchObject
            extends AbstractClcObject
            implements Replaceable, SearchObjectIF
    {

    private static final long serialVersionUID = 3489590828065451538L;

    /**
     * Keys into searchSettings: the SP_KEY child holds the wildcard flag and the parameter list,
     * and the DB_KEY child holds the list of chosen database indices.
     */
    public static final String SP_KEY = "param_step";
    public static final String SP_WILDCARD_KEY = "wildcard";
    public static final String SP_PARAMETERS_KEY = "params";
    public static final String DB_KEY = "dbchoice_step2";
    public static final String DB_CHOICE_KEY = "dbchoice";

    /* settings used for searches */
    protected State searchSettings = new State();
    protected String database = "";
    protected SeqDbQuery query;

    protected ClcTableModel tableModel = null;

    public SeqDbQuery getQuery() {
        return query;
    }

    public String getActionId() {
        return null;
    }

    /**
     * Sets the database to search
     *
     */
    public void setDatabase(String aDatabase) {
        database = aDatabase;
    }

    /**
     * @return the database to search.
     */
    public String getDatabase() {
        return database;
    }

    @Override
    public String getTypeName() {
        return "Database search element";
    }

    /**
     * Not used.
     *
     * @return always false
     */
    public boolean canImport(Object target) {
        return false;
    }

    /**
     * Returns a reference to the search settings for this search object.
     *
     */
    public State getSearchSettings() {
        return searchSettings;
    }

    /**
     * Sets the search settings for this search object.
     */
    public void setSearchSettings(State aSearchSetting) {
        Null.check(aSearchSetting);
        this.searchSettings = aSearchSetting;
        // Replacing the settings marks the object changed so it is saved again.
        setDirty(true);
    }

    @Override
    protected final boolean sameContentsAsInner(AbstractClcObject o) {
        // Only the search settings take part in content equality; the database string is ignored.
        // The cast assumes o is a SearchObject.
        return searchSettings.equals(((SearchObject) o).searchSettings);
    }

    public abstract SeqDbTools getSeqDbTools(ApplicationContext appCtx);

    public final SeqDbQuery getSeqDbQuery(
        String db,
        List<Pair<SearchField, String>> searchFields,
        boolean wildcard) {
            // The built query is also stored in the field, so getQuery returns it afterwards; the
            // no-argument overload below does not store its result.
            this.query = this.getNewSeqDbQuery(db, searchFields, wildcard);
            return this.query;
    }

    protected abstract SeqDbQuery getNewSeqDbQuery(String db, List<Pair<SearchField, String>> searchFields, boolean wildcard);


    @Override
    public final SeqDbQuery getSeqDbQuery() {
        // Missing entries fall back to defaults: wildcard false, no parameters, and database
        // choice [0].
        State ss = getSearchSettings();
        //go down to "param_step"
        State paramStep = ss.getChild(SP_KEY);
        boolean wildcard = paramStep.get(SP_WILDCARD_KEY, Boolean.class, false);
        List<List<String>> params = paramStep.get(SP_PARAMETERS_KEY, List.class, CreateList.<List<String>>of());
        State dbChoiceStep = ss.getChild(DB_KEY);
        List<Integer> dbChoices = dbChoiceStep.get(DB_CHOICE_KEY, List.class, CreateList.of(0));

        List<Pair<SearchField, String>> searchFields = new ArrayList<Pair<SearchField, String>>();
        // Each parameter is a [field name, value] pair. For example, ["All Fields", "p53"] becomes
        // Pair(QUERY, "p53"). A name that no field matches yields a null field in the pair.
        for (List<String> param : params) {
            String text = param.get(0);
            String value = param.get(1);
            SearchField searchField = findSearchField(getSearchFields(dbChoices), text);
            searchFields.add(Pair.of(searchField, value));
        }

        // Only the first chosen database is used. This step relies on getAvailableDatabases being
        // overridden to return an array that the stored index fits.
        int firstSelectedDbIndex = dbChoices.get(0);
        DatabaseChoice dbChoice = getAvailableDatabases()[firstSelectedDbIndex];

        return getNewSeqDbQuery(dbChoice.getDbName(), searchFields, wildcard);

    }

    public static SearchField findSearchField(SearchField[] searchFields, String text) {
        // QUERY is checked first, so "All Fields" resolves even when the given array does not
        // contain it. Otherwise the first matching field wins, and null is returned when nothing
        // matches.
        if (SearchField.QUERY.hasType(text)) {
            return SearchField.QUERY;
        }
        for (SearchField sf : searchFields) {
            if (sf.hasType(text)) {
                return sf;
            }
        }
        return null;
    }

    /**
     * These defaults return null; subclasses that use the settings-based query must override them.
     */
    public DatabaseChoice[] getAvailableDatabases() {return null;}

    public DatabaseSelectionPolicy getDbSelectionPolicy() {
            return null;
    }

    public SearchField[] getSearchFields(List<Integer> dbChoices) {
        return null;
    }

    public String getDatabaseUrl(SeqDbSummary summary) {
        return null;
    }

    /*
    *
    * Persistence methods
    *
    */

    /**
     * The SearchObject class overrides the Object writeReplace method, to make the data
     * of this class persistable.
     */
    protected final Object writeReplace(SearchCLCObjectValue v) throws ObjectStreamException {
        // Fills the value object in a fixed order: base object state, then the settings converted
        // to serializable form, then the database name.
        super.writeReplaceClcObject(v);
        v.searchSettings = this.searchSettings.asSerializable();
        v.database = this.database;
        return v;
    }

    public Object writeReplace() throws ObjectStreamException {
        return writeReplace(new SearchCLCObjectValue());
    }

    /**
     * The SearchObject class overrides the restoreState method, to make the data
     * of this class persistable.
     * @param v
     */
    protected final void restoreState(SearchCLCObjectValue v) {
        super.restoreStateClcObject(v);
        Serializable settings = v.searchSettings;
        // An older layout stored a plain list of [database index, parameter list]. For example,
        // [2, params] becomes dbchoice_step2.dbchoice = [2] and param_step.params = params.
        // Wildcard is absent, so it reads as false later.
        if (settings instanceof ArrayList) {
            List<Integer> dbs = (List<Integer>) settings;

            State searchSettings = new State();
            List<Integer> db = new ArrayList<Integer>();
            db.add(dbs.get(0));
            State dbChoice = new State();
            dbChoice.put(SearchObject.DB_CHOICE_KEY, db);
            searchSettings.put(SearchObject.DB_KEY, dbChoice);
            State paramStep = new State();
            paramStep.put(SearchObject.SP_PARAMETERS_KEY, dbs.get(1));
            searchSettings.put(SearchObject.SP_KEY, paramStep);

            this.searchSettings = searchSettings;

        } else {
            this.searchSettings = State.fromSerializable((Serializable)settings);
        }
        this.database = v.database;
    }

    @Override
    public void restoreState(Object _o) {
        // Any other argument type fails here with ClassCastException.
        SearchCLCObjectValue v = (SearchCLCObjectValue) _o;
        restoreState(v);
    }

    @Override
    public String getClassKey() {
        // The key is a fixed string and does not follow this class's package, so stored objects
        // are matched by this exact value.
        return "com.zalvevio.api.free.datatypes.SearchObject";
    }

    public Permissions getNecessaryPermissionsToAdd() {
        return null;
    }

    public Permissions getNecessaryPermissionsToRemove() {
        return null;
    }

}
