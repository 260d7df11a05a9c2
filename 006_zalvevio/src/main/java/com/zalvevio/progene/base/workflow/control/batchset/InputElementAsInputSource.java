/*
 * Wraps a workflow input element as an InputSource whose caption is the element's name. hashCode
 * and equals delegate to the element, so two wrappers of the same element are equal. The static
 * getInputElement unwraps any InputSource and fails with BatchSetException for other
 * implementations.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;

public class InputElementAsInputSource implements InputSource {

    private final WorkflowElement inputElement;

    public InputElementAsInputSource(WorkflowElement inputElement) {
        this.inputElement = inputElement;
    }

    public WorkflowElement getInputElement() {
        return inputElement;
    }

    @Override
    public String getCaption() {
        return inputElement.getName();
    }

    @Override
    public int hashCode() {
        return inputElement.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also makes equals return false for null.
        if (obj instanceof InputElementAsInputSource) {
            InputElementAsInputSource that = (InputElementAsInputSource) obj;
            return this.inputElement.equals(that.inputElement);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return getCaption();
    }

    public static WorkflowElement getInputElement(InputSource inputSource) {
        if (inputSource instanceof InputElementAsInputSource) {
            return ((InputElementAsInputSource) inputSource).getInputElement();
        } else {
            throw new BatchSetException("Expected reference to input element, got " + inputSource);
        }
    }

}
