package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import java.util.Set;

/**
 * Saved state of EditableWorkflowInputOutputImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double apiversion;
    public Set connections;
    public Set<EditableWorkflowElement> elements;
    public Set<EditableWorkflowGroup> groups;
    public int majorVersion;
    public int minorVersion;
    public String serialisedVersion;
    public String uniqueId;
}
