/*
 * A change notification about a filter criteria object, carrying the object and a ChangeType that
 * says whether it was an add, remove, match or criteria change. join always returns false, so
 * these events refuse to merge with any other event.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class CriteriaObjectEvent implements ObjectEvent {

    private final FilterCriteriaObject criteriaObject;
    private final ChangeType changeType;

    public enum ChangeType {
        ADD, REMOVE, MATCH, CRITERIA
    }

    public CriteriaObjectEvent(FilterCriteriaObject criteriaObject, ChangeType changeType) {
        this.criteriaObject = criteriaObject;
        this.changeType = changeType;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Widens the stored criteria object to ClcObject.
     */
    public ClcObject getObject() {
        return criteriaObject;
    }

    public boolean join(ObjectEvent objectEvent) {
        return false;
    }

}
