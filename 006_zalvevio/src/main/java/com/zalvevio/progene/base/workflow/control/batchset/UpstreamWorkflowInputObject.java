/*
 * Workflow input object for data produced upstream. It pairs a name with the predetermined iterate
 * unit definition for the current nesting depth. forNested steps one level deeper by taking the
 * definition's nested part and keeping the name, and it fails with BatchSetException when there is
 * no nested part. Asking for the type throws UnsupportedOperationException.
 */
package com.zalvevio.progene.base.workflow.control.batchset;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.progene.base.workflow.control.iterateunit.PredeterminedIterateUnitDefinitionImpl;
import com.zalvevio.progene.base.workflow.control.iterateunit.UpstreamProducedInput;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObject;
import com.zalvevio.progene.base.workflow.input.WorkflowInputObjectType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class UpstreamWorkflowInputObject implements WorkflowInputObject {

    private static final String DELIMITER = "-";

    private final String name;
    private final PredeterminedIterateUnitDefinitionImpl currentPredetermined;

    public UpstreamWorkflowInputObject(UpstreamProducedInput upstreamProducedInput, PredeterminedIterateUnitDefinitionImpl predetermined) {
        this.name = upstreamProducedInput.getDisplayName();
        this.currentPredetermined = predetermined;
    }

    public UpstreamWorkflowInputObject(PredeterminedIterateUnitDefinitionImpl predetermined, WorkflowElement upstreamElement) {
        // The name is built from the definition's nested group names joined with the delimiter;
        // for example, groups A and B give A-B.
        this.name = getName(upstreamElement.getName(), predetermined.getGroupNamesNested());
        this.currentPredetermined = predetermined;
    }

    /**
     * Used by forNested so the name stays the same while the definition moves one level down.
     */
    private UpstreamWorkflowInputObject(String name, PredeterminedIterateUnitDefinitionImpl currentPredetermined) {
        this.name = name;
        this.currentPredetermined = currentPredetermined;
    }

    @Override
    public String getName() {
        return name;
    }

    public UpstreamWorkflowInputObject forNested() {
        PredeterminedIterateUnitDefinitionImpl nestedPredetermined = currentPredetermined.getForNested();
        // A null nested definition means the iteration information ends before the depth the
        // caller asks for.
        if (nestedPredetermined == null) {
            throw new BatchSetException("Had no iteration information down the expected depth");
        } else {
            return new UpstreamWorkflowInputObject(name, nestedPredetermined);
        }
    }

    public PredeterminedIterateUnitDefinitionImpl getCurrentPredetermined() {
        return currentPredetermined;
    }

    @Override
    public WorkflowInputObjectType getType() {
        throw new UnsupportedOperationException("Did not expect this to be called");
    }

    /**
     * Varargs form that wraps the group names in a list and delegates to the list overload.
     */
    static String getName(String upstreamElementName, String... nestedGroupNames) {
        return getName(upstreamElementName, Arrays.asList(nestedGroupNames));
    }

    static String getName(String upstreamElementName, List<String> nestedGroupNames) {
        return StringUtils.join(nestedGroupNames, DELIMITER);
    }
}
