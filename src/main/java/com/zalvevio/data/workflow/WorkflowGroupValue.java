package com.zalvevio.data.workflow;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.List;

/**
 * Saved state of DefaultWorkflowGroup: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowGroupValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List children;
    public String classKey;
    public List connections;
    public int index;
    public String uniqueId;
}
