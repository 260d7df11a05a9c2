package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.LargeMoleculeTable;
import com.zalvevio.api.structure.base.datatypes.value.TableMoleculeReferenceValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for {@link LargeMoleculeTable.TableMoleculeReference}
 */
class TableMoleculeReferenceResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    TableMoleculeReferenceResolver(StructureResolverRegistrant registrant) { this.registrant = registrant; }

    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets the replaceable element for data to be serialized in.
     * @return the new replacable object
     */
    @Override
    public Replaceable getReplaceable() {
        // Builds the TableMoleculeReference class nested in LargeMoleculeTable. A new, empty
        // instance is made on every call, one per stored record.
        return new LargeMoleculeTable.TableMoleculeReference();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">

    /**
     * Gets the class object for the Value Object implementation class.
     * @return the ValueObject class
     */
    @Override
    public Class<?> getValueObjectClass() {
        // TableMoleculeReference data is stored as TableMoleculeReferenceValue, so the two classes
        // must stay paired.
        return TableMoleculeReferenceValue.class;
    }
    //</editor-fold>
}
