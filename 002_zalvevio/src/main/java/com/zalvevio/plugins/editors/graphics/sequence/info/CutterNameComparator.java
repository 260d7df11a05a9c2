package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecutter.SequenceCutter;

import java.util.Comparator;

/**
 * Comparator for SequenceCutters based on names
 */
class CutterNameComparator implements Comparator<SequenceCutter> {

    final RestrictionSiteCache owner;

    CutterNameComparator(RestrictionSiteCache owner) {
        this.owner = owner;
    }

    /**
     * Compares two SequenceCutters based on names.
     */
    public int compare(SequenceCutter o1, SequenceCutter o2) {
        // Case-insensitive, so names that differ only in case compare as 0. Arrays.sort on objects
        // keeps their existing order.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
