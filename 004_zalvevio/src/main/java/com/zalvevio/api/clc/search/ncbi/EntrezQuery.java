/*
 * Builds an Entrez search string one clause at a time for subclasses, and holds the history-server
 * results recorded after the search has run. Every add method appends to one shared buffer. The
 * first clause goes in bare, and each later clause is wrapped as " AND (...)". toString does not
 * show the built query. It renders the original parameter lines for display and strips each "[All
 * Fields]" tag.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SeqDbQuery;

import java.util.Iterator;
import java.util.List;

public abstract class EntrezQuery implements SeqDbQuery {
	/**
	 * The only state the add methods share. A length of zero marks the start of the query, and
	 * there the clause is appended without the AND wrapper.
	 */
	private final StringBuffer query = new StringBuffer();
	private final String db;
	private final List<Pair<SearchField, String>> parmLines;
	private int totalNumHits = 0;
	private String queryKey = null;
	private String webEnv = null;

	public EntrezQuery(String db, List<Pair<SearchField, String>> parmLines) {
		this.parmLines = parmLines;
		this.db = db;
	}

	/**
	 * Example with qualifier "PDAT": on an empty query, ("2000","2010") appends
	 * 2000[PDAT]:2010[PDAT]. On a non-empty query it appends " AND (2000[PDAT]:2010[PDAT])".
	 */
	protected void addRangeClause(String paramLeft, String paramRight, String qualifier) {
		if (query.length() == 0) { // start of query
			query.append(paramLeft + "[" + qualifier + "]:" + paramRight + "[" + qualifier + "]");
		} else {
			query.append(" AND (" + paramLeft + "[" + qualifier + "]:" + paramRight + "[" + qualifier + "])"); // set a space
		}
	}

	/**
	 * With wildCard set, "*" is appended directly after the term, so "abc" becomes "abc*" before
	 * it is joined.
	 */
	protected void addAndClause(final String param, final boolean wildCard) {
		String s = wildCard ? param + "*" : param;
		if (query.length() == 0) { // start of query
			query.append(s);
		} else {
			query.append(" AND ( " + s + " )"); // set a space
		}
	}

	/**
	 * Example: field "ORGN", param "human", wildCard true gives "human* [ORGN]" first, or " AND
	 * (human* [ORGN])" later.
	 */
	protected void addFieldAndClause(final String field, final String param, final boolean wildCard) {
		String s = wildCard ? param + "*" : param;
		if (query.length() == 0) { // start of query
			query.append(s + " [" + field + "]");
		} else {
			query.append(" AND (" + s + " [" + field + "])"); // set a space
		}
	}

	@Override
	public String getQuery() {
		return query.toString();
	}

	@Override
	public String getDb() {
		return db;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Database: " + getDb() + ", ");
		// Each line is rendered as value[field], using the field's string form, and lines are
		// separated by ", ".
		Iterator<Pair<SearchField, String>> iterator = parmLines.iterator();
		while (iterator.hasNext()) {
			Pair<SearchField, String> lineTerm = iterator.next();
			sb.append(lineTerm.right());
			sb.append("[" + lineTerm.left() + "]");
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		// Splitting on the tag and concatenating the pieces removes every "[All Fields]". For
		// example, "Database: nuccore, abc[All Fields], x[Organism]" becomes "Database: nuccore,
		// abc, x[Organism]".
		String[] searchTerms = sb.toString().split("\\[All Fields\\]");
		sb = new StringBuffer();
		for (int k = 0; k < searchTerms.length; k++) {
			sb.append(searchTerms[k]);
		}
		return sb.toString();
	}

	/**
	 * Until this is called, the hit count is 0 and the key and environment are null.
	 */
	public void addHistoryInfo(int totalNumHits, String queryKey, String webEnv) {
		this.totalNumHits = totalNumHits;
		this.queryKey = queryKey;
		this.webEnv = webEnv;
	}

	public int getTotalNumHits() {
		return totalNumHits;
	}

	public String getQueryKey() {
		return queryKey;
	}

	public String getWebEnv() {
		return webEnv;
	}

}
