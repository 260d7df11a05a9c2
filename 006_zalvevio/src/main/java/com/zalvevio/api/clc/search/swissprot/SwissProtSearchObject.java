/*
 * Builds the UniProt search object: it names itself and its database, clones itself, and chooses
 * tools, query type, selectable databases and search fields. A query for one or several databases
 * is always built as a SwissProtQuery over an array. Entry links are made from a hit's accession.
 * For serialization, writeReplace hands a SwissProtSearchCLCObjectValue to the base class, and
 * restoreState reads one back.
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
 * Search object for UniProt
 * 
 */
public class SwissProtSearchObject extends SearchObject {
	
	/**
	 * Base of the entry page link; getDatabaseUrl appends the accession to it.
	 */
	public static final String UNIPROT_ENTRY_URL = "https://www.uniprot.org/entry/";
	
	public static final String UNIPROT_URL = "https://rest.uniprot.org/uniprotkb/";

	/**
	 * Generate instance with the default name properly set with undo.
	 * 
	 * @return
	 */
	public static SwissProtSearchObject createNamed() {
		// Both setters run between startNoUndoBlock and endNoUndoBlock, so the end call must
		// follow them before the object is returned.
		SwissProtSearchObject result = createUninitialized();
		result.startNoUndoBlock();
		result.setName("UniProt search");
		result.setDatabase("UniProt");
		result.endNoUndoBlock();
		return result;
	}

	public static SwissProtSearchObject createUninitialized() {
		return new SwissProtSearchObject();
	}
	
	@Override
	public String getActionId() {
		return ActionsKeys.SWISSPROT_SEARCH;
	}
	
	/**
	 * Create a clone
	 * 
	 * @return
	 */
	protected ClcObject createObjectInner() {
		SwissProtSearchObject clone = new SwissProtSearchObject();
		super.copyFields(clone);
		// The clone gets its own settings from createDeepClone rather than sharing this object's
		// settings. The database value itself is copied by reference.
		clone.searchSettings = this.searchSettings.createDeepClone();
		clone.database = this.database;
		return clone;
	}

	/**
	 * Get SeqDbTools
	 *  
	 * @return
	 */
	@Override
	public SeqDbTools getSeqDbTools(ApplicationContext ctx) {
		return SeqDbToolsFactory.getInstance().getSwissProtTools(ctx);
	}
	
	/**
	 * Create a new SwissProtQuery
	 * 
	 * @param database
	 * @param parmLines
	 * @param useWildCards
	 * @return
	 */
	@Override
	public SeqDbQuery getNewSeqDbQuery(DatabaseChoice database, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
		// A single choice is wrapped in a one-element array. SwissProtQuery therefore sees length
		// 1 and adds the reviewed filter for that database.
		return getNewSeqDbQuery(new DatabaseChoice[]{database}, parmLines, useWildCards);
	}
	
	@Override
	protected SeqDbQuery getNewSeqDbQuery(DatabaseChoice[] dbc, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
		return new SwissProtQuery(dbc, parmLines, useWildCards);
	}
	
	@Override
	public DatabaseChoice[] getAvailableDatabases() {
		return new DatabaseChoice[] {DatabaseChoice.SWISSPROT, DatabaseChoice.TREMBL};
	}
	
	/**
	 * Get DatabaseSelectionPolicy
	 * 
	 * @return
	 */
	@Override
	public DatabaseSelectionPolicy getDbSelectionPolicy() {
		return DatabaseSelectionPolicy.MULTIPLE;
	}
	
	/**
	 * Get SearchFields
	 * 
	 * @param selectedDbIndices
	 * @return
	 */
	@Override
	public SearchField[] getSearchFields(List<Integer> selectedDbIndices) {
		return SwissProtQuery.getSearchFields();
	}
	
	/**
	 * Get the url of where the record can be found on the db
	 * 
	 * @param summary
	 * @return
	 */
	@Override
	public String getDatabaseUrl(SeqDbSummary summary) {
		String accession = summary.accession;
		if (accession != null) {
			// Only text before the first '|' is kept when it is not at the start. For example
			// "P12345|ABC_HUMAN" becomes "P12345", while "|X" is left whole.
			int indexOf = accession.indexOf("|");
			if (indexOf > 0) {
				accession = accession.substring(0, indexOf);
			}
		}
		return UNIPROT_ENTRY_URL + accession;
	}
	
	// replacement
	@Override
    public Object writeReplace() throws ObjectStreamException {
    	// replace and return proxy
    	SwissProtSearchCLCObjectValue sov = new SwissProtSearchCLCObjectValue();
    	// Serialization stores the returned proxy instead of this object, and the base class fills
    	// it in.
    	return super.writeReplace(sov);
    }

	@Override
	public void restoreState(Object value) {
		// The cast fails if the value is of any other type, so only state produced by writeReplace
		// can be restored.
		SwissProtSearchCLCObjectValue sov = (SwissProtSearchCLCObjectValue)value;
		super.restoreState(sov);
	}

}
