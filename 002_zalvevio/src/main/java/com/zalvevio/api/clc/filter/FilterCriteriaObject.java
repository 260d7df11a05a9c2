/*
 * Groups filter criteria under one match-all flag, and lets callers add, list and remove criteria
 * or change one criterion's operator, name value or text through this object.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface FilterCriteriaObject extends ClcObject {

    public boolean isMatchAll();

    void addCriterias(FilterCriteria criteria);

    List<FilterCriteria> getCriterias();

    void removeCriteria(FilterCriteria criteria);

    void setMatchAll(boolean matchAll);

    void setOperator(FilterCriteria criteria, FilterCriteriaOperator operator);

    void setCriteriaName(FilterCriteria filterCriteria, Object value);

    void setCriteria(FilterCriteria criteria, String text);

}
