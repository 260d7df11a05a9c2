package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.TorsionTree;
import com.zalvevio.api.structure.base.datatypes.value.TorsionTreeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for TorsionTree.
 *
 */
class TorsionTreeResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    TorsionTreeResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty TorsionTree on every call, so each stored record is read into its
        // own instance.
        return new TorsionTree();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">

    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // TorsionTree data is stored as TorsionTreeValue, so the two classes must stay paired.
        return TorsionTreeValue.class;
    }
    //</editor-fold>

}
