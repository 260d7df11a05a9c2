/*
 * Builds an Entrez search string for one database by appending clauses to a private buffer.
 * Subclasses call the protected add methods from their constructors, and getQuery then returns
 * what was built. Each add method writes its clause bare when the buffer is empty and otherwise
 * prefixes it with AND and brackets, so the result reads as one left-to-right conjunction. The
 * field/value pairs given to the constructor are not used for the query here; they are kept only
 * for toString, which renders them as a readable summary.
 */
package com.zalvevio.api.clc.search.ncbi;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.search.DatabaseChoice;
import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.api.clc.search.SeqDbQuery;

import java.util.Iterator;
import java.util.List;

public abstract class EntrezQuery implements SeqDbQuery {

    /**
     * DatabaseChoice protein.
     */
    public static final DatabaseChoice PROTEIN = new DatabaseChoice("Protein", "protein");
    /**
     * DatabaseChoice Nucleotide.
     */
    public static final DatabaseChoice NUCLEOTIDE = new DatabaseChoice("Nucleotide", "nuccore");
    /**
     * DatabaseChoice EST.
     */
    public static final DatabaseChoice EST = new DatabaseChoice("EST", "nucest");
    /**
     * DatabaseChoice structure.
     */
    public static final DatabaseChoice STRUCTURE = new DatabaseChoice("Structure", "structure");
    /**
     * Only ever appended to, never cleared, so each instance holds the one query its constructor
     * assembled.
     */
    private final StringBuffer query = new StringBuffer();
    private final String db;
    private final List<Pair<SearchField, String>> parmLines;

    /**
     * <p>Description:  Constructor</p>
     *
     */
    public EntrezQuery(String db, List<Pair<SearchField, String>> parmLines) {
        this.parmLines = parmLines;
        this.db = db;
    }

    /**
     *
     * <p>Description:  Add a range clause. </p>
     *
     */
    protected void addRangeClause(
            String from,
            String to,
            String field) {
        // The first clause goes in unbracketed and later ones are joined with AND; e.g. from 1, to
        // 500, field SLEN gives 1[SLEN]:500[SLEN] alone, or " AND (1[SLEN]:500[SLEN])" after an
        // earlier clause.
        if (query.length() == 0) {
            query.append(from + "[" + field + "]:" + to + "[" + field + "]");
        } else {
            query.append(" AND (" + from + "[" + field + "]:" + to + "[" + field + "])");
        }
    }

    /**
     * <p>Description:  Add an AND clause</p>
     *
     */
    protected void addAndClause(String orClause, boolean appendWildCard) {
        String clause;
        // The wildcard is a trailing asterisk on the whole clause text, so it only acts as a
        // prefix match when the clause is a single term.
        if (appendWildCard) {
            clause = orClause + "*";
        } else {
            clause = orClause;
        }

        if (query.length() == 0) {
            query.append(clause);
        } else {
            // Example: a buffer holding human plus clause kinase becomes "human AND ( kinase )".
            query.append(" AND ( " + clause + " )");
        }
    }

    /**
     *
     * <p>Description:  Add an And clause. </p>
     *
     */
    protected void addFieldAndClause(
            String field,
            String value,
            boolean appendWildCard) {
        String clause;
        if (appendWildCard) {
            clause = value + "*";
        } else {
            clause = value;
        }

        if (query.length() == 0) {
            // Example: value ab with the wildcard and field Title gives "ab* [Title]" when first,
            // otherwise " AND (ab* [Title])".
            query.append(clause + " [" + field + "]");
        } else {
            query.append(" AND (" + clause + " [" + field + "]" + ")");
        }
    }

    public String getQuery() {
        return query.toString();
    }

    /**
     * <p>Description:  get database</p>
     *
     */
    public String getDb() {
        return db;
    }

    @Override
    public String toString() {

        final StringBuffer buffer = new StringBuffer();

        buffer.append("Database: " + getDb() + ", ");

        final Iterator iter = parmLines.iterator();
        while (iter.hasNext()) {
            final Pair<SearchField, String> pair = (Pair<SearchField, String>) iter.next();

            buffer.append(pair.right());
            buffer.append("[" + pair.left() + "]");
            if (iter.hasNext()) {
                buffer.append(", ");
            }
        }
        // Splitting on the literal text [All Fields] and joining the pieces removes that tag, so
        // any pair whose field prints as All Fields shows only its value.
        final String[] s = buffer.toString().split("\\[All Fields\\]");
        final StringBuffer res = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            res.append(s[i]);
        }

        return res.toString();

    }
}
