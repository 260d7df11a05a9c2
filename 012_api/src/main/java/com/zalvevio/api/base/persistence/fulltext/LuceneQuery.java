/*
 * Holds query text and a default field, and parses them into a Lucene Query only when
 * getLuceneQuery is called, so syntax errors surface there.
 */
package com.zalvevio.api.base.persistence.fulltext;

import java.io.Serializable;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

/**
 * Represents a query according to the Lucene query syntax.
 * 
 */
public class LuceneQuery implements Serializable {

	private static final long serialVersionUID = 1L;

	private String query;
	private String defField;

	public LuceneQuery(String defField, String query) {
		super();
		this.defField = defField;
		this.query = query;
	}

	public LuceneQuery(String query) throws ParseException {
		this("", query);
	}

	public String getInputQuery() {
		return query;
	}

	/**
	 * Builds a new parser on each call. StandardAnalyzer processes the terms, and leading
	 * wildcards such as *son are accepted.
	 */
	public Query getLuceneQuery() throws ParseException {
		QueryParser parser = new QueryParser(defField, new StandardAnalyzer());
		parser.setAllowLeadingWildcard(true);
		return parser.parse(query);
	}

}
