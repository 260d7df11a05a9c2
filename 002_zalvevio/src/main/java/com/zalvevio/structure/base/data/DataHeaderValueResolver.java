package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.DataHeader;
import com.zalvevio.api.structure.base.datatypes.value.DataHeaderValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for DataHeaderValue.
 *
 */
class DataHeaderValueResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    DataHeaderValueResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }

    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Builds a DataHeader, not a value object. A new, empty instance is made on every call,
        // one per stored record.
        return new DataHeader();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">

    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // DataHeader data is stored as DataHeaderValue, so the two classes must stay paired.
        return DataHeaderValue.class;
    }
    //</editor-fold>

}
