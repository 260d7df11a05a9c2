package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.IntermolecularBond;
import com.zalvevio.api.structure.base.datatypes.value.IntermolecularBondValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for IntermolecularBond.
 *
 */
class IntermolecularBondResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    IntermolecularBondResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty IntermolecularBond on every call, so each stored record is read
        // into its own instance.
        return new IntermolecularBond();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the Value Object Class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // IntermolecularBond data is stored as IntermolecularBondValue, so the two classes must
        // stay paired.
        return IntermolecularBondValue.class;
    }// </editor-fold>

}
