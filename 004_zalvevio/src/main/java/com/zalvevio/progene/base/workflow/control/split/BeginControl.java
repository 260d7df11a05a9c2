/*
 * Enumerates the begin-control kinds and finds which one, if any, a workflow element is, by
 * matching its class key. Each constant pairs an InputOperationType, the class key that marks an
 * element as that kind, and a preserving flag. Both constants use InputOperationType.ITERATE and
 * differ only in class key and flag. find scans the constants in declaration order and returns the
 * first whose key equals the element's; isBeginControl and require both build on it.
 */
package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;

import java.util.Arrays;
import java.util.Collection;

public enum BeginControl
{
    ITERATE(InputOperationType.ITERATE, "workflow_control_iterate", false),
    ITERATE_PRESERVE(InputOperationType.ITERATE, "bogus_workflow_control_iterate", true),
    ;

    /**
     * Same text as the class key of ITERATE_PRESERVE; the runtime constant below appends
     * "_runtime" to it.
     */
    public static final String PRESERVED_ITERATE_CLASS_KEY = "bogus_workflow_control_iterate";

    public static final String PRESERVED_ITERATE_CLASS_KEY_RUNTIME = PRESERVED_ITERATE_CLASS_KEY + "_runtime";

    private final InputOperationType operationType;
    private final String classKey;
    private final boolean preserving;

    BeginControl(InputOperationType operationType, String classKey, boolean preserving)
    {
        this.operationType = operationType;
        this.classKey = classKey;
        this.preserving = preserving;
    }

    public InputOperationType getOperationType()
    {
        return operationType;
    }

    public String getClassKey()
    {
        return classKey;
    }

    public boolean isPreserving()
    {
        return preserving;
    }

    public static Collection<BeginControl> getAll()
    {
        return Arrays.asList(values());
    }

    public static boolean isBeginControl(WorkflowElement workflowElement)
    {
        return find(workflowElement) != null;
    }

    /**
     * Returns null when no constant matches, including when the element's class key is null, since
     * String.equals(null) is false.
     */
    public static BeginControl find(WorkflowElement workflowElement)
    {
        String classKey = workflowElement.getClassKey();
        for (BeginControl type : getAll())
        {
            if (type.getClassKey().equals(classKey))
            {
                return type;
            }
        }
        return null;
    }

    /**
     * Turns a null result from find into an IllegalArgumentException that names the element.
     */
    public static BeginControl require(WorkflowElement workflowElement)
    {
        BeginControl type = find(workflowElement);
        if (type == null)
        {
            throw new IllegalArgumentException("Not a begin-control: " + workflowElement.getName());
        }
        return type;
    }

}
