package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.Nucleotide;
import com.zalvevio.api.structure.base.datatypes.value.NucleotideValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for Nucleotide.
 *
 */
class NucleotideResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    NucleotideResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable nucleotide object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty Nucleotide on every call, so each stored record is read into its
        // own instance.
        return new Nucleotide();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // Nucleotide data is stored as NucleotideValue, so the two classes must stay paired.
        return NucleotideValue.class;
    }// </editor-fold>

}
