/*
 * Named reference to an ordered list of workflow elements, always named Input. Equality and hash
 * code depend on the elements and their order, and toString joins the element names with commas.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class InputElements implements NamedReference {

    public static final String KIND = "Input";
    private final List<WorkflowElement> elements;

    public InputElements(List<WorkflowElement> elements) {
        // The list reference is kept as given, so later changes to that list change this object's
        // equality and hash code.
        this.elements = elements;
    }

    @Override
    public String getName() {
        return KIND;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        // Appends the elements in list order so that the hash agrees with equals, which compares
        // position by position.
        for (WorkflowElement e : elements) {
            hcb.append(e);
        }
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InputElements)) {
            return false;
        }
        InputElements other = (InputElements) o;
        List<WorkflowElement> s = other.elements;
        // Lists of different lengths are unequal at once. Equal lengths are compared pairwise, so
        // [A, B] and [B, A] are unequal.
        if (elements.size() != s.size()) {
            return false;
        }
        for (int i = 0; i < elements.size(); i++) {
            if (!elements.get(i).equals(s.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        Collection<String> sources = new ArrayList<>(elements.size());
        for (WorkflowElement e : elements) {
            sources.add(e.getName());
        }
        return String.join(", ", sources);
    }
}
