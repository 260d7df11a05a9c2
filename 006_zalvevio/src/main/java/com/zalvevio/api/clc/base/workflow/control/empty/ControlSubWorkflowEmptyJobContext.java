/*
 * Read-only view of a control element's inputs and mappings, consumed by
 * EmptyWorkflowInputNameSource, which queries inputs per channel class key.
 */
package com.zalvevio.api.clc.base.workflow.control.empty;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.CrossOutputToRealOutputMappingFromOther;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;

import java.util.Collection;
import java.util.List;

/**
 * Provides state to help support empty execution of control algorithms.
 */
public interface ControlSubWorkflowEmptyJobContext<T> {

    WorkflowResultConstantMetadataSource getResultMetadataSourceForThis();

    Collection<? extends CrossOutputToRealOutputMappingFromOther> getCrossToRealOutputMappingsFromOthers();

    /**
     * A null control element makes EmptyWorkflowInputNameSource produce no names at all.
     */
    WorkflowElement getControlElement();

    Collection<String> getInputChannelClassKeys();

    /**
     * Called once for each class key from getInputChannelClassKeys; only the first element of each
     * list is used for naming.
     */
    List<T> getInputs(String inputChannelClassKey);

}
