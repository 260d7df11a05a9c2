/*
 * Finds the single item in a collection whose identifier equals the given one; the table querying
 * class uses it for row and column lookups. Items with null identifiers are skipped, and no match
 * gives null. Two or more matches throw ReportQueryingException rather than picking one.
 */
package com.zalvevio.api.clc.report.query;

import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifiable;
import com.zalvevio.api.free.datatypes.report.identifier.ReportIdentifierBase;

import java.util.ArrayList;
import java.util.Collection;

class ReportQueryingCommons {
    
    public static <T extends ReportIdentifiable> T tryFind(Collection<T> lookAmong,
            ReportIdentifierBase identifier) throws IllegalArgumentException,
            ReportQueryingException {
        if (identifier == null)
            throw new IllegalArgumentException("The identifier cannot be null");
        // All matches are gathered over a full scan instead of returning the first, so duplicates
        // are caught.
        Collection<T> matches = new ArrayList<>();
        for (T each : lookAmong) {
            ReportIdentifierBase curIdentifier = each.getIdentifier();
            if (curIdentifier == null)
                continue;
            if (identifier.equals(curIdentifier))
                matches.add(each);
        }
        if (matches.size() > 1)
            throw new ReportQueryingException("Multiple with identifier " + identifier
                    + ": " + matches);
        if (matches.size() == 1) {
            return matches.iterator()
                    .next();
        }
        return null;
    }
    
}
