/*
 * Reports the workflow elements involved in cycles under the fixed label "Cycles in workflow"; at
 * least one element is required.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;

import java.util.Collection;

public class CycleException extends ElementsException
{
    private static final long serialVersionUID = 1L;

    public CycleException(Collection<WorkflowElement> elements)
    {
        super("Cycles in workflow", elements);
    }
}
