/*
 * Defines the search object for UniProt. It offers Swiss-Prot and TrEMBL as database choices, with
 * only one selectable at a time, builds SwissProtQuery queries over that class's fields, and takes
 * its tools from the factory's Swiss-Prot tools. createNamed sets the name and database outside
 * undo tracking. createObjectInner copies the object with a deep clone of its search settings, and
 * writeReplace and restoreState map it to and from a SwissProtSearchCLCObjectValue.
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

public class SwissProtSearchObject extends SearchObject
{
	static public SwissProtSearchObject createUninitialized()
	{
		return new SwissProtSearchObject();
	}

	static public SwissProtSearchObject createNamed()
	{
		SwissProtSearchObject res = createUninitialized(); // don't create undo-entries while creating

		// The name and database are set inside a no-undo block so that creating the object leaves
		// no undo entries, and endNoUndoBlock must follow the setters.
		res.startNoUndoBlock();
		res.setName("UniProt search");
		res.setDatabase("UniProt");

		res.endNoUndoBlock();

		return res;
	}

	public static final String UNIPROT_URL= "https://www.uniprot.org/uniprot/";
	public static final String UNIPROT_ENTRY_URL = "https://www.uniprot.org/entry/";

	@Override
	public String getActionId()
	{
		return ActionsKeys.SWISSPROT_SEARCH;
	}

	protected ClcObject createObjectInner()
	{
		SwissProtSearchObject retObj = new SwissProtSearchObject();

		super.copyFields(retObj);

		// The deep clone keeps the copy's search settings independent of this object's settings.
		retObj.searchSettings = searchSettings.createDeepClone();
		retObj.database       = database;

		return retObj;
	}

	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext applicationContext)
	{
		return SeqDbToolsFactory.getInstance().getSwissProtTools(applicationContext);
	}

	@Override
	public SeqDbQuery getNewSeqDbQuery(
		String db, List<Pair<SearchField, String>> parmLines, boolean useWildCards)
	{
		return new SwissProtQuery(db, parmLines, useWildCards);
	}
	
	@Override
    public DatabaseChoice[] getAvailableDatabases()
	{
	    // When TREMBL is the chosen database, SwissProtQuery appends reviewed:no to the query.
	    return new DatabaseChoice[] { DatabaseChoice.SWISSPROT, DatabaseChoice.TREMBL };
	}

	@Override
    public DatabaseSelectionPolicy getDbSelectionPolicy()
	{
	    return DatabaseSelectionPolicy.ONLY_ONE;
	}

	@Override
    public SearchField[] getSearchFields(List<Integer> fileIds)
	{
		return SwissProtQuery.getSearchFields();
	}
	
	@Override
	public String getDatabaseUrl(SeqDbSummary summary)
	{
		// only the part of the accession before the first '|' is used in the link
		String startAccession = summary.accession;
		if ( startAccession != null)
		{
			int idx = startAccession.indexOf("|");
			// The index must be above zero, so an accession that starts with '|' or contains none
			// is used whole. For example, "P12345|ABC_HUMAN" links with "P12345".
			if ( idx>0 )
				startAccession =startAccession.substring(0,idx);
		}
		return UNIPROT_ENTRY_URL+startAccession;
	}
	
    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        return super.writeReplace(new SwissProtSearchCLCObjectValue());
    }

    @Override
    public void restoreState(Object ds)
    {
        // The cast accepts only the state object type that writeReplace produces, and anything
        // else throws ClassCastException.
        super.restoreState((SwissProtSearchCLCObjectValue) ds);
    }
}
