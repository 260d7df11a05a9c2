package com.zalvevio.progene.base.workflow.control.split;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.InputOperationType;

import java.util.Arrays;
import java.util.Collection;

/**
 * Type of begin-control element, with connections to it happening before split.
 * Currently only iterate is supported.
 */
public enum BeginControlType {

    ITERATE(InputOperationType.ITERATE, "workflow_control_iterate", false),
    /**
     * Shares the operation type with ITERATE and is told apart only by class key. This key must
     * match PRESERVED_ITERATE_CLASS_KEY.
     */
    ITERATE_PRESERVE(InputOperationType.ITERATE, "bogus_workflow_control_iterate", true),
    ;

    /** Class key of the element for a preserved iterate. */
    public static final String PRESERVED_ITERATE_CLASS_KEY = "bogus_workflow_control_iterate";
    /** Runtime class key of the element for a preserved iterate. */
    public static final String PRESERVED_ITERATE_CLASS_KEY_RUNTIME = "bogus_workflow_control_iterate_runtime";

    private final InputOperationType inputOperationType;
    private final String elementClassKey;
    private final boolean preserveInSplit;
    
    private BeginControlType(InputOperationType inputOperationType, String elementClassKey, boolean preserveInSplit) {
        this.inputOperationType = inputOperationType;
        this.elementClassKey = elementClassKey;
        this.preserveInSplit = preserveInSplit;
    }
    
    /**
     * Returns the type.
     * @return type
     */
    public InputOperationType getInputOperationType() {
        return inputOperationType;
    }
    /**
     * Returns the class key for the type.
     * @return class key
     */
    public String getElementClassKey() {
        return elementClassKey;
    }
    
    /**
     * Returns true if begin-control of this type should be preserved by the splitter.
     * @return true for preserve, false otherwise
     */
    public boolean isPreserveInSplit() {
        return preserveInSplit;
    }

    /**
     * Returns all types.
     * @return all
     */
    public static Collection<BeginControlType> getAll() {
        // Fixed-size list over a fresh values() array; add or remove throws.
        return Arrays.asList(values());
    }
    
    /**
     * Returns true if element is begin-control needing some input channel.
     * @param element element to check
     * @return true if begin-control that needs to receive input channel, false otherwise
     */
    public static boolean isBeginControl(WorkflowElement element) {
        BeginControlType beginControlType = tryGetBeginControlType(element);
        return beginControlType != null;
    }
    /**
     * Returns begin-control type or null if the element is not a begin-control type
     * which needs its input to be translated.
     * @param element element that may or may no be a begin-control
     * @return the type (null if not a begin-control)
     */
    public static BeginControlType tryGetBeginControlType(WorkflowElement element) {
        String classKey = element.getClassKey();
        // Exact, case-sensitive match on class key. The keys are distinct, so at most one constant
        // matches. A null class key matches none and yields null.
        for (BeginControlType each : getAll()) {
            if (each.getElementClassKey().equals(classKey)) {
                return each;
            }
        }
        return null;
    }
    /**
     * Returns begin-control type
     * @param element begin-control
     * @return the type
     * @throws IllegalArgumentException if not a begin-control type needing its input connection to be translated to a channel
     */
    public static BeginControlType getBeginControlType(WorkflowElement element) {
        BeginControlType beginControlType = tryGetBeginControlType(element);
        if (beginControlType == null) {
            // The message shows the element name, not its class key.
            throw new IllegalArgumentException("Not a begin-control: " + element.getName());
        }
        return beginControlType;
    }

}
