/*
 * A ServiceException subtype that can carry either a list of ThinException errors or a
 * WorkflowUpdateResult, besides whatever the superclass holds. The constructors taking a message,
 * cause or ThinException pass them straight to the superclass and leave both extra fields null.
 * The list constructor and the WorkflowUpdateResult constructor call the no-argument superclass
 * constructor and set only their own field. equals and hashCode look only at these two fields and
 * never call the superclass, so instances with different messages or causes but equal fields count
 * as equal.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.model;

import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.List;

public class GreenButtonSolutionError extends ServiceException {

    private static final long serialVersionUID = 5034496855469216576L;

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((errors == null) ? 0 : errors.hashCode());
        result = prime
                * result
                + ((workflowUpdateResult == null) ? 0 : workflowUpdateResult
                        .hashCode());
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
        // Requires the exact same runtime class, so a subclass instance is never equal to a
        // GreenButtonSolutionError, even with matching fields.
        if (getClass() != obj.getClass())
            return false;
        GreenButtonSolutionError other = (GreenButtonSolutionError) obj;
        if (errors == null) {
            if (other.errors != null)
                return false;
        } else if (!errors.equals(other.errors))
            return false;
        if (workflowUpdateResult == null) {
            if (other.workflowUpdateResult != null)
                return false;
        } else if (!workflowUpdateResult.equals(other.workflowUpdateResult))
            return false;
        return true;
    }

    public List<ThinException> getErrors() {
        return errors;
    }

    public void setErrors(List<ThinException> errors) {
        this.errors = errors;
    }

    /**
     * Stays null under every constructor except the WorkflowUpdateResult one, unless
     * setWorkflowUpdateResult assigns it later.
     */
    private WorkflowUpdateResult workflowUpdateResult;
    /**
     * Stays null except under the list constructor or after setErrors. getErrors returns this
     * stored list itself, so changes made through it show up here.
     */
    private List<ThinException> errors;

    public GreenButtonSolutionError() {
        super();
    }

    public GreenButtonSolutionError(String message, Throwable cause) {
        super(message, cause);
    }

    public GreenButtonSolutionError(String message) {
        super(message);
    }

    public GreenButtonSolutionError(ThinException thinException) {
        super(thinException);
    }

    public GreenButtonSolutionError(Throwable cause, String message) {
        super(cause, message);
    }

    public GreenButtonSolutionError(Throwable cause) {
        super(cause);
    }

    public GreenButtonSolutionError(List<ThinException> errors) {
        super();
        this.errors = errors;
    }

    public GreenButtonSolutionError(WorkflowUpdateResult workflowUpdateResult){
        super();
        this.workflowUpdateResult = workflowUpdateResult;

    }

    public WorkflowUpdateResult getWorkflowUpdateResult() {
        return workflowUpdateResult;
    }

    public void setWorkflowUpdateResult(WorkflowUpdateResult workflowUpdateResult) {
        this.workflowUpdateResult = workflowUpdateResult;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Places the superclass's own toString output inside the brackets, directly after the
        // errors list.
        return "GreenButtonSolutionError [workflowUpdateResult="
                + workflowUpdateResult + ", errors=" + errors
                + super.toString() + "]";
    }

}
