/*
 * Input receiver for a begin-control that sits in an empty sub-workflow: control info, original
 * element, owner and identifier all come from the begin-control, while the channel class key
 * passed at construction is returned as is. Equality and hashing extend the parent's
 * control-excluding versions with that key, and exception text joins the element name and the key.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowInputInfo;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.BeginControlInEmptySubWorkflowConnectionTarget;
import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Objects;

class ForwardingBeginControlInputReceiver extends NonInputElementInputReceiver {

    private final BeginControlInEmptySubWorkflowConnectionTarget beginControl;

    private final String toBeginControlChannelClassKey;

    public ForwardingBeginControlInputReceiver(
            BeginControlInEmptySubWorkflowConnectionTarget beginControl,
            String toBeginControlChannelClassKey) {

        this.beginControl = beginControl;
        this.toBeginControlChannelClassKey = toBeginControlChannelClassKey;
    }

    public ControlWorkflowInputInfo getControlInfo() {
        return beginControl.getInfo();
    }

    public WorkflowElement getOriginalControlElement() {
        return beginControl.getOriginalControlElement();
    }

    protected SubWorkflowKey getOwner() {
        return beginControl.getOwner();
    }

    protected String getIdentifier() {
        return beginControl.getIdentifier();
    }

    public String getToBeginControlChannelClassKey() {
        return toBeginControlChannelClassKey;
    }

    /**
     * Mixes the channel key into the parent's hash so the hash stays consistent with
     * equalsExcludingControl below, where two receivers differing only in key are unequal.
     */
    protected int hashCodeExcludingControl() {

        return Objects.hash(super.hashCodeExcludingControl(),
                toBeginControlChannelClassKey);
    }

    protected boolean equalsExcludingControl(InputReceiver inputReceiver) {

        if (super.equalsExcludingControl(inputReceiver)) {
            // Assumes the parent's check returns true only for instances of this class; otherwise
            // this cast throws ClassCastException.
            ForwardingBeginControlInputReceiver that =
                    (ForwardingBeginControlInputReceiver) inputReceiver;
            // Objects.equals lets two null keys count as equal.
            return Objects.equals(this.toBeginControlChannelClassKey,
                    that.toBeginControlChannelClassKey);
        } else {
            return false;
        }
    }

    public String toStringForExceptions() {
        // Names the original begin-control element followed by " at " and the channel key, so two
        // receivers of the same element can be told apart.
        return getOriginalControlElement().getName() + " at " + toBeginControlChannelClassKey;
    }

}
