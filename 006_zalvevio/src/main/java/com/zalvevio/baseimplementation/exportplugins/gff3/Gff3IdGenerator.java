/*
 * Hands out IDs made of a type plus a number that clash neither with the IDs it was built with nor
 * with ones it issued before. It records the IDs it issued so the exporter can leave unreferenced
 * generated IDs out of the file.
 */
package com.zalvevio.baseimplementation.exportplugins.gff3;

import com.zalvevio.api.base.util.MapOfCounts;

import java.util.LinkedHashSet;
import java.util.Set;

final class Gff3IdGenerator {

    private final LinkedHashSet<String> ids;
    private final MapOfCounts<String> typeCounter;
    private final LinkedHashSet<String> generatedIds;

    public Gff3IdGenerator(Set<String> usedIds) {
        this.ids = new LinkedHashSet<>(usedIds);
        this.typeCounter = MapOfCounts.createEmpty();
        this.generatedIds = new LinkedHashSet<>();
    }

    /**
     * Each type's search starts one past the last number issued for it, so after gene2 the next
     * candidate is gene3; taken numbers are skipped, so with gene3 in use the result is gene4.
     */
    public String generateUniqueId(String type) {
        int counter = typeCounter.get(type) + 1;
        for (int i = counter; i < Integer.MAX_VALUE; i++) {
            String suggestion = type + i;
            if (!isUsed(suggestion)) {
                typeCounter.put(type, i);
                generatedIds.add(suggestion);
                return suggestion;
            }
        }
        throw new IllegalStateException("No appropriate ID available. Ids from " + type + 0 + " to " + type +
                Integer.MAX_VALUE + " was taken.");
    }

    public boolean wasGenerated(String id) {
        return this.generatedIds.contains(id);
    }

    private boolean isUsed(String id) {
        return generatedIds.contains(id) || ids.contains(id);
    }

}
