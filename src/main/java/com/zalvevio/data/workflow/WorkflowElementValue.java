package com.zalvevio.data.workflow;

import com.zalvevio.data.framework.CLCObjectImplValue;

/**
 * Saved state of AbstractWorkflowElement: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowElementValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public String classKey;
    public String elementName;
    public int index;
    public String uniqueId;
    public double version;
}
