/*
 * Maps ids to read groups, refusing a second group under an id already present.
 */
package com.zalvevio.genomics.base.algo.ngsimport;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;

import java.util.HashMap;
import java.util.Map;

class ReadGroupDictionary
{
    private final Map<String, ReadGroup> groups;
    
    ReadGroupDictionary() {
        this.groups = new HashMap<String, ReadGroup>();
    }
    
    /**
     * Looks up by the same key addReadGroup stores under and returns null when none was added.
     */
    public ReadGroup getReadGroup(final String platformUnit) {
        return this.groups.get(platformUnit);
    }
    
    public void addReadGroup(final String id, final ReadGroup group) {
        if (this.groups.containsKey(id)) {
            throw new IllegalArgumentException("Dictionary already contains entry for id: '" + id + "'");
        }
        this.groups.put(id, group);
    }
}
