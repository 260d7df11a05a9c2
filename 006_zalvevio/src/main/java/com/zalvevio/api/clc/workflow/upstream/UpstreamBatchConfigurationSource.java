package com.zalvevio.api.clc.workflow.upstream;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

/**
 * An <em>upstream</em> batch configuration source passes on some configuration as outlined by the methods below.
 */
public interface UpstreamBatchConfigurationSource {

    /**
     * A user readable text describing this source, for use where just the caption may be hard to understand.
     * Defaults to the caption.
     *
     * @return A description of this source suitable for use where just the caption may be hard to understand
     */
    default String getSourceDescription() {
        return getSourceCaption();
    }

    /**
     *
     * @return The user readable text describing this source. Only a basic caption of what is supplied.
     */
    String getSourceCaption();

    /**
     * Does this source want to supply what columns to iterate over?
     * @param iterateElement
     * @return true if this source supplies iterate columns for the element
     */
    default boolean isSupplyingIterateColumns(final WorkflowElement iterateElement) {
        // Defaults to false. A source that overrides getIterateColumns should also override this,
        // so callers can check it first.
        return false;
    }

    /**
     * Only valid when isSupplyingIterateColumns is true for the same element. The default always
     * throws.
     */
    default UpstreamBatchConfigurationIterateColumns getIterateColumns(final WorkflowElement iterateElement) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Iterate columns are not supplied");
    }

    interface UpstreamBatchConfigurationIterateColumns {
        /**
         * @return A description of the source of the columns
         */
        String getColumnSourceDescription();

        /**
         * @return The columns to iterate over
         */
        List<String> getColumns();

        /**
         * @return A key identifying where the columns originate from
         */
        OriginKey getOriginKey();
    }

    /**
     * Identifies the origin of supplied iterate columns; only equality and hashing are exposed.
     */
    interface OriginKey {
        /**
         * Keys are compared through equals and hashCode. Object's versions already satisfy these
         * declarations, so identity applies unless an implementation overrides them.
         */
        public abstract int hashCode();
        public abstract boolean equals(Object obj);
    }
}
