/*
 * Describes an iterate control element, optionally tied to a tandem channel, along with its
 * workflow input elements, its upstream elements and a tree of nested definitions. Child
 * definitions are passed in at construction, while the parent link is mutable and set afterwards
 * through setParent. getCaption builds a display label, and isSameIterateAs matches definitions by
 * the control element's unique id.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.List;

public class IterateUnitsDefinition {
    private final WorkflowElement originalControlElement;
    /**
     * Null when the definition is not tied to a tandem channel; captions then show only the
     * element name.
     */
    private final Integer tandemChannelIndex;
    private final List<WorkflowElement> originalWorkflowInputElements;
    private final List<WorkflowElement> originalUpstreamElements;
    private final List<IterateUnitsDefinition> nested;
    /**
     * Not final and not set by the constructor, so it stays null until setParent is called.
     */
    private IterateUnitsDefinition parent;

    IterateUnitsDefinition(WorkflowElement originalControlElement, Integer tandemChannelIndex, List<WorkflowElement> originalWorkflowInputElements, List<WorkflowElement> originalUpstreamElements, List<IterateUnitsDefinition> nested) {
        this.originalControlElement = originalControlElement;
        this.tandemChannelIndex = tandemChannelIndex;
        this.originalWorkflowInputElements = originalWorkflowInputElements;
        this.originalUpstreamElements = originalUpstreamElements;
        this.nested = nested;
    }

    public String getCaption() {
        StringBuilder sb = new StringBuilder();
        sb.append(originalControlElement.getName());
        // With a tandem channel, the caption names the first workflow input element or falls back
        // to the one-based index: element Iterate on channel 0 with no inputs gives "Iterate (1)".
        if (tandemChannelIndex != null) {
            if (originalWorkflowInputElements.size() > 0) {
                WorkflowElement originalWorkflowInputElement = originalWorkflowInputElements.iterator().next();
                sb.append(" (").append(originalWorkflowInputElement.getName()).append(")");
            } else {
                sb.append(" (").append(tandemChannelIndex.intValue() + 1).append(")");
            }
        }
        return sb.toString();
    }

    public WorkflowElement getOriginalControlElement() {
        return originalControlElement;
    }

    public Integer getTandemChannelIndex() {
        return tandemChannelIndex;
    }

    public List<WorkflowElement> getOriginalWorkflowInputElements() {
        return originalWorkflowInputElements;
    }

    public List<WorkflowElement> getOriginalUpstreamElements() {
        return originalUpstreamElements;
    }

    public List<IterateUnitsDefinition> getNested() {
        return nested;
    }

    public void setParent(IterateUnitsDefinition parent) {
        this.parent = parent;
    }

    public IterateUnitsDefinition getParent() {
        return parent;
    }

    /**
     * Compares unique ids only, so two definitions for different tandem channels of the same
     * control element match.
     */
    public boolean isSameIterateAs(IterateUnitsDefinition otherDefinition) {
        String thisId = originalControlElement.getUniqueId();
        String thatId = otherDefinition.getOriginalControlElement().getUniqueId();
        return thisId.equals(thatId);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(originalControlElement.getName());
        // Unlike getCaption, shows the raw zero-based index, as in "Iterate (tandem 0)".
        if (tandemChannelIndex != null) {
            sb.append(" (tandem ").append(tandemChannelIndex).append(")");
        }
        return sb.toString();
    }
}
