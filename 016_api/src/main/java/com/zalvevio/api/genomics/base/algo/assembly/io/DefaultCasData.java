/*
 * Holds matches and references in lists that DefaultCasBuilder appends to directly, on top of the
 * metadata it inherits; a list position is the index used by getMatch and getReference.
 */
package com.zalvevio.api.genomics.base.algo.assembly.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of cas data.
 *
 */
public final class DefaultCasData extends DefaultCasMetaData implements CasData {
    final List<CasData.CasReference> references = new ArrayList<CasData.CasReference>();
    final List<CasData.CasMatch>     matches    = new ArrayList<CasData.CasMatch>();

    public DefaultCasData() {
    }

    @Override
    public CasData.CasMatch getMatch(long index) {
        // The long index is narrowed to int because the backing list is indexed by int.
        return matches.get((int)index);
    }

    @Override
    public CasData.CasReference getReference(int index) {
        return references.get(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DefaultCasData other)) {
            return false;
        }
        // Both lists are compared in order, and null entries for unmatched reads compare equal to
        // each other.
        return super.equalsInner(other) && matches.equals(other.matches) && references.equals(other.references);
    }

    @Override
    public int hashCode() {
        // The metadata hash is extended with the two lists, in step with the fields compared by
        // equals.
        int result = super.hashCode();
        result = 31 * result + references.hashCode();
        result = 31 * result + matches.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DebugCasAssembly[" + super.toStringInner() + ", " + references + ", " + matches + "]";
    }

}
