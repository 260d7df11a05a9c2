package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.BindingPocket;
import com.zalvevio.api.structure.base.datatypes.value.CavityValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for BindingPocket.
 *
 */
class BindingPocketResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    BindingPocketResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable binding pocket object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty BindingPocket on every call, so each stored record is read into its
        // own instance.
        return new BindingPocket();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // BindingPocket is stored as CavityValue, whose name does not match the type. Both classes
        // must stay paired.
        return CavityValue.class;
    }// </editor-fold>

}
