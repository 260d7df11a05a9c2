package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.BindingPocketContainer;
import com.zalvevio.api.structure.base.datatypes.value.CavityContainerValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for BindingPocketContainer.
 *
 */
class BindingPocketContainerResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    BindingPocketContainerResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable binding pocket container object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty BindingPocketContainer on every call, so each stored record is read
        // into its own instance.
        return new BindingPocketContainer();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // BindingPocketContainer is stored as CavityContainerValue, whose name does not match the
        // type. Both classes must stay paired.
        return CavityContainerValue.class;
    }// </editor-fold>

}
