package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.AtomGroup;
import com.zalvevio.api.structure.base.datatypes.value.SelectionValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for AtomGroup.
 *
 */
class AtomGroupResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    AtomGroupResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty AtomGroup on every call, so each stored record is read into its own
        // instance.
        return new AtomGroup();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the Value Object class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // AtomGroup is stored as SelectionValue, not as a value class named after AtomGroup. Both
        // classes must stay paired.
        return SelectionValue.class;
    }// </editor-fold>

}
