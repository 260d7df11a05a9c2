/*
 * Records one artifact's migration between two fixed versions; the element and versions are set
 * once at construction, and only the entry list grows through addEntries.
 */
package com.zalvevio.api.clc.migration;

import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.util.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public final class MigrationHistory {

    private final double from;
    private final double to;
    private final Named element;
    private final Collection<DoubleString> entries;

    public MigrationHistory(Named artifact, double from, double to) {
        this.element = artifact;
        this.from = from;
        this.to = to;
        this.entries = new ArrayList<>();
    }

    /**
     * Appends in the given order and keeps duplicates; a null collection throws.
     */
    public void addEntries(Collection<DoubleString> newEntries) {
        this.entries.addAll(newEntries);
    }

    public Named getElement() {
        return element;
    }

    public double getTo() {
        return to;
    }

    public double getFrom() {
        return from;
    }

    /**
     * Read-only view of the live list, so entries added later show through.
     */
    public Collection<DoubleString> getEntries() {
        return Collections.unmodifiableCollection(entries);
    }

}
