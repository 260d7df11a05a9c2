/*
 * Provides equality and hashing for input receivers that do not belong to an Input element.
 * Subclasses supply an owning sub-workflow key and an identifier. Two receivers are equal when
 * they have the same runtime class, owner and identifier. These receivers always report that they
 * do no backchecking.
 */
package com.zalvevio.progene.base.workflow.control.execution;

import com.zalvevio.api.clc.base.workflow.control.subworkflow.SubWorkflowKey;

import java.util.Objects;

/**
 * This implements an input receiver of a non-Input element.
 */
abstract class NonInputElementInputReceiver extends InputReceiver {

    protected abstract SubWorkflowKey getOwner();

    protected abstract String getIdentifier();

    @Override
    public boolean isBackchecking() {
        return false;
    }

    @Override
    protected int hashCodeExcludingControl() {
        // The hash leaves out the class, but equal receivers still hash alike, which keeps hashing
        // consistent with equals.
        return Objects.hash(getOwner(), getIdentifier());
    }

    @Override
    protected boolean equalsExcludingControl(InputReceiver inputReceiver) {

        // The cast throws ClassCastException if an InputReceiver of another kind is passed in. The
        // class comparison below therefore only tells these subclasses apart.
        NonInputElementInputReceiver that = (NonInputElementInputReceiver) inputReceiver;

        Class<? extends NonInputElementInputReceiver> thisClass = this.getClass();
        Class<? extends NonInputElementInputReceiver> thatClass = that.getClass();

        SubWorkflowKey thisOwner = this.getOwner();
        SubWorkflowKey thatOwner = that.getOwner();

        String thisIdentifier = this.getIdentifier();
        String thatIdentifier = that.getIdentifier();

        // Both owner and identifier must be non-null on this side, or equals throws
        // NullPointerException.
        return thisClass.equals(thatClass) && thisOwner.equals(thatOwner) && thisIdentifier.equals(thatIdentifier);

    }

}
