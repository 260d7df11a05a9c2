package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.BindingSiteSetup;
import com.zalvevio.api.structure.base.datatypes.value.MolecularDockingSetupValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for docking setup.
 *
 */
class BindingSiteSetupResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    BindingSiteSetupResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable binding site setup object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty BindingSiteSetup on every call, so each stored record is read into
        // its own instance.
        return new BindingSiteSetup();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // BindingSiteSetup is stored as MolecularDockingSetupValue, whose name does not match the
        // type. Both classes must stay paired.
        return MolecularDockingSetupValue.class;
    }// </editor-fold>

}
