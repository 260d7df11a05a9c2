/*
 * Marks one entry of an invocation level and holds the markers attached to it; findElement looks
 * up a marker by type.
 */
package com.zalvevio.progene.base.workflow.control;

import java.util.Collection;
import java.util.UUID;

/**
 * A single entry of an invocation level, identified by a unique key
 */

class WorkflowLevelEntry {
    private final WorkflowLevel level;
    /**
     * Holds the levelIndex constructor argument; the index argument only appears in the key.
     */
    private final int index;
    private final String key;
    private final Collection<WorkflowMarker> elements;

    public WorkflowLevelEntry(WorkflowLevel level, int index, int levelIndex, Collection<WorkflowMarker> elements) {
        this.level = level;
        this.index = levelIndex;
        // The random UUID makes each constructed entry's key distinct in practice, so two entries
        // built with the same level and indices are still unequal.
        this.key = "level-" + index + "-" + levelIndex + "-" + UUID.randomUUID().toString();
        this.elements = elements;
    }

    public WorkflowLevel getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the first marker, in the collection's iteration order, that is an instance of type,
     * or null when none matches.
     */
    public <T extends WorkflowMarker> T findElement(Class<T> type) {
        for (WorkflowMarker element : this.elements) {
            if (type.isInstance(element)) {
                return type.cast(element);
            }
        }
        return null;
    }


    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WorkflowLevelEntry) {
            WorkflowLevelEntry other = (WorkflowLevelEntry) obj;
            return this.key.equals(other.key);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return key;
    }
}
