package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.SimpleMoleculeReference;
import com.zalvevio.api.structure.base.datatypes.value.SimpleMoleculeReferenceValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for SimpleMoleculeReference.
 *
 */
class SimpleMoleculeReferenceResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    SimpleMoleculeReferenceResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty SimpleMoleculeReference on every call, so each stored record is
        // read into its own instance.
        return new SimpleMoleculeReference();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject Class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // SimpleMoleculeReference data is stored as SimpleMoleculeReferenceValue, so the two
        // classes must stay paired.
        return SimpleMoleculeReferenceValue.class;
    }// </editor-fold>

}
