package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;
import java.util.Iterator;
import java.util.Set;

/**
 * Saved state of EditableWorkflowInputOutputImpl: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowInputOutputValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public long apiversion;
    public Iterator<? extends Object> connections;
    public Set elements;
    public Set groups;
    public Iterator<? extends Object> inputs;
    public int majorVersion;
    public int minorVersion;
    public Set outputs;
    public String serialisedVersion;
    public String uniqueId;
}
