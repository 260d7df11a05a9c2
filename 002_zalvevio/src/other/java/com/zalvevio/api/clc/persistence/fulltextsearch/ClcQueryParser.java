/*
 * Adapts Lucene's QueryParser so the "length" field is searched by number: integer terms and range
 * bounds are turned into strings by NumberUtils.pad before the query is built. For other fields,
 * field queries use the lowercased field name and range queries go to the base parser unchanged. A
 * value under "length" that is not an integer becomes a ParseException carrying the
 * NumberFormatException message.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.RangeQuery;

public class ClcQueryParser extends QueryParser {
    
    public ClcQueryParser(String f, Analyzer a) {
        super(f,a);
    }
    
    protected Query getRangeQuery(String field, String part1, String part2, boolean inclusive) throws ParseException {
        Query toBeReturned;
        // Compares the field name case-sensitively, so only "length" is treated as numeric here.
        if ("length".equals(field)) {
            try {
                int i1 = Integer.parseInt(part1);
                int i2 = Integer.parseInt(part2);
                // Example: "length:[5 TO 20]" builds a RangeQuery between pad(5) and pad(20), with
                // inclusive passed through.
                toBeReturned = new RangeQuery(new Term(field, NumberUtils.pad(i1)), new Term(field, NumberUtils.pad(i2)), inclusive);
            } catch (NumberFormatException e) {
                throw new ParseException(e.getMessage());
            }
        } else {
            toBeReturned = super.getRangeQuery(field, part1, part2, inclusive);
        }
        return toBeReturned;
    }
    
    protected Query getFieldQuery(String field, String queryText) throws ParseException {
        String lowerCaseField = field.toLowerCase();
        Query toBeReturned;
        // Lowercasing first lets "LENGTH:5" be padded too, but the field name is passed on
        // unchanged.
        if ("length".equals(lowerCaseField)) {
            try {
                queryText = NumberUtils.pad(Integer.parseInt(queryText));
                toBeReturned = super.getFieldQuery(field, queryText);
            } catch (NumberFormatException e) {
                throw new ParseException(e.getMessage());
            }
        } else {
            toBeReturned = super.getFieldQuery(lowerCaseField, queryText);
        }
        return toBeReturned;
    }

}
