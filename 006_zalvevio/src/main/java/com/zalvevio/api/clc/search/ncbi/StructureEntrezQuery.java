package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.SearchField;

import java.util.Iterator;
import java.util.List;

/**
 * Query used for searching the structure db in NCBI
 * 
 */
public class StructureEntrezQuery extends EntrezQuery {
	
	// fields
	private static final SearchField ORGANISM = new SearchField("Organism");
	private static final SearchField AUTHOR = new SearchField("Author");
	private static final SearchField PDFACC = new SearchField("PdbAcc");
	/**
	 * getSearchFields returns this array itself, so a change to it is seen by every caller.
	 */
	private static final SearchField[] SEARCH_FIELDS = new SearchField[] { ORGANISM, AUTHOR, PDFACC };
	
	/**
	 * Instantiate
	 * 
	 * @param dbName
	 * @param parmLines
	 * @param useWildCards
	 */
	public StructureEntrezQuery(String dbName, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
		super(dbName, parmLines);
		if (parmLines != null) {
			Iterator<Pair<SearchField, String>> iter = parmLines.iterator();
			while (iter.hasNext()) {
				Pair<SearchField, String> parmLine = iter.next();
				SearchField parmField = parmLine.left();
				String field = parmField.toString();
				String value = parmLine.right();
				value = value.trim();
				// QUERY is compared by identity with the shared SearchField constant.
				if (parmField == SearchField.QUERY) {
					// wildcard only for single plain terms
					if (useWildCards && value.indexOf(" ") == -1 && value.indexOf("[") == -1 && value.indexOf(",") == -1) {
						addAndClause(value, true);
					} else {
						addAndClause(value, false);
					}
				} else {
					// Every other field, including PdbAcc, uses its label text as the Entrez field
					// name. Wildcards are applied as the caller chose.
					addFieldAndClause(field, value, useWildCards);
				}
			}
		}
	}
	
	
	/**
	 * Get the list of available search fields
	 * 
	 * @return
	 */
	public static SearchField[] getSearchFields() {
		return SEARCH_FIELDS;
	}
	
}
