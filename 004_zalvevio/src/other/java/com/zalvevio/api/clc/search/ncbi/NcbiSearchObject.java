/*
 * Describes an NCBI search over nucleotide, protein or EST data, one database at a time. It
 * supplies GenBank tools and creates NucProtEntrezQuery objects for the chosen database, and it
 * builds result links from a summary's db and id. Copying goes through createObjectInner.
 * Serialization goes through the base class, with NcbiSearchCLCObjectValue as the stored form.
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
import com.zalvevio.data.framework.NcbiSearchCLCObjectValue;

import java.io.ObjectStreamException;
import java.util.List;

/**
 * This class represents an NCBI search and collects data for the formulation of an NCBI query.
 */
public class NcbiSearchObject extends SearchObject {
	/**
	 * The name and database are set inside a no-undo block, so these initial values create no undo
	 * entries.
	 */
	public static NcbiSearchObject createNamed() {
		NcbiSearchObject thisObj = createUninitialized();
		thisObj.startNoUndoBlock();
		thisObj.setName("NCBI search");
		thisObj.setDatabase("NCBI");
		thisObj.endNoUndoBlock();
		return thisObj;
	}

	/**
	 * searchSettings is deep-cloned, so editing the copy's settings leaves this object's settings
	 * unchanged.
	 */
	protected ClcObject createObjectInner() {
		NcbiSearchObject newObj = new NcbiSearchObject();
		super.copyFields(newObj);
		newObj.searchSettings = this.searchSettings.createDeepClone();
		newObj.database = this.database;
		return newObj;
	}

	/**
	 * @return a newly created NcbiSerachObject with uninitialized fields
	 */
	public static NcbiSearchObject createUninitialized() {
		return new NcbiSearchObject();
	}

	@Override
	public String getActionId() {
		return ActionsKeys.NCBI_SEARCH;
	}

	@Override
	public SeqDbTools getSeqDbTools(final ApplicationContext appContext) {
		return SeqDbToolsFactory.getInstance().getGenBankTools(appContext);
	}

	@Override
	public SeqDbQuery getNewSeqDbQuery(String db, List<Pair<SearchField, String>> parmLines, boolean includeSimilar) {
		// Every database choice gets the same query type, with includeSimilar passed through
		// unchanged.
		return new NucProtEntrezQuery(db, parmLines, includeSimilar);
	}

	@Override
	public DatabaseChoice[] getAvailableDatabases() {
		return new DatabaseChoice[] { DatabaseChoice.NUCLEOTIDE, DatabaseChoice.PROTEIN, DatabaseChoice.EST };
	}

	@Override
	public DatabaseSelectionPolicy getDbSelectionPolicy() {
		// Only one database may be selected, and the search fields do not depend on which one is
		// chosen.
		return DatabaseSelectionPolicy.ONLY_ONE;
	}

	@Override
	public SearchField[] getSearchFields(List<Integer> selectedDatabases) {
		// The selected databases are ignored, so every selection gets the same fields.
		return NucProtEntrezQuery.getSearchFields();
	}

	@Override
	public String getDatabaseUrl(SeqDbSummary seqDbSummary) {
		// Example: db "nuccore" and id "X" give the NCBI site root followed by "nuccore/X".
		return "https://www.ncbi.nlm.nih.gov/" + seqDbSummary.db + "/" + seqDbSummary.id;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		NcbiSearchCLCObjectValue value = new NcbiSearchCLCObjectValue();
		// Serializes as a fresh NcbiSearchCLCObjectValue, which the base class fills.
		return super.writeReplace(value);
	}

	@Override
	public void restoreState(Object aObj) {
		// Expects the value type written by writeReplace; any other type throws
		// ClassCastException.
		super.restoreState((NcbiSearchCLCObjectValue) aObj);
	}

}
