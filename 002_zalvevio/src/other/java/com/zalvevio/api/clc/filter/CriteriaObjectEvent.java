/*
 * Event reporting a change to a filter criteria object, tagged with one of four change kinds.
 * getObject returns the changed object, and join returns false for every event passed in.
 */
package com.zalvevio.api.clc.filter;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;

public class CriteriaObjectEvent implements ObjectEvent {

    private final FilterCriteriaObject criteriaObject;

    public enum ChangeType {
        ADD, REMOVE, MATCH, CRITERIA
    }

    private final ChangeType changeType;

    /**
     * @param criteriaObject
     *            the criteria object that changed
     * @param changeType
     *            the kind of change
     */
    public CriteriaObjectEvent(FilterCriteriaObject criteriaObject, ChangeType changeType) {
        this.criteriaObject = criteriaObject;
        this.changeType = changeType;
    }

    public boolean join(ObjectEvent event) {
        return false;
    }

    /**
     * @return the changeType
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Exposes the criteria object as the generic ClcObject that the event interface asks for.
     */
    @Override
    public ClcObject getObject() {
        return criteriaObject;
    }

}
