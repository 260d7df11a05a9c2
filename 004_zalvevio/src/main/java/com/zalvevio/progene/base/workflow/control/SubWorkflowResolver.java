/*
 * Maps one SubWorkflowOutputEntry to the WorkflowControlNodes it expands into; WorkflowControlNode
 * itself extends this contract.
 */
package com.zalvevio.progene.base.workflow.control;

import java.util.List;

interface SubWorkflowResolver {

    /**
     * Gets connected or instantiated workflows.
     */
    List<? extends WorkflowControlNode> expand(SubWorkflowOutputEntry elementToInject) throws WorkflowGraphException;

}
