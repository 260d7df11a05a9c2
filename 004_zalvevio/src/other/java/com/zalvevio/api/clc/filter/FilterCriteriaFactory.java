/*
 * Creates filter criteria, either fresh or from a textual representation, and creates new filter
 * criteria objects.
 */
package com.zalvevio.api.clc.filter;

public interface FilterCriteriaFactory {

    public FilterCriteria createFilterCriteria( );
    public FilterCriteria createFromTextualRepresentation( String textRepresentation );
    public FilterCriteriaObject createFilterCriteriaObject( );
}
