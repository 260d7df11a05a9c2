/*
 * Defines the search object for the NCBI Structure database. It builds StructureEntrezQuery
 * queries over that query class's fields, offers only the STRUCTURE choice, and takes its tools
 * from the shared factory's GenBank structure tools. createNamed fills in the name and database
 * without recording undo steps. createObjectInner produces a copy, while writeReplace and
 * restoreState map the object to and from its serialized value object.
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

public class NcbiStructureSearchObject extends SearchObject
{

    static public NcbiStructureSearchObject createUninitialized()
    {
        return new NcbiStructureSearchObject();
    }

    static public NcbiStructureSearchObject createNamed()
    {
        NcbiStructureSearchObject res = createUninitialized(); // don't create undo-entries while creating

        // The start and end calls enclose both setters so that neither setter becomes an undoable
        // edit, and endNoUndoBlock must follow them before the object is returned.
        res.startNoUndoBlock();
        res.setName("NCBI structure search");
        res.setDatabase("NCBI");

        res.endNoUndoBlock();

        return res;
    }

    /** Return an string to be used in a map as key for this action */
    @Override
    public String getActionId()
    {
        return ActionsKeys.NCBI_STRUCTURE_SEARCH;
    }

    protected ClcObject createObjectInner()
    {
        NcbiStructureSearchObject retObj = new NcbiStructureSearchObject();

        // Base-class fields are copied first, and searchSettings is then deep-cloned so that edits
        // to the copy's settings never reach this object's settings.
        super.copyFields(retObj);

        retObj.searchSettings = searchSettings.createDeepClone();
        retObj.database = database;

        return retObj;
    }

    @Override
    public SeqDbTools getSeqDbTools(ApplicationContext applicationContext)
    {
        return SeqDbToolsFactory.getInstance().getGenBankStructureTools(applicationContext);
    }

    @Override
    protected SeqDbQuery getNewSeqDbQuery(String db, List<Pair<SearchField, String>> parmLines, boolean useWildcards)
    {
        return new StructureEntrezQuery(db, parmLines, useWildcards);
    }

    @Override
    public DatabaseChoice[] getAvailableDatabases()
    {
        return new DatabaseChoice[] { DatabaseChoice.STRUCTURE };
    }
    
    @Override
    public DatabaseSelectionPolicy getDbSelectionPolicy()
    {
        return DatabaseSelectionPolicy.ONLY_ONE;
    }

    @Override
    public SearchField[] getSearchFields(List<Integer> fileIds)
    {
        // fileIds is not consulted, so every call returns the same field list.
        return StructureEntrezQuery.getSearchFields();
    }
    
    @Override
    public String getDatabaseUrl(SeqDbSummary summary)
    {
        // The link is built from the summary's id, whereas StructureSummary offers its accession
        // as the download id.
        return "https://www.ncbi.nlm.nih.gov/Structure/mmdb/mmdbsrv.cgi?uid=" + summary.id;
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        // Serialization substitutes a NcbiStructureSearchCLCObjectValue filled in by the base
        // class. restoreState casts its argument back to that type, so any other state object
        // throws ClassCastException.
        return super.writeReplace(new NcbiStructureSearchCLCObjectValue());
    }

    @Override
    public void restoreState(Object ds)
    {
        super.restoreState((NcbiStructureSearchCLCObjectValue) ds);
    }
}
