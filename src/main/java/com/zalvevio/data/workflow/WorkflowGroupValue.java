package com.zalvevio.data.workflow;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowConnection;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import java.util.List;

/**
 * Saved state of DefaultWorkflowGroup: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowGroupValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<EditableWorkflowElement> children;
    public String classKey;
    public List<EditableWorkflowConnection> connections;
    public int index;
    public String uniqueId;
}
