/*
 * Input receiver standing for an end-control used as a connection target: owner and identifier
 * come from the end-control, it carries no control input info, and exception text prefers the name
 * of the original control element when there is one.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.EndControlAsConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.OriginalEndControlConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

class EndControlInputReceiver extends NonInputElementInputReceiver {

    private final EndControlAsConnectionTarget endControl;

    public EndControlInputReceiver(EndControlAsConnectionTarget endControl) {
        this.endControl = endControl;
    }

    public ControlWorkflowInputInfo getControlInfo() {
        // End-controls carry no control input info, so callers get null here.
        return null;
    }

    /**
     * An end-control has no begin-control element behind it, so asking for one is treated as an
     * unexpected execution error.
     */
    public WorkflowElement getOriginalControlElement() {
        throw new ControlWorkflowUnexpectedExecutionException(
                "Did not expect this to be called when there is no begin-control");
    }

    protected SubWorkflowKey getOwner() {
        return endControl.getOwner();
    }

    protected String getIdentifier() {
        return endControl.getIdentifier();
    }

    public String toStringForExceptions() {
        // Only an original end-control has an element with a name; any other kind falls back to
        // its identifier.
        if (endControl instanceof OriginalEndControlConnectionTarget) {
            return ((OriginalEndControlConnectionTarget)endControl).getOriginalControlElement().getName();
        } else {
            return getIdentifier();
        }
    }

}
