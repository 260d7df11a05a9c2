/*
 * Plain data holder with public fields and no methods; as a CLCObjectImplValue subclass, it also
 * carries the fields declared there.
 */
package com.zalvevio.data.workflow;

import com.zalvevio.data.framework.CLCObjectImplValue;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowGroup;
import java.util.Set;

/**
 * Saved state of EditableWorkflowInputOutputImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowInputOutputValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public long apiversion;
    public Set connections;
    public Set<EditableWorkflowElement> elements;
    public Set<EditableWorkflowGroup> groups;
    /**
     * connections and inputs are raw Sets, so the compiler checks no element type for them.
     */
    public Set inputs;
    public int majorVersion;
    public int minorVersion;
    public Set<EditableWorkflowElement> outputs;
    public String serialisedVersion;
    public String uniqueId;
}
