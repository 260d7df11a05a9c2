/*
 * Wraps a single name of a clustering-collection value domain item and persists it through
 * ClusterValueDomainItemValue. writeReplace stores the name in a value object, and the static
 * REPLACER creates a new instance from that name. restoreState always throws, so reading back
 * relies on the replacer.
 */
package com.zalvevio.main.base.data.clusteringcollection;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.rnaseq.datatypes.clusteringcollection.ClusterValueDomainItemValue;

import java.io.ObjectStreamException;
import java.util.Objects;

/**
 * Image data for ClusteringCollection element.
 *
 */
class ClusterValueDomainItemData implements Replaceable {

    public final static Replacer<ClusterValueDomainItemValue> REPLACER = new ClusterValueDomainItemDataReplacer();

    private final String name;

    public ClusterValueDomainItemData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean sameContentsAs(ClusterValueDomainItemData that) {
        // Objects.equals treats two null names as equal.
        return Objects.equals(this.name, that.name);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        final ClusterValueDomainItemValue v = new ClusterValueDomainItemValue();
        v.name = name;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Only REPLACER restores this type.
        throw new UnsupportedOperationException("Expected replacer");
    }

    @Override
    public String toString() {
        // Returns the name as stored, which is null if it was built with null.
        return name;
    }

    private static class ClusterValueDomainItemDataReplacer extends AbstractReplacer<ClusterValueDomainItemValue> {

        public ClusterValueDomainItemDataReplacer() {
            super(ClusterValueDomainItemData.class, ClusterValueDomainItemValue.class);
        }

        @Override
        public Replaceable getReplacementFor(ClusterValueDomainItemValue value) {
            return new ClusterValueDomainItemData(value.name);
        }

    }

}
