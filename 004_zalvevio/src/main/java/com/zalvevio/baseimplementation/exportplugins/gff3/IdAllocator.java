/*
 * Hands out fresh IDs formed from a type plus a counter. It skips any ID found in the starting set
 * or already handed out, and it remembers what it issued so callers can tell generated IDs from
 * ones read from the input.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.MapOfCounts;

import java.util.LinkedHashSet;
import java.util.Set;

final class IdAllocator {

    /**
     * Holds a copy of the IDs already in use when the allocator was built, so later changes to the
     * caller's set are not seen.
     */
    private final LinkedHashSet<String> ids;
    private final MapOfCounts<String> counts;
    private final LinkedHashSet<String> issuedIds;

    public IdAllocator(Set<String> existingIds) {
        this.ids = new LinkedHashSet<>(existingIds);
        this.counts = MapOfCounts.createEmpty();
        this.issuedIds = new LinkedHashSet<>();
    }

    public String nextId(String type) {
        // The search resumes after the counter last stored for this type; with "gene" stored at 3
        // it starts at gene4 instead of rescanning from the start.
        int nextCount = counts.get(type) + 1;
        for (int c = nextCount; c < Integer.MAX_VALUE; c++) {
            String candidateId = type + c;
            if (!isTaken(candidateId)) {
                counts.put(type, c);
                issuedIds.add(candidateId);
                return candidateId;
            }
        }
        throw new IllegalStateException("No appropriate ID available. Ids from " + type + 0 + " to " + type + Integer.MAX_VALUE + " was taken.");
    }

    public boolean isIssued(String id) {
        return issuedIds.contains(id);
    }

    private boolean isTaken(String id) {
        return issuedIds.contains(id) || ids.contains(id);
    }
}
