/*
 * Translates field/value pairs from the NCBI structure search into an Entrez query. Free text
 * becomes a plain clause, with a wildcard for single words when isEveryWord is set, and every
 * other field becomes a clause tagged with its own name, e.g. "smith [Author]". SEARCH_FIELDS
 * lists the fields a caller can offer.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.SearchField;

import java.util.List;

public class StructureEntrezQuery extends EntrezQuery {

    private static final SearchField ORGANISM = new SearchField("Organism");
    private static final SearchField AUTHOR = new SearchField("Author");
    private static final SearchField PDFACC = new SearchField("PdbAcc");
    private static final SearchField[] SEARCH_FIELDS = {
        ORGANISM, AUTHOR, PDFACC
    };



    public StructureEntrezQuery(String db, List<Pair<SearchField, String>> parms, boolean isEveryWord) {
        super(db, parms);
        if (parms != null) {

            for (Pair<SearchField, String> pair : parms) {
                final SearchField searchField = pair.left();
                final String tag = searchField.toString();
                // Each right-hand value must be non-null since it is trimmed before use.
                final String value = pair.right().trim();

                if (searchField == SearchField.QUERY) {
                    // Wildcard only for a single plain word: with isEveryWord, actin becomes
                    // actin*, while values with a space, [ or a comma keep their text as typed.
                    if (isEveryWord
                            && value.indexOf(" ") == -1
                            && value.indexOf("[") == -1
                            && value.indexOf(",") == -1) {
                        addAndClause(value, true);
                    } else {
                        addAndClause(value, false);
                    }
                } else {
                    addFieldAndClause(tag, value, isEveryWord);
                }

            }
        }
    }
    
    public static SearchField[] getSearchFields() {
        return SEARCH_FIELDS;
    }
}
