/*
 * Creates filter criteria that are empty, built from field, operator and criteria, or parsed from
 * a textual form, and creates criteria objects.
 */
package com.zalvevio.api.clc.filter;

public interface FilterCriteriaFactory {

    public FilterCriteria createFilterCriteria();

    public FilterCriteria createFilterCriteria(String field, FilterCriteriaOperator operator, String criteria);

    public FilterCriteria createFromTextualRepresentation(String string);

    public FilterCriteriaObject createFilterCriteriaObject();

}
