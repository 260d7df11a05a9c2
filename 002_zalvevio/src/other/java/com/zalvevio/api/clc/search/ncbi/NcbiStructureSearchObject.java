/*
 * Search object for NCBI structure entries within the SearchObject framework. It supplies the
 * GenBank structure tools, turns field/value pairs into StructureEntrezQuery instances and offers
 * the single structure database under a one-at-a-time policy. createNamed builds a ready-to-use
 * instance from an uninitialized one; createObjectInner makes copies; serialization swaps the
 * object for an NcbiStructureSearchCLCObjectValue, which restoreState casts back.
 */
package com.zalvevio.api.clc.search.ncbi;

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
import com.zalvevio.data.framework.NcbiStructureSearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

public class NcbiStructureSearchObject extends SearchObject {

    /**
     * <p>Description: Creates a NcbiStructureSearchObject without initializing its fields.</p>
     *
     * @return NcbiStructureSearchObject without contents
     */
    public static NcbiStructureSearchObject createUninitialized() {
        return new NcbiStructureSearchObject();
    }

    /**
     * <p>
     * Description:  Construct a NcbiStructureSearch object with name filled.
     * </p>
     *
     * @return NcbiStructureSearchObject a named object.
     */
    public static NcbiStructureSearchObject createNamed() {
        final NcbiStructureSearchObject ncbiStructureSearchObject = createUninitialized();
        // The name and database setters run inside a no-undo block, and the end call must follow
        // before the object is handed out.
        ncbiStructureSearchObject.startNoUndoBlock();
        ncbiStructureSearchObject.setName("NCBI structure search");
        ncbiStructureSearchObject.setDatabase("NCBI");
        ncbiStructureSearchObject.endNoUndoBlock();
        return ncbiStructureSearchObject;
    }

    @Override
    public String getActionId() {
        return ActionsKeys.NCBI_STRUCTURE_SEARCH;
    }

    protected ClcObject createObjectInner() {
        final NcbiStructureSearchObject clone = new NcbiStructureSearchObject();
        super.copyFields(clone);
        // Search settings are deep-cloned so the copy's settings change independently; the
        // database String is shared, which is harmless because Strings are immutable.
        clone.searchSettings = searchSettings.createDeepClone();
        clone.database = this.database;
        return clone;
    }

    @Override
    public SeqDbTools getSeqDbTools(ApplicationContext appContext) {
        // Uses the structure variant of the GenBank tools, matching what StructureSummary returns
        // for each hit.
        return SeqDbToolsFactory.getInstance().getGenBankStructureTools(appContext);
    }

    @Override
    protected SeqDbQuery getNewSeqDbQuery(String database, List<Pair<SearchField, String>> pairs, boolean isEveryWord) {
        // isEveryWord controls whether single-word free text and field values get a trailing
        // wildcard in the built query.
        return new StructureEntrezQuery(database, pairs, isEveryWord);
    }

    @Override
    public DatabaseChoice[] getAvailableDatabases() {
        // Only the structure database is offered, so the ONLY_ONE policy below leaves the user no
        // real choice here.
        return (new DatabaseChoice[]{
                    EntrezQuery.STRUCTURE
                });
    }

    @Override
    public DatabaseSelectionPolicy getDbSelectionPolicy() {
        return DatabaseSelectionPolicy.ONLY_ONE;
    }

    @Override
    public SearchField[] getSearchFields(List<Integer> selectedDbs) {
        // selectedDbs is ignored; the structure field list is fixed.
        return StructureEntrezQuery.getSearchFields();
    }

    /**
     * <p>Description:  Get the url of the page in the database describing entry.</p>
     */
    @Override
    public String getDatabaseUrl(SeqDbSummary summary) {
        // The page is addressed by the summary's numeric id as a query parameter, not by its
        // accession.
        return "https://www.ncbi.nlm.nih.gov/Structure/mmdb/mmdbsrv.cgi?uid="+summary.id;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // The value type passed here must match the cast in restoreState, or restoring fails with
        // a ClassCastException.
        return super.writeReplace(new NcbiStructureSearchCLCObjectValue());
    }

    @Override
    public void restoreState(Object o) {
        super.restoreState((NcbiStructureSearchCLCObjectValue) o);
    }
}
