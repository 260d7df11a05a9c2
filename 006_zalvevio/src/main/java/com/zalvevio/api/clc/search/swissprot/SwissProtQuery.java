/*
 * Builds a UniProtKB query string as its parameters are read, so the query is complete once the
 * constructor returns and getQuery only hands it out. Free text and named fields are joined with
 * AND into the query builder, and fixed-choice fields are turned into codes or open date ranges.
 * When exactly one database is chosen, a reviewed filter is appended. getDb and toString give the
 * database names and a readable summary of the parameters. The next-chunk link is plain state that
 * callers set and read.
 */
package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SeqDbQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Query for Swiss-Prot
 * 
 */

public class SwissProtQuery implements SeqDbQuery {
	
	public static final SearchField ACCESSION = new SearchField("Accession");
	public static final SearchField ORGANISM = new SearchField("Organism");
	public static final SearchField PROTEIN_NAME = new SearchField("Protein Name");
	public static final SearchField GENE_NAME = new SearchField("Gene Name");
	/**
	 * CREATED and MODIFIED offer the same period strings that getCalendar compares. Any value
	 * outside this list yields a range starting today.
	 */
	public static final SearchField CREATED = new SearchField("Created") {
		@Override
		public String[] getSearchFieldsValues() {
			return new String[]{"in the past month", "in the past 2 months", "in the past 3 months", "in the past 6 months", "in the past year", "in the past 2 years", "in the past 5 years"};
		}
	};
	public static final SearchField MODIFIED = new SearchField("Modified") {
		@Override
		public String[] getSearchFieldsValues() {
			return new String[]{"in the past month", "in the past 2 months", "in the past 3 months", "in the past 6 months", "in the past year", "in the past 2 years", "in the past 5 years"};
		}
	};
	/**
	 * The order here matters: the constructor sends a value's position plus one as the existence
	 * code.
	 */
	public static final SearchField PROTEIN_EXISTENCE = new SearchField("Protein Existence") {		
		@Override
		public String[] getSearchFieldsValues() {
			return new String[]{"Experimental evidence at protein level", "Experimental evidence at transcript level", "Protein inferred from homology","Protein predicted","Protein uncertain"};
		}
	};
	
	private static SearchField[] searchFields = new SearchField[] { ACCESSION, PROTEIN_NAME ,GENE_NAME, ORGANISM, CREATED, MODIFIED, PROTEIN_EXISTENCE };
	/**
	 * This collects every clause in constructor order. addAndClause and addFieldAndClause both
	 * read its length to decide whether to prefix " AND ".
	 */
	private final StringBuilder query = new StringBuilder();
	private static final String DATE_STRING = "Date";
	private final DatabaseChoice[] dbs;
	private final List<Pair<SearchField, String>> parmLines;
	/**
	 * This stays null until setNextChunkLink is called. Nothing in this class reads or changes it
	 * otherwise.
	 */
	private String nextChunkLink = null;
	
	/**
	 * Instantiate
	 * 
	 * @param dbc
	 * @param parmLines
	 * @param useWildCards
	 */
	public SwissProtQuery(DatabaseChoice[] dbc, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {		
		this.parmLines = parmLines;
		this.dbs = dbc;
		if (parmLines != null) {
			Iterator<Pair<SearchField, String>> iter = parmLines.iterator();
			while (iter.hasNext()) {
				Pair<SearchField, String> parmLine = iter.next();
				SearchField parmField = parmLine.left();
				String value = parmLine.right();
				value = value.trim();
				// Free text gets a trailing wildcard whenever useWildCards is set, even if it
				// contains spaces or commas.
				if (parmField == SearchField.QUERY) {
					addAndClause(value, useWildCards);
				} else if(parmField == ACCESSION){
					addFieldAndClause("accession", value, useWildCards);
				} else if(parmField == PROTEIN_NAME){
					addFieldAndClause("protein_name", value, useWildCards);
				} else if(parmField == GENE_NAME){
					addFieldAndClause("gene", value, useWildCards);
				} else if(parmField == ORGANISM){
					addFieldAndClause("organism_name", value, useWildCards);
				} else if(parmField == CREATED){
					String dateString = getDateQueryString(value);
					addFieldAndClause("date_created", dateString, false);
				} else if(parmField == MODIFIED){
					String dateString = getDateQueryString(value);
					addFieldAndClause("date_modified", dateString, false);
				} else if(parmField == PROTEIN_EXISTENCE){
					// The value's position becomes a 1-based code. For example "Protein predicted"
					// is at index 3 and is sent as "existence:4", or "existence:4*" when
					// useWildCards is set.
					int index =ArrayTools.indexOf(PROTEIN_EXISTENCE.getSearchFieldsValues(), value);
					addFieldAndClause("existence", String.valueOf(index+1), useWildCards);
				}
			}
			// With a single database the query is limited to reviewed or unreviewed entries. With
			// both databases chosen no reviewed clause is added, so both kinds match. This check
			// only runs when parmLines is not null.
			if(dbc.length == 1){
				if(DatabaseChoice.TREMBL.equals(dbc[0])){
					addFieldAndClause("reviewed", "false", false);
				} else if (DatabaseChoice.SWISSPROT.equals(dbc[0])){
					addFieldAndClause("reviewed", "true", false);
				}
			}			
		}
	}
	
	
	/**
	 * Get search fields
	 * 
	 * @return
	 */
	public static SearchField[] getSearchFields() {
		return searchFields;
	}
	
	/**
	 * Add the value as an and clause
	 * 
	 * @param value
	 * @param wildCard
	 */
	protected void addAndClause(String value, boolean wildCard) {
		// The first clause is written bare and each later one is wrapped as " AND ( x )". So free
		// text "kinase" followed by a gene clause gives "kinase AND gene:abc*", and free text
		// after a field clause gives "gene:abc* AND ( kinase* )".
		String tmp = wildCard ? value+"*" : value;
		if (this.query.length() == 0) {
			this.query.append(tmp);
		} else {
			this.query.append(" AND ( " + tmp + " )");
		}
	}
	
	/**
	 * Add field and clause
	 * 
	 * @param field
	 * @param value
	 * @param wildCards
	 */
	private void addFieldAndClause(String field, String value, boolean wildCards) {
		String tmpVal = wildCards ? value+"*" : value;
		// Field and value are joined with ":" unless field is the very DATE_STRING constant,
		// compared by reference, in which case "#" is used. Wildcards are added to the value only,
		// for example "gene:abc*".
		String separator = field == DATE_STRING ? "#" : ":";
				
		String tmp = field + separator + tmpVal;
		if (this.query.length() == 0) {
			this.query.append(tmp);
		} else {
			this.query.append(" AND " + tmp );
		}
	}
	
	@Override
	public String getQuery() {
		return this.query.toString();
	}

	@Override
	public String getDb() {
		// Each name is followed by a space, so the result always ends with one, and it is empty if
		// dbs is empty.
		StringBuilder sb = new StringBuilder();
		for(DatabaseChoice db: dbs){
			sb.append(db.getDbName() + " ");
		}		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		String db = "Unknown";
		// With more than two databases the label stays "Unknown".
		if (this.dbs.length == 1) {
			db = this.dbs[0].getHumanReadableName();
		} else if (this.dbs.length == 2) {
			db = this.dbs[0].getHumanReadableName() + "/" + this.dbs[1].getHumanReadableName();
		}
		sb.append("Database: "+db+", ");
		Iterator<Pair<SearchField, String>> iter = this.parmLines.iterator();
		while (iter.hasNext()) {
			Pair<SearchField, String> parmLine = iter.next();
			sb.append(parmLine.right());
			sb.append("["+parmLine.left()+"]");
			if (iter.hasNext()) {
				sb.append(", ");
			}
		}
		// Splitting on the literal "[All Fields]" and joining the parts again removes every such
		// tag. Values whose field prints as "All Fields" therefore appear bare, for example
		// "kinase, abc[Gene Name]".
		String[] parts = sb.toString().split("\\[All Fields\\]");
		sb = new StringBuffer();
		for (int i=0; i<parts.length; i++) {
			sb.append(parts[i]);
		}
		return sb.toString();
	}
	
	/**
	 * Get link for next chunk
	 * 
	 * @return
	 */
	public String getNextChunkLink() {
		return nextChunkLink;
	}
	
	/**
	 * Set link for next chunk
	 * 
	 * @param nextChunkLink
	 */
	public void setNextChunkLink(String nextChunkLink) {
		this.nextChunkLink = nextChunkLink;
	}
	
	/**
	 * The result is an open-ended range from the shifted date onward, in yyyy-MM-dd form, such as
	 * "[start TO *]". The constructor appends it to date_created or date_modified.
	 */
	private String getDateQueryString(String value) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		StringBuffer sb = new StringBuffer();
		Calendar then = getCalendar(value);
		sb.append("[");
		sb.append(sf.format(then.getTime()));
		sb.append(" TO *");
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Generate a calendar object based on the value
	 * 
	 * @param interval
	 * @return
	 */
	private Calendar getCalendar(String interval) {
		Calendar rightNow = Calendar.getInstance();
		if (interval.equals("in the past month")) {
			rightNow.add(Calendar.MONTH, -1);
		} else if (interval.equals("in the past 2 months")) {
			rightNow.add(Calendar.MONTH, -2);
		} else if (interval.equals("in the past 3 months")) {
			rightNow.add(Calendar.MONTH, -3);
		} else if (interval.equals("in the past 6 months")) {
			rightNow.add(Calendar.MONTH, -6);
		} else if (interval.equals("in the past year")) {
			rightNow.add(Calendar.YEAR, -1);
		} else if (interval.equals("in the past 2 years")) {
			rightNow.add(Calendar.YEAR, -2);
		} else if (interval.equals("in the past 5 years")) {
			rightNow.add(Calendar.YEAR, -5);
		}
		return rightNow;
	}
}
