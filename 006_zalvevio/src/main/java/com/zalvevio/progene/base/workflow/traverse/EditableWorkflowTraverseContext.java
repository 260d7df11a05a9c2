/*
 * Answers pass-through and forwarding questions about workflow elements during a traversal. Each
 * query first logs a warning when the element is not editable, yet still answers. Elements that
 * are AlgoWorkflowElement instances have the question passed on to them, and every other element
 * gets false.
 */
package com.zalvevio.progene.base.workflow.traverse;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.plugins.workflow.AlgoWorkflowElement;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflowElement;

import org.slf4j.Logger;

/**
 * A {@link WorkflowTraverseContext} implementation that works on 
 * {@link EditableWorkflowElement}s.
 *
 */
public class EditableWorkflowTraverseContext implements WorkflowTraverseContext {
    private static final Logger LOGGER =
            ClcLogger.getLogger(ClcLogger.Core, EditableWorkflowTraverseContext.class);
    
    /**
     * The class holds no per-instance state, so this one shared object can serve all callers.
     */
    public static final WorkflowTraverseContext INSTANCE = new EditableWorkflowTraverseContext();

    @Override
    public boolean isPassThrough(WorkflowElement element) {
        checkEditable(element);
        // A non-editable AlgoWorkflowElement still gets a real answer here, because the warning
        // above does not stop the call.
        if (element instanceof AlgoWorkflowElement) {
            AlgoWorkflowElement algoElement = (AlgoWorkflowElement) element;
            return algoElement.isPassThrough();
        } else {
            return false;
        }
    }

    @Override
    public boolean isPassThroughOutputChannel(WorkflowElement element, String outputChannelClassKey) {
        checkEditable(element);
        if (element instanceof AlgoWorkflowElement) {
            AlgoWorkflowElement algoElement = (AlgoWorkflowElement) element;
            return algoElement.isPassThroughOutputChannel(outputChannelClassKey);
        } else {
            return false;
        }
    }
    
    @Override
    public boolean isTandemPassThrough(WorkflowElement element) {
        checkEditable(element);
        if (element instanceof AlgoWorkflowElement) {
            AlgoWorkflowElement algoElement = (AlgoWorkflowElement) element;
            return algoElement.isTandemPassThrough();
        } else {
            return false;
        }
    }

    @Override
    public boolean isForwarding(WorkflowElement element) {
        checkEditable(element);
        if (element instanceof AlgoWorkflowElement) {
            AlgoWorkflowElement algoElement = (AlgoWorkflowElement) element;
            return algoElement.isForwarding();
        } else {
            return false;
        }
    }

    /**
     * Only logs and never throws for a non-editable element; a null element fails here with a
     * NullPointerException, because getClass is called on it.
     */
    private void checkEditable(WorkflowElement element) {
        if (!(element instanceof EditableWorkflowElement)) {
            LOGGER.warn("Expected editable workflow elements, got " + element.getClass().getName());
        }
    }
}
