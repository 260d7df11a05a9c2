package com.zalvevio.structure.base.data;

import com.zalvevio.api.structure.base.datatypes.IssueList;
import com.zalvevio.api.structure.base.datatypes.value.IssueListValue;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.persistence.Resolvable;

/**
 * Resolver for IssueList.
 *
 */
class IssueListResolver implements Resolvable {

    /**
     * The registrant that created this resolver, fixed at construction.
     */
    final StructureResolverRegistrant registrant;

    IssueListResolver(StructureResolverRegistrant registrant) {
        this.registrant = registrant;
    }
    //<editor-fold defaultstate="collapsed" desc="method: getReplaceable()">
    /**
     * Gets a replacable issue list object.
     * @return the new replacable object for the specific class
     */
    @Override
    public Replaceable getReplaceable() {
        // Returns a new, empty IssueList on every call, so each stored record is read into its own
        // instance.
        return new IssueList();
    }//</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="method: getValueObjectClass()">
    /**
     * Gets the class object for the Value Object implementation class.
     * @return a class object for the Value Object implementation
     */
    @Override
    public Class<?> getValueObjectClass() {
        // IssueList data is stored as IssueListValue, so the two classes must stay paired.
        return IssueListValue.class;
    }// </editor-fold>

}
