/*
 * Base for group values whose identity is handled by a separate equality object. Calling equals or
 * hashCode on the value itself always throws, so hash collections must be keyed on getEquality()
 * instead. That equality object compares and hashes only getValue(), so values from different
 * columns with the same text count as equal; isEquivalentTo applies the same test between two
 * values.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.clc.base.workflow.control.iterateunit.GroupValue;

public abstract class AbstractGroupValue implements GroupValue {
    private final GroupValueEquality groupValueEquality = new GroupValueEquality();

    /**
     * Implementation reserved for GroupValueEquality
     */
    @Override
    public final int hashCode() {
        throw new UnsupportedOperationException("hashCode is not supported directly on object, use getEquality");
    }

    /**
     * Implementation reserved for GroupValueEquality
     */
    @Override
    public final boolean equals(Object obj) {
        throw new UnsupportedOperationException("equals is not supported directly on object, use getEquality");
    }

    public BatchGroupEquality getEquality() {
        return groupValueEquality;
    }

    /**
     * Compares values only: for example "A" from column X and "A" from column Y are equivalent.
     */
    public boolean isEquivalentTo(AbstractGroupValue that) {
        BatchGroupEquality thisEquality = this.getEquality();
        BatchGroupEquality thatEquality = that.getEquality();
        return thisEquality.equals(thatEquality);
    }

    @Override
    public String toString() {
        // Yields, for example, "A (Sample)" for value A in column Sample.
        return getValue() + " (" + getColumnName() + ")";
    }

    public interface BatchGroupEquality {
        @Override
        int hashCode();

        @Override
        boolean equals(Object obj);
    }

    private class GroupValueEquality implements BatchGroupEquality {
        private AbstractGroupValue getOwner() {
            return AbstractGroupValue.this;
        }

        @Override
        public int hashCode() {
            return getValue().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Equal only to another equality object of this inner class, whatever the outer
            // subclass is; any other type, including null, gives false.
            if (obj instanceof GroupValueEquality) {
                GroupValueEquality that = (GroupValueEquality) obj;
                AbstractGroupValue thatOwner = that.getOwner();
                return getValue().equals(thatOwner.getValue());
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return getValue();
        }
    }
}
