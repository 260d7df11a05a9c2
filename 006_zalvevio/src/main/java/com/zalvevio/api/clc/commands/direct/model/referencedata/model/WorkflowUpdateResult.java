/*
 * Groups one UpdateResult per touched workflow and answers summary questions over them.
 * hasMissingReferences and hasErrors stop at the first matching entry, while getErrors builds a
 * new combined list. All three iterate touchedWorkflows, so it must be non-null and must hold no
 * null entries.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

public class WorkflowUpdateResult {

    private List<UpdateResult> touchedWorkflows;

    public WorkflowUpdateResult() {
        this(new ArrayList<UpdateResult>());
    }

    public WorkflowUpdateResult(List<UpdateResult> touchedWorkflows) {
        super();
        this.touchedWorkflows = touchedWorkflows;
    }

    public List<UpdateResult> getTouchedWorkflows() {
        return touchedWorkflows;
    }

    public void setTouchedWorkflows(List<UpdateResult> touchedWorkflows) {
        this.touchedWorkflows = touchedWorkflows;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((touchedWorkflows == null) ? 0 : touchedWorkflows.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WorkflowUpdateResult other = (WorkflowUpdateResult) obj;
        if (touchedWorkflows == null) {
            if (other.touchedWorkflows != null)
                return false;
        } else if (!touchedWorkflows.equals(other.touchedWorkflows))
            return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "WorkflowUpdateResult [touchedWorkflows=" + touchedWorkflows
                + "]";
    }


    /**
     * Returns true as soon as any entry has at least one unresolvable reference, and false for an
     * empty list.
     */
    public boolean hasMissingReferences() {

        for (UpdateResult ur : touchedWorkflows){
            if ( ! ur.getUnresolvableReferences().isEmpty()){
                return true;
            }
        }

        return false;
    }

    /**
     * Concatenates only the update exceptions of each entry, in list order. The ThinException
     * values stored in the unresolvable-reference maps are not included.
     */
    public List<ThinException>  getErrors(){

        List<ThinException> result = new ArrayList<>();

        for (UpdateResult ur : touchedWorkflows){
            result.addAll(ur.getUpdateExceptions());

        }


        return result;
    }

    /**
     * Broader than getErrors: an entry with unresolvable references but no update exceptions makes
     * this true. For example, one entry with one unresolved reference and an empty exception list
     * gives hasErrors true while getErrors returns a list of size 0.
     */
    public boolean hasErrors() {

        for (UpdateResult ur : touchedWorkflows){
            if (  !ur.getUnresolvableReferences().isEmpty() || ! ur.getUpdateExceptions().isEmpty()){
                return true;
            }
        }

        return false;
    }

}
