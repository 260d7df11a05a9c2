package com.zalvevio.data.workflow;

import com.zalvevio.data.AbstractValue;
import java.util.HashMap;
import java.util.List;

/**
 * Saved state of DefaultWorkflowHandler: its writeReplace fills these fields and its restoreState reads them back.
 */
public class WorkflowHandlerValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public String connectedType;
    public String description;
    public String id;
    public boolean modifying;
    public String multiplicity;
    public String name;
    public HashMap<String, List<String>> subtypes;
    public String type;
    public List<String> types;
}
