package com.zalvevio.data.workflow;

import com.zalvevio.data.framework.CLCObjectImplValue;
import java.util.Set;

/**
 * Saved state of EditableWorkflowInputOutputImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowInputOutputValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public long apiversion;
    public Set connections;
    public Set elements;
    public Set groups;
    public Set inputs;
    public int majorVersion;
    public int minorVersion;
    public Set outputs;
    public String serialisedVersion;
    public String uniqueId;
}
