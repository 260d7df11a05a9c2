package com.zalvevio.api.clc.search.swissprot;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SeqDbQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/** Encapsulates a query to the swissprot database
 *  
 */
public class SwissProtQuery implements SeqDbQuery {
	/** Swiss-Prot database */
	public static final DatabaseChoice SWISSPROT = new DatabaseChoice("Swiss-Prot","swiss_prot");
	/** TrEMBL database */
	public static final DatabaseChoice TREMBL = new DatabaseChoice("TrEMBL","trembl");
	/** Organism search */
	public static final SearchField ORGANISM = new SearchField("Organism");
	/** Sequence description search */
	public static final SearchField DESCRIPTION = new SearchField("Description");
	/** Creation date */
	public static final SearchField CREATION_DATE = new SearchField("Created Since"){
		// These labels must match the strings getCalendar compares against. Any other value leaves
		// the cutoff at the current time.
		@Override
		public String[] getSearchFieldsValues() {
			return new String[] {"30 Days", "60 Days", "90 Days", "180 Days", "1 Year", "2 Years", "5 Years", "10 Years"};
		}};
	/** Sequence annotation */
	public static final SearchField FEATURE = new SearchField("Annotation");
	/** Array of search fields */
	private static SearchField[] searchFields = {
		SwissProtQuery.ORGANISM,
		SwissProtQuery.DESCRIPTION,
		SwissProtQuery.CREATION_DATE,
		SwissProtQuery.FEATURE
		};

	/**
	 * @return The search fields defined for SwissProt queries
	 */
	public static SearchField[] getSearchFields() {
		// Callers receive the shared static array, not a copy.
		return searchFields;
	}
	
	/**
	 * The query built up by the clauses added
	 */
	private final StringBuilder query = new StringBuilder();
	/** Date style */
	private static final String DATE_STRING = "Date";
	
	/**
	 * Database string for searching both Swiss-Prot and TrEMBL
	 */
	private static final String UNIPROT = "libs={swiss_prot trembl}";

	
	/**
	 * The database do query
	 */
	private final String db;
	/**
	 * The parameter lines associated with this query
	 */
	private final List<Pair<SearchField, String>> parmLines;
	
	/**
	 * Constructor
	 * @param db swissprot database or tremble
	 * @param parmLines List of parameters
	 * @param prefixMatch does wildcards at the end of search terms
	 */
	public SwissProtQuery(String db, List<Pair<SearchField, String>> parmLines, boolean prefixMatch) {
		// The whole query string is built here, once; getQuery only returns it. With null
		// parmLines the query stays empty and no TrEMBL restriction is added.
		this.parmLines = parmLines;
		this.db = db;
		if (parmLines != null) {
			for (Iterator<Pair<SearchField, String>> it = parmLines.iterator(); it.hasNext();) {
				Pair<SearchField, String> line = it.next();
				SearchField sf = line.left();
				String flag = sf.toString();
				String query = line.right().trim();
				
				// Free-text terms get no field prefix. Only the first clause is bare; later ones
				// are wrapped as " AND ( term )".
				if (sf == SearchField.QUERY) {//all field
					addAndClause(query,prefixMatch);	
				} else if (sf == CREATION_DATE) {
					// Produces an open-ended range of the form "created:[yyyyMMdd TO *]", never
					// wildcarded, so entries created on or after the cutoff match.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
					StringBuffer buf = new StringBuffer();
					Calendar date = getCalendar(query);
					buf.append("[");
					buf.append(dateFormat.format(date.getTime()));
					buf.append(" TO *");
					buf.append("]");
					addFieldAndClause("created",buf.toString(),false);					
				} else if (sf == DESCRIPTION) {
					addFieldAndClause("name",query,false);					
				} else if (sf == FEATURE) {
					// addFieldAndClause rewrites feature values as "annotation:(type:value)", with
					// any wildcard inside the parentheses.
					addFieldAndClause("FtKey",query,prefixMatch);					
				} else { // we append the query as it is
					// Any other field uses its toString() as the field name.
					addFieldAndClause(flag,query,prefixMatch);
				}

			}
			
			// Appended after all user clauses, so TrEMBL searches are limited to unreviewed
			// entries.
			if (TREMBL.getDbName().equals(db)) {
				addFieldAndClause("reviewed","no",false);
			}
			
			
		}
	}

	/**
	 * @param str string with representation of the date
	 * @return Calendar with specified date or timedefinition
	 */
	private Calendar getCalendar(String str) {
		// Months and years are calendar-based, so "30 Days" goes back one calendar month, which is
		// 28 to 31 days.
		Calendar date = Calendar.getInstance();
		if (str.equals("30 Days")) {
			date.add(Calendar.MONTH,-1);
		} else if(str.equals("60 Days")) {
			date.add(Calendar.MONTH,-2);
		} else if(str.equals("90 Days")) {
			date.add(Calendar.MONTH,-3);
		} else if(str.equals("180 Days")) {
			date.add(Calendar.MONTH,-6);
		} else if(str.equals("1 Year")) {
			date.add(Calendar.YEAR,-1);
		} else if(str.equals("2 Years")) {
			date.add(Calendar.YEAR,-2);
		} else if(str.equals("5 Years")) {
			date.add(Calendar.YEAR,-5);
		} else if(str.equals("10 Years")) {
			date.add(Calendar.YEAR,-10);
		}
		return date;
	}
	
	
	/**
	 * Adds a logical AND between the current query and the supplied clause
	 * @param clause
	 * @param prefixMatch if the prefixMatch should be included at the end of the the clause
	 */
	protected void addAndClause(String clause, boolean prefixMatch) {
		// The wildcard goes at the end of the whole clause, so in a multi-word clause only the
		// last word is wildcarded.
		if (prefixMatch) {
			clause = clause + "*";
		} 
			if (query.length() == 0) {
				query.append(clause);
			} else {
				query.append(" AND ( " + clause + " )");
			}
	}
	
	/**
	 * Adds a logical AND between the current query and a clause on the given field.
	 * @param field
	 * @param value
	 * @param prefixMatch if the value term should be wild carded
	 */
	private void addFieldAndClause(String field, String value, boolean prefixMatch) {
		String _value = value;
		if (prefixMatch) {
			_value += "*";
		}
		// Only the DATE_STRING constant itself gets "#"; every other field uses ":".
		String sep = (field == DATE_STRING ? "#" : ":");
		String clause = field + sep + _value;
		// FtKey replaces the field:value form built above. For example, "signal" with prefixMatch
		// becomes "annotation:(type:signal*)".
		if (field.equalsIgnoreCase("FtKey")) {
			clause = "annotation:(type:" + _value + ")";
		}
		if (query.length() == 0) {
			query.append(clause);
		} else {
			query.append(" AND " + clause);
		}
	}
	
	/**
	 * @return the query to submit to the server
	 */
	public String getQuery() {
		return query.toString();
	}

	public String getDb() { return db; }

	public String toString() {
		StringBuffer sb = new StringBuffer();
		String _db = getDb();
		// Maps stored database names to display names; unknown names are shown as they are.
		if (_db.equals(UNIPROT)) {
			_db = "Swiss-Prot/TrEMBL";
		} else if (_db.equals("swiss_prot")) {
			_db = "Swiss-Prot";
		} else if (_db.equals("trembl")) {
			_db = "TrEMBL";
		}
		sb.append("Database: " + _db + ", ");
		Pair<SearchField, String> line;
		for (Iterator<Pair<SearchField, String>> it = parmLines.iterator(); it.hasNext();) {
			line = it.next();
			sb.append(line.right());
			sb.append("[" + line.left() + "]");
			if (it.hasNext()) {
				sb.append(", ");
			}
		}
		// Removes every "[All Fields]" tag so free-text terms show bare, e.g. "kinase[All Fields]"
		// becomes "kinase".
		String[] tmp = sb.toString().split("\\[All Fields\\]");
		StringBuffer res = new StringBuffer();
		for (int i=0; i<tmp.length;i++) {
			res.append(tmp[i]);
		}

		return res.toString();
	}
}
