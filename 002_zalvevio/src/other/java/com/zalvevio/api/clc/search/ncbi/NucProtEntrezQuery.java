/*
 * Translates field/value pairs from the NCBI sequence search into an Entrez query for the
 * nucleotide, protein or EST database. The constructor walks the pairs once, mapping free text to
 * plain clauses, menu choices to PROP filters, the modification period to an MDAT date range and
 * other fields to tagged clauses, all through the parent's add methods. Length bounds are held
 * back and written as one SLEN range after the loop. SEARCH_FIELDS lists the fields a caller can
 * offer, and getCalendar turns a period label into a start date.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.SearchField;

import java.util.Calendar;
import java.util.List;

public class NucProtEntrezQuery extends EntrezQuery {

    private static final SearchField ORGANISM = new SearchField("Organism");
    private static final SearchField DESCRIPTION = new SearchField("Definition/Title");
    /**
     * Each menu value here must also be matched in getCalendar, or choosing it yields a range that
     * starts and ends today.
     */
    private static final SearchField MODIFICATION_DATE = new SearchField("Modified Since") {
        @Override
        public String[] getSearchFieldsValues() {
            return (new String[]{"30 Days",
                        "60 Days", "90 Days",
                        "180 Days", "1 Year",
                        "2 Years", "5 Years",
                        "10 Years"
                    });
        }
    };
    public static final SearchField GENE_LOCATION = new SearchField("Gene Location") {
        @Override
        public String[] getSearchFieldsValues() {
            return (new String[]{
                        "Genomic DNA/RNA", "Mitochondrion", "Chloroplast"
                    });
        }
    };
    public static final SearchField MOLECULE = new SearchField("Molecule") {
        @Override
        public String[] getSearchFieldsValues() {
            return (new String[]{
                        "Genomic DNA/RNA", "mRNA", "rRNA"
                    });
        }
    };
    private static final SearchField SEQ_GT = new SearchField("Sequence Length >=");
    private static final SearchField SEQ_LT = new SearchField("Sequence Length <=");
    private static final SearchField GENE_NAME = new SearchField("Gene Name");
    private static final SearchField ACCESSION = new SearchField("Accession");
    /**
     * Fields offered to callers, in display order; the free-text SearchField.QUERY is not listed
     * but is still handled by the constructor.
     */
    private static final SearchField[] SEARCH_FIELDS = {
        ORGANISM, DESCRIPTION, MODIFICATION_DATE,
        GENE_LOCATION, MOLECULE, SEQ_GT, SEQ_LT, GENE_NAME, ACCESSION
    };

    public NucProtEntrezQuery(String db, List<Pair<SearchField, String>> parms, boolean isEveryWord) {
        super(db, parms);

        String seqLt = null;
        String seqGt = null;
        if (parms != null) {
            for (Pair<SearchField, String> pair : parms) {
                final SearchField searchField = pair.left();
                final String tag = searchField.toString();
                // Each right-hand value must be non-null because trim is called on it; trimming
                // keeps stray spaces out of the wildcard test and clause text.
                final String value = pair.right().trim();

                if (searchField == SearchField.QUERY) {
                    // A wildcard is added only for single plain words: with isEveryWord, kinase
                    // becomes kinase*, while protein kinase, a value with [ or a comma keeps its
                    // text as typed.
                    if (isEveryWord
                            && value.indexOf(" ") == -1
                            && value.indexOf("[") == -1
                            && value.indexOf(",") == -1) {
                        addAndClause(value, true);
                    } else {
                        addAndClause(value, false);
                    }

                } else if (searchField == GENE_LOCATION) {
                    // Values are compared case-insensitively; a value matching none of the choices
                    // adds no clause.
                    if (value.equalsIgnoreCase("Genomic DNA/RNA")) {
                        addFieldAndClause("PROP", "gene_in_genomic", false);
                    } else if (value.equalsIgnoreCase("Mitochondrion")) {
                        addFieldAndClause("PROP", "gene_in_mitochondrion", false);
                    } else if (value.equalsIgnoreCase("Chloroplast")) {
                        addFieldAndClause("PROP", "gene_in_chloroplast", false);
                    }

                } else if (searchField == MOLECULE) {
                    if (value.equalsIgnoreCase("Genomic DNA/RNA")) {
                        addFieldAndClause("PROP", "biomol_genomic", false);
                    } else if (value.equalsIgnoreCase("mRNA")) {
                        addFieldAndClause("PROP", "biomol_mrna", false);
                    } else if (value.equalsIgnoreCase("rRNA")) {
                        addFieldAndClause("PROP", "biomol_rrna", false);
                    }

                } else if (searchField == MODIFICATION_DATE) {

                    // Builds "Y/M/D"[MDAT]:"Y/M/D"[MDAT] from the period start to today, with
                    // month and day not zero-padded.
                    final StringBuffer sb = new StringBuffer();
                    // 30 Days steps back one calendar month and 180 Days six months, so exact day
                    // counts vary with the month.
                    final Calendar lastDate = getCalendar(value);     
                    sb.append("\"");
                    sb.append(lastDate.get(Calendar.YEAR));
                    sb.append("/");
                    // Calendar months count from 0, so 1 is added to get the usual 1-12 month
                    // number.
                    sb.append(lastDate.get(Calendar.MONTH) + 1);
                    sb.append("/");
                    sb.append(lastDate.get(Calendar.DAY_OF_MONTH));
                    sb.append("\"[MDAT]:");

                    final Calendar toDate = Calendar.getInstance();
                    sb.append("\"");
                    sb.append(toDate.get(Calendar.YEAR));
                    sb.append("/");
                    sb.append(toDate.get(Calendar.MONTH) + 1);
                    sb.append("/");
                    sb.append(toDate.get(Calendar.DAY_OF_MONTH));
                    sb.append("\"[MDAT]");
                    addAndClause(sb.toString(), false);

                } else if (searchField == DESCRIPTION) {
                    addFieldAndClause("Title", value, isEveryWord);

                } else if (searchField == GENE_NAME) {
                    addFieldAndClause("Gene Name", value, isEveryWord);

                } else if (searchField == SEQ_GT) {
                    seqGt = value;

                } else if (searchField == SEQ_LT) {
                    seqLt = value;

                } else {
                    // Other fields such as Organism or Accession use their own name as the Entrez
                    // tag, e.g. "human [Organism]".
                    addFieldAndClause(tag, value, isEveryWord);
                }
            }

            //deal with length
            if (seqGt != null || seqLt != null) {
                if (seqLt == null) {

                    // A missing bound gets a default, e.g. only Sequence Length >= 100 gives
                    // 100[SLEN]:999999999[SLEN].
                    seqLt = "999999999";
                }
                if (seqGt == null) {
                    seqGt = "1";
                }
                addRangeClause(seqGt, seqLt, "SLEN");
            }
        }
    }

    public static SearchField[] getSearchFields() {
        return SEARCH_FIELDS;
    }

    /**
     * <p>Description:  Returns the current date moved back by the given period.</p>
     *
     */
    private Calendar getCalendar(String v) {
        // Starts from the current time in the default time zone and locale.
        Calendar calendar = Calendar.getInstance();

        if (v.equals("30 Days")) {
            calendar.add(Calendar.MONTH, -1);
        } else if (v.equals("60 Days")) {
            calendar.add(Calendar.MONTH, -2);
        } else if (v.equals("90 Days")) {
            calendar.add(Calendar.MONTH, -3);
        } else if (v.equals("180 Days")) {
            calendar.add(Calendar.MONTH, -6);
        } else if (v.equals("1 Year")) {
            calendar.add(Calendar.YEAR, -1);
        } else if (v.equals("2 Years")) {
            calendar.add(Calendar.YEAR, -2);
        } else if (v.equals("5 Years")) {
            calendar.add(Calendar.YEAR, -5);
        } else if (v.equals("10 Years")) {
            // A label not listed leaves the calendar at now, giving a date range from today to
            // today.
            calendar.add(Calendar.YEAR, -10);
        } 
        
        return calendar;
    }
}
