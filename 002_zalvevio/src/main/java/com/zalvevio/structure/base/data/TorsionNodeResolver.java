package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.TorsionNode;
import com.zalvevio.api.structure.base.datatypes.value.TorsionNodeValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for TorsionNode.
 *
 */
class TorsionNodeResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    TorsionNodeResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty TorsionNode on every call, so each stored record is read into its
        // own instance.
        return new TorsionNode();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // TorsionNode data is stored as TorsionNodeValue, so the two classes must stay paired.
        return TorsionNodeValue.class;
    }
    //</editor-fold>

}
