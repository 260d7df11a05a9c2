/*
 * Adds sub-workflow data to the workflow parameters it extends: a parent location for intermediate
 * results, the inputs of the enclosing workflow, and output path mappings. The two collections
 * start empty and are returned live. The parent location stays null until set.
 */
package com.zalvevio.client.thin.model.command.workflow.sub;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.workflow.WorkflowCommandParameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubWorkflowCommandParameters extends WorkflowCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter intermediateResultsParent;
    private List<ClcUrlParameter> originalWorkflowInputs = new ArrayList<>();
    /**
     * Typed as a Collection, so callers should not rely on index access even though it starts as
     * an ArrayList.
     */
    private Collection<OutputElementPathMapping> outputElementPathMappings = new ArrayList<>();

    public SubWorkflowCommandParameters() {
    }

    public ClcUrlParameter getIntermediateResultsParent() {
        return intermediateResultsParent;
    }

    public List<ClcUrlParameter> getOriginalWorkflowInputs() {
        return originalWorkflowInputs;
    }

    public Collection<OutputElementPathMapping> getOutputElementPathMappings() {
        return outputElementPathMappings;
    }

    public void setIntermediateResultsParent(ClcUrlParameter intermediateResultsParent) {
        this.intermediateResultsParent = intermediateResultsParent;
    }

    public void setOriginalWorkflowInputs(List<ClcUrlParameter> originalWorkflowInputs) {
        this.originalWorkflowInputs = originalWorkflowInputs;
    }

    public void setOutputElementPathMappings(Collection<OutputElementPathMapping> outputElementPathMappings) {
        this.outputElementPathMappings = outputElementPathMappings;
    }
}
