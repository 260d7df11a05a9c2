/*
 * Turns a list of field/value pairs into an Entrez query by calling the inherited addAndClause,
 * addFieldAndClause and addRangeClause once per recognised input, in list order. Fixed-choice
 * fields become PROP terms. A modification period becomes an MDAT date range that ends today. The
 * two sequence-length bounds are held until every pair has been read and then sent as one SLEN
 * range. getSearchFields returns the static field list that callers can offer as choices.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.SearchField;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Query used for searching Nuc or Prot db in NCBI
 * 
 */
public class NucProtEntrezQuery extends EntrezQuery {
	// fields
	private static final SearchField ORGANISM = new SearchField("Organism");
	/**
	 * This field is sent under the Entrez name "Title", not its own label. ORGANISM and ACCESSION
	 * reach the final else and use their label as the field name.
	 */
	private static final SearchField DESCRIPTION = new SearchField("Definition/Title");
	
	/**
	 * These values must match the exact strings that getCalendar compares. For any other value
	 * getCalendar subtracts nothing, so the range starts today.
	 */
	private static final SearchField MODIFICATION_DATE = new SearchField("Modified") {
		@Override
		public String[] getSearchFieldsValues() {
			return new String[] { "in the past month", "in the past 2 months", "in the past 3 months", "in the past 6 months", "in the past year", "in the past 2 years", "in the past 5 years" };
		}
	};
	
	/**
	 * The constructor matches each value case-insensitively to a PROP term. Any value not in this
	 * list adds no clause at all.
	 */
	public static final SearchField GENE_LOCATION = new SearchField("Gene Location") {
		@Override
		public String[] getSearchFieldsValues() {
			return new String[] { "Genomic DNA/RNA", "Mitochondrion", "Chloroplast" };
		}
	};
	
	public static final SearchField MOLECULE = new SearchField("Molecule") {
		@Override
		public String[] getSearchFieldsValues() {
			return new String[] { "Genomic DNA/RNA", "mRNA", "rRNA" };
		}
	};
	
	/**
	 * The two bounds are never sent on their own: the constructor keeps them in gt and lt and
	 * joins them into a single SLEN range after the loop.
	 */
	private static final SearchField SEQ_GT = new SearchField("Sequence Length >=");
	private static final SearchField SEQ_LT = new SearchField("Sequence Length <=");
	private static final SearchField GENE_NAME = new SearchField("Gene Name");
	private static final SearchField ACCESSION = new SearchField("Accession");
	/**
	 * getSearchFields hands out this same array, not a copy, so a caller that changes it changes
	 * it for every caller.
	 */
	private static final SearchField[] SEARCH_FIELDS = new SearchField[] { ORGANISM, DESCRIPTION, MODIFICATION_DATE, GENE_LOCATION, MOLECULE, SEQ_GT, SEQ_LT, GENE_NAME, ACCESSION };
	
	/**
	 * Instantiate
	 * 
	 * @param dbName
	 * @param parmLines
	 * @param useWildCards
	 */
	public NucProtEntrezQuery(String dbName, List<Pair<SearchField, String>> parmLines, boolean useWildCards) {
		super(dbName, parmLines);
		String gt = null;
		String lt = null;
		if (parmLines != null) {
			Iterator<Pair<SearchField, String>> iter = parmLines.iterator();
			while (iter.hasNext()) {
				Pair<SearchField, String> parmLine = iter.next();
				SearchField parmField = parmLine.left();
				String field = parmField.toString();
				String value = parmLine.right();
				value = value.trim();
				// For example "kinase" gets a wildcard, while "protein kinase", "a,b" or
				// "x[Title]" are sent without one even when useWildCards is true.
				if (parmField == SearchField.QUERY) {
					// wildcard only for single plain terms
					if (useWildCards && value.indexOf(" ") == -1 && value.indexOf("[") == -1 && value.indexOf(",") == -1) {
						addAndClause(value, true);
					} else {
						addAndClause(value, false);
					}
				} else if (parmField == GENE_LOCATION) {
					if (value.equalsIgnoreCase("Genomic DNA/RNA")) {
						addFieldAndClause("PROP", "gene_in_genomic", false);
					} else if (value.equalsIgnoreCase("Mitochondrion")) {
						addFieldAndClause("PROP", "gene_in_mitochondrion", false);
					} else if (value.equalsIgnoreCase("Chloroplast")) {
						addFieldAndClause("PROP", "gene_in_chloroplast", false);
					}
				} else if (parmField == MOLECULE) {
					if (value.equalsIgnoreCase("Genomic DNA/RNA")) {
						addFieldAndClause("PROP", "biomol_genomic", false);
					} else if (value.equalsIgnoreCase("mRNA")) {
						addFieldAndClause("PROP", "biomol_mrna", false);
					} else if (value.equalsIgnoreCase("rRNA")) {
						addFieldAndClause("PROP", "biomol_rrna", false);
					}
				} else if (parmField == MODIFICATION_DATE) {
					// This builds "start"[MDAT]:"today"[MDAT]. The start is getCalendar's shifted
					// date and the end is the current date. Calendar months count from 0, hence
					// the +1. Month and day are written without zero padding.
					StringBuffer sb = new StringBuffer();
					Calendar then = getCalendar(value);
					sb.append("\"");
					sb.append(then.get(Calendar.YEAR));
					sb.append("/");
					sb.append(then.get(Calendar.MONTH)+1); // months start at 0
					sb.append("/");
					sb.append(then.get(Calendar.DAY_OF_MONTH));
					sb.append("\"[MDAT]:");
					
					Calendar rightNow = Calendar.getInstance();
					sb.append("\"");
					sb.append(rightNow.get(Calendar.YEAR));
					sb.append("/");
					sb.append(rightNow.get(Calendar.MONTH)+1); // months start at 0
					sb.append("/");
					sb.append(rightNow.get(Calendar.DAY_OF_MONTH));
					sb.append("\"[MDAT]");
					
					addAndClause(sb.toString(), false);
				} else if (parmField == DESCRIPTION) {
					addFieldAndClause("Title", value, useWildCards);
				} else if (parmField == GENE_NAME) {
					addFieldAndClause("Gene Name", value, useWildCards);
				} else if (parmField == SEQ_GT) {
					gt = value;
				} else if (parmField == SEQ_LT) {
					lt = value;
				} else {
					addFieldAndClause(field, value, useWildCards);
				}
			}
			// If only one bound was given, the other takes a wide default. For example, with only
			// SEQ_GT set to "500", addRangeClause("500", "999999999", "SLEN") is called. Because
			// this runs after the loop, the range clause always follows the other clauses.
			if (lt != null || gt != null) {
				if (lt == null) {
					lt = "999999999";
				}
				if (gt == null) {
					gt = "1";
				}
				addRangeClause(gt, lt, "SLEN");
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
	
	/**
	 * Starts from the current time and moves back by the named period. Calendar.add keeps the day
	 * valid, so one month back from a 31st lands on the last day of the shorter month.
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
