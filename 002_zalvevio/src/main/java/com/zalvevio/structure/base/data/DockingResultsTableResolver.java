package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.DockingResultsTable;
import com.zalvevio.api.structure.base.datatypes.value.DockingResultsTableValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for DockingResultsTable.
 *
 */
class DockingResultsTableResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    DockingResultsTableResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }

    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Uses the deserialization factory rather than a constructor, so the table comes from the
        // path meant for reading stored data. A new instance is made per call.
        return DockingResultsTable.createForDeserialization();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // DockingResultsTable data is stored as DockingResultsTableValue, so the two classes must
        // stay paired.
        return DockingResultsTableValue.class;
    }
    //</editor-fold>

}
