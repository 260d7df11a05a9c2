package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.SimpleAtomReference;
import com.zalvevio.api.structure.base.datatypes.value.SimpleAtomReferenceValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for {@link SimpleAtomReference}
 */
class SimpleAtomReferenceResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    SimpleAtomReferenceResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">

    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty SimpleAtomReference on every call, so each stored record is read
        // into its own instance.
        return new SimpleAtomReference();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">

    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // SimpleAtomReference data is stored as SimpleAtomReferenceValue, so the two classes must
        // stay paired.
        return SimpleAtomReferenceValue.class;
    }
    //</editor-fold>

}
