package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.SimpleMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.value.MoleculeTableValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for SimpleMoleculeTable.
 *
 */
class SimpleMoleculeTableResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    SimpleMoleculeTableResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }

    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty SimpleMoleculeTable on every call, so each stored record is read
        // into its own instance.
        return new SimpleMoleculeTable();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // SimpleMoleculeTable is stored as MoleculeTableValue, whose name drops the "Simple"
        // prefix. Both classes must stay paired.
        return MoleculeTableValue.class;
    }
    //</editor-fold>

}
