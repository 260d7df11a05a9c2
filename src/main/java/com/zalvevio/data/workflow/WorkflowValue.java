package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;
import java.util.Set;

/**
 * Saved state of EditableWorkflowInputOutputImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public double apiversion;
    public Set connections;
    public Set elements;
    public Set groups;
    public int majorVersion;
    public int minorVersion;
    public String serialisedVersion;
    public String uniqueId;
}
