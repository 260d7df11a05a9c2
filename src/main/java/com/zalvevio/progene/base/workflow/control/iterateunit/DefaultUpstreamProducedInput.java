/*
 * Wraps a display name; equality, hashing and the string form come from that name alone, and a
 * null name is allowed.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

/**
 * An input produced upstream, known by its display name. Inputs with the same name are equal.
 */
public class DefaultUpstreamProducedInput implements UpstreamProducedInput {
    private final String displayName;

    public DefaultUpstreamProducedInput(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, in step with equals, which treats two null names as equal.
        return displayName == null ? 0 : displayName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DefaultUpstreamProducedInput) {
            DefaultUpstreamProducedInput that = (DefaultUpstreamProducedInput) obj;
            return displayName == null ? that.displayName == null : displayName.equals(that.displayName);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Returns null rather than the text "null" when the name is null.
        return getDisplayName();
    }
}
